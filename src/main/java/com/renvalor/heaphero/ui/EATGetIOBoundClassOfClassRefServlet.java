/*
 * Serves JSON rows for a tree table of inbound or outbound class-of-class references in a heap
 * snapshot. GET and POST both go to doProcess, which reads paging and tree parameters through
 * PaginationUtility, finds the heap dump path from the session's hhStoragePath attribute via
 * HDGetReportDataServlet, and takes the snapshot from HeapSnapshotCache under that path.
 * HDAnalyzerImpl then yields either the root node or one page of children, which is copied into a
 * PaginationResponse. The finally block serializes that response with Gson, so a body is written
 * on success and on failure.
 */
package com.renvalor.heaphero.ui;

import com.eat.api.HDAnalyzer;
import com.eat.api.HDAnalyzerImpl;
import com.eat.model.common.Response;
import com.eat.util.HeapSnapshotCache;
import com.eat.util.entity.PaginationRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.common.pagination.entity.PaginationResponse;
import com.renvalor.common.pagination.util.PaginationUtility;
import com.renvalor.heaphero.entity.eat.DataTableRequest;
import com.renvalor.heaphero.entity.eat.IORef;
import com.renvalor.util.ExceptionUtil;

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
 * Get Inbound/Outbound class of Class references from the provided snapshot.
 */
public class EATGetIOBoundClassOfClassRefServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(EATGetIOBoundClassOfClassRefServlet.class);

    /**
     * Call from GET
     *
     * @param httpServletRequest
     * @param httpServletResponse
     * @throws IOException
     * @throws ServletException
     */
    public void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException, ServletException {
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
    public void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException, ServletException {
        doProcess(httpServletRequest, httpServletResponse);
    }

    /**
     * The request type selects the case: INCOMING and OUTGOING fetch the single root node for
     * parentId, while the two children cases page through the nodes below the node named by
     * idPathInResultTree.
     */
    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // Taken before the try so the finally block can write to it on every path.
        ServletOutputStream outputStream = response.getOutputStream();
        response.setContentType("application/json");
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();
        // Created outside the try so the catch can mark it failed and the finally can still
        // serialize it.
        PaginationResponse paginationResponse = new PaginationResponse();
        try {
            DataTableRequest dataTableRequest = PaginationUtility.getEATParams(request);
            // If the type resolves to null, the switch below throws NullPointerException, which
            // the catch turns into an error response.
            IORef type = IORef.getlineantValueOf(dataTableRequest.getType());

            HttpSession session = request.getSession();
            String storagePathFromSession = (String) session.getAttribute("hhStoragePath");
            // The returned path is also the key into the snapshot cache on the next line.
            String hdPath = new HDGetReportDataServlet().getHDFilePath(request, Boolean.TRUE, storagePathFromSession);
            ISnapshot snapshot = HeapSnapshotCache.getSnapshot(hdPath);
            s_logger.info("Fetched snapshot - " + snapshot + " from cache for key - " + hdPath);
            // Paging, sort and search values are packed once here, though only the children cases
            // use them.
            PaginationRequest paginationRequest = new PaginationRequest(dataTableRequest.getPageNumber(), dataTableRequest.getPageSize(), dataTableRequest.getOrder(), dataTableRequest.getColumn(), dataTableRequest.getSearch());

            HDAnalyzer analyzer = new HDAnalyzerImpl();
            Response<?> ioClassResponse = null;
            switch (type) {
                case INCOMING:
                    ioClassResponse = analyzer.getInboundClassOfClassReference(snapshot, dataTableRequest.getParentId());
                    // The root node is one object, so it is wrapped in a one-element list with
                    // both counts 1, keeping data a list for the table client.
                    paginationResponse.setData(Arrays.asList(new Object[]{ioClassResponse.getResult()}));
                    paginationResponse.setRecordsFiltered(1);
                    paginationResponse.setRecordsTotal(1);
                    paginationResponse.setStatus(ioClassResponse.getStatus());
                    break;
                case OUTGOING:
                    ioClassResponse = analyzer.getOutboundClassOfClassReference(snapshot, dataTableRequest.getParentId());
                    // Same single-node shape as the inbound case, built from the outbound lookup.
                    paginationResponse.setData(Arrays.asList(new Object[]{ioClassResponse.getResult()}));
                    paginationResponse.setRecordsFiltered(1);
                    paginationResponse.setRecordsTotal(1);
                    paginationResponse.setStatus(ioClassResponse.getStatus());
                    break;
                case INCOMING_CHILDREN:
                    // Dynamic Loading of Children of Inbound/Outbound Class Of Class Reference.
                    ioClassResponse = analyzer.getChildrenInboundClassOfClassReference(snapshot, dataTableRequest.getIdPathInResultTree(), paginationRequest);
                    paginationResponse.setData(ioClassResponse.getResults());
                    // Filtered is the size of this page and total is the full child count from the
                    // analyzer; for example a page of 25 rows from 130 children sends 25 and 130,
                    // so the client can offer further pages.
                    paginationResponse.setRecordsFiltered(ioClassResponse.getResults().size());
                    paginationResponse.setRecordsTotal(ioClassResponse.getTotalSize());
                    paginationResponse.setStatus(ioClassResponse.getStatus());
                    break;
                case OUTGOING_CHILDREN:
                    // Dynamic Loading of Children of Inbound/Outbound Class Of Class Reference.
                    ioClassResponse = analyzer.getChildrenOutboundClassOfClassReference(snapshot, dataTableRequest.getIdPathInResultTree(), paginationRequest);
                    paginationResponse.setData(ioClassResponse.getResults());
                    paginationResponse.setRecordsFiltered(ioClassResponse.getResults().size());
                    paginationResponse.setRecordsTotal(ioClassResponse.getTotalSize());
                    paginationResponse.setStatus(ioClassResponse.getStatus());
                    break;
            }

        } catch (Exception e) {
            // Full details go only to the log; the client receives just e.getMessage().
            s_logger.error("Failed to get IO bound class of class reference - " + ExceptionUtil.getDetails(e));
            paginationResponse.setStatus(Boolean.FALSE);
            paginationResponse.setError(e.getMessage());
            // Returning here still runs the finally block, so the response with status false and
            // the error message is written.
            return;
        } finally {
            // Runs on every path, including the return in the catch.
            outputStream.print(gson.toJson(paginationResponse));
            outputStream.flush();
        }
    }
}
