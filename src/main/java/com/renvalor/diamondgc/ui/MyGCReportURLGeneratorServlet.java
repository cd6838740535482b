/*
 * Turns a request for a GC report share link into a plain-text URL. doProcess either reuses an
 * incoming "p" value or decodes the "f" value. For "f", generateShareableLink copies the archived
 * file into a shared location, either the org's S3 bucket or the local shared drive, and
 * generateURLWithOutPath base64url-encodes the shared path into a "p" parameter. Both branches
 * then append the channel attribute and, for secure requests, the security parameter. The static
 * helpers build the other report and graph URLs. getFilePathToClient builds the "p" or "f" query
 * fragment that pages hand back to the client.
 */
package com.renvalor.diamondgc.ui;

import com.google.common.base.Charsets;
import com.google.common.io.BaseEncoding;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.Channel;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.StorageReader;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StringUtil;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MyGCReportURLGeneratorServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(MyGCReportURLGeneratorServlet.class);

    /**
     * Parameter name for a path that is already encoded and shared; every generated report URL
     * also carries its path under this key.
     */
    public static final String PATH = "p";
    /**
     * Parameter name for a base64url-encoded, archive-relative path that has not been copied to
     * the shared area yet.
     */
    public static final String FILE = "f";
    public static final String MY_GC = "myGC";

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    /**
     * GET and POST both land here. Any exception produces a fixed apology text instead of a URL,
     * so the response body is either a URL or that message.
     */
    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        response.setContentType("text/plain;charset=UTF-8");
        response.setHeader("X-Content-Type-Options", "nosniff");
        try {
            String reportSharingURL = null;
            String securityParam = "";
            // For non-secure requests securityParam stays empty. For secure ones the incoming
            // value is echoed back as it arrived and appended to the link.
            if (AppOffering.isSecure(request)) {
                securityParam = "&" + AppOffering.S_PARAM_KEY+ "=" + request.getParameter(AppOffering.S_PARAM_KEY);
            }

            // A "p" value is passed through unchanged, so links that are already shared never
            // trigger a storage copy.
            if (StringUtil.isValid(request.getParameter(PATH))) { // Resource referred via shared URL
                reportSharingURL = (ShareURLUtil.urlPrefix(request) + "/my-gc-report.jsp?") + PATH + "=" + request.getParameter(PATH) + securityParam;
            } else {
                String archivedFilePath = request.getParameter(FILE);
                // copy gzip file to shareable dir to from archived dir and return path
                String link = generateShareableLink(request, archivedFilePath);
                // generateShareableLink returns a path that starts with '/', so it joins the
                // prefix without adding a separator.
                reportSharingURL = ShareURLUtil.urlPrefix(request) + link;
            }

            // The channel attribute is joined with "&", which relies on both branches having
            // already put a '?' into the URL.
            reportSharingURL += "&" + Channel.buildChannelAttribute(request) + securityParam;
            s_logger.info("Generated report sharing Link: " + reportSharingURL);
            response.getWriter().write(reportSharingURL);
        } catch (Exception  e) {
            // getSession(TRUE) creates a session when none exists, so building this log line does
            // not depend on one already being present.
            s_logger.error("Failed to build link URL: " + request.getSession(Boolean.TRUE).getAttribute("FILE") + ExceptionUtil.getDetails(e));
            response.getWriter().write("Sorry, unable to generate URL");
        }
    }

    /**
     * Decodes the base64url "f" value into a path. An S3 path has its archived-dir token swapped
     * for the shared-dir token and is copied inside the org's GCeasy bucket. A local path is
     * resolved under the archived directory, checked, and then copied to the shared drive. The
     * result looks like "/my-gc-report.jsp?p=<encoded shared path>".
     */
    public static String generateShareableLink(HttpServletRequest request, String archivedFilePath) throws Exception {
        archivedFilePath = new String(BaseEncoding.base64Url().decode(archivedFilePath) , "utf-8" );
        String sharedFilePath = null;
        if (StorageUtil.isS3FilePath(archivedFilePath)) {
            // replace swaps every occurrence of the archived-dir token, not just the first one.
            sharedFilePath = archivedFilePath.replace(S3FormBuilder.S3_ARCHIVED_DIR, S3FormBuilder.S3_SHARED_DIR);
            StorageReader reader = StorageUtil.getReader();
            String bucket = S3FormBuilder.getBucketName(App.GC_EASY, CloudUtil.getOrg(request));
            reader.copyFile(bucket, archivedFilePath, sharedFilePath);
        } else {
            // Archived gzip file stored in archive directory. Copy the same into share directory
            archivedFilePath = FileUtil.getArchivedDir() + archivedFilePath;
            // The trailing separator keeps a sibling directory from passing the check: with
            // archive dir /data/arch, the path /data/archive2/x does not start with "/data/arch/".
            String archivedDirPath = new File(FileUtil.getArchivedDir()).getCanonicalPath() + File.separator;
            // Canonicalizing resolves ".." segments first, so a relative path that climbs out of
            // the archive is rejected before any copy happens.
            if (!new File(archivedFilePath).getCanonicalPath().startsWith(archivedDirPath)) {
                throw new IOException("File is outside the archive directory: " + archivedFilePath);
            }
            sharedFilePath = FileUtil.copyFileToSharedDrive(archivedFilePath);

        }

        return generateURL(sharedFilePath);
    }

    public static String generateURL(String sharedFilePath) {
        return '/' + generateURLWithOutPath("my-gc-report.jsp?", sharedFilePath);
    }

    public static String generateURLWithOutPath(String sharedFilePath) {
        return generateURLWithOutPath("my-gc-report.jsp?", sharedFilePath);
    }

    public static String generateURLWithOutPathNMT(String fileName) {
        return generateURLWithOutPath("nm-report.jsp?", fileName);
    }

    /**
     * Encodes the path's UTF-8 bytes as base64url and appends it after "p=". For example, resource
     * "my-gc-report.jsp?" and path "a/b.gz" give "my-gc-report.jsp?p=YS9iLmd6". Encoding errors
     * are only logged here.
     */
    public static String generateURLWithOutPath(String resource, String sharedFilePath) {
        String encodedFilePath = null;
        try {
            encodedFilePath = BaseEncoding.base64Url().encode(sharedFilePath.getBytes( Charsets.UTF_8 ));
        } catch (Exception e) {
            s_logger.error("Failed to generateURLWithOutPath: " + ExceptionUtil.getDetails(e));
        }

        return resource + PATH + "=" + encodedFilePath;
    }

    /**
     * Same "p=" encoding as generateURL, but pointed at the graph page.
     */
    public static String generateGraphURL(String sharedFilePath) {
        return '/' + generateURLWithOutPath("gc-api-graph.jsp?", sharedFilePath);
    }

    /**
     * Builds a report link from the given path without copying anything. Any failure yields an
     * empty string rather than an exception.
     */
    public static String generateArchivedDirShareableLink(HttpServletRequest request, String archivedFilePath) {
        String altURL = "";
        try {
            altURL = ShareURLUtil.urlPrefix(request) + generateURL(archivedFilePath);
        } catch (Exception e) {
            s_logger.error("Failed to generateShareableLinkWithOutMoving: " + ExceptionUtil.getDetails(e));
            altURL = "";
        }
        return altURL;
    }

    /**
     * Returns "" when there is no "p" and the path is blank, when a local path does not contain
     * the archived directory, or when anything throws. Callers must therefore handle an empty
     * result.
     */
    public static String getFilePathToClient(HttpServletRequest request, String archivedFilePath) {
        try {
            String fileParamPath = "";
            // The literal "p" is the same key as PATH, so an incoming shared link is forwarded as
            // is, with the channel attribute added.
            if (StringUtil.isValid(request.getParameter("p"))) {
                fileParamPath = "p=" + request.getParameter("p") + "&" + Channel.buildChannelAttribute(request);
            } else {
                if (StringUtil.isValid(archivedFilePath) == false) {
                    return "";
                }

                if (StorageUtil.isS3FilePath(archivedFilePath) == false) { // LOCAL_STORAGE
                    int index = archivedFilePath.indexOf(FileUtil.getArchivedDir());

                    if (index == -1) {
                        return "";
                    }

                    // Keeps only the part after the archived directory. With archived dir
                    // "/data/arch/", the path "/data/arch/x.gz" becomes "x.gz".
                    archivedFilePath = archivedFilePath.substring(index + FileUtil.getArchivedDir().length());
                }

                fileParamPath = "f=" + CodecUtil.base64Encode(archivedFilePath) + "&" + Channel.buildChannelAttribute(request);
            }
            return fileParamPath;
        } catch (Exception e) {
            s_logger.error("Failed build archive file path string: " + archivedFilePath + ", " + ExceptionUtil.getDetails(e));
            return "";
        }
    }
}
