/*
 * Accepts multipart uploads, checks each file, keeps a local copy through the storage service, and
 * sends most files to the Gemini Files API. upload keeps only the file parts and runs one task per
 * file on a small thread pool. Each task calls validateUploadedFile and copies the part to a temp
 * file. Heap dumps and files with no detected type are stored locally only. Other files are sent
 * with uploadSingle, stored locally, then polled with waitUntilActive until Gemini reports them
 * ACTIVE. The tasks' references and error messages are gathered into one FileUploadResult.
 */
package ai.brivetix.fileupload;

import ai.brivetix.YCrashBuddyService;
import ai.brivetix.analysis.FileAnalysisRequest;
import ai.brivetix.analysis.FileSizeValidationResult;
import ai.brivetix.analysis.FileTypeDetector;
import ai.brivetix.analysis.LogAnalysisService;
import ai.brivetix.analysis.LogFileType;
import ai.brivetix.config.YCrashBuddyConfig;
import ai.brivetix.dto.Document;
import ai.brivetix.dto.FileReference;
import ai.brivetix.dto.FileUploadResult;
import ai.brivetix.factory.YCrashBuddyServiceFactory;
import ai.brivetix.servlet.ChatServlet;
import ai.brivetix.util.BriveTixHttpClient;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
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
import java.util.List;
import java.util.Locale;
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

public class GeminiFileUploader implements LlmFileUploaderService {
	
	/**
	 * Shared by all instances and all worker threads; every method here writes to it.
	 */
	final private static Logger logger = LogManager.getLogger(GeminiFileUploader.class);
	
	/**
	 * Supplies the API key, the analysis timeout and the model upload limit; read on worker
	 * threads, never changed after construction.
	 */
	final private YCrashBuddyConfig briveTix;
	/**
	 * Passed, with the config, to each new YCrashBuddyService that a task builds to persist its
	 * file.
	 */
	final private YCrashBuddyServiceFactory briveTixServiceFactory;
	private final LogAnalysisService logAnalysisService;
	private final FileTypeDetector fileTypeDetector;

	/**
	 * Get all allowed file extensions for frontend validation.
	 * 
	 * @return JSON string of allowed extensions array
	 */
	public static String getAllAllowedExtensionsForFrontend() {
		// Serializes the allowed extensions as a JSON array of strings so a browser can check
		// files before sending them.
		String[] exts = FileValidationUtil.getAllAllowedExtensions();
		Gson gson = new Gson();
		return gson.toJson(exts);
	}

	public GeminiFileUploader(final YCrashBuddyConfig briveTix, final YCrashBuddyServiceFactory briveTixServiceFactory) {
		
		this.briveTix = briveTix;
		this.briveTixServiceFactory = briveTixServiceFactory;
		// Built once per uploader with the configured analysis timeout and shared by all upload
		// tasks.
		this.logAnalysisService = new LogAnalysisService(briveTix.getAnalysisTimeoutMs());
		this.fileTypeDetector = new FileTypeDetector();
   }
	
	@Override
	public FileUploadResult upload(final HttpServletRequest req, final long perFileTimeoutMs) throws Exception {
		
		try {
			// The check is a case-insensitive prefix test, so any multipart subtype passes and a
			// request without a content type fails.
			if (!isMultipart(req)) throw new IllegalArgumentException("multipart/form-data required");
			final List<Part> parts = new ArrayList<>(req.getParts());
			
			/* Filter only actual file parts (ignore non-file text fields) */
			final List<Part> fileParts = new ArrayList<>();
			for (Part p : parts) {
				// Text form fields have no submitted file name; empty file inputs are also
				// dropped, so they never count toward the 10-file limit below.
				if (p.getSubmittedFileName() == null) continue;  /* non-file form field */
				if (p.getSize() <= 0) continue;
				fileParts.add(p);
			}
			
			/* Validate file count limit */
			if (fileParts.size() > 10) {
				throw new IllegalArgumentException("Too many files. Maximum 10 files allowed per request.");
			}
			
			/* Limited parallelism */
			final ExecutorService pool = Executors.newFixedThreadPool(Math.min(4, Math.max(1, fileParts.size())));
			final List<Future<FileReference>> futures = new ArrayList<>(fileParts.size());
			
			for (final Part p : fileParts) {
				
				// Each task returns one FileReference or throws; a throw affects only this file's
				// result and is turned into an error message below.
				futures.add(pool.submit(new Callable<FileReference>() {
					@Override
					public FileReference call() throws Exception {
						
						String uploadedFileName = p.getSubmittedFileName();
						String contentType = p.getContentType();
						long size = p.getSize();
						
						/* Validate the uploaded file */
						FileAnalysisRequest fileAnalysisRequest = validateUploadedFile(uploadedFileName, contentType, size, p, req);
						
						/* Get a temporary file */	
						File tempFile = partToTempFile(p);
						logger.info("Created temp file: " + tempFile + " for upload: " + uploadedFileName + " (size: " + size + " bytes)");
						
						// A new service per task, so the worker threads share no service state.
						YCrashBuddyService ycrashBuddyService = new YCrashBuddyService(briveTix, briveTixServiceFactory);
						try {
							// Neither case is sent to Gemini; such files are only kept locally and
							// marked STORED.
							if (fileAnalysisRequest == null || fileAnalysisRequest.getLogType() == LogFileType.HEAP_DUMP) {
								
								/* do not use Gemini File API to upload heap dumps and undetected files. Instead only persist
								 * the file locally
								 */
								
								/* Persist file in the persistent local file system */
								final StoreMan storeMan = StoreMan.getInstance(req);
								Document doc = ycrashBuddyService.persistUploadedFiles(tempFile, uploadedFileName, size, storeMan);
								
								FileReference resp = new FileReference();
								resp.provider = "LOCAL_ONLY";
								
								resp.fileName = uploadedFileName;
								// The extension's MIME type wins; if the extension is unknown, the
								// browser-supplied content type is kept, which may itself be null.
								resp.mime = detectMimeFromExtension(uploadedFileName);
								
								if (resp.mime == null) resp.mime = contentType;
								
								resp.sizeBytes = size;
								resp.filePath = doc.getDocPath();
								resp.sha256 = doc.getSha256();
								resp.ycStorageType = doc.getStorageType();
								
								resp.state = "STORED";   // NOT ACTIVE, since Gemini didn't process it
								resp.logType = fileAnalysisRequest != null ? fileAnalysisRequest.getLogType() : LogFileType.UNKNOWN;
								return resp;
							}
							
							/* BELOW STEPS ARE FOR ALL DETECTED FILES EXCEPT HEAP DUMPS */
							
							/* Uploaded to Gemini with the MIME type of its extension, or as plain text */
							String mime = detectMimeFromExtension(uploadedFileName);
							// An extension the table does not know, such as "app.log.1" whose
							// extension reads as ".1", falls back to plain text so uploadSingle
							// still accepts it.
							if (mime == null) mime = "text/plain";
							
							/* Upload */
							FileReference resp = uploadSingle(tempFile, mime, uploadedFileName);
							
							/* Persist file in the persistent local file system */
							final StoreMan storeMan = StoreMan.getInstance(req);
							// Persisting happens after a successful upload, so a failed upload
							// leaves no local copy; it must finish before the finally block
							// deletes the temp file.
							Document doc = ycrashBuddyService.persistUploadedFiles(tempFile, uploadedFileName, size, storeMan);
							
							/* Wait until ACTIVE */
							waitUntilActive(resp.provideFileId, perFileTimeoutMs);
							
							/* Enrich */
							resp.fileName = uploadedFileName;
							resp.state = "ACTIVE";
							resp.filePath = doc.getDocPath();
							resp.sha256 = doc.getSha256();
							resp.ycStorageType = doc.getStorageType();
							
							resp.sizeBytes = size;
							resp.logType = fileAnalysisRequest.getLogType();
							
							return resp;

						} finally {
							// Runs on every path, success or failure, so each temp file lives only
							// as long as its task.
							safeDelete(tempFile);
						}
					}
				}));
			}
			
			final FileUploadResult out = new FileUploadResult();
			
			try {
				
				for (Future<FileReference> f : futures) {
					try { 
						// get blocks in submission order; a task's failure comes back as an
						// ExecutionException whose message names the cause, and only that text is
						// kept.
						out.fileRefs.add(f.get()); 
					}
					catch (Exception ex) { 
						// Successes and errors go into separate lists, so an error cannot be
						// matched to its file by position.
						out.errors.add(ex.getMessage()); 
					}
				}
				
			} finally {
				// Every future has been waited on by now; this releases the pool threads even when
				// collection breaks off early.
				pool.shutdownNow();
			}
			
			return out;
			
		} catch (Exception e) {
			// Only request-level failures reach this point (non-multipart, too many files, reading
			// the parts); per-file failures were already caught above.
			logger.error("Failed to upload file using Gemini API - " + ExceptionUtil.getDetails(e));
			throw e;
		}

	}

	/**************************************************************** HELPER METHODS***********************************************************************************/
	
	private FileAnalysisRequest validateUploadedFile(String uploadedFileName, String contentType, long size, Part part, HttpServletRequest req) throws Exception{
		/* Validate uploaded file */
			/* Validate basic file properties */
			if (!StringUtil.isValid(uploadedFileName)) {
				throw new IllegalArgumentException("Filename is required");
			}
			
			// The cheap checks on name, size, extension and content type come first, so a bad file
			// fails before its bytes are read.
			if (size <= 0) {
				throw new IllegalArgumentException("File size must be positive");
			}
			
			/* Enforce model-specific file size cap. Note that size limits for specific file types shall be enforced later */
			final long modelLimit = FileValidationUtil.resolveGenericUploadLimitBytes(briveTix);
			// A limit of zero or less turns this cap off. The MB figures use integer division, so
			// 157,286,400 bytes prints as 150 MB.
			if (modelLimit > 0 && size > modelLimit) {
				throw new IllegalArgumentException(String.format(
						"File '%s' (%,d MB) exceeds maximum allowed size of %,d MB for the current LLM model.",
						uploadedFileName,
						size / (1024 * 1024),
						modelLimit / (1024 * 1024)));
			}

			if (!FileValidationUtil.isAllowedExtension(uploadedFileName)) {
				throw new IllegalArgumentException("Unsupported file type: " + uploadedFileName);
			}
			// A missing content type skips this check; only a declared type has to be on the
			// allow-list.
			if (contentType != null && !FileValidationUtil.isAllowedMimeType(contentType)) {
				throw new IllegalArgumentException("Unsupported content type: " + contentType + " for file: " + uploadedFileName);
			}
			
			FileAnalysisRequest analysisRequest = null;
			/* Validate using FileTypeDetector */
			try (InputStream is = part.getInputStream()) {
				// Reads the whole part into memory, because the detector needs the content to
				// decide the log type and compression.
				byte[] fileContent = IOUtils.toByteArray(is);
				analysisRequest = fileTypeDetector.detectFileTypeAndCompression(uploadedFileName, size, fileContent);
				
				/* Enforce type-specific size limits for GC logs, thread dumps and heap dumps */
				LogFileType logType = analysisRequest.getLogType();
				// Only these three log types have their own size limits; all other detected types
				// pass with just the model cap.
				if (logType == LogFileType.GC_LOG 
						|| logType == LogFileType.THREAD_DUMP
						|| logType == LogFileType.HEAP_DUMP) {
					
					// Use LogAnalysisService to validate file size
					FileSizeValidationResult sizeResult = logAnalysisService.validateFileSize(analysisRequest, req);
					if (!sizeResult.isValid()) {
						throw new IllegalArgumentException(sizeResult.getMessage());
					}
				}
						
			}
			
			return analysisRequest;
	}

	private FileReference uploadSingle(File file, String mimeType, String uploadedFileName) throws IOException {
		
		/* Validate MIME type first - fail early if not supported */
		if (mimeType == null || !isGeminiSupportedMimeType(mimeType)) {
			throw new IOException("Cannot upload file with unsupported MIME type: " + mimeType + ". File: " + uploadedFileName);
		}
		
		/* endpoint and key add */
		String uploadUrl = "https://generativelanguage.googleapis.com/upload/v1beta/files?upload_type=multipart&key=" + briveTix.getLlmApiKey();
		
		/* Build metadata with proper JSON escaping */
		String escapedFileName = uploadedFileName.replace("\\", "\\\\").replace("\"", "\\\"");
		String metaJson = "{\"file\": {\"display_name\": \"" + escapedFileName + "\"}}";
		
		logger.debug("Upload metadata JSON: {}", metaJson);
		logger.info("Uploading file to Gemini: {} ({} bytes, MIME: {})", file.getName(), file.length(), mimeType);
		
		/* Use centralized HTTP client for multipart upload with detailed error handling */
		String body;
		try {
			body = BriveTixHttpClient.postMultipartForm(
					uploadUrl,
					metaJson,
					file,
					uploadedFileName,
					mimeType,
					BriveTixHttpClient.DEFAULT_CONNECT_TIMEOUT_MS,
					BriveTixHttpClient.DEFAULT_READ_TIMEOUT_MS);
		} catch (IOException e) {
			/* Enhance error message with context */
			String errorMsg = e.getMessage();
			if (errorMsg != null) {
				// Adds a hint to a few HTTP statuses found in the client's error text; any other
				// failure is rethrown unchanged.
				if (errorMsg.contains("HTTP 400")) {
					throw new IOException("Bad request to Gemini API. Check file format and metadata. " + errorMsg);
				} else if (errorMsg.contains("HTTP 401") || errorMsg.contains("HTTP 403")) {
					throw new IOException("Authentication failed. Check API key. " + errorMsg);
				} else if (errorMsg.contains("HTTP 413")) {
					throw new IOException("File too large for Gemini API. " + errorMsg);
				}
			}
			throw e;
		}
		
		logger.debug("Gemini upload response: {}", body);
		
		FileReference ref = new FileReference();
		// parseJsonResponse throws an unchecked IllegalStateException on a body that is not JSON,
		// so that failure does not arrive as an IOException.
		JsonObject root = parseJsonResponse(body);
		JsonObject fileObj = readJsonObject(root, "file");
		if (fileObj == null) {
			throw new IOException("Gemini upload did not return a 'file' object: " + body);
		}
		
		ref.provider = "GEMINI";
		ref.provideFileId = readJsonString(fileObj, "name");
		// mimeType passed the check above, so the response's mimeType and mime_type fields are
		// read only if StringUtil.isValid rejects it.
		ref.mime = StringUtil.isValid(mimeType) ? mimeType : readJsonString(fileObj, "mimeType");
		if (!StringUtil.isValid(ref.mime)) {
			ref.mime = readJsonString(fileObj, "mime_type");
		}
		ref.sizeBytes = file.length();

		final String httpsUri = readJsonString(fileObj, "uri");
		/* Prefer gcsUri (gs://...) for fileData.fileUri; fall back to https uri if gcsUri isn't present */
		String gcs = fetchGcsUri(ref.provideFileId);
		if (!StringUtil.isValid(gcs)) {
			gcs = httpsUri;
		}
		ref.providerUri = gcs;
		ref.httpUri = httpsUri;
		
		// Tested after the fetch, but fetchGcsUri returns null at once for an empty id, so no
		// request is made with a bad id.
		if (!StringUtil.isValid(ref.provideFileId)) {
			throw new IOException("Failed to extract file ID from Gemini response: " + body);
		}
		
		if (!StringUtil.isValid(ref.providerUri)) {
			// Logged but not thrown, so a reference with no providerUri can still be returned.
			logger.error("Gemini upload succeeded but no usable URI was returned (fileId={})", ref.provideFileId);
		}
		
		logger.info("File uploaded successfully. File ID: {}, providerUri: {}", ref.provideFileId, ref.providerUri);
		return ref;
	}
	
	private void waitUntilActive(String fileName, long timeoutMs) throws IOException, InterruptedException {
		
		// The deadline is only checked after a poll that did not report ACTIVE, so the wait can
		// run one sleep and one request past timeoutMs.
		long deadline = System.currentTimeMillis() + timeoutMs;
		long backoff = 800;
		
		/* GET /v1beta/files/{id}?key=... */
		while (true) {
			
			// fileName is the resource name from the upload response, used as the path after the
			// API version.
			String url = "https://generativelanguage.googleapis.com/v1beta/" + fileName + "?key=" + briveTix.getLlmApiKey();
			
			/* Use centralized HTTP client with standard timeouts */
			try {
				final String body = BriveTixHttpClient.getWithTimeouts(url, null, 30000, 60000);
				
				// Any state other than ACTIVE, or no state at all, keeps the loop polling until
				// the deadline.
				String state = extractJsonField(body, "\"state\"");
				
				if ("ACTIVE".equalsIgnoreCase(state)) return;
				
				if (System.currentTimeMillis() > deadline) {
					throw new IOException("File did not become ACTIVE in time; last state=" + state);
				}
			} catch (IOException e) {
				throw new IOException("Gemini get file failed: " + e.getMessage());
			}
			
			Thread.sleep(backoff);
			// The delay grows by 1.6 times each round and is capped at 5 s: 800, 1280, 2048, 3276,
			// then 5000 ms.
			backoff = Math.min(5000, (long) (backoff * 1.6));
			
		}
		
	}
	
	/*************** Helper methods ***************/
	
	private static boolean isMultipart(final HttpServletRequest req) {
		final String ct = req.getContentType();
		return ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/");
	}
	
	private static void enforceLimits(final List<Part> parts) throws IOException {
		final int maxFiles = 10;
		final long maxPerFile = 50L * 1024 * 1024;
		final long maxTotal = 100L * 1024 * 1024;
		
		if (parts.size() > maxFiles) {
			throw new IOException("Too many files: " + parts.size());
		}
		
		long total = 0L;
		for (final Part p : parts) {
			final long size = p.getSize();
			final String fileName = p.getSubmittedFileName();
			
			if (size <= 0) {
				throw new IOException("Empty file: " + fileName);
			}
			if (size > maxPerFile) {
				throw new IOException("File too large: " + fileName);
			}
			
			/* Validate file type before upload to Gemini */
			File tempFile = null;
			try {
				tempFile = partToTempFile(p);
				String mimeType = detectMime(p, tempFile, fileName);
				if (mimeType == null || !isGeminiSupportedMimeType(mimeType)) {
					throw new IOException("Unsupported file type for Gemini API: "
							+ fileName + ". Supported types: text/*, application/json, application/pdf, image/jpeg, image/png, image/gif, image/webp");
				}
			} finally {
				safeDelete(tempFile);
			}
			
			total += size;
		}
		if (total > maxTotal) {
			throw new IOException("Total upload too large: " + total);
		}
	}
	
	private static File partToTempFile(final Part p) throws IOException {
		final String extn = new ChatServlet().getFileExtension(p.getSubmittedFileName());
		final String fileNameWithoutExtn = FilenameUtils.getBaseName(p.getSubmittedFileName());
		
		// createTempFile needs a prefix of at least three characters; the "___" meets that even
		// when the base name is empty, and the nanoTime suffix keeps the names of parallel uploads
		// apart.
		final File f = File.createTempFile(fileNameWithoutExtn + "___", "_" + System.nanoTime()+"." + extn);
		
		InputStream in = null;
		OutputStream out = null;
		
		try {
			in = p.getInputStream();
			out = new BufferedOutputStream(new FileOutputStream(f));
			final byte[] buf = new byte[8192];
			int r;
			while ((r = in.read(buf)) != -1) {
				out.write(buf, 0, r);
			}
			// The caller owns the returned file and must delete it; upload does this in its
			// finally block.
			return f;
		} finally {
			// Close errors are ignored, so a failure on close never hides a file that was already
			// copied or an earlier exception.
			if (in != null) try { in.close(); } catch (Exception ignored) {}
			if (out != null) try { out.close(); } catch (Exception ignored) {}
		}
	}
	
	private static String detectMime(final Part p, final File f, final String uploadedFileName) {
		/* Try using content type first (if valid for Gemini) */
		String ct = p.getContentType();
		if (ct != null && ct.trim().length() > 0) {
			ct = ct.trim();
			/* Only use content type if it's one that Gemini supports */
			if (isGeminiSupportedMimeType(ct)) {
				return ct;
			}
		}
		
		/* Fall back to filename-based detection */
		if (StringUtil.isValid(uploadedFileName)) {
			String detected = detectMimeFromExtension(uploadedFileName);
			if (detected != null) {
				logger.debug("Detected MIME type {} from filename {}", detected, uploadedFileName);
				return detected;
			}
		}
		
		/* Last resort: try temp file name */
		if (f != null && f.getName() != null) {
			String detected = detectMimeFromExtension(f.getName());
			if (detected != null) {
				logger.debug("Detected MIME type {} from temp file {}", detected, f.getName());
				return detected;
			}
		}
		
		logger.error("Could not detect supported MIME type for file: {}", uploadedFileName);
		return null;
	}
	
	/**
	 * Detects MIME type from file extension for Gemini API.
	 * Only returns MIME types accepted by isGeminiSupportedMimeType: text/*, application/json, application/pdf,
	 * image/jpeg, image/png, image/gif, image/webp and Word documents.
	 * All other file types return null.
	 * @return MIME type if supported, null otherwise
	 */
	private static String detectMimeFromExtension(String fileName) {
		if (fileName == null) {
			return null;
		}
		
		// Only the text after the last dot counts, so "trace.log" gives ".log" but "trace.log.1"
		// gives ".1" and returns null.
		String lower = fileName.toLowerCase();
		int lastDot = lower.lastIndexOf('.');
		if (lastDot < 0) {
			return null;
		}
		
		String ext = lower.substring(lastDot);
		
		/* Text extensions - supported by Gemini */
		if (ext.equals(".gc")) return "text/plain";
		if (ext.equals(".out")) return "text/plain";
		if (ext.equals(".txt") || ext.equals(".text")) return "text/plain";
		if (ext.equals(".csv")) return "text/csv";
		if (ext.equals(".html") || ext.equals(".htm")) return "text/html";
		if (ext.equals(".xml")) return "text/xml";
		if (ext.equals(".log")) return "text/plain";
		if (ext.equals(".md") || ext.equals(".markdown")) return "text/markdown";
		
		/* Application types - JSON and PDF are supported */
		if (ext.equals(".json")) return "application/json";
		if (ext.equals(".pdf")) return "application/pdf";
		
		/* Image types - all supported by Gemini */
		if (ext.equals(".jpg") || ext.equals(".jpeg")) return "image/jpeg";
		if (ext.equals(".png")) return "image/png";
		if (ext.equals(".gif")) return "image/gif";
		if (ext.equals(".webp")) return "image/webp";

		/* Office/Word documents */
		if (ext.equals(".doc")) {
			return "application/msword";
		}
		if (ext.equals(".docx")) {
			return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
		}

		/* Other unsupported file types return null */
		return null;
	}
	
	/**
	 * Checks if the given MIME type is supported by Gemini API for file upload.
	 * Accepted: text/*, application/json, application/pdf, application/xml, image/jpeg, image/png, image/gif,
	 * image/webp and Word documents
	 */
	private static boolean isGeminiSupportedMimeType(String mimeType) {
		if (mimeType == null) {
			return false;
		}
		
		// Parameters after the type still pass the prefix tests: "text/plain; charset=utf-8" is
		// accepted, while "image/png; x=y" fails its exact match.
		String lower = mimeType.toLowerCase().trim();
		
		/* Text types - all text/* are supported */
		if (lower.startsWith("text/")) {
			return true;
		}
		
		/* application/json */
		if (lower.equals("application/json")) {
			return true;
		}
		
		/* application/pdf */
		if (lower.equals("application/pdf")) {
			return true;
		}
		
		/* XML variants */
		if (lower.equals("application/xml") || lower.equals("text/xml")) {
			return true;
		}
		
		/* image/jpeg */
		if (lower.startsWith("image/jpeg") || lower.startsWith("image/jpg")) {
			return true;
		}
		
		/* image/png */
		if (lower.equals("image/png")) {
			return true;
		}
		
		/* image/gif */
		if (lower.equals("image/gif")) {
			return true;
		}
		
		/* image/webp */
		if (lower.equals("image/webp")) {
			return true;
		}

		/* Office/Word documents */
		if (lower.equals("application/msword") || lower.contains("openxmlformats-officedocument")) {
			return true;
		}
		
		return false;
	}

	private static boolean isGcOrThreadDump(final String fileName) {
		if (fileName == null) {
			return false;
		}
		final String lower = fileName.toLowerCase(Locale.ROOT);
		return lower.matches(".*\\.(gc|log|txt|out|thread)([-_].*)?$");
	}
	
	private static void safeDelete(final File f) {
		try {
			if (f != null && f.exists()) {
				// The result of delete is ignored and every exception is swallowed, so cleanup
				// never replaces the result or error of the task that calls it.
				f.delete();
			}
		} catch (Exception ignored) {}
	}
	
	/* Tiny JSON field picker: returns the first quoted value after the given field name */
	private static String extractJsonField(final String json, final String fieldName) {
		// Finds the first place the name appears, even inside a nested object. Example:
		// {"name":"files/a","state":"PROCESSING"} with "\"state\"" returns PROCESSING; a value
		// that is not a string makes it read the next quoted text in the body instead.
		final int i = json.indexOf(fieldName);
		if (i < 0) {
			return null;
		}
		final int c = json.indexOf(':', i);
		if (c < 0) {
			return null;
		}
		final int q1 = json.indexOf('"', c + 1);
		if (q1 < 0) {
			return null;
		}
		final int q2 = json.indexOf('"', q1 + 1);
		if (q2 < 0){
			return null;
		}
		return json.substring(q1 + 1, q2);
	}
	
	
	private static String toJsonString(final String s) {
		if (s == null) {
			return "null";
		}
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
	
	private JsonObject parseJsonResponse(final String body) {
		try {
			// Rejects bodies that are not JSON and also valid JSON that is not an object, such as
			// an array.
			return JsonParser.parseString(body).getAsJsonObject();
		} catch (Exception ex) {
			throw new IllegalStateException("Gemini response was not valid JSON: " + body, ex);
		}
	}

	/**
	 * Walks nested keys in order; a missing key, a non-object step, or a last value that is JSON
	 * null, an array or an object gives null, while numbers and booleans come back as strings.
	 */
	public static String readJsonString(final JsonObject root, final String... path) {
		if (root == null || path == null || path.length == 0) {
			return null;
		}
		JsonElement current = root;
		for (final String key : path) {
			if (current == null || !current.isJsonObject()) {
				return null;
			}
			final JsonObject obj = current.getAsJsonObject();
			if (!obj.has(key)) {
				return null;
			}
			current = obj.get(key);
		}
		return (current != null && current.isJsonPrimitive()) ? current.getAsString() : null;
	}

	private String fetchGcsUri(final String fileId) {
		if (!StringUtil.isValid(fileId)) {
			return null;
		}
		// Accepts either a bare id or a "files/..." resource name.
		final String resource = fileId.startsWith("files/") ? fileId : ("files/" + fileId);
		final String url = "https://generativelanguage.googleapis.com/v1beta/" + resource + "?key=" + briveTix.getLlmApiKey();
		try {
			final String body = BriveTixHttpClient.getWithTimeouts(url, null, 30000, 60000);
			final JsonObject root = parseJsonResponse(body);
			// Tries gcsUri at the top level, then under fileData, then the plain uri; the first
			// non-empty one wins.
			String gcsUri = readJsonString(root, "gcsUri");
			if (!StringUtil.isValid(gcsUri)) {
				gcsUri = readJsonString(root, "fileData", "gcsUri");
			}
			if (!StringUtil.isValid(gcsUri)) {
				gcsUri = readJsonString(root, "uri");
			}
			return gcsUri;
		} catch (Exception ex) {
			logger.error("Failed to resolve gcsUri for {}: {}", resource, ExceptionUtil.getDetails(ex));
			return null;
		}
	}

	/**
	 * Like readJsonString, but the last value must be a JSON object; with no path the root itself
	 * is returned.
	 */
	private static JsonObject readJsonObject(final JsonObject root, final String... path) {
		if (root == null) {
			return null;
		}
		JsonElement current = root;
		for (final String key : path) {
			if (!current.isJsonObject()) {
				return null;
			}
			final JsonObject obj = current.getAsJsonObject();
			if (!obj.has(key)) {
				return null;
			}
			current = obj.get(key);
		}
		return (current != null && current.isJsonObject()) ? current.getAsJsonObject() : null;
	}

}
