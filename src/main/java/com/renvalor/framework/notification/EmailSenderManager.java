/*
 * Sends an email by trying SMTP first and, when that is not configured or fails, either gives up
 * (Enterprise offering) or sends through EmailSender, reporting which channel delivered it. send
 * returns the EmailSenderType of the successful channel, or null when nothing was sent or any
 * exception occurred. emailTemplate separately loads a classpath resource as text, for building
 * message bodies.
 */
package com.renvalor.framework.notification;

import com.renvalor.framework.entity.EmailSenderType;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EmailSenderManager {

    public static final Logger s_logger = LogManager.getLogger(EmailSenderManager.class);

    public static EmailSenderType send(String from, String to, String subject, String body) {
        try {
            // Stays false unless SMTP is configured and reports success, so a failed SMTP attempt
            // falls through to the edition check below.
            boolean isSuccess = Boolean.FALSE;

            if (EmailSenderSMTP.isMailConfigPresent()) {
                isSuccess = EmailSenderSMTP.send(from, to, subject, body);
                if (isSuccess) {
                    s_logger.info("Mail successfully sent through SMTP host");
                    return EmailSenderType.SMTP;
                }
            }

            // Reached when SMTP is absent or failed; in the Enterprise offering no second channel
            // is tried and null is returned.
            if (AppOffering.isEnterprise()) {
                s_logger.info("No mail.xml is configured. Tool is running in Enterprise Edition mode. No notification will be triggered");
                return null;
            }

            // Any exception from here or from the SMTP path is caught below, so callers only ever
            // see AWS, SMTP or null.
            EmailSender.send(from, to, subject, body, null, null, null);
            s_logger.info("Mail successfully sent through AWS");

            return EmailSenderType.AWS;
        } catch (Exception e) {
            s_logger.error("Failed to send email: " + ExceptionUtil.getDetails(e));
        }

        // Null covers both "skipped" and "failed", so callers cannot tell the two apart from the
        // return value.
        return null;
    }

    public static String emailTemplate(Object object, String template) {
        StringBuilder sb = new StringBuilder();
        try {
            // The template is resolved through the class loader of the passed object, so the same
            // name can find different resources depending on the caller's class.
            ClassLoader classLoader = object.getClass().getClassLoader();
            File file = new File(classLoader.getResource(template).getFile());
            String htmlTemplatePath = file.getAbsolutePath().replaceAll("%20", " ");

            // HTML Template
            InputStream is = classLoader.getResourceAsStream(template);
            // InputStreamReader without a charset decodes with the platform default charset.
            BufferedReader buf = new BufferedReader(new InputStreamReader(is));
            String line = buf.readLine();
            while (line != null) {
                // Every line gets "\n", so line endings are normalised and a trailing newline is
                // always added: "a\r\nb" becomes "a\nb\n".
                sb.append(line).append("\n");
                line = buf.readLine();
            }
            buf.close();
            is.close();
        } catch (Exception e) {
            // On failure whatever was read so far is returned, possibly an empty string, rather
            // than null.
            s_logger.error("Failed to notificationEmailTemplate: " + ExceptionUtil.getDetails(e));
        }
        return sb.toString();
    }

}
