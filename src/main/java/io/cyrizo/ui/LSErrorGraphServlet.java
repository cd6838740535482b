/*
 * Serves, as JSON, the top-error chart data for a log already parsed into the user's session. GET
 * and POST both go through doProcess, which builds a session key from the fileName and ts
 * parameters, reads the CyriZo stored under it, and puts the JSON from
 * CyriZoHTMLBuilder.buildTopErrorJSON into a Response. The Response is always written in the
 * finally block, so a missing session entry or any exception still returns a JSON body with status
 * false and a fixed message.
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
import org.json.JSONArray;

public class LSErrorGraphServlet extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(LSErrorGraphServlet.class);

    /**
     * Request parameter holding the log file name; together with ts it forms the session key.
     */
    public static final String FILE_NAME = "fileName";

    public static final String ERROR_SESSION_EXPIRED_OR_NO_LOG_DATA =
            "Your session has expired or no log data is available. Please try uploading the log file again.";

    public static final String ERROR_LOADING_ERROR_GRAPH =
            "We couldn't load the error chart at the moment. Please try refreshing the page.";

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    /**
     * Content type and encoding are set before getWriter, because the writer takes its character
     * encoding when it is obtained.
     */
    public static void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        Response res = new Response();
        response.setContentType("application/json; charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();

        // The date format applies to any Date fields of the Response when it is serialised.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss:SSS")
                .create();

        try {
            String fileName = request.getParameter(FILE_NAME);
            String timestamp = request.getParameter("ts");
            String sessionKey = ReportBuilder.buildSessionKey(timestamp, fileName);

            HttpSession session = request.getSession();
            // A null here covers both an expired session and a key for which no parsed log was
            // stored.
            CyriZo cyriZo = (CyriZo) session.getAttribute(sessionKey);

            if (cyriZo == null) {
                // SAFE response: no internals exposed to user
                res.setStatus(false);
                res.setMessage(ERROR_SESSION_EXPIRED_OR_NO_LOG_DATA);
                // Returning still runs the finally block, so this error Response is printed to the
                // client.
                return;
            }
            JSONArray topErrorJSON = CyriZoHTMLBuilder.buildTopErrorJSON(cyriZo, cyriZo.getCyriZoView());
            res.setStatus(true);
            // The array is stored as a string, so it reaches the client as a JSON string field
            // inside the Response, to be parsed again there.
            res.setResults(topErrorJSON.toString());

        } catch (Exception e) {
            // SAFE logging: technical details only in logs
            s_logger.error("Error while loading error graph data: " + e.getMessage());

            // SAFE response: generic user message only
            res.setStatus(false);
            res.setMessage(ERROR_LOADING_ERROR_GRAPH);

        } finally {
            out.print(gson.toJson(res));
            out.flush();
        }
    }
}
