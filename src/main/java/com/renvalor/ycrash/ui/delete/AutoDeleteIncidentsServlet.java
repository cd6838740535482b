/*
 * Saves an organisation's incident retention period and renders the settings dropdown for it.
 * doProcess takes the period in days from the request, replies with a JSON message, then inserts
 * or updates the organisation's retention record through YCAdminIncidentDeleteDAO.
 * getSelectedDropDown reads that same record back and turns its day count into option markup.
 * getSelectedDurationName is the one mapping from day values to labels that both paths use.
 * getAutoDeleteSettingsData separately loads a JSON settings file once and keeps the result in
 * static fields for all callers.
 */
package com.renvalor.ycrash.ui.delete;

import com.renvalor.entity.Org;
import com.renvalor.util.App;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.BundleUploadServlet;
import com.renvalor.ycrash.dao.delete.YCAdminIncidentDeleteDAO;
import com.renvalor.ycrash.entity.delete.YCAdminIncidentDelete;
import com.renvalor.ycrash.json.LoadJsonFile;
import com.renvalor.ycrash.orchestrator.delete.AutoDeleteSettingsData;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class AutoDeleteIncidentsServlet extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(AutoDeleteIncidentsServlet.class);

    /**
     * Each option's value is a day count, with 0 meaning no automatic deletion. The data-period
     * text matches the label getSelectedDurationName returns for the same count.
     */
    public static final String NONE = "<option value=\"0\">None</option>";
    public static final String ONE_WEEK = "<option value=\"7\" data-period=\"1 week\">1 week</option>";
    public static final String ONE_MONTH = "<option value=\"30\" data-period=\"1 month\">1 month</option>";
    public static final String THREE_MONTHS = "<option value=\"90\" data-period=\"3 months\">3 months</option>";
    public static final String SIX_MONTHS = "<option value=\"180\" data-period=\"6 months\">6 months</option>";
    public static final String ONE_YEAR = "<option value=\"365\" data-period=\"1 year\">1 year</option>";

    /**
     * Each string puts the chosen option first and marks none as selected, so a browser shows that
     * first option as the current choice.
     */
    public static final String NONE_SELECTED_DROPDOWN = NONE + ONE_WEEK + ONE_MONTH + THREE_MONTHS + SIX_MONTHS + ONE_YEAR;
    public static final String ONE_WEEK_DROPDOWN = ONE_WEEK + NONE + ONE_MONTH + THREE_MONTHS + SIX_MONTHS + ONE_YEAR;
    public static final String ONE_MONTH_DROPDOWN = ONE_MONTH + NONE + ONE_WEEK + THREE_MONTHS + SIX_MONTHS + ONE_YEAR;
    public static final String THREE_MONTHS_DROPDOWN = THREE_MONTHS + NONE + ONE_WEEK + ONE_MONTH + SIX_MONTHS + ONE_YEAR;
    public static final String SIX_MONTH_DROPDOWN = SIX_MONTHS + NONE + ONE_WEEK + ONE_MONTH + THREE_MONTHS + ONE_YEAR;
    public static final String ONE_YEAR_DROPDOWN = ONE_YEAR + NONE + ONE_WEEK + ONE_MONTH + THREE_MONTHS + SIX_MONTHS;

    public static final String DELETE_FREQUENCY = "incidentRetentionPeriodInDays";
    public static final String AUTO_DELETE_FREQUENCY_LOCATION = "auto-delete-settings.json";


    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    /**
     * GET and POST both arrive here. A non-numeric period throws before anything is written, so
     * that reply has an empty body. The JSON message is written before the record is stored, and
     * failures in the lookup or storage steps are only logged.
     */
    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        String deleteFrequency = request.getParameter(DELETE_FREQUENCY);
        response.setContentType("application/json");
        JSONObject result = new JSONObject();

        // A missing or invalid parameter ends the request with a prompt and leaves the stored
        // record unchanged.
        if (!StringUtil.isValid(deleteFrequency)) {
            result.put("result", "Please select delete frequency");
            response.getWriter().write(result.toString());
            return;
        }

        try {
            int selectedFrequency = Integer.parseInt(deleteFrequency);
            Org org = CloudUtil.getOrg(request);

            // For example, 90 gives "...more than 3 months old will be deleted.". A count outside
            // the known set, such as 14, is still stored but is described here as "None".
            String message = (selectedFrequency == 0) ? "None of the incidents will be deleted" : "All the reports which are more than " + getSelectedDurationName(selectedFrequency) + " old will be deleted.";
            result.put("result", message);
            response.getWriter().write(result.toString());

            // Each organisation has one record. The first save creates it with the bucket name and
            // the saving user, and later saves change only the period and the time stamp.
            YCAdminIncidentDelete deleteRecord = YCAdminIncidentDeleteDAO.selectByOrgId(org.getOrgId());
            String timeStamp = BundleUploadServlet.getTimeStamp();
            if(deleteRecord == null){
                String bucketName = S3FormBuilder.getBucketName(App.getApp(), org);
                YCAdminIncidentDeleteDAO.insert(org.getOrgId(), selectedFrequency, org.getUserOrg().getUserId(), timeStamp, bucketName, Boolean.TRUE);
            } else {
                YCAdminIncidentDeleteDAO.updateDeleteFrequencyByorgId(selectedFrequency, timeStamp, org.getOrgId());
            }

        } catch (Exception e){
            s_logger.error("Failed to insert or update the record for delete incident in ycrash cloud :" + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Any count other than the five option values, including 0 and negatives, yields "None", which
     * callers treat as no selection.
     */
    public static String getSelectedDurationName(int frequency) {
        switch (frequency) {
            case 7:
                return "1 week";
            case 30:
                return "1 month";
            case 90:
                return "3 months";
            case 180:
                return "6 months";
            case 365:
                return "1 year";
            default:
                return "None";
        }
    }

    /**
     * A stored "30" maps to "1 month" and returns ONE_MONTH_DROPDOWN. No record, a stored 0, an
     * unknown count, or any lookup or parse failure all fall back to NONE_SELECTED_DROPDOWN.
     */
    public static String getSelectedDropDown(Org org){
        try {
            YCAdminIncidentDelete selectByOrgId = YCAdminIncidentDeleteDAO.selectByOrgId(org.getOrgId());
            if (selectByOrgId == null) {
                return NONE_SELECTED_DROPDOWN;
            }
            String deleteFrequency = selectByOrgId.getDeleteFrequency();
            if (Integer.parseInt(deleteFrequency) == 0) {
                return NONE_SELECTED_DROPDOWN;
            }
            int frequency = Integer.parseInt(deleteFrequency);
            String selectedDropDown = getSelectedDurationName(frequency);
            switch (selectedDropDown) {
                case "None" :
                    return NONE_SELECTED_DROPDOWN;
                case "1 week" :
                    return ONE_WEEK_DROPDOWN;
                case "1 month" :
                    return ONE_MONTH_DROPDOWN;
                case "3 months" :
                    return THREE_MONTHS_DROPDOWN;
                case "6 months" :
                    return SIX_MONTH_DROPDOWN;
                case "1 year" :
                    return ONE_YEAR_DROPDOWN;
            }
        } catch (Exception e) {
            s_logger.error("Failed to get the selected DropDown " + ExceptionUtil.getDetails(e));
        }
        return NONE_SELECTED_DROPDOWN;
    }

    /**
     * The flag records that a load was attempted, and the field holds its result, which stays null
     * if that attempt failed.
     */
    public static Boolean isIntComplete = Boolean.FALSE;
    public static AutoDeleteSettingsData s_autoAutoDeleteSettingsData;

    public static AutoDeleteSettingsData getAutoDeleteSettingsData() {
        if (isIntComplete) {
            return s_autoAutoDeleteSettingsData;
        }
        try {
            s_autoAutoDeleteSettingsData = LoadJsonFile.loadSettings(AUTO_DELETE_FREQUENCY_LOCATION, AutoDeleteSettingsData.class);
        } catch (Exception e) {
            s_logger.error("Failed to get the autodeletesettings data:" + ExceptionUtil.getBriefDetails(e));
        } finally {
            // Set in finally, so a failed load is not retried and every later call returns what
            // the first attempt left, possibly null.
            isIntComplete = Boolean.TRUE;
        }
        return s_autoAutoDeleteSettingsData;
    }
}
