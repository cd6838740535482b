/*
 * Pairs a dynamic delimiter with the log element type it marks, plus an optional metadata string,
 * as a value object. Equality and hashing use all three fields, so two pairs are equal only when
 * delimiter, element type and metadata all match, with null metadata equal only to null.
 */
package io.cyrizo.entity;

import java.util.Objects;

public class DynamicDelimiterElementType {
  private DynamicDelimiter dynamicDelimiter;
  private LogElementType elementType;
  private String metadata;

  /**
   * Metadata stays null here, so this instance never equals one built with non-null metadata even
   * when delimiter and type match.
   */
  public DynamicDelimiterElementType(DynamicDelimiter dynamicDelimiter, LogElementType elementType) {
    super();
    this.dynamicDelimiter = dynamicDelimiter;
    this.elementType = elementType;
  }

  public DynamicDelimiterElementType(DynamicDelimiter dynamicDelimiter, LogElementType elementType, String metadata) {
    super();
    this.dynamicDelimiter = dynamicDelimiter;
    this.elementType = elementType;
    this.metadata = metadata;
  }

  @Override
  public int hashCode() {
    return Objects.hash(dynamicDelimiter, elementType, metadata);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    DynamicDelimiterElementType other = (DynamicDelimiterElementType) obj;
    // Element types are enum constants, so identity is enough; the delimiter uses its own equals,
    // which for a combo delimiter compares its lists of single delimiters.
    return Objects.equals(dynamicDelimiter, other.dynamicDelimiter) && elementType == other.elementType
        && Objects.equals(metadata, other.metadata);
  }

  @Override
  public String toString() {
    // A pair without metadata prints with a trailing "-null".
    return "" + dynamicDelimiter + "-" + elementType + "-" + metadata;
  }

  public DynamicDelimiter getDynamicDelimiter() {
    return dynamicDelimiter;
  }

  public void setDynamicDelimiter(DynamicDelimiter dynamicDelimiter) {
    this.dynamicDelimiter = dynamicDelimiter;
  }

  public LogElementType getElementType() {
    return elementType;
  }

  public void setElementType(LogElementType elementType) {
    this.elementType = elementType;
  }

  public String getMetadata() {
    return metadata;
  }

  public void setMetadata(String metadata) {
    this.metadata = metadata;
  }
}
