/*
 * Stores and reads rows of the bill table, each holding one payment's user, amount, status,
 * product, plan, invoice and card details. Every public method opens its own connection from
 * JDBCConnector, runs one prepared statement and closes both through try-with-resources, so no
 * connection state is shared between calls. Read methods pass the result set to mapAll for lists
 * or to map for a single record, and both turn the stored status text back into a PaymentStatus.
 * Database failures in the instance methods are logged and rethrown as IllegalStateException with
 * a fixed message.
 */
package com.renvalor.diamondgc.dao;

import com.renvalor.diamondgc.entity.GCBillData;
import com.renvalor.diamondgc.entity.PaymentStatus;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements all operations related to persisted bills data.
 * 
 */
public class GCBillDAO {

  public static final Logger s_logger = LogManager.getLogger(GCBillDAO.class);

  // This table contains the information about payment
  
  private static String INSERT_BILL_DATA_SQL  = 
	  "INSERT INTO bill (user_id, amount, status, failure_reason, product, plan_type, payment_gateway_id, "
	  + "billing_date, invoice_number, receipt_number, last4_digits, last_updated) VALUES "
		+ "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, now())";
  
  /**
   * This method inserts the payment information in the table which is displayed as the bill
   * @param userId , user id for which payment happened
   * @param status, status of the payment
   * @param paymentGatewayId , id at the payment gateway; "emptyId" is stored when it isn't valid
   * @param last4Digits , last 4 digits of the card.
   */
  public void insert(int userId, int amount, PaymentStatus status, String failureReason, String product, String planType, String paymentGatewayId, Date billingDate, 
      String invoiceNumber, String receiptNumber, String last4Digits) {

    // All validation runs before a connection is taken, so rejected input never reaches the
    // database; zero fails just like negatives, e.g. userId 0 or amount 0 both throw here.
    if (userId <= 0) {
      throw new IllegalStateException("User Id can not be less than 0");
    }
    if (!StringUtil.isValid(product)) {
      throw new IllegalStateException("Product isn't valid!");
    }
    if (!StringUtil.isValid(planType)) {
      throw new IllegalStateException("Plan Type isn't valid!");
    }
    if (amount <= 0) {
      throw new IllegalStateException("Amount can not be less than 0");
    }
    if (billingDate == null) {
      throw new IllegalStateException("Billing date isn't valid.");
    }
    
    try (Connection cxn = JDBCConnector.getConnection()) {

      try (PreparedStatement statement = cxn.prepareStatement(INSERT_BILL_DATA_SQL)) {
        statement.setInt(1, userId);
        if (amount < 0) {
          statement.setNull(2, Types.INTEGER);
        } else {
          statement.setInt(2, amount);
        }
        // A null status throws NullPointerException here, inside the try, so it reaches the caller
        // as the generic IllegalStateException below; the stored text must equal a PaymentStatus
        // constant name for map and mapAll to read it back with valueOf.
        statement.setString(3, status.toString());
        statement.setString(4, failureReason);
        statement.setString(5,product);
        statement.setString(6, planType);
        statement.setString(7, StringUtil.isValid(paymentGatewayId) ? paymentGatewayId : "emptyId");
        // Converting to a Timestamp keeps the time of day and milliseconds, not only the calendar
        // date.
        statement.setTimestamp(8, new Timestamp(billingDate.getTime()));
        statement.setString(9, invoiceNumber);
        statement.setString(10, receiptNumber);
        statement.setString(11, last4Digits);
        statement.execute();
      }
    } catch (Exception e) {
      // Every argument goes into this log line, while the caller only receives a fixed message, so
      // the details of the cause are found only here.
      s_logger.error("Failed to insert bill data. : " + userId
          + ", " + amount + ", " + status + ", " + failureReason + ", " + product +", " + planType + ", " + paymentGatewayId + "," 
          + invoiceNumber + ", " + receiptNumber + ", " + last4Digits + " because of: " + ExceptionUtil.getDetails(e));
      throw new IllegalStateException("Sorry, couldn't insert the bill data");
    }
  }
  
  
  
  /**
   * Returns every bill of every user, oldest billing date first; mapAll loads the whole table into
   * memory.
   */
  private static String SELECT_ALL_BILL_DATA_SQL = "SELECT * FROM bill ORDER BY billing_date";
  
  public List<GCBillData> selectAll() {

    try (Connection cxn = JDBCConnector.getConnection()) {

      try (PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_BILL_DATA_SQL)) {
        // The result set is not closed on its own; JDBC closes it when the enclosing statement
        // closes at the end of this block.
        ResultSet resultSet = statement.executeQuery();
        return mapAll(resultSet);
      }
    } catch (Exception e) {
      s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
      throw new IllegalStateException("Sorry, couldn't retrieve bill data");
    }
  }
  
  
  /**
   * Same ordering as selectAll but limited to one user; a user with no bills yields an empty list,
   * not null.
   */
  private static String SELECT_ALL_BILL_DATA_BY_USER_ID_SQL = "SELECT * FROM bill WHERE user_id = ? ORDER BY billing_date";
  
  public List<GCBillData> selectAllByUserId(int userId) {

    try (Connection cxn = JDBCConnector.getConnection()) {

      try (PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_BILL_DATA_BY_USER_ID_SQL)) {
        statement.setInt(1, userId);
        ResultSet resultSet = statement.executeQuery();
        return mapAll(resultSet);
      }
    } catch (Exception e) {
      s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
      throw new IllegalStateException("Sorry, couldn't retrieve bill data");
    }
  }
  
  
  private static String SELECT_ALL_BILL_DATA_BY_INVOICE_NUMBER_SQL = "SELECT * FROM bill WHERE invoice_number = ?";
  
  /**
   * There is no ORDER BY and map keeps only the last row it reads, so if several bills share an
   * invoice number the one returned depends on the database's row order; null is returned when
   * none match.
   */
  public GCBillData selectBillDataByInvoiceNumber (String invoiceNumber) {

    try (Connection cxn = JDBCConnector.getConnection()) {

      try (PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_BILL_DATA_BY_INVOICE_NUMBER_SQL)) {
        statement.setString(1, invoiceNumber);
        ResultSet resultSet = statement.executeQuery();
        return map(resultSet);
      }
    } catch (Exception e) {
      s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
      throw new IllegalStateException("Sorry, couldn't retrieve bill data");
    }
  }
  
  /**
   * appType is bound to the product column; results are newest last_updated first, so element 0 is
   * the most recently written bill.
   */
  public static String SELECT_ALL_BILL_DATA_BY_PRODUCT_TYPE = "SELECT * FROM bill WHERE user_id = ? AND product = ? ORDER BY last_updated desc";

  public List<GCBillData> selectByProductType(int userId, String appType) {
    try (Connection cxn = JDBCConnector.getConnection()) {
      try (PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_BILL_DATA_BY_PRODUCT_TYPE)) {
        statement.setInt(1, userId);
        statement.setString(2, appType);
        ResultSet resultSet = statement.executeQuery();
        return mapAll(resultSet);
      }
    } catch (Exception e) {
      s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
      throw new IllegalStateException("Sorry, couldn't retrieve bill data");
    }
  }
 
  /**
   * Walks every row, building a fresh record each time and replacing the previous one, so it
   * returns the last row read, or null when the result set is empty. Its column mapping must stay
   * in step with mapAll.
   */
  public static GCBillData map(ResultSet resultSet) throws SQLException {
    GCBillData gcBillData = null;
    while (resultSet.next()) {
      gcBillData = new GCBillData();
      gcBillData.setUserId(resultSet.getInt("user_id"));
      gcBillData.setAmount(resultSet.getInt("amount"));
      gcBillData.setFailureReason(resultSet.getString("failure_reason"));
      gcBillData.setPaymentGatewayId(resultSet.getString("payment_gateway_id"));
      gcBillData.setProduct(resultSet.getString("product"));
      gcBillData.setPlanType(resultSet.getString("plan_type"));
      String paymentStatus = resultSet.getString("status");
      // valueOf throws IllegalArgumentException for text that is not a constant name and
      // NullPointerException for a NULL status column; the callers' catch blocks turn both into
      // IllegalStateException.
      gcBillData.setStatus(PaymentStatus.valueOf(paymentStatus));
      gcBillData.setBillingDate(resultSet.getTimestamp("billing_date"));
      gcBillData.setLastUpdated(resultSet.getTimestamp("last_updated"));
      gcBillData.setInvoiceNumber(resultSet.getString("invoice_number"));
      gcBillData.setReceiptNumber(resultSet.getString("receipt_number"));
      gcBillData.setLast4Digits(resultSet.getString("last4_digits"));
    }
    return gcBillData;
  }

  /**
   * Uses the same column mapping as map but keeps every row in read order, so the query's ORDER BY
   * decides the list order; it never returns null.
   */
  public static List<GCBillData> mapAll(ResultSet resultSet) throws SQLException {
    List<GCBillData> GCBillDatas = new ArrayList<>();

    while (resultSet.next()) {
      GCBillData gcBillData = new GCBillData();
      gcBillData.setUserId(resultSet.getInt("user_id"));
      // For a NULL amount column, JDBC getInt returns 0, so such a bill reads back with amount 0.
      gcBillData.setAmount(resultSet.getInt("amount"));
      gcBillData.setFailureReason(resultSet.getString("failure_reason"));
      gcBillData.setPaymentGatewayId(resultSet.getString("payment_gateway_id"));
      gcBillData.setProduct(resultSet.getString("product"));
      gcBillData.setPlanType(resultSet.getString("plan_type"));
      String paymentStatus = resultSet.getString("status");
      gcBillData.setStatus(PaymentStatus.valueOf(paymentStatus));
      gcBillData.setBillingDate(resultSet.getTimestamp("billing_date"));
      gcBillData.setLastUpdated(resultSet.getTimestamp("last_updated"));
      gcBillData.setInvoiceNumber(resultSet.getString("invoice_number"));
      gcBillData.setReceiptNumber(resultSet.getString("receipt_number"));
      gcBillData.setLast4Digits(resultSet.getString("last4_digits"));
      GCBillDatas.add(gcBillData);
    }

    return GCBillDatas;
  }
  
  /**
   * No WHERE clause: this removes every row of the table for all users.
   */
  private static String DELETE_ALL_BILL_DATA_SQL = "DELETE FROM bill";

  public void delete() {
    // Its return value is ignored, so it can stop the delete only by throwing; it runs before any
    // connection is opened.
    DBDeleteUtil.canDelete();
    try (Connection cxn = JDBCConnector.getConnection()) {
      try (PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BILL_DATA_SQL)) {
        statement.execute();
      }
    } catch (Exception e) {
      s_logger.error("Failed to delete bill records: " + ExceptionUtil.getDetails(e));
      throw new IllegalStateException("Sorry, failed to delete bill data");
    }
  }
  
  
  private static String DELETE_BILL_DATA_BY_USER_ID_SQL = "DELETE FROM bill WHERE user_id = ?";
  
  /**
   * Removes a user's bills across all products; an id with no rows deletes nothing and does not
   * throw.
   */
  public void deleteByUserId(int userId) {

    try (Connection ctx = JDBCConnector.getConnection()) {

      try (PreparedStatement statement = ctx.prepareStatement(DELETE_BILL_DATA_BY_USER_ID_SQL)) {
        statement.setInt(1, userId);
        statement.execute();
      }
    } catch (Exception e) {
      s_logger.error("Failed to delete payment trial data");
      throw new IllegalStateException("Sorry, couldn't delete the payment trial data");
    }
  }
  
  
  /**
   * Matches status, user and product together. A null status is bound as SQL NULL (type code 0 is
   * java.sql.Types.NULL), and status = NULL is never true in SQL, so that call returns an empty
   * list.
   */
  public static String SELECT_ALL_BILL_DATA_BY_STATUS = "SELECT * FROM bill WHERE status = ? AND user_id = ? AND product = ? ";
  
  public List<GCBillData> selectByStatus(PaymentStatus status, int userId, String product) {

    try (Connection cxn = JDBCConnector.getConnection()) {
      try (PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_BILL_DATA_BY_STATUS)) {
        if (status == null) {
          statement.setNull(1, 0);
        } else {
          statement.setString(1, status.toString());
        }
        statement.setInt(2, userId);
        statement.setString(3, product);
        ResultSet resultSet = statement.executeQuery();
        return mapAll(resultSet);
      }
    } catch (Exception e) {
      s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
      throw new IllegalStateException("Sorry, couldn't retrieve bill data");
    }
    
  }
  
  
  public static String SELECT_ONE_BILL_DATA_BY_STATUS = "SELECT * FROM bill WHERE status = ? AND user_id = ? AND product = ? ";
  
  /**
   * Runs the same query as selectByStatus but reads it through map, so only the last matching row
   * is returned, or null when none match.
   */
  public GCBillData selectByBillStatus(PaymentStatus status, int userId, String product) {

    try (Connection cxn = JDBCConnector.getConnection()) {
      try (PreparedStatement statement = cxn.prepareStatement(SELECT_ONE_BILL_DATA_BY_STATUS)) {
        if (status == null) {
          statement.setNull(1, 0);
        } else {
          statement.setString(1, status.toString());
        }
        statement.setInt(2, userId);
        statement.setString(3, product);
        ResultSet resultSet = statement.executeQuery();
        return map(resultSet);
      }
    } catch (Exception e) {
      s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
      throw new IllegalStateException("Sorry, couldn't retrieve bill data");
    }
  }
  
  
  /**
   * The subquery finds the highest id among this user's CANCELLED bills for the product, and the
   * outer query returns the same user's bills for that product with a larger id. Example: ids 4
   * (CANCELLED), 6 and 9 give 6 and 9. With no cancelled bill MAX yields NULL, id > NULL matches
   * nothing, and the list is empty; with no ORDER BY the row order is up to the database.
   */
  public static String SELECT_ALL_BILL_DATA_AFTER_LAST_CANCELLED = "SELECT * FROM bill WHERE " 
                                                + "id > (SELECT COALESCE(MAX(id)) FROM bill WHERE status = 'CANCELLED' and user_id = ? AND product = ?) " 
                                                + "and user_id = ? AND product = ?";
  
  public List<GCBillData> selectAllAfterLastCancelled(int userId, String product) {

    try (Connection cxn = JDBCConnector.getConnection()) {
      try (PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_BILL_DATA_AFTER_LAST_CANCELLED)) {
        // User and product are bound twice because the subquery and the outer query each have
        // their own pair of placeholders, subquery first.
        statement.setInt(1, userId);
        statement.setString(2, product);
        statement.setInt(3, userId);
        statement.setString(4, product);
        ResultSet resultSet = statement.executeQuery();
        return mapAll(resultSet);
      }
    } catch (Exception e) {
      s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
      throw new IllegalStateException("Sorry, couldn't retrieve bill data");
    }
    
  }
  
}
