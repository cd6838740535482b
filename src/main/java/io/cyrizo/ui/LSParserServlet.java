/*
 * Handles a GET or POST that names an uploaded log through the "fileName" and "ts" parameters and
 * passes the request and both values to the orchestrator's session-managed analysis. It answers
 * with a JSON-serialized Response whose status and message report the outcome. An exception from
 * the analysis is logged and turned into the fixed error message, so the client gets a well-formed
 * JSON body in either case once the writer is obtained.
 */
package io.cyrizo.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.entity.Response;

import io.cyrizo.CyriZoOrchestrator;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LSParserServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(LSParserServlet.class);
    /**
     * The sibling chart servlets in this package read the same parameter name.
     */
    public static final String FILE_NAME = "fileName";
    public static final String SUCCESS_MESSAGE = "Log parsed successfully.";
    public static final String ERROR_MESSAGE = "We encountered a problem while processing your log file. Please verify the file format and try again.";

    public LSParserServlet() {
    }

    /**
     * GET and POST are handled identically, so the client may call either.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    /**
     * Static, so it needs no servlet instance; a null fileName or ts is passed on to the
     * orchestrator unchecked.
     */
    public static void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        Response res = new Response();
        response.setContentType("application/json; charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();
        try {
            String fileName = request.getParameter(FILE_NAME);
            String timestamp = request.getParameter("ts");
             // The third argument is always passed as null from here.
             CyriZoOrchestrator.analyzeWithSessionManagement(request, fileName, null, timestamp);
           
            res.setStatus(Boolean.TRUE);
            res.setMessage(SUCCESS_MESSAGE);

        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace, and the client sees
            // ERROR_MESSAGE instead of the cause.
            s_logger.error("Error parsing log file: " + e.getMessage());
            res.setStatus(Boolean.FALSE);
            res.setMessage(ERROR_MESSAGE);
        }finally {
            // Runs after both success and a caught exception, so exactly one JSON object is
            // written per request.
            out.print(gson.toJson(res));
            out.flush();
        }
    }
}
