/*
 * Handles a multipart upload of thread dump files: it saves each file-bearing part to an archive
 * path, reads its lines, and hands the results to a progress page through the session. The session
 * is cleared first. readLocalFTContents then fills three lists in step (contents, saved paths,
 * original names), and they are stored under FILE_PATHS, ORIGINAL_FILE_NAMES and
 * THREAD_DUMPS_CONTENT before the forward. A compressed file with several entries adds one content
 * list and one name per entry but only one path. Any exception while saving or reading sends the
 * user to the error page.
 */
package com.renvalor.fastthread.ui;

import com.renvalor.fastthread.util.ThreadUtil;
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
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@MultipartConfig
public class FastThreadUploadServlet extends HttpServlet {
    private static final Logger s_logger  = LogManager.getLogger(FastThreadUploadServlet.class);

    public static final String FAST_THREAD_ANALYSIS_RESULT = "fastThreadAnalysisResult";
    public static final String COMPARATIVE_ANALYSIS_RESULT = "ComparativeAnalysisResult";
    public static final String THREAD_DUMP_ID = "dumpId";
    public static final String THREAD_ID = "tId";
    public static final String TYPE = "type";
    public static final String ERROR = "error";
    public static final String TRACE_ID = "traceId";
    public static final String THREAD_REPORT_URL = "/ft-thread-report.jsp?";
    public static final String THREAD_REPORT_URL_1 = "/ft-thread-report.jsp?"+THREAD_DUMP_ID+"=1";
    public static final String THREAD_REPORT_MULTI_URL = "/ft-thread-report-multi.jsp";

    public static final String FILE_PATHS = "filePaths";
    public static final String ORIGINAL_FILE_NAMES = "originalFileNames";
    public static final String THREAD_DUMPS_CONTENT ="threadDumpsContent";

    /**
     * Takes the filename attribute from the content-disposition header. For the item `
     * filename="a.txt"`, indexOf("=") + 2 skips the equals sign and the opening quote, and length
     * - 1 drops the closing quote, giving a.txt. Parts with no filename, such as form fields,
     * return "" and are skipped by the caller.
     */
    private String extractFileName(Part part){
        String contentDisp = part.getHeader("content-disposition");
        String[] items = contentDisp.split(";");
        for (String item : items) {
            s_logger.info("content-disposition: " + item);
            if (item.trim().startsWith("filename")) {
                return item.substring(item.indexOf("=") + 2, item.length() - 1);
            }
        }
        return "";
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        // Creates the session if none exists, so the clear and the later attributes always have a
        // session to act on.
        HttpSession session = request.getSession(Boolean.TRUE);
        ThreadUtil.clearSession(session, request);

        List<List<String>> threadDumpsContent = new ArrayList<>();
        List<String> fileNames = new ArrayList<>();
        List<String> filePaths = new ArrayList<>();
        // Declared outside the loop so the catch block can log the name of the last part being
        // processed.
        String fileName = null;
        response.setContentType("text/html");

        boolean isFilePassed = Boolean.FALSE;
        try {
            for (Part part : request.getParts()) {
                fileName = extractFileName(part);

                if (StringUtil.isValid(fileName)) {
                    UsageStatsLogger.logFileUploadStart("thread dump", fileName);
                    isFilePassed = Boolean.TRUE;

                    // Store the file locally and read contents
                    String filePath = FileUtil.generateArchivedFilePath(fileName);
                    part.write(filePath);
                    s_logger.info("Contents has been written to: " + filePath);
                    // Reading happens right after each write, so contents accumulate across parts
                    // in upload order.
                    readLocalFTContents(filePath, fileName, threadDumpsContent, filePaths, fileNames);
                }
            }
        } catch (Exception e) {
            // Any failure, including one from getParts or part.write, aborts the whole upload;
            // contents gathered from earlier parts are dropped.
            UsageStatsLogger.logFileUploadFail(fileName);
            UserErrorUtil.routeToErrorPage(e.getMessage(), getServletContext(), request,
                    response, App.FAST_THREAD);
            return;
        }

        // Fires when no part produced content, including when every file read failed or returned
        // null.
        if (threadDumpsContent == null || threadDumpsContent.size() == 0) {
            UserErrorUtil.routeToErrorPage("Unable to read the file, check whether contents in the file are valid",
                    getServletContext(), request,
                    response, App.FAST_THREAD);
            return;
        }

        if (!isFilePassed) {
            getServletConfig().getServletContext()
                    .getRequestDispatcher("/ft-index.jsp?err=" + ErrorCode.NO_THREADDUMP + "&tool=te")
                    .forward(request, response);
            return;
        } else {
            // The lists are stored as the same objects filled above, and the progress page picks
            // them up from the session.
            request.getSession(Boolean.TRUE).setAttribute(FILE_PATHS, filePaths);
            request.getSession().setAttribute(ORIGINAL_FILE_NAMES, fileNames);
            request.getSession().setAttribute(THREAD_DUMPS_CONTENT, threadDumpsContent);
            getServletConfig().getServletContext().getRequestDispatcher("/ft-progress.jsp").forward(request, response);
            return;
        }
    }

    /**
     * Appends to the caller's lists and returns nothing; a file whose content comes back null adds
     * nothing to any list.
     */
    public static void readLocalFTContents(String filePath, String fileName, List<List<String>> threadDumpsContent,
                                           List<String> filePaths, List<String> fileNames) {
        if (FileUtil.isCompressedFileWithMultipleEntries(filePath)) {
            List<List<String>> allEntriesContent = FileUtil.readCompressedFileWithMultipleEntries(filePath);
            if (allEntriesContent != null) {
                threadDumpsContent.addAll(allEntriesContent);
                filePaths.add(filePath);
                // Repeat the file name for all entries
                for (List<String> list : allEntriesContent) {
                    fileNames.add(fileName);
                }
            }
        } else {
            try {
                List<String> content = FileUtil.readFileContents(filePath);
                if (content != null) {
                    threadDumpsContent.add(content);
                    filePaths.add(filePath);
                    fileNames.add(fileName);
                }
            } catch (IllegalStateException e) {
                // IllegalStateException is rethrown so that it reaches doPost's catch and the
                // error page; any other exception is logged and only this file is skipped.
                throw e;
            } catch (Exception e) {
                // log the failure and skip this file
                s_logger.info("Failed to read: " + filePath);
            }
        }
    }
}
