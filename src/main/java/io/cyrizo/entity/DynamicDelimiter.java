package io.cyrizo.entity;

/**
 * Combo implementations return the sum of their single delimiters' counts.
 */
public interface DynamicDelimiter {
  /**
   * total space is the length of this dynamic-delimiter
   * 
   * @return total space count
   */
  int getSpaceCount();
}
