/*
 * Serves JSON rows for a tree table of inbound or outbound references of one object in a heap
 * snapshot. GET and POST both call doProcess, which reads paging and tree parameters via
 * PaginationUtility, resolves the heap dump path from the session's hhStoragePath attribute
 * through HDGetReportDataServlet, and takes the snapshot from HeapSnapshotCache under that path.
 * HDAnalyzerImpl returns either the object's own details or one page of its inbound or outbound
 * children, which fills a PaginationResponse. The finally block writes that response as JSON
 * whether the work succeeded or failed.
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
 * Get Inbound/Outbound references from the provided id.
 */
public class EATGetIOObjectRefServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(EATGetIOObjectRefServlet.class);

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
     * Unlike the class-of-class servlet, children are looked up by parentId rather than by a tree
     * path, and the heap dump path is passed to the analyzer as well.
     */
    public void doProcess(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // Taken before the try so the finally block can always write to it.
        ServletOutputStream outputStream = response.getOutputStream();
        response.setContentType("application/json");
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();
        // Lives outside the try so the catch and the finally both reach the same object.
        PaginationResponse paginationResponse = new PaginationResponse();

        try {
            DataTableRequest dataTableRequest = PaginationUtility.getEATParams(request);
            // A null type makes the switch throw NullPointerException, which the catch reports to
            // the client.
            IORef type = IORef.getlineantValueOf(dataTableRequest.getType());
            // Built before the type is branched on, although only the children cases read it.
            PaginationRequest paginationRequest = new PaginationRequest(dataTableRequest.getPageNumber(), dataTableRequest.getPageSize(), dataTableRequest.getOrder(), dataTableRequest.getColumn(), dataTableRequest.getSearch());
            HttpSession session = request.getSession();
            String storagePathFromSession = (String) session.getAttribute("hhStoragePath");
            // This path is both the snapshot cache key and an argument to the children lookups.
            String hdPath = new HDGetReportDataServlet().getHDFilePath(request, Boolean.TRUE, storagePathFromSession);
            ISnapshot snapshot = HeapSnapshotCache.getSnapshot(hdPath);
            s_logger.info("Fetched snapshot - " + snapshot + " from cache for key - " + hdPath);
            HDAnalyzer analyzer = new HDAnalyzerImpl();
            Response<?> ioObjResponse = null;

            switch (type) {
                // Both directions share one case because the root row is the object itself,
                // fetched by getObjectInfo with no direction argument.
                case INCOMING:
                case OUTGOING:
                     ioObjResponse = analyzer.getObjectInfo(snapshot, dataTableRequest.getParentId());
                     // One object becomes a one-element list with counts of 1, so data is a list
                     // in every case.
                     paginationResponse.setData(Arrays.asList(new Object[]{ioObjResponse.getResult()}));
                     paginationResponse.setRecordsFiltered(1);
                     paginationResponse.setRecordsTotal(1);
                     paginationResponse.setStatus(ioObjResponse.getStatus());
                     break;
                case INCOMING_CHILDREN:
                     // Dynamic Loading of Children of Inbound/Outbound reference.
                     ioObjResponse = analyzer.getChildrenInboundOfObject(snapshot, dataTableRequest.getParentId(), paginationRequest, hdPath);
                     // Data is one page of children from the analyzer, shaped by the paging values
                     // in paginationRequest.
                     paginationResponse.setData(ioObjResponse.getResults());
                     // Filtered is the page length, e.g. 10 rows, while total is the analyzer's
                     // full count, e.g. 47 children, so the client can page on.
                     paginationResponse.setRecordsFiltered(ioObjResponse.getResults().size());
                     paginationResponse.setRecordsTotal(ioObjResponse.getTotalSize());
                     paginationResponse.setStatus(ioObjResponse.getStatus());
                     break;
                case OUTGOING_CHILDREN:
                    // Dynamic Loading of Children of Inbound/Outbound reference.
                    ioObjResponse = analyzer.getChildrenOutboundOfObject(snapshot, dataTableRequest.getParentId(), paginationRequest, hdPath);
                    paginationResponse.setData(ioObjResponse.getResults());
                    paginationResponse.setRecordsFiltered(ioObjResponse.getResults().size());
                    paginationResponse.setRecordsTotal(ioObjResponse.getTotalSize());
                    paginationResponse.setStatus(ioObjResponse.getStatus());
                    break;
            }
            // Runs after every branch. Single objects keep a total of 1, and the other branches
            // send getTotalSize(). If no case matched, ioObjResponse is still null, so
            // this line throws and the catch handles it.
            paginationResponse.setRecordsTotal((type == IORef.INCOMING || type == IORef.OUTGOING) ? 1 : ioObjResponse.getTotalSize());
        } catch (Exception e) {
            // Details go to the log only; the client sees e.getMessage().
            s_logger.error("Failed to get information of object - " + ExceptionUtil.getDetails(e));
            paginationResponse.setStatus(Boolean.FALSE);
            paginationResponse.setError(e.getMessage());
            // The finally block still runs after this return and writes the failed response.
            return;
        } finally {
            // Writes the JSON after success and after the catch's return alike.
            outputStream.print(gson.toJson(paginationResponse));
            outputStream.flush();
        }
    }
}
