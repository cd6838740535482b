/*
 * Stores a star rating and review for one of three products and answers in plain text. doProcess
 * checks the rating and comment with inputValidation and falls back to the session user's email
 * when none was sent. It then picks the review DAO from the "application" parameter. Outside tests
 * it emails low or unrated reviews through sendEmail. The response is the validation message,
 * "true", or the generic error. formatUserCount is a standalone helper that shortens counts with
 * k, M or B suffixes.
 */
package com.renvalor.diamondgc.ui;

import com.renvalor.diamondgc.dao.ReviewDAO;
import com.renvalor.entity.User;
import com.renvalor.fastthread.dao.FTReviewDAO;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.heaphero.dao.HHReviewDAO;
import com.renvalor.servlet.SignupServletInternal;
import com.renvalor.util.AESUtil;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RatingServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(RatingServlet.class);

    public static final String RATE_VALUE = "rateValue";
    public static final String REVIEW_CONTENT = "reviewContent";
    public static final String EMAIL_VALUE = "emailValue";
    public static final String FILE_PATH = "filePath";

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        String rating = request.getParameter(RATE_VALUE);
        String comment = request.getParameter(REVIEW_CONTENT);
        String email = request.getParameter(EMAIL_VALUE);
        String filePath = request.getParameter(FILE_PATH);
        String appType = request.getParameter("application");

        try {
            // A non-empty message means a required field is missing. It is returned to the client
            // as is and nothing is stored.
            String inputMessage = inputValidation(rating, comment);
            if (StringUtil.isValid(inputMessage)) {
                response.getWriter().print(inputMessage);
                return;
            }

            if (StringUtil.isValid(filePath)) {
                // filePath arrives URL-encoded and is decoded once here, before both storage and
                // the email.
                filePath = URLDecoder.decode(filePath, StandardCharsets.UTF_8.toString());
            }

            // Look up the logged-in user from the session.
            User user = (User) request.getSession().getAttribute("user");
            // The session user's email is used only when the request sent none; an email the user
            // typed always wins.
            if (user != null && user.getEmail() != null) {
                // If email is provided, then, prefer the email user entered. Else use what is already in the session.
                email = StringUtil.isValid(email) ? email : user.getEmail();
            }

            // The random id is both the stored row's transaction id and the first field of the
            // summary log, which ties the two together.
            String originalTxnId = UUID.randomUUID().toString();
            StringBuffer log = new StringBuffer(originalTxnId + "; ");
            log.append("Rating: " + rating + "; file_Path: " + filePath + "; ");

            // A missing or unrecognised application name stops processing before any insert or
            // email.
            App app = App.lineantValueOf(appType);
            if(app == null) {
                s_logger.info("Failed to recognize the app while storing star ratings and review.");
                response.getWriter().print(SignupServletInternal.GENERIC_ERROR);
                return;
            }

            switch (app) {
                case GC_EASY: {
                    // Integer.valueOf throws on a non-numeric rating, because validation only
                    // checks presence. The catch below turns that into the generic error.
                    new ReviewDAO().insert(originalTxnId, Integer.valueOf(rating), email, comment, filePath);
                    s_logger.info("Star ratings and review has been stored for GCeasy.");
                    break;
                }
                case FAST_THREAD: {
                    new FTReviewDAO().insert(originalTxnId, Integer.valueOf(rating), email, comment, filePath);
                    s_logger.info("Star ratings and review has been stored for FastThread.");
                    break;
                }
                case HEAP_HERO: {
                    // For this app, filePath is base64-decoded and decrypted before it is stored.
                    // The email still receives the undecrypted value.
                    String hdFilePath = AESUtil.decrypt(CodecUtil.base64Decode(filePath), "YOUR_AES_KEY");
                    new HHReviewDAO().insert(originalTxnId, Integer.valueOf(rating), email, comment, hdFilePath);
                    s_logger.info("Star ratings and review has been stored for heapHero.");
                    break;
                }
                // Any other App value stores nothing but still goes on to the email step and
                // answers "true".
                default:
                    break;
            }

            // Test contexts skip the email, so tests never send real mail.
            if(TContext.isTest() == false) {
                // Send review to the sales team
                sendEmail(rating, email, comment, filePath, app);
            }

            s_logger.info(log);
            response.getWriter().print(Boolean.TRUE);

        } catch (Exception e) {
            s_logger.error("Failed to store user ratings: " + ExceptionUtil.getDetails(e));
            response.getWriter().print(SignupServletInternal.GENERIC_ERROR);
        }
    }

    /**
     * Returns "" when both fields are present. Examples: both missing gives "Star rating, Comment
     * is not valid"; only the comment missing gives "Comment is not valid".
     */
    public static String inputValidation(String rating, String commets) {
        StringBuilder builder = new StringBuilder();
        if (!StringUtil.isValid(rating)) {
            builder.append("Star rating");
        }

        if (!StringUtil.isValid(commets)) {
            builder.append((StringUtil.isValid(builder.toString())) ? ", Comment" : "Comment");
        }

        if (StringUtil.isValid(builder.toString())) {
            builder.append(" is not valid");
        }

        return builder.toString();
    }

    /**
     * Failures are logged and swallowed, so a mail problem never changes the "true" response that
     * follows.
     */
    private void sendEmail(String rating, String email, String comment, String filePath, App product) {
        try {
            // Only ratings below 4 stars (or reviews without a rating) are emailed to the sales team
            if (StringUtil.isValid(rating) == false || Integer.valueOf(rating) < 4) {
                // A rating of "2" gives the subject "2 star rating". With no rating, the subject
                // names the product.
                String subject = StringUtil.isValid(rating)? Integer.valueOf(rating) + " star rating" : "New  " + product.toString() + " comment";
                // The body is HTML joined with <br/>. Blank values are shown as "N/A".
                String body = "Hello, <br/><br/>"
                        + "Product: " + (StringUtil.isValid(product.toString()) ? product.toString() : "N/A") + "<br/>"
                        + "File Path: " + (StringUtil.isValid(filePath) ? filePath : "N/A") + "<br/>"
                        + "Email: " + (StringUtil.isValid(email) ? email : "N/A") + "<br/>"
                        + "Comment: " + (StringUtil.isValid(comment) ? comment : "N/A");

                EmailSender.send(EmailSender.FROM, EmailSender.TEAM_EMAIL, subject, body, null, null, null);
            }

        } catch (Exception e) {
            s_logger.error("Low Ratings: Failed to send email to the Sales team - " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Counts below 1,000, including negative ones, are returned unchanged. For example, 1500
     * becomes "1.5k", 2000 becomes "2k", and 1,234,567 becomes "1.2M".
     */
    public static String formatUserCount(long count) {
        double value = count;
        String suffix = "";
        if (count >= 1_000_000_000) {
            value = count / 1_000_000_000.0;
            suffix = "B";
        } else if (count >= 1_000_000) {
            value = count / 1_000_000.0;
            suffix = "M";
        } else if (count >= 1_000) {
            value = count / 1_000.0;
            suffix = "k";
        } else {
            return String.valueOf(count);
        }

        // Whole values drop the decimal. Otherwise one decimal place is printed, using the default
        // locale's decimal separator.
        if (value == (long) value) {
            return String.format("%d%s", (long) value, suffix);
        } else {
            return String.format("%.1f%s", value, suffix);
        }
    }
}
