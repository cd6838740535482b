/*
 * Maps report and launch-mode names to help pages on the documentation site. The constants hold
 * two forms of value: some are a bare URL, others a complete anchor element with "How to fix it?"
 * text, styling classes and target="_blank". A caller must know which form a constant holds before
 * inserting it into a page, since a bare URL needs its own anchor and an anchor must not be
 * wrapped again.
 */
package com.renvalor.ycrash.ui;

public enum DocsHyperlinks {

	GC_REPORT("https://docs.ycrash.io/yc-360/faq/gc-report-not-generated.html"),
	THREAD_REPORT("https://docs.ycrash.io/yc-360/faq/thread-dump-not-generated.html"),
	HEAP_REPORT("https://docs.ycrash.io/yc-360/faq/heap-dump-not-generated.html"),
	PROCESS_REPORT("<a href=\"https://docs.ycrash.io/yc-360/faq/processes-report-not-generated.html\" class=\"hyperlink font-underline font-semibold\" target=\"_blank\">How to fix it?</a>"),
	NETWORK_REPORT("<a href=\"https://docs.ycrash.io/yc-360/faq/network-report-not-generated.html\" class=\"hyperlink font-underline font-semibold\" target=\"_blank\">How to fix it?</a>"),
	RESOURCES_REPORT("<a href=\"https://docs.ycrash.io/yc-360/faq/resources-report-not-generted.html\" class=\"hyperlink font-underline font-semibold\" target=\"_blank\">How to fix it?</a> "),
	STORAGE_REPORT("<a href=\"https://docs.ycrash.io/yc-360/faq/storage-report-not-generated.html\" class=\"hyperlink font-underline font-semibold\" target=\"_blank\">How to fix it?</a>"),
	APP_REPORT("<a href=\"https://docs.ycrash.io/yc-360/faq/capture-application-log.html#how-to-capture-the-application-log-file\" class=\"hyperlink font-underline font-semibold\" target=\"_blank\">How to fix it?</a>"),
	KERNEL_REPORT("<a href=\"https://docs.ycrash.io/yc-360/faq/kernal-buffer-not-generated.html\" class=\"hyperlink font-underline font-semibold\" target=\"_blank\">How to fix it?</a>"),
	M3_MODE("https://docs.ycrash.io/yc-360/launch-modes/m3-mode.html"),
	API_MODE("https://docs.ycrash.io/yc-360/launch-modes/api-mode.html"),
	DELETE_REPORT("https://docs.ycrash.io/ycrash-server/app-settings/delete-report.html");

	/**
	 * Holds the constructor argument exactly as written, including the trailing space in
	 * RESOURCES_REPORT.
	 */
	private String docsHyperlink;

	private DocsHyperlinks(String docsHyperlink) {
		this.docsHyperlink = docsHyperlink;
	}

	public String getHyperlink() {
		return docsHyperlink;
	}

}
