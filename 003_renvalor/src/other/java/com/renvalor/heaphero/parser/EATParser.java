/*
 * Runs a heap dump through the analyzer library's snapshot builder, recovers from format failures
 * by converting the dump and parsing it again, and reports the outcome in an EATResponse. parse
 * builds the snapshot and stores the detected leak problems as JSON. For non-web requests it also
 * fills the response with overview, unreachable-object, leak-suspect, histogram, GC-root and
 * dominator-tree sections, each fetched through HDGetReportDataServlet. Most failure paths mark
 * the dump for deletion through the HDMetaData remote status and leave an error text file beside
 * the problems file. The conversion paths call parse again after HDMetaData has been pointed at
 * the converted file, so one outside call can parse more than once.
 */
package com.renvalor.heaphero.parser;

import com.eat.api.EATApplication;
import com.eat.api.HDAnalyzer;
import com.eat.api.HDAnalyzerImpl;
import com.eat.model.common.Response;
import com.eat.model.directbytebuffer.DirectByteBuffer;
import com.eat.model.dominatortree.DominatorTreeData;
import com.eat.model.dominatortree.Grouping;
import com.eat.model.duplicateclass.ClassItem;
import com.eat.model.gcroot.GCRootData;
import com.eat.model.heapproblem.HeapProblem;
import com.eat.model.heapproblem.Problem;
import com.eat.model.histogram.HistogramData;
import com.eat.model.histogram.HistogramGroupType;
import com.eat.model.leaksuspect.LeakSuspect;
import com.eat.model.overview.HeapDetails;
import com.eat.model.systemproperties.SystemProperties;
import com.eat.model.topconsumer.TopConsumer;
import com.eat.model.unreachableobjects.UnreachableObject;
import com.eat.util.entity.Order;
import com.eat.util.entity.PaginationRequest;
import com.google.gson.Gson;
import com.renvalor.entity.LocalStoragePosition;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.eat.DataTableRequest;
import com.renvalor.heaphero.entity.eat.EATResponse;
import com.renvalor.heaphero.entity.superpower.dominatortree.DominatorTreeByGroup;
import com.renvalor.heaphero.entity.superpower.histogram.HistogramByGroup;
import com.renvalor.heaphero.parser.hprofconverter.HprofConv;
import com.renvalor.heaphero.ui.HDGetReportDataServlet;
import com.renvalor.heaphero.util.HelperUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.mat.SnapshotException;
import org.eclipse.mat.snapshot.ISnapshot;

/**
 * parse reads and writes no instance state; each call makes its own snapshot, application and
 * response, and each helper creates a new servlet for every query.
 */
public class EATParser {

    protected static final Logger s_logger = LogManager.getLogger(EATParser.class);

    /**
     * Returns status true when the snapshot was built and analyzed, or whatever response a
     * convert-and-reparse returns. The finally block runs on every return, including returns
     * inside catch clauses. So the snapshot is always handed to disposeSnapshot, and whenever the
     * final status is false the detail message goes to hd-eat-error.txt.
     */
    public EATResponse parse(String filePath, HDMetaData hdMetaData, HttpServletRequest request) {

        EATResponse eatResponse = new EATResponse();
        ISnapshot snapshot = null;
        EATApplication application = new EATApplication();
        try {

            s_logger.info("EAT parsing has been started for " + filePath);

            // Runs before getSnapshot on every call, including the nested calls made after a
            // conversion.
            Platform.initfakeOsgi();

            s_logger.info("Building EAT snapshot...");
            snapshot = application.getSnapshot(filePath, false);

            s_logger.info("EAT parsing completed for - " + filePath);

            // A null snapshot counts as a failure without an exception: the dump is marked for
            // deletion and, because status is false, the finally block writes the error file.
            if (snapshot == null) {
                s_logger.info("EAT snapshot is not valid - " + snapshot);
                eatResponse.setMessage("Sorry! Failed to parse heap dump.");
                eatResponse.setDetailMessage("Sorry! Failed to parse heap dump.");
                eatResponse.setStatus(false);
                hdMetaData.getHdFilesRemoteStatus().setStoreHDFileLocally(LocalStoragePosition.DELETE);
                return eatResponse;
            }

            // Problems are stored before the API sections are built. The returned HeapProblem
            // feeds both the API problem list and the count; it is null when analysis failed,
            // which leaves the count at 0.
            HeapProblem heapProblem = writeEATProblemsToStorage(snapshot, hdMetaData, request);

            // Web requests skip every section query, so their response carries only the status and
            // the problem count.
            if (!hdMetaData.isWebRequest()) {
                s_logger.info("Building EAT JSON response for REST API");
                buildAPIJSONResponse(snapshot, eatResponse, heapProblem, request, hdMetaData);
            }

            // Example: a null HeapProblem or a null leak list gives 0; a list of three problems
            // gives 3.
            int problemCount = 0;
            if (heapProblem != null && heapProblem.getLeakProblems() != null) {
                problemCount = heapProblem.getLeakProblems().size();
            }
            s_logger.info("Number of problems found - " + problemCount);

            eatResponse.setProblemCount(problemCount);
            eatResponse.setStatus(true);
        } catch (SecurityException se) {
            s_logger.error("Failed to parse the heap dump - " + ExceptionUtil.getDetails(se));
            s_logger.error("Trying to convert the heap dump to HPROF format...");
            System.out.println("Looks like it's android dump. Converting android dump to HPROF standard format...");
            return parseAndroidDump(hdMetaData, filePath, request);
        } catch (SnapshotException se) {

            s_logger.error("Failed to parse HD file using EAT parser - " + ExceptionUtil.getDetails(se));

            // The route is chosen by substring of the exception message. Version or Javacore
            // errors go to Android conversion, "Not a HPROF heap dump" goes to the PHD rename, and
            // any other message is a final failure.
            if (HelperUtil.getExceptionMessage(se).contains("Unknown HPROF Version")
                    || HelperUtil.getExceptionMessage(se).contains("Error parsing Javacore")
                    ) {
                // Status is set to true before delegating so this call's finally does not write an
                // error file; if the reparse fails, the nested parse writes its own.
                eatResponse.setStatus(true);
                System.out.println("Looks like it's android dump. Converting android dump to standard HPROF format...");
                // parseAndroidDump throws IllegalStateException when conversion fails. Because it
                // is thrown inside a catch clause, the catch clauses that follow do not handle it,
                // so it is caught here and reported through this response.
                try {
                    return parseAndroidDump(hdMetaData, filePath, request);
                } catch (IllegalStateException ise) {
                    eatResponse.setStatus(false);
                    eatResponse.setMessage(ise.getMessage());
                    eatResponse.setDetailMessage(ise.getMessage() + "\n" + ExceptionUtil.getDetails(ise));
                    return eatResponse;
                }
            }
            if (HelperUtil.getExceptionMessage(se).contains("Not a HPROF heap dump")) {

                // Set to true for the same reason as the Android branch, so only the nested parse
                // decides whether an error file is written.
                eatResponse.setStatus(true);
                System.out.println("Looks like it's not a valid HPROF dump. Converting to PHD format...");
                return reparseInvalidHD(hdMetaData, filePath, request);
            }
            // Unrecognized format: the dump is marked for deletion and the detail message keeps
            // the full exception for hd-eat-error.txt.
            eatResponse.setStatus(false);
            eatResponse.setMessage("Sorry! Failed to load Troubleshooting Report. It looks like you have uploaded invalid heap dump file. We support only HPROF and PHD formats.");

            StringBuilder detailMessageBuilder = new StringBuilder();
            detailMessageBuilder.append("Sorry! Failed to load Troubleshooting Report. It looks like you have uploaded invalid heap dump file. We support only HPROF and PHD formats.")
                    .append("\n")
                    .append("Please check the exception below:")
                    .append("\n")
                    .append(ExceptionUtil.getDetails(se));
            eatResponse.setDetailMessage(detailMessageBuilder.toString());

            hdMetaData.getHdFilesRemoteStatus().setStoreHDFileLocally(LocalStoragePosition.DELETE);
            return eatResponse;
        } catch (IllegalStateException ise) {
            s_logger.error("Failed to parse HD file using EAT parser - " + ExceptionUtil.getDetails(ise));

            hdMetaData.getHdFilesRemoteStatus().setStoreHDFileLocally(LocalStoragePosition.DELETE);
            eatResponse.setStatus(false);
            eatResponse.setMessage(ise.getMessage());

            StringBuilder detailMessageBuilder = new StringBuilder();
            detailMessageBuilder.append(ise.getMessage())
                    .append("\n")
                    .append("Please check the exception below:")
                    .append("\n")
                    .append(ExceptionUtil.getDetails(ise));
            eatResponse.setDetailMessage(detailMessageBuilder.toString());
            return eatResponse;
        } catch (Exception e) {
            s_logger.error("Failed to parse HD file using EAT parser - " + ExceptionUtil.getDetails(e));

            hdMetaData.getHdFilesRemoteStatus().setStoreHDFileLocally(LocalStoragePosition.DELETE);
            eatResponse.setStatus(false);
            String genericMessage = "Sorry! Failed to analyze heap dump. Please try again. Reach out to us at <a href=\"mailto: support@company.example\"\">support@company.example</a> if the problem still persists.";
            eatResponse.setMessage(genericMessage);

            StringBuilder detailMessageBuilder = new StringBuilder();
            detailMessageBuilder.append(genericMessage)
                    .append("\n")
                    .append("Please check the exception below:")
                    .append("\n")
                    .append(ExceptionUtil.getDetails(e));
            eatResponse.setDetailMessage(detailMessageBuilder.toString());

            return eatResponse;
        } finally {
            // The snapshot is null here when getSnapshot threw or returned null. In the non-web
            // path, buildAPIJSONResponse has already passed this snapshot to disposeSnapshot once.
            application.disposeSnapshot(snapshot);
            snapshot = null;
            if (!eatResponse.getStatus()) {
                s_logger.info("Storing hd-eat-error.txt file to storage");
                writeEatErrorFile(eatResponse.getDetailMessage(), hdMetaData, request);
                s_logger.info("Stored hd-eat-error.txt file to storage");
            }
        }

        return eatResponse;
    }

    /**
     * Converts the dump with HprofConv into the path from generateJavaFilepath, flags the metadata
     * as an Android dump and parses the converted file through parse. On any failure it marks the
     * dump for deletion, deletes the converted file and throws IllegalStateException with
     * conversion advice in its message, so callers must handle that exception.
     */
    private EATResponse parseAndroidDump(HDMetaData hdMetaData, String filePath, HttpServletRequest request) {

        String javaFilePath = SuperPowerInvoker.generateJavaFilepath(filePath);
        EATResponse eatResponse = null;

        try {
            s_logger.info("Converting android dump to Java HPROF heap dump...");

            // HprofConv is driven through its main entry point, with the input path and the output
            // path as its two arguments.
            String[] args = new String[2];
            args[0] = filePath;
            args[1] = javaFilePath;
            HprofConv.main(args);

            s_logger.info("Sucessfully converted android dump to Java HPROF heap dump!");

            System.out.println("Converted android dump to standard HPROF format...");
            hdMetaData.setAndroidDump(true);

            // Runs before the reparse, which reads its input path from
            // hdMetaData.getLocalFilePath() instead of using javaFilePath directly.
            HDMetaData.reInitializeAndroidPath(hdMetaData, request);

            System.out.println("Reparsing heap dump...");

            // The nested parse applies its own fallbacks and error-file handling, and its response
            // is returned as is.
            eatResponse = parse(hdMetaData.getLocalFilePath(), hdMetaData, request);

        } catch (Exception e) {
            s_logger.error("Failed to convert android dump to standard HPROF format - " + ExceptionUtil.getDetails(e));

            hdMetaData.getHdFilesRemoteStatus().setStoreHDFileLocally(LocalStoragePosition.DELETE);
            FileUtil.delete(javaFilePath);

            StringBuilder message = new StringBuilder();
            message.append("Sorry! Failed to load Troubleshooting Report. It looks like you have uploaded invalid heap dump file. We support only HPROF and PHD formats.")
                    .append("\n")
                    .append("If the heap dump was captured from Android then you may need to convert your heap dump file to standard HPROF format. You can use <strong>hprof-conv</strong> tool that is located in <strong>AndroidSDK/tools/hprof-conv</strong>.");
            throw new IllegalStateException(message.toString(), e.getCause());
        }

        return eatResponse;
    }

    /**
     * Renames the dump in place with ".phd" appended (dump.bin becomes dump.bin.phd) and parses it
     * again as a PHD dump. If renameTo returns false, no exception is raised and a failure
     * response with status false and no detail message is returned. Exceptions are rethrown as
     * IllegalStateException.
     */
    private EATResponse reparseInvalidHD(HDMetaData hdMetaData, String filePath, HttpServletRequest request) {
        try {
            File originalFile = new File(filePath);
            String phdFilePath = filePath + ".phd";
            File phdFile = new File(phdFilePath);

            // renameTo reports failure by returning false, not by throwing. Only a successful
            // rename leads to a reparse, and after it the original path no longer exists.
            if (originalFile.renameTo(phdFile)) {
                s_logger.info("Changed file format to .phd");
                System.out.println("Converted heap dump to PHD format...");

                s_logger.info("Reparsing heap dump - " + phdFile.getAbsolutePath());

                // Updates the metadata for the PHD file before parse runs again on the renamed
                // path.
                HDMetaData.reInitializePHDPath(hdMetaData, request);

                System.out.println("Reparsing PHD dump...");

                return parse(phdFile.getAbsolutePath(), hdMetaData, request);
            }
        } catch (Exception e) {
            s_logger.error("Failed to reparse the file - " + ExceptionUtil.getDetails(e));
            hdMetaData.getHdFilesRemoteStatus().setStoreHDFileLocally(LocalStoragePosition.DELETE);
            StringBuilder message = new StringBuilder();
            message.append("Sorry! Failed to load Troubleshooting Report. It looks like you have uploaded invalid heap dump file. We support only HPROF and PHD formats.")
                    .append("Please check the exception below:")
                    .append("\n")
                    .append(e.getCause() != null && e.getCause().getCause() != null ? e.getCause().getCause() : e);
            throw new IllegalStateException(message.toString());
        }
        EATResponse eatResponse = new EATResponse();
        eatResponse.setMessage("Sorry! Failed to load Troubleshooting Report. It looks like you have uploaded invalid heap dump file. We support only HPROF and PHD formats.");
        eatResponse.setStatus(false);
        return eatResponse;
    }

    private int totalWait = 20000;
    private static final int INTERVAL = 1000;

    /**
     * Runs leak detection and serializes only the leak-problem list with Gson into
     * hd-eat-problem.json, in the remote or local EAT folder as StoreMan selects. Nothing is
     * written when the result or its leak list is null. Exceptions are logged and not rethrown, so
     * parse continues. The returned HeapProblem can be non-null even when the write failed.
     */
    private HeapProblem writeEATProblemsToStorage(ISnapshot snapshot, HDMetaData hdMetaData, HttpServletRequest request) {
        HeapProblem heapProblem = null;
        try {
            HDAnalyzer hdAnalyzer = new HDAnalyzerImpl();
            Response<HeapProblem> heapProblemResponse = hdAnalyzer.getProblems(snapshot, 524288000L);
            heapProblem = heapProblemResponse.getResult();

            List<Problem> leakProblems = heapProblem != null ? heapProblem.getLeakProblems() : null;

            if (leakProblems == null) {
                return heapProblem;
            }

            // The JSON is encoded as UTF-8 and wrapped in an in-memory stream to match the
            // InputStream form of StoreMan.create used here.
            String str = new Gson().toJson(leakProblems);
            InputStream is = new ByteArrayInputStream(str.getBytes(StandardCharsets.UTF_8));

            StoreMan storeMan = StoreMan.getInstance(request);
            String problemFilePath = storeMan.isRemoteStorage() ? hdMetaData.getS3EATFolderPath() : hdMetaData.getLocalEATFolderPath();
            // The folder path is joined directly to the file name, so it must already end with a
            // separator.
            problemFilePath += "hd-eat-problem.json";
            storeMan.create(problemFilePath, is);
        } catch (Exception e) {
            s_logger.error("Failed to write EAT problems to storage - " + ExceptionUtil.getDetails(e));
        }

        return heapProblem;
    }

    /**
     * Writes the message as the only entry of a line list to hd-eat-error.txt, choosing the folder
     * the same way as the problems file. A null message is still added as that one entry.
     * Exceptions are logged and swallowed, so a failed write does not disturb the caller's finally
     * block.
     */
    public void writeEatErrorFile(String message, HDMetaData metaData, HttpServletRequest request) {
        try {
            StoreMan storeMan = StoreMan.getInstance(request);
            String errorFilePath = storeMan.isRemoteStorage() ? metaData.getS3EATFolderPath() : metaData.getLocalEATFolderPath();
            errorFilePath += "hd-eat-error.txt";
            List<String> content = new ArrayList<>(1);
            content.add(message);
            storeMan.create(errorFilePath, content);
        } catch (Exception e) {
            s_logger.error("Failed to write hd-eat-error.txt file - " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Fills the response sections for non-web requests. Each getter catches its own exceptions and
     * falls back to an empty default, so one failing section leaves the others filled. The finally
     * block disposes the snapshot, so this call must be the last use of the snapshot in parse.
     */
    private void buildAPIJSONResponse(ISnapshot snapshot, EATResponse response, HeapProblem heapProblem, HttpServletRequest request, HDMetaData metadata) {
        try {

            // Problems come from the HeapProblem already computed, with no second analysis; when
            // it is null, the problems section is left unset.
            if (heapProblem != null) {
                response.setProblems(heapProblem.getLeakProblems());
            }

            HeapDetails overview = getOverview(snapshot, true);
            response.setOverview(overview);

            UnreachableObject unreachableObject = getUnreachableObjects(snapshot, true);
            response.setUnreachableObjects(unreachableObject);

            LeakSuspect leakSuspect = getLeakSuspect(snapshot, true, request, metadata);
            response.setLeakSuspects(leakSuspect);

            List<HistogramByGroup> histograms = getHistogramsByGroup(snapshot, true);
            response.setHistograms(histograms);

            List<GCRootData> gcRoot = getGCRoots(snapshot, true);
            response.setGcRoots(gcRoot);

            List<DominatorTreeByGroup> dominatorTree = getDominatorTreeByGroup(snapshot, true);
            response.setDominatorTrees(dominatorTree);
        } catch (Exception e) {
            s_logger.error("Failed to build Troubleshoot Report (EAT) API response - " + ExceptionUtil.getDetails(e));
        } finally {
            EATApplication application = new EATApplication();
            application.disposeSnapshot(snapshot);
        }
    }

    /**
     * Delegates to the servlet's overview builder. On an exception the new, empty HeapDetails is
     * returned instead of null; if the servlet's response holds no result, null can still come
     * back.
     */
    private HeapDetails getOverview(ISnapshot snapshot, boolean isAPIRequest) {
        HeapDetails overview = new HeapDetails();
        try {
            HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
            Response<HeapDetails> overviewData = (Response<HeapDetails>) hdGetReportDataServlet.getOverview(snapshot, isAPIRequest);
            overview = overviewData.getResult();
        } catch (Exception e) {
            s_logger.error("API: Failed to get overview - " + ExceptionUtil.getDetails(e));
        }
        return overview;
    }

    private UnreachableObject getUnreachableObjects(ISnapshot snapshot, boolean isAPIRequest) {
        UnreachableObject unreachableObject = new UnreachableObject();
        try {
            // Asks for the first page of ten root rows, ordered by the objects column in
            // descending order.
            DataTableRequest dataTableRequest = new DataTableRequest();
            dataTableRequest.setPageSize(10);
            dataTableRequest.setPageNumber(1);
            dataTableRequest.setRootNode(true);
            dataTableRequest.setColumn("objects");
            dataTableRequest.setOrder(Order.DESC);

            HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
            Response<UnreachableObject> unreachableObjectData = (Response<UnreachableObject>) hdGetReportDataServlet.getUnreachableObjects(snapshot, isAPIRequest, dataTableRequest);
            unreachableObject = unreachableObjectData.getResult();
        } catch (Exception e) {
            s_logger.error("API: Failed to get data for unreachable objects - " + ExceptionUtil.getDetails(e));
        }
        return unreachableObject;
    }

    private TopConsumer getTopConsumer(ISnapshot snapshot, boolean isAPIRequest) {
        TopConsumer topConsumer = new TopConsumer();
        try {
            // Only the page number and size are set; column, order and root flag keep the
            // DataTableRequest defaults.
            DataTableRequest dataTableReuqest = new DataTableRequest();
            dataTableReuqest.setPageSize(10);
            dataTableReuqest.setPageNumber(1);

            HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
            Response<TopConsumer> topConsumerData = (Response<TopConsumer>) hdGetReportDataServlet.getTopConsumer(snapshot, isAPIRequest, dataTableReuqest);
            topConsumer = topConsumerData.getResult();
        } catch (Exception e) {
            s_logger.error("API: Failed to get top consumer - " + ExceptionUtil.getDetails(e));
        }
        return topConsumer;
    }

    /**
     * Passes the storage root, not the EAT folder: the remote root when StoreMan uses remote
     * storage, otherwise the local root. Failures are logged at info level, unlike the other
     * getters, and an empty LeakSuspect is returned.
     */
    private LeakSuspect getLeakSuspect(ISnapshot snapshot, boolean isAPIRequest, HttpServletRequest request, HDMetaData metadata) {
        LeakSuspect leakSuspect = new LeakSuspect();
        try {
            StoreMan storeMan = StoreMan.getInstance(request);
            String storagePath = storeMan.isRemoteStorage() ? metadata.getS3StorageRootPath() : metadata.getLocalStorageRootPath();
            HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
            Response<LeakSuspect> leakSuspectData = (Response<LeakSuspect>) hdGetReportDataServlet.getLeakSuspect(snapshot, isAPIRequest, request, storagePath);
            leakSuspect = leakSuspectData.getResult();
        } catch (Exception e) {
            s_logger.info("API: Failed to get leak suspect - " + ExceptionUtil.getDetails(e));
        }
        return leakSuspect;
    }

    private List<HistogramByGroup> getHistogramsByGroup(ISnapshot snapshot, boolean isAPIRequest) {
        List<HistogramByGroup> histograms = new ArrayList<>();

        try {
            // One request object is reused for every group, and only groupBy changes per
            // iteration. Each query therefore asks for the first ten root rows by retained size,
            // descending.
            DataTableRequest dataTableReuqest = new DataTableRequest();
            dataTableReuqest.setPageSize(10);
            dataTableReuqest.setPageNumber(1);
            dataTableReuqest.setRootNode(true);
            dataTableReuqest.setColumn("retainedSize");
            dataTableReuqest.setOrder(Order.DESC);

            // Each HistogramGroupType value adds one HistogramByGroup with at most the matching
            // field set, so the list holds one entry per group. An exception partway through
            // returns only the entries built so far.
            for (HistogramGroupType group : HistogramGroupType.values()) {
                HistogramByGroup groupByHistogram = new HistogramByGroup();
                dataTableReuqest.setGroupBy(group.name());

                HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
                Response<HistogramData> histoResponse = (Response<HistogramData>) hdGetReportDataServlet.getHistogram(snapshot, true, dataTableReuqest);
                List<HistogramData> histogramData = histoResponse.getResults();

                switch (group) {
                    case BY_CLASS:
                        groupByHistogram.setGroupByClass(histogramData);
                        break;
                    case BY_CLASSLOADER:
                        groupByHistogram.setGroupByClassloader(histogramData);
                        break;
                    case BY_SUPERCLASS:
                        groupByHistogram.setGroupBySuperClass(histogramData);
                        break;
                    case BY_PACKAGE:
                        groupByHistogram.setGroupByPackage(histogramData);
                        break;
                }
                histograms.add(groupByHistogram);
            }
        } catch (Exception e) {
            s_logger.error("API: Failed to get the histograms by group - " + ExceptionUtil.getDetails(e));
        }
        return histograms;
    }

    private List<GCRootData> getGCRoots(ISnapshot snapshot, boolean isAPIRequest) {
        List<GCRootData> gcRoots = new ArrayList<>();
        try {
            // Type "root" together with the retainedSize column and descending order requests the
            // ten largest GC roots by retained size. On success the results list replaces the
            // empty default.
            DataTableRequest dataTableReuqest = new DataTableRequest();
            dataTableReuqest.setPageSize(10);
            dataTableReuqest.setPageNumber(1);
            dataTableReuqest.setType("root");
            dataTableReuqest.setRootNode(true);
            dataTableReuqest.setColumn("retainedSize");
            dataTableReuqest.setOrder(Order.DESC);

            HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
            Response<GCRootData> gcRootData = (Response<GCRootData>) hdGetReportDataServlet.getGCRoots(snapshot, isAPIRequest, dataTableReuqest);
            gcRoots = gcRootData.getResults();
        } catch (Exception e) {
            s_logger.error("API: Failed to get the GC roots - " + ExceptionUtil.getDetails(e));
        }
        return gcRoots;
    }

    private List<DominatorTreeByGroup> getDominatorTreeByGroup(ISnapshot snapshot, boolean isAPIRequest) {
        List<DominatorTreeByGroup> dominatorTree = new ArrayList<>();

        try {
            DataTableRequest dataTableRequest = new DataTableRequest();
            dataTableRequest.setPageSize(10);
            dataTableRequest.setPageNumber(1);
            dataTableRequest.setRootNode(true);
            dataTableRequest.setColumn("retainedSize");
            dataTableRequest.setOrder(Order.DESC);

            // Builds one DominatorTreeByGroup per Grouping value in the same way as the
            // histograms; the NONE case stores the ungrouped tree. An exception mid-loop returns
            // the entries already added.
            for (Grouping group : Grouping.values()) {
                DominatorTreeByGroup dominatorTreeByGroup = new DominatorTreeByGroup();
                dataTableRequest.setGroupBy(group.name());

                HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();

                Response<? extends DominatorTreeData> dominatorTreeResponse = (Response<? extends DominatorTreeData>) hdGetReportDataServlet.getDominatorTree(snapshot, isAPIRequest, dataTableRequest);
                // The wildcard response is cast to a plain List<DominatorTreeData> so the same
                // list type fits every setter; the cast is unchecked.
                List<DominatorTreeData> items = (List<DominatorTreeData>) dominatorTreeResponse.getResults();

                switch (group) {
                    case NONE:
                        dominatorTreeByGroup.setGroupByNone(items);
                        break;
                    case BY_CLASS:
                        dominatorTreeByGroup.setGroupByClass(items);
                        break;
                    case BY_CLASSLOADER:
                        dominatorTreeByGroup.setGroupByClassloader(items);
                        break;
                    case BY_PACKAGE:
                        dominatorTreeByGroup.setGroupByPackage(items);
                        break;
                }
                dominatorTree.add(dominatorTreeByGroup);
            }
        } catch (Exception e) {
            s_logger.error("API: Failed to get the dominator tree by group - " + ExceptionUtil.getDetails(e));
        }

        return dominatorTree;
    }

    /**
     * Queries the analyzer directly rather than the servlet, with a PaginationRequest built from
     * 1, 10 and three nulls. The wildcard results are cast to List<ClassItem> without checking
     * their element types.
     */
    private List<ClassItem> getDuplicateClasses(ISnapshot snapshot, boolean isAPIRequest) {
        List<ClassItem> duplicateClasses = new ArrayList<>();
        try {
            PaginationRequest paginationRequest = new PaginationRequest(1, 10, null, null, null);
            HDAnalyzer analyzer = new HDAnalyzerImpl();
            Response<?> duplicateClassResponse = analyzer.getDuplicateClasses(snapshot, paginationRequest);
            duplicateClasses = (List<ClassItem>) duplicateClassResponse.getResults();
        } catch (Exception e) {
            s_logger.error("API: Failed to get duplicate classes - " + ExceptionUtil.getDetails(e));
        }

        return duplicateClasses;
    }

    /**
     * Fully qualified because the simple name ClassLoader would resolve to java.lang.ClassLoader.
     * Requests the first ten rows with type "class" and returns an empty model object on failure.
     */
    private com.eat.model.classloaders.ClassLoader getClassLoaders(ISnapshot snapshot, boolean isAPIRequest) {
        com.eat.model.classloaders.ClassLoader classLoader = new com.eat.model.classloaders.ClassLoader();
        try {
            DataTableRequest dataTableRequest = new DataTableRequest();
            dataTableRequest.setPageSize(10);
            dataTableRequest.setPageNumber(1);
            dataTableRequest.setType("class");

            HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
            Response<com.eat.model.classloaders.ClassLoader> classLoaderResponse = (Response<com.eat.model.classloaders.ClassLoader>) hdGetReportDataServlet.getClassloader(snapshot, isAPIRequest, dataTableRequest);
            classLoader = classLoaderResponse.getResult();
        } catch (Exception e) {
            s_logger.error("API: Failed to get class loaders - " + ExceptionUtil.getDetails(e));
        }
        return classLoader;
    }

    private DirectByteBuffer getDirectByteBuffer(ISnapshot snapshot, boolean isAPIRequest) {
        DirectByteBuffer directByteBuffer = new DirectByteBuffer();
        try {
            // Only the page number and size are set, leaving column, order and root flag at the
            // DataTableRequest defaults.
            DataTableRequest dataTableRequest = new DataTableRequest();
            dataTableRequest.setPageSize(10);
            dataTableRequest.setPageNumber(1);

            HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
            Response<DirectByteBuffer> dbbResponse = (Response<DirectByteBuffer>) hdGetReportDataServlet.getDirectByteBuffer(snapshot, isAPIRequest, dataTableRequest);
            directByteBuffer = dbbResponse.getResult();
        } catch (Exception e) {
            s_logger.error("API: Failed to get direct byte buffer - " + ExceptionUtil.getDetails(e));
        }
        return directByteBuffer;
    }

    /**
     * Takes no table request: the servlet returns the properties for the whole snapshot, and an
     * empty SystemProperties is returned on failure.
     */
    private SystemProperties getSystemProperties(ISnapshot snapshot, boolean isAPIRequest) {
        SystemProperties sysProperties = new SystemProperties();
        try {
            HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
            Response<SystemProperties> sysResponse = (Response<SystemProperties>) hdGetReportDataServlet.getSystemProperties(snapshot, isAPIRequest);
            sysProperties = sysResponse.getResult();
        } catch (Exception e) {
            s_logger.error("API: Failed to get system properties - " + ExceptionUtil.getDetails(e));
        }
        return sysProperties;
    }
}
