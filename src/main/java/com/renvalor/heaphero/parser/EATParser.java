/*
 * Parses a heap dump into an Eclipse MAT ISnapshot through EATApplication, then runs leak-suspect
 * analysis and, for non-web requests, fills an EATResponse with report sections for a REST API
 * caller. When parsing throws, handlerError sorts the failure by type. An Android dump is
 * converted with HprofConv and parsed again. A file judged not to be valid HPROF, on a non-IBM
 * path, is renamed with a .phd suffix and parsed again. Other failures become ErrorData on a
 * failed response. Each reparse calls parse recursively on the same instance, and the fields
 * previousError, isErrorHandled and isFinallyExecuted are shared across the nested calls: they
 * allow one recovery attempt, keep the first exception for the final error, and let only the first
 * finally block to run write hd-eat-error.txt. Output goes to the remote or local folder from
 * HDMetaData, chosen by whether StoreMan reports remote storage, and the deprecated methods at the
 * end hold a synchronous leak-suspect upload path.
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
import com.eat.model.leaksuspect.Record;
import com.eat.model.overview.HeapDetails;
import com.eat.model.systemproperties.SystemProperties;
import com.eat.model.unreachableobjects.UnreachableObject;
import com.eat.util.entity.Order;
import com.google.gson.Gson;
import com.renvalor.entity.LocalStoragePosition;
import com.renvalor.entity.RemoteStoragePosition;
import com.renvalor.framework.mock.MockHttpServletRequest;
import com.renvalor.heaphero.entity.ErrorData;
import com.renvalor.heaphero.entity.ErrorHandler;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.UploadPosition;
import com.renvalor.heaphero.entity.eat.DataTableRequest;
import com.renvalor.heaphero.entity.eat.DuplicateClass;
import com.renvalor.heaphero.entity.eat.EATResponse;
import com.renvalor.heaphero.entity.eat.PotentialMemoryLeak;
import com.renvalor.heaphero.entity.superpower.dominatortree.DominatorTreeByGroup;
import com.renvalor.heaphero.entity.superpower.histogram.HistogramByGroup;
import com.renvalor.heaphero.parser.hprofconverter.HprofConv;
import com.renvalor.heaphero.ui.HDGetReportDataServlet;
import com.renvalor.heaphero.util.HDParserOptionBuilder;
import com.renvalor.heaphero.util.HelperUtil;
import com.renvalor.util.App;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.orchestrator.CalendarIncidentBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.mat.snapshot.ISnapshot;

public class EATParser {
    protected static final Logger s_logger = LogManager.getLogger(EATParser.class);
    /**
     * Holds the exception that started the one recovery attempt; handlerError sets it before a
     * reparse, so a failure inside the nested parse reports this first error instead of its own,
     * and the first finally block to run clears it.
     */
    private Throwable previousError = null;
    /**
     * Set by the first finally block to run, which in a reparse chain is the innermost parse, so
     * the failure cleanup and the error-file write happen once; the shown code never clears it, so
     * later parse calls on the same instance skip that block.
     */
    private boolean isFinallyExecuted = Boolean.FALSE;
    /**
     * Set once a reparse has been tried; while it is true handlerError skips the Android,
     * invalid-HPROF and IBM branches and falls through to the generic error, which stops a failing
     * reparse from starting another conversion.
     */
    private boolean isErrorHandled = Boolean.FALSE;

    /**
     * Returns a response whose status is true only when a snapshot was built and post-processing
     * ran; every Throwable, OutOfMemoryError included, is caught and turned into a response by
     * handlerError, which may itself call parse again on a converted or renamed file.
     */
    public EATResponse parse(String filePath, HDMetaData hdMetaData, HttpServletRequest request) {
        EATResponse eatResponse = new EATResponse();
        ISnapshot snapshot = null;
        EATApplication application = new EATApplication();

        try {
            s_logger.info("EAT parsing has been started for " + filePath);

            Platform.initfakeOsgi();
            // Progress messages are written in stage order to the metadata's progress file path,
            // before and after the snapshot is built.
            HelperUtil.writeEATBgProgress(hdMetaData.getEatBgProgressFilePath(),
                    "Initialized EAT parser...", request);
            s_logger.info("Building EAT snapshot...");
            HelperUtil.writeEATBgProgress(hdMetaData.getEatBgProgressFilePath(),
                    "Parsing your heap dump for troubleshooting report...", request);

            try {
                // Options are derived from hdMetaData and logged before the snapshot is built; any
                // Throwable from getSnapshot propagates to the outer catch blocks below.
                Map<String, String> options = HDParserOptionBuilder.buildOptions(hdMetaData);
                s_logger.info("Parsing options - " + options);
                snapshot = application.getSnapshot(filePath, options, Boolean.FALSE);
                s_logger.info("EAT parsing completed for - " + filePath);
            } catch (Throwable t) {
                throw t;
            }

            HelperUtil.writeEATBgProgress(hdMetaData.getEatBgProgressFilePath(),
                    "Heap dump file has been parsed successfully...", request);
            HelperUtil.writeEATBgProgress(hdMetaData.getEatBgProgressFilePath(),
                    "Performing post parsing operations...", request);
            // A null snapshot with no exception still counts as a failure: the local dump copy is
            // marked for deletion, and because status is false the finally block also writes the
            // error file.
            if (snapshot == null) {
                s_logger.info("EAT snapshot is not valid - " + snapshot);
                eatResponse.setMessage("Sorry! Failed to parse heap dump.");
                eatResponse.setDetailMessage("Sorry! Failed to parse heap dump.");
                eatResponse.setStatus(Boolean.FALSE);
                hdMetaData.getHdFilesRemoteStatus().setStoreHDFileLocally(LocalStoragePosition.DELETE);
            } else {
                // findLeaks returns the finished result for non-web requests; for web requests it
                // starts a background thread and returns an empty placeholder, so the problem
                // count below reflects only that placeholder.
                LeakSuspect ls = findLeaks(snapshot, hdMetaData, request);
                // Only non-web requests get the full report sections; buildAPIJSONResponse
                // disposes the snapshot when it is done, while on the web path the snapshot stays
                // open because the background leak-suspect thread was given it.
                if (!hdMetaData.isWebRequest()) {
                    buildAPIJSONResponse(snapshot, eatResponse, ls, request, hdMetaData);
                }
                // Guards against both a null result and a null problem list; in either case the
                // count is 0.
                int problemCount = (ls != null && ls.getProblems() != null) ? ls.getTotalProblems() : 0;
                eatResponse.setProblemCount(problemCount);
                eatResponse.setStatus(Boolean.TRUE);
            }
        } catch (Exception e) {
            s_logger.error("Failed to parse HD file using EAT parser - " + ExceptionUtil.getDetails(e));
            s_logger.info("Calling handleError...");
            eatResponse = handlerError(e, hdMetaData, filePath, request);
            s_logger.info("After handleError eatResponse - " + (eatResponse.getError() != null ? eatResponse.getError().getCode(): eatResponse.getError()));
        } catch (Throwable te) {
            s_logger.error("Failed to parse HD file using EAT parser - " + ExceptionUtil.getDetails(te));
            s_logger.info("Calling handleError...");
            eatResponse = handlerError(te, hdMetaData, filePath, request);
            s_logger.info("After handleError eatResponse - " + (eatResponse.getError() != null ? eatResponse.getError().getCode(): eatResponse.getError()));
        } finally {
            // In a reparse chain the innermost parse reaches its finally first and sets the flag,
            // so the outer calls skip this block. Example: an Android dump fails, is converted and
            // then parses successfully; the inner finally sees status true and writes nothing, the
            // outer finally is skipped, and no error file appears.
            if (!isFinallyExecuted) {
                isFinallyExecuted = Boolean.TRUE;
                previousError = null;
                // On failure the local dump is marked for deletion, the remote upload is recorded
                // as completed, and the ErrorData is stored as hd-eat-error.txt.
                if (!eatResponse.getStatus()) {
                    hdMetaData.getHdFilesRemoteStatus().setStoreHDFileLocally(LocalStoragePosition.DELETE);
                    hdMetaData.getHdFilesRemoteStatus().setHDFileStoredRemotely(UploadPosition.COMPLETED);
                    s_logger.info("Storing hd-eat-error.txt file to storage - " + eatResponse.getError());
                    writeEatErrorFile(eatResponse.getError(), hdMetaData, request);
                    s_logger.info("Stored hd-eat-error.txt file to storage");
                }
            }
        }

        return eatResponse;
    }

    /**
     * Checks the failure in a fixed order: OutOfMemoryError, then Android dump, then invalid HPROF
     * on a non-IBM path, then IBM dump. The recovery branches run only while isErrorHandled is
     * false and return the nested parse result as is, so one instance tries at most one
     * conversion.
     */
    private EATResponse handlerError(Throwable ex, HDMetaData hdMetaData, String filePath, HttpServletRequest request) {
        EATResponse response = new EATResponse();
        try {
            // Out-of-memory failures are reported at once, with no reparse attempt, using the
            // error looked up from the exception message.
            if (ex instanceof OutOfMemoryError) {
                String errorMessage = HelperUtil.getExceptionMessage(ex);
                ErrorData error = ErrorHandler.getErrorData(ErrorHandler.getErrorByTitle(errorMessage), ex, hdMetaData);
                response.setErrorData(error);
                response.setStatus(Boolean.FALSE);
                return response;
            }
            String errorMessage = HelperUtil.getExceptionMessage(ex);
            s_logger.info("errorMessage - " + errorMessage);

            // Check if it's android dump
            s_logger.info("Checking if its android dump...");
            // The error is marked as handled and remembered before the conversion, so if the
            // converted file also fails, the nested handlerError goes straight to the generic path
            // and reports this original exception.
            if (!isErrorHandled && ErrorHandler.isAndroidDump(ex, errorMessage)) {
                isErrorHandled = Boolean.TRUE;
                previousError = ex;
                System.out.println("Looks like it's android dump. Converting android dump to standard HPROF format...");
                EATResponse eatResponse = parseAndroidDump(hdMetaData, filePath, request);
                // A null result falls back to an error looked up from the original exception's
                // message.
                if (eatResponse == null) {
                    s_logger.info("Android reparse response is null.");
                    errorMessage = HelperUtil.getExceptionMessage(ex);
                    ErrorData error = ErrorHandler.getErrorData(ErrorHandler.getErrorByTitle(errorMessage), ex,
                            hdMetaData);
                    response.setErrorData(error);
                    response.setStatus(Boolean.FALSE);
                    return response;
                } else {
                    return eatResponse;
                }
            }

            // Check if it's invalid dump
            s_logger.info("Checking if its invalid dump...");
            // Paths that ErrorHandler treats as IBM dumps skip this branch and reach the IBM
            // branch below, so they are never renamed to .phd.
            if (!isErrorHandled && !ErrorHandler.isIBMDump(filePath) && ErrorHandler.isInvalidHPROF(ex, errorMessage)) {
                s_logger.info("It's invalid HPROF dump...");
                isErrorHandled = Boolean.TRUE;
                previousError = ex;
                System.out.println("Looks like it's not a valid HPROF dump. Converting to PHD format...");
                // Renames the file with a .phd suffix and parses it again; the result is null when
                // the rename keeps failing, which leads to the branch below.
                EATResponse eatResponse = reparseInvalidHD(hdMetaData, filePath, request);
                s_logger.info("Response from reparseInvalidHD - " + eatResponse);
                if (eatResponse == null) {
                    s_logger.info("EAT Response is null.");
                    errorMessage = HelperUtil.getExceptionMessage(ex);
                    s_logger.info("errorMessage if response is null - " + errorMessage);
                    ErrorData error = ErrorHandler.getErrorData(ErrorHandler.getErrorByTitle(errorMessage), ex,
                            hdMetaData);
                    response.setErrorData(error);
                    response.setStatus(Boolean.FALSE);
                    return response;
                } else {
                    s_logger.info("Returning response from isInvalidHPROF - " + (response.getError() != null ? response.getError().getCode(): response.getError()));
                    return eatResponse;
                }
            }

            // Check if it's IBM dump
            s_logger.info("Checking if its android dump...");
            // Reached only when neither recovery applied; the IBM-dump error code is used whatever
            // the exception message says.
            if (!isErrorHandled && ErrorHandler.isIBMDump(filePath)) {
                s_logger.info("Failed to reparse phd.");
                ErrorData error = ErrorHandler.getErrorData(ErrorHandler.ERROR_PARSING_IBM_DUMP, ex, hdMetaData);
                s_logger.info("Error Data - " + (error != null ? error.getCode(): error));
                response.setErrorData(error);
                response.setStatus(Boolean.FALSE);
                return response;
            }
        } catch (Exception e) {
            String errorDetails = ExceptionUtil.getDetails(e);
            s_logger.error("Failed to handle EAT parser error - " + errorDetails);
            ex = e;
        }

        s_logger.info("None of conditions executed.. Building error message...");
        // The exception that started an earlier recovery attempt takes priority. Example: a dump
        // fails as invalid HPROF, is renamed to .phd, and the reparse also fails; the nested call
        // reaches this line with previousError holding the first exception, so the reported error
        // describes the original failure, not the .phd one.
        Throwable e = previousError != null ? previousError : ex;
        String errorMessage = HelperUtil.getExceptionMessage(e);
        s_logger.info("errorMessage - " + errorMessage);

        ErrorData error = ErrorHandler.getErrorData(ErrorHandler.getErrorByTitle(errorMessage), e, hdMetaData);
        response.setErrorData(error);
        response.setStatus(Boolean.FALSE);
        s_logger.info("Returning response from handleError - " + response);

        return response;
    }

    /**
     * Converts the Android dump with HprofConv into the path from generateJavaFilepath and parses
     * the result recursively on this instance, returning the nested response unchanged. Only an
     * exception thrown in this method, not one inside the nested parse (which parse catches
     * itself), produces ERROR_PARSING_ANDROID_DUMP, and the converted file is then deleted.
     */
    private EATResponse parseAndroidDump(HDMetaData hdMetaData, String filePath, HttpServletRequest request) {
        EATResponse response = new EATResponse();
        String javaFilePath = SuperPowerInvoker.generateJavaFilepath(filePath);
        try {
            s_logger.info("Converting android dump to Java HPROF heap dump...");
            String[] args = { filePath, javaFilePath };
            HprofConv.main(args);
            s_logger.info("Sucessfully converted android dump to Java HPROF heap dump!");
            System.out.println("Converted android dump to standard HPROF format...");
            // The Android flag and the path reset must come before the reparse, because the
            // reparse reads the local file path from the metadata after reInitializeAndroidPath
            // has run.
            hdMetaData.setAndroidDump(Boolean.TRUE);
            HDMetaData.reInitializeAndroidPath(hdMetaData, request);
            s_logger.info("Reparsing heap dump...");
            System.out.println("Reparsing heap dump...");
            return parse(hdMetaData.getLocalFilePath(), hdMetaData, request);
        } catch (Exception e) {
            String errorDetails = ExceptionUtil.getDetails(e);
            s_logger.error("Failed to reparse the android dump - " + errorDetails);
            ErrorData error = ErrorHandler.getErrorData(ErrorHandler.ERROR_PARSING_ANDROID_DUMP, e, hdMetaData);
            response.setErrorData(error);
            response.setStatus(Boolean.FALSE);
            FileUtil.delete(javaFilePath);
            return response;
        }
    }

    /**
     * Renames the dump to the same path plus .phd and parses the renamed file again on this
     * instance. It returns null when the rename never succeeds, and an error response with
     * NOT_HPROF_VERSION_CHANGED_EXTN_PHD when a step here throws.
     */
    private EATResponse reparseInvalidHD(HDMetaData hdMetaData, String filePath, HttpServletRequest request) {
        EATResponse response = new EATResponse();
        try {
            s_logger.info("reparseInvalidHD invoked..");
            File originalFile = new File(filePath);
            s_logger.info("originalFile - " + originalFile);
            // Example: /data/dump.hprof becomes /data/dump.hprof.phd, and the reparse reads that
            // new absolute path.
            File phdFile = new File(filePath + ".phd");
            boolean isFileRenamed = isFileRenamed(originalFile, phdFile);
            s_logger.info("isFileRenamed - " + isFileRenamed);
           if(!isFileRenamed){
               s_logger.info("Failed to rename the file in the first attempt.");

               return null;
           }
            s_logger.info("Converted heap dump to PHD format...");
            System.out.println("Converted heap dump to PHD format...");
            // Metadata paths are updated only after the rename has succeeded, so a failed rename
            // leaves them pointing at the original file.
            HDMetaData.reInitializePHDPath(hdMetaData, request);
            s_logger.info("Reparsing PHD dump...");
            System.out.println("Reparsing PHD dump...");
            return parse(phdFile.getAbsolutePath(), hdMetaData, request);
        } catch (Exception e) {
            String errorDetails = ExceptionUtil.getDetails(e);
            s_logger.error("Failed to reparse the heap dump file - " + errorDetails);
            ErrorData error = ErrorHandler.getErrorData(ErrorHandler.NOT_HPROF_VERSION_CHANGED_EXTN_PHD, e,
                    hdMetaData);
            response.setErrorData(error);
            response.setStatus(Boolean.FALSE);
            s_logger.info("Returing response from reparseInvalidHD() - " + response);

            return response;
        }
    }

    /**
     * Tries File.renameTo up to 30 times and sleeps 2 seconds after each failure, so a rename that
     * never succeeds returns false after about 60 seconds of sleeping. If the thread is
     * interrupted, the flag is restored; each later sleep call then throws at once, so the
     * remaining tries run without pauses.
     */
    private static boolean isFileRenamed(File originalFile, File phdFile) {
        try {
            final int MAX_NUMBER_OF_TRIES = 30;
            final int SLEEP_DURATION_MS = 2_000;
            int numTries = 0;

            while (numTries < MAX_NUMBER_OF_TRIES) {
                boolean fileRenamed = originalFile.renameTo(phdFile);
                if (fileRenamed) {
                    return Boolean.TRUE;
                } else {
                    // Retry after a pause
                    s_logger.info("Failed to rename the file. Sleeping for 2 seconds.");
                    numTries++;
                    try {
                        Thread.sleep(SLEEP_DURATION_MS);
                    } catch (InterruptedException e) {
                       Thread.currentThread().interrupt();
                    }
                    continue;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to rename the file to .phd extension - " + ExceptionUtil.getDetails(e));
        }

        return Boolean.FALSE;
    }


    /**
     * Runs HDAnalyzer.getProblems on the snapshot and stores the leak problems list as JSON in
     * hd-eat-problem.json under the EAT folder of the active store. It returns the HeapProblem
     * even when there are no leak problems or storing fails, and returns null if the analysis call
     * throws.
     */
    private HeapProblem writeEATProblemsToStorage(ISnapshot snapshot, HDMetaData hdMetaData, HttpServletRequest request) {
        HeapProblem heapProblem = null;
        try {
            s_logger.info("Finding problems in heap dump...");
            HDAnalyzer hdAnalyzer = new HDAnalyzerImpl();
            Response<HeapProblem> heapProblemResponse = hdAnalyzer.getProblems(snapshot, 0L);
            heapProblem = heapProblemResponse.getResult();
            List<Problem> leakProblems = heapProblem != null ? heapProblem.getLeakProblems() : null;
            if (leakProblems == null) {
                return heapProblem;
            }
            s_logger.info("Found " + leakProblems.size() + " problems in heap dump...");
            s_logger.info("Storing problems to storage...");
            // Only the leak problems list is serialized, not the whole HeapProblem.
            String json = new Gson().toJson(leakProblems);
            InputStream stream = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
            StoreMan storeMan = StoreMan.getInstance(request);
            String problemFilePath = storeMan.isRemoteStorage() ? hdMetaData.getS3EATFolderPath()
                    : hdMetaData.getLocalEATFolderPath();
            // The folder path and the file name are joined with no separator, so the folder
            // getter's value must already end with one.
            problemFilePath = problemFilePath + "hd-eat-problem.json";
            storeMan.create(problemFilePath, stream);
            s_logger.info("Stored problems to storage successfully...");
        } catch (Exception e) {
            s_logger.error("Failed to write EAT problems to storage - " + ExceptionUtil.getDetails(e));
        }
        return heapProblem;
    }

    /**
     * Serializes the ErrorData with Gson and writes it as hd-eat-error.txt in the remote or local
     * EAT folder, matching the active store; a null errorData is written as the JSON text null,
     * and storage failures are only logged.
     */
    public void writeEatErrorFile(ErrorData errorData, HDMetaData metaData, HttpServletRequest request) {
        try {
            StoreMan storeMan = StoreMan.getInstance(request);
            String errorFilePath = storeMan.isRemoteStorage() ? metaData.getS3EATFolderPath()
                    : metaData.getLocalEATFolderPath();
            errorFilePath = errorFilePath + "hd-eat-error.txt";
            String error = new Gson().toJson(errorData);
            s_logger.info("Error object about to store - " + error);
            // The JSON goes in as a single-element list, giving a file with one line.
            List<String> content = new ArrayList<>(1);
            content.add(error);
            storeMan.create(errorFilePath, content);
        } catch (Exception e) {
            s_logger.error("Failed to write hd-eat-error.txt file - " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Fills the response one section at a time: problems, overview, potential leaks, largest
     * objects, histograms, unreachable objects, GC roots and duplicate classes. Each helper
     * catches its own exceptions and returns an empty default, so one failed section leaves the
     * others intact; an exception outside the helpers stops the remaining sections. The finally
     * block disposes the snapshot in every case, so it must not be used after this call.
     */
    private void buildAPIJSONResponse(ISnapshot snapshot, EATResponse response, LeakSuspect leakSuspect,
                                      HttpServletRequest request, HDMetaData metadata) {
        try {
            s_logger.info("Building troubleshooting report response for REST API...");
            // leakSuspect must not be null here; a null value throws, and the catch logs it before
            // any section is set.
            if (leakSuspect.getProblems() != null) {
                response.setProblems(leakSuspect.getProblems());
            }
            StoreMan storeMan = StoreMan.getInstance(request);
            // Histogram and dominator-tree queries get the dump's remote path when the store is
            // remote, and its local path otherwise.
            String hdFilePath = storeMan.isRemoteStorage() ? metadata.getS3FilePath() : metadata.getLocalFilePath();
            HeapDetails overview = getOverview(snapshot, Boolean.TRUE);
            response.setOverview(overview);
            List<PotentialMemoryLeak> potentialMemoryLeaks = getLeakSuspectForAPI(leakSuspect);
            response.setPotentialMemoryLeak(potentialMemoryLeaks);
            List<DominatorTreeByGroup> dominatorTree = getDominatorTreeByGroup(snapshot, Boolean.TRUE, hdFilePath);
            response.setLargestObjects(dominatorTree);
            List<HistogramByGroup> histograms = getHistogramsByGroup(snapshot, Boolean.TRUE, hdFilePath);
            response.setHistograms(histograms);
            UnreachableObject unreachableObject = getUnreachableObjects(snapshot, Boolean.TRUE);
            response.setUnreachableObjects(unreachableObject);
            List<GCRootData> gcRoot = getGCRoots(snapshot, Boolean.TRUE);
            response.setGcRoots(gcRoot);
            s_logger.info("Built troubleshooting report response for the REST API...");
            List<ClassItem> duplicateClasses = getDuplicateClasses(snapshot, Boolean.TRUE);
            response.setDuplicateClasses(duplicateClasses);
        } catch (Exception e) {
            s_logger.error("Failed to build Troubleshoot Report (EAT) API response - " + ExceptionUtil.getDetails(e));
        } finally {
            EATApplication.disposeSnapshot(snapshot);
        }
    }

    /**
     * Delegates to HDGetReportDataServlet.getOverview and unwraps the single result; on failure
     * the freshly built empty HeapDetails is returned.
     */
    private HeapDetails getOverview(ISnapshot snapshot, boolean isAPIRequest) {
        HeapDetails overview = new HeapDetails();
        try {
            s_logger.info("Computing overview...");
            HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
            Response<HeapDetails> overviewData = (Response) hdGetReportDataServlet.getOverview(snapshot, isAPIRequest);
            overview = overviewData.getResult();
            s_logger.info("Computed overview...");
        } catch (Exception e) {
            s_logger.error("API: Failed to get overview - " + ExceptionUtil.getDetails(e));
        }
        return overview;
    }

    /**
     * Asks for the first page of 10 root-level rows, sorted by the objects column in descending
     * order; on failure an empty UnreachableObject is returned.
     */
    private UnreachableObject getUnreachableObjects(ISnapshot snapshot, boolean isAPIRequest) {
        UnreachableObject unreachableObject = new UnreachableObject();
        try {
            s_logger.info("Computing unreachable objects...");
            DataTableRequest dataTableRequest = new DataTableRequest();
            dataTableRequest.setPageSize(10);
            dataTableRequest.setPageNumber(1);
            dataTableRequest.setRootNode(Boolean.TRUE);
            dataTableRequest.setColumn("objects");
            dataTableRequest.setOrder(Order.valueOf("DESC"));
            HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
            Response<UnreachableObject> unreachableObjectData = (Response) hdGetReportDataServlet.getUnreachableObjects(snapshot,
                    isAPIRequest, dataTableRequest);
            unreachableObject = unreachableObjectData.getResult();
            s_logger.info("Computed unreachable objects...");
        } catch (Exception e) {
            s_logger.error("API: Failed to get data for unreachable objects - " + ExceptionUtil.getDetails(e));
        }
        return unreachableObject;
    }

    /**
     * Maps each leak-suspect record to a PotentialMemoryLeak that holds its description and, when
     * present, its common and shortest paths to the accumulation point. A null suspect or a null
     * record list gives an empty list, and an exception in the loop returns the entries built so
     * far. Example: three records, one with null paths, give three entries, and that one carries
     * only a description.
     */
    public List<PotentialMemoryLeak> getLeakSuspectForAPI(LeakSuspect leakSuspect) {
        List<PotentialMemoryLeak> potentialMemoryLeaks = new ArrayList<>();
        try {
            s_logger.info("Computing memory leaks...");
            if (leakSuspect == null || leakSuspect.getRecords() == null) {
                return potentialMemoryLeaks;
            }
            List<Record> records = leakSuspect.getRecords();
            for (Record record : records) {
                PotentialMemoryLeak potentialMemoryLeak = new PotentialMemoryLeak();
                potentialMemoryLeak.setDescription(record.getDesc());
                if (record.getCommonPaths() != null)
                    potentialMemoryLeak.setCommonPathToAccumulationPoint(record.getCommonPaths());
                if (record.getPaths() != null)
                    potentialMemoryLeak.setShortestPathToAccumulationPoint(record.getPaths());
                potentialMemoryLeaks.add(potentialMemoryLeak);
            }
            s_logger.info("Computed memory leaks...");
        } catch (Exception e) {
            s_logger.info("Failed to build potential memory leak for REST API - " + ExceptionUtil.getDetails(e));
        }
        return potentialMemoryLeaks;
    }

    /**
     * Queries one histogram for each HistogramGroupType constant, each the first 10 root rows by
     * retained size in descending order, and adds one HistogramByGroup per constant with only the
     * matching group field set. An exception ends the loop and returns the groups collected so
     * far.
     */
    private List<HistogramByGroup> getHistogramsByGroup(ISnapshot snapshot, boolean isAPIRequest, String hdFilePath) {
        List<HistogramByGroup> histograms = new ArrayList<>();

        try {
            s_logger.info("Computing histograms...");
            DataTableRequest dataTableReuqest = new DataTableRequest();
            dataTableReuqest.setPageSize(10);
            dataTableReuqest.setPageNumber(1);
            dataTableReuqest.setRootNode(Boolean.TRUE);
            dataTableReuqest.setColumn("retainedSize");
            dataTableReuqest.setOrder(Order.valueOf("DESC"));
            for (HistogramGroupType group : HistogramGroupType.values()) {
                HistogramByGroup groupByHistogram = new HistogramByGroup();
                // The same DataTableRequest is reused for every group, so only groupBy changes
                // between calls; a constant missing from the switch still adds an entry with no
                // field set.
                dataTableReuqest.setGroupBy(group.name());
                HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
                Response<HistogramData> histoResponse = (Response) hdGetReportDataServlet.getHistogram(snapshot, Boolean.TRUE,
                        hdFilePath, dataTableReuqest);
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
            s_logger.info("Computed histograms...");
        } catch (Exception e) {
            s_logger.error("API: Failed to get the histograms by group - " + ExceptionUtil.getDetails(e));
        }
        return histograms;
    }

    /**
     * Requests the root type, first 10 rows by retained size in descending order; the result list
     * replaces the empty default only after the call succeeds.
     */
    private List<GCRootData> getGCRoots(ISnapshot snapshot, boolean isAPIRequest) {
        List<GCRootData> gcRoots = new ArrayList<>();
        try {
            s_logger.info("Computing GC roots...");
            DataTableRequest dataTableReuqest = new DataTableRequest();
            dataTableReuqest.setPageSize(10);
            dataTableReuqest.setPageNumber(1);
            dataTableReuqest.setType("root");
            dataTableReuqest.setRootNode(Boolean.TRUE);
            dataTableReuqest.setColumn("retainedSize");
            dataTableReuqest.setOrder(Order.valueOf("DESC"));
            HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
            Response<GCRootData> gcRootData = (Response) hdGetReportDataServlet.getGCRoots(snapshot, isAPIRequest,
                    dataTableReuqest);
            gcRoots = gcRootData.getResults();
            s_logger.info("Computed GC roots...");
        } catch (Exception e) {
            s_logger.error("API: Failed to get the GC roots - " + ExceptionUtil.getDetails(e));
        }
        return gcRoots;

    }

    /**
     * Queries the dominator tree once for each Grouping constant, NONE included, taking the top 10
     * items by retained size, and adds one DominatorTreeByGroup per constant with only the
     * matching field set. Results gathered before an exception are returned.
     */
    private List<DominatorTreeByGroup> getDominatorTreeByGroup(ISnapshot snapshot, boolean isAPIRequest,
                                                               String hdFilePath) {
        List<DominatorTreeByGroup> dominatorTree = new ArrayList<>();
        try {
            s_logger.info("Computing largest objects...");
            DataTableRequest dataTableRequest = new DataTableRequest();
            dataTableRequest.setPageSize(10);
            dataTableRequest.setPageNumber(1);
            dataTableRequest.setRootNode(Boolean.TRUE);
            dataTableRequest.setColumn("retainedSize");
            dataTableRequest.setOrder(Order.valueOf("DESC"));
            DominatorTreeByGroup dominatorTreeByGroup = new DominatorTreeByGroup();
            for (Grouping group : Grouping.values()) {
                dominatorTreeByGroup = new DominatorTreeByGroup();
                // The shared request is given the current grouping before each servlet call; a
                // constant not named in the switch still adds an entry with no field set.
                dataTableRequest.setGroupBy(group.name());
                HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
                Response<? extends DominatorTreeData> dominatorTreeResponse = (Response) hdGetReportDataServlet.getDominatorTree(
                        snapshot, isAPIRequest, hdFilePath, dataTableRequest);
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
            s_logger.info("Computed largest objects...");
        } catch (Exception e) {
            s_logger.error("API: Failed to get the dominator tree by group - " + ExceptionUtil.getDetails(e));
        }
        return dominatorTree;
    }

    /**
     * Duplicate classes are requested with the CLASS type, sorted by count in descending order,
     * first 10 rows; on failure an empty list is returned.
     */
    private List<ClassItem> getDuplicateClasses(ISnapshot snapshot, boolean isAPIRequest) {
        List<ClassItem> duplicateClasses = new ArrayList<>();
        try {
            DataTableRequest dataTableReuqest = new DataTableRequest();
            dataTableReuqest.setPageSize(10);
            dataTableReuqest.setPageNumber(1);
            dataTableReuqest.setType(DuplicateClass.CLASS.toString());
            dataTableReuqest.setColumn("count");
            dataTableReuqest.setOrder(Order.valueOf("DESC"));
            HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
            Response<ClassItem> duplicateClassResponse = (Response) hdGetReportDataServlet.getDuplicateClass(snapshot,
                    isAPIRequest, dataTableReuqest);
            duplicateClasses = duplicateClassResponse.getResults();
        } catch (Exception e) {
            s_logger.error("API: Failed to get duplicate classes - " + ExceptionUtil.getDetails(e));
        }
        return duplicateClasses;
    }

    /**
     * Requests the first 10 class-loader rows for type class with no sort column; on failure an
     * empty ClassLoader is returned.
     */
    private com.eat.model.classloaders.ClassLoader getClassLoaders(ISnapshot snapshot, boolean isAPIRequest) {
        com.eat.model.classloaders.ClassLoader classLoader = new com.eat.model.classloaders.ClassLoader();
        try {
            DataTableRequest dataTableRequest = new DataTableRequest();
            dataTableRequest.setPageSize(10);
            dataTableRequest.setPageNumber(1);
            dataTableRequest.setType("class");
            HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
            Response<com.eat.model.classloaders.ClassLoader> classLoaderResponse = (Response) hdGetReportDataServlet.getClassloader(snapshot, isAPIRequest,
                    dataTableRequest);
            classLoader = classLoaderResponse.getResult();
        } catch (Exception e) {
            s_logger.error("API: Failed to get class loaders - " + ExceptionUtil.getDetails(e));
        }
        return classLoader;
    }

    /**
     * Only paging is set for direct byte buffers; on failure an empty DirectByteBuffer is
     * returned.
     */
    private DirectByteBuffer getDirectByteBuffer(ISnapshot snapshot, boolean isAPIRequest) {
        DirectByteBuffer directByteBuffer = new DirectByteBuffer();
        try {
            DataTableRequest dataTableRequest = new DataTableRequest();
            dataTableRequest.setPageSize(10);
            dataTableRequest.setPageNumber(1);
            HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
            Response<DirectByteBuffer> dbbResponse = (Response) hdGetReportDataServlet.getDirectByteBuffer(snapshot, isAPIRequest,
                    dataTableRequest);
            directByteBuffer = dbbResponse.getResult();
        } catch (Exception e) {
            s_logger.error("API: Failed to get direct byte buffer - " + ExceptionUtil.getDetails(e));
        }
        return directByteBuffer;
    }

    /**
     * Passes the original request through to the servlet; on failure an empty SystemProperties is
     * returned.
     */
    private SystemProperties getSystemProperties(ISnapshot snapshot, boolean isAPIRequest, HttpServletRequest request) {
        SystemProperties sysProperties = new SystemProperties();
        try {
            HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
            Response<SystemProperties> sysResponse = (Response) hdGetReportDataServlet.getSystemProperties(snapshot, isAPIRequest,
                    request);
            sysProperties = sysResponse.getResult();
        } catch (Exception e) {
            s_logger.error("API: Failed to get system properties - " + ExceptionUtil.getDetails(e));
        }
        return sysProperties;
    }

    /**
     * For apps other than HeapHero, builds a child mock request, computes the RCA workflow storage
     * directory and the metadata record path inside it, and writes status notes there before
     * analysis; for HeapHero the child request, dir and path stay null. The processor then runs on
     * this thread for non-web requests, or on a new thread for web requests.
     */
    private LeakSuspect findLeaks(ISnapshot snapshot, HDMetaData metadata, HttpServletRequest request) {
        StoreMan storeMan = StoreMan.getInstance(request);
        String storageFilePath = null;
        String dir = null;
        MockHttpServletRequest childRequest = null;
        if (App.HEAP_HERO != App.getApp(request)) {
            childRequest = buildMockRequest(request, metadata);
            StringBuilder storageDir = storeMan.computeStorageDir(childRequest, Workflow.RCA);
            storageFilePath = YCReceiverServlet.computeCrashRecordFilePath(storageDir, YCrashDataType.META_DATA,
                    storeMan.separator(), childRequest);
            dir = storageDir.toString();

            // Write status update into the metadata file.
            CalendarIncidentBuilder.writeMetadataNotes(request, childRequest, metadata, storeMan, storageFilePath);
        }

        LeakSuspectAsyncProcessor lsap = new LeakSuspectAsyncProcessor(metadata, snapshot, request, childRequest,
                storeMan, dir, storageFilePath);
        LeakSuspect ls = new LeakSuspect();
        if (!metadata.isWebRequest()) {
            s_logger.info("Started calculating the leak suspect synchronously");
            ls = lsap.findLeaks(metadata, snapshot, request, childRequest, dir, storageFilePath);
        } else {

            s_logger.info("Started calculating the leak suspect asynchronously");
            Thread thread = new Thread(lsap);
            thread.start();

            // The empty placeholder is stored as in progress and also returned, so callers on the
            // web path never get analysis results from this method.
            lsap.storeFindLeakInProgress(ls);
        }
        return ls;
    }

    /**
     * Builds a child request with ts (the incident timestamp), de (the device), dt set to meta,
     * and apiKey, attaches it to the parent request as the childRequest attribute, and copies the
     * org into it. For HeapHero an empty mock request is returned and the parent is left
     * unchanged.
     */
    public static MockHttpServletRequest buildMockRequest(HttpServletRequest request, HDMetaData metadata) {
        MockHttpServletRequest childRequest = new MockHttpServletRequest();
        if (App.HEAP_HERO != App.getApp()) {
            // Provide timestamp
            String timestamp = CalendarIncidentBuilder.getTimestamp(request, metadata);
            childRequest.setParameter("ts", timestamp);
            childRequest.setParameter("de", metadata.getYcDevice());
            childRequest.setParameter("dt", "meta");
            childRequest.setParameter("apiKey", metadata.getApiKey());
            request.setAttribute("childRequest", childRequest);
            // Set org id
            CloudUtil.setOrgInChildRequest(request, childRequest);
        }
        return childRequest;
    }

    /**
     * Computes leak suspects on the calling thread, setting the remote leak-suspect status to
     * STARTED before and COMPLETED after, even when analysis throws. The suspect and then the
     * problems are uploaded only when the analyzer reports success and returns a result.
     */
    @Deprecated
    private LeakSuspect findLeakSuspect(ISnapshot snapshot, HDMetaData metadata, HttpServletRequest request) {
        metadata.getHdFilesRemoteStatus().setLeakSuspectStoredRemotely(UploadPosition.STARTED);
        s_logger.info("Started calculating the leak suspect asynchronously");
        LeakSuspect ls = null;
        try {
            HDAnalyzer hdAnalyzer = new HDAnalyzerImpl();
            Response<LeakSuspect> leakSuspects = hdAnalyzer.getLeakSuspect(snapshot, 0l, HDGetReportDataServlet.LEAK_OBJECT_MAX_SIZE);
            ls = leakSuspects.getResult();
            if (leakSuspects.getStatus() && ls != null) {
                uploadLeakSuspect(ls, metadata, request);
                uploadProblems(ls, metadata, request);
            }

        } catch (Exception e) {
            s_logger.error("Failed to find leak suspect and problems - " + ExceptionUtil.getBriefDetails(e));
        }
        metadata.getHdFilesRemoteStatus().setLeakSuspectStoredRemotely(UploadPosition.COMPLETED);
        s_logger.info("Completed calculating the leak suspect asynchronously");
        return ls;
    }

    /**
     * Remote stores get the remote leak-suspect path from the metadata, and other stores the local
     * one.
     */
    @Deprecated
    private String getLeakSuspectStoragePath(StoreMan storeMan, HDMetaData metadata) {
        return storeMan.isRemoteStorage() ? metadata.getS3LeakSuspectFilePath()
                : metadata.getLocalLeakSuspectFilePath();
    }

    /**
     * Serializes the suspect once into UTF-8 JSON bytes and writes them from a fresh stream each
     * time, since a stream can be read only once. The first write is a local backup unless local
     * storage is set to DELETE, and the second goes to the active store only when remote storage
     * is set to UPLOAD. Any failure is logged and ends the method.
     */
    @Deprecated
    private void uploadLeakSuspect(LeakSuspect ls, HDMetaData metadata, HttpServletRequest request) {
        try {
            String leakSuspectStr = new Gson().toJson(ls);
            byte[] bytes = new byte[0];
            try (InputStream stream = new ByteArrayInputStream(leakSuspectStr.getBytes(StandardCharsets.UTF_8))) {
                bytes = IOUtils.toByteArray(stream);
            }

            // Step 1: Take a backup on the local disk.
            if (LocalStoragePosition.DELETE != metadata.getHdFilesRemoteStatus().getStoreLeakSuspectLocally()) {
                StoreMan storeMan = StoreMan.getLocalDisk();
                try (InputStream stream = new ByteArrayInputStream(bytes)) {
                    storeMan.create(metadata.getLocalLeakSuspectFilePath(), stream);
                    s_logger.info("Stored leak-suspect.json on local disk...");
                }
            }

            // Step 2: Upload on remote storage.
            if (RemoteStoragePosition.UPLOAD != metadata.getHdFilesRemoteStatus().getStoreLeakSuspectRemotely()) {
                s_logger.info("The leak-suspect.json file is not allowed to store on remote storage.");
                return;
            }
            s_logger.info("Started uploading leak-suspect.json to remote storage...");
            StoreMan storeMan = StoreMan.getInstance(request);
            String filePath = getLeakSuspectStoragePath(storeMan, metadata);
            try (InputStream stream = new ByteArrayInputStream(bytes)) {
                storeMan.create(filePath, stream);
                s_logger.info("Uploaded leak-suspect.json to remote storage...");
            }
        } catch (Exception e) {
            s_logger.error("Failed to upload leak suspect result to storage - " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Returns the EAT folder for the active store, not a file path; callers append the file name.
     */
    @Deprecated
    private String getProblemFilePath(StoreMan storeMan, HDMetaData metadata) {
        return storeMan.isRemoteStorage() ? metadata.getS3EATFolderPath()
                : metadata.getLocalEATFolderPath();
    }

    /**
     * Returns without writing when hasProblem is false or the problem list is null or empty;
     * otherwise writes the list as JSON to hd-eat-problem.json in the EAT folder from
     * getProblemFilePath, and only logs failures.
     */
    @Deprecated
    private void uploadProblems(LeakSuspect ls, HDMetaData metadata, HttpServletRequest request) {
        try {
            s_logger.info("Finding problems in heap dump...");
            if (ls.hasProblem() == false || ls.getProblems() == null || ls.getProblems().isEmpty()) {
                s_logger.info("The tool couldn't find any problem in your heap dump...");
                return;
            }
            s_logger.info("Found " + ls.getProblems().size() + " problems in heap dump...");
            s_logger.info("Storing problems to storage...");
            String json = new Gson().toJson(ls.getProblems());
            InputStream stream = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
            StoreMan storeMan = StoreMan.getInstance(request);
            String problemFilePath = getProblemFilePath(storeMan, metadata);
            problemFilePath = problemFilePath + "hd-eat-problem.json";
            storeMan.create(problemFilePath, stream);
            s_logger.info("Stored problems to storage successfully...");
        } catch (Exception e) {
            s_logger.error("Failed to upload problems - " + ExceptionUtil.getBriefDetails(e));
        }
    }
}
