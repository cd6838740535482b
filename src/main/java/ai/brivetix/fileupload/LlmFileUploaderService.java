/*
 * Contract for sending the files in a multipart request to an LLM provider, taking a timeout in
 * milliseconds that each file has to become ready within. upload returns a FileUploadResult that
 * holds the file references and error messages, or throws when the request as a whole fails.
 */
package ai.brivetix.fileupload;

import ai.brivetix.dto.FileUploadResult;
import ai.brivetix.factory.YCrashBuddyServiceFactory;

import javax.servlet.http.HttpServletRequest;

/**
 * Interface for uploading files to LLM providers. Different implementations
 * (e.g., GeminiFileUploader) can implement this interface to support
 * various LLM services.
 */
public interface LlmFileUploaderService {
	
	final YCrashBuddyServiceFactory briveTixFactory = null;
	
	/**
	 * Uploads files from the HTTP request to the LLM provider.
	 * 
	 * @param req               The HTTP servlet request containing file parts
	 * @param perFileTimeoutMs  Maximum time in milliseconds to wait for each
	 *                          file to become active
	 * @return FileUploadResult containing uploaded file references and any errors
	 * @throws Exception If upload fails
	 */
	public FileUploadResult upload(HttpServletRequest req, long perFileTimeoutMs) throws Exception;
	
}
