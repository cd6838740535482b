/*
 * Static helpers that decide whether a packed RCA dump file can be offered for download, locate it
 * and build it, with StoreMan resolving storage directories and files. The storage directory
 * always comes from StoreMan.computeStorageDir with Workflow.RCA for the request. The two
 * availability checks differ: isDumpsAvailable uses a JVM system property and local disk, while
 * downloadDumps uses an application setting and asks StoreMan.
 */
package com.renvalor.ycrash.orchestrator;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.yccloud.entity.AppSettings;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DumpMan {

    private static final Logger s_logger = LogManager.getLogger(DumpMan.class);

    public static final String DOWNLOAD_DUMPS = "downloadDumps";

    public static boolean isDumpsAvailable(HttpServletRequest request){
        try {
            StoreMan storeMan = StoreMan.getInstance(request);
            if (storeMan.isRemoteStorage()) {
                return Boolean.FALSE;
            }
            // Enabled only when the property is present and equals "true" ignoring case, so "TRUE"
            // passes but "yes" does not.
            if(StringUtil.isValid(System.getProperty(DOWNLOAD_DUMPS)) && System.getProperty(DOWNLOAD_DUMPS).equalsIgnoreCase("true")){
                String dumpsFilePath = dumpsFilePath(request);
                // Checks the local filesystem directly, which is why remote storage returns false
                // first.
                return new File(dumpsFilePath).exists();
            }
        }catch (Exception e){
            s_logger.error("Failed in isDumpsAvailable: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    public static String dumpsFilePath(HttpServletRequest request){
        StoreMan storeMan = StoreMan.getInstance(request);
        String storageDir = storeMan.computeStorageDir(request, Workflow.RCA).toString();
        String dumpsFilePath = storeMan.dumpDistributionFilePath(storageDir);
        s_logger.info("Dumps File Path: " + dumpsFilePath);
        return dumpsFilePath;
    }

    public static Boolean downloadDumps(HttpServletRequest request){
        // Gated by the per-request application setting rather than the system property.
        if(AppSettings.DOWNLOAD_DUMPS.get(request).getStatus()) {
            String dumpsFilePath = dumpsFilePath(request);
            s_logger.info("Dumps File Path: " + dumpsFilePath);
            return StoreMan.getInstance(request).doesFileExist(dumpsFilePath);
        }
        return Boolean.FALSE;
    }

    /**
     * Any exception is logged and null is returned, so callers must handle null.
     */
    public static File packDumps(HttpServletRequest request){
        try{
            StoreMan storeMan = StoreMan.getInstance(request);
            String storageDir = storeMan.computeStorageDir(request, Workflow.RCA).toString();
            return storeMan.packDumps(storeMan, storageDir);
        }catch (Exception e){
            s_logger.error("Failed to packDumps(): " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Recursively writes each file under folder into zos, naming entries parentFolder plus the
     * file name. ".index" and ".threads" files are skipped; "index.zip" and filePath are compared
     * against the whole path string.
     */
    private static void zipLogs(Path folder, ZipOutputStream zos, String parentFolder, String filePath) throws IOException {
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(folder)) {
            for (Path path : directoryStream) {
                if(path.toString().endsWith(".index") || path.toString().endsWith(".threads")
                        || path.toString().equals("index.zip") || path.toString().equals(filePath))
                    continue;
                if (Files.isDirectory(path)) {
                    // The prefix grows per level, e.g. "logs/" becomes "logs/gc/".
                    zipLogs(path, zos, parentFolder + path.getFileName() + "/", filePath);
                } else {
                    ZipEntry zipEntry = new ZipEntry(parentFolder + path.getFileName());
                    // The entry must be opened before copying and closed after, or bytes land in
                    // the wrong entry.
                    zos.putNextEntry(zipEntry);
                    Files.copy(path, zos);
                    zos.closeEntry();
                }
            }
        }
    }

}
