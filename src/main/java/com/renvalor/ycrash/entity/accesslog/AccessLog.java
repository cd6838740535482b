package com.renvalor.ycrash.entity.accesslog;

/**
 * The access log of an incident report (AccessLogParser); the same lines as AccessLog2.
 */
public class AccessLog extends AccessLog2 {
}
