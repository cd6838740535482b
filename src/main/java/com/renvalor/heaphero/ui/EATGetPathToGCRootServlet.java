/*
 * Serves JSON for path-to-GC-root views of a heap snapshot: the plain path from one object, the
 * merged paths grouped by a chosen key, and the children of a node in that merged tree. GET and
 * POST both call doProcess, which reads parameters through PaginationUtility, resolves the heap
 * dump path from the session's hhStoragePath attribute via HDGetReportDataServlet and takes the
 * snapshot from HeapSnapshotCache. The chosen HDAnalyzerImpl result is copied into a
 * PaginationResponse that the finally block writes with Gson on every path.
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
import com.renvalor.heaphero.entity.eat.PathToGCRoot;
import com.renvalor.heaphero.util.EATUtil;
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
 * Get Path To GC Root from the provided id.
 */
public class EATGetPathToGCRootServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(EATGetPathToGCRootServlet.class);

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
     * originId names the object the paths start from in all three cases; a type matching none of
     * them leaves the response without data or status set here.
     */
    public void doProcess(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // Obtained before the try so the finally block can print to it.
        ServletOutputStream outputStream = response.getOutputStream();
        response.setContentType("application/json");
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();
        // Declared outside the try so the catch and the finally share the same object.
        PaginationResponse paginationResponse = new PaginationResponse();
        try {
            DataTableRequest dataTableRequest = PaginationUtility.getEATParams(request);
            // A null type makes the switch throw NullPointerException, which is caught and
            // reported as a failure.
            PathToGCRoot type = PathToGCRoot.getlineantValueOf(dataTableRequest.getType());
            // Only the two merge cases use this; the plain path case passes skip and pageSize
            // directly.
            PaginationRequest paginationRequest = new PaginationRequest(dataTableRequest.getPageNumber(), dataTableRequest.getPageSize(), dataTableRequest.getOrder(), dataTableRequest.getColumn(), dataTableRequest.getSearch());
            HttpSession session = request.getSession();
            String storagePathFromSession = (String) session.getAttribute("hhStoragePath");
            // The path returned here is the key for the snapshot cache lookup.
            String hdPath = new HDGetReportDataServlet().getHDFilePath(request, Boolean.TRUE, storagePathFromSession);
            ISnapshot snapshot = HeapSnapshotCache.getSnapshot(hdPath);
            s_logger.info("Fetched snapshot - " + snapshot + " from cache for key - " + hdPath);

            HDAnalyzer analyzer = new HDAnalyzerImpl();
            Response<?> pathToRootResponse = null;
            switch (type) {
               case PATH_TO_GC_ROOT:
                   // Loading of Path To GC Root For Given Id.
                   pathToRootResponse = analyzer.getPathToGCRoots(snapshot, dataTableRequest.getOriginId(), dataTableRequest.getSkip(), dataTableRequest.getPageSize());
                   // The plain path comes back as one result, so it is wrapped in a one-element
                   // list with both counts 1; skip and pageSize go into the call and are not
                   // reflected in these counts.
                   paginationResponse.setData(Arrays.asList(new Object[]{pathToRootResponse.getResult()}));
                   paginationResponse.setRecordsFiltered(1);
                   paginationResponse.setRecordsTotal(1);
                   paginationResponse.setStatus(pathToRootResponse.getStatus());
                   break;
               case MERGE_PATH_TO_GC_ROOT:
                   // Loading of Merge Path To GC Root For Given Id.
                   pathToRootResponse = analyzer.getRootsOfMergePathToGCRootsByClassId(snapshot, dataTableRequest.getOriginId(), EATUtil.getMergedToGCRootGroup(dataTableRequest.getGroupBy()), paginationRequest);
                   // Roots are grouped by the value EATUtil maps from groupBy, and this sends one
                   // page of them.
                   paginationResponse.setData(pathToRootResponse.getResults());
                   // Filtered is this page's size and total the full root count, e.g. 20 and 64,
                   // which the table uses for its pager.
                   paginationResponse.setRecordsFiltered(pathToRootResponse.getResults().size());
                   paginationResponse.setRecordsTotal(pathToRootResponse.getTotalSize());
                   paginationResponse.setStatus(pathToRootResponse.getStatus());
                   break;
               case CHILDREN_MERGE_PATH_TO_GC_ROOT:
                   // Children Loading of Merge Path To GC Root For Given Id.
                   pathToRootResponse = analyzer.getChildrenOfMergePathToGCRootsByClassId(snapshot, dataTableRequest.getOriginId(), dataTableRequest.getIdPathInResultTree(), EATUtil.getMergedToGCRootGroup(dataTableRequest.getGroupBy()), paginationRequest);
                   // Children are fetched for the node at idPathInResultTree with the same groupBy
                   // mapping as the roots case; the counts follow the same page-and-total rule.
                   paginationResponse.setData(pathToRootResponse.getResults());
                   paginationResponse.setRecordsFiltered(pathToRootResponse.getResults().size());
                   paginationResponse.setRecordsTotal(pathToRootResponse.getTotalSize());
                   paginationResponse.setStatus(pathToRootResponse.getStatus());
                   break;
            }
        } catch (Exception e) {
            // Only e.getMessage() reaches the client; details stay in the log.
            s_logger.error("Failed to get path to GC Root - " + ExceptionUtil.getDetails(e));
            paginationResponse.setStatus(Boolean.FALSE);
            paginationResponse.setError(e.getMessage());
            // The finally block still executes after this return, writing the failed response.
            return;
        } finally {
            // Writes the response on every path, including after the catch's return.
            outputStream.print(gson.toJson(paginationResponse));
            outputStream.flush();
        }
    }
}
