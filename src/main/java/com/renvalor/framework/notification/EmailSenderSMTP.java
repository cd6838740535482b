/*
 * Sends HTML email over SMTP using settings loaded lazily from FileUtil.loadMailProperties and
 * cached in static fields. getProperties fills the shared properties cache, getUsername and
 * getPassword pull credentials from it and cache them separately, and getSmtpSession uses both to
 * decide whether to attach an Authenticator. send builds a mixed multipart message wrapping a
 * single HTML alternative and hands it to Transport. resetProperties clears only the properties
 * cache, so the cached username and password survive it.
 */
package com.renvalor.framework.notification;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EmailSenderSMTP {

    public static final Logger s_logger = LogManager.getLogger(EmailSender.class);

    /**
     * Shared by all callers; null means not yet loaded, which makes the next getProperties call
     * reload from file.
     */
    public static Properties s_properties;
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    private static String s_userName;
    private static String s_password;

    /**
     * A fresh Session is built on each call from the cached properties; authentication is attached
     * only when both credentials are present.
     */
    public static Session getSmtpSession() {
        Properties properties = getProperties();
        if (isAuthenticationRequired()) {
            s_logger.info("Authenticating with smtp server");
            return Session.getInstance(properties, new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    // JavaMail calls this back when connecting, so the credentials are read at
                    // send time through the caching getters.
                    return new PasswordAuthentication(getUsername(), getPassword());
                }
            });
        } else {
            return Session.getInstance(properties);
        }
    }

    private static boolean isAuthenticationRequired() {
        // Both values must pass StringUtil.isValid; a username without a password means no
        // authentication is attempted.
        if (StringUtil.isValid(getUsername()) && StringUtil.isValid(getPassword())) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public static void resetProperties() {
        s_properties = null;
    }

    public static boolean isMailConfigPresent() {
        // Calls getProperties, which triggers the first load; an empty Properties object counts as
        // no configuration.
        if (getProperties() != null && !getProperties().isEmpty()) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public static Properties getProperties() {
        // A null result from loading is not cached in effect, so every later call retries the file
        // load until it yields non-null.
        if (s_properties != null) {
            return s_properties;
        }
        s_properties = FileUtil.loadMailProperties();

        return s_properties;
    }

    public static String getUsername() {
        // If the property is missing, the field stays null and the lookup repeats on each call.
        if (s_userName != null) {
            return s_userName;
        }

        Properties properties = getProperties();
        if (properties != null) {
            s_userName = properties.getProperty(USERNAME);
        }

        return s_userName;
    }

    public static String getPassword() {
        if (s_password != null) {
            return s_password;
        }

        Properties properties = getProperties();
        if (properties != null) {
            s_password = properties.getProperty(PASSWORD);
        }

        return s_password;
    }

    public static Boolean send(String from, String to, String subject, String body) {
        try {
            Session session = getSmtpSession();
            // Debug mode makes JavaMail print the protocol exchange to standard output for every
            // send.
            session.setDebug(true);
            // create a message
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(from));
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
            message.setSubject(subject);

            // Structure built here is mixed > body part > alternative > HTML part, so the HTML is
            // nested two multipart levels deep.
            MimeMultipart msg_body = new MimeMultipart("alternative");

            // Create a wrap for body 
            MimeBodyPart wrap = new MimeBodyPart();

            // Create a html version 
            MimeBodyPart htmlPart = new MimeBodyPart();
            // The body is sent as HTML encoded in UTF-8; no plain-text alternative is added.
            htmlPart.setContent(body, "text/html; charset=UTF-8");
            msg_body.addBodyPart(htmlPart);
            wrap.setContent(msg_body);

            // Create a empty mixed body
            MimeMultipart msg = new MimeMultipart("mixed");

            // Add wrap
            msg.addBodyPart(wrap);

            // Set content
            message.setContent(msg);

            // Send message
            Transport.send(message);
            s_logger.info("Sent message successfully....");

            return Boolean.TRUE;
        } catch (MessagingException mex) {
            s_logger.error("Failed to send email: " + ExceptionUtil.getDetails(mex));
        }
        return Boolean.FALSE;
    }

}
