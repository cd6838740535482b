/*
 * Accepts a multipart GC log upload, saves the first part that carries a file name to a generated
 * path, reads its lines, and forwards to the progress page with the path, original name and lines
 * in the HTTP session. The file is archived in a finally block whether or not reading worked, and
 * the archived path is what goes into the session. A request with no file part is forwarded back
 * to the index page with ErrorCode.NO_GC. An upload the container rejects for size puts
 * FILE_SIZE_EXCEED_LIMIT in the session and raises a ServletException.
 */
package com.renvalor.diamondgc.ui;

import com.renvalor.framework.servlet.UsageStatsLogger;
import com.renvalor.util.App;
import com.renvalor.util.ErrorCode;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@MultipartConfig
public class DiamondGCUploadServlet extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(DiamondGCUploadServlet.class);
    public static final String FILE_SIZE_EXCEED_LIMIT = "GC log file size exceed the limit 1 GB. Buy our 'Enterprise Edition' and enjoy unlimited file size upload feature.";

    public static final String HS_ERR_ANALYSIS_RESULT = "hsErrPidAnalysisResult";
    public static final String DIAMOND_GC_ANALYSIS_RESULT = "diamondGCAnalysisResult";

    /**
     * doPost writes FILE_PATH, ORIGINAL_FILE_NAME and GC_LINES into the session before forwarding
     * to the progress page.
     */
    public static final String FILE_PATH = "filePath";
    public static final String ORIGINAL_FILE_NAME = "originalFileName";
    public static final String GC_LINES = "gcLines";

    /**
     * Takes the file name from a header such as form-data; name="f"; filename="gc.log". The
     * segment filename="gc.log" is cut from two characters past '=' to one before its end, which
     * drops both quotes and gives gc.log. Parts without a filename entry, such as plain form
     * fields, return an empty string.
     */
    private String extractFileName(Part part) {
        String contentDisp = part.getHeader("content-disposition");
        String[] items = contentDisp.split(";");
        for (String s : items) {
            if (s.trim().startsWith("filename")) {
                return s.substring(s.indexOf("=") + 2, s.length() - 1);
            }
        }
        return "";
    }


    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        try {
            UserErrorUtil.clearSessionError(request);
            List<String> gcLines = new ArrayList<>();

            response.setContentType("text/html");
            String filePath = null;
            String originalFilePath = null;
            boolean isFilePassed = Boolean.FALSE;
            // Only the first part with a file name is processed; the break after it ignores any
            // later files.
            for (Part part : request.getParts()) {
                originalFilePath = extractFileName(part);

                if (StringUtil.isValid(originalFilePath)) {
                    try {
                        UsageStatsLogger.logFileUploadStart("GC log", originalFilePath);
                        isFilePassed = Boolean.TRUE;
                        //remember the path
                        filePath = FileUtil.generateFilePath(originalFilePath);
                        part.write(filePath);
                        gcLines = FileUtil.readFileContents(filePath);
                    } catch (Exception e) {
                        UsageStatsLogger.logFileUploadFail(originalFilePath);
                        UserErrorUtil.routeToErrorPage(e.getMessage(), getServletContext(), request, response, App.GC_EASY);
                        return;
                    } finally {
                        // Runs on success and on failure; the archived path replaces filePath, and
                        // that path is what the session later receives.
                        filePath = FileUtil.archiveFile(filePath);
                    }
                    break;
                }
            }

            if (!isFilePassed) {
                getServletConfig().getServletContext().getRequestDispatcher("/gc-index.jsp?err=" + ErrorCode.NO_GC + "&tool=d").forward(request, response);
                return;
            }

            // getSession(true) creates a session if none exists, so the two getSession() calls
            // that follow find it.
            request.getSession(Boolean.TRUE).setAttribute(FILE_PATH, filePath);
            request.getSession().setAttribute(ORIGINAL_FILE_NAME, FileUtil.extractFileName(originalFilePath));
            request.getSession().setAttribute(GC_LINES, gcLines);

            getServletConfig().getServletContext().getRequestDispatcher("/gc-easy-progress.jsp").forward(request, response);
        } catch (IllegalStateException e) {
            // getParts throws IllegalStateException when an upload goes over the container's
            // multipart size limit; a message containing "exceeds " is taken as that case.
            if (e.getMessage().contains("exceeds ")) {
                request.getSession().setAttribute("error", FILE_SIZE_EXCEED_LIMIT);
                throw new ServletException(FILE_SIZE_EXCEED_LIMIT);
            }
        }
    }
}
