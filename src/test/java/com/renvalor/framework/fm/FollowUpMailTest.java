/*
 * Checks follow-up mail behaviour against a GreenMail SMTP server that each test starts on a free
 * loopback port. It covers how reports are chosen per user, how EmailerTask.sendEmail treats the
 * unsubscribed case and the silent-mode redirect, and what EmailerTask.call returns after a send
 * that succeeds or fails. Every send reaches that server only because startMailServer puts its
 * address into the static EmailSenderSMTP.s_properties. stopMailServer then resets those
 * properties and the silent-mode address, so no test leaks them into another.
 */
package com.renvalor.framework.fm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.renvalor.entity.Pair;
import com.renvalor.entity.UserType;
import com.renvalor.framework.entity.UserReportDetail;
import com.renvalor.framework.fm.entity.EmailStatus;
import com.renvalor.framework.fm.entity.FMEmailSequence;
import com.renvalor.framework.fm.entity.FMType;
import com.renvalor.framework.notification.EmailSenderSMTP;
import com.renvalor.util.App;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Follow-up mails of the GC app: the report chosen for each user and the mail sent about it over
 * SMTP (GreenMail on loopback); a whole run: FollowUpMailJobTest.
 */
class FollowUpMailTest {

    /**
     * Replaced before each test, so messages received in one test never count in another.
     */
    private GreenMail greenMail;

    @BeforeEach
    void startMailServer() {
        // Port 0 lets the system pick a free port, so the real port can only be read from
        // getSmtp() after start().
        greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        Properties mail = new Properties();
        mail.put("mail.smtp.host", "127.0.0.1");
        mail.put("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
        // A static field, so every sender in the JVM uses this server until resetProperties runs
        // after the test.
        EmailSenderSMTP.s_properties = mail;
    }

    @AfterEach
    void stopMailServer() {
        EmailSenderSMTP.resetProperties();
        // The silent-mode address is static too; it is cleared here so it cannot redirect mail in
        // the next test.
        FMManager.fmSilentModeEmail = null;
        greenMail.stop();
    }

    /**
     * Builds a subscribed report filed under a fixed date folder; a null problems value stands for
     * a report in which nothing was found.
     */
    static UserReportDetail report(int userId, String email, String fileName, String problems) {
        UserReportDetail report = new UserReportDetail();
        report.setUserId(userId);
        report.setEmail(email);
        report.setName("");
        report.setFileName(fileName);
        report.setFilePath("2026/12/14/" + fileName);
        report.setProblems(problems);
        report.setFmSubscribe(true);
        return report;
    }

    @Test
    void reportsWithoutProblemsAreNoCandidates() {
        Map<Integer, List<UserReportDetail>> byUser = new LinkedHashMap<>();
        byUser.put(1, Arrays.asList(report(1, "a@x.example", "a.log", null)));
        byUser.put(2, Arrays.asList(report(2, "b@x.example", "b.log", "Poor Throughput")));

        // The assertions show user 1's report, which has no problems, lands in neither list of its
        // Pair, while user 2's report lands in el0.
        Map<Integer, Pair<List<UserReportDetail>, List<UserReportDetail>>> chosen = new FMGCManager().classifyReports(byUser);
        assertTrue(chosen.get(1).el0.isEmpty());
        assertTrue(chosen.get(1).el1.isEmpty());
        assertEquals(1, chosen.get(2).el0.size());
    }

    @Test
    void unsubscribedUsersGetNoMailAndSilentModeRedirectsIt() throws Exception {
        // With the last argument false, sendEmail still answers true, yet no message reaches the
        // server.
        assertTrue(EmailerTask.sendEmail("ann@shop.example", "body", "subject", false));
        assertEquals(0, greenMail.getReceivedMessages().length);

        // Two comma-separated addresses with a space between them give two copies, neither sent to
        // the real recipient. Each body starts with the real address, two line breaks, then the
        // original body.
        FMManager.fmSilentModeEmail = "qa1@vendor.example, qa2@vendor.example";
        assertTrue(EmailerTask.sendEmail("ann@shop.example", "body", "subject", true));
        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(2, received.length);
        for (MimeMessage message : received) {
            String to = message.getRecipients(Message.RecipientType.TO)[0].toString();
            assertFalse(to.contains("ann@"));
            assertTrue(String.valueOf(message.getContent()).startsWith("ann@shop.example<br/><br/>body"));
        }
    }

    @Test
    void aSubscribedUserIsNotReportedUnsubscribed() {
        // call() runs in this thread, so the mail has gone through GreenMail before the result is
        // checked.
        EmailerTaskResult result = new EmailerTask(8, report(8, "d@x.example", "d.log", "Long GC Pause"),
                FMEmailSequence.DAY_1, UserType.BASIC, App.GC_EASY, FMType.REPORT_TIPS, new ArrayList<>()).call();
        assertTrue(result.isSuccess());
        assertFalse(result.isUnsubscribed());
    }

    @Test
    void aFailedSendIsNotLogged() {
        // With the server down the SMTP connection fails; the status list passed in must stay
        // empty and the result must report failure.
        greenMail.stop();
        List<EmailStatus> statuses = new ArrayList<>();
        EmailerTaskResult result = new EmailerTask(9, report(9, "c@x.example", "c.log", "Long GC Pause"),
                FMEmailSequence.DAY_1, UserType.BASIC, App.GC_EASY, FMType.REPORT_TIPS, statuses).call();
        assertTrue(statuses.isEmpty());
        assertFalse(result.isSuccess());
        // Started again so that stopMailServer has a running server to stop.
        greenMail.start();
    }
}
