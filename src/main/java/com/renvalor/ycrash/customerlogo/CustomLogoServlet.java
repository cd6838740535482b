/*
 * Serves a configurable logo image for HTTP GET and POST, both routed to doProcess. The logo name
 * comes from the customLogo system property. Remote storage is tried first when StoreMan reports
 * remote storage and the file exists there, then the local upload directory. The bytes and MIME
 * type found are kept in static fields shared by every request. If neither source yields bytes,
 * nothing is written, and failures fall back to an empty 200 text/plain reply.
 */
package com.renvalor.ycrash.customerlogo;

import com.amazonaws.util.IOUtils;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StorageUtil;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.ui.YcrashCustomLogo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomLogoServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(CustomLogoServlet.class);

    /**
     * Exceptions escaping doProcess are only logged; this method sets no error status.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        try {
            doProcess(req, resp);
        } catch(Exception e) {
            s_logger.error("Failed to get the customLogo: " + ExceptionUtil.getDetails(e));
        }
    }


    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        try {
            doProcess(req, resp);
        } catch(Exception e) {
            s_logger.error("Failed to post the customLogo: " + ExceptionUtil.getDetails(e) );
        }
    }


    // Static cached variables to store both remote and local logo data
    private static byte[] cachedRemoteLogo = null;
    /**
     * The remote and local caches are filled once and nothing in this class clears them, so a
     * replaced logo file keeps being served from memory while the class stays loaded.
     */
    private static String cachedRemoteMimeType = null;
    private static byte[] cachedLocalLogo = null;
    private static String cachedLocalMimeType = null;

    protected void doProcess(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        String sysProp = System.getProperty("customLogo");
        StoreMan storeMan = StoreMan.getInstance(req);

        try {
            // Try to fetch from remote storage if caching allows and it exists
            if (isCustomLogoExistCacheRemoteStorage(sysProp, storeMan)) {
                s_logger.info("Serving custom logo from remote storage");

                // A failed remote read leaves the cache null, so the next request retries. An
                // empty array is kept, fails the length check below, and sends every later request
                // on to the local branch.
                if (cachedRemoteLogo == null) {
                    cachedRemoteLogo = loadFileContentFromRemoteStorage(sysProp);
                    cachedRemoteMimeType = determineMimeType(cachedRemoteLogo, sysProp);
                }

                if (cachedRemoteLogo != null && cachedRemoteLogo.length > 0) {
                    writeResponse(resp, cachedRemoteLogo, cachedRemoteMimeType);
                    return;
                }
            }

            // If remote fails or logo not present, attempt local file (with caching)
            StoreMan localStoreMan = StoreMan.getLocalDisk();
            if (YcrashCustomLogo.isCustomLogoExistInUploadDir(sysProp, localStoreMan)) {
                s_logger.info("Serving custom logo from local storage");

                if (cachedLocalLogo == null) {
                    // The file path comes from YcrashCustomLogo.customLogoPath, separately from
                    // the upload-dir check above. A missing file or a directory ends the request
                    // with an empty reply instead of falling through.
                    File logoFile = new File(YcrashCustomLogo.customLogoPath(sysProp));
                    if (!logoFile.exists() || logoFile.isDirectory()) {
                        s_logger.warn("Custom logo file does not exist or is a directory: " + logoFile.getAbsolutePath());
                        sendEmptyResponse(resp);
                        return;
                    }

                    cachedLocalLogo = readFileToByteArray(logoFile);
                    cachedLocalMimeType = determineMimeType(cachedLocalLogo, sysProp);
                }

                if (cachedLocalLogo != null && cachedLocalLogo.length > 0) {
                    writeResponse(resp, cachedLocalLogo, cachedLocalMimeType);
                    return;
                }
            }

            // If all fail, return nothing

        } catch (Exception e) {
            s_logger.error("Error processing custom logo: " + ExceptionUtil.getDetails(e));
            sendEmptyResponse(resp);
        }
    }

    private byte[] readFileToByteArray(File file) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream();
             InputStream in = new FileInputStream(file)) {
            // Reads 8 KB at a time until read returns -1, so the whole file ends up in memory.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        }
    }

    private static String determineMimeType(byte[] imageBytes, String filePath) throws IOException {
        try {
            // Content sniffing is tried first, and the file name extension is the fallback, also used
            // when sniffing only finds generic XML. A failure returns an empty string as the content type.
            String mimeType = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(imageBytes));
            // Example: SVG bytes that start with an XML declaration sniff as application/xml, so a
            // name ending in .svg turns that into image/svg+xml. PNG bytes sniff as image/png and
            // skip the fallback.
            if (mimeType == null || "application/xml".equals(mimeType)) {
                mimeType = getMimeType(filePath);
            }
            return mimeType;
        } catch (Exception e) {
            s_logger.error("Failed to determineMimeType:"+ExceptionUtil.getBriefDetails(e));
        }
        return "";
    }

    private static void writeResponse(HttpServletResponse resp, byte[] content, String mimeType) throws IOException {
        resp.setContentType(mimeType);
        // The content length is set from the byte count before streaming, and try-with-resources
        // closes the servlet output stream after the write.
        resp.setContentLength(content.length);
        try (OutputStream out = resp.getOutputStream()) {
            out.write(content);
        } catch (Exception e) {
            s_logger.error("Error writing logo to response: " + ExceptionUtil.getDetails(e));
            sendEmptyResponse(resp);
        }
    }


    /**
     * Only a true result is remembered. While this is false, each call asks StoreMan again, and an
     * exception keeps the previous value.
     */
    private static Boolean customLogoExistCacheRemoteStorage = false;


    private static boolean isCustomLogoExistCacheRemoteStorage(String customLogoFileName, StoreMan storeMan) {
        if (customLogoExistCacheRemoteStorage) {
            return customLogoExistCacheRemoteStorage;
        }

        try {
            customLogoExistCacheRemoteStorage =  storeMan.isRemoteStorage() && storeMan.doesFileExist(customLogoFileName);
        } catch (Exception e) {
            s_logger.error("Failed in isCustomLogoExistCacheRemoteStorage:" +ExceptionUtil.getBriefDetails(e));
        }
        return customLogoExistCacheRemoteStorage;
    }

    private static void sendEmptyResponse(HttpServletResponse resp) throws IOException {
        // A 200 with an empty body means clients get no error status when the logo is unavailable.
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType("text/plain");
        resp.getWriter().write("");

    }

    public static byte[] loadFileContentFromRemoteStorage(String fileNameWithPath) {
        // Reads from the configured bucket through StorageUtil's reader. Any failure is logged at
        // info level and becomes null, which doProcess treats as no remote logo.
        try (InputStream is = StorageUtil.getReader().getStorageInputStream(StorageConfigurations.bucketName(), fileNameWithPath)) {
            return IOUtils.toByteArray(is);
        } catch (Exception e) {
            s_logger.info("Failed to read " + fileNameWithPath + " from remote storage. " + ExceptionUtil.getDetails(e));
        }
        return null;
    }
    public static String getMimeType(String filename) {
        try {
            // The extension match is case-insensitive: Logo.SVG gives image/svg+xml, and any other
            // name, including one with no extension, gives image/png. A null name throws and is
            // caught, which also yields image/png.
            filename = filename.toLowerCase();
            if (filename.endsWith(".svg")) {
                return "image/svg+xml";
            } else if (filename.endsWith(".png")) {
                return "image/png";
            } else {
                return "image/png";
            }
        } catch (Exception e) {
            s_logger.info("Failed to getMimeType " + filename + " from remote storage. " + ExceptionUtil.getDetails(e));
            return "image/png";
        }
    }



}
