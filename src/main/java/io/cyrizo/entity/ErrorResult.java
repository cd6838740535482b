/*
 * Holds an error message together with a flag marking whether it is serious.
 */
package io.cyrizo.entity;

public class ErrorResult
{

  private String error;
  private boolean isSerious;

  /**
   * This constructor leaves isSerious at the boolean default, false.
   */
  public ErrorResult(String error) {
    this.error = error;
  }

  public ErrorResult(String error, boolean isSerious) {
    this.error = error;
    this.isSerious = isSerious;
  }

  public String getError() {
    return error;
  }

  public void setError(String error) {
    this.error = error;
  }

  public boolean isSerious() {
    return isSerious;
  }

  public void setSerious(boolean isSerious) {
    this.isSerious = isSerious;
  }

}
