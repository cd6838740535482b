/*
 * Names the data sets that can be exported; only the GC duration set exists.
 */
package com.renvalor.diamondgc.entity;

/**
 * Data sets the report page can export.
 */
public enum DataExportType {
	GC_DURATION
}
