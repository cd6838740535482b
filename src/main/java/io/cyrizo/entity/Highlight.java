/*
 * Emphasis kinds for log lines; LogLine stores them by ordinal, so order matters.
 */
package io.cyrizo.entity;

public enum Highlight {
  ERROR, ERROR_WITHOUT_ICON, WARNING, FATAL
}
