/*
 * Accepts a question description from the request, stores it for the signed-in user as a content
 * row and then a question row linked by the returned content id, and, outside test mode, emails
 * the asker and a fixed instructor address. doProcess always writes a Gson-serialized Response as
 * JSON in its finally block, so even early validation returns send a reply. The static helpers
 * build the HTML email bodies, the subjects and the course page link that both emails point to.
 * buildSubject, buildAnswerThreadSubject and buildAnswerSubject are not called from doProcess.
 */
package com.renvalor.academy.servlet;

import com.google.gson.Gson;
import com.renvalor.academy.dao.AcademyContentDAO;
import com.renvalor.academy.dao.AcademyQuestionDAO;
import com.renvalor.entity.ContentType;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.TextUtil;
import com.renvalor.util.URLBuilder;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AcademyQuestionServlet extends HttpServlet {

    protected static final Logger s_logger = LogManager.getLogger(AcademyQuestionServlet.class);
    /**
     * Request parameter name that carries the question text.
     */
    public static final String QUESTION_DESC = "questionDescription";
    public static final String SUCCESS_MSG = "Question posted successfully";
    public static final String VALIDATION_MSG = "Please enter description";
    /**
     * Recipient of the second notification email sent by doProcess.
     */
    public static final String RAM_EMAIL = "instructor@academy.example";

    /**
     * GET and POST are handled identically by doProcess.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // The stream is obtained before the try so the finally block can always write the JSON
        // reply.
        ServletOutputStream output = response.getOutputStream();
        response.setContentType("application/json");
        Gson gson = new Gson();
        Response res = new Response();

        try {

            String description = request.getParameter(QUESTION_DESC);

            // When StringUtil.isValid rejects the description, the return still runs the finally
            // block, so the client receives status false with VALIDATION_MSG.
            if (!StringUtil.isValid(description)) {
                res.setStatus(Boolean.FALSE);
                res.setMessage(VALIDATION_MSG);
                return;
            }
            // The signed-in user is read from the session attribute "user"; getSession() creates a
            // session if none exists, so a missing login shows up as a null attribute rather than
            // a null session.
            User user = (User)request.getSession().getAttribute("user");

            if(user == null) {
                s_logger.info("User doesn't exist in session.");
                res.setStatus(false);
                res.setMessage("Sorry! Session Expired. Please signin to post the question.");
                return;
            }

            AcademyContentDAO dao = new AcademyContentDAO();
            // The content row is written first because its returned id is what the question row
            // links to.
            int contentId = dao.insert(user.getUserId(), ContentType.QUESTION.toString(), description);

            AcademyQuestionDAO questionDAO = new AcademyQuestionDAO();
            questionDAO.insert(user.getUserId(), contentId);

            // Emails are skipped when TContext.isTest() is true, so tests exercise the database
            // path without sending mail.
            if(!TContext.isTest()){
                String url = buildCoursePageUrl(request);
                // Tags are stripped with a simple regex before trimming, e.g. "<p>Why GC?</p>"
                // becomes "Why GC?"; the body excerpt is passed a length of 250 and the subject
                // title a length of 150.
                String descriptionTrimmed = TextUtil.trimStr(description.replaceAll("<[^>]*>", ""), 250, false);
                String questionTitleTrimmed = TextUtil.trimStr(description.replaceAll("<[^>]*>", ""), 150, false);
                String customerEmailSubject = "JVM training discussion: Your question is live!";
                String customerEmailBody = buildCustomerEmailBody(getUserName(user), url, descriptionTrimmed);
                // buildQuestionSubject ignores the post type argument, so the subject is always
                // "New ACQ - " followed by the trimmed title.
                String InstructorEmailSubject =  buildQuestionSubject(ContentType.QUESTION.toString().toLowerCase(), questionTitleTrimmed);
                String renvalorEmailBody = buildInstructorEmailBody(user.getEmail(), url, descriptionTrimmed);
                // The asker is mailed first; if that send throws, the instructor mail is not sent
                // and the catch reports failure although the question rows are already stored.
                EmailSender.send(EmailSender.FROM, user.getEmail(), customerEmailSubject, customerEmailBody, null, null, null);
                EmailSender.send(EmailSender.FROM, RAM_EMAIL, InstructorEmailSubject, renvalorEmailBody, null, null, null);
            }
            res.setStatus(Boolean.TRUE);
            res.setMessage(SUCCESS_MSG);

        } catch (Exception e) {
            s_logger.error("Failed to post question - " + ExceptionUtil.getDetails(e));
            res.setStatus(Boolean.FALSE);
            // The client receives the exception's own message as the failure text.
            res.setMessage(e.getMessage());
        } finally {
            output.print(gson.toJson(res));
            output.flush();
        }
    }

    /**
     * Builds the HTML confirmation for the asker; name, description and URL are concatenated as
     * given, so the caller passes already tag-stripped text.
     */
    public static String buildCustomerEmailBody(String name, String questionPageURL, String description){
        StringBuilder body = new StringBuilder();
        body.append("Hello ").append(name).append("! <br/><br/>").append("Your question has been posted successfully.").append("<br/><br/>")
                .append("<b>Description: </b>").append(description).append("<br/><br/>")
                .append("Our instructor will review your question and answer it as soon as possible. You can track the progress here.").append("<br/><br/>")
                .append("<a href=" + questionPageURL + " target=\"_blank\">Track your question</a>")
                .append("<br/><br/>").append(EmailSender.buildEmailSignature("Academy Team"));
        return body.toString();
    }

    /**
     * Builds the HTML notice for the instructor, showing the question excerpt, the asker's email
     * as the poster and a link to the course page.
     */
    public static String buildInstructorEmailBody(String emailId, String questionURL, String description){
        StringBuilder body = new StringBuilder();
        body.append("Hi Alex!").append("<br/><br/>").append("A new question has been posted on the Academy discussion. Here are the details:").append("<br/><br/>")
                .append("<b>Question: </b>").append(description).append("<br/><br/>").append("<b>Posted by: </b>").append(emailId).append("<br/><br/>")
                .append("<a href=" + questionURL + " target=\"_blank\">Checkout the question</a>").append("<br/><br/>").append(EmailSender.buildEmailSignature("Academy Team"));
        return body.toString();
    }

    /**
     * Resolves a display name: the user's name when valid, else one derived from the email by
     * TextUtil.getNameFromEmail, else an empty string; a null user or any exception also gives an
     * empty string, so email building never fails on this step.
     */
    public static String getUserName(User loggedInUser){
        try {
            if (loggedInUser == null) {
                return "";
            }
            if (StringUtil.isValid(loggedInUser.getName())) {
                return loggedInUser.getName();
            } else if (StringUtil.isValid(loggedInUser.getEmail())) {
                return TextUtil.getNameFromEmail(loggedInUser.getEmail());
            }
            return "";
        }
        catch(Exception e){
            s_logger.error("Failed to extract logged in user name from email - " + ExceptionUtil.getDetails(e));
        }
        return "";
    }

    /**
     * postType is unused; the try/catch only logs, so a failure returns whatever had been appended
     * so far.
     */
    public static String buildQuestionSubject(String postType, String questionTitleTrimmed){
        StringBuilder subjectBuilder = new StringBuilder();
        try{
            subjectBuilder.append("New ACQ").append(" - ").append(questionTitleTrimmed);
        }
        catch (Exception e){
            s_logger.error("Failed to build email subject - " + ExceptionUtil.getDetails(e));
        }
        return subjectBuilder.toString();
    }

    /**
     * Generic subject, e.g. postType "question" and title "Heap sizing" give "New question posted
     * - Heap sizing".
     */
    public static String buildSubject(String postType, String questionTitleTrimmed){
        StringBuilder subjectBuilder = new StringBuilder();
        try{
            subjectBuilder.append("New ").append(postType).append(" posted").append(" - ").append(questionTitleTrimmed);
        }
        catch (Exception e){
            s_logger.error("Failed to build email subject - " + ExceptionUtil.getDetails(e));
        }
        return subjectBuilder.toString();
    }

    /**
     * Subject for answer-thread updates; postType is unused and only the title varies.
     */
    public static String buildAnswerThreadSubject(String postType, String questionTitleTrimmed){
        StringBuilder subjectBuilder = new StringBuilder();
        try{
            subjectBuilder.append("Q&A update: New answer updated").append(" - ").append(questionTitleTrimmed);
        }
        catch (Exception e){
            s_logger.error("Failed to build answer thread email subject - " + ExceptionUtil.getDetails(e));
        }
        return subjectBuilder.toString();
    }

    /**
     * Returns a fixed subject line for answered-question emails.
     */
    public static String buildAnswerSubject(){
        StringBuilder subjectBuilder = new StringBuilder();
        try{
            subjectBuilder.append("JVM training discussion: Your question has been answered!");
        }
        catch (Exception e){
            s_logger.error("Failed to build email subject - " + ExceptionUtil.getDetails(e));
        }
        return subjectBuilder.toString();
    }

    /**
     * Link used in both emails: URLBuilder.urlPrefix(request) followed by
     * "/ac-course-java-performance.jsp", logged before returning; it points at the course page,
     * not at the individual question.
     */
    public static String buildCoursePageUrl(HttpServletRequest request){
        StringBuilder builder = new StringBuilder();
        builder.append(URLBuilder.urlPrefix(request)).append("/").append("ac-course-java-performance.jsp");
        s_logger.info("course page URL - " + builder.toString());
        return builder.toString();
    }
}
