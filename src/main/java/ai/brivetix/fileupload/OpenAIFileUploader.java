/*
 * Accepts a multipart servlet request, keeps the parts that carry a filename and non-empty
 * content, and processes up to ten of them concurrently on a pool of at most four threads. For
 * each part it reads the whole content to detect a log type and copies the part to a temp file. It
 * then either posts the file to the OpenAI Files endpoint and persists it through
 * YCrashBuddyService, or, for heap dumps, only persists it. Each task returns a FileReference that
 * combines any provider id with the storage path, hash and storage type. The temp file is removed
 * once upload and persistence finish, whether they succeed or fail, and results and per-file error
 * messages are gathered in submission order into one FileUploadResult.
 */
package ai.brivetix.fileupload;

import ai.brivetix.YCrashBuddyService;
import ai.brivetix.analysis.FileAnalysisRequest;
import ai.brivetix.analysis.FileTypeDetector;
import ai.brivetix.analysis.LogFileType;
import ai.brivetix.config.YCrashBuddyConfig;
import ai.brivetix.dto.Document;
import ai.brivetix.dto.FileReference;
import ai.brivetix.dto.FileUploadResult;
import ai.brivetix.factory.YCrashBuddyServiceFactory;
import ai.brivetix.servlet.ChatServlet;
import ai.brivetix.util.BriveTixHttpClient;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Uploads user files/logs to OpenAI.
 * 1. Retrieve OpenAI API Key: Through existing YCrashBuddyConfig - briveTix.getOpenaiApiKey(), falling back to briveTix.getLlmApiKey().
 * 2. Upload files:
 *         - For files other than heap dumps: use OpenAI Files API =>  POST https://api.openai.com/v1/files, then persist to storage
 *         - For heap dumps: persisted to storage only
 * 3. Returns a file reference object back to the caller for all file types.
 **/
public class OpenAIFileUploader implements LlmFileUploaderService {
    private static final Logger logger = LogManager.getLogger(OpenAIFileUploader.class);

    /**
     * Supplies the API keys, and is passed with the factory into the new YCrashBuddyService built
     * for each file.
     */
    private final YCrashBuddyConfig briveTix;
    private final YCrashBuddyServiceFactory briveTixServiceFactory;
    /**
     * One detector instance is shared by every worker thread, so concurrent file tasks call into
     * the same object.
     */
    private final FileTypeDetector fileTypeDetector = new FileTypeDetector();

    /**
     * Base endpoint; uploadSingle posts here and builds each file's URI by appending the returned
     * id.
     */
    private static final String OPENAI_FILES_URL = "https://api.openai.com/v1/files";

    /**
     * Sent as the "purpose" form field of every upload.
     */
    private static final String PURPOSE_USER_DATA = "user_data";

    /**
     * 512 * 1024 * 1024 = 536,870,912 is computed in int arithmetic, which still fits, before
     * widening to long; it is compared with the temp file length.
     */
    private static final long MAX_FILE_BYTES = 512 * 1024 * 1024; // 512 MB per file.

    public OpenAIFileUploader(YCrashBuddyConfig briveTix, YCrashBuddyServiceFactory briveTixServiceFactory) {
        this.briveTix = briveTix;
        this.briveTixServiceFactory = briveTixServiceFactory;
    }

    /**
     * Falls back to the generic LLM key when the OpenAI key is null, empty or only whitespace; the
     * fallback value is returned without further checks.
     */
    private String getApiKey() {
        String openaiApiKey = briveTix.getOpenaiApiKey();
        if (openaiApiKey == null || openaiApiKey.trim().isEmpty()) {
            openaiApiKey = briveTix.getLlmApiKey();
        }
        return openaiApiKey;
    }

    /**
     * Exceptions raised before result collection, such as a non-multipart request or more than ten
     * files, are logged and rethrown by the outer catch, while a failure inside one file's task
     * becomes an entry in errors and the other files still complete.
     */
    @Override
    public FileUploadResult upload(HttpServletRequest req, long perFileTimeoutMs) throws Exception {
        try {
            if (!isMultipart(req)) {
                throw new IllegalArgumentException("multipart/form-data required");
            }

            // Collect all parts that look like files from user. Ignore other form fields.
            List<Part> parts = new ArrayList<>(req.getParts());
            // A part counts as a file only when it has a submitted filename and a size above zero,
            // so plain form fields and empty uploads are dropped silently.
            List<Part> fileParts = new ArrayList<>();
            for (Part p : parts) {
                // Skip non-file fields and empty files
                if (p.getSubmittedFileName() != null && p.getSize() > 0) fileParts.add(p);
            }

            // The limit applies to the filtered list, so eleven non-empty files fail the whole
            // request before any task starts, while ten files plus any number of plain fields
            // pass.
            if (fileParts.size() > 10) {
                throw new IOException("Too many files: " + fileParts.size());
            }

            // Thread count is clamped between 1 and 4: zero files gives 1 (and no tasks), three
            // files give 3, ten files give 4.
            ExecutorService pool = Executors.newFixedThreadPool(Math.min(4, Math.max(1, fileParts.size())));
            List<Future<FileReference>> futures = new ArrayList<>(fileParts.size());

            // Process each file in a separate thread for faster processing.
            for (final Part p : fileParts) {
                // Each task captures its own Part and reaches the shared request only through
                // StoreMan.getInstance(req).
                futures.add(pool.submit(new Callable<FileReference>() {
                    @Override
                    public FileReference call() throws Exception {
                        String uploadedFileName = p.getSubmittedFileName();
                        String contentType = p.getContentType(); // Mime type e.g. text/plain
                        long size = p.getSize();

                        // StringUtil.isValid may reject names that passed the earlier null check;
                        // a throw here shows up as a message in out.errors.
                        if (!StringUtil.isValid(uploadedFileName)) throw new IllegalArgumentException("Filename is required");
                        if (size <= 0) throw new IllegalArgumentException("File size must be positive");

                        // Stays UNKNOWN when the detector returns null or no type, which sends the
                        // file down the provider-upload branch.
                        LogFileType logType = LogFileType.UNKNOWN;

                        // The detection stream is closed by try-with-resources before
                        // partToTempFile opens a fresh stream on the same Part.
                        try (InputStream detectStream = p.getInputStream()) {
                            // Read file content for detection
                            // TODO: If we get performance issues, we can optimize this later. This code is repeated below again.
                            byte[] fileContent = IOUtils.toByteArray(detectStream);

                            // Detect file type by content and extension
                            FileAnalysisRequest far = fileTypeDetector.detectFileTypeAndCompression(uploadedFileName, size, fileContent);

                            if (far != null && far.getLogType() != null) {
                                logType = far.getLogType();
                            }
                        }

                        // Convert uploaded part to temp file so we can pass to YCrashBuddyService
                        File tempFile = partToTempFile(p);
                        logger.info("Created temp file for OpenAI upload: {} (size: {} bytes)", uploadedFileName, size);

                        // Create YCrashBuddyService for file persistence
                        YCrashBuddyService ycrashBuddyService = new YCrashBuddyService(briveTix, briveTixServiceFactory);

                        // The try begins only after the temp file exists, so the finally can
                        // remove it whatever happens during upload or persistence.
                        try {
                            FileReference ref;
                            // Only HEAP_DUMP skips the provider; every other type, UNKNOWN
                            // included, is uploaded.
                            if (LogFileType.HEAP_DUMP != logType) {
                                // Upload files other than heap dumps to OpenAI with proper MIME type
                                String mimeType = contentType;
                                // The client's content type is kept when accepted, otherwise the
                                // extension table is tried, then text/plain; "app.gc" sent as
                                // application/octet-stream becomes text/plain via the .gc mapping,
                                // and "dump.bin" also ends as text/plain.
                                if (!isOpenAISupportedMimeType(mimeType)) {
                                    mimeType = detectMimeFromExtension(uploadedFileName);
                                    // If still unknown, use text/plain
                                    if (mimeType == null) {
                                        mimeType = "text/plain";
                                    }
                                }

                                // The provider upload runs before persistence, so if it throws,
                                // the file is not persisted and the task yields only an error.
                                ref = uploadSingle(tempFile, mimeType, uploadedFileName);

                                // Now persist the file to storage
                                StoreMan storeMan = StoreMan.getInstance(req);
                                Document doc  = ycrashBuddyService.persistUploadedFiles(tempFile, uploadedFileName, size, storeMan);

                                // Update FileReference with persistence results
                                ref.fileName = uploadedFileName;
                                // The two branches differ in state ("processed" versus "STORED")
                                // and provider ("OPENAI" versus "LOCAL_ONLY"), which lets callers
                                // tell them apart.
                                ref.state = "processed";
                                ref.filePath = doc.getDocPath();
                                ref.sha256 = doc.getSha256();
                                ref.ycStorageType = doc.getStorageType();
                                // Replaces the temp file length set by uploadSingle with the
                                // part's reported size.
                                ref.sizeBytes = size;
                                ref.logType = logType;
                            }
                            else {
                                // Handle heap dumps: persist to storage only
                                StoreMan storeMan = StoreMan.getInstance(req);
                                Document doc = ycrashBuddyService.persistUploadedFiles(tempFile, uploadedFileName, size, storeMan);

                                // Create FileReference for the heap dump
                                ref = new FileReference();
                                ref.provider = "LOCAL_ONLY";
                                ref.fileName = uploadedFileName;
                                // Here the extension mapping takes precedence, and the client's
                                // content type, which may itself be null, is used only for
                                // extensions outside the table.
                                ref.mime = detectMimeFromExtension(uploadedFileName);
                                if (ref.mime == null) {
                                    ref.mime = contentType;
                                }
                                ref.sizeBytes = size;
                                ref.filePath = doc.getDocPath();
                                ref.sha256 = doc.getSha256();
                                ref.ycStorageType = doc.getStorageType();
                                ref.state = "STORED";
                                ref.logType = logType;
                            }
                            return ref;
                        } finally {
                            // Clean up temp file
                            safeDelete(tempFile);
                        }
                    }
                }));
            }

            // Collect results
            FileUploadResult out = new FileUploadResult();
            // Futures are read in submission order with an unbounded get, so fileRefs keep the
            // parts' order minus failed files; an ExecutionException's message holds the cause's
            // class name and message.
            try {
                for (Future<FileReference> f : futures) {
                    try {
                        out.fileRefs.add(f.get());
                    } catch (Exception ex) {
                        out.errors.add(ex.getMessage());
                    }
                }
            } finally {
                // Runs after every future has been awaited, so on the normal path it only releases
                // idle threads; it also runs if collecting a result throws.
                pool.shutdownNow();
            }
            return out;
        }
        catch (Exception e) {
            logger.error("Failed to upload file using OpenAI API - " + ExceptionUtil.getDetails(e));
            throw e;
        }
    }

    /**
     * Uploads a single file to OpenAI API.
     */
    private FileReference uploadSingle(File file, String mimeType, String uploadedFileName) throws IOException {
        // Both guards throw IOException before any network call: the MIME must pass the same check
        // used in upload, and the temp file must not exceed 512 MB.
        if (mimeType == null || !isOpenAISupportedMimeType(mimeType)) {
            throw new IOException("Cannot upload file with unsupported MIME type: " + mimeType + " for file: " + uploadedFileName);
        }

        // OpenAI accepts files via multipart/form-data with 'file' and 'purpose' fields
        if (file.length() > MAX_FILE_BYTES) {
            throw new IOException("File too large for OpenAI API: " + file.length() + " bytes (max " + MAX_FILE_BYTES + ")");
        }

        // Log the file info for debugging
        logger.info("Uploading file to OpenAI: {} ({} bytes, MIME: {})", uploadedFileName, file.length(), mimeType);

        // For OpenAI Files API, we need to send the file with proper filename
        Map<String, String> formFields = new HashMap<>();
        formFields.put("purpose", PURPOSE_USER_DATA);

        // Set proper headers for OpenAI API
        Map<String, String> headers = new HashMap<>();
        // The key is read on each upload, so a key changed in the config applies to later files.
        headers.put("Authorization", "Bearer " + getApiKey());

        // Sends the file under its original name plus the purpose field, using the client's
        // default connect and read timeouts.
        String responseBody = BriveTixHttpClient.postMultipartForm(
                OPENAI_FILES_URL,
                file,
                uploadedFileName,
                mimeType != null ? mimeType : "application/octet-stream",
                formFields,
                headers,
                BriveTixHttpClient.DEFAULT_CONNECT_TIMEOUT_MS,
                BriveTixHttpClient.DEFAULT_READ_TIMEOUT_MS
        );

        // Parse JSON response
        JsonObject parsed = parseJsonResponse(responseBody);
        // A response without a readable "id" fails the file with the body in the message; a body
        // that is not a JSON object fails earlier with IllegalStateException.
        String fileId = readJsonString(parsed, "id");

        if (!StringUtil.isValid(fileId)) {
            throw new IOException("Failed to extract file ID from OpenAI response: " + responseBody);
        }

        FileReference ref = new FileReference();
        ref.provider = "OPENAI";
        ref.provideFileId = fileId;
        // An id "file-abc" gives ".../v1/files/file-abc"; httpUri holds the same string.
        ref.providerUri = "https://api.openai.com/v1/files/" + fileId;
        ref.httpUri = ref.providerUri;
        ref.mime = StringUtil.isValid(mimeType) ? mimeType : readJsonString(parsed, "mime_type");
        ref.sizeBytes = file.length();

        logger.info("File uploaded to OpenAI successfully. File ID: {}", fileId);
        return ref;
    }

    private static boolean isMultipart(HttpServletRequest req) {
        String ct = req.getContentType();
        // Case-insensitive prefix test, so "Multipart/Form-Data; boundary=x" passes, and any
        // multipart subtype is accepted, not only form-data.
        return ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/");
    }

    private static File partToTempFile(Part p) throws IOException {
        String extn = new ChatServlet().getFileExtension(p.getSubmittedFileName());
        String fileNameWithoutExtn = FilenameUtils.getBaseName(p.getSubmittedFileName());
        // A base name "a" gives prefix "a_", which the loop pads to "a__"; the suffix adds "_",
        // the nanosecond timestamp and the extension to keep names apart across threads.
        String prefix = fileNameWithoutExtn + "_";
        // File.createTempFile needs a prefix of at least three characters
        while (prefix.length() < 3) prefix += "_";
        File f = File.createTempFile(prefix, "_" + System.nanoTime() + "." + extn);
        try (InputStream in = p.getInputStream(); OutputStream out = new BufferedOutputStream(new FileOutputStream(f))) {
            // Copies in 8 KB chunks; both streams are closed on exit, including when the copy
            // throws.
            byte[] buf = new byte[8192];
            int r;
            while ((r = in.read(buf)) != -1) out.write(buf, 0, r);
        }
        return f;
    }

    /** Check if MIME type is supported by OpenAI API for file uploads. */
    private static boolean isOpenAISupportedMimeType(String mimeType) {
        if (mimeType == null) return false;

        // Trimming and lowercasing let "Text/Plain " match; "text/plain; charset=utf-8" still
        // passes the prefix test, but "application/json; charset=utf-8" fails the exact
        // comparison.
        String lowerMime = mimeType.toLowerCase().trim();

        // Text files are generally supported
        if (lowerMime.startsWith("text/")) return true;

        // JSON files are supported
        if (lowerMime.equals("application/json")) return true;

        // PDF files are supported
        if (lowerMime.equals("application/pdf")) return true;

        // XML files
        if (lowerMime.equals("application/xml") || lowerMime.equals("text/xml")) return true;

        // Common image formats
        if (lowerMime.startsWith("image/jpeg") || lowerMime.startsWith("image/jpg")) return true;
        if (lowerMime.equals("image/png")) return true;
        if (lowerMime.equals("image/gif")) return true;
        if (lowerMime.equals("image/webp")) return true;

        return false;
    }

    /** Detect MIME type from file extension */
    private static String detectMimeFromExtension(String fileName) {
        if (fileName == null) return null;

        String lowerFileName = fileName.toLowerCase();
        int dotIdx = lowerFileName.lastIndexOf('.');
        if (dotIdx < 0) return null;

        // The extension runs from the last dot and includes it, so "trace.log.gz" yields ".gz" and
        // thus null, and a name ending in "." yields ".".
        String ext = lowerFileName.substring(dotIdx);

        // Text files
        if (ext.equals(".gc") || ext.equals(".out") || ext.equals(".txt") || ext.equals(".text") || ext.equals(".log")) {
            return "text/plain";
        }
        if (ext.equals(".csv")) return "text/csv";
        if (ext.equals(".html") || ext.equals(".htm")) return "text/html";
        if (ext.equals(".xml")) return "text/xml";
        if (ext.equals(".md") || ext.equals(".markdown")) return "text/markdown";
        if (ext.equals(".json")) return "application/json";

        // Binary files
        if (ext.equals(".pdf")) return "application/pdf";
        if (ext.equals(".jpg") || ext.equals(".jpeg")) return "image/jpeg";
        if (ext.equals(".png")) return "image/png";
        if (ext.equals(".gif")) return "image/gif";
        if (ext.equals(".webp")) return "image/webp";

        return null; // Unknown extension
    }

    /**
     * A false return from delete or any exception is ignored, so cleanup never replaces the task's
     * result or exception.
     */
    private static void safeDelete(File f) {
        try {
            if (f != null && f.exists()) f.delete();
        } catch (Exception ignore) {}
    }

    private JsonObject parseJsonResponse(String body) {
        try {
            // Any parse failure or non-object body, such as a JSON array, becomes an
            // IllegalStateException carrying the body, not an IOException.
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (Exception ex) {
            throw new IllegalStateException("OpenAI response was not valid JSON: " + body, ex);
        }
    }

    /**
     * Returns null when root is null, the key is absent, or the value cannot be read as a string,
     * such as a nested object or JSON null; Gson turns numbers into their string form.
     */
    private static String readJsonString(JsonObject root, String key) {
        if (root == null || !root.has(key)) return null;
        try {
            return root.get(key).getAsString();
        } catch (Exception ignored) {
            return null;
        }
    }
}
