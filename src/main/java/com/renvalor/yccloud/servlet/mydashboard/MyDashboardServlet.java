/*
 * Handles dashboard requests as JSON and also renders dashboard tables as HTML. The entry methods
 * for GET and POST both route into one dispatcher, which chooses a handler from the "type"
 * parameter. Each handler fills a shared Response object with a status, and either a message or
 * data, and the dispatcher then serializes that object to the client. Dashboard and team names are
 * stored as a prefix, a double dash and a visible part, and the HTML builders show only the part
 * after the double dash. The handlers take the logged-in user from the session attribute "user".
 */
package com.renvalor.yccloud.servlet.mydashboard;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.dao.mydashboard.DashboardDAO;
import com.renvalor.dao.mydashboard.DashboardDAOFactory;
import com.renvalor.dao.mydashboard.DashboardOrgDAO;
import com.renvalor.dao.mydashboard.DashboardOrgDAOFactory;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.entity.mydashboard.DashboardOrg;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyDashboardServlet extends HttpServlet {

	/**
	 * Shared by every request; the messages include ExceptionUtil details so that failures
	 * swallowed by the handlers still leave a trace.
	 */
	private static final Logger s_logger = LogManager.getLogger(MyDashboardServlet.class);

	public static final String SWITCH_CALENDER_DASHBOARD = "switchCalenderDashboard";
	public static final String FAILED_DASHBOARD_MSG = "Failed to switch dashboard.";
	/**
	 * Team names containing this marker followed by a dash are treated as the default team and
	 * cannot be deleted from the table.
	 */
	public static final String DASH_DASH_MAIN = "--main";
	public static final String DELETE_TEAM = "delete-team";
	public static final String DEFAULT_TEAM = "default-team";
	public static final String EDIT_TEAM_NAME = "editTeamName";
	public static final String EDIT_TEAM_FAILED_MSG = "Failed to edit team name";
	public static final String CREATE_DASHBOARD = "create-dashboard";
	public static final String CREATE_DASHBOARD_FAILED_MSG = "Failed to create Dashboard";
	public static final String ADD_TEAM = "add-team";
	public static final String DASHBOARD_NAME = "dashboardName";
	public static final String FAILED_DASHBOARD_NAME = "Please enter dashboard name.";
	public static final String DUPLICATE_DASHBOARD_NAME_FAILED_MSG = "Dashboard name is already taken within your organization.";
	public static final String DASHBOARD_ID = "dashboardId";
	public static final String ADD_TEAM_FAILED_MSG = "Failed to add team name in dashboard";
	public static final String SELECT_DASHBOARD_DROPDOWN = "selectDashboard";
	public static final String FAILED_DELETE_DASHBOARD_MSG = "Failed to delete team from dashboard.";
	public static final String DELETE_TEAM_DASHBOARD = "delete-team-dashboard";
	public static final String DUPLICATE_ADD_TEAM_FAILED_MSG = "Sorry! you are already part of dashboard.";
	public static final String INVALID_DASHBOARD_NAME = "Please select dashboard name.";

	/**
	 * Errors that escape doProcess are only logged, so the client may get an empty or partly
	 * written body.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to get dashboard: " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to get dashboard: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * The writer is obtained before the try block, so the finally block can always print the
	 * Response, including after a handler throws.
	 */
	public void doProcess(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		Response res = new Response();
		response.setContentType("application/json; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		// Dates in the serialized Response use this pattern, with milliseconds after a colon, for
		// example 2020-01-31 09:05:07:042.
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();

		try {
			HttpSession session = request.getSession();
			User loggedInUser = (User) session.getAttribute("user");
			// A missing "type" parameter makes the switch on a null String throw
			// NullPointerException; the catch below turns that into the generic failure message.
			String type = request.getParameter("type");
			switch (type) {
			case CREATE_DASHBOARD:
				createDashboard(loggedInUser, res, request);
				break;
			case ADD_TEAM:
				addTeam(loggedInUser, res, request);
				break;
			case DELETE_TEAM_DASHBOARD:
				deleteTeamDashboard(res, request);
				break;
			case SELECT_DASHBOARD_DROPDOWN:
				getDashboards(loggedInUser, res, request);
				break;
			// An unknown type leaves the Response untouched, and it is still written out by the
			// finally block.
			default:
				break;
			}
		} catch (Exception e) {
			s_logger.error("Failed to get team: " + ExceptionUtil.getDetails(e));
			res.setStatus(false);
			res.setMessage("Sorry! Failed to send request.");
		} finally {
			out.print(gson.toJson(res));
			out.flush();
		}
	}

	/**
	 * Validates the name and the selected teams, stores the dashboard under a domain-prefixed
	 * name, then links each selected team to it for the current user.
	 */
	public static void createDashboard(User loggedInUser, Response res, HttpServletRequest request) {

		try {
			String dashboardName = request.getParameter(DASHBOARD_NAME);
			String[] selectedOrgIds = request.getParameterValues("orgId");

			if (!StringUtil.isValid(dashboardName)) {
				res.setStatus(false);
				res.setMessage(FAILED_DASHBOARD_NAME);
				return;
			}
			// Rejects a request with no orgId values, or with any value that is an empty string; a
			// value made only of commas or spaces passes here and then adds no links.
			if (selectedOrgIds == null || selectedOrgIds.length == 0
					|| Arrays.stream(selectedOrgIds)
							.anyMatch(String::isEmpty)) {
				res.setStatus(false);
				res.setMessage("At least one team must be selected.");
				return;
			}

			// Prefix the dashboard name with the user's email domain
			StringBuilder emailBuilder = new StringBuilder();
			// Takes the text after the first '@', replaces dots with dashes and lowercases it. For
			// example, a user at example.com naming a dashboard "Sales" gets "example-com--Sales".
			// Without an '@', indexOf returns -1, so the whole email becomes the prefix.
			String emailDomain = loggedInUser.getEmail()
					.substring(loggedInUser.getEmail().indexOf("@") + 1).replace(".", "-");
			emailBuilder.append(emailDomain.toLowerCase());
			dashboardName = emailBuilder.toString().toLowerCase() + "-" + "-" + dashboardName;

			DashboardDAO dao = DashboardDAOFactory.getDashboardDAO();
			// Check for duplicate dashboard name across the entire organization
			Boolean isDashboardExists = dao.isDashboardExists(dashboardName);

			if (isDashboardExists) {
				res.setStatus(false);
				res.setMessage(DUPLICATE_DASHBOARD_NAME_FAILED_MSG);
				return;
			}

			// The new dashboard's id returned by insert is used as the key for the team links
			// below.
			int dashboardId = (dao.insert(dashboardName));
			DashboardOrgDAO dashboardOrgDao = DashboardOrgDAOFactory.getDashboardOrgDAO();

			for (String selectedOrgId : selectedOrgIds) {
				// Each orgId value may hold several comma-separated ids. For example, "3, 5"
				// yields links to teams 3 and 5. A non-numeric piece throws NumberFormatException,
				// which the catch reports as a create failure.
				String[] orgIdArray = selectedOrgId.split(",");
				for (String orgIdStr : orgIdArray) {
					if (!orgIdStr.trim().isEmpty()) {
						int orgId = Integer.parseInt(orgIdStr.trim());
						dashboardOrgDao.insert(dashboardId, orgId, loggedInUser.getUserId());
					}
				}
			}

			res.setStatus(true);
		} catch (Exception e) {
			s_logger.error("Failed to create dashboard: " + ExceptionUtil.getDetails(e));
			res.setStatus(false);
			res.setMessage(CREATE_DASHBOARD_FAILED_MSG);
		}
	}

	/**
	 * Expects jsonData to be a JSON array such as [{"dashboardId":"7","orgId":["3","5"]}], and
	 * links each listed team to its dashboard for the current user.
	 */
	public static void addTeam(User loggedInUser, Response res, HttpServletRequest request) {

		try {
			String jsonRequestParam = request.getParameter("jsonData");

			JSONArray array = new JSONArray(jsonRequestParam);

			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				String dashboardId = object.getString(DASHBOARD_ID);
				JSONArray orgIdsArray = object.getJSONArray("orgId");

				DashboardOrgDAO dashboardOrgDao = DashboardOrgDAOFactory.getDashboardOrgDAO();

				for (int j = 0; j < orgIdsArray.length(); j++) {
					String orgId = orgIdsArray.getString(j);

					// Validation runs inside the inner loop. An entry with an empty orgId array is
					// never checked, inserts nothing, and still sets the status to true.
					if (!StringUtil.isValid(dashboardId)) {
						res.setStatus(false);
						res.setMessage(INVALID_DASHBOARD_NAME);
						return;
					}
					if (!StringUtil.isValid(orgId)) {
						res.setStatus(false);
						res.setMessage("Please select team name");
						return;
					}
					// Stops at the first team already in the dashboard for this user. Pairs
					// inserted earlier in the same request are not undone by this method.
					if (dashboardOrgDao.isTeamExistsWithinDashboard(Integer.parseInt(dashboardId), Integer.parseInt(orgId),
							loggedInUser.getUserId())) {
						res.setStatus(false);
						res.setMessage(DUPLICATE_ADD_TEAM_FAILED_MSG);
						return;
					}
					dashboardOrgDao.insert(Integer.parseInt(dashboardId), Integer.parseInt(orgId), loggedInUser.getUserId());
				}
				// Set after each entry. With an empty outer array the status is never set here.
				res.setStatus(true);
			}
		} catch (Exception e) {
			s_logger.error("Failed to add team in dashboard: " + ExceptionUtil.getDetails(e));
			res.setStatus(false);
			res.setMessage(ADD_TEAM_FAILED_MSG);
		}
	}

	/**
	 * Removes one team from one dashboard, but only after confirming that the link exists for the
	 * session user.
	 */
	public static void deleteTeamDashboard(Response res, HttpServletRequest request) {
		try {
			String orgId = request.getParameter("orgId");
			String dashboardId = request.getParameter(DASHBOARD_ID);
			if(!StringUtil.isValid(dashboardId)) {
				res.setStatus(false);
				res.setMessage(FAILED_DELETE_DASHBOARD_MSG);
				return;
			}
			if(!StringUtil.isValid(orgId)) {
				res.setStatus(false);
				res.setMessage(FAILED_DELETE_DASHBOARD_MSG);
				return;
			}
			// The user is read from the session here instead of being passed in, and a missing
			// user is rejected with the same message as a missing link.
			User loggedInUser = (User) request.getSession().getAttribute("user");
			DashboardOrgDAO dashboardOrgDao = DashboardOrgDAOFactory.getDashboardOrgDAO();
			if (loggedInUser == null || !dashboardOrgDao.isTeamExistsWithinDashboard(Integer.parseInt(dashboardId),
					Integer.parseInt(orgId), loggedInUser.getUserId())) {
				res.setStatus(false);
				res.setMessage(FAILED_DELETE_DASHBOARD_MSG);
				return;
			}
			// The org id is passed before the dashboard id here, the reverse of the existence
			// check above.
			dashboardOrgDao.deleteByDashboardOrgId(Integer.parseInt(orgId), Integer.parseInt(dashboardId), loggedInUser.getUserId());

			res.setStatus(true);
		} catch (Exception e) {
			s_logger.error("Failed to delete team from dashboard: " + ExceptionUtil.getDetails(e));
			res.setStatus(false);
			res.setMessage(FAILED_DELETE_DASHBOARD_MSG);
		}
	}

	/**
	 * Loads the current user's dashboards for the dropdown and puts the list in the Response data,
	 * where Gson serializes it.
	 */
	public static void getDashboards(User loggedInUser, Response res, HttpServletRequest request) {
		List<DashboardOrg> dashboardData = null;
		try {
			DashboardOrgDAO dashboardOrgDao = DashboardOrgDAOFactory.getDashboardOrgDAO();
			dashboardData = dashboardOrgDao.selectDashboardbyUserId(loggedInUser.getUserId());
			res.setStatus(true);
			res.setData(dashboardData);

		} catch (Exception e) {
			s_logger.error("Failed to get dashboard names in Select dashboard dropdown: " + ExceptionUtil.getDetails(e));
			res.setStatus(false);
			res.setMessage("Sorry! Failed to send request.");
		}
	}

	/**
	 * Builds one HTML section per dashboard for the session user. It returns an empty string when
	 * no user is logged in.
	 */
	public static String buildDashboardTable(HttpServletRequest request) {

		StringBuilder builder = new StringBuilder();
		try {
			HttpSession session = request.getSession();
			User loggedInUser = (User) session.getAttribute("user");
			if (loggedInUser == null)
				return "";

			DashboardOrgDAO dashboardOrgDao = DashboardOrgDAOFactory.getDashboardOrgDAO();

			List<DashboardOrg> dashboardOrgData = dashboardOrgDao
					.selectJoinedDataByDashboardOrg(loggedInUser.getUserId());

			// groupingBy collects into a HashMap by default, so the dashboards come out in no set
			// order. The rows within each dashboard keep the order the DAO returned them in.
			Map<String, List<DashboardOrg>> inputMap = dashboardOrgData.stream()
					.collect(Collectors.groupingBy(DashboardOrg::getDashboardName));

			for (Map.Entry<String, List<DashboardOrg>> hm : inputMap.entrySet()) {

				String dashboardName = hm.getKey();
				List<DashboardOrg> dashboardOrgList = hm.getValue();

				builder.append(buildDashboardHTMLContent(dashboardOrgList, dashboardName, request, loggedInUser));

			}
		} catch (Exception e) {
			// On failure, the markup built for dashboards before the error is still returned.
			s_logger.error("Failed to build dashboard table" + ExceptionUtil.getDetails(e));
		}

		return builder.toString();

	}

	/**
	 * Renders one dashboard: a read-only heading with the visible name, then a table with one row
	 * per team and a delete button.
	 */
	public static String buildDashboardHTMLContent(List<DashboardOrg> dashboardOrgList, String dashboardName,
			HttpServletRequest request, User loggedInUser) throws NumberFormatException, Exception {
		StringBuilder builder = new StringBuilder();
		// Keeps the element after the first "--". For example, "example-com--Sales" shows "Sales",
		// and "a--b--c" shows only "b". A name without "--" throws ArrayIndexOutOfBoundsException,
		// and the caller's catch handles it.
		String splittedDashboardName = escapeHtml(dashboardName.split("--")[1]);

		boolean isFirstUser = true;

		builder.append("<div class=\"row\">").append("   <div class=\"outer-heading-container\">")
				.append("   <div class=\"left flex-ai-cen\">").append("       <div class=\"form-input-container\">")
				.append("           <input type=\"text\" class=\"form-input form-input-small readonly-transparent editable-heading input-autoexpand t-of-ellipsis has-overflow-tooltip\" value=\""
						+ splittedDashboardName
						+ "\" readonly data-expand-property=\"width\">")
				.append("           <span class=\"tooltip\" data-p=\"bottom-start\" data-theme=\"tooltip-heading\">"
						+ splittedDashboardName + "</span>")
				.append("       </div>")
				.append("       <span class=\"tooltip\" role=\"tooltip\">Only admin can access</span>")
				.append("   </div>")
				.append("   </div>")

				.append("   <div class=\"box no-border no-shadow\">")

				.append("<div class=\"my-dashboard-table table-wrapper\">")

				.append(" <table class=\"table header-dark admin-table\">")

				.append("<thead>")
				.append("<tr>")
				.append("<th class=\"heading\">Team Name</th>")

				.append("<th class=\"heading\">Action</th>")
				.append("</tr>")
				.append("</thead>")

				.append("<tbody id=\"user_data\">");

		for (DashboardOrg dashboardOrg : dashboardOrgList) {

			// Team names follow the same prefix--name convention, and the visible part is escaped
			// before it is placed in the markup.
			String teamName = escapeHtml(dashboardOrg.getOrgName().split("--")[1]);

			boolean isDisabled = false;
			boolean tooltipTrigger = false;
			String deleteTooltip = null;
			// For the default team the button is rendered disabled and without the data
			// attributes, so the delete script has no dashboard or team id to send.
			if (dashboardOrg.getOrgName().contains(DASH_DASH_MAIN + "-")) {
				isDisabled = true;
				tooltipTrigger = true;
				deleteTooltip = "Delete option is not available for the default team";
			}

			// The tooltip span is added only for the default team, together with the
			// tooltip-trigger class and the aria-describedby attribute set further down.
			String DelTooltipSpan = StringUtil.isValid(deleteTooltip)
					? "<span class=\"tooltip\" role=\"tooltip\">" + deleteTooltip + "</span>"
					: "";

			builder.append("<tr>").append("<td class=\"\">").append("<p class=\"cell-heading\">Team Name</p>")
					.append("<div class=\"cell-content\"><a href=\"yc-my-team.jsp\" class=\"hyperlink\">" + teamName + "</a></div>")
					.append("</td>");
			// Action column
			builder.append("<td>").append("<p class=\"cell-heading\">Action</p>")
					.append("<div class=\"cell-content\">").append("<div class=\"actions flex-jc-cen\">")
					.append("<div class=\"action-container").append((tooltipTrigger ? " tooltip-trigger" : "") + "\"")
							.append((tooltipTrigger ? " aria-describedby=\"tooltip\"" : "") + ">")
							.append("<button class=\"btn-user-action btn-delete btn-icon btn-fill-red\"")
							.append(isDisabled ? " disabled>"
									: " data-delete-userdashboard=\"" + dashboardOrg.getDashboardId() + "\" data-delete-userteam=\""
											+ dashboardOrg.getOrgId() + "\">")
							.append("<span class=\"icon-container fill\">")
							.append("<svg width=\"16\" height=\"16\">")
							.append("<use xlink:href=\"assets/yc-images/svg-sprite.svg#svg-icon-delete\"></use>")
							.append("</svg>").append("</span>").append("</button>").append("</div>")
							.append(DelTooltipSpan).append("</div>").append("</div>").append("</td>");
			builder.append("</tr>");
		}
		// Closes the tbody, the table and the three div wrappers that were opened for the table
		// box before the loop.
		builder.append(" </tbody>").append("</table>").append("</div>").append("</div>").append("</div>");

		return builder.toString();

	}

	// Escapes user-entered names before they are written into HTML markup
	private static String escapeHtml(String value) {
		if (value == null)
			return null;
		// The ampersand is replaced first, so that the entities added by later replacements are
		// not escaped a second time. For example, <b> becomes &lt;b&gt;.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}
}
