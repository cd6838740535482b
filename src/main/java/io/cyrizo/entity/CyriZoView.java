package io.cyrizo.entity;

/** Supported data views */
public enum CyriZoView {
	/** The tabular view of log line records. **/
    TABLE_VIEW,

    /** The list view of each log line (and its stack trace statements) */
    LIST_VIEW,

    /** The raw text view of log line records */
	RAW_VIEW
}
