/*
 * Supplies the S3 upload form's success address: this application's prefix plus
 * "/ft-s3-progress.jsp".
 */
package com.renvalor.fastthread.util;

import com.renvalor.util.S3FormBuilder;

import javax.servlet.http.HttpServletRequest;

/**
 * Browser-to-S3 upload form of thread dumps. S3 redirects to SUCCESS_URL_PATH after the upload.
 */
public class FTS3FormBuilder extends S3FormBuilder {

	public static String SUCCESS_URL_PATH = "ft-s3-progress.jsp";

	/**
	 * Computed once when the class loads, so reassigning SUCCESS_URL_PATH later leaves this suffix
	 * unchanged.
	 */
	public static String SUCCESS_URL_SUFFIX = "/" + SUCCESS_URL_PATH;

	@Override
	public String getSuccessURL(HttpServletRequest request) {
		return ShareURLUtil.urlPrefix(request) + SUCCESS_URL_SUFFIX;
	}
}
