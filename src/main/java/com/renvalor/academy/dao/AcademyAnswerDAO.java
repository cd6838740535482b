/*
 * Reads and writes rows of the ac_answer table through JDBC, with each method that touches the
 * database taking its own connection from JDBCConnector and closing it through try-with-resources.
 * Query results go through one of three static mappers: mapAll builds a list of answers, map
 * builds a single answer and mapUser builds users; the joined queries also bring in the author's
 * name and, in one case, the content text. Every failure inside those try blocks, including the id
 * checks placed there, is logged with ExceptionUtil details and rethrown as an
 * IllegalStateException with a fixed message. Calls share no state beyond the logger and the SQL
 * constants.
 */
package com.renvalor.academy.dao;

import com.renvalor.academy.entity.AcademyAnswerData;
import com.renvalor.entity.User;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AcademyAnswerDAO {

  public static final Logger s_logger = LogManager.getLogger(AcademyAnswerDAO.class);

  /**
   * Only the three foreign ids are supplied, so ac_answer_id and last_updated are not set by this
   * class.
   */
  private static final String INSERT_QUERY = "INSERT INTO ac_answer (user_id, ac_content_id, ac_question_id) VALUES (?, ?, ?)";

  private static final String SELECT_ALL_ANSWER = "SELECT * from ac_answer";

  private static final String SELECT_BY_QUESTION_ID = "SELECT * from ac_answer where ac_question_id = ?";

  private static final String SELECT_BY_CONTENT_ID = "SELECT * from ac_answer where ac_content_id = ?";

  /**
   * The inner joins give each row its author's name and content text, sorted newest first, and
   * drop any answer whose user or content row has no match.
   */
  private static final String SELECT_ALL_ANSWER_DETAILS =
      "SELECT aca.ac_answer_id, aca.ac_question_id, aca.user_id, aca.ac_content_id, aca.last_updated, u.name, acc.content FROM ac_answer AS aca "
          + "INNER JOIN user AS u "
          + "ON aca.user_id = u.user_id "
          + "INNER JOIN ac_content AS acc "
          + "ON aca.ac_content_id = acc.ac_content_id "
          + "WHERE aca.ac_question_id = ? "
          + "ORDER BY aca.last_updated DESC";

  /**
   * The alias total_answers is the column name that findTotalAnswersCount reads back.
   */
  private static final String TOTAL_ANSWER_COUNT_QUERY =
      "SELECT COUNT(*) AS total_answers FROM ac_answer WHERE ac_question_id = ?";

  /** This to get only those user's email ids who have answered to that specific question */
  private static final String ALL_USER_EMAIL_QUERY =
      "SELECT user_id, name, email FROM user WHERE user_id IN("
          + "SELECT user_id FROM ac_answer WHERE ac_question_id = ? AND user_id <> ?"
          + ")";

  /**
   * The question filter sits in the ON clause, which for an inner join selects the same rows as a
   * WHERE clause would; name is selected but content is not.
   */
  private static final String SELECT_ALL_QUERY =
      "SELECT aca.ac_answer_id, aca.user_id, aca.ac_content_id, aca.ac_question_id, aca.last_updated, u.name FROM ac_answer AS aca "
          + "INNER JOIN user AS u "
          + "ON aca.user_id = u.user_id "
          + "AND aca.ac_question_id = ?";

  /**
   * A null answerData fails on the getter call here, before any try block, so the
   * NullPointerException reaches the caller unlogged and unwrapped.
   */
  public void insert(AcademyAnswerData answerData) {
    insert(answerData.getUserId(), answerData.getAcContentId(), answerData.getAcQuestionId());
  }

  public void insert(int userId, int contentId, int questionId) {
    try (Connection cxn = JDBCConnector.getConnection();
        PreparedStatement statement = cxn.prepareStatement(INSERT_QUERY); ) {
      // These checks run after the connection and statement are open and inside the try, so a bad
      // id is caught below: insert(5, 0, 7) logs the specific message and then throws the generic
      // "couldn't insert data" one, with the resources still closed.
      if (userId <= 0) {
        throw new IllegalStateException("User Id can not be less than 0");
      }
      if (contentId <= 0) {
        throw new IllegalStateException("Content Id can not be less than 0");
      }
      if (questionId <= 0) {
        throw new IllegalStateException("Content Id can not be less than 0");
      }
      statement.setInt(1, userId);
      statement.setInt(2, contentId);
      statement.setInt(3, questionId);
      statement.execute();
    } catch (Exception ex) {
      s_logger.error("Failed to insert in ac_answer " + ExceptionUtil.getDetails(ex));
      throw new IllegalStateException("Sorry, couldn't insert data.");
    }
  }

  public List<AcademyAnswerData> selectAll() {
    try (Connection con = JDBCConnector.getConnection()) {
      try (PreparedStatement statement = con.prepareStatement(SELECT_ALL_ANSWER)) {
        // The ResultSet is not in its own try; closing the statement at the end of the block also
        // closes its current result set under JDBC rules.
        ResultSet resultSet = statement.executeQuery();
        return mapAll(resultSet);
      }
    } catch (Exception ex) {
      s_logger.error("Failed to select academy answer data " + ExceptionUtil.getDetails(ex));

      throw new IllegalStateException("Sorry, couldn't retrieve academy answer data");
    }
  }

  /**
   * Returns an empty list when the question has no answers, since mapAll only adds a row for each
   * next() that succeeds.
   */
  public List<AcademyAnswerData> selectByQuestionId(int questionId) {
    try (Connection con = JDBCConnector.getConnection()) {
      try (PreparedStatement statement = con.prepareStatement(SELECT_BY_QUESTION_ID)) {
        statement.setInt(1, questionId);
        ResultSet resultSet = statement.executeQuery();
        return mapAll(resultSet);
      }
    } catch (Exception ex) {
      s_logger.error("Failed to select academy answer data " + ExceptionUtil.getDetails(ex));

      throw new IllegalStateException("Sorry, couldn't retrieve academy answer data");
    }
  }

  /**
   * Unlike the other readers this one is static and goes through map, so only the first matching
   * row is returned, or null when none match.
   */
  public static AcademyAnswerData selectByContentId(int contentId) {
    try (Connection con = JDBCConnector.getConnection()) {
      try (PreparedStatement statement = con.prepareStatement(SELECT_BY_CONTENT_ID)) {
        statement.setInt(1, contentId);
        ResultSet resultSet = statement.executeQuery();
        return map(resultSet);
      }
    } catch (Exception ex) {
      s_logger.error("Failed to select academy answer data " + ExceptionUtil.getDetails(ex));

      throw new IllegalStateException("Sorry, couldn't retrieve academy answer data");
    }
  }

  /**
   * mapAll fills userName and content here because this query selects both the name and content
   * columns.
   */
  public List<AcademyAnswerData> selectAllAnswerDetails(int questionId) {
    try (Connection con = JDBCConnector.getConnection()) {
      try (PreparedStatement statement = con.prepareStatement(SELECT_ALL_ANSWER_DETAILS)) {
        statement.setInt(1, questionId);
        ResultSet resultSet = statement.executeQuery();
        return mapAll(resultSet);
      }
    } catch (Exception ex) {
      s_logger.error("Failed to select academy answer data " + ExceptionUtil.getDetails(ex));

      throw new IllegalStateException("Sorry, couldn't retrieve academy answer data");
    }
  }

  public int findTotalAnswersCount(int questionId) {
    try (Connection con = JDBCConnector.getConnection()) {
      try (PreparedStatement statement = con.prepareStatement(TOTAL_ANSWER_COUNT_QUERY)) {
        // A non-positive id such as 0 is caught below and comes out as the generic count error;
        // for a valid id, COUNT(*) returns exactly one row, so next() lands on it and a question
        // with no answers gives 0.
        if (questionId <= 0) {
          throw new IllegalStateException(
              "Sorry! Couldn't find total count. Question id isn't valid!");
        }
        statement.setInt(1, questionId);
        ResultSet resultSet = statement.executeQuery();
        resultSet.next();
        return resultSet.getInt("total_answers");
      }
    } catch (Exception ex) {
      s_logger.error("Failed to get total answers by questionId " + ExceptionUtil.getDetails(ex));

      throw new IllegalStateException("Sorry, couldn't retrieve count of all answer");
    }
  }

  /**
   * Returns the users other than userId who have answered the question; because the subquery only
   * filters rows of user, a user with three answers adds one row, not three.
   */
  public List<User> getAllEmailIds(int questionId, int userId) {
    try (Connection con = JDBCConnector.getConnection()) {
      try (PreparedStatement statement = con.prepareStatement(ALL_USER_EMAIL_QUERY)) {
        statement.setInt(1, questionId);
        statement.setInt(2, userId);
        ResultSet resultSet = statement.executeQuery();
        return mapUser(resultSet);
      }
    } catch (Exception ex) {
      s_logger.error(
          "Failed to select all user email addresses present in thread "
              + ExceptionUtil.getDetails(ex));

      throw new IllegalStateException(
          "Sorry, couldn't retrieve user's email address present in the thread");
    }
  }

  /**
   * Gives the same answers as selectAllAnswerDetails without the content text, and with no ORDER
   * BY, so the row order is not defined by the query.
   */
  public List<AcademyAnswerData> selectAllQuery(int questionId) {
    try (Connection con = JDBCConnector.getConnection()) {
      try (PreparedStatement statement = con.prepareStatement(SELECT_ALL_QUERY)) {
        statement.setInt(1, questionId);
        ResultSet resultSet = statement.executeQuery();
        return mapAll(resultSet);
      }
    } catch (Exception ex) {
      s_logger.error("Failed to select answer data " + ExceptionUtil.getDetails(ex));
      throw new IllegalStateException("Sorry, couldn't retrieve answer data");
    }
  }

  /**
   * Reads only user_id, email and name, so the query must select those three columns; other User
   * fields stay at their defaults.
   */
  public static List<User> mapUser(ResultSet resultSet) throws SQLException {
    List<User> users = new ArrayList<>();
    while (resultSet.next()) {
      User user = new User();
      user.setUserId(resultSet.getInt("user_id"));
      user.setEmail(resultSet.getString("email"));
      user.setName(resultSet.getString("name"));

      users.add(user);
    }
    return users;
  }

  public static List<AcademyAnswerData> mapAll(ResultSet resultSet) throws SQLException {
    List<AcademyAnswerData> academyAnswerDatas = new ArrayList<>();

    while (resultSet.next()) {
      AcademyAnswerData academyAnswerData = new AcademyAnswerData();
      academyAnswerData.setAcAnswerId(resultSet.getInt("ac_answer_id"));
      academyAnswerData.setUserId(resultSet.getInt("user_id"));
      academyAnswerData.setAcContentId(resultSet.getInt("ac_content_id"));
      academyAnswerData.setAcQuestionId(resultSet.getInt("ac_question_id"));
      academyAnswerData.setLastUpdated(resultSet.getTimestamp("last_updated"));
      // name and content come only from the joined queries, so each is set only when
      // AcademyQuestionDAO.doesColumnExist reports that column in this result set, letting the
      // same mapper serve both plain and joined selects.
      if (AcademyQuestionDAO.doesColumnExist("name", resultSet)) {
        academyAnswerData.setUserName(resultSet.getString("name"));
      }
      if (AcademyQuestionDAO.doesColumnExist("content", resultSet)) {
        academyAnswerData.setContent(resultSet.getString("content"));
      }
      academyAnswerDatas.add(academyAnswerData);
    }
    return academyAnswerDatas;
  }

  /**
   * Advances the cursor at most once and ignores name and content, so extra rows and joined
   * columns are not read.
   */
  public static AcademyAnswerData map(ResultSet resultSet) throws SQLException {
    AcademyAnswerData academyAnswerData = null;
    if (resultSet.next()) {
      academyAnswerData = new AcademyAnswerData();
      academyAnswerData.setAcAnswerId(resultSet.getInt("ac_answer_id"));
      academyAnswerData.setUserId(resultSet.getInt("user_id"));
      academyAnswerData.setAcContentId(resultSet.getInt("ac_content_id"));
      academyAnswerData.setAcQuestionId(resultSet.getInt("ac_question_id"));
      academyAnswerData.setLastUpdated(resultSet.getTimestamp("last_updated"));
    }
    return academyAnswerData;
  }

  private static String DELETE_ALL_ANSWER_BY_ANSWER_ID =
      "DELETE FROM ac_answer" + " where ac_answer_id = ? ";

  /**
   * As in insert, the id check is inside the try, so answerId 0 is logged and rethrown with the
   * generic delete message.
   */
  public void deleteByAnswerId(int answerId) {
    try (Connection cxn = JDBCConnector.getConnection();
        PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_ANSWER_BY_ANSWER_ID); ) {
      if (answerId <= 0) {
        throw new IllegalStateException("Answer id isn't valid!");
      }
      statement.setInt(1, answerId);
      statement.execute();
    } catch (Exception ex) {

      s_logger.error(
          "Failed to delete question data by questionId " + ExceptionUtil.getDetails(ex));
      throw new IllegalStateException("Sorry, failed to delete question data");
    }
  }

  private static String DELETE_ALL_ANSWER_BY_CONTENT_ID =
      "DELETE FROM ac_answer" + " where ac_content_id = ? ";

  /**
   * Every answer row linked to the content id is removed, which may be several rows or none
   * without any error.
   */
  public void deleteByContentId(int contentId) {
    try (Connection cxn = JDBCConnector.getConnection();
        PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_ANSWER_BY_CONTENT_ID); ) {
      if (contentId <= 0) {
        throw new IllegalStateException("Answer id isn't valid!");
      }
      statement.setInt(1, contentId);
      statement.execute();
    } catch (Exception ex) {

      s_logger.error(
          "Failed to delete answer data by contentId " + ExceptionUtil.getDetails(ex));
      throw new IllegalStateException("Sorry, failed to delete answer data");
    }
  }

  private static final String DELETE_ALL = "DELETE FROM ac_answer";

  public void deleteAll() {

    // Runs before any connection is opened and outside the try, so if it throws, nothing is
    // deleted and its exception reaches the caller without being logged or wrapped here.
    DBDeleteUtil.canDelete();

    try (Connection cxn = JDBCConnector.getConnection();
        PreparedStatement statement = cxn.prepareStatement(DELETE_ALL); ) {
      statement.execute();
    } catch (Exception ex) {
      s_logger.error("Failed to delete all answer - " + ExceptionUtil.getDetails(ex));
      throw new IllegalStateException("Sorry, failed to delete all answer");
    }
  }
}
