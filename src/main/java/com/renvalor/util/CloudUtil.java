/*
 * Answers instance questions from system properties read on each call (-DcloudType, the two host
 * properties, monthly limits, the super-admin group) and keeps team state on the session or
 * request under "org". On a receiver, getCloudReportPrefix and replaceHost point report links at
 * the dashboard host. createTeam builds the stored org name with getTeamName, inserts the org,
 * then links the user as admin, and getOrgName recovers the team part.
 */
package com.renvalor.util;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.renvalor.dao.OrgDAOFactory;
import com.renvalor.dao.RoleDAOFactory;
import com.renvalor.dao.UserOrgDAOFactory;
import com.renvalor.entity.Org;
import com.renvalor.entity.Role;
import com.renvalor.entity.User;
import com.renvalor.entity.UserInvitationType;
import com.renvalor.framework.entity.RoleEnum;
import com.renvalor.framework.mock.MockHttpServletRequest;

/**
 * The hosted cloud: which instance this is (dashboard or receiver, from -DcloudType), its hosts,
 * and the team (org) of a request.
 */
public class CloudUtil {

	private static final Logger s_logger = LogManager.getLogger(CloudUtil.class);

	public static final String CLOUD_TYPE = "cloudType";
	public static final String DASHBOARD = "dashboard";
	public static final String RECEIVER = "receiver";
	/** Host URL (scheme://host[:port]) of the dashboard instance. */
	public static final String DASHBOARD_HOST = "dashboardHost";
	/** Host URL (scheme://host[:port]) of the receiver instance. */
	public static final String RECEIVER_HOST = "receiverHost";

	public static final String ORG = "org";
	/** Separates the owner's e-mail from the team name in a cloud org name. */
	public static final String TEAM_DELIMITER = "--";

	public static String getCloudType() {
		return System.getProperty(CLOUD_TYPE);
	}

	public static boolean isDashboardInstance() {
		// Compared ignoring case; an unset -DcloudType matches neither, so the instance is then
		// neither dashboard nor receiver.
		return DASHBOARD.equalsIgnoreCase(getCloudType());
	}

	public static boolean isReceiverInstance() {
		return RECEIVER.equalsIgnoreCase(getCloudType());
	}

	public static String getDashboardHostURL() {
		// An unset property gives "", and a value ending in '/' loses that one slash, so callers
		// can append paths that start with their own '/'.
		return trimSlash(System.getProperty(DASHBOARD_HOST, ""));
	}

	public static String getReceiverHostURL() {
		return trimSlash(System.getProperty(RECEIVER_HOST, ""));
	}

	private static String trimSlash(String url) {
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	/** The servlet paths a receiver instance serves: the receiving and analysis APIs. */
	private static final Map<String, Boolean> RECEIVER_URLS = new HashMap<>();
	static {
		for (String path : new String[] { "/analyzeGC", "/analyze-hd-api", "/fastthread-api", "/analyze-log-api",
				"/yc-attendance", "/ycrash-receiver", "/yc-receiver", "/yc-receiver-heap", "/yc-fin", "/yc-reader",
				"/m3-receiver", "/m3-fin", "/bundle-upload", "/remote-capture" }) {
			RECEIVER_URLS.put(path, Boolean.TRUE);
		}
	}

	/**
	 * Returns the map itself, filled once at class load with TRUE for each exact servlet path, so
	 * it works as a set.
	 */
	public static Map<String, Boolean> getReceiverURLs() {
		return RECEIVER_URLS;
	}

	/** Static files: served without any check. */
	public static boolean isAsset(String path) {
		// Plain prefix tests on the servlet path; a null path is never an asset.
		return path != null && (path.startsWith("/assets/") || path.startsWith("/css/") || path.startsWith("/js/")
				|| path.startsWith("/images/") || path.startsWith("/img/") || path.startsWith("/fonts/"));
	}

	public static boolean isHealthCheck(String path) {
		// Exact match only, so "/health/" or "/health/x" is not a health check.
		return "/health".equals(path);
	}

	/** Report links made on a receiver point at the dashboard, where reports are viewed. */
	public static String getCloudReportPrefix(String urlPrefix) {
		if (isReceiverInstance() && StringUtil.isValid(getDashboardHostURL())) {
			return getDashboardHostURL();
		}
		return urlPrefix;
	}

	/** On a receiver, replaces the scheme and host of a URL with the dashboard's. */
	public static String replaceHost(String url) {
		if (!isReceiverInstance() || !StringUtil.isValid(url) || !StringUtil.isValid(getDashboardHostURL())) {
			return url;
		}
		try {
			URI uri = URI.create(url);
			// A relative URL has no host and is returned unchanged; a syntax error from URI.create
			// is caught below and also gives back the input.
			if (uri.getHost() == null) {
				return url;
			}
			String hostPart = uri.getScheme() + "://" + uri.getRawAuthority();
			// getRawAuthority keeps any user info and port, so the cut removes exactly the
			// original scheme and authority and keeps path and query after the dashboard host.
			return getDashboardHostURL() + url.substring(hostPart.length());
		} catch (Exception e) {
			s_logger.error("Failed to replace host in " + url + ": " + ExceptionUtil.getBriefDetails(e));
			return url;
		}
	}

	/** The default storage bucket of an app, e.g. "gceasydumps" for GC_EASY. */
	public static String getDefaultBucketName(App app) {
		App a = app != null ? app : App.getApp();
		// e.g. FAST_THREAD gives "fastthreaddumps"; null uses the process-wide app, so with -Dapp
		// unset it gives "ycdumps".
		return a.name().toLowerCase().replace("_", "") + "dumps";
	}

	/** The org (team) of the request: session attribute "org", else request attribute "org". */
	public static Org getOrg(HttpServletRequest request) {
		if (request == null) {
			return null;
		}
		HttpSession session = request.getSession(false);
		// getSession(false) keeps a read from creating a session; an org on the session wins over
		// one set as a request attribute.
		Org org = session != null ? (Org) session.getAttribute(ORG) : null;
		if (org == null) {
			// Request attributes are how setOrgInChildRequest hands the org to a child request.
			org = (Org) request.getAttribute(ORG);
		}
		return org;
	}

	public static void setOrgInSession(Org orgData, HttpServletRequest request) {
		if (orgData != null) {
			// getSession(true) creates a session when the request has none; a null org leaves
			// everything untouched.
			request.getSession(true).setAttribute(ORG, orgData);
		}
	}

	/** Passes the parent request's org on to a child request built inside the program. */
	public static void setOrgInChildRequest(HttpServletRequest parent, MockHttpServletRequest child) {
		Org org = getOrg(parent);
		if (org != null) {
			child.setAttribute(ORG, org);
		}
	}

	public static void setOrgInChildRequestSession(HttpServletRequest parent, HttpServletRequest child) {
		Org org = getOrg(parent);
		if (org != null) {
			child.getSession(true).setAttribute(ORG, org);
		}
	}

	/** Puts the signed-in user's last team in the session when none is there yet. */
	public static void populateOrgCloud(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		// The lookup runs only for an existing session that has no org yet, so a team already
		// chosen is never replaced.
		if (session == null || session.getAttribute(ORG) != null) {
			return;
		}
		User user = (User) session.getAttribute("user");
		if (user == null) {
			return;
		}
		Org org = UserOrgDAOFactory.getUserOrgDAO().selectJoinedLatestDataByUserId(user.getUserId());
		// When the lookup gives null, setOrgInSession stores nothing, so the lookup runs again on
		// the next call.
		setOrgInSession(org, request);
	}

	/** Monthly limits of a new team: "AC" (analysis count) and "IC" (incident count); 0 = no limit. */
	public static Map<String, Integer> getLimit() {
		Map<String, Integer> limits = new HashMap<>();
		// Integer.getInteger gives the default 0 when the property is unset or not a number; a new
		// map is built on each call.
		limits.put("AC", Integer.getInteger("acMonthlyLimit", 0));
		limits.put("IC", Integer.getInteger("icMonthlyLimit", 0));
		return limits;
	}

	/**
	 * The stored org name of a team: the owner's e-mail domain with '.' as '-' (plus "-" and the
	 * mail user for a non-corporate address), then "--" and the team name, all lower case but the
	 * team name, e.g. "acme-com--main" for jo@acme.com.
	 */
	public static String getTeamName(String email, String teamName) {
		// The email must contain '@'. For example, when mail user jo.li at mail.org is not
		// corporate, team Ops gives "mail-org-jo-li--Ops", with dots in both parts turned into
		// '-'.
		String domain = email.substring(email.indexOf('@') + 1).replace(".", "-").toLowerCase();
		StringBuilder sb = new StringBuilder(domain);
		if (!SignupUtil.isCorporateEmailId(email)) {
			sb.append('-').append(email.substring(0, email.indexOf('@')).replace(".", "-").toLowerCase());
		}
		return sb.append(TEAM_DELIMITER).append(teamName).toString();
	}

	/** The team part of a stored org name (see getTeamName). */
	public static String getOrgName(String orgName) {
		if (orgName == null) {
			return null;
		}
		int index = orgName.indexOf(TEAM_DELIMITER);
		// Cuts at the first "--", so "acme-com--main" gives "main"; a name without the delimiter
		// comes back whole.
		return index < 0 ? orgName : orgName.substring(index + TEAM_DELIMITER.length());
	}

	/** true when the team is the AD group named by -DsuperAdminGroupName. */
	public static boolean isADSuperAdminGroup(String teamName) {
		String group = System.getProperty("superAdminGroupName");
		// Both sides are trimmed and compared ignoring case; an unset property or an empty team
		// name gives false.
		return StringUtil.isValid(group) && StringUtil.isValid(teamName) && group.trim().equalsIgnoreCase(teamName.trim());
	}

	/** Creates a team owned by the user, who becomes its admin. Returns the new org id. */
	public static int createTeam(User user, String teamName, HttpServletRequest request) {
		Org org = new Org(0, getTeamName(user.getEmail(), teamName));
		org.setCreatedBy(user.getUserId());
		Map<String, Integer> limits = getLimit();
		org.setACMonthlyLimit(limits.get("AC"));
		org.setICMonthlyLimit(limits.get("IC"));
		// The org row goes in first because the user link needs its id; the user is then linked
		// with the ADMIN role, the true flag and status ACCEPTED.
		int orgId = OrgDAOFactory.getOrgDAO().insert(org);
		Role role = RoleDAOFactory.getRoleDAO().selectByRole(RoleEnum.ADMIN.name());
		UserOrgDAOFactory.getUserOrgDAO().insert(user.getUserId(), orgId, true, UserInvitationType.ACCEPTED.toString(),
				role.getRoleId());
		// Logs the raw team name, while the stored org name is the one getTeamName built.
		s_logger.info("Team " + teamName + " created with id " + orgId);
		return orgId;
	}
}
