/*
 * Works out per-request application settings for the web layer: dump download, parallel parsing,
 * macro-metrics-only monitoring, troubleshooting-only or performance-only reports, headline, data
 * masking and report deletion. On free-offering dashboard or receiver instances, most getters read
 * a YCAppsettings object cached in the HTTP session under "ycappSettings". On a miss they load it
 * by the request's org id through YCAppSettingsDAO and store it back. Other instances read JVM
 * system properties or HeadlineManager instead. The delete-report path adds a second session cache
 * under DELETE_SESSION and a role check through appSettingsDelete and deleteAccess. Failures are
 * logged and answered with false or a partly filled AppSettingsProperty.
 */
package com.renvalor.yccloud.util;

import com.renvalor.dao.UserOrgDAO;
import com.renvalor.dao.UserOrgDAOFactory;
import com.renvalor.entity.Org;
import com.renvalor.entity.User;
import com.renvalor.entity.UserOrg;
import com.renvalor.framework.headline.HeadlineManager;
import com.renvalor.heaphero.util.HelperUtil;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.yccloud.dao.YCAppSettingsDAO;
import com.renvalor.yccloud.entity.AppSettings;
import com.renvalor.yccloud.entity.AppSettingsProperty;
import com.renvalor.yccloud.entity.YCAppsettings;
import com.renvalor.yccloud.servlet.YCCloudAddTeamMemberServlet;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AppSettingsUtil {
    private static final Logger s_logger = LogManager.getLogger(AppSettingsUtil.class);
    /**
     * Session keys and setting names; of these, only DELETE_SESSION is read or written by the code
     * in this class.
     */
    public static final String HEADLINE_SESSION = "headline";
    public static final String DOWNLOAD_SESSION = "download";
    public static final String DELETE_SESSION = "delete";
    public static final String MASK_DATA_SESSION = "maskdata";
    public static final String ONLY_PERFORMANCE = "onlyPerformance";
    public static final String TROUBLE_SHOOT = "troubleShoot";
    public static final String PARALLEL_PROCESSING = "parallelProcessing";


    /**
     * Combines two sources with OR: the org setting on free dashboard or receiver instances is
     * tried first, then the downloadDumps system property. For example, a false org setting with
     * -DdownloadDumps=TRUE yields true. Any exception leaves the result false.
     */
    public static Boolean getDownloadDumpStatus(HttpServletRequest request){
        Boolean isDownloadDumpEnabled = Boolean.FALSE;
        try{
            isDownloadDumpEnabled = isYCPEDownloadDumpsConfigured(request);
            if (!isDownloadDumpEnabled){
                isDownloadDumpEnabled = isYCEEDownloadDumpsConfigured();
            }
        }catch (Exception e){
            s_logger.error("Failed to compute isDownloadDumpsForCloud: " + ExceptionUtil.getDetails(e));
        }

        return isDownloadDumpEnabled;
    }

    public static boolean isYCPEDownloadDumpsConfigured(HttpServletRequest request){
        // getSession(false) does not create a session. If none exists, the attribute read below
        // throws inside the try, and the method logs and returns false.
        HttpSession session = request.getSession(Boolean.FALSE);
        try {
            // Only free-offering dashboard or receiver instances consult org settings. Every other
            // instance returns false here, so getDownloadDumpStatus then falls through to the
            // system property.
            if(AppOffering.isFree() && (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance())){
                s_logger.info("entered into isYCPEDownloadDumpsConfigured()");
                YCAppsettings ycAppSettings = (YCAppsettings) session.getAttribute("ycappSettings");
                // On a cache miss the settings are loaded once and stored in the session. Later
                // calls in the same session reuse that object instead of re-reading the table.
                if (ycAppSettings == null){
                    s_logger.info("YcAppSettings is null ");
                    Org org = CloudUtil.getOrg(request);
                    // A request with no resolvable org gets false, and nothing is cached, so the
                    // lookup is retried on the next call.
                    if(org == null){
                        return Boolean.FALSE;
                    }
                    ycAppSettings = new YCAppSettingsDAO().selectByOrgId(org.getOrgId());
                    if (ycAppSettings == null){
                        s_logger.info("Download dump status is false in ycrash cloud");
                        return Boolean.FALSE;
                    }
                    s_logger.info("Download dump status reteriving from db: "+ycAppSettings.getDownloadDumpStatus());
                    session.setAttribute("ycappSettings", ycAppSettings);
                }
                s_logger.info("Download dump status in session:"+ycAppSettings.getDownloadDumpStatus());
                return ycAppSettings.getDownloadDumpStatus();

            }
        }catch (Exception e){
            s_logger.error("Failed to check whether the download dump option is configured in the yCrash PE - " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    public static boolean isYCEEDownloadDumpsConfigured(){
        boolean isDownloadDumpEnabled = Boolean.FALSE;
        try {
            String downloadDumpsStr = System.getProperty("downloadDumps");
            // Only a case-insensitive "true" enables the option. "TRUE" parses to true, while
            // "yes", "1" or an absent property leave the default false.
            if (StringUtil.isValid(downloadDumpsStr) && "true".equalsIgnoreCase(downloadDumpsStr)) {
                isDownloadDumpEnabled = Boolean.parseBoolean(downloadDumpsStr);
            }
        }catch (Exception e){
            s_logger.error("Failed to check whether the download dump option is configured in the yCrash PE - " + ExceptionUtil.getDetails(e));
        }
        return isDownloadDumpEnabled;
    }


    /**
     * Unlike the download check, instances that are not free dashboards or receivers go straight
     * to the hdParallelParsing property. getSession() here creates a session if the request has
     * none.
     */
    public static Boolean getParallelParsingStatus(HttpServletRequest request){
        Boolean isParallelParsingEnabled = Boolean.FALSE;
        HttpSession session = request.getSession();
        try{
                if(AppOffering.isFree() && (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance())){
                    YCAppsettings ycAppSettings = (YCAppsettings) session.getAttribute("ycappSettings");
                    if (ycAppSettings == null){
                        // There is no org null check here. A null org makes the dereference throw,
                        // and the catch below returns false.
                        ycAppSettings = new YCAppSettingsDAO().selectByOrgId(CloudUtil.getOrg(request).getOrgId());
                        if (ycAppSettings == null){
                            return Boolean.FALSE;
                        }
                        session.setAttribute("ycappSettings", ycAppSettings);
                    }
                    return ycAppSettings.gethdParallelParsingStatus();
                }
            else{
                String hdParallelParsing = System.getProperty("hdParallelParsing");
                if (StringUtil.isValid(hdParallelParsing) && "true".equalsIgnoreCase(hdParallelParsing)) {
                    isParallelParsingEnabled = Boolean.parseBoolean(hdParallelParsing);
                }
            }
        }catch (Exception e){
            s_logger.error("Failed to compute isDownloadDumpsForCloud: " + ExceptionUtil.getDetails(e));
        }
        return isParallelParsingEnabled;
    }

    /**
     * Follows the same two-branch pattern as getParallelParsingStatus: the cached org settings on
     * free dashboard or receiver instances, otherwise the monitorMacroMetricOnly property with the
     * same case-insensitive "true" rule.
     */
    public static Boolean isMacroMetricsStatus(HttpServletRequest request){
        Boolean isMonitorMacroMetricOnly = Boolean.FALSE;
        HttpSession session = request.getSession();
        try{
            if(AppOffering.isFree() && (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance())){
                YCAppsettings ycAppSettings = (YCAppsettings) session.getAttribute("ycappSettings");
                if (ycAppSettings == null){
                    ycAppSettings = new YCAppSettingsDAO().selectByOrgId(CloudUtil.getOrg(request).getOrgId());
                    if (ycAppSettings == null){
                        return Boolean.FALSE;
                    }
                    session.setAttribute("ycappSettings", ycAppSettings);
                }
                return ycAppSettings.isMonitorMacroMetricOnly();
            }else{
                String macroMetrics = System.getProperty("monitorMacroMetricOnly");
                if (StringUtil.isValid(macroMetrics) && "true".equalsIgnoreCase(macroMetrics)) {
                    isMonitorMacroMetricOnly = Boolean.parseBoolean(macroMetrics);
                }
            }
        }catch (Exception e){
            s_logger.error("Failed to compute isMacroMetricsStatus: " + ExceptionUtil.getDetails(e));
        }
        return isMonitorMacroMetricOnly;
    }

    /**
     * Same pattern as the other flags, reading the org's troubleshoot-only status or the
     * onlyTroubleshootingReport property.
     */
    public static Boolean getOnlyTroubleShootStatus(HttpServletRequest request){
        Boolean isonlyTroubleShootStatus = Boolean.FALSE;
        HttpSession session = request.getSession(Boolean.FALSE);
        try{
            if(AppOffering.isFree() && (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance())){

                YCAppsettings ycAppSettings = (YCAppsettings) session.getAttribute("ycappSettings");
                // A cached object whose org id is 0 is treated like a miss and reloaded from the
                // table by the current org.
                if (ycAppSettings == null || ycAppSettings.getOrgid() == 0){
                    ycAppSettings = new YCAppSettingsDAO().selectByOrgId(CloudUtil.getOrg(request).getOrgId());
                    if (ycAppSettings == null){
                        return Boolean.FALSE;
                    }
                    session.setAttribute("ycappSettings", ycAppSettings);
                }
                return ycAppSettings.getOnlyTroubleShootStatus();
            }else{
                String troubleshootingReport = System.getProperty("onlyTroubleshootingReport");
                if (StringUtil.isValid(troubleshootingReport) && "true".equalsIgnoreCase(troubleshootingReport)) {
                    isonlyTroubleShootStatus = Boolean.parseBoolean(troubleshootingReport);
                }
            }
        }catch (Exception e){
            s_logger.error("Failed to compute onlyProcessReport: " + ExceptionUtil.getDetails(e));
        }
        return isonlyTroubleShootStatus;
    }

    /**
     * Mirrors getOnlyTroubleShootStatus, including the reload when the cached org id is 0, but
     * returns the performance-only flag or the onlyPerformanceReport property.
     */
    public static Boolean getOnlyPerformanceStatus(HttpServletRequest request){
        Boolean isOnlyPerformanceStatus = Boolean.FALSE;
        HttpSession session = request.getSession(Boolean.FALSE);
        try{
            if(AppOffering.isFree() && (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance())){
                YCAppsettings ycAppSettings = (YCAppsettings) session.getAttribute("ycappSettings");
                if (ycAppSettings == null || ycAppSettings.getOrgid() == 0){
                    ycAppSettings = new YCAppSettingsDAO().selectByOrgId(CloudUtil.getOrg(request).getOrgId());
                    if (ycAppSettings == null){
                        return Boolean.FALSE;
                    }
                    session.setAttribute("ycappSettings", ycAppSettings);
                }
                return ycAppSettings.getOnlyPerformanceReportStatus();

            }
            else{
                String performanceReport = System.getProperty("onlyPerformanceReport");
                if (StringUtil.isValid(performanceReport) && "true".equalsIgnoreCase(performanceReport)) {
                    isOnlyPerformanceStatus = Boolean.parseBoolean(performanceReport);
                }
            }
        }catch (Exception e) {
            s_logger.error("Failed to compute onlyPerformanceReport: " + ExceptionUtil.getDetails(e));

        }
        return isOnlyPerformanceStatus;
    }

    /**
     * A trial headline from HeadlineManager takes priority over the org's own headline setting.
     * Otherwise, status and text both come from the cached or loaded org settings.
     */
    public static AppSettingsProperty getHeadlineProperty(HttpServletRequest request){

        AppSettingsProperty appSettingsProperty = null;
        HttpSession session = request.getSession();
        try{
            appSettingsProperty = new AppSettingsProperty();
            if(AppOffering.isFree() && (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance())){

                String trialHeadline = HeadlineManager.displayTrialHeadline(request);
                if (StringUtil.isValid(trialHeadline)) {
                    appSettingsProperty.setValue(trialHeadline);
                    appSettingsProperty.setStatus(Boolean.TRUE);
                    return appSettingsProperty;
                }

                YCAppsettings ycAppSettings = (YCAppsettings) session.getAttribute("ycappSettings");
                if (ycAppSettings == null){
                    ycAppSettings = new YCAppSettingsDAO().selectByOrgId(CloudUtil.getOrg(request).getOrgId());
                    // When the org has no settings row, the property is returned with status false
                    // and a null value, and nothing is cached.
                    if (ycAppSettings == null){
                        appSettingsProperty.setStatus(Boolean.FALSE);
                        appSettingsProperty.setValue(null);
                        return appSettingsProperty;
                    }
                    session.setAttribute("ycappSettings", ycAppSettings);
                }
                appSettingsProperty.setStatus(ycAppSettings.getHeadLineStatus());
                appSettingsProperty.setValue(ycAppSettings.getHeadLineStatusText());
                return appSettingsProperty;
            }
            else{
                // Outside free dashboard or receiver instances the headline is always enabled. Its
                // text comes from HeadlineManager.headline, which is called twice: once for the
                // log line and once for the value.
                appSettingsProperty.setStatus(Boolean.TRUE);
                s_logger.info("Headline property in EE"+HeadlineManager.headline(request));
                appSettingsProperty.setValue(HeadlineManager.headline(request));
                return appSettingsProperty;
            }
        }catch (Exception e) {
            s_logger.error("Failed to compute getHeadlineProperty: " + ExceptionUtil.getDetails(e));

        }
        return appSettingsProperty;
    }


    /**
     * On free dashboard or receiver instances, the mask status and text come from the org
     * settings. An org without settings gets status false with value "0".
     */
    public static AppSettingsProperty getMaskProperty(HttpServletRequest request){
        AppSettingsProperty appSettingsProperty = null;
        HttpSession session = request.getSession();
        try{
            appSettingsProperty = new AppSettingsProperty();
            if(AppOffering.isFree() && (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance())){
                YCAppsettings ycAppSettings = (YCAppsettings) session.getAttribute("ycappSettings");
                if (ycAppSettings == null){
                    ycAppSettings = new YCAppSettingsDAO().selectByOrgId(CloudUtil.getOrg(request).getOrgId());
                    if (ycAppSettings == null){
                        appSettingsProperty.setStatus(Boolean.FALSE);
                        appSettingsProperty.setValue("0");
                        return appSettingsProperty;
                    }
                    session.setAttribute("ycappSettings", ycAppSettings);
                }
                appSettingsProperty.setStatus(ycAppSettings.getMaskHeapDataStatus());
                appSettingsProperty.setValue(ycAppSettings.getMaskHeapDataText());
                return appSettingsProperty;

            }
            else{
                String maskPercentage = System.getProperty("maskData");
                // An unset maskData property returns the property exactly as freshly constructed,
                // with neither status nor value set here.
                if(!StringUtil.isValid(maskPercentage)){
                    return appSettingsProperty;
                }
                // When HelperUtil.sanitizeHD() is true, the configured percentage is replaced by
                // "100%". For example, -DmaskData=30% becomes "100%".
                if (HelperUtil.sanitizeHD()) {
                    maskPercentage = "100%";
                }
                appSettingsProperty.setStatus(Boolean.TRUE);
                appSettingsProperty.setValue(maskPercentage);
                return appSettingsProperty;
            }
        }catch (Exception e) {
            s_logger.error("Failed to compute getMaskPercentageStatus: " + ExceptionUtil.getDetails(e));

        }
        return appSettingsProperty;
    }

    /**
     * Uses two session caches. A stored DELETE_SESSION result wins outright. A cached
     * "ycappSettings" object is evaluated through appSettingsDelete without filling
     * DELETE_SESSION. A fresh load from the table is evaluated and stored under DELETE_SESSION,
     * but not under "ycappSettings".
     */
    public static AppSettingsProperty getDeleteReportProperty(HttpServletRequest request){
        AppSettingsProperty appSettingsProperty = null;
        HttpSession session = request.getSession();
        try{
            appSettingsProperty = new AppSettingsProperty();
            if(AppOffering.isFree() && (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance())){
                AppSettingsProperty cachedProperty = (AppSettingsProperty) session.getAttribute(DELETE_SESSION);
                if(cachedProperty != null){
                    return cachedProperty;
                }

                YCAppsettings ycAppSettings = (YCAppsettings) session.getAttribute("ycappSettings");

                if (ycAppSettings != null){
                    appSettingsProperty = appSettingsDelete(ycAppSettings, request);
                    return appSettingsProperty;
                }

                Org org = CloudUtil.getOrg(request);
                // With no org, or no settings row for it, the empty property built above is
                // returned and nothing is cached.
                if(org == null){
                    return appSettingsProperty;
                }
                ycAppSettings = new YCAppSettingsDAO().selectByOrgId(org.getOrgId());
                if (ycAppSettings != null){

                    appSettingsProperty = appSettingsDelete(ycAppSettings, request);
                    session.setAttribute(DELETE_SESSION, appSettingsProperty);
                    return appSettingsProperty;
                }
                return appSettingsProperty;
            }
            // Instances that are not free dashboards or receivers always get delete enabled, with
            // the EE modal identifier as the value.
            appSettingsProperty.setStatus(Boolean.TRUE);
            appSettingsProperty.setValue("yc-ee-modal-delete-report");
        }catch (Exception e) {
            s_logger.error("Failed to compute getDeleteReportStatus: " + ExceptionUtil.getDetails(e));

        }
        return appSettingsProperty;
    }

    /**
     * Builds the delete-report property from the org settings and the current user. An empty
     * property comes back when the settings are null, deletion is disabled or the access string is
     * blank. Otherwise the status is true and the value is the PE modal identifier only when an
     * access rule grants it.
     */
    public static AppSettingsProperty appSettingsDelete(YCAppsettings appSettings, HttpServletRequest request){
        AppSettingsProperty appSettingsProperty = new AppSettingsProperty();
        //check for appSettings
        if(appSettings == null){
            return appSettingsProperty;
        }

        //check delete status
        boolean isDeleteEnabled = appSettings.getDeleteReportStatus();
        if(!isDeleteEnabled){
            return appSettingsProperty;
        }

        //check if delete action  permission
        String access = appSettings.getAdminMemberAccess();
        if(!StringUtil.isValid(access)){
            return appSettingsProperty;
        }
        // The logged-in user and dashboard name are read once here and shared by the Admin and
        // Member checks below.
        User user = (User) request.getSession().getAttribute("user");
        String buildDashboardName = YCCloudAddTeamMemberServlet.buildDashboardName(request);

        // The access checks use contains rather than equality, so one access string can match
        // several rules. A later match can set the value even when an earlier rule left it unset.
        if (access.contains("Admin")){
            // Without a dashboard name the Admin rule grants access outright. With one, access
            // requires deleteAccess to confirm that the user is an admin of that org.
            if (!StringUtil.isValid(buildDashboardName)) {
                appSettingsProperty.setValue("yc-pe-modal-delete-report");
            } else{
                    Boolean hasAccess = deleteAccess(request, user,buildDashboardName);
                    if(hasAccess){
                        appSettingsProperty.setValue("yc-pe-modal-delete-report");
                    }
                }
        }
        if(access.contains("All")){
            appSettingsProperty.setValue("yc-pe-modal-delete-report");
        }
        // The Member rule grants the modal when deleteAccess is false, that is, when the user is
        // not an admin of the dashboard's org. For example, access "Member" with an org admin
        // leaves the value unset while the status still becomes true.
        if (access.contains("Member")){
            Boolean hasAccess = deleteAccess(request,user,buildDashboardName);
            if (!hasAccess){
                appSettingsProperty.setValue("yc-pe-modal-delete-report");
            }
        }
        appSettingsProperty.setStatus(Boolean.TRUE);
        return appSettingsProperty;
    }

    /**
     * Strips everything from the first "%" onward and parses the numeric prefix, capping it at
     * 100. For example, "40%" gives 40.0, "150%" gives 100.0, and a non-numeric prefix returns
     * null.
     */
    public static Double getMaskpercentageValue(String value,HttpServletRequest request) {
        Double maskPercentage = null;
        String[] maskVal = value.split("%");
        if (StringUtil.isValid(maskVal[0]) && TextUtil.isNumeric(maskVal[0])) {
            maskPercentage = (Double.parseDouble(maskVal[0]) > 100) ? 100 : Double.parseDouble(maskVal[0]);
            return maskPercentage;
        }
        return maskPercentage;


    }

    /**
     * Loads every org membership row for the user and groups the rows by org name. It then looks
     * for the group whose CloudUtil.getOrgName form, trimmed, equals dashboardName, and returns
     * isOrgAdmin from that group's row with the user's email. With no matching group or row, the
     * result is false.
     */
    public static Boolean deleteAccess(HttpServletRequest request, User loggedInUser,String dashboardName){

        boolean ycAdmin = Boolean.FALSE;

        UserOrgDAO userOrgDAO = UserOrgDAOFactory.getUserOrgDAO();
        List<UserOrg> userCloudOrgData = userOrgDAO.selectJoinedDataByUserOrg(loggedInUser.getUserId());
        // Collectors.groupingBy returns a map with no defined iteration order, so which group is
        // examined first is not fixed.
        Map<String, List<UserOrg>> inputMap = userCloudOrgData.stream().collect(Collectors.groupingBy(UserOrg::getOrgName));
        int count = 0;
        for (Map.Entry<String, List<UserOrg>> entry : inputMap.entrySet()) {

            // Once a matching row has set ycAdmin, count is positive and every remaining group is
            // skipped, so the first match found decides the result.
            if (count > 0) continue;
            String orgName = CloudUtil.getOrgName(entry.getKey());

            if((orgName.trim()).equals(dashboardName)){
                List<UserOrg> value = entry.getValue();
                for(UserOrg userOrg:value){
                    // Matching is by email within the group, so a group whose rows all belong to
                    // other users leaves ycAdmin unchanged.
                    if(userOrg.getEmail().equals(loggedInUser.getEmail())){
                        ycAdmin = userOrg.isOrgAdmin();
                        count++;
                        break;
                    }
                }
            }

        }
        return ycAdmin;

    }

    /**
     * True only when the DELETE_REPORT setting resolves to a non-null property whose status is
     * true and whose value passes StringUtil.isValid.
     */
    public static Boolean deleteReportRCA(HttpServletRequest request){
        AppSettingsProperty deleteSettingsProperty = AppSettings.DELETE_REPORT.get(request);
        Boolean isAppSettings = deleteSettingsProperty != null;
        return isAppSettings && deleteSettingsProperty.getStatus() && StringUtil.isValid(deleteSettingsProperty.getValue());
    }

    /**
     * Returns the modal identifier held in the DELETE_REPORT property, or null when
     * StringUtil.isValid rejects it. Unlike deleteReportRCA, it does not check the property for
     * null first.
     */
    public static String deleteReportModal(HttpServletRequest request){
        AppSettingsProperty appSettingsProperty = AppSettings.DELETE_REPORT.get(request);
        return StringUtil.isValid(appSettingsProperty.getValue()) ? appSettingsProperty.getValue() : null;
    }
}
