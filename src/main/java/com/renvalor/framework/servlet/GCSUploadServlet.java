/*
 * Stores each file part of a multipart request in a storage bucket and then sends the user to an
 * app-specific success page. doProcess resolves the app and bucket and builds one time-stamped
 * path template per request. For every file part it puts the part's file name into that template,
 * uploads the stream and counts successes. Only successful uploads run postUpload and raise count,
 * and count drives the outcome: zero means the finally block reports failure; otherwise the path
 * of the last file part processed goes into the success URL. In test context the URL or the
 * failure text is written to the body instead of redirecting.
 */
package com.renvalor.framework.servlet;

import com.renvalor.diamondgc.ui.GCUploadWidgetBuilder;
import com.renvalor.entity.Org;
import com.renvalor.fastthread.ui.FTS3FilePathReceiverServlet;
import com.renvalor.fastthread.ui.FTUploadWidgetBuilder;
import com.renvalor.heaphero.util.HDS3FormBuilder;
import com.renvalor.util.App;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StorageWriter;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.Paths;
import java.util.Calendar;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This Servlet uploads the submitted file parts into the storage bucket
 * and redirects to the app's success URL.
 */

@MultipartConfig
public class GCSUploadServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(GCSUploadServlet.class);

	public static final String UPLOAD_FAILED = "Sorry! Failed to upload your file. Please try again later. "
			+ "Reach out to support@vendor.example in case if the issue still persist.";
		
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to upload file in GCS bucket - " + ExceptionUtil.getDetails(e));
		}
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to upload file in GCS bucket - " + ExceptionUtil.getDetails(e));
		}
	}
	
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		
		App app = null;
		boolean isUploaded = Boolean.FALSE;
		// Read by the finally block, so returns taken before any upload succeeds, including the
		// one for a missing app, still lead to the failure report there.
		int count = 0;
		String storageFilePath = "";
		
		try {
	        app = App.getApp(request);
	        if (app == null || app == App.NO_APP) {
	        	return;
	        }
			String bucket = StorageConfigurations.bucketName();
			// A configured bucket name wins; the org-and-app lookup runs only when none is set.
			if (!StringUtil.isValid(bucket)) {
				Org org = CloudUtil.getOrg(request);
				bucket = getBucket(org, app);
			}
			
	        // Computed once, so all parts in this request share the same directory and time suffix
	        // and differ only by file name.
	        String storagePath = getStoragePath();

	        for (Part filePart : request.getParts()) {
	        	// Form fields that are not file uploads have no submitted file name and are
	        	// skipped.
	        	if (filePart.getSubmittedFileName() == null) {
	        		continue;
	        	}
	        	// Keeps only the last path segment, so a submitted name like 'logs/gc.log' is
	        	// stored as 'gc.log'.
	        	String fileName = Paths.get(filePart.getSubmittedFileName()).getFileName().toString();
	        	InputStream fileContent = filePart.getInputStream();
	        	StorageWriter storageWriter = StorageUtil.getWriter();
	        	// Overwritten for each file part, so after the loop it holds the last part's path,
	        	// which is what the success URL uses.
	        	storageFilePath = storagePath.replace(StorageUtil.FILE_NAME_STR, fileName);
	        	if (TContext.isTest()) {
	        		TContext.getTContext().put("storagePath", storageFilePath);
	        	}
	        	isUploaded = storageWriter.upload(bucket, storageFilePath, fileContent);
	        	
	        	// A false result skips postUpload and leaves count unchanged, so the request is
	        	// reported as failed only when no file part uploads.
	        	if (isUploaded) {
		        	postUpload(storageFilePath, app, request);
		        	count++;
	        	}
	    	}
			
			// zero file has uploaded - hence this is probably not a valid request
			if (count == 0) {
				return;
			}
			
	       	String successURL = getSuccessURL(app, storageFilePath);
	       	if (!TContext.isTest()) {
	       		response.sendRedirect(successURL);
	       	} else {
	       		response.getWriter().write(successURL);
	       	}

		} catch(Exception e) {
			
			s_logger.error("Failed to upload file in GCS bucket - " + ExceptionUtil.getDetails(e));
			UserErrorUtil.routeToErrorPage(UPLOAD_FAILED, getServletContext(), request, response, app);
		
		} finally {
			// count is still zero here after early returns, when every part failed to upload, and
			// when an exception came before the first successful upload.
			if (count == 0) {
				s_logger.error("Failed to upload file in GCS bucket");
				if (TContext.isTest()) {
					response.getWriter().write(UPLOAD_FAILED);
				} else {
					UserErrorUtil.routeToErrorPage(UPLOAD_FAILED, getServletContext(), request, response, app);
				}
			}
		}
	}
	
    private static String getBucket(Org org, App app) {
    	
    	return S3FormBuilder.getBucketName(app, org);
    }
    
    private static String getSuccessURL(App app, String filePath) {
    	
    	try {
			// Only GC_EASY appends the stored object's key, URL-encoded. Other apps in this switch
			// may carry no key, unlisted apps get null, and any exception while building the URL
			// also gives null.
			switch (app) {
				case GC_EASY:
					return GCUploadWidgetBuilder.getS3SuccessURL() + "&key=" + URLEncoder.encode(filePath, "UTF-8");
				case FAST_THREAD:
					return FTUploadWidgetBuilder.getS3SuccessURL();
				case HEAP_HERO:
					return new HDS3FormBuilder().getSuccessURL(null);
				default:
					return null;
			}
    	} catch (Exception e) {
    		s_logger.error("Failed to get the success URL - " + ExceptionUtil.getDetails(e));
    		return null;
    	}
    }
    
    private static String getStoragePath() {
        Calendar cal = Calendar.getInstance();
        // Hour, minute and second without zero padding; for example, 14:05:09 gives '14-5-9'.
        String fileSuffix  = cal.get(Calendar.HOUR_OF_DAY) + "-" + cal.get(Calendar.MINUTE) + "-" + cal.get(Calendar.SECOND);
        String uploadDir = StorageUtil.getUploadDir(cal);
        return StorageUtil.getUploadFilePath(cal, uploadDir, fileSuffix);
    }
    
    private static void postUpload(String filePath, App app, HttpServletRequest request) {
    	
    	try {
			// Only FAST_THREAD records the path in the request; errors are logged and swallowed,
			// so the upload still counts.
			if (App.FAST_THREAD.equals(app)) {
				FTS3FilePathReceiverServlet.setFilePath(filePath, request);
			}
		} catch (Exception e) {
			 s_logger.error("Failed to invoke FTS3FilePathReceiverServlet - " + ExceptionUtil.getDetails(e));
		}
    }
}
