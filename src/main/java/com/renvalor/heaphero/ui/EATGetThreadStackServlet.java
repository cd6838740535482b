/*
 * Serves JSON for a thread view of a heap snapshot: the stack frames of one thread, or that
 * thread's own details. doProcess base64-decodes the type parameter into a ServletPath, resolves
 * the heap dump and progress file paths from the session's hhStoragePath attribute through
 * HDGetReportDataServlet, takes the snapshot from HeapSnapshotCache and hands off to
 * getThreadStacktrace or getThreadById. Both helpers rebuild a missing snapshot, read the thread
 * id from objId and build the PaginationResponse, turning any failure into an AnalysisException
 * with a fixed message. The finally block in doProcess writes the JSON on every path.
 */
package com.renvalor.heaphero.ui;

import com.eat.api.HDAnalyzer;
import com.eat.api.HDAnalyzerImpl;
import com.eat.exception.AnalysisException;
import com.eat.model.common.Response;
import com.eat.model.thread.StackTraceFrame;
import com.eat.util.HeapSnapshotCache;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.common.pagination.entity.PaginationResponse;
import com.renvalor.heaphero.entity.ServletPath;
import com.renvalor.util.AESUtil;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.mat.snapshot.ISnapshot;

/**
 * Holds no per-request fields; all request data lives in locals of doProcess and the helpers, and
 * only the static logger is shared.
 */
public class EATGetThreadStackServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(EATGetThreadStackServlet.class);

    /**
     * Call from GET
     *
     * @param httpServletRequest
     * @param httpServletResponse
     * @throws IOException
     * @throws ServletException
     */
    public void doGet(HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse)
            throws IOException, ServletException {
        doProcess(httpServletRequest, httpServletResponse);
    }

    /**
     * Call from POST
     *
     * @param httpServletRequest
     * @param httpServletResponse
     * @throws IOException
     * @throws ServletException
     */
    public void doPost(HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse)
            throws IOException, ServletException {
        doProcess(httpServletRequest, httpServletResponse);
    }

    /**
     * doProcess
     *
     * @param request
     * @param response
     * @throws IOException
     * @throws ServletException
     */
    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // Obtained before the try so the finally block can always write to it.
        ServletOutputStream outputStream = response.getOutputStream();
        response.setContentType("application/json");
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();
        // Replaced by the helper's result on success; if a helper throws, this empty instance is
        // the one marked failed and written.
        PaginationResponse paginationResponse = new PaginationResponse();
        try {
            // Get request type
            String type = request.getParameter("type");
            // A missing or invalid raw value stops here, and this message is what the client
            // receives.
            if (!StringUtil.isValid(type)) {
                throw new IllegalStateException("Type parameter is not valid in request.");
            }
            // The type arrives base64-encoded, so it is decoded before being matched to a
            // ServletPath constant.
            type = CodecUtil.base64Decode(type);
            s_logger.info("Stacktrace Type - " + type);
            // A null path makes the switch throw NullPointerException, which the catch reports.
            ServletPath path = ServletPath.getLineantValue(type);

            HttpSession session = request.getSession();
            String storagePathFromSession = (String) session.getAttribute("hhStoragePath");
            String hdPath = new HDGetReportDataServlet().getHDFilePath(request, true, storagePathFromSession);
            ISnapshot snapshot = HeapSnapshotCache.getSnapshot(hdPath);
            s_logger.info("Fetched snapshot - " + snapshot + " from cache for key - " + hdPath);
            // Only needed when the cached snapshot is null and a helper has to rebuild it.
            String eatBgFilePath = new HDGetReportDataServlet().getEatBgProgressFilePath(storagePathFromSession, request);

            // A path matching neither case leaves the empty response in place, which is then
            // written as is.
            switch (path) {
                case THREAD_STACKTRACE:
                    // The cast holds because isAPIRequest is false here, so the helper returns its
                    // PaginationResponse and not the analyzer's raw Response.
                    paginationResponse = (PaginationResponse) getThreadStacktrace(snapshot, hdPath, storagePathFromSession, eatBgFilePath, false, request);
                    break;
                case THREAD_BY_ID:
                    paginationResponse = (PaginationResponse) getThreadById(snapshot, hdPath, storagePathFromSession, eatBgFilePath, false, request);
                    break;
            }

        } catch (Exception e) {
            // For helper failures, e.getMessage() is the helper's fixed text, while the underlying
            // cause was already logged inside the helper.
            s_logger.error("Failed to get thread stack details - " + ExceptionUtil.getDetails(e));
            paginationResponse.setStatus(Boolean.FALSE);
            paginationResponse.setError(e.getMessage());
            // The finally block still runs after this return and writes the failed response.
            return;
        } finally {
            outputStream.print(gson.toJson(paginationResponse));
            outputStream.flush();
        }
    }

    /**
     * Returns thread stacktrace detail.
     *
     * @param snapshot
     * @param hdPath
     * @param storagePath
     * @param eatBgFilePath
     * @param isAPIRequest
     * @param request
     * @return
     */
    private Object getThreadStacktrace(ISnapshot snapshot, String hdPath, String storagePath, String eatBgFilePath, boolean isAPIRequest, HttpServletRequest request) {
        PaginationResponse response = new PaginationResponse();
        Response<StackTraceFrame> threads = null;
        try {
            s_logger.info("getThreadStacktrace invoked...");
            // A null from the cache triggers one rebuild through
            // HDGetReportDataServlet.buildSnapshot; if that also yields null, the request fails.
            if (snapshot == null) {
                s_logger.info("EAT snapshot is not valid. Rebuilding snapshot...");
                snapshot = new HDGetReportDataServlet().buildSnapshot(hdPath, storagePath, eatBgFilePath, request, false);
                if (snapshot == null) {
                    s_logger.error("EAT snapshot is still not valid after rebuild.");
                    throw new AnalysisException("EAT snapshot is not valid");
                }
            }

            String id = request.getParameter("objId");
            s_logger.info("Obj Id received in request - " + id);
            // objId is optional: a missing or invalid value keeps thread id 0, "42" gives 42, and
            // a non-numeric value such as "abc" throws NumberFormatException, which ends in the
            // AnalysisException below.
            int threadId = 0;
            if (StringUtil.isValid(id)) {
                threadId = Integer.parseInt(id);
            }
            s_logger.info("Thread id - " + threadId);

            HDAnalyzer analyzer = new HDAnalyzerImpl();
            threads = analyzer.getThreadStackTrace(snapshot, threadId);
            if (isAPIRequest) {
                return threads;
            }
            // Status is set to true here rather than copied from the analyzer's Response.
            response.setStatus(Boolean.TRUE);
            response.setData(threads.getResults());
            // Filtered is the number of frames in this result and total is the analyzer's
            // getTotalSize(), which the table uses for its counts.
            response.setRecordsFiltered(threads.getResults().size());
            response.setRecordsTotal(threads.getTotalSize());
            return response;
        } catch (Exception e) {
            s_logger.error("Failed to get thread stacktrace - " + ExceptionUtil.getDetails(e));
            // The original exception is logged above and replaced by this fixed message, which
            // doProcess passes on to the client.
            throw new AnalysisException("Failed to get Thread stacktrace.");
        }
    }

    /**
     * Returns thread data detail.
     *
     * @param snapshot
     * @param hdPath
     * @param storagePath
     * @param eatBgFilePath
     * @param isAPIRequest
     * @param request
     * @return
     */
    private Object getThreadById(ISnapshot snapshot, String hdPath, String storagePath, String eatBgFilePath, boolean isAPIRequest, HttpServletRequest request) {
        PaginationResponse response = new PaginationResponse();
        Response<com.eat.model.thread.Thread> threads = null;
        try {
            s_logger.info("getThreadById invokded.. ");
            // Same rebuild rule as getThreadStacktrace: one rebuild attempt, then failure.
            if (snapshot == null) {
                s_logger.error("EAT snapshot is not valid. Rebuilding snapshot...");
                snapshot = new HDGetReportDataServlet().buildSnapshot(hdPath, storagePath, eatBgFilePath, request, false);
                if (snapshot == null) {
                    s_logger.error("EAT snapshot is still not valid after rebuild.");
                    throw new AnalysisException("EAT snapshot is not valid");
                }
            }

            String id = request.getParameter("objId");
            s_logger.info("Obj Id received in request - " + id);
            // Same objId parsing as getThreadStacktrace: absent means 0, non-numeric fails.
            int threadId = 0;
            if (StringUtil.isValid(id)) {
                threadId = Integer.parseInt(id);
            }
            s_logger.info("Thread id - " + threadId);

            HDAnalyzer analyzer = new HDAnalyzerImpl();
            // Returns one Thread through getResult(), unlike the frame list of the stack trace
            // call.
            threads = analyzer.getThreadById(snapshot, threadId);
            if (isAPIRequest) {
                return threads;
            }
            response.setStatus(Boolean.TRUE);
            // The single thread is wrapped in a one-element list so that data is always a
            // list, and both counts are fixed at 1. A result of another type fails there and
            // surfaces as an AnalysisException.
            response.setData(Arrays.asList(new com.eat.model.thread.Thread[]{threads.getResult()}));
            response.setRecordsFiltered(1);
            response.setRecordsTotal(1);
            return response;
        } catch (Exception e) {
            s_logger.error("Failed to get thread by id - " + ExceptionUtil.getDetails(e));
            // The underlying cause stays in the log; callers see only this fixed message.
            throw new AnalysisException("Failed to get Thread Data by id.");
        }
    }

    /**
     * Returns the storage path where HD file is kept
     *
     * @return
     */
    private String getStoragePath(String path, HttpServletRequest request) {
        // Stays null unless a step below produces a value, so null is the result when neither
        // source yields a path.
        String pathFromRequest = null;
        try {
            s_logger.info("getStoragedPath invokded...");
            if (StringUtil.isValid(path)) {
                // The path parameter is base64-decoded first and then decrypted with AESUtil, so
                // the caller must pass the encrypted, encoded form.
                pathFromRequest = AESUtil.decrypt(CodecUtil.base64Decode(path), "ENCRYPTION_KEY_PLACEHOLDER");
            }

            if (!StringUtil.isValid(pathFromRequest)) {
                // The fallback runs only when decryption gave no valid path and the request is a
                // world-class report request; StoreMan then computes the directory for the RCA
                // workflow.
                if (AppOffering.isWorldClassReportRequest(request)) {
                    StoreMan storeMan = StoreMan.getInstance(request);
                    pathFromRequest = storeMan.computeStorageDir(request, Workflow.RCA).toString();
                    s_logger.info("getStoragePath::ComputedStoragePath - " + pathFromRequest);
                }
            }
            if (StringUtil.isValid(pathFromRequest)) {
                // A path from either source passes through validateStoragePath before being
                // returned.
                pathFromRequest = HDGetReportDataServlet.validateStoragePath(pathFromRequest, request);
            }
            s_logger.info("pathFromRequest - " + pathFromRequest);
        } catch (Exception e) {
            // Failures are logged and not rethrown; the method then returns pathFromRequest as it
            // stood, which is null if decryption failed.
            s_logger.error("Failed to get the storage path from request - " + ExceptionUtil.getDetails(e));
        }
        return pathFromRequest;
    }
}
