/*
 * Builds the HTML for the GC log upload page as strings. buildUploadPanel first gets an open form
 * tag from one of three builders, chosen by storage mode: an S3 direct-post form with signed
 * policy fields, a GCS form posting to ./gcs-upload, or a local-disk form posting to
 * ./diamondGCUpload. It then appends the file input, the optional terms link and the submit
 * button, and closes the form. The other static helpers return separate pieces: a paste-in form,
 * the S3 endpoint and success URLs, S3 error messages and a greeting name. The class keeps no
 * state beyond constants and a logger.
 */
package com.renvalor.diamondgc.ui;

import com.renvalor.common.servlet.UpdatePersonnelDetailsServlet;
import com.renvalor.diamondgc.util.GCEasyS3FormBuilder;
import com.renvalor.entity.User;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.lang.util.ContentProvider;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.Storage;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

/*****
 HTML code generator for the GC log upload widgets.
 
 ******/

public class GCUploadWidgetBuilder {
	private static final Logger s_logger = LogManager.getLogger(GCUploadWidgetBuilder.class);
	
	public static final String ANALYZE				= "Analyze";
	public static final String S3_FRIENDLY_MSG		= "Sorry, failed to upload. For immediate resolution, please report to ";
	public static final String INCIDENT_ID			= " with incident Id: ";
	/**
	 * Computed once, when the class is initialized, from the region configured at that time;
	 * region r gives ".s3.r.amazonaws.com".
	 */
	public static final String AWS_S3_DOMAIN		= ".s3." + StorageConfigurations.region() + ".amazonaws.com";

	public static String buildUploadPanel(HttpServletRequest request, ContentProvider cpp) {
		
		boolean isRemoteStorage 	= AppOffering.isRemoteStorage();
		StringBuilder builder 		= new StringBuilder();
		
		// Local disk is used whenever the offering is not remote storage. Each form builder must
		// leave its form tag open, because the chain below appends the fields and the closing tag
		// to the same builder.
		builder = isRemoteStorage ? buildRemoteStorageUploadForm(request) : buildEEUploadForm(request) ;
		
		
		builder.append("<div class=\"form-group\">")
		.append("<p class=\"font-15\">").append(cpp.getContent("Tip: Compress GC logs (*.zip, *.gz, *.xz, *.lzma) for fast uploads")).append("</p>")
		.append("<input type=\"file\" placeholder=\"Your GC Log file\" name=\"file\" id=\"file\" class=\"form-control upload-input\" required=\"required\" autocomplete=\"off\" />")
		.append("<div class=\"display-none m-b-5\" id=\"upload_gcLog_err_msg\"></div>")
			.append("</div>")
			.append(getTermsLink(request, cpp))	
			.append(getSubmitButton(ANALYZE, cpp))
			
			.append("</form>");
		
		return builder.toString();		
	}
	
	private static StringBuilder buildRemoteStorageUploadForm(HttpServletRequest request) {
		
		// S3 takes precedence over GCS, and when neither is configured the S3 form is still
		// produced.
		if (StorageConfigurations.isS3Configured()) {
			return buildS3UploadForm(request);
		} else if (StorageConfigurations.isGCSConfigured()) {
			return buildGCSUploadForm(request);
		} else {
			return buildS3UploadForm(request);
		}
	}
	
	//Build S3 upload form
	public static StringBuilder buildS3UploadForm(HttpServletRequest request) {
		StringBuilder builder = new StringBuilder();
		// The key, redirect URL, credential, policy and signature below are all read from this
		// builder after build(request, App.GC_EASY). The form has no action attribute, so
		// submission depends on the page's s3Upload() handler.
		GCEasyS3FormBuilder s3FormBuilder 	= new GCEasyS3FormBuilder();
		s3FormBuilder.build(request, App.GC_EASY);
		
		// The pattern gives eight digits from the server's local clock; with "T000000Z" appended
		// below, X-Amz-Date names midnight of that day.
		String dateStamp 						= LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
		String xAMZCredentials 				= s3FormBuilder.getAWSCredentials();
		
		// The ACL "private" and the AES256 server-side encryption values are fixed, so every
		// upload through this form carries them.
		builder.append("<form id=\"upload_form\" name=\"upload_form\" class=\"form\" method=\"post\" enctype=\"multipart/form-data\" accept-charset=\"utf-8\" onSubmit=\"return s3Upload()\">")
				.append("<input type=\"hidden\" id=\"key\" name=\"key\" value=\""+s3FormBuilder.getUploadFilePath()+"\">")
				.append("<input type=\"hidden\" id=\"acl\" name=\"acl\" value=\"private\" />")
				.append("<input type=\"hidden\" id=\"success_action_redirect\" name=\"success_action_redirect\" value=\""+ s3FormBuilder.getSuccessURL(request) +"\">")
				.append("<input type=\"hidden\" id=\"x-amz-meta-uuid\" name=\"x-amz-meta-uuid\" value=\"14365123651274\" />")
				.append("<input type=\"hidden\" id=\"x-amz-server-side-encryption\" name=\"x-amz-server-side-encryption\" value=\"AES256\" />")
				.append("<input type=\"hidden\" id=\"x-amz-credential\" name=\"X-Amz-Credential\" value=\"" + xAMZCredentials + "\">")
				.append("<input type=\"hidden\" id=\"x-amz-algorithm\" name=\"X-Amz-Algorithm\" value=\"AWS4-HMAC-SHA256\">")
				.append("<input type=\"hidden\" id=\"x-amz-date\" name=\"X-Amz-Date\" value=\"" + dateStamp + "T000000Z\">")
				.append("<input type=\"hidden\" id=\"policy\" name=\"Policy\" value=\"" + s3FormBuilder.getPolicyDocument() + "\">")
				.append("<input type=\"hidden\" id=\"x-amz-signature\" name=\"X-Amz-Signature\" value=\"" + s3FormBuilder.getSignature() + "\">");
		
		return builder;
	}
	
	//Build GCS upload form
	public static StringBuilder buildGCSUploadForm(HttpServletRequest request) {
		StringBuilder builder = new StringBuilder();
		// The hidden field is named "a", and its value is the Base64 of App.GC_EASY's string form
		// rather than the plain name.
		builder.append("<form id=\"upload_form\" name=\"upload_form\" action=\"./gcs-upload\" method=\"post\" enctype=\"multipart/form-data\" accept-charset=\"utf-8\" onSubmit=\"return preSubmitCall('upload')\">")
				.append("<input type=\"hidden\" id=\"app\" name=\"a\" value=\""+ CodecUtil.base64Encode(App.GC_EASY.toString()) +"\">");
		
		return builder;
	}
	
	//Build local disk upload form
	public static StringBuilder buildEEUploadForm(HttpServletRequest request) {
		// A side effect on every call: getSession() creates a session if none exists, and its
		// "storage" attribute is set to LOCAL_DISK before the form is returned.
		request.getSession().setAttribute("storage", Storage.LOCAL_DISK);
		StringBuilder builder = new StringBuilder();
		builder.append("<form id=\"upload_form\" name=\"upload_form\" action=\"./diamondGCUpload\" method=\"post\" enctype=\"multipart/form-data\" accept-charset=\"utf-8\" onSubmit=\"return preSubmitCall('upload')\">");
		
		return builder;
	}
	
	// Build GC Log Upload for Enterprise Edition
	public static StringBuilder build1AppUpload() {
		StringBuilder builder = new StringBuilder();
		// The form has no action or enctype, so the browser posts to the current page URL as
		// url-encoded data unless preSubmitCall intervenes.
		builder.append("<form id=\"EEupload_form\" name=\"upload_form\" method=\"post\" accept-charset=\"utf-8\" onSubmit=\"return preSubmitCall('upload')\">");
			
		return builder;
	}
	
	public static String buildRawUpload(HttpServletRequest request, ContentProvider cpp) {
		StringBuilder builder = new StringBuilder();
		// The textarea is named file1, and the button has type "button", so pressing it never
		// submits the form natively; upload runs through apiUpload(null).
		builder.append("<form id=\"raw_upload\" name=\"raw_upload\" method=\"post\" enctype=\"multipart/form-data\" accept-charset=\"utf-8\">")
			.append("<div class=\"form-group\">")
			.append("<textarea name=\"file1\" id=\"gcLog\" class=\"form-control raw-textarea\" placeholder='"+ cpp.getContent("Copy & paste GC log here") + "' onKeyDown="+ "\"keydown(event)\"" + " autocomplete=\"off\"></textarea>")
			.append("<div class=\"display-none m-b-5\" id=\"gcLog_err_msg\"></div>")
			.append("</div>")
			.append(getTermsLink(request, cpp))
			.append("<button type=\"button\" "
					+ "name=\"submitBtn\" "
					+ "id=\"submitBtn\" "
					+ "class=\"btn btn-submit btn-effect w-150\" "
					+ "onclick=\"apiUpload(null);\">")
			.append(cpp.getContent(ANALYZE))
			.append("</button>")
			.append("</form>");
		
		return builder.toString();
	}
	
	public static String getTermsLink(HttpServletRequest request, ContentProvider cpp) {
		StringBuilder builder = new StringBuilder();
		// The target page depends only on whether this is a dashboard instance; it matters only if
		// the terms block is shown.
		String termsLink = CloudUtil.isDashboardInstance() ? "yc-terms.jsp" : "terms.jsp";
		// When terms are not displayed, an empty string is returned and callers append nothing.
		if(AppOffering.displayTerms(request)) {
			builder.append("<div class=\"form-group forgetpass-style\">")
					.append("<label class=\"font-12 display-flex\">")
					.append("<span>")
					.append(cpp.getContent("I accept the"))
					.append("<a href=\"" + termsLink + "\" target=\"_blank\">")
					.append(cpp.getContent(" terms of service")).append(".").append("</a>").append("</span>")
					.append("</label>")
					.append("</div>");
		}
		
		return builder.toString();
	}
	
	public static String getSubmitButton(String uiText, ContentProvider cpp) {
		StringBuilder builder = new StringBuilder();
		
		// The label is looked up through cpp, so callers pass the untranslated key, e.g. ANALYZE.
		builder.append("<button class=\"btn btn-submit btn-effect w-150\" type=\"submit\" name=\"submitBtn\" id=\"submitBtn\">")
		.append(cpp.getContent(uiText))
		.append("</button>");
		
		return builder.toString();
	}
	
	//Generates S3 upload URL
	public static String getS3UploadURL(HttpServletRequest request) {
		StringBuilder builder = new StringBuilder();
		
		try {
			String endpoint = StorageConfigurations.endPointURL();
			
			// Any endpoint that is not an S3 endpoint is returned unchanged and no bucket name is
			// looked up.
			if(!StorageConfigurations.isS3Endpoint(endpoint)) 	return endpoint;
			
			// The result is protocol-relative, so the page's scheme is reused: bucket b with
			// region r gives "//b.s3.r.amazonaws.com".
			builder.append("//").append(S3FormBuilder.getBucketName(App.GC_EASY, CloudUtil.getOrg(request))).append(AWS_S3_DOMAIN);
			
		} catch(Exception e) {
			// No exception reaches the caller. The return value is whatever was appended before
			// the failure, which may be empty or just "//".
			s_logger.error("Failed to build s3 upload URL - " + ExceptionUtil.getDetails(e));
		}
		
		return builder.toString();
	}
	
	// Generates success URL
	public static String getS3SuccessURL() {
		StringBuilder builder = new StringBuilder();
		// The txnId comes from Log4j's ThreadContext on the current thread; if it is unset, append
		// writes the text "null".
		builder.append(GCEasyS3FormBuilder.SUCCESS_URL_PATH)
				.append("?")
				.append("oTxnId_value")
				.append("=")
				.append(ThreadContext.get("txnId"));
		
		return builder.toString();
	}
	
	
	public static String getS3FriedlyLargeSizeMsg() {
		StringBuilder builder = new StringBuilder();
		// Returns HTML with <br/> breaks, so it must be inserted as markup, not as escaped text.
		builder.append("File size is too large. We recommend:<br/>")
				.append("1. Break down the file in to smaller files and upload once again")
				.append("<br/>2. ")
				.append(BusinessOppurtunity.PURCHASE_ENTERPRISE);
		
		return builder.toString();
	}
	
	
	public static String getS3FriedlyMsg() {
		StringBuilder builder = new StringBuilder();
		// With support address S and incident id I, this reads "Sorry, failed to upload. For
		// immediate resolution, please report to S with incident Id: I".
		builder.append(S3_FRIENDLY_MSG).append(EmailConfig.supportEmail()).append(INCIDENT_ID).append(UserErrorUtil.getIncidentId());
		
		return builder.toString();
		
	}
	
	
	// Generates user name
	public static String getUserName(HttpServletRequest request) {
		StringBuilder builder = new StringBuilder();
		
		try {
			
			User user = UpdatePersonnelDetailsServlet.getUserFromSession(request);
			
			// A name is used only when a session user exists and the name passes
			// StringUtil.isValid; e.g. name "Ann" yields "Ann!".
			if((user != null) && StringUtil.isValid(user.getName())) {
				builder.append(user.getName())
						.append("!");
			}
			
		} catch(Exception e) {
			s_logger.error("Failed to get user name - " + ExceptionUtil.getDetails(e));	
		}
		
		// Returns an empty string when there is no user, no valid name, or any exception, so
		// callers need no null check.
		return builder.toString();
	}
	
	
}
