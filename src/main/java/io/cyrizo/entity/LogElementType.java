/*
 * Kinds of field that a log line is split into, each with a display label returned by getName.
 * canBeUpdated returns true only for UNKNOWN, IGNORE, NO_DATA, NUMERIC and MESSAGE.
 */
package io.cyrizo.entity;

public enum LogElementType {

  TIMESTAMP("Timestamp"),
  LOG_LEVEL("Log Level"),
  CLASS_NAME("Class Name"),
  THREAD("Thread"),
  IP_ADDRESS("IP Address"),
  TRACE_ID("Trace Id"),
  NUMERIC("Numeric"),
  MESSAGE("Message"),
  UNKNOWN("unknown"),
  IGNORE("Ignore"),
  NO_DATA("No Data"), HTTP_STATUS("HTTP Status"), REQUEST_LINE("Request Line"),

  ;

  private String elementName;

  LogElementType(String elementName) {
    this.elementName = elementName;
  }

  /**
   * Returns the display label such as "Log Level", not the constant name; use name() for that.
   */
  public String getName() {
    return elementName;
  }

  public boolean canBeUpdated() {
    return this == LogElementType.UNKNOWN || this == LogElementType.IGNORE || this == LogElementType.NO_DATA
        || this == LogElementType.NUMERIC || this == LogElementType.MESSAGE;
  }

}
