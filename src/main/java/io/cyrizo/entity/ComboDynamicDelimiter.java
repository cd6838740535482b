package io.cyrizo.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 
 *This class represent a combination of dynamic delimiters. So it is series of
 * single-dynamic delimiter.
 * 
 *
 */
public class ComboDynamicDelimiter implements DynamicDelimiter {
  private List<SingleDynamicDelimiter> singleDelimiters;
  /**
   * -1 means not computed yet. Once computed the sum is cached, so later add() or
   * setSingleDelimiters() calls do not change what getSpaceCount() returns.
   */
  private int spaceCount = -1;

  public ComboDynamicDelimiter() {
  }

  public ComboDynamicDelimiter(List<SingleDynamicDelimiter> singleDelimiters) {
    this.singleDelimiters = singleDelimiters;
  }

  /**
   * <p>
   * Can handle both - A combo dynamic-delimiter or single dynamic-delimiter
   * </p>
   * <p>
   * If it is combo, then just add each single-dynamic-delimiter(s) in the list
   * </p>
   * <p>
   * If it is single, then just add it
   * </p>
   * <p>
   * A single dynamic-delimiter can not have another combo dynamic-delimiter
   * </p>
   * 
   * @param delimiter
   */
  public void add(DynamicDelimiter delimiter) {
    if (singleDelimiters == null) {
      singleDelimiters = new ArrayList<>();
    }
    if (delimiter instanceof SingleDynamicDelimiter) {
      singleDelimiters.add((SingleDynamicDelimiter) delimiter);
    } else {
      // so it is combo dynamic-delimiter, just add all its
      // single-dynamic-delimiter(s)
      singleDelimiters.addAll(((ComboDynamicDelimiter) delimiter).getSingleDelimiters());
    }
  }

  public List<SingleDynamicDelimiter> getSingleDelimiters() {
    return singleDelimiters;
  }

  public void setSingleDelimiters(List<SingleDynamicDelimiter> singleDelimiters) {
    this.singleDelimiters = singleDelimiters;
  }

  @Override
  public int getSpaceCount() {
    if (spaceCount != -1) {
      return spaceCount;
    }
    // Nothing is cached here, so delimiters added later are still counted.
    if (singleDelimiters == null) {
      return -1;
    }
    spaceCount = 0;
    for (SingleDynamicDelimiter singleDynamicDelimiter : singleDelimiters) {
      spaceCount += singleDynamicDelimiter.getSpaceCount();
    }
    return spaceCount;
  }

  @Override
  public int hashCode() {
    return Objects.hash(singleDelimiters);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    ComboDynamicDelimiter other = (ComboDynamicDelimiter) obj;
    return Objects.equals(singleDelimiters, other.singleDelimiters);
  }

  @Override
  public String toString() {
    // Prints "null" when no list has been set.
    return "" + singleDelimiters;
  }

}
