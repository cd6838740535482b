/*
 * Updates or deletes academy questions and answers by content id, chosen by the "type" request
 * parameter ("update" or "delete"). doProcess dispatches to edit or delete, which fill the shared
 * Response, and its finally block always writes that Response as JSON. Deleting a question removes
 * its answers, then the question row, then the content row; deleting an answer removes the answer
 * row for the content id and then the content row. deleteQuestion and deleteAnswer log their own
 * exceptions instead of rethrowing them.
 */
package com.renvalor.academy.servlet;

import com.google.gson.Gson;
import com.renvalor.academy.dao.AcademyAnswerDAO;
import com.renvalor.academy.dao.AcademyContentDAO;
import com.renvalor.academy.dao.AcademyQuestionDAO;
import com.renvalor.academy.entity.AcademyAnswerData;
import com.renvalor.entity.ContentType;
import com.renvalor.entity.Response;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EditDeleteContentServlet extends HttpServlet {
    protected static final Logger s_logger = LogManager.getLogger(EditDeleteContentServlet.class);
    /**
     * Request parameter names read by doProcess; the question id is read separately inside
     * deleteQuestion.
     */
    public static final String TYPE = "type";
    public static final String CONTENT_TYPE = "contentType";
    public static final String DESCRIPTION = "description";
    public static final String CONTENT_ID = "contentId";
    /**
     * The failure prefixes end in a space so the lower-cased content type can be appended, e.g.
     * "Sorry! Something went wrong. Failed to update question".
     */
    public static final String FAILED_UPDATE = "Sorry! Something went wrong. Failed to update ";
    public static final String FAILED_DELETE = "Sorry! Something went wrong. Failed to delete ";
    public static final String SUCCESS_UPDATE = "Content Updated Successfully!";
    public static final String SUCCESS_DELETE = "Content deleted Successfully!";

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
        ServletOutputStream output = response.getOutputStream();
        response.setContentType("application/json");
        Gson gson = new Gson();
        Response res = new Response();

        try {
            String contentId = request.getParameter(CONTENT_ID);
            String description = request.getParameter(DESCRIPTION);
            String type = request.getParameter(TYPE);
            String contentType = request.getParameter(CONTENT_TYPE);

            // A String switch matches with equals, so it is case-sensitive; a missing type throws
            // NullPointerException into the catch, and any other value leaves res as it was
            // constructed.
            switch (type){
                case "update":
                    edit(description, contentId, contentType, res);
                    break;
                case "delete":
                    delete(contentId, contentType, res, request);
                    break;
            }

        } catch (Exception e) {
            s_logger.error("Failed to update/delete content - " + ExceptionUtil.getDetails(e));
            res.setStatus(Boolean.FALSE);
            res.setMessage(e.getMessage());
        } finally {
            output.print(gson.toJson(res));
            output.flush();
        }
    }
    /**
     * Updates only the content text by numeric id; contentType is used just in messages. A
     * non-numeric id throws NumberFormatException, which is caught here and reported with its
     * message.
     */
    private static void edit(String description, String contentId, String contentType, Response res){
        try{
            if(!StringUtil.isValid(contentId)){
                res.setStatus(Boolean.FALSE);
                res.setMessage(FAILED_UPDATE + contentType.toLowerCase());
                return;
            }
            AcademyContentDAO acContentDAO = new AcademyContentDAO();
            acContentDAO.updateContent(description, Integer.parseInt(contentId));
            res.setStatus(Boolean.TRUE);
            res.setMessage(SUCCESS_UPDATE);
        } catch (Exception e) {
            s_logger.error("Failed to edit " + contentType + ", contentId - " + contentId + ", due to - " + ExceptionUtil.getDetails(e));
            res.setStatus(Boolean.FALSE);
            res.setMessage(e.getMessage());
        }
    }

    /**
     * Chooses the delete path by case-insensitive match on contentType; a type that is neither
     * question nor answer skips both branches and falls through to the success status.
     */
    private static void delete(String contentId, String contentType, Response res, HttpServletRequest request){
        try{
            if(!StringUtil.isValid(contentId)){
                res.setStatus(Boolean.FALSE);
                res.setMessage(FAILED_DELETE + contentType.toLowerCase());
                return;
            }
            if(ContentType.QUESTION.toString().equalsIgnoreCase(contentType)){
                deleteQuestion(contentId, request, res);
                // deleteQuestion sets status false only when questionId is missing; returning here
                // keeps that failure instead of overwriting it with success.
                if (Boolean.FALSE.equals(res.getStatus())) {
                    return;
                }
            }
            else if(ContentType.ANSWER.toString().equalsIgnoreCase(contentType)){
                deleteAnswer(contentId);
            }
            res.setStatus(Boolean.TRUE);
            res.setMessage(SUCCESS_DELETE);
        } catch (Exception e) {
            s_logger.error("Failed to delete " + contentType + ", contentId - " + contentId + ", due to - " + ExceptionUtil.getDetails(e));
            res.setStatus(Boolean.FALSE);
            res.setMessage(FAILED_DELETE);
        }
    }

    /**
     * Deletes child rows before parents: each answer, then the question, then the content row; the
     * question id comes from its own request parameter, separate from contentId.
     */
    private static void deleteQuestion(String contentId, HttpServletRequest request, Response res){
        try{
            String questionId = request.getParameter("questionId");
            if(questionId == null) {
                s_logger.error("EditDeleteContentServlet#deleteQuestion :: question object is NULL");
                res.setStatus(Boolean.FALSE);
                return;
            }
            // selectAllQuery receives the question id, and each returned answer is then deleted by
            // its answer id.
            List<AcademyAnswerData> answers = new AcademyAnswerDAO().selectAllQuery(Integer.parseInt(questionId));
            for(AcademyAnswerData answerData : answers) {
                new AcademyAnswerDAO().deleteByAnswerId(answerData.getAcAnswerId());
            }
            new AcademyQuestionDAO().deleteByQuestionId(Integer.parseInt(questionId));
            AcademyContentDAO acContentDAO = new AcademyContentDAO();
            acContentDAO.deleteByContentId(Integer.parseInt(contentId));
        }
        catch(Exception e) {
            s_logger.error("Failed to delete question " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Removes the answer row linked to this content id, then the content row itself; exceptions
     * are only logged here, so the caller goes on to set its success status.
     */
    private static void deleteAnswer(String contentId){
        try{
            new AcademyAnswerDAO().deleteByContentId(Integer.parseInt(contentId));
            AcademyContentDAO acContentDAO = new AcademyContentDAO();
            acContentDAO.deleteByContentId(Integer.parseInt(contentId));
        }
        catch(Exception e) {
            s_logger.error("Failed to delete answer " + ExceptionUtil.getDetails(e));
        }
    }
}
