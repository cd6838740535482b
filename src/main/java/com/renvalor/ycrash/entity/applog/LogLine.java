package com.renvalor.ycrash.entity.applog;

/**
 * An application log line of an incident report: the log analysis' own line.
 */
public class LogLine extends io.cyrizo.entity.LogLine {
}
