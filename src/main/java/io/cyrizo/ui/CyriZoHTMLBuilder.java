/*
 * Turns a parsed log held in a CyriZo into markup and chart data for the UI: header and body rows
 * for the table view, list items for the text view, a side modal per record with its extra lines,
 * row and header strings for client-side grids, and chart points for top errors and time series.
 * The table and list builders read one page of records by start and end index and report the total
 * record count back through an AtomicInteger. Each multi-line table cell links to a modal whose id
 * is the same record index. Chart labels pass through abbreviateClassName and ellipsize to fit an
 * axis. Builders catch any exception and return what they had built so far.
 */
package io.cyrizo.ui;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;

import io.cyrizo.entity.ErrorAnalytics;
import io.cyrizo.entity.Highlight;
import io.cyrizo.entity.LogAnalytics;
import io.cyrizo.entity.LogElementType;
import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.CyriZoView;
import io.cyrizo.entity.MultiElementLogLine;
import io.cyrizo.entity.SingleElementLogLine;
import io.cyrizo.search.CyriZoSearchEngine;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only constants and static methods, so calls share no state besides the logger.
 */
public class CyriZoHTMLBuilder {

	private static final Logger s_logger = LogManager.getLogger(CyriZoHTMLBuilder.class);
	public static final String COLUMN_HEADING_PREFIX = "Column ";
	public static final String TABLE_START = "<table>";
	public static final String TABLE_HEAD_START = "<thead>";
	public static final String TABLE_ROW_START = "<tr>";
	public static final String TABLE_ERROR_ROW_START = "<tr class=\"has-error bg-color-red\">";
	public static final String TABLE_ERROR_COLUMN_START = "<td class=\"has-error bg-color-red\">";
	public static final String TABLE_ERROR_WITHOUT_ICON_COLUMN_START = "<td class=\"color-without-icon\">";
	public static final String TABLE_BODY_START = "<tbody>";
	public static final String TABLE_COLUMN_START = "<td>";
	public static final String TABLE_HEAD_COLUMN_START = "<th class=\"heading\">";

	public static final String TABLE_END = "</table>";
	public static final String TABLE_HEAD_END = "</thead>";
	public static final String TABLE_ROW_END = "</tr>";
	public static final String TABLE_BODY_END = "</tbody>";
	public static final String TABLE_COLUMN_END = "</td>";
	public static final String TABLE_HEAD_COLUMN_END = "</th>";
	public static final String HYPHEN = "-";

	// Max length of an axis label, including the trailing dots
	public static final int AXIS_LABEL_MAX=18;

	/**
	 * Emits one heading cell per header type. Generic columns (NO_DATA, UNKNOWN, NUMERIC) are
	 * numbered in their own sequence, so headers TIMESTAMP, UNKNOWN, MESSAGE, NUMERIC give
	 * TIMESTAMP's name, Column 1, MESSAGE's name, Column 2. A null header array yields an empty
	 * <tr></tr>.
	 */
	public static String buildTableViewHeader(CyriZo cyriZo) {
		StringBuilder tableViewHeader = new StringBuilder();
		tableViewHeader.append("<tr>");
		try {
			LogElementType[] elements = cyriZo.getTableHeaderElements();

			int noData_count = 1;
			if (elements != null) {
				for (LogElementType element : elements) {
					String headingName = "";
					// The same three-type test and counter appear in the row cells and the modal,
					// so all three label a given column alike; change them together.
					if (element == LogElementType.NO_DATA || element == LogElementType.UNKNOWN||element==LogElementType.NUMERIC) {
						headingName = COLUMN_HEADING_PREFIX + noData_count;
						noData_count++;
					} else {
						headingName = element.getName();
					}

					tableViewHeader.append("<th class=\"heading\" aria-label=\""+headingName+"\">");
					tableViewHeader.append("<div class=\"heading-container cur-pointer\">")
							.append("<button class=\"btn-sort\"></button>").append(headingName);
					tableViewHeader.append("</div>").append("</th>");
				}
			}

		} catch (Exception e) {
			s_logger.error("Failed to build table view header: " + ExceptionUtil.getDetails(e));
		}
		tableViewHeader.append("</tr>");
		return tableViewHeader.toString();
	}

	/**
	 * Renders records from startIndex up to but not including endIndex. endIndex must not exceed
	 * the record count, because an out-of-range get throws and the catch then returns only the
	 * rows built before it.
	 */
	public static String buildTableViewRows(CyriZo cyriZo, int startIndex, int endIndex, String searchString,
			CyriZoView cyriZoView, AtomicInteger rowsCount, String showErrors) {		
		
		StringBuilder tableViewRows = new StringBuilder();
		try {
			boolean isErrorsExists = isErrorsExists(cyriZo, showErrors);
			// A single placeholder row spanning every column appears when there are no records, or
			// when error-only mode is on but the table view analytics hold no top errors. The
			// message says which case applies.
			if ((StringUtil.isValid(showErrors) && !isErrorsExists) || cyriZo.getTableViewRecords() == null || cyriZo.getTableViewRecords().isEmpty()) {
				int colSpan = cyriZo.getTableHeaderElements() != null ? cyriZo.getTableHeaderElements().length
						: 0;
				tableViewRows.append("<tr>")
						.append("<td colspan=\"" + colSpan + "\" class=\"td-empty\" data-message=\"" + (StringUtil.isValid(showErrors) ? "No Errors Found" : "No Data Found") + "\">")
						.append("</td>").append("</tr>");
			} else {				
				// rowsCount receives the full record count, not the number of rows emitted on this
				// page or left after error filtering.
				rowsCount.set(cyriZo.getTableViewRecords().size());
				while (startIndex < endIndex) {
					MultiElementLogLine multiLogLine = cyriZo.getTableViewRecords().get(startIndex);					
					// In error-only mode a row without a highlight still advances the index, so a
					// page may hold fewer rows than endIndex minus startIndex.
					if (StringUtil.isValid(showErrors) && (multiLogLine.getHighlight() == null)) {// filter only error statements
						++startIndex;
						continue;
					}					
					// A highlighted record gets the red error row class, and a highlighted element
					// adds the same classes to its own cell.
					tableViewRows.append((multiLogLine.getHighlight() == null ? "<tr>" : "<tr class=\"has-error bg-color-red\">"));
					LogElementType[] headers = cyriZo.getTableHeaderElements();
					List<LogLineElement> elements = multiLogLine.getElements();
					// The counter restarts for each row so that its generic-column labels match
					// the header row.
					int noData_count = 1;
					for (int i = 0; i < elements.size(); i++) {
						// Headers are indexed by element position, so a record must not have more
						// elements than there are header types.
						LogElementType element = headers[i];
						String headingName = "";
						if (element == LogElementType.NO_DATA || element == LogElementType.UNKNOWN||element==LogElementType.NUMERIC) {
							headingName = COLUMN_HEADING_PREFIX + noData_count;
							noData_count++;
						} else {
							headingName = headers[i].toString();
						}
						// An element with additional statements also gets up to seven escaped
						// lines, a more link to #modal-app-<index> and the modal itself. The modal
						// id uses the same record index, so the link opens the right modal.
						LogLineElement logLineElement = elements.get(i);
						// Blank content or a single space shows as a hyphen. Anything else is
						// HTML-escaped before it goes into both the cell and its tooltip.
						String cellContent = StringUtil.isValid(logLineElement.getContent()) && !logLineElement.getContent().equals(" ") 
								? SecurityUtil.forHtmlContent(logLineElement.getContent()) : HYPHEN;
						tableViewRows.append("<td class=\"" + headers[i].toString()
								+ (logLineElement.getHighlight() == null ? "\">" : " has-error bg-color-red\">"));
						tableViewRows.append("<p class=\"cell-heading\">").append(headingName).append("</p>")
								.append("<div class=\"cell-content\">").append("<div class=\"text\">");
						// MESSAGE and TIMESTAMP cells print plainly; every other cell adds a hover
						// tooltip that repeats the same escaped text.
						if ("MESSAGE".equals(headers[i].toString()) || "TIMESTAMP".equals(headers[i].toString())) {
							tableViewRows.append("<p>").append(cellContent).append("</p>");
						} else {
							tableViewRows.append("<p class=\"has-overflow-tooltip-hover-trigger\">").append(cellContent)
									.append("</p>").append("<span class=\"tooltip\" role=\"tooltip\">")
									.append(cellContent).append("</span>");
						}

						// Check and add additional statements (like stacktrace)
						tableViewRows.append(logLineElement.getAdditionalStatements() != null
								? buildSixAdditionalLines(logLineElement.getAdditionalStatements())
										.append("<br/><div class=\"flex flex-jc-fe flex-jc-fs-m\"><a class=\"btn-corner hyperlink hyperlink-color-secondary font-bold font-underline circle-top\" href=\"#modal-app-"
												+ startIndex + "\"  rel=\"modal:open\">more</a></div>")

								: "").append(logLineElement.getAdditionalStatements() != null
										? buildSilderModalHTML(multiLogLine.getElements(),
												cyriZo.getTableHeaderElements(), startIndex)
										: "")
								.append("</div></div>").append("</td>");
					}
					tableViewRows.append("</tr>");
					startIndex++;
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to build logs table view: " + ExceptionUtil.getDetails(e));
		}
		return tableViewRows.toString();
	}

	/**
	 * Writes each record as a bracketed list of quoted cells. JSONObject.quote adds the quotes and
	 * escapes, and a comma follows every cell and every row, so two one-cell records come out as
	 * ["a",],["b",],.
	 */
	public static String buildHandSonTableData(CyriZo cyrizo) {

		StringBuilder builder = new StringBuilder();

		try {
			cyrizo.getTableViewRecords().stream().forEach(record -> {
				builder.append("[");
				record.getElements().stream()
						.forEach(element -> builder.append(JSONObject.quote(element.getContent())).append(","));
				builder.append("],");
			});

		} catch (Exception e) {
		}

		return builder.toString();

	}

	/**
	 * Lists each header's display name in quotes, each followed by a comma, in the same column
	 * order as buildHandSonTableData.
	 */
	public static String buildHandSonTableHeaders(CyriZo cyrizo) {

		StringBuilder builder = new StringBuilder();
		try {
			for (LogElementType type : cyrizo.getTableHeaderElements()) {
				builder.append("\"").append(type.getName()).append("\"").append(",");
			}
		} catch (Exception e) {
		}

		return builder.toString();
	}

	/**
	 * Builds object literals keyed by the header type's toString, unquoted, with the element at
	 * the same index as the quoted value.
	 */
	public static String buildAGGridData(CyriZo cyrizo) {
		StringBuilder builder = new StringBuilder();

		try {
			LogElementType[] headers = cyrizo.getTableHeaderElements();

			cyrizo.getTableViewRecords().stream().forEach(record -> {
				builder.append("{");

				IntStream.range(0, headers.length).forEach(i -> builder.append(headers[i]).append(":")
						.append(JSONObject.quote(record.getElements().get(i).getContent())).append(","));
				// Drops the comma after the last field. The comma after each closing brace stays,
				// so two rows come out as {A:"x"},{A:"y"},.
				builder.deleteCharAt(builder.length() - 1);
				builder.append("},");
			});
		} catch (Exception e) {
		}
		return builder.toString();

	}

	/**
	 * Uses the same key-to-cell mapping as buildAGGridData, but through JSONArray and JSONObject,
	 * so the result is a complete JSON array with quoted keys and no trailing commas.
	 */
	public static String buildAGGridData1(CyriZo cyrizo) {
		JSONArray array = new JSONArray();
		try {
			LogElementType[] headers = cyrizo.getTableHeaderElements();

			cyrizo.getTableViewRecords().stream().forEach(record -> {
				JSONObject builder = new JSONObject();

				IntStream.range(0, headers.length).forEach(
						i -> builder.put(headers[i].toString(), record.getElements().get(i).getContent()));
				array.put(builder);
			});
		} catch (Exception e) {
		}
		return array.toString();

	}

	/**
	 * field carries the type's toString, matching the keys written by the grid data builders,
	 * while headerName carries the display name.
	 */
	public static String buildAGGridHeaders(CyriZo cyrizo) {

		StringBuilder builder = new StringBuilder();

		try {
			for (LogElementType type : cyrizo.getTableHeaderElements()) {
				builder.append("{field:").append("\"").append(type).append("\",").append("headerName:").append("\"")
						.append(type.getName()).append("\"").append("},");
			}
		} catch (Exception e) {
		}

		return builder.toString();

	}

	/**
	 * Returns true only when showErrors is a valid string and the table view analytics hold a
	 * non-empty top error map. The table view analytics are read even when the list view calls
	 * this.
	 */
	public static boolean isErrorsExists(CyriZo cyriZo, String showErrors) {
		
		if(StringUtil.isValid(showErrors)) {			
			if(cyriZo.getTableViewLogAnalytics().getTopErrorAnalytics() != null && !cyriZo.getTableViewLogAnalytics().getTopErrorAnalytics().isEmpty()) {
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		}
		
		return Boolean.FALSE;
	}

	/**
	 * Escapes each line and wraps it in a paragraph, stopping after the first seven lines. A null
	 * list throws inside the try, and the method then returns an empty builder after logging.
	 */
	public static StringBuilder buildSixAdditionalLines(List<String> additionalLines) {

		StringBuilder builder = new StringBuilder();

		try {
			additionalLines.stream().limit(7).forEach(line -> builder.append("<p>").append(SecurityUtil.forHtmlContent(line)).append("</p>"));
		} catch (Exception e) {
			s_logger.error("Failed to build 6 additional lines: " + ExceptionUtil.getDetails(e));
		}
		return builder;
	}

	/**
	 * Lays out one grid block per header. MESSAGE takes the full twelve-column width and lists its
	 * additional statements beneath it. Other columns take four and follow the same hyphen and
	 * Column N rules as the table cells.
	 */
	public static StringBuilder buildSilderModalHTML(List<LogLineElement> logLineElements,
			LogElementType[] headerElements, int id) {

		StringBuilder builder = new StringBuilder();

		try {
			int noDataCounter = 1;
			builder.append("<div id=\"modal-app-" + id + "\" class=\"modal modal-side modal-report\">\n")
					.append("<header class=\"modal-header\">\n")
					.append("<h2 class=\"modal-heading\">Log Details</h2>\n").append("</header>\n")
					.append("<div class=\"modal-content\">\n").append("<div class=\"modal-inner-content\">\n")
					.append("<div class=\"grid grid-12 gap-row-32 gap-col-24\">\n");

			// logLineElements is read at the header's index, so it must be at least as long as
			// headerElements.
			for (int counter = 0; counter < headerElements.length; counter++) {
				if (headerElements[counter] != LogElementType.MESSAGE) {

					String content = logLineElements.get(counter).getContent();
					builder.append("<div class=\"grid-d-4\">").append("<div class=\"flex flex-d-col gap-8\">")
							.append("<h6 class=\"report-sub-heading\">");
					if (headerElements[counter] == LogElementType.NO_DATA
							|| headerElements[counter] == LogElementType.UNKNOWN||headerElements[counter]==LogElementType.NUMERIC) {
						builder.append(COLUMN_HEADING_PREFIX + noDataCounter);
						noDataCounter++;
					} else {
						builder.append(headerElements[counter].getName());
					}
					builder.append("</h6>");
					builder.append("<p class=\"report-text\">")
							.append(StringUtil.isValid(content) && !content.equals(" ") ? SecurityUtil.forHtmlContent(content) : HYPHEN).append("</p>")
							.append("</div></div>");

				} else {
					builder.append("<div class=\"grid-d-12\">").append("<div class=\"flex flex-d-col gap-8\">")
							.append("<h6 class=\"report-sub-heading\">Message</h6>").append("<p class=\"report-text\">")
							.append(SecurityUtil.forHtmlContent(logLineElements.get(counter).getContent())).append("</p>");
					// Every additional statement is listed here, whereas the table cell shows at
					// most seven.
					for (String stackTrace : logLineElements.get(counter).getAdditionalStatements()) {
						builder.append("<p class=\"report-text\">").append(SecurityUtil.forHtmlContent(stackTrace)).append("</p>");
					}
					builder.append("</div></div>");
				}
			}

			builder.append("</div>\n").append("</div></div></div>");
		} catch (Exception e) {
			s_logger.error("Failed to build log data modal: " + ExceptionUtil.getDetails(e));
		}

		return builder;
	}

	/**
	 * Returns the list view's table shell with an empty body.
	 */
	public static String buildListViewTable() {
		return new StringBuilder("<table class=\"list-view-table\">").append(TABLE_BODY_START).append(TABLE_BODY_END)
				.append(TABLE_END).toString();
	}

	/**
	 * Runs the search over the whole log first, then pages through the list records of the search
	 * result rather than those of the CyriZo passed in.
	 */
	public static String buildListView(CyriZo cyriZo, int startIndex, int endIndex, String searchString,
			CyriZoView cyriZoView, AtomicInteger rowsCount, String showErrors) {

		StringBuilder listView = new StringBuilder();
		try {
			
			cyriZo = CyriZoSearchEngine.search(cyriZo, searchString, null, null, cyriZoView);
			boolean isErrorsExists = isErrorsExists(cyriZo, showErrors);
			if (cyriZo.getListViewRecords() == null || cyriZo.getListViewRecords().isEmpty()) {
				listView.append("<li class=\"no-data\" data-message=\"" + (isErrorsExists ? "No Errors Found" : "No Data Found") + "\">")
						.append("</li>");
			} else {
				// As in the table view, rowsCount is the full searched record count, and
				// error-only filtering can make the page shorter.
				rowsCount.set(cyriZo.getListViewRecords().size());
				while (startIndex < endIndex) {
					SingleElementLogLine singleLogLine = cyriZo.getListViewRecords().get(startIndex);
					if (StringUtil.isValid(showErrors) && (singleLogLine.getHighlight() == null)) {// filter only error statements
						++startIndex;
						continue;
					}
					// Line numbers are one-based positions in the searched list, so error-only
					// filtering leaves gaps in the numbering.
					listView.append("<li class=\"item\">")
							.append("<span class=\"line-number\">" + (startIndex + 1) + "</span>");
					// ERROR_WITHOUT_ICON gets only the error colour; any other highlight also gets
					// has-error.
					if (singleLogLine.getHighlight() == null) {
						listView.append("<p class=\"log-text\">");
					} else if (singleLogLine.getHighlight() == Highlight.ERROR_WITHOUT_ICON) {
						listView.append("<p class=\"log-text font-color-error-400\">");
					} else {
						listView.append("<p class=\"log-text font-color-error-400 has-error\">");
					}
					listView.append(SecurityUtil.forHtmlContent(singleLogLine.getContent())).append("</p></li>");
					startIndex++;
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to build logs table view: " + ExceptionUtil.getDetails(e));
		}
		return listView.toString();
	}
	public static String buildErrorGraphJSON(CyriZo cyriZo, CyriZoView cyriZoView) {
		StringBuilder array = new StringBuilder();
		
		return array.toString();
	}

	/**
	 * Makes one chart point per exception key, holding the summed count of its analytics, ordered
	 * serious first and then by count. The comparator recomputes both sums on every comparison.
	 */
	public static JSONArray buildTopErrorJSONOld(CyriZo cyriZo, CyriZoView cyriZoView) {
		JSONArray array = new JSONArray();
		try {
			LogAnalytics analytics = cyriZoView == CyriZoView.TABLE_VIEW
					? cyriZo.getTableViewLogAnalytics()
					: cyriZo.getTextViewLogAnalytics();
			
			Map<String, List<ErrorAnalytics>> topErrorAnalytics = analytics.getTopErrorAnalytics();

			// Serious entries first, then by total count descending
			List<Map.Entry<String, List<ErrorAnalytics>>> sortedEntries = new ArrayList<>(topErrorAnalytics.entrySet());
			sortedEntries.sort((a, b) -> {
				boolean aSerious = a.getValue().stream().anyMatch(ErrorAnalytics::isSerious);
				boolean bSerious = b.getValue().stream().anyMatch(ErrorAnalytics::isSerious);
				int aCount = a.getValue().stream().mapToInt(ErrorAnalytics::getCount).sum();
				int bCount = b.getValue().stream().mapToInt(ErrorAnalytics::getCount).sum();
				if (aSerious && !bSerious)
					return -1;
				if (!aSerious && bSerious)
					return 1;
				return Integer.compare(bCount, aCount);
			});

			int count = 0;
			int othersErrorCount = 0;

			for (Map.Entry<String, List<ErrorAnalytics>> entry : sortedEntries) {
				int totalCount = entry.getValue().stream().mapToInt(ErrorAnalytics::getCount).sum();
				boolean isSerious = entry.getValue().stream().anyMatch(ErrorAnalytics::isSerious);
				// count reaches 8 after eight points, so from the ninth entry on, totals go to
				// Others. With nine entries count ends at 9, and a single Others point holds the
				// ninth entry's total.
				if (count > 7) {
					othersErrorCount += totalCount;
					count++;
					continue;
				}

				String fullText = entry.getKey();
				String displayClassName = abbreviateClassName(fullText);
				JSONObject obj = new JSONObject();
				obj.put("y", totalCount);
				obj.put("label", displayClassName);
				obj.put("legendText", fullText);
				obj.put("isSerious", isSerious);
				array.put(obj);

				count++;
			}

			if (count > 8) {
				array.put(new JSONObject()
						.put("y", othersErrorCount)
						.put("label", "Others")
						.put("legendText", "Others")
						.put("isSerious", false));
			}
		} catch (Exception e) {
			s_logger.error("Failed to build logs table view: " + ExceptionUtil.getDetails(e));
		}
		return array;
	}
	/**
	 * Builds the top errors JSON, one point per error, with everything after the first eight grouped as Others.
	 */
	public static JSONArray buildTopErrorJSON(CyriZo cyriZo, CyriZoView cyriZoView) {
		JSONArray array = new JSONArray();
		try {
			// TABLE_VIEW selects the table analytics; any other view value selects the text view
			// analytics.
			LogAnalytics analytics = (cyriZoView == CyriZoView.TABLE_VIEW)
					? cyriZo.getTableViewLogAnalytics()
					: cyriZo.getTextViewLogAnalytics();

			Map<String, List<ErrorAnalytics>> topErrorAnalytics = analytics.getTopErrorAnalytics();

			// Serious entries first, then by total count across ErrorAnalytics in each list
			List<Map.Entry<String, List<ErrorAnalytics>>> sortedEntries = new ArrayList<>(topErrorAnalytics.entrySet());
			// Keys are ordered as in buildTopErrorJSONOld, but points are then emitted per
			// ErrorAnalytics, so one key can yield several points.
			sortedEntries.sort((a, b) -> {
				boolean aSerious = a.getValue().stream().anyMatch(ErrorAnalytics::isSerious);
				boolean bSerious = b.getValue().stream().anyMatch(ErrorAnalytics::isSerious);
				int aCount = a.getValue().stream().mapToInt(ErrorAnalytics::getCount).sum();
				int bCount = b.getValue().stream().mapToInt(ErrorAnalytics::getCount).sum();
				if (aSerious && !bSerious)
					return -1;
				if (!aSerious && bSerious)
					return 1;
				return Integer.compare(bCount, aCount);
			});

			int emitted = 0;
			int othersErrorCount = 0;

			for (Map.Entry<String, List<ErrorAnalytics>> entry : sortedEntries) {
				String exceptionKey = entry.getKey();
				// list.sort reorders the list held by the analytics map in place, so later readers
				// of that map see this order.
				List<ErrorAnalytics> list = entry.getValue();
				// Within an entry: serious errors first, then by count descending
				list.sort((ea1, ea2) -> {
					if (ea1.isSerious() && !ea2.isSerious())
						return -1;
					if (!ea1.isSerious() && ea2.isSerious())
						return 1;
					return Integer.compare(ea2.getCount(), ea1.getCount());
				});

				for (ErrorAnalytics ea : list) {
					int count = ea.getCount();
					boolean isSerious = ea.isSerious();

					// Prefer the first stacktrace line; fall back to the map key
					String fullText = exceptionKey;
					// A missing stacktrace, or one whose first line is null or blank, keeps the
					// map key as the legend text.
					List<String> st = ea.getStacktrace();
					if (st != null && !st.isEmpty()) {
						String first = st.get(0);
						if (first != null && !first.trim().isEmpty()) {
							fullText = first.trim();
						}
					}
					// Points one to eight are emitted. From the ninth on, counts accumulate in
					// othersErrorCount while emitted keeps rising, so the later check fires
					// exactly when something was grouped. For example, ten analytics give eight
					// points plus an Others point holding the last two counts.
					if (emitted > 7) {
						othersErrorCount += count;
						emitted++;
						continue;
					}
					String displayClassName = abbreviateClassName(fullText);
					JSONObject obj = new JSONObject();
					obj.put("y", count);
					obj.put("label", displayClassName);
					obj.put("legendText", fullText);
					obj.put("isSerious", isSerious);
					array.put(obj);

					emitted++;
				}
			}

			if (emitted > 8) {
				array.put(new JSONObject()
						.put("y", othersErrorCount)
						.put("label", "Others")
						.put("legendText", "Others")
						.put("isSerious", false));
			}
		} catch (Exception e) {
			s_logger.error("Failed to build logs table view: " + ExceptionUtil.getDetails(e));
		}
		return array;
	}

	/**
	 * Picks a short chart label by trying the rules below in order and returning the first hit,
	 * shortened by ellipsize. Null or empty input comes back unchanged, and any exception returns
	 * the raw input.
	 */
	public static String abbreviateClassName(String rawLabel) {
		try {
			if (rawLabel == null || rawLabel.isEmpty()) {
				return rawLabel;
			}

			String s = rawLabel.trim();
			// text before the first colon (often 'java.sql....Exception: message')
			int colon = s.indexOf(':');
			// head is the text before the first colon. A colon at index 0, or no colon at all,
			// keeps the whole trimmed string.
			String head = colon > 0 ? s.substring(0, colon).trim() : s;

			// 1) Highest priority: FQCN.*Exception|*Error → extract simple name
			Pattern P_FQCN_EXERR = Pattern.compile("\\b(?:[a-z_][\\w$]*\\.)+[A-Z][\\w$]*(?:Exception|Error)\\b");
			Matcher m1 = P_FQCN_EXERR.matcher(s);
			if (m1.find()) {
				String fqcn = m1.group();
				String simple = fqcn.substring(fqcn.lastIndexOf('.') + 1);
				return ellipsize(simple);
			}

			// 2) If the head starts with a human error phrase, prefer that as the label
			if (head.matches("(?i)^(error|failed|failure|unable|cannot|timeout|permission denied)\\b.*")) {
				return ellipsize(head);
			}

			// 3) Else: find any FQCN and return its simple name
			Pattern P_FQCN_ANY = Pattern.compile("\\b(?:[a-z_][\\w$]*\\.)+([A-Z][\\w$]*)\\b");
			Matcher m2 = P_FQCN_ANY.matcher(s);
			if (m2.find()) {
				String simple = m2.group(1);
				return ellipsize(simple);
			}

			// 4) Else: bare *Exception|*Error token (no package)
			Pattern P_BARE_EXERR = Pattern.compile("\\b([A-Z][\\w$]*(?:Exception|Error))\\b");
			Matcher m3 = P_BARE_EXERR.matcher(s);
			if (m3.find()) {
				return ellipsize(m3.group(1));
			}

			// 5) Fallback: text up to the colon if present, else whole
			return ellipsize(head);
		} catch (Exception e) {
			return rawLabel;
		}
	}

	/**
	 * A string longer than AXIS_LABEL_MAX keeps its first AXIS_LABEL_MAX minus one characters plus
	 * three dots, so a 25-character label becomes 17 characters followed by "...". Strings of 18
	 * or fewer characters pass unchanged.
	 */
	private static String ellipsize(String s) {
		if (s == null)
			return null;
		return (s.length() > AXIS_LABEL_MAX) ? s.substring(0, AXIS_LABEL_MAX-1) + "..." : s;
	}

	/**
	 * Returns a LinkedHashMap ordered by each key's summed count, highest first; equal sums keep
	 * their stream order. If sorting throws, the input map is returned unchanged.
	 */
	public static Map<String, List<ErrorAnalytics>> sortMapByValueAsc(
			Map<String, List<ErrorAnalytics>> topErrorAnalytics) {
		Map<String, List<ErrorAnalytics>> sortedMap = null;
		try {
			sortedMap = topErrorAnalytics.entrySet().stream()
					.sorted((entry1, entry2) -> Integer
							.compare(entry2.getValue().stream().mapToInt(ErrorAnalytics::getCount).sum(),
									entry1.getValue().stream().mapToInt(ErrorAnalytics::getCount).sum()))
					.collect(LinkedHashMap::new, (map, entry) -> map.put(entry.getKey(), entry.getValue()), Map::putAll);
		} catch (Exception e) {
			s_logger.error("Error sorting map by value: " + ExceptionUtil.getDetails(e));
			sortedMap = topErrorAnalytics;
		}
		return sortedMap;
	}

	public static String buildStatementsJSON(CyriZo cyriZo, CyriZoView cyriZoView) {
		StringBuilder array = new StringBuilder();	
		
		return array.toString();
	}
	/**
	 * Emits a JavaScript Date constructor call. The month is lowered by one because that
	 * constructor counts months from zero, so month value 3 is written as 2. A null time gives an
	 * empty string.
	 */
	public static String buildDateString(LocalDateTime dateTime) {
		StringBuilder dateString = new StringBuilder();
		if(dateTime == null) {
			return dateString.toString();
		}
		dateString.append("new Date(").append(dateTime.getYear()).append(',')
		.append(dateTime.getMonthValue() - 1).append(',').append(dateTime.getDayOfMonth()).append(',').append(dateTime.getHour())
		.append(',').append(dateTime.getMinute()).append(',').append(dateTime.getSecond()).append(')');
		return dateString.toString();
	}
	/**
	 * Compute the 20 value points from the supplied value points. It will take the supplied points and compute 
	 * the averages in time windows (discreets) and return the average for these discretes
	 * @param graph
	 * @param duration -  of the graph, in milliseconds
	 */
	public static TreeMap<LocalDateTime, Integer> avgDataPoints(Map<LocalDateTime, Integer> graph, long duration){
		// Keys of the result are window start times, beginning at the earliest timestamp. Windows
		// with no points get no entry, and the averages use integer division.
		TreeMap<LocalDateTime, Integer> averages = new TreeMap<>();
		try {
			if (graph == null || graph.isEmpty()) {
				return averages;
		    }

		    // Sort the graph by timestamp
		    TreeMap<LocalDateTime, Integer> sortedGraph = new TreeMap<>(graph);

		    // Initialize variables
		    LocalDateTime firstTimestamp = sortedGraph.firstKey();
		    // A duration below 20 ms makes intervalSize zero. The guard on the catch-up loop below
		    // keeps it from running forever in that case.
		    long intervalSize = duration / 20; // size of each time window in milliseconds
		    LocalDateTime currentTimestamp = firstTimestamp;
		    int sum = 0;
		    int count = 0;

		    // Iterate over the sorted graph
		    for (Map.Entry<LocalDateTime, Integer> entry : sortedGraph.entrySet()) {
		        LocalDateTime timestamp = entry.getKey();
		        int value = entry.getValue();

		        // Check if the current timestamp is in the current time window
		        if (timestamp.isBefore(currentTimestamp.plus(Duration.ofMillis(intervalSize)))) {
		            // Add the value to the sum and increment the count
		            sum += value;
		            count++;
		        } else {
		            // Compute the average for the current time window and add it to the averages array
		            int average = count > 0 ? sum / count : 0;
		            // Example with a duration of 20000 ms (1000 ms windows) and points at t, t+0.5
		            // s and t+2.3 s. The first two average into key t. The third closes that
		            // window, the empty window at t+1 s is skipped, and the third point becomes
		            // the only value of the window at t+2 s.
		            averages.put(currentTimestamp, average);
		            
		            // Move to the next time window
		            currentTimestamp = currentTimestamp.plus(Duration.ofMillis(intervalSize));
		            // Skips whole empty windows so that currentTimestamp becomes the start of the
		            // window containing timestamp.
		            while (intervalSize > 0 && !timestamp.isBefore(currentTimestamp.plus(Duration.ofMillis(intervalSize)))) {
		                currentTimestamp = currentTimestamp.plus(Duration.ofMillis(intervalSize));
		            }
		            sum = value;
		            count = 1;
		        }
		    }

		    // Compute the average for the last time window and add it to the averages array
		    int average = count > 0 ? sum / count : 0;
		    averages.put(currentTimestamp, average);
		
		} catch (Exception e) {
			s_logger.error("Failed to average the datapoints: " + ExceptionUtil.getDetails(e));
		}
		return averages;
		
		
	}
}
