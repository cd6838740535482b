/*
 * Holds one organisation's application settings as a plain bean: a set of on/off flags, text that
 * goes with the masking and headline flags, and an admin member access string. Values enter only
 * through the full constructor or the setters and leave through the getters. The class does no
 * checking or deriving of its own, so any validation must happen in the code that fills it.
 */
package com.renvalor.yccloud.entity;

public class YCAppsettings{

    private int orgid;
    private boolean maskHeapDataStatus;
    private String maskHeapDataText;
    private boolean headLineStatus;
    private String headLineStatusText;
    private boolean downloadDumpStatus;
    private boolean deleteReportStatus;
    private String adminMemberAccess;
    /**
     * The constructor parameter for this field is named paralleProcessingStatus, and its accessors
     * are gethdParallelParsingStatus and sethdParallelParsingStatus with a lowercase hd, so tools
     * that derive property names from accessors see hdParallelParsingStatus.
     */
    private boolean hdParallelParsingStatus;
    private boolean onlyTroubleShootStatus;
    private boolean onlyPerformanceReportStatus;
    private boolean monitorMacroMetricOnly;
    

    /**
     * Leaves orgid at 0, every flag false, and adminMemberAccess and both text fields null until
     * setters run.
     */
    public YCAppsettings(){}

    /**
     * All arguments are positional and many share type boolean, so swapping two flags still
     * compiles and silently stores the wrong values; the ninth argument fills
     * hdParallelParsingStatus.
     */
    public YCAppsettings(int orgid, boolean maskHeapDataStatus, String maskHeapDataText, boolean headLineStatus,
            String headLineStatusText, boolean downloadDumpStatus, boolean deleteReportStatus,
            String adminMemberAccess,boolean paralleProcessingStatus,
            boolean onlyTroubleShootStatus, boolean onlyPerformanceReportStatus, boolean monitorMacroMetricOnly) {
        this.orgid = orgid;
        this.maskHeapDataStatus = maskHeapDataStatus;
        this.maskHeapDataText = maskHeapDataText;
        this.headLineStatus = headLineStatus;
        this.headLineStatusText = headLineStatusText;
        this.downloadDumpStatus = downloadDumpStatus;
        this.deleteReportStatus = deleteReportStatus;
        this.adminMemberAccess = adminMemberAccess;
        this.hdParallelParsingStatus = paralleProcessingStatus;
        this.onlyTroubleShootStatus = onlyTroubleShootStatus;
        this.onlyPerformanceReportStatus = onlyPerformanceReportStatus;
        this.monitorMacroMetricOnly = monitorMacroMetricOnly;
    }
    public String getAdminMemberAccess() {
        return adminMemberAccess;
    }

    public void setAdminMemberAccess(String adminMemberAccess) {
        this.adminMemberAccess = adminMemberAccess;
    }

    public int getOrgid() {
        return orgid;
    }

    public void setOrgid(int orgid) {
        this.orgid = orgid;
    }

    /**
     * The boolean getters here use a get prefix except isMonitorMacroMetricOnly, which matters to
     * any code that finds accessors by name through reflection or serialisation.
     */
    public boolean getMaskHeapDataStatus() {
        return maskHeapDataStatus;
    }

    public void setMaskHeapDataStatus(boolean maskHeapDataStatus) {
        this.maskHeapDataStatus = maskHeapDataStatus;
    }

    public String getMaskHeapDataText() {
        return maskHeapDataText;
    }

    public void setMaskHeapDataText(String maskHeapDataText) {
        this.maskHeapDataText = maskHeapDataText;
    }

    public boolean getHeadLineStatus() {
        return headLineStatus;
    }

    public void setHeadLineStatus(boolean headLineStatus) {
        this.headLineStatus = headLineStatus;
    }

    public String getHeadLineStatusText() {
        return headLineStatusText;
    }

    public void setHeadLineStatusText(String headLineStatusText) {
        this.headLineStatusText = headLineStatusText;
    }

    public boolean getDownloadDumpStatus() {
        return downloadDumpStatus;
    }

    public void setDownloadDumpStatus(boolean downloadDumpStatus) {
        this.downloadDumpStatus = downloadDumpStatus;
    }
    
    public boolean getDeleteReportStatus() {
        return deleteReportStatus;
    }

    public void setDeleteReportStatus(boolean deleteReportStatus) {
        this.deleteReportStatus = deleteReportStatus;
    }

    public boolean gethdParallelParsingStatus() {
        return hdParallelParsingStatus;
    }

    public void sethdParallelParsingStatus(boolean parallelProcessingStatus) {
        this.hdParallelParsingStatus = parallelProcessingStatus;
    }

    public boolean getOnlyTroubleShootStatus() {
        return onlyTroubleShootStatus;
    }

    public void setOnlyTroubleShootStatus(boolean onlyTroubleShootStatus) {
        this.onlyTroubleShootStatus = onlyTroubleShootStatus;
    }

    public boolean getOnlyPerformanceReportStatus() {
        return onlyPerformanceReportStatus;
    }

    public void setOnlyPerformanceReportStatus(boolean onlyPerformanceReportStatus) {
        this.onlyPerformanceReportStatus = onlyPerformanceReportStatus;
    }

    public boolean isMonitorMacroMetricOnly() {
        return monitorMacroMetricOnly;
    }

    public void setMonitorMacroMetricOnly(boolean monitorMacroMetricOnly) {
        this.monitorMacroMetricOnly = monitorMacroMetricOnly;
    }
}
