/*
 * Holds the placeholder cell markup for the upload-history table.
 */
package com.renvalor.common.dashboard;

/**
 * The upload-history table of the dashboard; NA is what a cell shows when its value can't be
 * built.
 */
public class UploadHistoryHTMLBuilder {
    public static final String NA = "<div class=\"cell-content\"><p>NA</p></div>";
}
