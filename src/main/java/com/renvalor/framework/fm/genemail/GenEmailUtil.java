/*
 * Static helpers that assemble HTML fragments and short strings for the mail writers; every choice
 * between the two apps goes through a comparison with App.FAST_THREAD.
 */
package com.renvalor.framework.fm.genemail;

import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.StringUtil;

/**
 * Text pieces shared by the follow-up mails.
 */
public class GenEmailUtil {
    public static final int SUBJECT_FILE_NAME_LENGTH = 30;

    /** The site of the app the mails link to. */
    static String site(App app) {
        return App.FAST_THREAD == app ? "https://threadanalyzer.example" : "https://gcanalyzer.example";
    }

    /** The user's name, else the part of the email before '@'. */
    public static String extractUsername(String name, String email) {
        if (StringUtil.isValid(name)) {
            return name.trim();
        }
        if (email == null) {
            return "Friend";
        }
        int at = email.indexOf('@');
        return at > 0 ? email.substring(0, at) : email;
    }

    /** A link to the report of the uploaded file, named by the file. */
    public static String buildFileNameText(String fileName, String filePath, App app) {
        String page = App.FAST_THREAD == app ? "my-thread-report.jsp" : "my-gc-report.jsp";
        // The path goes base64-encoded into the p parameter, while the file name is inserted as
        // given.
        return "<a target='_blank' href='" + site(app) + "/" + page + "?p=" + CodecUtil.base64Encode(filePath) + "'>"
                + fileName + "</a>";
    }

    /** The user's profile page of the app, where the mails can be turned off. */
    public static String unscribeURL(App app, int userId) {
        return site(app) + "/" + app.myProfilePage();
    }

    public static String unsubscribe(String unsubscribeUrl) {
        return "<small>Don't want these mails? <a target='_blank' href='" + unsubscribeUrl + "'>Unsubscribe</a></small>";
    }

    public static String resourcesContent(App app) {
        return "<b>Learn more:</b> the <a target='_blank' href='https://perfacademy.example/java-performance-training'>"
                + "Java performance training</a> shows how to fix such problems in " + (App.FAST_THREAD == app ? "thread dumps" : "GC logs") + ".";
    }

    /** The file name cut to SUBJECT_FILE_NAME_LENGTH characters, with "..." when cut. */
    public static String trimmedSubjectFileName(String fileName) {
        if (fileName == null) {
            return "";
        }
        // Example: a 35-character name becomes its first 30 characters plus "...", 33 in all; 30
        // or fewer pass unchanged, and null gives an empty string.
        return fileName.length() > SUBJECT_FILE_NAME_LENGTH ? fileName.substring(0, SUBJECT_FILE_NAME_LENGTH) + "..." : fileName;
    }

    /** "a, b, c" becomes "a, b and c". */
    public static String addAndToLastToken(String tokens) {
        if (tokens == null) {
            return "";
        }
        int last = tokens.lastIndexOf(',');
        // Only the last comma is replaced and both sides trimmed, so "x, y" gives "x and y"; input
        // without a comma comes back trimmed, and null gives an empty string.
        return last < 0 ? tokens.trim() : tokens.substring(0, last).trim() + " and " + tokens.substring(last + 1).trim();
    }
}
