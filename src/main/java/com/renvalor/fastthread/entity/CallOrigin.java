/*
 * Pairs a source string with a Type category (DAO, userCode, Backend or Frontend). The constructor
 * sets both, and the setters can replace either later without any validation or null checks.
 */
package com.renvalor.fastthread.entity;

public class CallOrigin {

  public CallOrigin(final String origin, final Type originType) {
    this.source = origin;
    this.originType = originType;
  }

  public enum Type { DAO, userCode, Backend, Frontend };

  public String getSource() {
    return this.source;
  }

  public void setSource(final String origin) {
    this.source = origin;
  }

  public Type getOriginType() {
    return this.originType;
  }

  public void setOriginType(final Type origintype) {
    this.originType = origintype;
  }

  private String source;
  private Type originType;

}
