/*
 * Enumerates single punctuation symbols, plus an empty NONE, and offers a check of whether a
 * string equals one of them after trimming.
 */
package io.cyrizo.entity;

import com.renvalor.util.StringUtil;

public enum SeparatorChar {
  HYPHEN("-"),
  SLASH("/"),
  COLON(":"),
  DOT("."),
  COMMA(","),
  NONE(""),
  APOSTROPHE("'");

  private final String symbol;

  SeparatorChar(String symbol) {
    this.symbol = symbol;
  }

  /**
   * Returns false when StringUtil rejects the input, else trims it and compares it against each
   * symbol; e.g. " / " matches SLASH, while "--" matches nothing.
   */
  public static boolean isSeparatorChar(String input) {
    if (!StringUtil.isValid(input)) {
      return Boolean.FALSE;
    }
    input = input.trim();

    for (SeparatorChar separator : SeparatorChar.values()) {
      if (separator.symbol.equals(input)) {
        return Boolean.TRUE;
      }
    }

    return Boolean.FALSE;

  }
}
