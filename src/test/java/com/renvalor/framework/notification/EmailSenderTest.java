package com.renvalor.framework.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Mail goes over SMTP to the server mail.xml names (here a GreenMail server on loopback); without
 * mail.xml nothing is sent.
 */
class EmailSenderTest {
    private GreenMail smtp;
    private File mailXml;

    @BeforeEach
    void start() {
        if (System.getProperty("uploadDir") == null) {
            System.setProperty("uploadDir", "target/test-uploadDir");
        }
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        File dir = new File(System.getProperty("uploadDir"));
        dir.mkdirs();
        mailXml = new File(dir, "mail.xml");
        EmailSenderSMTP.resetProperties();
    }

    @AfterEach
    void stop() {
        smtp.stop();
        mailXml.delete();
        EmailSenderSMTP.resetProperties();
    }

    @Test
    void mailIsSentOverSmtp() throws Exception {
        Properties mail = new Properties();
        mail.setProperty("mail.smtp.host", "127.0.0.1");
        mail.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
        try (OutputStream out = new FileOutputStream(mailXml)) {
            mail.storeToXML(out, null);
        }
        EmailSender.send(EmailSender.FROM, "user@example.com", "Reset your password", "<b>link</b>", null, "cc@example.com", null);

        MimeMessage[] received = smtp.getReceivedMessages();
        assertEquals(2, received.length);
        assertEquals("Reset your password", received[0].getSubject());
        assertTrue(GreenMailUtil.getBody(received[0]).contains("<b>link</b>"));
    }

    @Test
    void withoutMailXmlNothingIsSent() {
        assertThrows(IllegalStateException.class,
                () -> EmailSender.send(EmailSender.FROM, "user@example.com", "s", "b"));
        assertEquals(0, smtp.getReceivedMessages().length);
    }
}
