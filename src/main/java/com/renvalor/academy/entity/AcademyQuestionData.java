/*
 * Holds one stored question with its user, content id and last update time. It can also carry
 * display fields and the answers loaded for it. answers and totalAnswerCount are set separately,
 * so nothing keeps the count equal to answers.size(). For example, a caller could attach two
 * answers and still store a count of ten.
 */
package com.renvalor.academy.entity;

import java.util.Date;
import java.util.List;

public class AcademyQuestionData {

  private int acQuestionId;

  private int userId;

  private int acContentId;

  private Date lastUpdated;
  
  // extra data 
  
  private String userName;
  
  private String content;
  
  /**
   * Null until setAnswers is called. The setter keeps the list reference it is given and the
   * getter returns that same list, so changes made through either side are shared.
   */
  private List<AcademyAnswerData> answers;
  
  /**
   * Defaults to 0, so a question whose count was never set reads as having no answers.
   */
  private int totalAnswerCount;
  
  private String email;
  
  // Getters and Setters

  public AcademyQuestionData() {}

  /**
   * Sets only the four stored fields; userName, content, answers and email stay null, and
   * totalAnswerCount stays 0.
   */
  public AcademyQuestionData(int acQuestionId, int userId, int acContentId, Date lastUpdated) {
    this.acQuestionId = acQuestionId;
    this.userId = userId;
    this.acContentId = acContentId;
    this.lastUpdated = lastUpdated;
  }

  public int getAcQuestionId() {
    return acQuestionId;
  }

  public void setAcQuestionId(int acQuestionId) {
    this.acQuestionId = acQuestionId;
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

  public List<AcademyAnswerData> getAnswers() {
    return answers;
  }

  public void setAnswers(List<AcademyAnswerData> answers) {
    this.answers = answers;
  }

  public int getTotalAnswerCount() {
    return totalAnswerCount;
  }

  public void setTotalAnswerCount(int totalAnswerCount) {
    this.totalAnswerCount = totalAnswerCount;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }
  
  
}
