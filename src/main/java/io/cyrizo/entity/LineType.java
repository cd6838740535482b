/*
 * Two-constant enum separating single-line from multi-line kinds, with no other members.
 */
package io.cyrizo.entity;

public enum LineType {
  SINGLE_LINE,
  MULTI_LINE;
  
}
