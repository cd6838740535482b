/*
 * Prepares the accounts of users who signed on through SAML. setSSOAuthorizedGroups filters the
 * IdP groups stored in the session's SSOAuthData. setupEEUserAccount then creates the user if
 * needed and maps the user into one team per remaining group. Users left without a team are
 * handled by handleNoSAMLGroupResponse, which puts them in the licensee's team. Teams are looked
 * up by name and created on first sight, and each creation is read back by name to obtain the
 * stored record with its id.
 */
package com.renvalor.framework.util;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.renvalor.dao.IdpGroupMapperDAOFactory;
import com.renvalor.dao.LicenseeOrgDAOFactory;
import com.renvalor.dao.OrgDAO;
import com.renvalor.dao.OrgDAOFactory;
import com.renvalor.dao.RoleDAOFactory;
import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.dao.UserOrgDAO;
import com.renvalor.dao.UserOrgDAOFactory;
import com.renvalor.entity.LicenseeOrg;
import com.renvalor.entity.Org;
import com.renvalor.entity.Role;
import com.renvalor.entity.User;
import com.renvalor.entity.UserInvitationType;
import com.renvalor.framework.entity.RoleEnum;
import com.renvalor.framework.entity.SSOAuthData;
import com.renvalor.framework.entity.SSOConfigData;
import com.renvalor.framework.servlet.SAMLFilter;
import com.renvalor.framework.sso.util.YcSSOConfigLoader;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.SignupInitManager;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.YCRemoteCaptureServlet;

/**
 * Accounts of users signed in through SAML single sign-on (enterprise): the user record, and the
 * teams given by the user's IdP groups (or the licensee's team when the IdP sends none).
 */
public class SSOAuthUtil {

	private static final Logger s_logger = LogManager.getLogger(SSOAuthUtil.class);

	/** The licensee name of the licence, without blanks; "" when there is no valid licence. */
	public static String getLicenseeName(HttpServletRequest request) {
		// The request is not read. A null name becomes "".
		String name = YCRemoteCaptureServlet.getLicenseeName();
		return name == null ? "" : name.trim();
	}

	/**
	 * Keeps only the IdP groups listed as authorized in the SSO configuration. Without such a list
	 * every group is kept.
	 */
	public static void setSSOAuthorizedGroups(SSOAuthData ssoAuthData) {
		SSOConfigData config = YcSSOConfigLoader.readSSOConfig();
		// With no configuration, an empty authorized list, or no groups, the groups are left as
		// they are.
		if (config == null || config.getAuthorizedGroups() == null || config.getAuthorizedGroups().isEmpty()
				|| ssoAuthData.getGroups() == null) {
			return;
		}
		List<String> authorized = new ArrayList<>();
		for (String group : ssoAuthData.getGroups()) {
			for (String allowed : config.getAuthorizedGroups()) {
				// Each configured name is trimmed and compared ignoring case, so " Dev " matches
				// dev; the IdP group itself is not trimmed.
				if (allowed != null && allowed.trim().equalsIgnoreCase(group)) {
					authorized.add(group);
				}
			}
		}
		s_logger.info("Authorized IdP groups - " + authorized);
		// When nothing matches, the groups become an empty list, so setupEEUserAccount maps the
		// user to no team.
		ssoAuthData.setGroups(authorized);
	}

	/**
	 * Creates the user record on the first sign-on, puts the user in the session, and maps the
	 * user to the team of each IdP group (creating the team on first sight).
	 */
	public static void setupEEUserAccount(HttpServletRequest request, HttpServletResponse response, String authenticatedUser) {
		// Creates the session when none exists, so the user can be stored in it below.
		HttpSession session = request.getSession(true);
		SSOAuthData ssoAuthData = (SSOAuthData) session.getAttribute(SAMLFilter.SSO_AUTH_DATA);
		User sessionUser = (User) session.getAttribute("user");
		// The email already on the session user wins; otherwise the name the SSO layer
		// authenticated is used as the email.
		String email = sessionUser != null && StringUtil.isValid(sessionUser.getEmail()) ? sessionUser.getEmail() : authenticatedUser;

		UserDAO userDao = UserDAOFactory.getUserDAO();
		User user = userDao.selectByEmail(email);
		if (user == null) {
			User newUser = new User();
			newUser.setEmail(email);
			newUser.setName(authenticatedUser);
			userDao.insert(newUser);
			// Read back after the insert so the user carries its stored id, which the team
			// mappings below need.
			user = userDao.selectByEmail(email);
			s_logger.info("Account created for " + email);
		}
		if (user == null) {
			throw new IllegalStateException("Failed to set up the account of " + email);
		}
		session.setAttribute("user", user);

		List<String> groups = ssoAuthData != null ? ssoAuthData.getGroups() : null;
		if (groups != null) {
			for (String group : groups) {
				// Each group maps to the team of the same name as a plain member, not as team
				// admin.
				Org org = findOrCreateTeam(group, user, true);
				mapUser(user, org, RoleEnum.MEMBER, false);
				// This runs after the group's own team exists, so that team is included in the
				// super-admin pass, and the member row just made is raised to super admin.
				if (CloudUtil.isADSuperAdminGroup(group)) {
					mapSuperAdminWithExistingTeams(group, user);
				}
			}
		}
		// A user with no team skips loginInit here. handleNoSAMLGroupResponse gives such a user a
		// team and calls loginInit itself.
		if (!UserOrgDAOFactory.getUserOrgDAO().selectByUserId(user.getUserId()).isEmpty()) {
			SignupInitManager.loginInit(user, request);
		}
	}

	/**
	 * A signed-on user with no team (the IdP sent no usable group) joins the licensee's team,
	 * created with the given monthly limits when missing.
	 */
	public static void handleNoSAMLGroupResponse(SSOAuthData ssoAuthData, HttpServletRequest request,
			HttpServletResponse response, User user, String licenseeName, int acLimit, int icLimit, HttpSession session) {
		OrgDAO orgDao = OrgDAOFactory.getOrgDAO();
		Org org = null;
		// The licensee record links to the licensee's team by id; without a licensee name, the
		// lookup is skipped.
		LicenseeOrg licenseeOrg = StringUtil.isValid(licenseeName)
				? LicenseeOrgDAOFactory.getLicenseeOrgDao().selectByLicenseeName(licenseeName)
				: null;
		if (licenseeOrg != null) {
			org = orgDao.selectByOrgId(licenseeOrg.getOrgId());
		}
		if (org == null) {
			// Falls back to a team named after the licensee, or one derived by
			// CloudUtil.getTeamName from the user's email and "main".
			String teamName = StringUtil.isValid(licenseeName) ? licenseeName : CloudUtil.getTeamName(user.getEmail(), "main");
			org = orgDao.selectByOrgName(teamName);
			if (org == null) {
				Org newOrg = new Org(0, teamName);
				// The limits apply only to a team created here; an existing team keeps its own
				// limits.
				newOrg.setACMonthlyLimit(acLimit);
				newOrg.setICMonthlyLimit(icLimit);
				newOrg.setCreatedBy(user.getUserId());
				orgDao.insert(newOrg);
				org = orgDao.selectByOrgName(teamName);
			}
		}
		if (org == null) {
			throw new IllegalStateException("Failed to find or create the team of " + user.getEmail());
		}
		mapUser(user, org, RoleEnum.MEMBER, false);
		SignupInitManager.loginInit(user, request);
	}

	/** Makes the user super admin of every team (members of the AD super-admin group). */
	public static void mapSuperAdminWithExistingTeams(String groupName, User user) {
		s_logger.info("Mapping " + user.getEmail() + " as super admin of all teams, group " + groupName);
		// Covers only the teams that exist at this moment; teams created later are not mapped
		// here.
		for (Org org : OrgDAOFactory.getOrgDAO().selectAll()) {
			mapUser(user, org, RoleEnum.SUPER_ADMIN, true);
		}
	}

	/**
	 * Looks up the team by the group's name and creates it when missing. The group mapper row is
	 * written only when the team is created here.
	 */
	private static Org findOrCreateTeam(String group, User user, boolean isIdpGroup) {
		OrgDAO orgDao = OrgDAOFactory.getOrgDAO();
		Org org = orgDao.selectByOrgName(group);
		if (org == null) {
			Org newOrg = new Org(0, group);
			newOrg.setCreatedBy(user.getUserId());
			newOrg.setIdpGroup(isIdpGroup);
			orgDao.insert(newOrg);
			org = orgDao.selectByOrgName(group);
			if (org != null) {
				IdpGroupMapperDAOFactory.getIdpGroupMapperDAO().insert(group, org.getOrgId(), user.getUserId());
			}
		}
		if (org == null) {
			throw new IllegalStateException("Failed to create the team of IdP group " + group);
		}
		return org;
	}

	/**
	 * A new membership is stored as an accepted invitation with the role looked up by the enum's
	 * name. An existing membership is left unchanged unless the role is SUPER_ADMIN, in which case
	 * it is raised to super admin and team admin.
	 */
	private static void mapUser(User user, Org org, RoleEnum roleEnum, boolean isOrgAdmin) {
		UserOrgDAO userOrgDao = UserOrgDAOFactory.getUserOrgDAO();
		Role role = RoleDAOFactory.getRoleDAO().selectByRole(roleEnum.name());
		if (userOrgDao.selectByUserIdOrgId(user.getUserId(), org.getOrgId()) == null) {
			userOrgDao.insert(user.getUserId(), org.getOrgId(), isOrgAdmin, UserInvitationType.ACCEPTED.toString(), role.getRoleId());
		} else if (roleEnum == RoleEnum.SUPER_ADMIN) {
			userOrgDao.updateAdminByUserId(role.getRoleId(), true, user.getUserId(), org.getOrgId());
		}
	}
}
