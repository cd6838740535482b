/*
 * Renders the cells of upload-history report tables as HTML strings, and parses the JSON body that
 * the table posts when it pages. getParams or getEATParams turn the request body into a request
 * object that also keeps the servlet request; getShareURL later reads the app and that servlet
 * request from it, and every link-bearing builder calls it to point an anchor at the report. For
 * most fields there are two builders: a card-style one that wraps the value in a cell-heading and
 * cell-content pair, and a GC-prefixed one that emits bare markup with data-toggle tooltips and
 * inline onclick handlers. User-supplied text goes through escapeHtml, and tag lists placed inside
 * onclick scripts go through escapeJs. The builders catch their own exceptions and log them, then
 * return the NA marker, a fixed fallback, or whatever markup was built before the failure.
 */
package com.renvalor.common.pagination.util;

import com.google.gson.Gson;
import com.renvalor.common.dashboard.UploadHistoryHTMLBuilder;
import com.renvalor.common.pagination.entity.DataTableRequest;
import com.renvalor.diamondgc.api.GCAPIServlet;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.diamondgc.ui.MyGCReportURLGeneratorServlet;
import com.renvalor.fastthread.ui.MyThreadURLGeneratorServlet;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.entity.ReportStatus;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextBuilder;

import java.io.BufferedReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PaginationUtility {
	
	private static final Logger s_logger = LogManager.getLogger(PaginationUtility.class);

	/**
	 * Per-instance holder for a servlet request; none of the static builders read it, since they
	 * reach the request through DataTableRequest.getRequest().
	 */
	private HttpServletRequest request = null;
	
	public HttpServletRequest getRequest() {
		return request;
	}
	
	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}
	
	/**
	 * Reads the whole request body, maps it with Gson onto a DataTableRequest, and attaches the
	 * servlet request so getShareURL can build links from it later. On any failure the error is
	 * logged and the current value of datatableReq is returned: the empty instance created first
	 * if reading or parsing failed.
	 */
	public static DataTableRequest getParams(HttpServletRequest req) {
		DataTableRequest datatableReq = new DataTableRequest();
		Gson gson = new Gson();
		try {
			BufferedReader reader = req.getReader();
			String line = null;
		    StringBuilder data = new StringBuilder();
		    
		    // readLine drops line terminators, so lines are joined with no separator; JSON treats
		    // newlines between tokens as whitespace, so the parsed result is the same. The servlet
		    // body can be consumed only once, so this must be the first read of it.
		    while((line = reader.readLine()) != null) {
		        data.append(line);
		    } 
		    // An empty body makes Gson return null, so the setRequest call below throws, the catch
		    // logs it, and null is returned instead of the empty default.
		    datatableReq = gson.fromJson(data.toString(), DataTableRequest.class);
		    datatableReq.setRequest(req);
		} catch (Exception ex) {
			s_logger.error("Failed to map the datatable param - " + ExceptionUtil.getDetails(ex));
		}
        return datatableReq;
	}
	
	/**
	 * Same read-parse-attach flow as getParams, but targets the DataTableRequest type from the
	 * heaphero eat package and logs under its own message, so the two request shapes stay
	 * separate.
	 */
	public static com.renvalor.heaphero.entity.eat.DataTableRequest getEATParams(HttpServletRequest req) {
		com.renvalor.heaphero.entity.eat.DataTableRequest datatableReq = new com.renvalor.heaphero.entity.eat.DataTableRequest();
		Gson gson = new Gson();
		try {
			BufferedReader reader = req.getReader();
			String line = null;
		    StringBuilder data = new StringBuilder();
		    
		    while((line = reader.readLine()) != null) {
		        data.append(line);
		    } 
		    datatableReq = gson.fromJson(data.toString(), com.renvalor.heaphero.entity.eat.DataTableRequest.class);
		    datatableReq.setRequest(req);
		} catch (Exception ex) {
			s_logger.error("Failed to map the EAT pagination param - " + ExceptionUtil.getDetails(ex));
		}
        return datatableReq;
	}
	
	/**
	 * Build HTML snippet for date field of FT report table.
	 * @param date
	 * @return the date in text format
	 */
	public static String computeDate(final Date date) {
		// A new formatter on each call, since SimpleDateFormat keeps mutable state; it yields
		// minute precision on a 24-hour clock in the JVM default time zone.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		StringBuilder builder = new StringBuilder();
		
		try {
			builder.append("<div class=\"cell-heading\">Date</div>")
			.append("<div class=\"cell-content\">")
			.append("<p>" + formatter.format(date) + "</p>")
			.append("</div>");
		} catch (Exception ex) {
			s_logger.error("Failed to build the fileds for the FT report table - " + ExceptionUtil.getDetails(ex));
			// A null date makes format throw a NullPointerException, which lands here and yields
			// the NA marker instead of a half-built cell.
			return UploadHistoryHTMLBuilder.NA;
		}
		return builder.toString();
	}
	

	/**
	 * Format the date field of GC report table.
	 * @param date
	 * @return the date in text format
	 */
	public static String gcComputeDate(final Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			// Same pattern and time zone as computeDate, but returns the bare text with no cell
			// markup; a null date also ends in the NA marker.
			return formatter.format(date);
		} catch (Exception ex) {
			s_logger.error("Failed to build the fileds for the GC report table - " + ExceptionUtil.getDetails(ex));
			return UploadHistoryHTMLBuilder.NA;
		}
	}
	
	/**
	 * The @{title} placeholder is filled by TextBuilder.buildText from a map keyed "title" in
	 * buildGCFileName and buildGCOrigin, which escape the value first because it lands inside a
	 * title attribute.
	 */
	public static String START_TOOLTIP = "<span data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" data-container=\"body\" title=\"@{title}\">";
	public static String END_TOOLTIP = "</span>";
	
	/**
	 * Build HTML snippet for fileName field of FT report table.
	 * @param fileName The filename of the report file
	 * @param filePath The report file path
	 * @param reportType
	 * @return HTML snippet for fileName field
	 */
	public static String buildFileName(String fileName, String filePath, ReportType reportType, final DataTableRequest datatableReq) {
		// Returns NA for a name that StringUtil.isValid rejects, before any share URL is built.
		// The link shows the whole escaped file name, and its tooltip span shows the share URL.
		StringBuilder builder = new StringBuilder();
		int length = 30;
		try {
			if (!StringUtil.isValid(fileName)) {
				return UploadHistoryHTMLBuilder.NA;
			}
			String shareURL = getShareURL(filePath, datatableReq);
			// API reports pass the share URL through GCAPIServlet.shareURLSuffix; web reports use
			// it unchanged.
			if (ReportType.API.equals(reportType)) {
				shareURL = GCAPIServlet.shareURLSuffix(null, shareURL);
				length = 25;
			}
			Map<String, Object> input = new HashMap<String, Object>();
			input.put("title", fileName);
			builder.append("<div class=\"cell-heading\">Report Name</div>")
			.append("<div class=\"cell-content\">")
			.append("<div class=\"text\">")
			.append("<a href=\"" + shareURL + "\" class=\"has-overflow-tooltip hyperlink font-underline font-semibold\" target=\"_blank\" aria-describedby=\"tooltip\">" + escapeHtml(fileName) + "</a>")
			.append("<span class=\"tooltip\" role=\"tooltip\">" + shareURL + "</span>")
			.append("</div></div>");
		} catch (Exception ex) {
			s_logger.error("Failed to build the field fileName for FT report table - " + ExceptionUtil.getDetails(ex));
			return UploadHistoryHTMLBuilder.NA;
		}
		return builder.toString();
	}
	
	/**
	 * Build HTML snippet for fileName field of GC report table.
	 * @param fileName The filename of the tool generated GC report file
	 * @param filePath The tool generated report file path
	 * @param reportType
	 * @return HTML snippet for fileName field
	 */
	public static String buildGCFileName(String fileName, String filePath, ReportType reportType, final DataTableRequest datatableReq) {
		StringBuilder builder = new StringBuilder();
		int length = 30;
		try {
			if (!StringUtil.isValid(fileName)) {
				return UploadHistoryHTMLBuilder.NA;
			}
			// The link target is built the same way as in buildFileName, but the visible text is
			// cut and the full escaped name goes into the tooltip title.
			String shareURL = getShareURL(filePath, datatableReq);
			if (ReportType.API.equals(reportType)) {
				shareURL = GCAPIServlet.shareURLSuffix(null, shareURL);
				length = 25;
			}
			String str = START_TOOLTIP;
			Map<String, Object> input = new HashMap<String, Object>();
			input.put("title", escapeHtml(fileName));
			// Fills @{title} with the escaped full name so the hover text shows what the cut link
			// text leaves out.
			str = TextBuilder.buildText(str, input);
			// The name is trimmed with a limit of 30, or 25 for API reports, before escaping, so
			// the trim can never split an entity such as &amp; in half.
			builder.append(str)
			.append("<a href=\"" + shareURL + "\" class=\"report-name\" target=\"_blank\"><u>" + escapeHtml(StringUtil.trim(fileName, length)) + "</u></a>")
			.append(END_TOOLTIP);
		} catch (Exception ex) {
			s_logger.error("Failed to build the field fileName for GC report table - " + ExceptionUtil.getDetails(ex));
			return UploadHistoryHTMLBuilder.NA;
		}
		return builder.toString();
	}
	
	/**
	 * Build HTML snippet for Origin field of FT report table.
	 * @param origin
	 * @return HTML snippet for origin field
	 */
	public static String buildOrigin(String origin) {
		StringBuilder builder = new StringBuilder();
		try {
			// Rejected origins give NA; accepted ones are escaped and written twice, once as
			// visible text and once as the tooltip.
			if (!StringUtil.isValid(origin)) {
				return UploadHistoryHTMLBuilder.NA;
			}
			Map<String, Object> input = new HashMap<String, Object>();
			input.put("title", origin);
			builder.append("<div class=\"cell-heading\">Origin</div>")
			.append("<div class=\"cell-content\">")
			.append("<div class=\"text\">")
			.append("<p class=\"has-overflow-tooltip\" aria-describedby=\"tooltip\">" + escapeHtml(origin) + "</p>")
			.append("<span class=\"tooltip\" role=\"tooltip\">" + escapeHtml(origin) + "</span>")
			.append("</div></div>");
		} catch (Exception ex) {
			s_logger.error("Failed to build the field origin for GC report table - " + ExceptionUtil.getDetails(ex));
			return UploadHistoryHTMLBuilder.NA;
		}
		return builder.toString();
	}
	
	/**
	 * Build HTML snippet for Origin field of GC report table.
	 * @param origin
	 * @return HTML snippet for origin field
	 */
	public static String buildGCOrigin(String origin) {
		StringBuilder builder = new StringBuilder();
		try {
			if (!StringUtil.isValid(origin)) {
				return UploadHistoryHTMLBuilder.NA;
			}
			// Same tooltip wrapper as buildGCFileName: the escaped origin is both the title
			// attribute and the wrapped text, with no trimming.
			String str = START_TOOLTIP;
			Map<String, Object> input = new HashMap<String, Object>();
			input.put("title", escapeHtml(origin));
			str = TextBuilder.buildText(str, input);
			builder.append(str)
			.append(escapeHtml(origin))
			.append(END_TOOLTIP);
		} catch (Exception ex) {
			s_logger.error("Failed to build the field origin for GC report table - " + ExceptionUtil.getDetails(ex));
			return UploadHistoryHTMLBuilder.NA;
		}
		return builder.toString();
	}

	/**
	 * build HTML snippet for status field of FT upload history table.
	 * @param reportStatus
	 * @param filePath
	 * @return the status in HTML UI format
	 */
	public static String buildStatus(ReportStatus reportStatus, String filePath, 
			ReportType reportType, List<GCProblemType> gcProblemList, int problemCnt, App app, final DataTableRequest datatableReq) {
		// Picks a tooltip text and icon name from the report status, then always emits the same
		// card markup around them, linking the icon to the report's share URL.
		StringBuilder builder = new StringBuilder();
		// Called outside the try, so an exception from getShareURL reaches the caller instead of
		// turning into a fallback cell.
		String shareURL = getShareURL(filePath, datatableReq);
		// These defaults survive for statuses with no case and when the switch throws, for example
		// on a null reportStatus, so the cell still renders as an error icon.
		String tooltipMessage = "Unable to certify";
		String iconType = "error";
		try {
			if (ReportType.API.equals(reportType)) {
				shareURL = GCAPIServlet.shareURLSuffix(null, shareURL);
			}
			switch (reportStatus) {
			case GOOD:
				tooltipMessage = "No problems detected";
				iconType = "success";
				break;
			case SHORT_DURATION:
				tooltipMessage = "Too short duration, unable to certify";
				iconType = "error";
				break;
			case DETECTED_PROBLEMS:
				// A non-null problem list wins over the count: a list of 2 with app GC_EASY gives
				// "2 problems detected in GC log"; a null list with problemCnt 5 and any other app
				// gives "5 problems detected in thread dump".
				int detectedProblems = (gcProblemList != null) ? gcProblemList.size() : problemCnt;
				String artifactName = (App.GC_EASY.equals(app)) ? "GC log" : "thread dump";
				tooltipMessage = detectedProblems + " problems detected in " + artifactName;
				iconType = "warning";
				break;
			case FAILED_TO_PARSE:
				tooltipMessage = "Failed to parse";
				iconType = "error";
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			s_logger.error("Failed to build the field fileName for GC report table - " + ExceptionUtil.getDetails(ex));
		}
		// The icon name selects the image file, e.g. "warning" loads
		// assets/globally-shared/images/icon-warning2.svg, and also makes up its alt text.
		builder.append("<div class=\"cell-heading\">Status</div>")
		.append("<div class=\"cell-content\">")
		.append("<a href=\"" + shareURL + "\" target=\"_blank\" class=\"btn-icon btn-fill-primary tooltip-trigger\" aria-describedby=\"tooltip\">")
		.append("<span class=\"icon-container\">")
		.append("<img src=\"assets/globally-shared/images/icon-" + iconType + "2.svg\" alt=\"" + iconType + " Icon\"/>")
		.append("</span>")
		.append("</a>")
		.append("<span class=\"tooltip\" role=\"tooltip\">" + tooltipMessage + "</span>")
		.append("</div>");
		return builder.toString();
	}
	
	/**
	 * build HTML snippet for status field of GC upload history table.
	 * @param reportStatus
	 * @param filePath
	 * @return the status in HTML UI format
	 */
	public static String buildGCStatus(ReportStatus reportStatus, String filePath, 
			ReportType reportType, List<GCProblemType> gcProblemList, int problemCnt, App app, final DataTableRequest datatableReq) {
		// Unlike buildStatus, the share URL is built inside the try, so any failure here,
		// including a null status, yields the "Unable to certify" anchor.
		try {
			String shareURL = getShareURL(filePath, datatableReq);
			if (ReportType.API.equals(reportType)) {
				shareURL = GCAPIServlet.shareURLSuffix(null, shareURL);
			}
			switch (reportStatus) {
			case GOOD:
				return "<a href=\"" + shareURL + "\" target=\"_blank\"  data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" title=\"No problems detected\"><i class=\"fa fa-check-circle upload-tbl-icon\"></i></a>";
			case SHORT_DURATION:
				return "<a href=\"" + shareURL + "\" target=\"_blank\" data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" "
						+ "title=\"Too short duration, unable to certify\"><i class=\"fa fa-minus-circle upload-tbl-icon\"></i></a>";
			case DETECTED_PROBLEMS:
				// The count and artifact name are chosen exactly as in buildStatus, and the text
				// goes into the title attribute.
				int detectedProblems = (gcProblemList != null) ? gcProblemList.size() : problemCnt;
				String artifactName = (App.GC_EASY.equals(app)) ? "GC log" : "thread dump";
				return "<a href=\"" + shareURL + "\" target=\"_blank\" data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" title=\"" + detectedProblems + " problems detected in " + artifactName + "\"><i class=\"fa fa-exclamation-circle upload-tbl-icon\"></i></a>";
			case FAILED_TO_PARSE:
				return "<a href=\"" + shareURL + "\" target=\"_blank\" data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" "
						+ "title=\"Failed to parse\"><i class=\"fa fa-times-circle upload-tbl-icon\"></i></a>";
			// Statuses with no case get an anchor to "#" with no share link, the same markup the
			// catch returns.
			default:
				return "<a href=\"#\" class=\"btn btn-simple btn-danger btn-icon remove\"  data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" "
						+ "title=\"Unable to certify\"><i class=\"fa fa-minus-circle upload-tbl-icon\"></i></a>";
			}
		} catch (Exception ex) {
			s_logger.error("Failed to build the field fileName for GC report table - " + ExceptionUtil.getDetails(ex));
			return "<a href=\"#\" class=\"btn btn-simple btn-danger btn-icon remove\"  data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" "
					+ "title=\"Unable to certify\"><i class=\"fa fa-minus-circle upload-tbl-icon\"></i></a>";
		}
	}
	
	/**
	 * Chooses the link scheme by the request's app: GC_EASY gets the archived-directory shareable
	 * link, FAST_THREAD gets the URL prefix from ShareURLUtil joined to the generated thread URL,
	 * and any other app returns null. A null app makes the switch throw a NullPointerException.
	 */
	public static String getShareURL(String filePath, final DataTableRequest datatableReq) {
		switch (datatableReq.getApp()) {
		case GC_EASY :
			return MyGCReportURLGeneratorServlet.generateArchivedDirShareableLink(datatableReq.getRequest(), filePath);
		case FAST_THREAD :
			return ShareURLUtil.urlPrefix(datatableReq.getRequest()) + MyThreadURLGeneratorServlet.generateURL(filePath);
		}
		return null;
	}
	
	/**
	 * Build HTML snippet for check field of FT report table.
	 * @param n
	 * @param reportType
	 * @return the checkbox by loop counter
	 */
	public static String buildCheckbox(int n, ReportType reportType) {
		StringBuilder builder = new StringBuilder();
		try {
			// The report type picks the suffix and target button: n = 4 on a WEB report gives id
			// "report_Web_4", name "checkboxReportWeb", data-type "true" and data-target-button
			// "#btn-delete-multiple-web"; any other type uses the Api forms and data-type "false".
			String id = ReportType.WEB.equals(reportType) ? "Web" : "Api";
			String triggerDeleteMultipleButtonID = ReportType.WEB.equals(reportType) ? "btn-delete-multiple-web" : "btn-delete-multiple-api";
			
			// The label's for attribute repeats the checkbox id so clicking the label toggles that
			// box.
			builder.append("<div class=\"cell-heading\"></div>")
			.append("<div class=\"cell-content\">")
			.append("<input type=\"checkbox\" name=\"checkboxReport" + id + "\" id=\"report_" + id + "_" + String.valueOf(n) + "\" class=\"form-checkbox form-item checkbox-select-report\" data-type=\"" + ReportType.WEB.equals(reportType) + "\" autocomplete=\"off\" value=\"" + String.valueOf(n) + "\" data-target-button=\"#" + triggerDeleteMultipleButtonID + "\">")
			.append("<label class=\"form-input-label-inline empty\" for=\"report_" + id + "_" + String.valueOf(n) + "\"></label>")
			.append("</div>");
			
		} catch (Exception ex) {
			s_logger.error("Failed to build the field checkbox for upload history table - " + ExceptionUtil.getDetails(ex));
		}
		return builder.toString();
	}
	
	/**
	 * Build HTML snippet for check field of GC report table.
	 * @param n
	 * @param reportType
	 * @return the checkbox by loop counter
	 */
	public static String buildGCCheckbox(int n, ReportType reportType) {
		StringBuilder builder = new StringBuilder();
		try {
			// The report type chooses which page script the box calls on click; the row counter n
			// becomes the checkbox value.
			String func = ReportType.WEB.equals(reportType) ? "webUpdateCheckbox()" : "apiUpdateCheckbox()" ;
			builder.append("<div class=\"checkbox\">")
			.append("<label class=\"font-14 m-t-5\">")
			.append("<input type=\"checkbox\" name=\"optionsCheckboxes\" id=\"checkAll\" class=\"check\" onclick=" + func + " autocomplete=\"off\" value=\"" + String.valueOf(n) + "\">")
			.append("<span class=\"cr\"><i class=\"cr-icon glyphicon glyphicon-ok\"></i></span>")
			.append("</label>")
			.append("</div>");
		} catch (Exception ex) {
			s_logger.error("Failed to build the field checkbox for upload history table - " + ExceptionUtil.getDetails(ex));
		}
		return builder.toString();
	}
	
	/**
	 * Build HTML snippet for Tag field of FT report table.
	 * @param id
	 * @param n
	 * @param reportType
	 * @param tags
	 * @return the tag snippet in HTML UI format
	 */
	public static String buildTagButton(int id, int n, ReportType reportType, String tags) {
		// With valid tags, shows the first tag as a chip, folds the rest into an "N more" tooltip,
		// and adds an edit button; otherwise shows only an "Add Tags" button. Both buttons carry
		// the report id and type as data attributes.
		StringBuilder builder = new StringBuilder();
		try {
			builder.append("<div class=\"cell-heading\">Tags</div>")
			.append("<div class=\"cell-content\">")
			.append("<ul class=\"tags-container flex-jc-cen\">");
			if (StringUtil.isValid(tags)) {
				// The split keeps spaces around commas and drops trailing empty parts:
				// "prod,gc,jvm" gives a "prod" chip and a "2 more" chip listing "gc" and "jvm",
				// while "prod,gc," has 2 parts.
				String[] tagArray = tags.split(",");
				String tagToDisplay;
				tagToDisplay = escapeHtml(tagArray[0]);
				builder.append("<li class=\"tag\">")
				.append("<p class=\"tag-text has-overflow-tooltip\">" + tagToDisplay + "</p>")
				.append("<p class=\"tooltip\">" + tagToDisplay + "</p>")
				.append("</li>");
				// The overflow chip appears only with at least two tags; a single tag gets just
				// its chip and the edit button.
				if (tagArray.length > 1) {
					builder.append("<li class=\"tag has-tooltip\">")
					.append("<p class=\"tag-text tooltip-trigger\">" + (tagArray.length - 1) + " more</p>")
					.append("<div class=\"tooltip tooltip-type2\" data-p=\"bottom\" data-o-s=\"0\" data-o-d=\"7\">")
					.append("<ul class=\"tooltip-content\">");
					for (int i = 1; i < tagArray.length; i++) {
						builder.append("<li>")
						.append("<p class=\"tag-text\">" + escapeHtml(tagArray[i]) + "</p>")
						.append("</li>");
					}
					builder.append("</ul>")
					.append("</div>")
					.append("</li>");
				}
				// data-tags carries the whole escaped tag string, so the edit dialog receives
				// every tag, not only the one shown.
				builder.append("<li class=\"tag-edit\">")
				.append("<button class=\"btn-edit-tags\"")
				.append("data-report-id=\"" + String.valueOf(id) + "\" data-report-type=\"" + reportType + "\" data-tags=\"" + escapeHtml(tags) + "\">")
				.append("</button></li>");
			} else {
				// Without tags, the button id is built from the row counter n, giving each row its
				// own id.
				builder.append("<li>")
				.append("<button id=\"input_tags").append(n).append("\"")
				.append("class=\"tag btn-add-tag\"")
				.append("data-report-id=\"" + String.valueOf(id) + "\" data-report-type=\"" + reportType + "\" data-tags=\"\">")
				.append("<span class=\"tag-text font-underline\">Add Tags</span></button>")
				.append("</li>");
			}
			builder.append("</ul></div>");
		} catch (Exception ex) {
			s_logger.error("Failed to build the tag button for upload history table - " + ExceptionUtil.getDetails(ex));
		}
		return builder.toString();
	}
	
	/**
	 * Build HTML snippet for Tag field of GC report table.
	 * @param id
	 * @param n
	 * @param reportType
	 * @param tags
	 * @return the tag snippet in HTML UI format
	 */
	public static String buildGCTagButton(int id, int n, ReportType reportType, String tags) {
		// Same layout choices as buildTagButton, but the first tag is cut for width and the edit
		// and "+N more" links call page scripts inline with the tag list.
		StringBuilder builder = new StringBuilder();
		try {
			if (StringUtil.isValid(tags)) {
				String[] tagArray = tags.split(",");
				String tagToDisplay;
				// A first tag over 10 characters keeps its first 10 and gains "...":
				// "production-east" shows as "production..."; escaping comes after the cut so no
				// entity is split.
				tagToDisplay = escapeHtml(tagArray[0].length() > 10 ? tagArray[0].substring(0, 10) + "..." : tagArray[0]);
				// A lone tag gets right margin to sit beside the edit icon; with more tags a line
				// break puts the "+N more" link on its own line.
				if (tagArray.length == 1) {
					builder.append("<a class=\"tag\" id=\"\" style=\"margin-right: 5px;\">" + tagToDisplay + "</a>");
				} else {
					builder.append("<a class=\"tag\" id=\"\">" + tagToDisplay + "</a><br>");
				}
				if (tagArray.length > 1) {
					// The tooltip title holds every tag, HTML-escaped, inside single quotes, so
					// escaping the apostrophe keeps the attribute closed.
					builder.append("<span data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" data-container=\"body\" title='" + escapeHtml(tags) + "'\">");
					builder.append("<a href=\"#\" class=\"tag-list txt-black p-r-7 p-t-10 underline\" id=\"tagLink\" onclick=\"editTag('" + String.valueOf(id) + "', '" + escapeJs(tags) + "','" + reportType + "')\">+" + (tagArray.length - 1) + " more</a></span>");
				}
				builder.append("<a href=\"#\" id=\"input_tags").append(n).append("\"")
				.append("class=\"txt-black display-inline-block p-t-10 font-17 edit-tag").append("\"")
				.append("onclick=\"editTag('").append(String.valueOf(id)).append("', '" + escapeJs(tags) + "','").append(reportType + "')\">")
				.append("<i class=\"fa fa-pencil-square-o\" aria-hidden=\"true\"></i></a>");
			} else {
				// Without tags, only an "Add Tags" link is emitted, calling addTag with the report
				// id and type.
				builder.append("<a href=\"#\" id=\"input_tags").append(n).append("\"")
				.append("class=\"txt-black add-tag underline").append("\"")
				.append("onclick=\"addTag('").append(String.valueOf(id)).append("', '" + reportType + "')\">")
				.append("<i class=\"fa fa-plus-circle m-r-3\" aria-hidden=\"true\"></i>Add Tags</a>");
			}
		} catch (Exception ex) {
			s_logger.error("Failed to build the tag button for upload history table - " + ExceptionUtil.getDetails(ex));
		}
		return builder.toString();
	}
	
	/**
	 * Build HTML snippet for Action field of FT report table
	 * @param id
	 * @param n
	 * @param reportType
	 * @return the delete button snippet in HTML UI format
	 */
	public static String buildDeleteBttn(int id, int n, ReportType reportType) {
		// Emits a delete button whose data attributes carry the report id and the report type's
		// string form; n does not appear in the markup.
		StringBuilder builder = new StringBuilder();
		try {
			builder.append("<div class=\"cell-heading\">Action</div>")
			.append("<div class=\"cell-content flex flex-jc-cen\">")
			.append("<button class=\"btn-delete-report btn-icon btn-fill-red\" aria-describedby=\"tooltip\" data-report-id=\"" + String.valueOf(id) + "\" data-report-type=\"" + reportType + "\">")
			.append("<span class=\"icon-container fill\">")
			.append("<svg width=\"16\" height=\"16\">")
			.append("<use xlink:href=\"assets/globally-shared/images/svg-sprite.svg#svg-icon-delete\"></use>")
			.append("</svg>")
			.append("</span>")
			.append("</button>")
			.append("<span class=\"tooltip\" role=\"tooltip\">")
			.append("Delete Report")
			.append("</span>")
			.append("</div>");
		} catch (Exception ex) {
			s_logger.error("Failed to build the field delete button for upload history table - " + ExceptionUtil.getDetails(ex));
		}
		return builder.toString();
	}
	
	/**
	 * Build HTML snippet for Action field of GC report table
	 * @param id
	 * @param n
	 * @param reportType
	 * @return the delete button snippet in HTML UI format
	 */
	public static String buildGCDeleteBttn(int id, int n, ReportType reportType) {
		StringBuilder builder = new StringBuilder();
		try {
			// The anchor id comes from the row counter n, and the click calls deleteSingleReport
			// with the report id and type as quoted strings.
			builder.append("<a href=\"#\" id=\"gc_delete_report").append(n).append("\"")
			.append("onclick=\"deleteSingleReport('").append(String.valueOf(id)).append("', '" + reportType + "')\">")
			.append("<i class=\"fa fa-trash-o upload-tbl-icon\"  data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" title=\"Delete Report\"></i>")
			.append("</a>");
		} catch (Exception ex) {
			s_logger.error("Failed to build the field delete button for upload history table - " + ExceptionUtil.getDetails(ex));
		}
		return builder.toString();
	}
	
	/**
	 * Build the status text used for sorting the report table.
	 * @param reportStatus
	 * @param gcProblemList
	 * @param ftProblemCount
	 * @return the status sort key
	 */
	public static String getDataOrderStatus(ReportStatus reportStatus, List<GCProblemType> gcProblemList, int ftProblemCount) {
		// Returns a space-free text key per status so the table can sort the status column by text
		// instead of by icon markup.
		try {
			switch (reportStatus) {
			case GOOD:
				return "Noproblemsdetected";
			case SHORT_DURATION:
				return "Tooshortduration,unabletocertify";
			case DETECTED_PROBLEMS:
				// Unlike the status cells, the artifact label here follows whether a GC problem
				// list was given, not the app: a list of 3 gives "problemsdetectedin3GC", while a
				// null list with ftProblemCount 7 gives "problemsdetectedin7thread dump".
				int detectedProblems = (gcProblemList != null) ? gcProblemList.size() : ftProblemCount;
				String artifactName = (gcProblemList != null) ? "GC" : "thread dump";
				return "problemsdetectedin" + detectedProblems + artifactName;
			case FAILED_TO_PARSE:
				return "Failedtoparse";
			default:
				return "Unabletocertify";
			}
		} catch (Exception ex) {
			s_logger.error("Failed to get status for sort: " + ExceptionUtil.getDetails(ex));
		}
		// Reached only after the switch throws, as on a null status, so the key matches the
		// default case.
		return "Unabletocertify";
	}
	
	/**
	 * Build HTML snippet for throughput field of GC report table.
	 * @param throughput
	 * @return the throughput in percentage format
	 */
	public static String buildThroughput(Float throughput) {
		try {
			if (throughput == null) {
				return UploadHistoryHTMLBuilder.NA;
			}
			// Float's own string form is used with no rounding, e.g. 97.5f becomes "97.5%".
			return throughput + "%";
		} catch (Exception ex) {
			s_logger.error("Failed to build the field throughput for GC report table - " + ExceptionUtil.getDetails(ex));
			return UploadHistoryHTMLBuilder.NA;
		}
	}
	
	/**
	 * Build HTML snippet for average pause time field of GC report table.
	 * @param avgPauseTime
	 * @return the average pause time in human readable format
	 */
	public static String buildAvgPauseTime(Float avgPauseTime) {
		try {
			if (avgPauseTime == null) {
				return UploadHistoryHTMLBuilder.NA;
			}
			// Formatting and units are left to DataFormatter.prettyTime; only a null value is
			// handled here, as NA.
			return DataFormatter.prettyTime(avgPauseTime);
		} catch (Exception ex) {
			s_logger.error("Failed to build the field avg pause time for GC report table - " + ExceptionUtil.getDetails(ex));
			return UploadHistoryHTMLBuilder.NA;
		}
	}
	
	/**
	 * Build HTML snippet for maximum pause time field of GC report table.
	 * @param maxPauseTime
	 * @return the maximum pause time in human readable format
	 */
	public static String buildMaxPauseTime(Float maxPauseTime) {
		try {
			if (maxPauseTime == null) {
				return UploadHistoryHTMLBuilder.NA;
			}
			// Same delegation to DataFormatter.prettyTime as the average pause time, with null
			// giving NA.
			return DataFormatter.prettyTime(maxPauseTime);
		} catch (Exception ex) {
			s_logger.error("Failed to build the field max pause time for GC report table - " + ExceptionUtil.getDetails(ex));
			return UploadHistoryHTMLBuilder.NA;
		}
	}
	
	/**
	 * Build HTML snippet for Thread Dump field of FT report table.
	 * @param threadDumps
	 * @return the threadDumps field snippet in HTML UI format
	 */
	public static String computeThreadDumps(int threadDumps) {
		StringBuilder builder = new StringBuilder();
		String str = "0";
		try {
			// Zero and non-zero counts print the same as String.valueOf would; negative counts are
			// shown as they are, e.g. -1 as "-1".
			str = (threadDumps != 0) ? String.valueOf(threadDumps) : "0";
		} catch (Exception ex) {
			s_logger.error("Failed to compute thread dumps for fastThread dashboard - " + ExceptionUtil.getDetails(ex));
		}
		builder.append("<div class=\"cell-heading\">Thread Dumps</div>")
		.append("<div class=\"cell-content\">")
		.append("<p>" + str + "</p>")
		.append("</div>");
		
		return builder.toString();
	}
	
	/**
	 * Build HTML snippet for Thread Count field of FT report table.
	 * @param threadCount
	 * @return the threadCount field snippet in HTML UI format
	 */
	public static String computeThreadCount(int threadCount) {
		StringBuilder builder = new StringBuilder();
		String str = "0";
		try {
			// Same rule as computeThreadDumps: the count is printed as is, with zero as "0", and
			// the cell is always emitted.
			str = (threadCount != 0) ? String.valueOf(threadCount) : "0";
		} catch (Exception ex) {
			s_logger.error("Failed to compute total thread count for fastThread dashboard - " + ExceptionUtil.getDetails(ex));
		}
		builder.append("<div class=\"cell-heading\">Thread Count</div>")
		.append("<div class=\"cell-content\">")
		.append("<p>" + str + "</p>")
		.append("</div>");
		
		return builder.toString();
	}
	
	/**
	 * Build HTML snippet for Thread Group field of FT report table.
	 * @param threadGroup
	 * @return the threadGroup field snippet in HTML UI format
	 */
	public static String computeThreadGroups(int threadGroup) {
		StringBuilder builder = new StringBuilder();
		String str = "0";
		try {
			// Same rule as the other thread cells; the heading text is the only difference.
			str = (threadGroup != 0) ? String.valueOf(threadGroup) : "0";
		} catch (Exception ex) {
			s_logger.error("Failed to compute thread groups for fastThread dashboard - " + ExceptionUtil.getDetails(ex));
		}
		builder.append("<div class=\"cell-heading\">Thread Groups</div>")
		.append("<div class=\"cell-content\">")
		.append("<p>" + str + "</p>")
		.append("</div>");
		
		return builder.toString();
	}
	
	/**
	 * Null becomes "". The ampersand must be replaced first; otherwise the "&" in the entities
	 * added later would be escaped again. Example: a<"b" becomes a&lt;&quot;b&quot;.
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	private static String escapeJs(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			if (Character.isLetterOrDigit(c) || c == ' ' || c == ',' || c == '.' || c == '-' || c == '_') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
}
