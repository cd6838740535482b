/*
 * Sends one follow-up email for one user report as a Callable that an executor can run. call()
 * builds the subject and body through GenEmailFactory for the user type and app, and hands them to
 * sendEmail. On success it appends an EmailStatus to a list supplied by the caller. Every path
 * returns an EmailerTaskResult instead of throwing. In every result built here lowPriority is
 * false and unsubscribed is the negation of the report's fm_subscribe flag.
 */
package com.renvalor.framework.fm;

import com.renvalor.entity.Pair;
import com.renvalor.entity.UserType;
import com.renvalor.framework.entity.UserReportDetail;
import com.renvalor.framework.fm.entity.EmailStatus;
import com.renvalor.framework.fm.entity.FMEmailSequence;
import com.renvalor.framework.fm.entity.FMType;
import com.renvalor.framework.fm.genemail.GenEmail;
import com.renvalor.framework.fm.genemail.GenEmailFactory;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.List;
import java.util.concurrent.Callable;

public class EmailerTask implements Callable<EmailerTaskResult> {

    private final int userId;
    private final UserReportDetail userReport;
    private final FMEmailSequence emailSequence;
    private final UserType userType;
    private final App app;
    private final FMType fmType;
    /**
     * Owned by the caller; call() only appends to it, one entry per send that reports success.
     */
    private List<EmailStatus> emailStatuses;

    public static final String EMAIL_FROM_ADDRESS = " Support Team<support@mailer.example>";
    public static final String BCC_EMAIL = "bcc@mailer.example";

    public EmailerTask(int userId, UserReportDetail userReport, FMEmailSequence emailSequence, UserType userType, App app,
                       FMType fmType, List<EmailStatus> emailStatuses) {
        this.userId = userId;
        this.userReport = userReport;
        this.emailSequence = emailSequence;
        this.userType = userType;
        this.app = app;
        this.fmType = fmType;
        this.emailStatuses = emailStatuses;
    }

    @Override
    public EmailerTaskResult call() {
        String to = userReport.getEmail();
        try {
            String problems = userReport.getProblems();
            String fileName = userReport.getFileName();
            String filePath = userReport.getFilePath();

            GenEmail genEmail = GenEmailFactory.generateEmailContent(userType, app);
            // el0 is the subject and el1 the body, as the sendEmail call below shows; a null pair
            // means no content could be built for this report.
            Pair<String, String> subContentPair = genEmail.content(userReport, emailSequence, fmType);

            if (subContentPair == null) {
                FMManager.s_logger.info("Failed to generate follow-up email content for: " + to);
                // No send is attempted, so success is false, but the problems, file name and path
                // are still handed back.
                return new EmailerTaskResult(to, false, false, problems, !userReport.isFmSubscribe(), fileName, filePath);
            }

            // The argument order is body (el1) before subject (el0), matching sendEmail's (to,
            // content, subject, isFmSubscribe) signature.
            boolean success = sendEmail(to, subContentPair.el1, subContentPair.el0, userReport.isFmSubscribe());
            // Also true for an unsubscribed user, because sendEmail returns true without sending;
            // a status entry is then still recorded.
            if (success) {
                long ts3 = System.currentTimeMillis();
                String emailType = fmType.toString() + " " + emailSequence.toString();
                // The stored content is the body, el1, not the subject.
                emailStatuses.add(new EmailStatus(userId, emailType, subContentPair.el1, fileName, userReport.getProblems(), app.toString()));
                // The elapsed time measured here covers only the list add above.
                FMManager.s_logger.info("FMTimer: FMDAO#logEmailStatus() method completed!: " + (System.currentTimeMillis() - ts3) + "(ms)");
            }
            return new EmailerTaskResult(to, success, false, problems, !userReport.isFmSubscribe(), fileName, filePath);
        } catch (Exception e) {
            FMManager.s_logger.error("Failed to send email: " + ExceptionUtil.getDetails(e));
            // After any exception the problems, file name and path become empty strings, so the
            // result keeps only the recipient and the subscription flag.
            return new EmailerTaskResult(to, false, false, "", !userReport.isFmSubscribe(), "", "");
        }
    }

    /**
     * Returns false only when EmailSender.send throws; when isFmSubscribe is false nothing is sent
     * and the result is still true. The log line is written before any send happens.
     */
    public static boolean sendEmail(String to, String content, String subject, boolean isFmSubscribe) {
        try {
            FMManager.s_logger.info("Sent email for: " + to + ", subject: " + subject);
            if (isFmSubscribe) {
                // In silent mode, mails go to the configured addresses instead of the recipient
                if (StringUtil.isValid(FMManager.fmSilentModeEmail)) {
                    // A value holding two comma-separated entries yields two sends, each address
                    // trimmed, and each copy carries the real recipient in front of the body.
                    String[] emails = FMManager.fmSilentModeEmail.split(",");
                    for (String email : emails) {
                        email = email.trim();
                        // If one send throws, the remaining addresses are skipped and the method
                        // returns false.
                        EmailSender.send(EMAIL_FROM_ADDRESS, email, subject, to + "<br/><br/>" + content, null, null, null);
                    }
                } else {
                    // Normal path: the recipient gets the mail directly, with the fixed BCC
                    // address copied.
                    EmailSender.send(EMAIL_FROM_ADDRESS, to, subject, content, null, null, BCC_EMAIL);
                }
            }
            return true;
        } catch (Exception e) {
            FMManager.s_logger.error("Failed to send email to " + to + ": " + e.getMessage());
            return false;
        }
    }
}
