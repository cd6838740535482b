/*
 * Sharing kinds; AnyOne is the only constant defined.
 */
package com.renvalor.yccloud.entity;

/**
 * sharing_type of yc_share_report. AnyOne: anybody with the link may read the report.
 */
public enum ShareReportType {
    AnyOne
}
