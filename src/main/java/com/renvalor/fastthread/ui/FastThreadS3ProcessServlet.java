/*
 * Builds a thread-dump report from files given either by a fresh upload (paths in the session) or
 * by a share link (the decoded "p" value). Uploaded paths are read from storage when storage is
 * configured and from local disk otherwise. Share links are routed by the form of the path, and
 * their local paths must lie under the upload root. Each reader gathers parallel lists of names
 * and dump contents and hands them to doProcessFastThread. On failure, the response body is the
 * error page's relative path and the message is put in the session. The uploaded paths are always
 * removed from the session at the end.
 */
package com.renvalor.fastthread.ui;

import com.renvalor.diamondgc.ui.DiamondGCS3ProcessServlet;
import com.renvalor.diamondgc.ui.MyGCReportServlet;
import com.renvalor.entity.Org;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.framework.servlet.CrossOverServlet;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StorageFileReadHelper;
import com.renvalor.util.StorageReader;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FastThreadS3ProcessServlet extends CrossOverServlet {
    private static final Logger s_logger  = LogManager.getLogger(FastThreadS3ProcessServlet.class);
    public static final int MAX_FILE_UPLOAD_LIMIT  = 5;

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    /**
     * A raw GC upload in the session counts as new and a share link counts as old; everything
     * else, including a failure while checking, counts as new.
     */
    public static boolean isNewReport(HttpServletRequest request) {
        try {
            if (MyGCReportServlet.isRawUpload(request)) {
                return Boolean.TRUE;
            }
            if (isSharedReport(request)) {
                return Boolean.FALSE;
            }
        } catch (Exception e) {
            s_logger.error("Failed to compute isNewReport: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.TRUE;
    }

    public static boolean isSharedReport(HttpServletRequest request) {
        String isSharedReport = request.getParameter("isSharedReport");
        // Only the value "t", in any case, marks a shared report.
        if (isSharedReport != null && isSharedReport.equalsIgnoreCase("t")) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public void doProcess(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        try {
            // The session is created if it is missing, so the later getSession() calls always find
            // one.
            HttpSession session = request.getSession(Boolean.TRUE);
            ThreadUtil.clearSession(session, request);
            // Set the app name
            request.setAttribute("a", CodecUtil.base64Encode(App.FAST_THREAD.toString()));
            boolean isNewReport = isNewReport(request);

            List<String> filePaths = (List) request.getSession().getAttribute(FastThreadUploadServlet.FILE_PATHS);
            // Upload paths are present only when an upload has just happened. Whether the storage
            // or the local reader is used then depends on configuration, not on the form of each
            // path.
            if (filePaths != null) {
                if (StorageConfigurations.isStorageConfigured()) {
                    doProcessS3Files(request, response, filePaths, isNewReport);
                } else {
                    doProcessLocalFiles(request, response, filePaths, isNewReport);
                }
                return;
            }

            if (filePaths == null) {
                // if filePaths == null, this request is from share link
                String oneLineFilePath = request.getParameter("p");
                if (!StringUtil.isValid(oneLineFilePath)) {
                    oneLineFilePath = (String)request.getAttribute("p");
                }
                // As in the GC report servlet, the parameter comes first and a request attribute
                // of the same name is the fallback.
                oneLineFilePath = CodecUtil.base64Decode(oneLineFilePath);

                if (StorageUtil.isS3FilePath(oneLineFilePath)) {
                    // One decoded string can name several files, and ShareURLUtil splits it into
                    // separate paths.
                    filePaths = ShareURLUtil.convertToS3FilePaths(oneLineFilePath);
                    doProcessS3Files(request, response, filePaths, isNewReport);
                } else {
                    // otherwise this is a local file path, read only from below the upload folder
                    filePaths = ShareURLUtil.convertToLocalFilePaths(oneLineFilePath);
                    // Every path is checked before any file is read, so one path outside the
                    // upload root rejects the whole link.
                    for (String filePath : filePaths) {
                        if (!MyGCReportServlet.isUnderUploadDir(filePath)) {
                            throw new IllegalArgumentException("Report not found");
                        }
                    }
                    doProcessLocalFiles(request, response, filePaths, isNewReport);
                }
            }

        } catch (IllegalArgumentException iae) {
            s_logger.error("Failed to upload thread dump file - " +  ExceptionUtil.getDetails(iae));
            // The exception's own message is what the user sees.
            UserErrorUtil.setErrorMsgInSession(iae.getMessage(), request);
            response.getWriter().write( "./ft-error.jsp");
        } catch (Throwable e) {
            // Storage-read failures are recognised by their message text; they get a longer
            // explanation and are not logged.
            if (e.getMessage() != null && e.getMessage().contains("Failed to read from the storage!")) {
                UserErrorUtil.setErrorMsgInSession("Failed to upload your file. It's caused because of one of the following reasons:" +
                                "<br/><ol><li> Your corporate firewall/network connectivity issue preventing you to upload files.</li>" +
                                "<li> You are using old version of the browser. Try a different browser or newer version</li>" +
                                "<li> File size is very large.</li></ol><br/>" +
                                "We recommend you to purchase <a href=\"ft-pricing.jsp\"><u>'Enterprise Edition'</u></a> to enjoy 10x faster, secure, unlimited report archival and unlimited file size uploads",
                        request);
            } else {
                s_logger.error("Sorry, Failed to handle your request - " +  ExceptionUtil.getDetails(e));
                UserErrorUtil.setErrorMsgInSession("Sorry, Failed to handle your request", request);
            }
            // Both failure branches reply with the same error-page path.
            response.getWriter().write( "./ft-error.jsp");
        } finally {
            HttpSession session = request.getSession();
            // Clearing the paths means a later request without a new upload is handled as a share
            // link.
            session.removeAttribute(FastThreadUploadServlet.FILE_PATHS);
        }
    }

    protected void doProcessS3Files(HttpServletRequest request, HttpServletResponse response,
                                   List<String> filePaths, boolean isNewReport) throws Exception {
        // An empty list throws IllegalStateException, which ends in the generic error message.
        if (filePaths.size() == 0) {
            throw new IllegalStateException("Failed to read the files");
        }

        // Read the files stored in the storage container
        List<String> fileNames = new ArrayList<>();
        List<String> filePathList = new ArrayList<>();
        List<List<String>> threadDumpsContent = new ArrayList<>();
        for (String storageFilePath : filePaths) {
            String originalFileName = DiamondGCS3ProcessServlet.extractS3OriginalFileName(storageFilePath);
            Org org = CloudUtil.getOrg(request);
            // The bucket depends on the report type and the caller's organisation, and it is
            // looked up again for each file.
            String bucket = AppOffering.isYCrashReport(request) ? S3FormBuilder.getBucketName(App.YC, org) : S3FormBuilder.getBucketName(App.FAST_THREAD, org);
            s_logger.info("Bucket: " + bucket + ", isYCrash: " + AppOffering.isYCrashReport(request));
            StorageReader reader = StorageUtil.getReader();
            try (InputStream s3InputStream = reader.getStorageInputStream(bucket, storageFilePath)) {
                List<List<String>> multiThreadDumps = StorageFileReadHelper.readStorageZipFileWithMultipleEntries(s3InputStream, storageFilePath, Boolean.FALSE);
                // A null or empty result means the file was not read as a multi-entry zip, so the
                // same stream is then read as one plain file.
                if (multiThreadDumps == null || multiThreadDumps.size() == 0) {
                    List<String> threadDumpContent = StorageFileReadHelper.readStorageFileContents(s3InputStream, storageFilePath);
                    threadDumpsContent.add(threadDumpContent);
                    fileNames.add(originalFileName);
                    filePathList.add(storageFilePath);
                } else {
                    // For Zip file having multiple entries, single storage path will be present in the following
                    // scenario.
                    // s3path : x.zip
                    // entries:  x1.txt, x2.txt
                    //
                    // fileNames: x.zip , x.zip

                    if( multiThreadDumps.size() == 1 ){
                        threadDumpsContent.add(multiThreadDumps.get(0));
                        fileNames.add(originalFileName);
                        filePathList.add(storageFilePath);
                    } else{
                        threadDumpsContent.addAll(multiThreadDumps);
                        filePathList.add(storageFilePath);
                        for(int i=0; i< multiThreadDumps.size(); i++)
                        fileNames.add(originalFileName);
                    }
                }
            }
        }
        doProcessFastThread(request, response, filePathList, fileNames, threadDumpsContent, isNewReport);
    }

    protected void doProcessLocalFiles(HttpServletRequest request, HttpServletResponse response,
                                    List<String> filePaths, boolean isNewReport) throws Exception {
        // An empty list is rejected the same way as in the storage reader.
        if (filePaths.size() == 0) {
            throw new IllegalStateException("Failed to read the files");
        }

        // Read the files stored in FT local environment
        List<String> hackFilePaths = new ArrayList<>();
        List<String> fileNames = new ArrayList<>();
        List<List<String>> threadDumpsContent = new ArrayList<>();
        for (String filePath : filePaths) {
            String originalFileName = DiamondGCS3ProcessServlet.extractLocalOriginalFileName(filePath);
            // readLocalFTContents appends to the three lists it is given. The incoming filePaths
            // list, not hackFilePaths, is what goes on to doProcessFastThread.
            FastThreadUploadServlet.readLocalFTContents(filePath, originalFileName, threadDumpsContent, hackFilePaths, fileNames);
        }
        doProcessFastThread(request, response, filePaths, fileNames, threadDumpsContent, isNewReport);
    }


}
