/*
 * Turns a user's stored bills into HTML table rows for a billing dashboard, and reloads a user
 * record from the database. buildBillingTable loads the user's bills for one product through
 * GCBillDAO and builds each row from the small static getters. Paid bills get a download link to
 * the invoice receipt page; other bills show their failure reason and no link. Each getter catches
 * its own exceptions, logs them and returns a placeholder, so one bad field gives an empty or
 * "N/A" cell rather than losing the row.
 */
package com.renvalor.common.dashboard;

import com.renvalor.common.entity.SubscriptionType;
import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.diamondgc.dao.GCBillDAO;
import com.renvalor.diamondgc.entity.GCBillData;
import com.renvalor.diamondgc.entity.PaymentStatus;
import com.renvalor.entity.User;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BillingHTMLBuilder {
	public static final Logger s_logger = LogManager.getLogger(BillingHTMLBuilder.class);
	
	/**
	 * Formats the billing date with the caller's formatter; a failure, such as a null bill, is
	 * logged and gives an empty string.
	 */
	public static String generateBillDate(GCBillData billData, SimpleDateFormat formatter) {
		try {
			return formatter.format(billData.getBillingDate());
		} catch (Exception e) {
			s_logger.error("Failed to computeDate: " + ExceptionUtil.getDetails(e));
		}
		return "";
	}
	
	public static String getProductName(GCBillData billData) {
		try {
			if (billData.getProduct() == null) {
				return "N/A";
			}
			// Any product string other than the GC_EASY name is shown as the FAST_THREAD name, and
			// the comparison is exact and case-sensitive.
			String productName = billData.getProduct().equals(App.GC_EASY.toString()) ? App.GC_EASY.toString() : App.FAST_THREAD.toString();
			return productName;
		} catch (Exception e) {
			s_logger.error("Failed to get product name: " + ExceptionUtil.getDetails(e));
		}
		return "";
	}
	
	public static String getPlanType(GCBillData billData) {
		try {
			if (!StringUtil.isValid(billData.getPlanType())) {
				return "N/A";
			}
			// SubscriptionType does not override toString, so PRO's string is "PRO". A plan type
			// of "pro" shows as "PRO", and any other value that passes isValid, such as "PRO_PP",
			// shows as "PRO ++".
			return SubscriptionType.PRO.toString().equalsIgnoreCase(billData.getPlanType()) ? SubscriptionType.PRO.toString() : SubscriptionType.PRO.toString() + " ++";
		} catch (Exception e) {
			s_logger.error("Failed to get plan type: " + ExceptionUtil.getDetails(e));
		}
		return "N/A";
	}
	
	public static String getAmount(GCBillData billData) {
		try {
			// Only positive amounts are printed; zero or below gives "N/A".
			return billData.getAmount() > 0 ? String.valueOf(billData.getAmount()) : "N/A";
		} catch (Exception e) {
			s_logger.error("Failed to get Amount: " + ExceptionUtil.getDetails(e));
		}
		return "";
	}
	
	public static String getStatus(GCBillData billData) {
		try {
			return billData.getStatus() != null ? String.valueOf(billData.getStatus()) : "N/A";
		} catch (Exception e) {
			s_logger.error("Failed to get status: " + ExceptionUtil.getDetails(e));
		}
		return "";
	}
	
	public static String getInvoiceNo(GCBillData billData) {
		try {
			return billData.getInvoiceNumber() != null ? String.valueOf(billData.getInvoiceNumber()) : "N/A";
		} catch (Exception e) {
			s_logger.error("Failed to get receipt number: " + ExceptionUtil.getDetails(e));
		}
		return "";
	}
	
	public static String getFailureReason(GCBillData billData) {
		try {
			return billData.getFailureReason() != null ? billData.getFailureReason() : "N/A";
		} catch (Exception e) {
			s_logger.error("Failed to get failure reason: " + ExceptionUtil.getDetails(e));
		}
		return "";
	}
	
	public static String buildBillingTable(User user, App product, HttpServletRequest request) {
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("MMM d, yyyy");
			StringBuilder builder = new StringBuilder();
			// A null user or a non-positive id gives an empty table without any database query.
			if (user == null || user.getUserId() <= 0) {
				return "";
			}
			List<GCBillData> billData = new GCBillDAO().selectByProductType(user.getUserId(), product.toString());
			if (billData == null || billData.size() == 0) {
				return "";
			}
			for (GCBillData bill : billData) {
				try {
					if (bill == null) {
						continue;
					}
					// A bill counts as paid only when its status text equals PAID's string form,
					// ignoring case. A null status becomes "N/A" and so falls through to the
					// unpaid row.
					if (getStatus(bill).equalsIgnoreCase(PaymentStatus.PAID.toString())) {
						// The receipt link passes the invoice number as id and the product name as
						// a, both Base64-encoded; a missing invoice number is sent as the encoded
						// "N/A".
						builder.append("<tr>")
						.append("<td>" + generateBillDate(bill, formatter) + "</td>")
						.append("<td>" + getProductName(bill) + "</td>")
						.append("<td>" + getPlanType(bill) + "</td>")
						.append("<td>$" + getAmount(bill) + ".00</td>")
						.append("<td>" + getStatus(bill) + "</td>")
						.append(new StringBuilder().append("<td><a class=\"btn btn-xs btn-tumblr\" target=\"_blank\" id=\"invoice_num\" "
								+ "href=\"./payment-invoice-receipt.jsp?id=")
								.append(CodecUtil.base64Encode(getInvoiceNo(bill)))
								.append("&")
								.append("a")
								.append("=")
								.append(CodecUtil.base64Encode(getProductName(bill)))
								.append("\" style=\"left: 15px;\">Download</a></td>").toString())
						.append("</tr>");
						continue;
					}
					
					// Other rows show the failure reason in small bold text beside the status, and
					// put N/A where the download link would be.
					builder.append("<tr>")
					.append("<td>" + generateBillDate(bill, formatter) + "</td>")
					.append("<td>" + getProductName(bill) + "</td>")
					.append("<td>" + getPlanType(bill) + "</td>")
					.append("<td>$" + getAmount(bill) + ".00</td>")
					.append("<td>" + getStatus(bill) + " <label style='font-size: 10px;'><strong>(" + getFailureReason(bill)+ ")</strong></label></td>")
					.append("<td> N/A </td>")
					.append("</tr>");
				} catch (Exception e) {
					// A failing row is logged and the loop goes on to the next bill.
					s_logger.error("Failed to build a row: " + ExceptionUtil.getDetails(e));
				}
			}
			return builder.toString();
		} catch (Exception e) {
			s_logger.error("Failed to build Bill Table: " + ExceptionUtil.getDetails(e));
		}
		return "";	
	}
	
	/**
	 * Reloads the user by id so callers see current database values. A null user or id 0 is
	 * returned as given, and if the lookup fails the passed-in user is returned instead.
	 */
	public static User getUpdatedUser(User loggedinUser) {
		try {
			if (loggedinUser == null || loggedinUser.getUserId() == 0) {
				return loggedinUser;
			}
			UserDAO userDao = UserDAOFactory.getUserDAO();
			User user = userDao.select(loggedinUser.getUserId());
			return user;
		} catch (Exception e) {
			s_logger.error("Failed to get the user details from DB - " + ExceptionUtil.getDetails(e));
		}
		return loggedinUser;
	}
}
