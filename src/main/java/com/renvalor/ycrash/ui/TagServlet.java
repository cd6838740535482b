/*
 * Stores a report's tags in its notes file and in the incidents store, then returns the rendered
 * tags as HTML. doProcess builds a child request, checks the tags input and the CSRF token, and
 * finds the notes file under the RCA storage directory. It then either replaces the tags line
 * (writeTagsToNotes) or merges new tags into it (writeUploadsTagsToNotes). formatTags turns
 * semicolon separators into commas before anything is stored, and buildHTMLTags with
 * removeInvalidTags renders a stored comma list.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.framework.mock.MockHttpServletRequest;
import com.renvalor.framework.tz.TimeNormalizer;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.dao.YCIncidentsDAO;
import com.renvalor.ycrash.dao.YCIncidentsDAOFactory;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TagServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(TagServlet.class);

	private static final String TAGS = "tags";
	/**
	 * Header written ahead of the tags line only when a notes file is created; header and
	 * "tags=..." go in as a single list element, so the line breaks come from the embedded \n
	 * characters.
	 */
	public static final String DEFAULT_ERRORS = "gcError=0 \ntdError=0 \nheapError=0 \n";
	public static final String NO_TAGS = "<h3>none</h3> <a href=\"#add-tags\" class=\"btn btn-green m-l-10\" rel=\"modal:open\">Add</a>";
    /**
     * Parameter name; any value StringUtil.isValid accepts sends doProcess down the merging path,
     * which writes no response body.
     */
    public static final String UPLOADS_CALL = "isUploadsCall";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	/**
	 * Any exception, including one from timestamp normalization or storage, is logged and answered
	 * with the plain text "Failed to store tags".
	 */
	public static void doProcess(HttpServletRequest parentRequest, HttpServletResponse response) throws IOException, ServletException {
		try {
			String tags = parentRequest.getParameter(TAGS);
			MockHttpServletRequest request = YCReceiverServlet.buildChildRequest(parentRequest);
			// ts is rewritten to UTC only on the child request; parentRequest keeps the caller's
			// value.
			if (StringUtil.isValid(parentRequest.getParameter("timezoneId"))) {
				String UTCTimestamp = TimeNormalizer.normalizeTimestamp(parentRequest.getParameter("ts"),
						parentRequest.getParameter("timezoneId"));
				request.setParameter("ts", UTCTimestamp);
			}
			StoreMan storeMan = new StoreMan(CloudUtil.getOrg(request));
			// Rejected tags get an error snippet written by isSecureParams; a failed CSRF check
			// below returns with nothing written.
			if (!isSecureParams(tags, response)) {
				return;
			}
			if (!isCSRFRequest(parentRequest)) {
				return;
			} else {
				String storagePath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
				String notesFilePath = storeMan.buildFilePath(storagePath, YCrashDataType.NOTES.fileName());
                if (!StringUtil.isValid(request.getParameter(UPLOADS_CALL))) {
                    // Replace path: the notes line is overwritten, then the incidents row gets the
                    // same formatted tags; isTagsStored is true whenever writeTagsToNotes returns
                    // without throwing.
                    boolean isTagsStored = writeTagsToNotes(storeMan, tags, notesFilePath);
                    YCIncidentsDAO dao = YCIncidentsDAOFactory.getYCIncidentsDAO();
                    dao.updateTags(storeMan.defaultOU(CloudUtil.getOrg(request)), formatTags(tags), storagePath);
                    response.setContentType("application/text");
                    if (isTagsStored) {
                        // The reply is rendered from the notes file read back after the write, in
                        // report-page mode, so it includes the edit link.
                        Notes notes = storeMan.readNotes(storagePath);
                        response.getWriter().write(buildHTMLTags(notes.getTags(), true));
                    } else {
                        response.getWriter().write("Failed to store tags");
                    }
                } else {
                    writeUploadsTagsToNotes(storeMan, tags, notesFilePath, request, storagePath);
                }
			}
		} catch (Exception e) {
			s_logger.error("Failed to add the tags to MetaData.txt: " + ExceptionUtil.getDetails(e));
			response.getWriter().write("Failed to store tags");
		}
	}

	/**
	 * Every line containing "tags" anywhere, not only as a "tags=" prefix, is replaced in place by
	 * a new "tags=" line; with no such line, one is appended. A missing file is created with
	 * DEFAULT_ERRORS ahead of the tags line. Returns true unless storage throws.
	 */
	public static boolean writeTagsToNotes(StoreMan storeMan, String tags, String notesFilePath) {
		tags = formatTags(tags);
		if (storeMan.doesFileExist(notesFilePath)) {
			List<String> notesFileContent = storeMan.read(notesFilePath);
			ListIterator<String> iterator = notesFileContent.listIterator();
			if (!isNotesContainTags(notesFileContent)) {
				notesFileContent.add("tags=" + tags);
			} else {
				while (iterator.hasNext()) {
					if (iterator.next().contains(TAGS)) {
						// Removing and then adding through the ListIterator keeps the replacement
						// at the same position without a ConcurrentModificationException, and the
						// added line sits behind the cursor, so it is not visited again.
						iterator.remove();
						iterator.add("tags=" + tags);
					}
				}
			}
			storeMan.create(notesFilePath, notesFileContent);
		} else {
			storeMan.create(notesFilePath, Arrays.asList(new String[]{DEFAULT_ERRORS + TAGS + "=" + tags}));
		}
		return true;
	}

    /**
     * Merging variant: the new tags are unioned with those on each line containing "tags", and
     * each rewritten line also updates the incidents row for dir. When the file has no such line,
     * the formatted tags are appended and the incidents row is not touched; a missing file is
     * created as in writeTagsToNotes.
     */
    public static boolean writeUploadsTagsToNotes(StoreMan storeMan, String tags, String notesFilePath, HttpServletRequest request, String dir) {
        tags = formatTags(tags);
        if (storeMan.doesFileExist(notesFilePath)) {
            List<String> notesFileContent = storeMan.read(notesFilePath);
            ListIterator<String> iterator = notesFileContent.listIterator();
            if (!isNotesContainTags(notesFileContent)) {
                notesFileContent.add(TAGS + "=" + tags);
            } else {
                while (iterator.hasNext()) {
                    String content = iterator.next();
                    if (content.contains(TAGS)) {
                    	// limit keeps an empty value ("tags=") as an empty string
                    	String existingTags = content.split("=", 2)[1];
                    	String updatedContent = updateTagsIfNotPresentInExistingTags(existingTags, tags);
                        iterator.remove();
                        iterator.add(TAGS + "=" + updatedContent);
						YCIncidentsDAO dao = YCIncidentsDAOFactory.getYCIncidentsDAO();
						dao.updateTags(storeMan.defaultOU(CloudUtil.getOrg(request)), updatedContent, dir);
                    }
                }
            }
            storeMan.create(notesFilePath, notesFileContent);
        } else {
            storeMan.create(notesFilePath, Arrays.asList(new String[]{DEFAULT_ERRORS + TAGS + "=" + tags}));
        }
        return true;
    }

	/**
	 * Returns the case-insensitive union, sorted ignoring case; on a case clash the existing
	 * spelling wins because it is added first. Blank new entries are dropped. Example: existing
	 * "b,A" and new "a,c" gives "A,b,c".
	 */
	private static String updateTagsIfNotPresentInExistingTags(String existingTags, String newTags) {
		Set<String> existingTagsSet = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		existingTagsSet.addAll(Arrays.asList(existingTags.split(",")));
		List<String> newTagsList = Arrays.stream(newTags.split(",")).filter(tag -> !tag.trim().isEmpty()).collect(Collectors.toList());
		existingTagsSet.addAll(newTagsList);
		return String.join(",", existingTagsSet);
	}

	/**
	 * True when any line contains "tags" as a substring, wherever it occurs in the line.
	 */
	public static boolean isNotesContainTags(List<String> notesFileContent) {
		for (String notes : notesFileContent) {
			if (notes.contains(TAGS))
				return true;
		}
		return false;
	}

	/**
	 * Converts semicolon separators to commas. Input without semicolons comes back unchanged, and
	 * input StringUtil.isValid rejects becomes "". Examples: "a;b" gives "a,b"; "a;b,c" is split
	 * on ';' and then each piece on ',' to give "a,b,c"; "a,b" is returned as is.
	 */
	public static String formatTags(String tags) {
		if (StringUtil.isValid(tags)) {
			String[] allTags = null;
			StringBuilder tagsBuilder = new StringBuilder();
			if (tags.contains(";") && tags.contains(",")) {
				allTags = tags.split(";");
				for (String tag : allTags) {
					if (tag.contains(",")) {
						for (String tagss : tag.split(",")) {
							tagsBuilder.append(tagss + ",");
						}
					} else {
						tagsBuilder.append(tag + ",");
					}
				}
				// Drops the comma appended after the last tag.
				return tagsBuilder.toString().substring(0, tagsBuilder.length() - 1);
			} else if (tags.contains(";")) {
				allTags = tags.split(";");
			}
			// Reached only when the input lacks either ';' or ','; a comma-only list needs no
			// conversion.
			if (tags.contains(","))
				return tags;
			if (allTags != null) {
				for (String tag : allTags) {
					tagsBuilder.append(tag + ",");
				}
				return tagsBuilder.toString().substring(0, tagsBuilder.length() - 1);
			}
			return tags;
		}
		return "";
	}

	/**
	 * Shows the first two tags as items and, when more remain, a "N more" item whose tooltip lists
	 * the rest. Example with a,b,c,d,e: items a and b, then "3 more" listing c, d and e. On a
	 * report page an edit link is appended carrying the attribute-escaped raw tags string, or an
	 * empty data-report-id when there are none. Returns "" on any exception, and for a non-report
	 * page with no tags.
	 */
	public static String buildHTMLTags(String tags, boolean isReportPage) {
		try {
			if (!isReportPage && !StringUtil.isValid(tags)) {
				return "";
			}
			StringBuilder builder = new StringBuilder();
			int counter = 0;
			if (StringUtil.isValid(tags)) {
				List<String> allTags = removeInvalidTags(tags);
				Iterator<String> tagsIterator = allTags.iterator();
				while (tagsIterator.hasNext()) {
					String tag = tagsIterator.next();
					if (!StringUtil.isValid(tag)) {
						tagsIterator.remove();
						continue;
					}
					tag = SecurityUtil.forHtmlContent(tag);
					builder.append("<li class=\"tag\"><p class=\"tag-text has-overflow-tooltip\">" + tag + "</p>"
							+ "<p class=\"tooltip\" data-p=\"bottom\" data-o-s=\"0\" data-o-d=\"7\">" + tag + "</p></li> \n");
					// counter counts the tags already shown; the summary follows the second tag
					// and lists indexes 2 onward (count starts at counter + 1 = 2), while exactly
					// two tags skip it.
					if (counter > 0) {
						if (allTags.size() - 2 == 0) {
							counter++;
							continue;
						}
						builder.append("<li class=\"tag has-tooltip\">").append("<p class=\"tag-text tooltip-trigger\">" + (allTags.size() - 2) + " more</p>")
								.append("<div class=\"tooltip tooltip-type2\" data-p=\"bottom\" data-o-s=\"0\" data-o-d=\"7\">").append("<ul class=\"tooltip-content\">");
						for (int count = counter + 1; count < allTags.size(); count++) {
							builder.append("<li>").append("<p class=\"tag-text\">" + SecurityUtil.forHtmlContent(allTags.get(count)) + "</p>").append("</li>");
						}
						builder.append("</ul>").append("</div>").append("</li>");
						break;
					}
					counter++;
				}
				if (isReportPage) {
					builder.append("<li class=\"tag-edit\">").append("<a id=\"editTags\" class=\"btn-edit-tags\" href=\"#modal-tags\" rel=\"modal:open\" data-report-id='" + SecurityUtil.forHtmlAttribute(tags) + "'></a>").append("</li>");
				}
			} else if (isReportPage) {
				builder.append("<li class=\"tag-edit no-tags\">").append("<a id=\"editTags\" class=\"btn-edit-tags\" href=\"#modal-tags\" rel=\"modal:open\" data-report-id=''></a>").append("</li>");
			}
			return builder.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Splits on commas and keeps the entries StringUtil.isValid accepts; the result is a mutable
	 * ArrayList, which buildHTMLTags needs for iterator removal.
	 */
	public static List<String> removeInvalidTags(String tags) {
		List<String> validTags = new ArrayList<String>();
		String[] allTags = tags.split(",");
		try {
			for (String tag : allTags) {
				if (StringUtil.isValid(tag)) {
					validTags.add(tag);
				}
			}
			return validTags;
		} catch (Exception e) {
			return validTags;
		}
	}

	/**
	 * Empty tags pass; otherwise SecurityUtil.isSecureInput must accept them. On rejection an
	 * error snippet with an icon is written to the response and false is returned.
	 */
	private static boolean isSecureParams(String tags, HttpServletResponse response) throws IOException {
		StringBuilder builder = new StringBuilder();
		if (StringUtil.isValid(tags) && !SecurityUtil.isSecureInput(tags)) {
			builder.append("Tag(s) are not valid");
		}
		if (builder.length() > 0) {
			response.getWriter().write("<i class=\"fa fa-times\" aria-hidden=\"true\"></i> " + builder.toString());
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	/**
	 * Proceeds only when SecurityUtil accepts the yc-csrf-token parameter for this request.
	 */
	private static boolean isCSRFRequest(HttpServletRequest request) {
		// -----csrf token processing for tags---//
		if (SecurityUtil.isCSRFRequest(request, request.getParameter("yc-csrf-token"))) {
			return true;
		}

		return false;

	}

}
