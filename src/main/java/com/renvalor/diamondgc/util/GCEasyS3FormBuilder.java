/*
 * Supplies the upload form's success URL: the request's URL prefix joined to SUCCESS_URL_PATH by a
 * slash.
 */
package com.renvalor.diamondgc.util;

import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.util.S3FormBuilder;

import javax.servlet.http.HttpServletRequest;

/**
 * The S3 browser-upload form of GC logs; after the upload S3 redirects to the GC progress page.
 */
public class GCEasyS3FormBuilder extends S3FormBuilder {

	public static String SUCCESS_URL_PATH = "gc-easy-s3-progress.jsp";

	@Override
	public String getSuccessURL(HttpServletRequest request) {
		return ShareURLUtil.urlPrefix(request) + "/" + SUCCESS_URL_PATH;
	}
}
