/*
 * Handles a logged-in user's team (org) requests, choosing the action from the type request
 * parameter: create, rename, switch to or delete a team. doGet and doPost both go through
 * doProcess, which reads the session user and calls one static handler. Each handler fills a
 * shared Response object instead of writing output itself, and turns its own exceptions into
 * status false with a fixed message. doProcess then always writes that Response as JSON. Create
 * and delete keep several stores in step: org rows, user-org links, thresholds and app settings,
 * licensee rows, and an encrypted org-id key used by the key-value and incident stores.
 */
package com.renvalor.yccloud.servlet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.dao.IdpGroupMapperDAOFactory;
import com.renvalor.dao.LicenseeOrgDAOFactory;
import com.renvalor.dao.OrgDAO;
import com.renvalor.dao.OrgDAOFactory;
import com.renvalor.dao.RoleDAOFactory;
import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.dao.UserOrgDAO;
import com.renvalor.dao.UserOrgDAOFactory;
import com.renvalor.dao.YCThresholdDAO;
import com.renvalor.entity.LicenseeOrg;
import com.renvalor.entity.Org;
import com.renvalor.entity.Response;
import com.renvalor.entity.Role;
import com.renvalor.entity.User;
import com.renvalor.entity.UserOrg;
import com.renvalor.entity.YCThreshold;
import com.renvalor.framework.connector.LicenseeOrgDAO;
import com.renvalor.framework.entity.RoleEnum;
import com.renvalor.util.AESUtil;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SignupInitManager;
import com.renvalor.util.SignupUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.yccloud.dao.YCAppSettingsDAO;
import com.renvalor.yccloud.dao.YCAppSettingsHistoryDAO;
import com.renvalor.yccloud.dao.YCDiscardSettingsDAO;
import com.renvalor.yccloud.dao.YCReportDAO;
import com.renvalor.yccloud.dao.YCShareReportDAO;
import com.renvalor.yccloud.dao.YcLogErrorSettingsDAO;
import com.renvalor.yccloud.entity.Report;
import com.renvalor.ycrash.dao.KeyValueDAO;
import com.renvalor.ycrash.dao.KeyValueDAOFactory;
import com.renvalor.ycrash.dao.YCIncidentsDAOFactory;
import com.renvalor.ycrash.dao.delete.YCAdminIncidentDeleteDAO;
import com.renvalor.ycrash.report.AppSettingsHTMLBuilder;

import io.cyrizo.mypatterndao.YCAppLogMyPatternDAO;
import io.cyrizo.mypatterndao.YCAppLogMyPatternDAOFactory;
import io.cyrizo.mypatterndao.YCAppLogMyPatternPostGresDAO;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no per-request fields; all handlers are static and share request state only through the
 * Response and the HttpSession.
 */
public class YCCloudTeamServlet extends HttpServlet {
	
	private static final Logger s_logger = LogManager.getLogger(YCCloudTeamServlet.class);
	
	/**
	 * These are values of the type parameter that doProcess switches on. DEFAULT_TEAM and any
	 * unknown value do nothing, so the client gets an empty Response serialized as JSON.
	 */
	public static final String CREATE_TEAM = "create-team";
	public static final String CREATE_TEAM_FAILED_MSG = "Failed to create Team";
	public static final String DUPLICATE_TEAM_NAME_FAILED_MSG = "Team name is already taken!";

	public static final String SWITCH_CALENDER_DASHBOARD = "switchCalenderDashboard";
	public static final String FAILED_DASHBOARD_MSG = "Failed to switch dashboard.";
	public static final String FAILED_TEAM_NAME = "Please enter team name.";
	
	public static final String DASH_DASH_MAIN = "--main";
	
	public static final String DELETE_TEAM = "delete-team";
	
	public static final String DEFAULT_TEAM = "default-team";
	public static final String EDIT_TEAM_NAME = "editTeamName";
	public static final String EDIT_TEAM_FAILED_MSG = "Failed to edit team name";

	public YCCloudTeamServlet() {
		super();
	}
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
				throws IOException, ServletException {
		// Exceptions that escape doProcess, such as a failure from getWriter, are only logged here
		// and no error status is written.
		try {
			doProcess(request, response);
		} catch(Exception e) {
			s_logger.error("Failed to get team: " + ExceptionUtil.getDetails(e));
		}
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
				throws IOException, ServletException {
		try {
			doProcess(request, response);
		} catch(Exception e) {
			s_logger.error("Failed to get team: " + ExceptionUtil.getDetails(e));
		}
	}
	
	public void doProcess(HttpServletRequest request, HttpServletResponse response)
				throws IOException, ServletException {
		Response res = new Response();
		response.setContentType("application/json; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		// Any date fields in the Response are serialized in this pattern, to millisecond
		// precision.
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();
		
		try {
			HttpSession session = request.getSession();
			User loggedInUser = (User)session.getAttribute("user");
			
			String type = request.getParameter("type");
			// A missing type parameter makes this string switch throw NullPointerException, which
			// the catch below reports as a generic failure.
			switch(type) {
				case CREATE_TEAM:
					YCCloudTeamServlet.createTeam(loggedInUser, res, request);
					break;
				case SWITCH_CALENDER_DASHBOARD:
					YCCloudTeamServlet.switchCalenderDashboard(loggedInUser, res, request);
					break;
				case DELETE_TEAM:
					YCCloudTeamServlet.deleteTeam(loggedInUser, res, request);
					break;
				case EDIT_TEAM_NAME:
					YCCloudTeamServlet.editTeamName(loggedInUser, res, request);
					break;
				case DEFAULT_TEAM:
				default:
					break;
			}
		} catch(Exception e) {
			s_logger.error("Failed to get team: " + ExceptionUtil.getDetails(e));
			res.setStatus(Boolean.FALSE);
			res.setMessage("Sorry! Failed to send request.");
		} finally {
            // Runs on both success and failure, so every request ends with the serialized Response
            // as its body.
            out.print(gson.toJson(res));
            out.flush();
        }
	}
	
	/**
	 * Validates the name, rejects duplicates, creates the org through CloudUtil.createTeam and
	 * then seeds related data. In the enterprise offering the raw name is checked against both
	 * licensee names and org names. In every offering the name built by CloudUtil.getTeamName from
	 * the user's email is checked as well. Each rejection sets status false and returns before
	 * anything is created.
	 */
	public static void createTeam(User loggedInUser, Response res, HttpServletRequest request) {
		try {
			String teamName = request.getParameter("name");
			if(!StringUtil.isValid(teamName)) {
				res.setStatus(Boolean.FALSE);
                res.setMessage(FAILED_TEAM_NAME);
                return;
			}
			
			if(AppOffering.isEnterprise()) {
				LicenseeOrgDAO licenseeOrgDao = LicenseeOrgDAOFactory.getLicenseeOrgDao();
				LicenseeOrg licenseeOrg = licenseeOrgDao.selectByLicenseeName(teamName);
				if(licenseeOrg != null) {
					res.setStatus(Boolean.FALSE);
                	res.setMessage(DUPLICATE_TEAM_NAME_FAILED_MSG);
                	return;
				}
				
				Org org = OrgDAOFactory.getOrgDAO().selectByOrgName(teamName);
				if(org != null) {
					res.setStatus(Boolean.FALSE);
                	res.setMessage(DUPLICATE_TEAM_NAME_FAILED_MSG);
                	return;
				}
			}
			
			s_logger.info("Creating a new team with name - " + teamName);
			String orgnizationName = CloudUtil.getTeamName(loggedInUser.getEmail(), teamName);
			Org org = OrgDAOFactory.getOrgDAO().selectByOrgName(orgnizationName);
            if(org != null) {
                res.setStatus(Boolean.FALSE);
                res.setMessage(DUPLICATE_TEAM_NAME_FAILED_MSG);
                s_logger.info("Team already exists - " + teamName);
                return;
            }

			// Reached only after every duplicate check passes; the returned id keys every insert
			// that follows.
			int orgId = CloudUtil.createTeam(loggedInUser, teamName, request);

			s_logger.info("New team has been created with name " + teamName);

            // Mark the encrypted org id (OU) of the new team as synced in the key-value store
			KeyValueDAO dao = KeyValueDAOFactory.getDAOInstance();
			// The org id is AES-encrypted and Base64-encoded to form the OU. deleteTeam builds it
			// the same way to remove incidents, so both places must keep the same key and
			// encoding.
			String ou = CodecUtil.base64Encode(AESUtil.encrypt(String.valueOf(orgId), "<AES_KEY_PLACEHOLDER>"));
			Boolean isSyncWithDB = dao.selectByOU(ou);
			// A true flag is inserted when the stored value is missing or false.
			if (isSyncWithDB == null || !isSyncWithDB) {
				dao.insert(ou, Boolean.TRUE);
			}
			
			// Thresholds and a default app-settings row are seeded only when
			// AppOffering.displayYCMenuItemInPE allows it. deleteTeam removes these rows only in
			// the YCCloud offering.
			if(AppOffering.displayYCMenuItemInPE(request)) {
				// Add default threshold values and app settings
				YCThreshold globalValues = AppSettingsHTMLBuilder.globalValues(request);
				YCThresholdDAO ycThresholdDao = new YCThresholdDAO();
				// The numeric limits are copied from the global defaults built for this request;
				// the null second argument and the trailing false are passed as they are.
				ycThresholdDao.insert(orgId, null, globalValues.getGcPauseTimeLimit(), globalValues.getGcThroughputLimit(),
						globalValues.getCpuPercentageLimit(), globalValues.getMemoryPercentageLimit(),
						globalValues.getDiskPercentageLimit(), globalValues.getThreadCpuPercentage(),
						globalValues.getSocketThreadsSize(), false);
				
				YCAppSettingsDAO ycAppSettingsDao = new YCAppSettingsDAO();
				ycAppSettingsDao.insert(orgId, false, "All values", false, "Welcome to yCrash", false, false, "All", false, true, false, false);
			}
			
			if(AppOffering.isEnterprise()) {
            	// This step runs in the enterprise offering only. The superadmin processor runs
            	// for every new team. The org mapper runs for the user only when
            	// CloudUtil.isADSuperAdminGroup accepts the team name.
            	AddSuperAdminToTeamAsyncProcessor asatap = new AddSuperAdminToTeamAsyncProcessor(orgId, teamName);
            	asatap.map();
            	
            	if(CloudUtil.isADSuperAdminGroup(teamName)) {
            		SuperAdminOrgMapperAsyncProcessor saomap = new SuperAdminOrgMapperAsyncProcessor(loggedInUser);
            		saomap.map();
            	}
            }
			
			res.setStatus(Boolean.TRUE);
		} catch(Exception e) {
			s_logger.error("Failed to create team: " + ExceptionUtil.getDetails(e));
			res.setStatus(Boolean.FALSE);
			res.setMessage(CREATE_TEAM_FAILED_MSG);
		}
	}
	
	/**
	 * Renames the user's team. It keeps the part of the current org name before the first double
	 * dash and appends the new name. Before that, a candidate name is built from the email and
	 * checked: the domain with dots turned into dashes and lowercased, plus the lowercased local
	 * part for non-corporate addresses, then two dashes and the team name. If any joined org
	 * already has that name, the request is rejected.
	 */
	public static void editTeamName(User loggedInUser, Response res, HttpServletRequest request) {
		try {
			String teamName = request.getParameter("name");
			if(!StringUtil.isValid(teamName)) {
				res.setStatus(Boolean.FALSE);
                res.setMessage(FAILED_TEAM_NAME);
                return;
			}
			
			// Format domain name
            StringBuilder emailBuilder = new StringBuilder();
            String emailDomain = loggedInUser.getEmail().substring(loggedInUser.getEmail().indexOf("@") + 1).replace(".","-");
            emailBuilder.append(emailDomain.toLowerCase());
            if(!SignupUtil.isCorporateEmailId(loggedInUser.getEmail())) {
            	String userName = loggedInUser.getEmail().substring(0, loggedInUser.getEmail().indexOf("@")).replace(".","-");
                emailBuilder.append("-").append(userName.toLowerCase());
            }
	        String orgnizationName = emailBuilder.toString().toLowerCase() + "-"+ "-" + teamName;
			
	        // Test if team already exists
	        UserOrgDAO userOrgDAO = UserOrgDAOFactory.getUserOrgDAO();
	        List<Org> orgNameList = userOrgDAO.selectAllJoinedDataByOrgName(orgnizationName);
	        if(!orgNameList.isEmpty()) {
	            res.setStatus(Boolean.FALSE);
	            res.setMessage(DUPLICATE_TEAM_NAME_FAILED_MSG);
	            return;
	        }
	        
	        List<Org> orgData = userOrgDAO.selectAllJoinedDataByUserId(loggedInUser.getUserId());
	        // The org name is read only when the user belongs to exactly one org, and the rename
	        // always targets orgData.get(0).
	        String orgName = orgData.size() == 1 ? orgData.get(0).getOrgName() : "";
	        // The stored name is rebuilt from the existing org's prefix, not from the
	        // email-derived name used in the duplicate check. For example, host-net--old with team
	        // ops becomes host-net--ops.
	        String domainName = orgName.substring(0, orgName.indexOf("--"));
	        String updatedTeamName = domainName.toLowerCase() + "-"+ "-"+ teamName;

	        OrgDAO orgDao = OrgDAOFactory.getOrgDAO();
	        orgDao.updateOrgNameByOrgId(updatedTeamName, orgData.get(0).getOrgId());
	        
	        // For IdP-group orgs the mapping is recorded with orgData's name as read before the
	        // update, that is, the old name.
	        if(orgData.get(0).isIdpGroup()) {
	        	IdpGroupMapperDAOFactory.getIdpGroupMapperDAO().insert(orgData.get(0).getOrgName(),
						orgData.get(0).getOrgId(), loggedInUser.getUserId());
	        }
			res.setStatus(Boolean.TRUE);
		} catch(Exception e) {
			s_logger.error("Failed to edit team name: " + ExceptionUtil.getDetails(e));
			res.setStatus(Boolean.FALSE);
			res.setMessage(EDIT_TEAM_FAILED_MSG);
		}
	}
	
	/**
	 * Makes orgId the user's last-visited org and rebuilds the session around it. The apiKey and
	 * org attributes are removed, and the org row joined with this user is stored through
	 * CloudUtil.setOrgInSession. The session user is then reloaded so its last-visited org matches
	 * the database. A non-numeric orgId makes parseInt throw, which is reported as
	 * FAILED_DASHBOARD_MSG.
	 */
	public static void switchCalenderDashboard(User loggedInUser, Response res, HttpServletRequest request) {
		try {
			String orgId = request.getParameter("orgId");
			
			if(!StringUtil.isValid(orgId)) {
				res.setStatus(Boolean.FALSE);
				res.setMessage(FAILED_DASHBOARD_MSG);
				return;
			}
			
			UserDAO userDao = UserDAOFactory.getUserDAO();
			// This is written before the session is rebuilt, so the user reload at the end picks
			// up the new value.
			userDao.updateLastVisitedOrgByUserId(Integer.parseInt(orgId), loggedInUser.getUserId());
			
			UserOrgDAO userOrgDAO = UserOrgDAOFactory.getUserOrgDAO();
			Org dbOrgData = userOrgDAO.selectJoinedDataByUserIdOrgId(loggedInUser.getUserId(), Integer.parseInt(orgId));
			
			HttpSession session = request.getSession(Boolean.TRUE);
        	session.removeAttribute("apiKey");
        	
        	session.removeAttribute("org");
        	CloudUtil.setOrgInSession(dbOrgData, request);
        	
        	User latestuserData = UserDAOFactory.getUserDAO().select(loggedInUser.getUserId());
     	    session.setAttribute("user", latestuserData);
     	    
     	    res.setStatus(Boolean.TRUE);
		} catch(Exception e) {
			s_logger.error("Failed to update team name in calendar dashboard: " + ExceptionUtil.getDetails(e));
			res.setStatus(Boolean.FALSE);
			res.setMessage(FAILED_DASHBOARD_MSG);
		}
	}
	
	/**
	 * Deletes the team named by orgName and everything keyed by its id, then repairs the users who
	 * pointed at it. Dependent rows go first. In YCCloud these are thresholds, incidents, settings
	 * history, discard and log-error settings, app settings, share reports and reports. In all
	 * offerings they are log patterns and user-org links, plus the licensee link in enterprise.
	 * The org row is deleted after these. Validation failures throw IllegalArgumentException,
	 * whose message goes back to the client; other failures return a generic message.
	 */
	public static void deleteTeam(User loggedInUser, Response res, HttpServletRequest request) {
		try {
			String orgName = request.getParameter("orgName");
			s_logger.info("Deleting team - " + orgName);
			
			if(!StringUtil.isValid(orgName)) {
				throw new IllegalArgumentException("Failed to delete team. Input is not valid.");
			}
			
			OrgDAO orgDao = OrgDAOFactory.getOrgDAO();
			Org orgInfo = orgDao.selectByOrgName(orgName);
			if(orgInfo == null) {
    			throw new IllegalArgumentException("Failed to delete team. Couldn't find team " + orgName + " in our system");
    		}	
			
			// YCCloud uses the Postgres pattern DAO directly; other offerings use whatever the
			// factory returns.
			YCAppLogMyPatternDAO ycappLogMyPattern = null;
			if(AppOffering.isYCCloud()) {
				// Delete thresholds, incidents and settings of the team
				YCThresholdDAO ycThresholdDao = new YCThresholdDAO();
				ycThresholdDao.deleteByOrgId(orgInfo.getOrgId());
				
				YCAdminIncidentDeleteDAO ycAdminIncidentDeleteDao = new YCAdminIncidentDeleteDAO();
				ycAdminIncidentDeleteDao.deleteByOrgId(orgInfo.getOrgId());
				
				YCAppSettingsHistoryDAO ycAppSettingsHistoryDao = new YCAppSettingsHistoryDAO();
				ycAppSettingsHistoryDao.delete(orgInfo.getOrgId());
				
				YCDiscardSettingsDAO discardSettingsDao = new YCDiscardSettingsDAO();
				discardSettingsDao.deleteByOrgId(orgInfo.getOrgId());
				
				YcLogErrorSettingsDAO ycLogErrorSettingsDao = new YcLogErrorSettingsDAO();
				ycLogErrorSettingsDao.deleteByOrgId(orgInfo.getOrgId());
				
				YCAppSettingsDAO ycAppSettingsDao = new YCAppSettingsDAO();
				ycAppSettingsDao.deleteByOrgId(orgInfo.getOrgId());
				
				// Delete share reports associated with the team's reports
				List<Report> reports = new YCReportDAO().selectByOrgId(orgInfo.getOrgId());
				// Share reports are deleted report by report before the reports themselves,
				// because they are found through report ids that the report delete removes.
				for (Report report : reports) {
					YCShareReportDAO shareReportDAO = new YCShareReportDAO();
					shareReportDAO.deleteByReportId(report.getReportId());
				}
				
				// Delete reports of Org Id
				YCReportDAO reportDao = new YCReportDAO();
				reportDao.deleteByOrgId(orgInfo.getOrgId());
				
				ycappLogMyPattern = new YCAppLogMyPatternPostGresDAO();
			}
			
			if(ycappLogMyPattern == null) {
				ycappLogMyPattern = YCAppLogMyPatternDAOFactory.getappLogMyPatternDAO();
			}

			ycappLogMyPattern.deleteByOrgId(orgInfo.getOrgId());	
			
			UserOrgDAO userOrgDao = UserOrgDAOFactory.getUserOrgDAO();
			// The AD super-admin test uses the name as split by CloudUtil.getOrgName, not the full
			// stored org name.
			String splittedOrgName = CloudUtil.getOrgName(orgName);
			s_logger.info("splittedOrgName - " + splittedOrgName);
			boolean isADGroupSuperAdminTeam = CloudUtil.isADSuperAdminGroup(splittedOrgName);
			List<UserOrg> userOrgs = null;
			if(isADGroupSuperAdminTeam) {
				// Members must be read before deleteByOrgId removes the links, because the role
				// repair at the end works from this list.
				userOrgs = userOrgDao.selectJoinedDataByOrgId(orgInfo.getOrgId());
			}
			
			UserOrgDAO userOrgDAO = UserOrgDAOFactory.getUserOrgDAO();
			userOrgDAO.deleteByOrgId(orgInfo.getOrgId());
			
			if(AppOffering.isEnterprise()) {
    			LicenseeOrgDAO licenseeOrgDao = LicenseeOrgDAOFactory.getLicenseeOrgDao();
    			LicenseeOrg licenseeOrg = licenseeOrgDao.selectByOrgId(orgInfo.getOrgId());
        		if(licenseeOrg != null) {
        			licenseeOrgDao.deleteByOrgId(orgInfo.getOrgId());
        		}
    		}
			
			orgDao.deleteByOrgId(orgInfo.getOrgId());
			
			UserDAO userDao = UserDAOFactory.getUserDAO();
			// Each user whose last-visited org was this team moves to their most recent remaining
			// org, or to 0 when they have none left.
			List<User> users = userDao.selectUserByLastVisitedOrgId(orgInfo.getOrgId());
			for(User user : users) {
				Org latestOrg = userOrgDao.selectJoinedLatestDataByUserId(user.getUserId());
				int orgId = latestOrg != null ? latestOrg.getOrgId() : 0;
				userDao.updateLastVisitedOrgByUserId(orgId, user.getUserId());
			}
			
			if(isADGroupSuperAdminTeam) {
				// userOrgs is non-null here because it was loaded under the same flag.
				for(UserOrg userOrgData : userOrgs) {
					// the joined rows carry the member's email, not its user_id
					userOrgData.setUserId(UserDAOFactory.getUserDAO().selectByEmail(userOrgData.getEmail()).getUserId());
					List<UserOrg> userOrgList = userOrgDao.selectByUserId(userOrgData.getUserId());
					for(UserOrg userOrg : userOrgList) {
						List<UserOrg> userOrgUserList = userOrgDao.selectByOrgId(userOrg.getOrgId());
						
						// Both roles are looked up again on every pass through the inner loop.
						Role adminRole = RoleDAOFactory.getRoleDAO().selectByRole(RoleEnum.ADMIN.name());
						Role memberRole = RoleDAOFactory.getRoleDAO().selectByRole(RoleEnum.MEMBER.name());
						
						// If the team has another admin, other than this user's own link, whose
						// invitation is ACCEPTED or N/A, the user becomes a member. Otherwise the
						// user becomes admin. For example, a team whose only other admin is still
						// pending promotes this user to admin.
						boolean hasAdmin = userOrgUserList.stream()
							.anyMatch(uo -> uo.getUserOrgId() != userOrg.getUserOrgId()
								&& uo.getRoleId() == adminRole.getRoleId() 
								&& ("ACCEPTED".equalsIgnoreCase(uo.getInvitationStatus())
								|| "N/A".equalsIgnoreCase(uo.getInvitationStatus())) );
						int newRole = hasAdmin ? memberRole.getRoleId() : adminRole.getRoleId();
						
						userOrgDao.updateRole(newRole, userOrg.getUserOrgId());
						s_logger.info("Updated role of deleted super admin team " + splittedOrgName + " user " + userOrgData.getEmail() 
							+ " in team " + userOrg.getOrgId() + " to " + newRole + ".");
					}
				}
			}
			
			// The session user is reloaded after the last-visited updates so it reflects them.
			User latestuserData = UserDAOFactory.getUserDAO().select(loggedInUser.getUserId());
			HttpSession session = request.getSession(Boolean.TRUE);
            session.setAttribute("user", latestuserData);
            
            // This compares against the user as loaded before the delete. When the deleted team
            // was the default or last-visited org, the session org is replaced with the one
            // SignupInitManager.getUserOrgData picks, and the API key is dropped.
            if(orgInfo.getOrgId() == loggedInUser.getDefaultOrgId() || orgInfo.getOrgId() == loggedInUser.getLastVisitedOrgId()) {
            	Org dbOrgData = SignupInitManager.getUserOrgData(latestuserData);
            	CloudUtil.setOrgInSession(dbOrgData, request);
            	session.removeAttribute("apiKey");
            }
            
            // Uses the same encryption and encoding as createTeam, so the OU equals the value
            // createTeam stored for this org id.
            String ou = CodecUtil.base64Encode(AESUtil.encrypt(String.valueOf(orgInfo.getOrgId()), "<AES_KEY_PLACEHOLDER>"));
            YCIncidentsDAOFactory.getYCIncidentsDAO().deleteOU(ou);
			
			res.setStatus(Boolean.TRUE);
		} catch(IllegalArgumentException iae) {
			s_logger.error("Failed to delete team - " + ExceptionUtil.getDetails(iae));
			res.setStatus(Boolean.FALSE);
			res.setMessage(iae.getMessage());
		} catch(Exception e) {
			s_logger.error("Failed to delete team - " + ExceptionUtil.getDetails(e));
			res.setStatus(Boolean.FALSE);
			res.setMessage("Failed to delete team");
		}
	}
}
