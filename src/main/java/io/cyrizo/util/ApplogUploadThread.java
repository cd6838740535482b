/*
 * Gzips a local application log next to itself, uploads the gzip to the remote store at the remote
 * path plus ".gz", then deletes both local files. doWork times a single uploadAppLog call and
 * returns true, because uploadAppLog catches and logs any exception from compression or upload
 * instead of throwing it.
 */
package io.cyrizo.util;

import com.renvalor.framework.executor.RunnableJob;
import com.renvalor.util.CompressUtil;
import com.renvalor.util.ContentEncoding;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApplogUploadThread extends RunnableJob {
    public static final Logger s_logger = LogManager.getLogger(ApplogUploadThread.class);
    private StoreMan remoteStoreMan;
    private String remoteFilePath;
    private String fileName;
    private String localFilePath;

    /**
     * Only stores the arguments; a null localFilePath reaches new File outside the try block, so
     * the exception leaves doWork.
     */
    public ApplogUploadThread(String remoteFilePath, String fileName, StoreMan remoteStoreMan, String localFilePath){
        this.remoteFilePath = remoteFilePath;
        this.fileName = fileName;
        this.remoteStoreMan = remoteStoreMan;
        this.localFilePath = localFilePath;
    }
    @Override
    public Object doWork() throws Exception {
        long startTime = System.currentTimeMillis();
        s_logger.error("Applog remote storage Upload started in " + startTime + " ms");
        uploadAppLog();
        long difference = System.currentTimeMillis() - startTime;
        s_logger.error("Applog remote storage Upload completed in " + difference + " ms");
        return true;
    }

    public void uploadAppLog() {
        // When the store is not remote, the local log is left untouched.
        if (!this.remoteStoreMan.isRemoteStorage()){
            s_logger.info("It is not Remote Storage");
            return;
        }

        File localFile = new File(localFilePath);
        // A missing log ends the call with no log line, before the timing in the finally block
        // starts.
        if (!localFile.exists()) {
            return;

        }

        long start = System.currentTimeMillis();
        try {
            // For /logs/app.log the gzip becomes /logs/app.log.gz in the same directory.
            File gzFile = new File(localFile.getParentFile(), localFile.getName() + ".gz");
            long startTime = System.currentTimeMillis();
            CompressUtil.compressFile(localFile.getAbsolutePath(), gzFile.getAbsolutePath(), ContentEncoding.GZ);
            long difference = System.currentTimeMillis() - startTime;
            s_logger.info("Compress applog file took in (ms): " + difference);

            // An absent or zero-length gzip stops the upload, and both local files stay on disk.
            if (!gzFile.exists() || gzFile.length() == 0) {
                s_logger.error("Remote Upload - Compression failed. gz file not created/empty for: " + localFilePath);
                return;
            }

            // Upload the compressed file to remote storage
            String remoteGzPath = remoteFilePath + ".gz";
            startTime = System.currentTimeMillis();
            remoteStoreMan.create(remoteGzPath, gzFile);
            difference = System.currentTimeMillis() - startTime;
            s_logger.info("Remote Upload - Uploaded applog gz took in (ms): " + difference);

            // Deletion runs only after create returns without throwing, so a failed upload keeps
            // the raw log and the gzip locally.
            boolean rawDeleted = localFile.delete();
            boolean gzDeleted = gzFile.delete();
            // A failed delete is only logged and does not change the outcome.
            if (!rawDeleted || !gzDeleted) {
                s_logger.info("Remote Upload - Cleanup incomplete. rawDeleted={}, gzDeleted={}, rawPath={}, gzPath={}",
                        rawDeleted, gzDeleted, localFile.getAbsolutePath(), gzFile.getAbsolutePath());
            }

        } catch (Exception ex) {
            s_logger.error("Remote Upload - Failed for file: " + localFilePath + " Error: " + ExceptionUtil.getDetails(ex));
        } finally {
            // Runs on success, on the compression-check return, and after a caught exception.
            long elapsed = System.currentTimeMillis() - start;
            s_logger.info("Remote Upload - Total time {} ms for {}", elapsed, localFile.getName());
        }

    }
}
