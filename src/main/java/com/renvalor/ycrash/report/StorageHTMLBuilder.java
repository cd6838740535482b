/*
 * Renders the disk usage section of a report as HTML table rows built from the df entries of a
 * YCrashResult. Each entry becomes one row holding file system, mount point and a used/available
 * progress cell. Long names are truncated, with the full value shown in a tooltip, and disk alerts
 * are added through ProcessHTMLBuilder. Text from the data passes through escapeHtml before
 * insertion, and any failure while building replaces the whole output with a single No Data Found
 * row.
 */
package com.renvalor.ycrash.report;

import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.df.DFData;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StorageHTMLBuilder {
	
	private static final Logger s_logger = LogManager.getLogger(StorageHTMLBuilder.class);
	
	/**
	 * Row to display If no data found after parsing DF Report.
	 */
	public static final String NO_DATA_FOUND_ROW =  "<tr><td colspan=\"3\">No Data Found</td></tr>";
	
	/**
	 * Span Tag for storage data
	 */
	public static final String SPAN_STORAGE_START = "<span class = \"storage-data\">";

	/**
	 * End Span Tag for storage data
	 */
	public static final String SPAN_STORAGE_END = "</span>";
	
	/**
	 * Div Tag to render content in table
	 */
	public static final String DIV_CONTENT_START = "<div class = \"cell-content\">";
	
	/**
	 *  End Div Tag to render content in table
	 */
	public static final String DIV_CONTENT_END = "</div>";
	
	/**
	 * Appended after a 15-character cut when a value is longer than 20 characters.
	 */
	public static final String ELLIPSES = "...";

	/**
	 * Build tbody for DF Detail Table
	 * @param ycResult YCrashResult
	 * @return String
	 */
	public static String buildDFTableRows(YCrashResult ycResult) {

		// ycResult must be non-null: this read is outside the try, so a null result throws to the
		// caller, while a null or empty df list gives the no-data row.
		List<DFData> dfTable = ycResult.getDfDatas();
		ProblemPrinter rcaReport = ycResult.getRcaReport();

		if (dfTable != null && !dfTable.isEmpty()) {
			StringBuilder dfTableRows = new StringBuilder();
			// Rows build into one buffer. If any entry fails, for example one with a null file
			// system name, rows already built are discarded and only the no-data row is returned.
			try {
				Iterator<DFData> itr = dfTable.iterator();
				int i = 0;
				while (itr.hasNext()) {
					DFData diskData = itr.next();
					dfTableRows.append("<tr>").append("<td>")
							.append("<p class=\"cell-heading\">")
							.append("File System").append("<span class=\"info-tooltip\">")
							.append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
							.append("<span class=\"tooltip\" role=\"tooltip\">")
							.append("This is the name of each drive in the device. It includes physical hard drives, logical(partitioned) drives, and virtual or temporary drives.")
							.append("</span>")
							.append("</span></p>")
							.append(DIV_CONTENT_START)
							.append(SPAN_STORAGE_START);
					// Holds the full escaped name and is used only when the name is truncated.
					String tooltip = "<span class=\"tooltip stoarge-tooltip\" style=\"left: 170px;\">"+escapeHtml(diskData.getFileSystem())+"</span>";
					// Names over 20 characters show their first 15 characters plus ..., e.g. a
					// 25-character name shows 15 characters then .... The storage span closes
					// before the tooltip, so the tooltip sits outside it.
					dfTableRows.append(diskData.getFileSystem().length() > 20
							? (new StringBuilder(escapeHtml(diskData.getFileSystem().substring(0, 15))).append(ELLIPSES)
											.append(SPAN_STORAGE_END).append(tooltip).toString())
							: escapeHtml(diskData.getFileSystem()) + SPAN_STORAGE_END)
							.append(DIV_CONTENT_END);
					// A missing mount point is shown as n/a. Mount points over 20 characters use
					// the same 15-character cut, with the full value in a tooltip.
					String mountedOn = StringUtil.isValid(diskData.getMountedOn()) ? diskData.getMountedOn() : "n/a";
					dfTableRows.append("</td>").append("<td>")
							.append("<p class=\"cell-heading\">")
							.append("Mounted On").append("<span class=\"info-tooltip\">")
							.append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
							.append("<span class=\"tooltip\" role=\"tooltip\">")
							.append("This is the directory where the 'File System' is located. Sometimes it's also called 'mount point'.").append("</span>")
							.append("</span></p>")
							.append(DIV_CONTENT_START)
							.append(mountedOn.length() > 20 ? (
									new StringBuilder("<div class=\"mounted-on\">").append(escapeHtml(mountedOn.substring(0, 15)))
											.append(ELLIPSES)
											.append("</div>")
											.append("<span class=\"tooltip\">")
											.append(escapeHtml(mountedOn)).append("</span>")
											.toString()
									) : escapeHtml(mountedOn))
							.append(DIV_CONTENT_END).append("</td>")
							.append("<td>")
							.append("<p class=\"cell-heading\">").append("Used").append("<span class=\"info-tooltip\">")
							.append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
							.append("<span class=\"tooltip\" role=\"tooltip\">")
							.append("Percentage of disk space that is used and available on the file system.")
							.append("</span>")
							.append("</span></p>")
							.append(DIV_CONTENT_START)
							.append("<div class=\"progress\">")
							.append("<div class=\"text\">")
							.append("<p class=\"used\"> Used ")
							.append(DataFormatter.decimalFormat(diskData.getUsed()) + "%</p>\n")
							.append("<p class=\"available\"> Available ")
							.append(DataFormatter.decimalFormat(diskData.getAvailable()) + "%</p>\n").append("</div>")
							.append("<div class=\"progress-bar\">").append("<div class=\"progress-info\" style=\"")
							.append("width: ").append(diskData.getUsed() + "%\">")
							.append("<span class=\"progress-made\"></span>").append("</div></div>").append("</div>")
							.append("<p class=\"total\">Total ").append(diskData.getTotal() + "</p>");
					// Alerts go inside the third cell, after the total and before its closing
					// tags, and only when the entry has RCA report items.
					if(diskData.getRcaReportItems() != null){
						ProcessHTMLBuilder.buildAlerts(dfTableRows, rcaReport, diskData.getRcaReportItems(), "Disk");
					}
					dfTableRows.append("</div>");
					dfTableRows.append("</div>").append("</td>") .append("</tr>");
					i++;
				}
			}catch(Exception e) {
				s_logger.error("Failed to build Disk table rows: "+ExceptionUtil.getDetails(e));
				return NO_DATA_FOUND_ROW;
			}
			return dfTableRows.toString();
		}
		return NO_DATA_FOUND_ROW;
	}

	/**
	 * Replaces the five HTML-special characters with entities, e.g. a<b becomes a&lt;b; null is
	 * returned unchanged.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(text.length());
		for (int idx = 0; idx < text.length(); idx++) {
			char c = text.charAt(idx);
			switch (c) {
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}
