/*
 * Maps each setting key to an AppSettingsProperty read from the current request through
 * AppSettingsUtil, so callers can fetch any setting with one call. The mask, headline and
 * delete-report keys get a full property from their own helper. The other keys wrap a single
 * boolean status with empty text.
 */
package com.renvalor.yccloud.entity;

import com.renvalor.yccloud.util.AppSettingsUtil;

import javax.servlet.http.HttpServletRequest;

public enum AppSettings {
    MASK_DATA,
    DOWNLOAD_DUMPS,
    HEAD_LINE,
    PARALLEL_PROCESSING,
    ONLY_TROUBLE_SHOOT,
    ONLY_PERFORMANCE_REPORT,
    MACRO_METRICS,
    DELETE_REPORT;

    public AppSettingsProperty get(HttpServletRequest request) {
        switch (this) {
            case DOWNLOAD_DUMPS:
                return new AppSettingsProperty(AppSettingsUtil.getDownloadDumpStatus(request), "");
            case MASK_DATA:
                return AppSettingsUtil.getMaskProperty(request);
            case HEAD_LINE:
                return AppSettingsUtil.getHeadlineProperty(request);
            case DELETE_REPORT:
                return AppSettingsUtil.getDeleteReportProperty(request);
            case PARALLEL_PROCESSING:
                return new AppSettingsProperty(AppSettingsUtil.getParallelParsingStatus(request), "");
            case MACRO_METRICS:
                return new AppSettingsProperty(AppSettingsUtil.isMacroMetricsStatus(request), "");
            case ONLY_TROUBLE_SHOOT:
                return new AppSettingsProperty(AppSettingsUtil.getOnlyTroubleShootStatus(request), "");
            case ONLY_PERFORMANCE_REPORT:
                return new AppSettingsProperty(AppSettingsUtil.getOnlyPerformanceStatus(request), "");
            // Every constant above has its own case, so this branch runs only for a constant that
            // has no case here, and it yields a property built with the no-argument constructor.
            default:
                return new AppSettingsProperty();
        }
    }
}
