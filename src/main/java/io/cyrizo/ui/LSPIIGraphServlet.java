/*
 * Serves PII chart data as JSON. GET and POST both go to doProcess, which finds a CyriZo in the
 * HTTP session under a key built from the "ts" and fileName request parameters, passes it to
 * LogRenderServlet.processPIIData and writes the result inside a Response with a status flag.
 * Missing data and exceptions each produce status false with a fixed user message.
 */
package io.cyrizo.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.entity.Response;
import com.renvalor.ycrash.orchestrator.ReportBuilder;

import io.cyrizo.entity.CyriZo;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Render PII Graph
 */
public class LSPIIGraphServlet extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(LSPIIGraphServlet.class);
    public static final String FILE_NAME = "fileName";
    public static final String ERROR_SESSION_EXPIRED_OR_NO_LOG_DATA = "Your session has expired or no log data is available. Please try uploading the log file again.";
    public static final String ERROR_LOADING_PII_GRAPH = "We couldn't load the PII chart at the moment. Please try refreshing the page.";

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public static void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        Response res = new Response();
        response.setContentType("application/json; charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();
        try {

            String fileName = request.getParameter(FILE_NAME);
            // The "ts" value and the file name together form the session key, which
            // LSLogTableServlet builds the same way, so both servlets read the same CyriZo.
            String timestamp = request.getParameter("ts");

            // Build session key from timestamp and file name
            String sessionKey = ReportBuilder.buildSessionKey(timestamp, fileName);

            // getSession() creates a session when there is none; a fresh session holds no CyriZo
            // and so takes the null branch below.
            HttpSession session = request.getSession();
            CyriZo cyriZo = (CyriZo) session.getAttribute(sessionKey);
            
            // A missing CyriZo, such as after a new session or an expired one, yields status
            // false with a message, and no results.
            if (cyriZo == null) {
                res.setStatus(Boolean.FALSE);
                res.setMessage(ERROR_SESSION_EXPIRED_OR_NO_LOG_DATA);
                return;
            }
            
            // The JSON result is stored as a string, so Gson emits it as a string field inside the
            // Response rather than as a nested object.
            JSONObject PIIresult = LogRenderServlet.processPIIData(cyriZo);
      
            // Set success response
            res.setStatus(Boolean.TRUE);
            res.setResults(PIIresult.toString());
            
        } catch (Exception e) {
            // Only the exception message is logged, and the client gets a fixed text instead of
            // the exception details.
            s_logger.error("Error while loading PII graph data: " + e.getMessage());
            res.setStatus(Boolean.FALSE);
            res.setMessage(ERROR_LOADING_PII_GRAPH);
        } finally {
            // This runs after the early return as well, so the status-false reply is still
            // written.
            out.print(gson.toJson(res));
            out.flush();
        }
    }
}
