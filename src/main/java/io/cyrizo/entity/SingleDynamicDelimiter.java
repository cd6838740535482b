/*
 * Names fixed delimiters and gives each one its literal text and a space count.
 */
package io.cyrizo.entity;

public enum SingleDynamicDelimiter implements DynamicDelimiter {

  SQUARE_BRACKET_END(0),
  EOL(0),
  TAB(0),
  CONSECUTIVE_SPACES(0),
  SPACE_1(1);

  /**
   * Only SPACE_1 carries 1; every other constant reports 0.
   */
  private int spaceCount = 0;

  SingleDynamicDelimiter(int spaceCount) {
    this.spaceCount = spaceCount;
  }

  @Override
  public int getSpaceCount() {
    return this.spaceCount;
  }

  /**
   * Maps each constant to its literal, with CONSECUTIVE_SPACES being two spaces; the trailing null
   * is reached only by a constant absent from the switch.
   */
  public String value() {
    switch (this) {
      case SQUARE_BRACKET_END:
        return "]";
      case EOL:
        return "\n";
      case TAB:
        return "\t";
      case CONSECUTIVE_SPACES:
        return "  ";
      case SPACE_1:
        return " ";
    }
    return null;
  }


}
