/*
 * Lists an organisation's incidents in an HTML table and deletes the ones a user picks. doProcess
 * dispatches on the operation parameter. createTable widens a date range to whole days, searches
 * through DashboardRecentBuilder and returns the markup from buildTable. delete passes a
 * comma-separated list of storage paths to deleteIncidents. Each row's checkbox carries its
 * incident's storage path as its value, which is the form deleteIncidents expects, and
 * deleteIncidents removes both the stored folder and the database row for each entry.
 */
package com.renvalor.ycrash.ui.delete;

import com.renvalor.entity.Org;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.dao.YCIncidentsRemoteDAO;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.search.IncidentsSearchResult;
import com.renvalor.ycrash.orchestrator.DashboardRecentBuilder;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.ui.RecentIncidentsSearchServlet;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class ManualDeleteIncidentsServlet extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(ManualDeleteIncidentsServlet.class);
    /**
     * Request parameter names and operation values that doProcess switches on.
     */
    public static final String OPERATION = "operation";
    public static final String CREATE_TABLE = "createTable";
    public static final String DELETE = "delete";
    public static final String SELECTED_DIR = "selectedDir";
    public static final String YC = "Yc";

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }


    /**
     * A missing operation parameter makes the string switch throw. That failure, like every other
     * one here, is only logged and no reply body is written. An unknown operation reaches the
     * default case and gets an empty JSON object.
     */
    public static void doProcess(HttpServletRequest request, HttpServletResponse response) {
        try {
            String type = request.getParameter(OPERATION);
            JSONObject result = new JSONObject();

            Org org = CloudUtil.getOrg(request);
            switch (type) {
                case CREATE_TABLE:
                    String startDate = request.getParameter("startDate");
                    // Date-only inputs become whole days: the start is set to midnight and the end
                    // to 23:59:59. So equal start and end dates still cover one full day. Invalid
                    // values pass on unchanged.
                    startDate = StringUtil.isValid(startDate) ? (startDate + "T00:00:00") : startDate;
                    String endDate = request.getParameter("endDate");
                    endDate = StringUtil.isValid(endDate) ? (endDate + "T23:59:59") : endDate;

                    StoreMan storeMan = StoreMan.getInstance(request);
                    // When the date check fails, this returns without running the search or
                    // writing the JSON reply.
                    if (!RecentIncidentsSearchServlet.isSecureParams(startDate, endDate, "", response)) {
                        return;
                    }
                    IncidentsSearchResult searchResult = DashboardRecentBuilder.process(storeMan, org, "", startDate, endDate);
                    String table = buildTable(searchResult);
                    result.put("incidentTable", table);
                    break;
                case DELETE:
                    String selectedIncidentDir = request.getParameter(SELECTED_DIR);
                    // An empty selection is answered with a message and nothing is deleted.
                    if (!StringUtil.isValid(selectedIncidentDir)) {
                        result.put("result", "No incidents selected!");
                        break;
                    }
                    if (deleteIncidents(selectedIncidentDir, request)) {
                        result.put("result", "Incidents Deleted Successfully");
                    } else {
                        result.put("result", "Failed to delete incidents");
                    }
                    break;
                default:
                    break;
            }

            response.setContentType("application/json");
            response.getWriter().write(result.toString());
        } catch (Exception e) {
            s_logger.error("Failed to do partial delete incidents: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Builds a header with a desktop select-all checkbox, then either an empty body carrying a "No
     * Incidents Reported!" data message or one row per incident. A null result, a null list and an
     * empty list all count as no incidents.
     */
    public static String buildTable(IncidentsSearchResult searchResult) {

        StringBuilder tableBuilder = new StringBuilder();
        boolean noIncidents = false;
        if (searchResult == null || searchResult.getIncidents() == null || searchResult.getIncidents().isEmpty()) {
            noIncidents = true;
        }

        tableBuilder.append("<div id=\"incidents-table-wrapper\" class=\"table-wrapper\">")
                .append("<table id=\"incidents-table\" class=\"table header-dark" + (noIncidents ? " has-no-data" : "") + "\">\n")
                .append("<thead>")
                .append("<th class=\"heading cell-checkbox\">").append("<input id=\"deleteIncidentSelectAllDesktop\" name=\"deleteIncidentSelectAll\" class=\"form-checkbox form-item form-checkbox-all\" type=\"checkbox\" autocompelete=\"off\" data-target-checkbox=\"deleteIncident\" data-target-button=\"#btn-manual-delete\"/>").append("<label class=\"form-input-label-inline empty\" for=\"deleteIncidentSelectAllDesktop\">&#8203;</label>").append("</th>")
                .append("<th class=\"heading\">").append("Date").append("</th>")
                .append("<th class=\"heading\">").append("Incident Name").append("</th>")
                .append("<th class=\"heading\">").append("Tags").append("</th>")
                .append("</thead>");
        // An exception while writing rows is logged and the closing tags below are still appended
        // around the rows built so far.
        try {
            if (noIncidents) {
                tableBuilder.append("<tbody class=\"no-data has-custom-text\" data-message=\"No Incidents Reported!\"></tbody>");
            } else {
                // runOnce puts the mobile select-all checkbox in the first row only. i numbers the
                // row checkboxes deleteIncident0, deleteIncident1 and so on, so each label's for
                // attribute points at its own box.
                boolean runOnce = true;
                int i = 0;
                tableBuilder.append("<tbody>");
                for (Incident incident : searchResult.getIncidents()) {
                    String incidentAppName = escapeHtml(incidentAppName(incident));
                    tableBuilder.append("<tr>")
                            .append("<td class=\"cell-checkbox no-mobile\">")
                            .append("<div class=\"cell-heading\">");

                    if (runOnce) {
                        tableBuilder.append("<input id=\"deleteIncidentSelectAllMobile\" name=\"deleteIncidentSelectAll\" class=\"form-checkbox form-item form-checkbox-all\" type=\"checkbox\" autocompelete=\"off\" data-target-checkbox=\"deleteIncident\" data-target-button=\"#btn-manual-delete\"/>")
                                .append("<label class=\"form-input-label-inline\" for=\"deleteIncidentSelectAllMobile\"></label>");
                        runOnce = false;
                    }

                    // The checkbox value is the incident's storage path, which deleteIncidents
                    // later uses both as the folder to remove and as the key of the database row.
                    tableBuilder.append("</div>")
                            .append("<div class=\"cell-content\">")
                            .append("<input id=\"" + ("deleteIncident" + i) + "\" name=\"deleteIncident\" value=\"" + escapeHtml(incident.getStoragePath()) + "\" class=\"form-checkbox form-item\" type=\"checkbox\" autocompelete=\"off\" data-target-button=\"#btn-manual-delete\"/>")
                            .append("<label class=\"form-input-label-inline empty\" for=\"" + ("deleteIncident" + i) + "\"></label>")
                            .append("</div>")
                            .append("</td>")
                            .append("<td>")
                            .append("<p class=\"cell-heading\">Date</p>")
                            .append("<div class=\"cell-content\">")
                            .append("<p>" + incident.getTimeStampString() + "</p>")
                            .append("</div>")
                            .append("</td>")
                            .append("<td>")
                            .append("<p class=\"cell-heading\">Incident Name</p>")
                            .append("<div class=\"cell-content\">")
                            .append("<a href=\"" + incident.getIncidentURL() + "\" target=\"_blank\" class=\"hyperlink font-bold has-overflow-tooltip\">" + incidentAppName + "</a>")
                            .append("<span class=\"tooltip\">" + incidentAppName + "</span>")
                            .append("</div>")
                            .append("</td>")
                            .append("<td>")
                            .append("<p class=\"cell-heading\">Tags</p>")
                            .append("<div class=\"cell-content\">");
                    // Tags arrive as one comma-separated string, escaped before splitting. The
                    // first two become chips, and the rest go into a "+ N more" tooltip list. For
                    // "a,b,c,d", a and b are chips, the third tag opens a list labelled "+ 2
                    // more", c and d are listed, and the fourth tag, being the last, closes the
                    // list.
                    String[] tags = escapeHtml(incident.getNotes().getTags()).split(",");
                    tableBuilder.append("<ul class=\"tags-container flex-jc-cen\">");
                    int tagCount = 0;
                    for (String tag : tags) {
                        if (++tagCount <= 2) {
                            tableBuilder.append("<li class=\"tag tag-large\">")
                                    .append("<p class=\"tag-text has-overflow-tooltip\">" + tag.trim() + "</p>")
                                    .append("<span class=\"tooltip\">" + tag.trim() + "</span>")
                                    .append("</li>");
                        } else {
                            // Only the third tag opens the tooltip list, so a row with two or
                            // fewer tags never gets one.
                            if (tagCount == 3) {
                                tableBuilder.append("<li class=\"tag tag-large\">")
                                        .append("<p class=\"tag-text tooltip-trigger\">+ " + (tags.length - 2) + " more</p>")
                                        .append("<div class=\"tooltip tooltip-type2\">")
                                        .append("<ul class=\"tooltip-content\">");
                            }
                            tableBuilder.append("<li>")
                                    .append("<p class=\"tag-text\">" + tag.trim() + "</p>")
                                    .append("</li>");
                            // The list is closed on the last tag, and that branch is reached only
                            // when there are more than two tags, so the list is closed exactly
                            // when it was opened.
                            if (tagCount == tags.length)
                                tableBuilder.append("</ul></li>");
                        }
                    }
                    tableBuilder.append("</ul>");

                    tableBuilder.append("</div>").append("</td>");
                    tableBuilder.append("</tr>");
                    i++;
                }
            }

        } catch (Exception e) {
            s_logger.error("Failed to build the incidents table: " + ExceptionUtil.getDetails(e));
        }
        // Appended outside the try, so the table and wrapper are closed on every path.
        tableBuilder.append("</table></div>");
        return tableBuilder.toString();
    }

    /**
     * Uses the application name when valid, otherwise the host name from the metadata. A failure
     * returns null, which escapeHtml keeps as null and string concatenation in buildTable then
     * prints as "null".
     */
    public static String incidentAppName(Incident incident) {
        String incidentName = null;
        try {
            incidentName = StringUtil.isValid(incident.appName()) ? incident.appName() : incident.getMetaData().getHostName();
        } catch (Exception e) {
            s_logger.error("Failed to get the appname incidents: " + ExceptionUtil.getDetails(e));
        }
        return incidentName;
    }

    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first, because doing it later would escape again the
        // ampersands of the entities the other replacements produce.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Entries are handled in list order: the folder is removed from storage, then the row is
     * deleted under the name from defaultOU. The first exception stops the loop and returns false.
     * Entries already handled stay deleted and later ones are untouched. True means every entry
     * went through both steps.
     */
    public static boolean deleteIncidents(String incidentsDir, HttpServletRequest request) {
        try{
            StoreMan storeMan = StoreMan.getInstance(request);
            // The input is split on commas without trimming, so each piece must already be an
            // exact storage path.
            List<String> incidentDirs = Arrays.asList(incidentsDir.split(","));
            String orgName = storeMan.defaultOU(CloudUtil.getOrg(request));
            for (String incidentDir : incidentDirs) {
                storeMan.deleteFolder(incidentDir);
                new YCIncidentsRemoteDAO().deleteByStorageDir(orgName, incidentDir);
            }
        } catch (Exception e){
            s_logger.error("Failed to delete incidents: "+ ExceptionUtil.getDetails(e));
            return false;
        }
        return true;
    }
}
