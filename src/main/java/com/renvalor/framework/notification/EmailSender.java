/*
 * Builds one MIME message per call and hands it to JavaMail's Transport. The SMTP session and the
 * check for a mail configuration come from EmailSenderSMTP. The short send overload fills the
 * reply-to, cc and bcc fields with null. The full overload refuses before building anything when
 * no configuration exists.
 */
package com.renvalor.framework.notification;

import com.renvalor.util.StringUtil;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends HTML mail over SMTP, through the server mail.xml names (see EmailSenderSMTP). Without
 * mail.xml nothing is sent and IllegalStateException is thrown.
 */
public class EmailSender {
    private static final Logger s_logger = LogManager.getLogger(EmailSender.class);

    public static final String FROM = "Renvalor Team<noreply@vendor.example>";
    public static final String TEAM_EMAIL = "team@vendor.example";

    /**
     * Sends with no reply-to, cc or bcc.
     */
    public static void send(String from, String to, String subject, String body) throws MessagingException {
        send(from, to, subject, body, null, null, null);
    }

    /**
     * to, cc and bcc may list several addresses separated by commas; replyTo, cc and bcc may be
     * null.
     */
    public static void send(String from, String to, String subject, String body, String replyTo, String cc, String bcc)
            throws MessagingException {
        // Checked first, so no session is requested and no message is built without a
        // configuration.
        if (!EmailSenderSMTP.isMailConfigPresent()) {
            throw new IllegalStateException("No mail server is configured (mail.xml), mail to " + to + " not sent");
        }
        MimeMessage message = new MimeMessage(EmailSenderSMTP.getSmtpSession());
        message.setFrom(new InternetAddress(from));
        // InternetAddress.parse splits the comma-separated list and throws AddressException, a
        // MessagingException, on a malformed address.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        // Optional headers are set only when StringUtil.isValid accepts the value.
        if (StringUtil.isValid(replyTo)) {
            message.setReplyTo(InternetAddress.parse(replyTo));
        }
        if (StringUtil.isValid(cc)) {
            message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
        }
        if (StringUtil.isValid(bcc)) {
            message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
        }
        // Setting the charset lets non-ASCII subjects be encoded for the header.
        message.setSubject(subject, "UTF-8");
        // The body is always sent as HTML, so plain text needs <br/> for line breaks, as
        // buildEmailSignature uses.
        message.setContent(body, "text/html; charset=UTF-8");
        // Transport.send throws on an SMTP failure, so the log line below is written only after a
        // successful send.
        Transport.send(message);
        s_logger.info("Mail sent to " + to);
    }

    public static String buildEmailSignature(String teamName) {
        return "Thanks,<br/>" + teamName;
    }
}
