/*
 * Assembles the HTML for the thread-dump upload page as strings. buildUploadPanel picks one form
 * opener by storage setup: an S3 form with a signed policy, a GCS form posting to ./gcs-upload, or
 * a local-disk form posting to ./fastthreadUpload. Each opener leaves its container div and form
 * open, so buildUploadPanel can append the shared file input, terms link and submit button and
 * then close them. The S3 and local-disk openers also record the chosen storage in the session
 * under storage. The remaining methods return standalone pieces: a paste-in raw upload form,
 * upload and success URLs, error messages and a greeting name.
 */
package com.renvalor.fastthread.ui;

import com.renvalor.common.servlet.UpdatePersonnelDetailsServlet;
import com.renvalor.diamondgc.ui.GCUploadWidgetBuilder;
import com.renvalor.entity.User;
import com.renvalor.fastthread.util.FTS3FormBuilder;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.framework.notification.EmailConfig;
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

public class FTUploadWidgetBuilder {
    private static final Logger s_logger = LogManager.getLogger(FTUploadWidgetBuilder.class);
    public static final String ANALYZE = "Analyze";
    public static final String ANALYZE_PROGRESS = "Analyzing...";
    public static final String S3_FRIENDLY_MSG = "Sorry, failed to upload. For immediate resolution, please report to ";
    public static final String INCIDENT_ID = " with incident Id: ";

    /**
     * Relies on the opener returning a builder whose form-container div and form are still open.
     * The final append closes, in order, the form div opened here, the form and the container. The
     * first file input has id fileInputs0 and the field name fileInputs[].
     */
    public static String buildUploadPanel(HttpServletRequest request) {
        boolean isremoteStorage = AppOffering.isRemoteStorage();
        StringBuilder builder = new StringBuilder();
        builder = isremoteStorage ? buildRemoteStorageUploadForm(request) : buildEEUploadForm(request);
        builder.append("<div class=\"form\">")
                .append("<div class=\"form-text-line\">")
                .append("<div class=\"form-element\">")
                .append("<label class=\"form-input-label font-color-gray-400\">Tip: Compress (*.zip, *.gz, *.xz, *.lzma) for fast uploads</label>")
                .append("</div>")
                .append("</div>")
                .append("<div id=\"upload-inputs-container\" class=\"multi-form-container\">")
                .append("<div class=\"form-line\">")
                .append("<div class=\"form-element\">")
                .append("<div class=\"form-input-container form-file-input-container\">")
                .append("<label class=\"form-file-input-button\" for=\"fileInputs0\">Upload File</label>")
                .append("<input type=\"file\" name=\"fileInputs[]\" id=\"fileInputs0\" class=\"form-file-input\" autocomplete=\"off\"/>")
                .append("</div></div></div></div>")
                .append("<div class=\"form-line options-line\">")
                .append(getTermsLink(request, "terms-upload"))
                .append("<div class=\"form-element\">")
                .append("<button id=\"btn-upload-add-file\" class=\"btn-web btn-web-xsmall btn-fill-transparent\" type=\"button\">")
                .append("<span class=\"icon-container fill\">")
                .append("<svg width=\"12\" height=\"12\">")
                .append("<use xlink:href=\"assets/fastthread/images/svg-sprite.svg#svg-icon-plus\"></use>")
                .append("</svg></span>")
                .append("<span class=\"text\">Add file</span>")
                .append("</button>")
                .append("</div></div>")
                .append(getSubmitButton(ANALYZE, ANALYZE_PROGRESS))
                .append("</div></form></div>");
        return builder.toString();
    }

    /**
     * S3 wins when both are configured, and GCS is used only when S3 is not. With neither
     * configured, the S3 form is still built.
     */
    private static StringBuilder buildRemoteStorageUploadForm(HttpServletRequest request) {
        if (StorageConfigurations.isS3Configured())
            return buildS3UploadForm(request);
        else if (StorageConfigurations.isGCSConfigured())
            return buildGCSUploadForm(request);
        else
            return buildS3UploadForm(request); // none configured
    }

    /**
     * Opens an Amazon S3 browser POST form. The hidden key, success_action_redirect, Policy,
     * X-Amz-Credential and X-Amz-Signature values come from an FTS3FormBuilder that is built for
     * FAST_THREAD before any of its getters are read. The form tag sets no action here and submits
     * through startUpload('s3').
     */
    public static StringBuilder buildS3UploadForm(HttpServletRequest request) {
        StringBuilder builder = new StringBuilder();
        request.getSession().setAttribute("storage", Storage.S3);
        FTS3FormBuilder s3FormBuilder = new FTS3FormBuilder();
        s3FormBuilder.build(request, App.FAST_THREAD);
        // X-Amz-Date takes today's date from LocalDateTime.now in the server's default zone, with
        // the time fixed at midnight: yyyyMMdd followed by T000000Z.
        String dateStamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        String xAMZCredentials = s3FormBuilder.getAWSCredentials();
        builder
                .append("<div class=\"form-container\">")
                .append(
                        "<form id=\"upload_form\" name=\"upload_form\" class=\"form\" method=\"post\" enctype=\"multipart/form-data\" accept-charset=\"utf-8\" onSubmit=\"return startUpload('s3')\">")
                .append("<input type=\"hidden\" id=\"key\" name=\"key\" value=\"" + s3FormBuilder.getUploadFilePath() + "\">")
                .append("<input type=\"hidden\" id=\"acl\" name=\"acl\" value=\"private\" />")
                .append("<input type=\"hidden\" id=\"success_action_redirect\" name=\"success_action_redirect\" value=\"" + s3FormBuilder.getSuccessURL(request) + "\">")
                .append("<input type=\"hidden\" id=\"x-amz-meta-uuid\" name=\"x-amz-meta-uuid\" value=\"14365123651274\" />")
                .append("<input type=\"hidden\" id=\"x-amz-server-side-encryption\" name=\"x-amz-server-side-encryption\" value=\"AES256\" />")
                .append("<input type=\"hidden\" id=\"x-amz-credential\" name=\"X-Amz-Credential\" value=\"" + xAMZCredentials + "\">")
                .append("<input type=\"hidden\" id=\"x-amz-algorithm\" name=\"X-Amz-Algorithm\" value=\"AWS4-HMAC-SHA256\">")
                .append("<input type=\"hidden\" id=\"x-amz-date\" name=\"X-Amz-Date\" value=\"" + dateStamp + "T000000Z\">")
                .append("<input type=\"hidden\" id=\"policy\" name=\"Policy\" value=\"" + s3FormBuilder.getPolicyDocument() + "\">")
                .append("<input type=\"hidden\" id=\"x-amz-signature\" name=\"X-Amz-Signature\" value=\"" + s3FormBuilder.getSignature() + "\">");
        return builder;


    }

    /**
     * Posts to ./gcs-upload and names the app in hidden field a as the Base64 of App.FAST_THREAD's
     * string form. Unlike the other two openers, it sets no storage session attribute.
     */
    public static StringBuilder buildGCSUploadForm(HttpServletRequest request) {
        StringBuilder builder = new StringBuilder();
        builder
                .append("<div class=\"form-container\">")
                .append(
                        "<form id=\"upload_form\" name=\"upload_form\" action=\"./gcs-upload\" method=\"post\" enctype=\"multipart/form-data\" accept-charset=\"utf-8\" onSubmit=\"return startUpload()\">")
                .append("<input type=\"hidden\" id=\"app\" name=\"a\" value=\"" + CodecUtil.base64Encode(App.FAST_THREAD.toString() ) + "\">");
        return builder;
    }

    /**
     * Local-disk opener: it records Storage.LOCAL_DISK in the session and posts to
     * ./fastthreadUpload.
     */
    public static StringBuilder buildEEUploadForm(HttpServletRequest request) {
        request.getSession().setAttribute("storage", Storage.LOCAL_DISK);
        StringBuilder builder = new StringBuilder();
        builder
                .append("<div class=\"form-container\">")
                .append(
                        "<form id=\"upload_form\" name=\"upload_form\" action=\"./fastthreadUpload\" method=\"post\" enctype=\"multipart/form-data\" accept-charset=\"utf-8\" onSubmit=\"return startUpload()\">");
        return builder;
    }

    /**
     * Builds a complete, closed form for pasted thread dumps in textarea file1. The button has
     * type button and calls apiUpload(null) on click, so pressing it never submits the form
     * natively. The data-validate attributes mark the textarea as required.
     */
    public static String buildRawUpload(HttpServletRequest request) {
        StringBuilder builder = new StringBuilder();
        builder
                .append(
                        "<form id=\"raw_upload\" class=\"form\" name=\"raw_upload\" method=\"post\" enctype=\"multipart/form-data\" accept-charset=\"utf-8\">")
                .append("<div class=\"form-line\">")
                .append("<div class=\"form-element\">")
                .append("<label class=\"form-input-label\" for=\"ftLog\">Thread Dump</label>")
                .append("<div class=\"form-input-container\">")
                .append("<textarea name=\"file1\" id=\"ftLog\" class=\"form-input form-item\" placeholder=\"Copy & paste thread dumps here\" autocomplete=\"off\" ")
                .append("data-validate=\"required\" data-error-required=\"Please paste Thread dump file\">")
                .append("</textarea>")
                .append("</div></div></div>")
                .append("<div class=\"form-line options-line\">")
                .append(getTermsLink(request, "terms-raw"))
                .append("</div>")
                .append("<div class=\"form-btn-line\">")
                .append(
                        "<button class=\"btn-app btn-fill-primary btn-submit has-loader\" type=\"button\" name=\"submitBtn\" id=\"btn-analyze-raw\" onclick=\"apiUpload(null);\">")
                .append("<span class=\"text\">Analyze</span>")
                .append("<span class=\"text-progress\">Analyzing...</span>")
                .append("</button></div>")
                .append("</form>");

        return builder.toString();
    }


    /**
     * Returns an empty string when AppOffering.displayTerms is false. Otherwise it returns a
     * paragraph linking to yc-terms.jsp on a dashboard instance or ft-terms.jsp elsewhere, opened
     * in a new tab.
     */
    public static String getTermsLink(HttpServletRequest request, String inputId) {
        StringBuilder builder = new StringBuilder();
        String termsLink = CloudUtil.isDashboardInstance() ? "yc-terms.jsp" : "ft-terms.jsp";
        if (AppOffering.displayTerms(request)) {
             builder.append("<div class=\"form-element\">").append("<p class=\"text-body-1\">").append("I accept the ")
                    .append("<a class=\"hyperlink font-semibold font-underline\" href=\"" + termsLink + "\" target=\"_blank\">")
                    .append("terms of service.</a>").append("</p>").append("</div>");
        }
        return builder.toString();
    }

    /**
     * label is the button's idle text. progressLabel is the text-progress span shown while the
     * has-loader button is busy.
     */
    public static String getSubmitButton(String label, String progressLabel) {
        StringBuilder builder = new StringBuilder();
        builder
                .append("<div class=\"form-btn-line\">")
                .append("<button class=\"btn-app btn-fill-primary btn-submit has-loader\" type=\"submit\" name=\"submitBtn\" id=\"btn-analyze-upload\">")
                .append("<span class=\"text\">" + label + "</span>").append("<span class=\"text-progress\">" + progressLabel + "</span>")
                .append("</button></div>");
        return builder.toString();
    }

    /**
     * A non-S3 endpoint is returned as is. For S3 the result is protocol-relative: // followed by
     * the bucket for FAST_THREAD and the request's org, then AWS_S3_DOMAIN. On an exception the
     * error is logged and the partial builder is returned, which is empty if the endpoint lookup
     * or check failed and just // if the bucket or org lookup failed.
     */
    public static String getS3UploadURL(HttpServletRequest request) {
        StringBuilder builder = new StringBuilder();
        try {
            String endpoint = StorageConfigurations.endPointURL();
            if (!StorageConfigurations.isS3Endpoint(endpoint))
                return endpoint;

            builder.append("//").append(S3FormBuilder.getBucketName(App.FAST_THREAD, CloudUtil.getOrg(request))).append(GCUploadWidgetBuilder.AWS_S3_DOMAIN);
        } catch (Exception e) {
            s_logger.error("Failed to build s3 upload URL - " + ExceptionUtil.getDetails(e));
        }
        return builder.toString();
    }

    public static String getS3SuccessURL() {
        StringBuilder builder = new StringBuilder();

        // Appends the txnId from the Log4j ThreadContext as the oTxnId_value query parameter. When
        // the thread has no txnId, ThreadContext.get returns null and the URL ends in =null.
        builder.append(FTS3FormBuilder.SUCCESS_URL_PATH).append("?").append("oTxnId_value").append("=").append(ThreadContext.get("txnId"));

        return builder.toString();
    }


    /**
     * Returns HTML, not plain text: it contains br tags and ends with
     * BusinessOppurtunity.FT_PURCHASE_ENTERPRISE as the second suggestion.
     */
    public static String getS3FriedlyLargeSizeMsg() {
        StringBuilder builder = new StringBuilder();
        builder
                .append("File size is too large. We recommend:<br/>")
                .append(
                        "1. Break down the file in to smaller files and upload once again<br/>2. ")
                .append(BusinessOppurtunity.FT_PURCHASE_ENTERPRISE);
        return builder.toString();
    }

    /**
     * Joins S3_FRIENDLY_MSG, the support address from EmailConfig, a non-breaking space entity,
     * INCIDENT_ID and the incident id from UserErrorUtil into one HTML string.
     */
    public static String getS3FriedlyMsg() {
        StringBuilder builder = new StringBuilder();
        builder
                .append(S3_FRIENDLY_MSG)
                .append(EmailConfig.supportEmail())
                .append("&nbsp;")
                .append(INCIDENT_ID)
                .append(UserErrorUtil.getIncidentId());
        return builder.toString();
    }

    /**
     * Returns the session user's name followed by !. It returns an empty string when there is no
     * user, when the name fails StringUtil.isValid, or when the lookup throws, which is logged.
     */
    public static String getUserName(HttpServletRequest request) {

        StringBuilder builder = new StringBuilder();
        try {
            User user = UpdatePersonnelDetailsServlet.getUserFromSession(request);
            return user != null && StringUtil.isValid(user.getName()) ? builder.append(user.getName())
                    .append("!").toString() : builder.toString();
        } catch (Exception e) {
            s_logger.error(
                    "Failed to get user name - " + ExceptionUtil.getDetails(e));
        }
        return builder.toString();
    }

}
