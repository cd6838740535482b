/*
 * Holds one stored answer: its id, the answering user, the content and question ids it links to,
 * and its last update time. It also carries a user name and text for display, which the
 * five-argument constructor leaves null. Every field is read and written through plain getters and
 * setters with no checks.
 */
package com.renvalor.academy.entity;

import java.util.Date;

public class AcademyAnswerData {

  /**
   * With the no-argument constructor every int id starts at 0, so an unset id looks the same as id
   * 0.
   */
  private int acAnswerId;

  private int userId;

  private int acContentId;

  /**
   * Links to a question by id only; nothing here checks that the question exists or shares
   * acContentId.
   */
  private int acQuestionId;

  private Date lastUpdated;
  
  // Extra data

  private String userName;
  
  private String content;
  
  // Getters and Setters
  
  public AcademyAnswerData() {}

  /**
   * Sets only the five stored fields; userName and content stay null until their setters are
   * called.
   */
  public AcademyAnswerData(int acAnswerId, int userId, int acContentId, int acQuestionId, Date lastUpdated) {
    this.acAnswerId = acAnswerId;
    this.userId = userId;
    this.acContentId = acContentId;
    this.acQuestionId = acQuestionId;
    this.lastUpdated = lastUpdated;
  }

  public int getAcAnswerId() {
    return acAnswerId;
  }

  public void setAcAnswerId(int acAnswerId) {
    this.acAnswerId = acAnswerId;
  }

  public int getUserId() {
    return userId;
  }

  public void setUserId(int userId) {
    this.userId = userId;
  }

  public int getAcContentId() {
    return acContentId;
  }

  public void setAcContentId(int acContentId) {
    this.acContentId = acContentId;
  }

  public int getAcQuestionId() {
    return acQuestionId;
  }

  public void setAcQuestionId(int acQuestionId) {
    this.acQuestionId = acQuestionId;
  }

  public Date getLastUpdated() {
    return lastUpdated;
  }

  public void setLastUpdated(Date lastUpdated) {
    this.lastUpdated = lastUpdated;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }
  
  
}
