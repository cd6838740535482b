/*
 * Runs one whole follow-up mail run against a real MySQL/MariaDB database and a loopback GreenMail
 * SMTP server. Setup starts the server and points EmailSenderSMTP at it. The test then inserts a
 * user and two of that user's reports, runs the MIN_10 sequence and reads back both the received
 * mails and the row written to fm. Teardown restores the sender's settings and stops the server.
 */
package com.renvalor.framework.fm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.fm.entity.FMEmailSequence;
import com.renvalor.framework.notification.EmailSenderSMTP;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * One run of the GC follow-up mail job: the reports uploaded in the window are read from MySQL,
 * the high-priority one of each user is mailed (GreenMail on loopback) and the mail logged in fm.
 * The job's data lives in MySQL/MariaDB: the test runs when -DJDBC_URL names one.
 */
class FollowUpMailJobTest {

    /**
     * Stays null when the database assumption skips setup, which is why teardown checks it.
     */
    private GreenMail greenMail;

    @BeforeEach
    void startMailServer() {
        // Aborts the test as skipped, not failed, before any server is made, so without -DJDBC_URL
        // there is nothing to stop.
        assumeTrue(System.getProperty("JDBC_URL") != null, "no MySQL/MariaDB named by -DJDBC_URL");
        // Port 0 lets the server take any free port; the real port is read back after start.
        greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        Properties mail = new Properties();
        mail.put("mail.smtp.host", "127.0.0.1");
        mail.put("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
        // A static field, so every mail sent in this JVM goes to GreenMail until teardown resets
        // it.
        EmailSenderSMTP.s_properties = mail;
    }

    @AfterEach
    void stopMailServer() {
        // Null only when setup was skipped by the assumption, and then there is neither a server
        // to stop nor properties to reset.
        if (greenMail != null) {
            EmailSenderSMTP.resetProperties();
            greenMail.stop();
        }
    }

    /**
     * Writes one gc_report row with type WEB and status GOOD, the path being a date folder plus
     * the name; problems is stored exactly as given.
     */
    static void report(int userId, String fileName, String problems) throws Exception {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement("INSERT INTO gc_report (user_id, o_file_name, file_path,"
                     + " report_type, status, problems) VALUES (?, ?, ?, 'WEB', 'GOOD', ?)")) {
            statement.setInt(1, userId);
            statement.setString(2, fileName);
            statement.setString(3, "2026/12/14/" + fileName);
            statement.setString(4, problems);
            statement.executeUpdate();
        }
    }

    @Test
    void theHighPriorityReportOfTheWindowIsMailedAndLogged() throws Exception {
        User user = new User();
        user.setName("Lee");
        // The random eight-character suffix gives each run a new address, so selectByEmail and the
        // received-mail lookup see only this run's user.
        user.setEmail("lee." + UUID.randomUUID().toString().substring(0, 8) + "@shop.example");
        user.setUserType(UserType.BASIC);
        UserDAO dao = new UserDAO();
        dao.insert(user);
        // The id is read back by email rather than taken from the entity after insert.
        int userId = dao.selectByEmail(user.getEmail()).getUserId();
        report(userId, "quiet.log", "Something Unknown");
        // The run below is given now+15 so that its window, which ends ten minutes before that
        // time, spans the moment these rows are written; busy.log, which lists Memory Leak, is the
        // report expected to be mailed.
        report(userId, "busy.log", "Long GC Pause, Memory Leak");

        // the 10-minute mail covers the reports of the ten minutes that ended ten minutes ago
        new FMGCManager().runSequence(FMEmailSequence.MIN_10, LocalDateTime.now().plusMinutes(15));

        List<MimeMessage> toUser = Arrays.asList(greenMail.getReceivedMessagesForDomain(user.getEmail()));
        // one mail: the user's copy and the BCC copy
        assertEquals(2, toUser.size());
        // The subject naming Memory Leak shows the mail was built from busy.log rather than from
        // quiet.log.
        assertTrue(toUser.get(0).getSubject().contains("Memory Leak"), toUser.get(0).getSubject());

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement("SELECT email_type, file_name, app FROM fm WHERE user_id = ?")) {
            statement.setInt(1, userId);
            try (ResultSet rs = statement.executeQuery()) {
                // At least one log row must exist; only the first one is checked.
                assertTrue(rs.next());
                // The logged type joins the FMType and sequence names with a space.
                assertEquals("REPORT_TIPS MIN_10", rs.getString(1));
                assertEquals("busy.log", rs.getString(2));
            }
        }
    }
}
