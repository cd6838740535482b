/*
 * Renders server-side HTML fragments for an application settings page from records fetched per
 * organisation: threshold tables per app, a table of feature switches from YCAppsettings, and
 * discard and log-error rule tables in per-app and global form. Each public builder looks up data
 * through a DAO using an org id, taken from the request or passed in. It appends markup to a
 * StringBuilder and, on an exception, logs it and returns a fallback such as null, "" or a "no
 * data" box. buildAppTableRows and buildTable share the static placeMobileAllCheckbox flag: the
 * first must set it before its loop so that only the first app row gets the mobile select-all
 * checkbox. The six metric arrays and TOOL_TIPS are read by one shared index, and buildTable
 * passes its values in that same order. Stored strings such as app names, rule patterns and
 * threshold values go through escapeHtml before being placed in text or attributes.
 */
package com.renvalor.ycrash.report;

import com.renvalor.dao.YCThresholdDAO;
import com.renvalor.entity.Org;
import com.renvalor.entity.YCThreshold;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.entity.threshold.ThresholdValues;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.yccloud.dao.YCAppSettingsDAO;
import com.renvalor.yccloud.dao.YCDiscardSettingsDAO;
import com.renvalor.yccloud.dao.YcLogErrorSettingsDAO;
import com.renvalor.yccloud.entity.YCAppsettings;
import com.renvalor.yccloud.entity.YCDiscardSettings;
import com.renvalor.yccloud.entity.YcLogErrorSettings;
import com.renvalor.ycrash.ui.helptext.HelpTextAppSettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AppSettingsHTMLBuilder {

	/**
	 * Shared by every builder: exceptions are logged here with ExceptionUtil details and replaced
	 * by each method's fallback return value rather than rethrown.
	 */
	private static final Logger s_logger = LogManager.getLogger(AppSettingsHTMLBuilder.class);


	public static final String BOX_START = "<div class=\"box\">";

	/**
	 * The string ends inside an open id attribute, so a caller must append the id value and its
	 * closing quote before T_START_END closes the tag.
	 */
	public static final String T_START =
			"<table class=\"table black-header table-settings table-settings-app\" id=\"";
	public static final String T_START_END = ">";

	public static final String T_END = "</table>";

	public static final String T_HEAD_START = "<thead>";
	public static final String T_HEAD_END = "</thead>";

	public static final String TH_START = "<th class=\"heading\">";
	public static final String TH1_START =
			"<th class=\"heading\">";
	public static final String TH_END = "</th>";

	public static final String T_BODY_START = "<tbody id=\"tableBody\">";
	public static final String T_BODY_END = "</tbody>";

	public static final String R_START = "<tr>";
	public static final String R_END = "</tr>";

	public static final String C_START = "<td>";
	public static final String C_END = "</td>";

	/**
	 * DIV_START leaves data-setting-name open; buildTableRows appends the THRESHOLD_ID entry, and
	 * DIV_CLASS then closes the quote, adds the class and ends the opening tag.
	 */
	public static final String DIV_START = "<div data-setting-name=\"";
	public static final String DIV_CLASS = "\" class=\"input-and-actions\">";
	public static final String DIV_END = "</div>";

	/**
	 * The class value is left open here. buildTableRows appends QUOTATION to close it, then
	 * INPUT_ID, the id, the data attributes, VALUE_START and the value, and finally INPUT_END,
	 * which closes the value quote and the tag.
	 */
	public static final String INPUT_START = "<input type='tel' readonly class=\"form-input form-input-small readonly-transparent setting-value";
	public static final String INPUT_ID = "id=\"";
	public static final String QUOTATION = "\"";
	public static final String VALUE_START = "value=\"";
	public static final String INPUT_END = "\">";

	public static final String ACTION_DIV_START = "<div class=\"actions\">";
	/**
	 * The tag is left open so buildTableRows can insert a data-target-input attribute naming the
	 * matching input id; BTN_EDIT_END then closes the tag and adds the icon.
	 */
	public static final String BTN_EDIT_START =
			"<button class=\"btn-action btn-edit btn-edit-input btn-icon btn-fill-primary\" ";
	public static final String BTN_EDIT_END =
			"><span class=\"icon-container fill\"><svg width=\"16\" height=\"16\"><use xlink:href=\"assets/yc-images/svg-sprite.svg#svg-icon-edit\"></use></svg></span></button>";

	public static final String BTN_DELETE =
			"<button class=\"btn-action btn-delete btn-icon btn-fill-red\"><span class=\"icon-container fill\"><svg width=\"16\" height=\"16\"><use xlink:href=\"assets/yc-images/svg-sprite.svg#svg-icon-delete\"></use></svg></span></button>";
	public static final String I_CLASS_START =
			"<i class=\"fa fa-pencil\" aria-hidden=\"true\" style='margin-left: 70%;' onclick=\"editable('";
	public static final String I_TAG_END = ")\" >";
	public static final String I_END = "</i>";


	public static final String COMMA = ",";
	public static final String SINGLE_QUOTES = "'";

	/**
	 * Returned by buildTableRows in place of every metric row when building them throws; the
	 * single cell spans two columns.
	 */
	public static final String NO_DATA_FOUND_ROW =
			"<tr><td colspan=\"2\">No Threshold Settings</td></tr>";

	public static final String DELETE_APP_ICON =
			"<span class=\"icon-container fill\"><svg width=\"15\" height=\"15\"><use xlink:href=\"assets/yc-images/svg-sprite.svg#svg-icon-delete\"></use></svg></span>";

	public static final String DELETE_APP_SETTINGS =
			"<div class=\"action-container\"><button class=\"btn-text btn-color-red btn-action btn-delete-app-settings\"><span class=\"icon-container fill\"><svg width=\"15\" height=\"15\"><use xlink:href=\"assets/yc-images/svg-sprite.svg#svg-icon-delete\"></use></svg></span><span>Delete Settings</button></div>";

	public static final String ADD_METRIC_BUTTON =
			"<div class=\"action-container\"><button class=\"btn-app btn-fill-primary btn-action btn-add-metric\">Add Metric</button></div>";

	public static final String DELETE_APP_I_TAG =
			")\"> Delete Settings</i></a>";

	/**
	 * Display labels for the threshold rows. This array, THRESHOLD_ID, INPUT_IDS, DATA_SETTING_ID
	 * and TOOL_TIPS are read by one shared index in buildTableRows, so entry 2 in each describes
	 * the memory metric. Adding or reordering a metric means changing all five together with the
	 * value array built in buildTable.
	 */
	public static final String[] THRESHOLD_DATA = new String[]{
			"GC Max PauseTime",
			"GC Throughput Percentage",
			"Memory Percentage",
			"CPU Percentage",
			"Thread CPU Percentage",
			"Socket Read Threads Size"
	};
	/**
	 * Written into the data-setting-name attribute of each metric row; its length also sets LIMIT.
	 */
	public static final String[] THRESHOLD_ID = new String[]{
			"GC_MAX_PAUSE_TIME",
			"GC_THROUGHPUT_PERCENTAGE",
			"MEMORY_PERCENTAGE",
			"CPU_PERCENTAGE",
			"THREAD_CONSISTENT_CPU_PERCENTAGE",
			"SOCKET_READ_THREADS_SIZE"
	};
	/**
	 * Suffix of each metric input id. The id is the app name with every whitespace character
	 * turned into an underscore, followed by this suffix, so "Order Service" and "gcmax" give
	 * Order_Servicegcmax.
	 */
	public static final String[] INPUT_IDS = new String[]{
			"gcmax",
			"throughput",
			"memory",
			"cpu",
			"threadcpu",
			"socketthreads"
	};
	/**
	 * Written as data-setting-id on each metric input; it differs from INPUT_IDS only in the first
	 * two entries.
	 */
	public static final String[] DATA_SETTING_ID = new String[]{
			"gcMaxPauseTime",
			"gcthroughput",
			"memory",
			"cpu",
			"threadcpu",
			"socketthreads"
	};
	/**
	 * Inserted raw into input tags by appSettings. "checked" is the HTML boolean attribute that
	 * ticks a checkbox; "unchecked" is not a standard attribute, so browsers ignore it and the box
	 * stays clear.
	 */
	public static final String CHECKED	= "checked";
	public static final String UNCHECKED	= "unchecked";

	/**
	 * Equals 6, the number of metrics. buildTableRows emits exactly this many rows and indexes the
	 * value array it is given from 0 up to LIMIT - 1.
	 */
	public static final int LIMIT = THRESHOLD_ID.length;
	/**
	 * Opens the info-tooltip span and the inner tooltip span (the marker span closes itself),
	 * leaving two spans open for the help text; SPAN_END closes both.
	 */
	public static final String SPAN_START =
			"<span class=\"info-tooltip\"> <span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>  <span class=\"tooltip\" role=\"tooltip\"  data-int=\"true\">";


	/**
	 * Evaluated once when the class loads, in the same order as THRESHOLD_DATA. The help text is
	 * appended into the tooltip span without escaping.
	 */
	public static final String[] TOOL_TIPS = new String[]{
			HelpTextAppSettings.GC_MAX_PAUSE_APP.getHelpText(),
			HelpTextAppSettings.GC_THROUGHPUT_APP.getHelpText(),
			HelpTextAppSettings.MEMORY_PERCENTAGE_APP.getHelpText(),
			HelpTextAppSettings.CPU_PERCENTAGE_APP.getHelpText(),
			HelpTextAppSettings.THREAD_CPU_PERCENTAGE.getHelpText(),
			HelpTextAppSettings.SOCKET_THREADS_PERCENTAGE.getHelpText(),
	};
	public static final String SPAN_END = "</span></span>";



	/**
	 * Looks up the organisation from the request, loads its threshold records, and copies those
	 * with no valid app name, the org-wide ones, into a ThresholdValues. Each such record
	 * overwrites the previous one, so with several the last in list order wins; with none, the
	 * object keeps whatever ThresholdValues starts with. Disk percentage is set to 0 for each
	 * global record. A null or non-numeric limit makes Float.parseFloat throw; that, like any
	 * other failure, is logged and null is returned, so callers must handle null.
	 */
	public static ThresholdValues getGlobalThresholds(HttpServletRequest request) {

		try {

			Org org = CloudUtil.getOrg( request );
			int orgId = org.getOrgId();

			List<YCThreshold> list = YCThresholdDAO.select( orgId);

			ThresholdValues values = new ThresholdValues();
			for (YCThreshold ycThreshold : list) {
				String appName = ycThreshold.getAppName();
				// Records with an app name belong to a single application and are rendered by
				// buildAppTableRows instead, so they are skipped here.
				if (StringUtil.isValid(appName)){
					continue;
				}

				// Each stored limit is a string parsed to float, so "80" becomes 80.0f.
				values.setCpuPercentage(Float.parseFloat(ycThreshold.getCpuPercentageLimit()));
				values.setGcMaxPauseTime(Float.parseFloat(ycThreshold.getGcPauseTimeLimit()));
				values.setGcThroughputPercentage(Float.parseFloat(ycThreshold.getGcThroughputLimit()));
				values.setDiskPercentage(0);
				values.setMemoryPercentage(Float.parseFloat(ycThreshold.getMemoryPercentageLimit()));
				values.setThreadConsistentCpuPercentage(Float.parseFloat(ycThreshold.getThreadCpuPercentage()));
				values.setSocketReadThreadsSize(Float.parseFloat(ycThreshold.getSocketThreadsSize()));
			}
			return values;

		} catch (Exception e) {
			s_logger.error( "Failed to get global Threshold values: " + ExceptionUtil.getDetails( e ) );
		}

		return null;
	}

	/**
	 * Returns the YCThreshold cached in the session under "YcThresholdGlobal" if present.
	 * Otherwise it builds one from the Threshold defaults evaluated for this request, with disk
	 * percentage "0". That new object is not stored in the session, so each call without the
	 * attribute builds a fresh one. request.getSession() creates a session if the request has
	 * none.
	 */
	public static YCThreshold globalValues(HttpServletRequest request) {

		// The cast expects a YCThreshold under this attribute; any other stored type throws
		// ClassCastException, which this method does not catch.
		YCThreshold ycThreshold =
				(YCThreshold)request.getSession().getAttribute("YcThresholdGlobal");
		if(ycThreshold != null){
			return ycThreshold;
		}else{
			YCThreshold ycThresholdGlobal = new YCThreshold();
			ycThresholdGlobal.setCpuPercentageLimit(String.valueOf(Threshold.APP_CPU_PERCENTAGE.value(request)));
			ycThresholdGlobal.setDiskPercentageLimit("0");
			ycThresholdGlobal.setGcPauseTimeLimit(String.valueOf(Threshold.GC_MAX_PAUSE_TIME.value(request)));
			ycThresholdGlobal.setGcThroughputLimit(String.valueOf(Threshold.GC_THROUGHPUT_PERCENTAGE.value(request)));
			ycThresholdGlobal.setMemoryPercentageLimit(String.valueOf(Threshold.APP_MEMORY_PERCENTAGE.value(request)));
			ycThresholdGlobal.setThreadCpuPercentage(String.valueOf(Threshold.THREAD_CONSISTENT_CPU_PERCENTAGE.value(request)));
			ycThresholdGlobal.setSocketThreadsSize(String.valueOf(Threshold.SOCKET_THREADS_SIZE.value(request)));

			return ycThresholdGlobal;
		}
	}


	/**
	 * Produces the per-app threshold rows for the organisation in the request. Each record with a
	 * valid app name goes to buildTable, which appends to the one StringBuilder created here;
	 * global records are skipped. On any exception the partial output is discarded, the error
	 * logged and "" returned.
	 */
	public static String buildAppTableRows(HttpServletRequest request) {

		try {

			Org org = CloudUtil.getOrg( request );
			int orgId = org.getOrgId();

			List<YCThreshold> list = YCThresholdDAO.select( orgId);


			StringBuilder sb = new StringBuilder();


			// Must be set before the loop: buildTable reads the flag for the first app and clears
			// it, so only that first row carries the mobile select-all checkbox.
			placeMobileAllCheckbox = true;

			for (YCThreshold ycThreshold : list) {
				String appName = ycThreshold.getAppName();
				if (!StringUtil.isValid(appName)){
					continue;
				}
				// The String returned by buildTable holds the whole buffer so far and is ignored
				// here; the rows accumulate in sb.
				buildTable(sb, ycThreshold, appName, request);
			}
			return sb.toString();

		} catch (Exception e) {
			s_logger.error( "Failed to get app Threshold values: " + ExceptionUtil.getDetails( e ) );
		}

		return "";
	}
	/**
	 * Static one-shot flag shared by buildAppTableRows, which sets it, and buildTable, which emits
	 * the select-all checkbox while it is true and then clears it.
	 */
	private static boolean placeMobileAllCheckbox = false;

	/**
	 * Appends one app's wrapper row to sb: a checkbox cell and an app-name cell that span the
	 * metric rows, followed by the six metric rows from buildTableRows. Each metric value is the
	 * stored string when StringUtil.isValid accepts it; otherwise it is the Threshold default for
	 * the app name with whitespace removed. Returns sb.toString(), which includes anything already
	 * in sb from earlier apps, not only this app's markup.
	 */
	public static String buildTable(StringBuilder sb, YCThreshold ycThreshold, String app_name, HttpServletRequest request) {


		List<String> list = new ArrayList<>();

		String appNameWithoutWhitespace = app_name.replaceAll("\\s+", "");
		if (StringUtil.isValid(appNameWithoutWhitespace)) {

		}

		// The fallback lookup key has its whitespace stripped, so "Order Service" is looked up as
		// "OrderService".
		String gcMaxValue = StringUtil.isValid(ycThreshold.getGcPauseTimeLimit()) ? ycThreshold.getGcPauseTimeLimit() :
				String.valueOf(Threshold.GC_MAX_PAUSE_TIME.value(appNameWithoutWhitespace, request));
		String gcThroughPutValue = StringUtil.isValid(ycThreshold.getGcThroughputLimit()) ? ycThreshold.getGcThroughputLimit() :
				String.valueOf(Threshold.GC_THROUGHPUT_PERCENTAGE.value(appNameWithoutWhitespace, request));
		String cpu = StringUtil.isValid(ycThreshold.getCpuPercentageLimit()) ? ycThreshold.getCpuPercentageLimit() :
				String.valueOf(Threshold.APP_CPU_PERCENTAGE.value(appNameWithoutWhitespace, request));
		String memory = StringUtil.isValid(ycThreshold.getMemoryPercentageLimit()) ? ycThreshold.getMemoryPercentageLimit() :
				String.valueOf(Threshold.APP_MEMORY_PERCENTAGE.value(appNameWithoutWhitespace, request));
		// The cast drops any fraction from this default alone, so a default of 85.7 is shown as
		// 85; the other defaults are formatted as Threshold.value returns them.
		String threadCpu = StringUtil.isValid(ycThreshold.getThreadCpuPercentage()) ? ycThreshold.getThreadCpuPercentage() :
				String.valueOf((int)Threshold.THREAD_CONSISTENT_CPU_PERCENTAGE.value(appNameWithoutWhitespace, request));
		String socketThreadsSize = StringUtil.isValid(ycThreshold.getSocketThreadsSize()) ? ycThreshold.getSocketThreadsSize() :
				String.valueOf(Threshold.SOCKET_THREADS_SIZE.value(appNameWithoutWhitespace, request));
		// The order gcMax, throughput, memory, cpu, threadCpu, socket must match THRESHOLD_DATA
		// and the other metric arrays, because buildTableRows pairs numbers[i] with entry i of
		// each.
		String [] thresholdValues = {gcMaxValue, gcThroughPutValue,memory,cpu,threadCpu, socketThreadsSize};
		// list counts only the non-null values, and its size sets the rowspan below. With all six
		// present, the two spanning cells get rowspan 7: the has-rowspan row plus six metric rows.
		for (int i = 0; i < thresholdValues.length; i++) {
			if (thresholdValues[i] != null) {
				list.add(thresholdValues[i]);
			}
		}

		// appNameHtml is used for visible text and attribute values. appIdHtml, with whitespace
		// removed, forms element ids such as deleteAppSetting_OrderService and input-OrderService.
		// buildTableRows builds its input ids differently, turning each whitespace character into
		// an underscore.
		String appNameHtml = escapeHtml(app_name);
		String appIdHtml = escapeHtml(appNameWithoutWhitespace);

		// The outer row spans four columns and holds an inner table; its first row carries the
		// checkbox and app-name cells, whose rowspan covers the metric rows appended by
		// buildTableRows.
		sb
		/** ****App Table Wrapper Row**** */
		.append("<tr data-app-name=\"" + appNameHtml + "\">")

			/** ****App Table Wrapper 1st Column**** */
			.append("<td class=\"table-container\" colspan=\"4\">")

				/** ****App Table**** */
				.append("<table class=\"table-inner\">")

					/** ****App Table Content Row**** */
					.append("<tr class=\"has-rowspan\">")


						/** ****Checkbox column 1**** */
						.append("<td class=\"cell-checkbox no-mobile\" rowspan=\"" + (list.size()+1) + "\">")
						// Header Cell (Checkbox)
						.append("<div class=\"cell-heading\">");

		// Mobile view: show select all checkbox only on the first row
		if (placeMobileAllCheckbox) {
			// The select-all box targets the checkboxes named deleteAppSetting through
			// data-target-checkbox and, like each row checkbox, points at the #btn-delete-app
			// button.
			sb.append("<input id=\"deleteAppSettingSelectAllMobile\" " +
							"name=\"deleteAppSettingSelectAll\" class=\"form-checkbox form-item form-checkbox-all\" " +
							"type=\"checkbox\" autocompelete=\"off\" data-target-checkbox=\"deleteAppSetting\" data-target-button=\"#btn-delete-app\">")
					.append("<label class=\"form-input-label-inline\" for=\"deleteAppSettingSelectAllMobile\"></label>");

			// Cleared right after use so later apps in the same buildAppTableRows call get an
			// empty heading cell.
			placeMobileAllCheckbox = false;
		}

		// Each row checkbox carries the readable app name as its value, so checked boxes identify
		// apps by name rather than by the whitespace-free id.
		sb.append("</div>")

				// Content Cell (Checkbox)
				.append("<div class=\"cell-content\">")
				.append("<input id=\"deleteAppSetting_" + appIdHtml + "\" " +
						"name=\"deleteAppSetting\" value=\"" + appNameHtml + "\" class=\"form-checkbox form-item\" " +
						"type=\"checkbox\" autocompelete=\"off\" data-target-button=\"#btn-delete-app\">")
				.append("<label class=\"form-input-label-inline empty\" for=\"deleteAppSetting_" + appIdHtml + "\"></label>")
				.append("</div>")

			.append("</td>")

						/** ****App Column**** */
						.append("<td rowspan=\"" + (list.size()+1) + "\">")

								.append("<p class=\"cell-heading\">App Name</p>")
								.append("<div class=\"cell-content\">")
										.append("<div class=\"input-and-actions\">")
												.append("<input id=\"input-" + appIdHtml + "\" ")
												.append("class=\"form-input form-input-small input-appname readonly-transparent input-autoexpand font-bold has-overflow-tooltip t-of-ellipsis\" ")
												.append("value=\"" + appNameHtml + "\" ")
												.append("readonly ")
												.append("data-expand-property=\"width\">")
												.append("<span class=\"tooltip\" role=\"tooltip\">" + appNameHtml + "</span>")
										.append("</div>")
								.append("</div>")

						.append("</td>")
					.append("</tr>")

			.append(buildTableRows(thresholdValues, app_name))

				.append("</tr>")
		.append("</table>")
	.append("</td>")
.append("</tr>");

			return sb.toString();
	}

	/**
	 * Emits LIMIT rows in THRESHOLD_ID order, one per metric: a label cell with a tooltip, and a
	 * value cell holding a read-only input with an edit button. numbers[i] supplies the value of
	 * metric i, so the array must have at least LIMIT entries. For appName "Order Service" and
	 * index 0, the input id is Order_Servicegcmax, data-setting-id is gcMaxPauseTime, and the edit
	 * button's data-target-input repeats that id. If anything throws, such as a null appName or a
	 * short array, the rows built so far are dropped and NO_DATA_FOUND_ROW is returned.
	 */
	public static String buildTableRows(String[] numbers, String appName) {

		StringBuilder sb = new StringBuilder();

		try {
		    int count = 0;

			// count advances only inside the default branch below; break leaves the switch, not
			// this loop.
			while(count < LIMIT){
		
				// These bounds become data-value-min and data-value-max on the input.
				int start = 0, end = 0;

				String newStr = THRESHOLD_ID[count];

				// cases is always -1, so the switch always takes the default branch.
				int cases = -1;

				// every metric currently uses the same 0-100 range
				switch(cases){
					default:
						start = 0;
						end = 100;
						// The value goes through escapeHtml. A null entry makes escapeHtml return
						// null, and StringBuilder.append then writes the text null.
						sb
								.append(R_START)
								.append(C_START)
								.append("<p class=\"cell-heading\">Metric</p>")
								.append("<div class=\"cell-content\">")
								.append("<div class=\"metric-type text-w-tooltip\" data-metric-type=\"" + THRESHOLD_DATA[count] + "\">")
								.append(THRESHOLD_DATA[count])
								.append(SPAN_START)
								.append(TOOL_TIPS[count])
								.append( SPAN_END)
								.append("</div>")
								.append("</div>")
								.append(C_END)
								.append(C_START)
								.append("<p class=\"cell-heading\">Default Value\n</p>")
								.append("<div class=\"cell-content flex-wr\">")

								.append(DIV_START)
								.append(THRESHOLD_ID[count])
								.append(DIV_CLASS)

								.append(INPUT_START)
								.append(QUOTATION)
								.append(INPUT_ID)
								.append(escapeHtml(appName.replaceAll("\\s", "_")+INPUT_IDS[count]))
								.append(QUOTATION)

								.append("data-setting-id=\"" + DATA_SETTING_ID[count] + "\" ")
								.append("data-value-min=\"" + start + "\" ")
								.append("data-value-max=\"" + end + "\"")


								.append(VALUE_START)
								.append( escapeHtml(numbers[count]))
								.append(INPUT_END)

								.append(ACTION_DIV_START)
								.append(BTN_EDIT_START)
								.append("data-target-input=\"" + escapeHtml(appName.replaceAll("\\s", "_") + INPUT_IDS[count]) + "\"")
								.append(BTN_EDIT_END)
								.append(DIV_END)
								.append(DIV_END)
								.append(C_END)

								.append(R_END);
						// Without this increment the while loop would never end, since it is the
						// only place count changes.
						count++;
						break;
				}

			}

		} catch (Exception e) {

			s_logger.error("Failed to load the threshold html builder " + ExceptionUtil.getDetails(e));

			return NO_DATA_FOUND_ROW;
		}

		return sb.toString();
	}


	/**
	 * Appends the feature-settings table to stringBuffer and returns the buffer's full contents,
	 * including anything the caller put there first. With null settings every switch is unchecked,
	 * the mask text shows "All Values" and the headline text is empty. On failure it returns null.
	 * The markup is one concatenated string passed to a single append, so an exception while
	 * building it leaves the buffer unchanged.
	 */
	public static String appSettings(StringBuilder stringBuffer, HttpServletRequest request, YCAppsettings settings) {

		// Each status string is spliced straight into an input tag as an attribute, which is why
		// these hold CHECKED or UNCHECKED rather than booleans.
		String maskHeapData = (settings != null && settings.getMaskHeapDataStatus()) ?  AppSettingsHTMLBuilder.CHECKED  : AppSettingsHTMLBuilder.UNCHECKED;
		// When settings is present, the stored text is taken as is; a null text reaches
		// escapeHtml, which returns null, and the markup then shows the word null.
		String maskHeapDataText = settings == null ? "All Values" : settings.getMaskHeapDataText();
		String headLineStatus = (settings != null && settings.getHeadLineStatus()) ?  AppSettingsHTMLBuilder.CHECKED  : AppSettingsHTMLBuilder.UNCHECKED;
		// Headline text rejected by StringUtil.isValid falls back to "" so the text input renders
		// empty.
		String headLineStatusText = settings == null ? "" : (StringUtil.isValid(settings.getHeadLineStatusText()) ? settings.getHeadLineStatusText() :"");
		String deleteReportAccess = (settings != null && settings.getDeleteReportStatus() == true) ?  AppSettingsHTMLBuilder.CHECKED  : AppSettingsHTMLBuilder.UNCHECKED;
		String parallelProcessing = (settings != null && settings.gethdParallelParsingStatus()) ?  AppSettingsHTMLBuilder.CHECKED  : AppSettingsHTMLBuilder.UNCHECKED;

		String onlyTroubleShoot = (settings != null && settings.getOnlyTroubleShootStatus()) ?  AppSettingsHTMLBuilder.CHECKED  : AppSettingsHTMLBuilder.UNCHECKED;
		String onlyPerformanceReport = (settings != null && settings.getOnlyPerformanceReportStatus()) ?  AppSettingsHTMLBuilder.CHECKED  : AppSettingsHTMLBuilder.UNCHECKED;
		String monitorMacroMetricsOnly = (settings != null && settings.isMonitorMacroMetricOnly()) ?  AppSettingsHTMLBuilder.CHECKED  : AppSettingsHTMLBuilder.UNCHECKED;


		// Admin and member access are both read from one access string. When it is non-null, each
		// box becomes CHECKED if the string contains "All" or its own role name; otherwise the
		// variable stays null, and concatenation writes the text null, which is not the checked
		// attribute, so the box renders unchecked. When settings or the string is null, both get
		// UNCHECKED. For "Member" the admin box is unchecked and the member box checked; for "All"
		// both are checked.
		String adminDeleteAccess = null;
		if((settings != null && settings.getAdminMemberAccess() != null)){
			if ((settings != null && settings.getAdminMemberAccess().contains("All")) || (settings != null && settings.getAdminMemberAccess().contains("Admin"))) {
				adminDeleteAccess = AppSettingsHTMLBuilder.CHECKED;

			}
		}else{
			adminDeleteAccess = AppSettingsHTMLBuilder.UNCHECKED;

		}
		String memberDeleteAccess = null;

		if((settings != null && settings.getAdminMemberAccess() != null)){
			if ((settings != null &&settings.getAdminMemberAccess().contains("All")) || (settings != null && settings.getAdminMemberAccess().contains("Member"))) {
				memberDeleteAccess = AppSettingsHTMLBuilder.CHECKED;

			}
		}else{
			memberDeleteAccess = AppSettingsHTMLBuilder.UNCHECKED;

		}

		try {
			// One table with seven rows: mask heap data, headline, parallel parsing,
			// troubleshooting-only report, performance report in heap, macro metrics, and
			// delete-report access. The cell of the last row also holds the Save Changes button.
			// Help texts are inserted unescaped, while the stored mask value and headline text
			// pass through escapeHtml. The status strings computed above are placed inside each
			// input tag just before its closing bracket.
			stringBuffer.append(
"<table class=\"table table-features first-column-dark\">"
+ "    <tbody>"

+ "    <tr>"

+ "        <td class=\"heading\">"
+ "            <div class=\"cell-content\">"
+ "                <p>"
+ "                    Mask sensitive heap data"
+ "                    <span class=\"info-tooltip\">"
+ "                    <span class=\"tooltip-marker large tooltip-trigger\""
+ "                          aria-describedby=\"tooltip\"></span>"
+ "                    <span class=\"tooltip\" role=\"tooltip\" data-int=\"true\">"
+ "                       " + HelpTextAppSettings.MASK_SENSITIVE.getHelpText() + " "
+ "                   </span>"
+ "                </span>"
+ "                </p>"
+ "            </div>"
+ "        </td>"

+ "        <td>"
+ "            <div class=\"cell-content\">"
+ "                <div class=\"form form-status\">"
+ "                    <div class=\"form-line\">"
+ "                        <div class=\"form-element\">"
+ "                            <div class=\"form-input-container\">"
+ "                                <input id=\"appSettingMaskHeap\""
+ "                                       class=\"form-checkbox-switch form-item\" type=\"checkbox\""
+ "                                       name=\"appSettingMaskHeap\" "+maskHeapData+"/>"
+ "                                <label class=\"form-input-label-inline\" for=\"appSettingMaskHeap\">"
+ "                                    <span class=\"text\">Status</span>"
+ "                                </label>"
+ "                            </div>"
+ "                        </div>"
+ "                    </div>"
+ "                </div>"
+ "                <div class=\"form form-feature\" id=\"form-mask-heap\">"
+ "                    <div class=\"form-line\">"
+ "                        <div class=\"form-element\">"
+ "                            <label class=\"form-input-label small\" for=\"appSettingMaskHeapValue\">"
+ "                                 When you set '80%' then, 80% of value will be masked and printed on "
+ "                                 the \"System Properties\" section of your heap report"
+ "                            </label>"
+ "                            <div class=\"form-input-container has-side-button\">"
+ "                                <div class=\"form-infinity-select\" id=\"appSettingMaskHeapValue\" data-disabled=true disabled data-selected-value=\""+escapeHtml(maskHeapDataText)+"\">"
+ "                                    <span class=\"selected-value-text\">"+escapeHtml(maskHeapDataText)+"</span>"
+ "                                    <div id=\"appSettingMaskHeapValue-splide\" class=\"splide infinity-select-list\" role=\"group\""
+ "                                         aria-label=\"Heap Data\">"
+ "                                        <div class=\"splide__track\">"
+ "                                            <ul class=\"splide__list\">"
+ "                                            </ul>"
+ "                                        </div>"
+ "                                    </div>"
+ "                                </div>"
+ "                                <div class=\"buttons-container\">"
+ "                                    <button class=\"form-btn btn-edit btn-icon btn-fill-primary\"><span class=\"icon-container fill\"><svg width=\"20\" height=\"20\"><use xlink:href=\"assets/yc-images/svg-sprite.svg#svg-icon-edit\"></use></svg></span></button>"
+ "                                </div>"
+ "                            </div>"
+ "                        </div>"
+ "                    </div>"
+ "                </div>"
+ "            </div>"
+ "        </td>"
+ "    </tr>"
+ "    <tr>"
+ "        <td class=\"heading\">"
+ "            <div class=\"cell-content\">"
+ "                <p>"
+ "                    Headline Feature"
+ "                    <span class=\"info-tooltip\">"
+ "                    <span class=\"tooltip-marker large tooltip-trigger\""
+ "                          aria-describedby=\"tooltip\"></span>"
+ "                    <span class=\"tooltip\" role=\"tooltip\"> "
+                          HelpTextAppSettings.HEAD_lINE.getHelpText() + " "
+ "                   </span>"
+ "                </span>"
+ "                </p>"
+ "            </div>"
+ "        </td>"
+ "        <td>"
+ "            <div class=\"cell-content\">"
+ "                <div class=\"form form-status\">"
+ "                    <div class=\"form-line\">"
+ "                        <div class=\"form-element\">"
+ "                            <div class=\"form-input-container\">"
+ "                                <input id=\"appSettingHeadline\""
+ "                                       class=\"form-checkbox-switch form-item\" type=\"checkbox\""
+ "                                       name=\"appSettingHeadline\"/ "+headLineStatus+">"
+ "                                <label class=\"form-input-label-inline\" for=\"appSettingHeadline\">"
+ "                                    <span class=\"text\">Status</span>"
+ "                                </label>"
+ "                            </div>"
+ "                        </div>"
+ "                    </div>"
+ "                </div>"
+ "                <div class=\"form form-feature\">"
+ "                    <div class=\"form-line\">"
+ "                        <div class=\"form-element\">"
+ "                            <label class=\"form-input-label small\" for=\"appSettingHeadlineValue\">"
+ "                                Enter the News/Announcement to be flashed"
+ "                            </label>"
+ "                            <div class=\"form-input-container has-side-button\">"
+ "                                <input id=\"appSettingHeadlineValue\" type=\"text\" class=\"form-input\""
+ "                                      placeholder=\"Enter your News/Announcement\"  disabled value=\""+escapeHtml(headLineStatusText)+"\">"
+ "                                <div class=\"buttons-container\">"
+ "                                    <button class=\"form-btn btn-edit btn-icon btn-fill-primary\"><span class=\"icon-container fill\"><svg width=\"20\" height=\"20\"><use xlink:href=\"assets/yc-images/svg-sprite.svg#svg-icon-edit\"></use></svg></span></button>"
+ "                                </div>"
+ "                            </div>"
+ "                        </div>"
+ "                    </div>"
+ "                </div>"
+ "            </div>"
+ "        </td>"
+ "    </tr>"
+ "    <tr>"
+ "        <td class=\"heading\">"
+ "            <div class=\"cell-content\">"
+ "                <p>"
+ "                   Parallel Parsing"
+ "                    <span class=\"info-tooltip\">"
+ "                    <span class=\"tooltip-marker large tooltip-trigger\""
+ "                          aria-describedby=\"tooltip\"></span>"
+ "                    <span class=\"tooltip\" role=\"tooltip\"> " + HelpTextAppSettings.PARALLEL_PARSING.getHelpText()
+ "                   </span>"
+ "                </span>"
+ "                </p>"
+ "            </div>"
+ "        </td>"
+ "        <td>"
+ "            <div class=\"cell-content\">"
+ "                <div class=\"form form-status\">"
+ "                    <div class=\"form-line\">"
+ "                        <div class=\"form-element\">"
+ "                            <div class=\"form-input-container\">"
+ "                                <input id=\"appSettingParallelParsing\""
+ "                                       class=\"form-checkbox-switch form-item\" type=\"checkbox\""
+ "                                       name=\"appSettingDownload\"/ "+parallelProcessing+">"
+ "                                <label class=\"form-input-label-inline\" for=\"appSettingParallelParsing\">"
+ "                                    <span class=\"text\">Status</span>"
+ "                                </label>"
+ "                            </div>"
+ "                        </div>"
+ "                    </div>"
+ "                </div>"
+ "            </div>"
+ "        </td>"
+ "    </tr>"
+ "    <tr>"
+ "        <td class=\"heading\">"
+ "            <div class=\"cell-content\">"
+ "                <p>"
+ "                   Only troubleshooting Report"
+ "                    <span class=\"info-tooltip\">"
+ "                    <span class=\"tooltip-marker large tooltip-trigger\""
+ "                          aria-describedby=\"tooltip\"></span>"
+ "                    <span class=\"tooltip\" role=\"tooltip\"> " + HelpTextAppSettings.ONLY_TROUBLE_SHOOT.getHelpText()
+ "                   </span>"
+ "                </span>"
+ "                </p>"
+ "            </div>"
+ "        </td>"
+ "        <td>"
+ "            <div class=\"cell-content\">"
+ "                <div class=\"form form-status\">"
+ "                    <div class=\"form-line\">"
+ "                        <div class=\"form-element\">"
+ "                            <div class=\"form-input-container\">"
+ "                                <input id=\"appSettingonlyTroubleShoot\""
+ "                                       class=\"form-checkbox-switch form-item\" type=\"checkbox\""
+ "                                       name=\"appSettingDownload\"/ "+onlyTroubleShoot+">"
+ "                                <label class=\"form-input-label-inline\" for=\"appSettingonlyTroubleShoot\">"
+ "                                    <span class=\"text\">Status</span>"
+ "                                </label>"
+ "                            </div>"
+ "                        </div>"
+ "                    </div>"
+ "                </div>"
+ "            </div>"
+ "        </td>"
+ "    </tr>"
+ "    <tr>"
+ "        <td class=\"heading\">"
+ "            <div class=\"cell-content\">"
+ "                <p>"
+ "                   Performance Report in Heap"
+ "                   <span class=\"info-tooltip\">"
+ "                    <span class=\"tooltip-marker large tooltip-trigger\""
+ "                          aria-describedby=\"tooltip\"></span>"
+ "                    <span class=\"tooltip\" role=\"tooltip\"> " + HelpTextAppSettings.ONLY_PERFORMANCE_REPORT.getHelpText()
+ "                   </span>"
+ "                </span>"
+ "                </p>"
+ "            </div>"
+ "        </td>"
+ "        <td>"
+ "            <div class=\"cell-content\">"
+ "                <div class=\"form form-status\">"
+ "                    <div class=\"form-line\">"
+ "                        <div class=\"form-element\">"
+ "                            <div class=\"form-input-container\">"
+ "                                <input id=\"appSettingPerformanceReport\""
+ "                                       class=\"form-checkbox-switch form-item\" type=\"checkbox\""
+ "                                       name=\"appSettingDownload\"/ "+onlyPerformanceReport+">"
+ "                                <label class=\"form-input-label-inline\" for=\"appSettingPerformanceReport\">"
+ "                                    <span class=\"text\">Status</span>"
+ "                                </label>"
+ "                            </div>"
+ "                        </div>"
+ "                    </div>"
+ "                </div>"
+ "            </div>"
+ "        </td>"
+ "    </tr>"
+ "    <tr>"
+ "        <td class=\"heading\">"
+ "            <div class=\"cell-content\">"
+ "                <p>"
+ "                   Monitor Macro Metrics"
+ "                   <span class=\"info-tooltip\">"
+ "                    <span class=\"tooltip-marker large tooltip-trigger\""
+ "                          aria-describedby=\"tooltip\"></span>"
+ "                    <span class=\"tooltip\" role=\"tooltip\"> " + HelpTextAppSettings.MONITOR_MACRO_METRICS.getHelpText()
+ "                   </span>"
+ "                </span>"
+ "                </p>"
+ "            </div>"
+ "        </td>"
+ "        <td>"
+ "            <div class=\"cell-content\">"
+ "                <div class=\"form form-status\">"
+ "                    <div class=\"form-line\">"
+ "                        <div class=\"form-element\">"
+ "                            <div class=\"form-input-container\">"
+ "                                <input id=\"appSettingMacroMetrics\""
+ "                                       class=\"form-checkbox-switch form-item\" type=\"checkbox\""
+ "                                       name=\"appSettingDownload\"/ "+monitorMacroMetricsOnly+">"
+ "                                <label class=\"form-input-label-inline\" for=\"appSettingMacroMetrics\">"
+ "                                    <span class=\"text\">Status</span>"
+ "                                </label>"
+ "                            </div>"
+ "                        </div>"
+ "                    </div>"
+ "                </div>"
+ "            </div>"
+ "        </td>"
+ "    </tr>"
+ "    <tr>"
+ "        <td class=\"heading\">"
+ "            <div class=\"cell-content\">"
+ "                <p>"
+ "                    Delete report access "
+ "                    <span class=\"info-tooltip\">"
+ "                    <span class=\"tooltip-marker large tooltip-trigger\""
+ "                          aria-describedby=\"tooltip\"></span>"
+ "                    <span class=\"tooltip\" role=\"tooltip\" data-int=\"true\"> "
+ HelpTextAppSettings.DELETE_REPORT.getHelpText() + " "
+ "                   </span>"
+ "                </span>"
+ "                </p>"
+ "            </div>"
+ "        </td>"
+ "        <td>"
+ "            <div class=\"cell-content\">"
+ "                <div class=\"form form-status\">"
+ "                    <div class=\"form-line\">"
+ "                        <div class=\"form-element\">"
+ "                            <div class=\"form-input-container\">"
+ "                                <input id=\"appSettingDeleteAccess\""
+ "                                       class=\"form-checkbox-switch form-item\" type=\"checkbox\""
+ "                                       name=\"appSettingDeleteAccess\"/ " + deleteReportAccess + ">"
+ "                                <label class=\"form-input-label-inline\" for=\"appSettingDeleteAccess\">"
+ "                                    <span class=\"text\">Status</span>"
+ "                                </label>"
+ "                            </div>"
+ "                        </div>"
+ "                    </div>"
+ "                </div>"
+ "                <div class=\"form form-feature\">"
+ "                    <div class=\"form-line\">"
+ "                        <div class=\"form-element\">"
+ "                            <label class=\"form-input-label small\">"
+ "                                Who can delete the incident reports?"
+ "                            </label>"
+ "                            <div class=\"form-input-container\">"
+ "                                <input id=\"appSettingDeleteAccessAdmin\" name=\"appSettingDeleteAccess\""
+ "                                       class=\"form-checkbox medium form-item\" type=\"checkbox\"/ "+adminDeleteAccess+">"
+ "                                <label class=\"form-input-label-inline medium\""
+ "                                       for=\"appSettingDeleteAccessAdmin\">"
+ "                                    Admin"
+ "                                </label>"
+ "                            </div>"
+ "                            <div class=\"form-input-container\">"
+ "                                <input id=\"appSettingDeleteAccessMember\" name=\"appSettingDeleteAccess\""
+ "                                       class=\"form-checkbox medium form-item\" type=\"checkbox\"/ "+memberDeleteAccess+">"
+ "                                <label class=\"form-input-label-inline medium\""
+ "                                       for=\"appSettingDeleteAccessMember\">"
+ "                                    Member"
+ "                                </label>"
+ "                            </div>"
+ "                        </div>"
+ "                    </div>"
+ "                </div>"
+ "            </div>"

+ "                    <div class=\"form-btn-line\">"
+ "                        <button id=\"btn-settings-save\" "
+ "                                class=\"btn-app btn-app-large btn-fill-primary has-loader btn-full-width\">Save Changes</button>"
+ "                    </div>"

+ "        </td>"
+ "    </tr>"
+ "    </tbody>"
+ " </table>"
			);

		} catch (Exception e) {
			s_logger.error("Failed to build the app settings table,because of: " + ExceptionUtil.getDetails(e));
			return null;

		}
		return stringBuffer.toString();
	}

	/**
	 * Loads the organisation's YCAppsettings through a new YCAppSettingsDAO. It returns null both
	 * when no row exists and when anything fails, including a null org from CloudUtil.getOrg, so
	 * callers cannot tell the two apart; appSettings accepts null and renders defaults.
	 */
	public static YCAppsettings selectByOrgId(HttpServletRequest request) {
		try {
			YCAppsettings appSettings = new YCAppSettingsDAO().selectByOrgId(CloudUtil.getOrg(request).getOrgId());
			if (appSettings == null)
				return null;
			else
				return appSettings;
		}catch (Exception e){
			s_logger.error( "Failed to get the ycappsettings table data: " + ExceptionUtil.getDetails( e ) );
			return null;
		}
	}

	/**
	 * Renders per-app discard rules as one outer table. Each outer row wraps an inner table for
	 * one application: a header row with the app name, then one row per rule with its pattern,
	 * match-criteria label, and edit and delete actions. For each new app it asks selectByApp how
	 * many rules exist and closes the inner table once that many rule rows are written. This works
	 * only if selectByOrgApp returns each app's rules next to each other and in that number: for
	 * [A, A, B] with counts 2 and 1, A's table closes after the second A and B's after B. A
	 * failing rule is logged and skipped.
	 */
	public static String buildDiscardSettingsForApp(int orgId) {

		try {
			List<YCDiscardSettings> app_data_data = YCDiscardSettingsDAO.selectByOrgApp(orgId);

			// Size is checked before null, so a null list throws here and ends in the outer catch,
			// which returns the "no data" box at the end of the method.
			if(app_data_data.size() == 0 || app_data_data == null){
				return "<div class=\"box no-data\" data-empty-message=\"No Application settings added\"></div>";
			}

			StringBuilder sb = new StringBuilder();
			sb.append(
					" <div class=\"box no-border no-shadow\">"
					+ " <div class=\"table-wrapper\">"
					+ "<table id=\"table-discard-application\" class=\"table header-dark table-settings discard-table\" data-table-setting-type=\"discard\" data-table-setting-option=\"app\">"
					+ "<thead>"
					+ "<tr>"
					+ "<th class=\"heading\">Application</th>"
					+ "<th class=\"heading\">Issues</th>"
					+ "<th class=\"heading\">Actions</th>"
					+ "</tr>"
					+ "</thead>"
					+ " <tbody>"
			);

			// count numbers rule rows across all apps, for data-setting-id and the issue element
			// id; innerCount numbers the app header inputs; recordCount holds the rules left in
			// the current app's group; firstIteration is 0 while no group is open.
			int count = 0;
			int innerCount = 0;
			// Once a name is recorded here, a later rule with the same name gets no second header
			// row and is added to whatever group is open.
			Set<String> processedAppNames = new HashSet<>();
			int recordCount = 0;
			int firstIteration = 0;

			for(YCDiscardSettings app : app_data_data){

				try {
					String appName = app.getAppName();
					String appNameHtml = escapeHtml(appName);
					if (!processedAppNames.contains(appName)) {
						List<YCDiscardSettings> app_wise_data_for_count = YCDiscardSettingsDAO.selectByApp(orgId, appName);
						// The count is taken only when no group is open, so a new app name met
						// while a group is still open does not reset recordCount.
						if (firstIteration == 0) {
							recordCount = app_wise_data_for_count.size();
							firstIteration++;
						}
						processedAppNames.add(appName);
						sb.append("<tr>"
								+ "<td class=\"table-container\" colspan=\"3\">"

								+ "<table class=\"table-inner\">"

								+ "<tbody>"
								+ "<tr class=\"has-rowspan\">"

								+ "<td rowspan='0'>"
								+ "<div class=\"cell-heading\">Application</div>"
								+ "<div class=\"cell-content \">"
								+ "<div class=\"input-and-actions\">"
								+ "<input id=\"discardAppSettingInputApp" + innerCount + "" + "\" class=\"form-input form-input-small input-appname readonly-transparent input-autoexpand has-overflow-tooltip t-of-ellipsis\"  value=\"" + appNameHtml + "\" "
								+ "\" readonly=\"\" data-expand-property=\"width\">"
								+ "<span class=\"tooltip\" role=\"tooltip\">"+appNameHtml+"</span>"
								+ "</div>"
								+ "</div>"
								+ "</td>"

								+ "</tr>"
						);
						innerCount++;
					}
					// The escaped pattern serves both as visible text and as the delete button's
					// data-type value, so the button carries the same text the row shows.
					String matchPattern = escapeHtml(app.getMatchPattern());
					// The raw criteria is turned into a fixed label by getMatchCriteria and
					// escaped only where it goes into the data-match-criteria attribute.
					String matchCriteria = app.getMatchCriteria();
					String matchCriteriaPretty = getMatchCriteria(matchCriteria);
					String textareaId = "discardAppSettingInputIssue" + count;

					sb
							.append("<tr data-setting-id=" + count + " data-app-name=\"" + appNameHtml + "\" data-match-criteria=\"" + escapeHtml(matchCriteria) + "\">")

							.append("<td>")
							.append("<p class=\"cell-heading\">Issue</p>")
							.append("<div class=\"cell-content flex flex-d-col gap-10\">")
							.append("<p class=\"setting-text width-100 ta-left whitespace-pl\" id=" + textareaId + ">" + matchPattern + "</p>")
							.append("<p class=\"width-100 ta-left font-color-neutral-500\">Match : <span class=\"match-criteria font-bold\">"+ matchCriteriaPretty + "</span></p>")

							.append("</div>")
							.append("</td>")

							.append("<td>")
							.append("<div class=\"cell-heading\">Actions</div>")
							.append("<div class=\"cell-content\">")
							.append("<div class=\"input-and-actions\">")
							.append("<div class=\"actions narrow flex-jc-cen\">")
							.append("<a href=\"#modal-edit-discard-app\" class=\"btn-action btn-edit btn-icon btn-fill-primary\" rel=\"modal:open\"><span class=\"icon-container fill\"><svg width=\"16\" height=\"16\"><use xlink:href=\"assets/yc-images/svg-sprite.svg#svg-icon-edit\"></use></svg></span></a>")
							.append("<button class=\"btn-action btn-delete btn-icon btn-fill-red\" data-type=\"" + matchPattern + "\" data-message ='app-delete' data-setting=\"app\"><span class=\"icon-container fill\"><svg width=\"16\" height=\"16\"><use xlink:href=\"assets/yc-images/svg-sprite.svg#svg-icon-delete\"></use></svg></span></button>")
							.append("</div>")
							.append("</div>")
							.append("</div>")
							.append("</td>")

							.append("</tr>");

					count++;

					// Pre-decrement closes the group on the rule that brings recordCount to 0:
					// with two rules it goes from 2 to 1, then from 1 to 0. Resetting
					// firstIteration lets the next app read its own count.
					if(--recordCount == 0){
						sb.append("</tbody></table></td></tr>");
						firstIteration = 0;
					}

				}catch (Exception e){
					s_logger.error("Failed to build the buildDiscardSettingsForApp() "+ExceptionUtil.getBriefDetails(e));
				}
			}

			// Closes the outer tbody and table and the two wrapper divs opened before the loop.
			sb.append("</tbody></table></div></div>");
			return sb.toString();

		}catch (Exception e){
			s_logger.error("Failed to build the discard settings app table "+ExceptionUtil.getBriefDetails(e));
		}
		return "<div class=\"box no-data\" data-empty-message=\"No Application Settings added\">";
	}


	/**
	 * Same grouped layout and counting as buildDiscardSettingsForApp, built from log-error rules.
	 * Each rule row also carries an occurrence count and a time window, written into data
	 * attributes and into the frequency line from frequencyShows. The grouping again depends on
	 * selectByOrgApp returning each app's rules together and in the number selectByApp reports. An
	 * empty list returns a "no data" box, a failing rule is logged and skipped, and other failures
	 * return the box at the end.
	 */
	public static String buildLogErrorSettingsForApp(int orgId) {

		try {
			List<YcLogErrorSettings> appLogErrorSettings = YcLogErrorSettingsDAO.selectByOrgApp(orgId);

			// As in the discard builder, a null list throws at size() and is handled by the outer
			// catch.
			if(appLogErrorSettings.size() == 0 || appLogErrorSettings == null){
				return "<div class=\"box no-data\" data-empty-message=\"No Application settings added\"></div>";
			}

			StringBuilder sb = new StringBuilder();
			sb.append(
					" <div class=\"box no-border no-shadow\">"
					+ " <div class=\"table-wrapper\">"
					+ "<table id=\"table-log-error-application\" class=\"table header-dark table-settings log-error-table\" data-table-setting-type=\"log-error\" data-table-setting-option=\"app\">"
					+ "<thead>"
					+ "<tr>"
					+ "<th class=\"heading\">Application</th>"
					+ "<th class=\"heading\">Issues</th>"
					+ "<th class=\"heading\">Actions</th>"
					+ "</tr>"
					+ "</thead>"
					+ " <tbody>"
			);

			int count = 0;
			int innerCount = 0;
			Set<String> processedAppNames = new HashSet<>();
			int recordCount = 0;
			int firstIteration = 0;

			for(YcLogErrorSettings app : appLogErrorSettings){

				try {
					String appName = app.getAppName();
					String appNameHtml = escapeHtml(appName);
					if (!processedAppNames.contains(appName)) {
						List<YcLogErrorSettings> app_wise_data_for_count = YcLogErrorSettingsDAO.selectByApp(orgId, appName);
						if (firstIteration == 0) {
							recordCount = app_wise_data_for_count.size();
							firstIteration++;
						}
						processedAppNames.add(appName);
						sb.append("<tr>"
								+ "<td class=\"table-container\" colspan=\"3\">"

								+ "<table class=\"table-inner\">"

								+ "<tbody>"
								+ "<tr class=\"has-rowspan\">"

								+ "<td rowspan='0'>"
								+ "<div class=\"cell-heading\">Application</div>"
								+ "<div class=\"cell-content \">"
								+ "<div class=\"input-and-actions\">"
								+ "<input id=\"logErrorAppSettingInputApp" + innerCount + "" + "\" class=\"form-input form-input-small input-appname readonly-transparent input-autoexpand has-overflow-tooltip t-of-ellipsis\" value=\"" + appNameHtml + "\" "
								+ "\" readonly=\"\" data-expand-property=\"width\">"
								+ "<span class=\"tooltip\" role=\"tooltip\">"+appNameHtml+"</span>"
								+ "</div>"
								+ "</div>"
								+ "</td>"

								+ "</tr>");
						innerCount++;
					}
					String issueOfapp = escapeHtml(app.getMatchPattern());
					String matchCriteria = app.getMatchCriteria();
					String matchCriteriaPretty = getMatchCriteria(matchCriteria);
					String textareaId = "logErrorAppSettingInputIssue" + count ;

					// A window rejected by StringUtil.isValid defaults to "0min", which
					// frequencyShows treats as having no frequency.
					String timeWindow = StringUtil.isValid(app.getTimeWindow())? app.getTimeWindow() : "0min";
					// The check is made on the string form of the count. A count of 0 leaves the
					// row without a frequency line.
					int frequencyCount = StringUtil.isValid(String.valueOf(app.getCount()))? app.getCount() : 0;

					// split("min")[0] keeps the number before "min", so "15min" is written as
					// data-error-occurrence-time 15.
					sb
							.append("<tr data-setting-id=" + count + " data-app-name=\"" + appNameHtml + "\" data-match-criteria=\"" + escapeHtml(matchCriteria) + "\" data-error-occurrence-count=\"" + frequencyCount + "\" data-error-occurrence-time=\"" +escapeHtml(timeWindow.split("min")[0])+ "\">")

							.append("<td>")
							.append("<p class=\"cell-heading\">Issue</p>")
							.append("<div class=\"cell-content flex flex-d-col gap-10\">")
							.append("<p class=\"setting-text width-100 ta-left whitespace-pl\" id=" + textareaId + ">" + issueOfapp + "</p>")
							.append("<div class=\"width-100 ta-left flex gap-col-18 gap-row-10 flex-wr flex-d-col-m\">")
							.append("<p class=\"font-color-neutral-500\">Match : <span class=\"match-criteria font-bold\">" + matchCriteriaPretty + "</span></p>")
							.append(frequencyShows(timeWindow,frequencyCount))
							.append("</div>")
							.append("</div>")
							.append("</td>")

							.append("<td>")
							.append("<div class=\"cell-heading\">Actions</div>")
							.append("<div class=\"cell-content\">")
							.append("<div class=\"input-and-actions\">")
							.append("<div class=\"actions narrow flex-jc-cen\">")
							.append("<a href=\"#modal-edit-log-error-app\" class=\"btn-action btn-edit btn-icon btn-fill-primary\" rel=\"modal:open\"><span class=\"icon-container fill\"><svg width=\"16\" height=\"16\"><use xlink:href=\"assets/yc-images/svg-sprite.svg#svg-icon-edit\"></use></svg></span></a>")
							.append("<button class=\"btn-action btn-delete btn-icon btn-fill-red\" data-type=\"" + issueOfapp + "\" data-message ='app-delete' data-setting=\"app\"><span class=\"icon-container fill\"><svg width=\"16\" height=\"16\"><use xlink:href=\"assets/yc-images/svg-sprite.svg#svg-icon-delete\"></use></svg></span></button>")
							.append("</div>")
							.append("</div>")
							.append("</div>")
							.append("</td>")

							.append("</tr>");

					count++;

					if(--recordCount == 0){
						sb.append("</tbody></table></td></tr>");
						firstIteration = 0;
					}

				}catch (Exception e){
					s_logger.error("Failed to build the buildLogErrorSettingsForApp() "+ExceptionUtil.getBriefDetails(e));
				}

			}

			sb.append("</tbody></table></div></div>");
			return sb.toString();

		}catch (Exception e){
			s_logger.error("Failed to build the log error settings app table "+ExceptionUtil.getBriefDetails(e));
		}
		return "<div class=\"box no-data\" data-empty-message=\"No Application Settings added\">";
	}



	/**
	 * Renders the organisation's global discard rules as one flat table, one row per rule, with
	 * its pattern, match-criteria label, and edit and delete actions. count numbers the rows for
	 * data-setting-id and the issue element id. An empty list gives a "no data" box and a failing
	 * rule is logged and skipped. Other failures, including a null list reaching size(), return
	 * the box at the end.
	 */
	public static String buildDiscardSettingsGlobalTable(int orgId) {

		try {
			List<YCDiscardSettings> global = YCDiscardSettingsDAO.selectByOrgAll(orgId);

			if(global.size() == 0 || global == null){
				return "<div class=\"box no-data\" data-empty-message=\"No Global settings added\"></div>";
			}
			StringBuilder sb = new StringBuilder();
			sb.append("<div class=\"box no-border no-shadow\" id=\"box-discard-global-settings\">")
					.append("<div class=\"table-wrapper\">")
					.append("<table id=\"table-discard-global\" class=\"table header-dark table-settings discard-table\" data-table-setting-type=\"discard\" data-table-setting-option=\"global\">")
					.append("<thead><tr>")
					.append("<th class=\"heading\">Issues</th>")
					.append("<th class=\"heading\">Actions</th>")
					.append("</tr></thead><tbody>");

			int count = 0;
			for (YCDiscardSettings setting : global){
				try {
					String issueOfapp = escapeHtml(setting.getMatchPattern());
					String	matchCriteria = setting.getMatchCriteria();
					String matchCriteriaPretty = getMatchCriteria(matchCriteria);
					// The id is written unquoted, as in discardGlobalSettingInput0, which HTML
					// accepts because the value contains no spaces or quotes.
					String textareaId = "discardGlobalSettingInput" + count;

					sb.append("<tr data-setting-id=" + count + " data-match-criteria=\"" + escapeHtml(matchCriteria) + "\">")

							.append("<td>")
							.append("<div class=\"cell-heading\">Issue</div>")
							.append("<div class=\"cell-content flex flex-d-col gap-10\">")
							.append("<p class=\"setting-text width-100 ta-left whitespace-pl\" id=" + textareaId + ">" + issueOfapp + "</p>")
							.append("<p class=\"width-100 ta-left font-color-neutral-500\">Match : <span class=\"match-criteria font-bold\">"+ matchCriteriaPretty +"</span></p>")
							.append("</div>")
							.append("</td>")

							.append("<td>")
							.append("<div class=\"cell-heading\">Actions</div>")
							.append("<div class=\"cell-content\">")
							.append("<div class=\"input-and-actions\">")
							.append("<div class=\"actions narrow flex-jc-cen\">")
							.append("<a href=\"#modal-edit-discard-global\" class=\"btn-action btn-edit btn-icon btn-fill-primary\" rel=\"modal:open\"><span class=\"icon-container fill\"><svg width=\"16\" height=\"16\"><use xlink:href=\"assets/yc-images/svg-sprite.svg#svg-icon-edit\"></use></svg></span></a>")
							.append("<button class=\"btn-action btn-delete btn-icon btn-fill-red\" data-type=\"" + issueOfapp + "\" data-message = 'global-delete' data-setting=\"global\"><span class=\"icon-container fill\"><svg width=\"16\" height=\"16\"><use xlink:href=\"assets/yc-images/svg-sprite.svg#svg-icon-delete\"></use></svg></span></button>")
							.append("</div>")
							.append("</div>")
							.append("</div>")
							.append("</td>")

							.append("</tr>");
					count++;
				}catch (Exception e){
					s_logger.error("Failed to add into the table buildDiscardSettingsGlobalTable() "+ExceptionUtil.getBriefDetails(e));
				}
			}
			sb.append("</tbody></table></div></div>");
			return sb.toString();

		}catch (Exception e){
			s_logger.error("Failed to build the discard settings global table "+ExceptionUtil.getBriefDetails(e));
		}

		return "<div class=\"box no-data\" data-empty-message=\"No Global settings added\">";
	}

	/**
	 * Same flat layout as buildDiscardSettingsGlobalTable, for global log-error rules from
	 * selectByOrgGlobal. It adds the occurrence count and time window as data attributes and a
	 * frequency line from frequencyShows.
	 */
	public static String buildLogErrorSettingsGlobalTable(int orgId) {

		try {
			List<YcLogErrorSettings> global = YcLogErrorSettingsDAO.selectByOrgGlobal(orgId);

			if(global.size() == 0 || global == null){
				return "<div class=\"box no-data\" data-empty-message=\"No Global settings added\"></div>";
			}
			StringBuilder sb = new StringBuilder();
			sb.append("<div class=\"box no-border no-shadow\" id=\"box-log-error-global-settings\">")
					.append("<div class=\"table-wrapper\">")
					.append("<table id=\"table-log-error-global\" class=\"table header-dark table-settings log-error-table\" data-table-setting-type=\"log-error\" data-table-setting-option=\"global\">")
					.append("<thead><tr>")
					.append("<th class=\"heading\">Issues</th>")
					.append("<th class=\"heading\">Actions</th>")
					.append("</tr></thead><tbody>");

			int count = 0;

			for (YcLogErrorSettings setting : global){
				try {
					String issueOfapp = escapeHtml(setting.getMatchPattern());
					String	matchCriteria = setting.getMatchCriteria();
					String matchCriteriaPretty = getMatchCriteria(matchCriteria);
					String textareaId = "logErrorGlobalSettingInput" + count;

					// As in the per-app builder, a rejected window becomes "0min" so
					// frequencyShows omits the frequency line.
					String timeWindow = StringUtil.isValid( setting.getTimeWindow() )?setting.getTimeWindow() : "0min";
					int frequencyCount = StringUtil.isValid(String.valueOf(setting.getCount()))? setting.getCount() : 0;

					// The time attribute keeps only the part before "min", so "30min" is written
					// as 30.
					sb.append("<tr data-setting-id="+ count +" data-match-criteria=\"" + escapeHtml(matchCriteria) + "\" data-error-occurrence-count=\"" + frequencyCount + "\" data-error-occurrence-time=\"" +escapeHtml(timeWindow.split("min")[0]) + "\">")

							.append("<td>")
							.append("<div class=\"cell-heading\">Issue</div>")
							.append("<div class=\"cell-content flex flex-d-col gap-10\">")
							.append("<p class=\"setting-text width-100 ta-left whitespace-pl\" id=" + textareaId + ">" + issueOfapp + "</p>")
							.append("<div class=\"width-100 ta-left flex gap-col-18 gap-row-10 flex-wr flex-d-col-m\">")
							.append("<p class=\"font-color-neutral-500\">Match : <span class=\"match-criteria font-bold\">" + matchCriteriaPretty + "</span></p>")
							.append(frequencyShows(timeWindow,frequencyCount))
							.append("</div>")
							.append("</div>")
							.append("</td>")

							.append("<td>")
							.append("<div class=\"cell-heading\">Actions</div>")
							.append("<div class=\"cell-content\">")
							.append("<div class=\"input-and-actions\">")
							.append("<div class=\"actions narrow flex-jc-cen\">")
							.append("<a href=\"#modal-edit-log-error-global\" class=\"btn-action btn-edit btn-icon btn-fill-primary\" rel=\"modal:open\"><span class=\"icon-container fill\"><svg width=\"16\" height=\"16\"><use xlink:href=\"assets/yc-images/svg-sprite.svg#svg-icon-edit\"></use></svg></span></a>")
							.append("<button class=\"btn-action btn-delete btn-icon btn-fill-red\" data-type=\"" + issueOfapp + "\" data-message = 'global-delete' data-setting=\"global\"><span class=\"icon-container fill\"><svg width=\"16\" height=\"16\"><use xlink:href=\"assets/yc-images/svg-sprite.svg#svg-icon-delete\"></use></svg></span></button>")
							.append("</div>")
							.append("</div>")
							.append("</div>")
							.append("</td>")

							.append("</tr>");
					count++;
				}catch (Exception e){
					s_logger.error("Failed to add into the table buildLogErrorSettingsGlobalTable() "+ExceptionUtil.getBriefDetails(e));
				}
				
			}
			sb.append("</tbody></table></div></div>");
			return sb.toString();

		}catch (Exception e){
			s_logger.error("Failed to build the log error settings global table "+ExceptionUtil.getBriefDetails(e));
		}

		return "<div class=\"box no-data\" data-empty-message=\"No Global settings added\">";
	}

	/**
	 * Returns "" when the window is a valid "0min" or the count is 0; the condition reduces to
	 * (valid window equal to "0min") or count 0. Otherwise it prints the count and the number
	 * before "min", so ("15min", 3) gives "3 occurrences in every 15 minutes". A null window with
	 * a non-zero count reaches split and throws. The callers here substitute "0min" for any window
	 * StringUtil.isValid rejects.
	 */
	public static String frequencyShows(String timeWindow, int frequnecyCount){

		if(StringUtil.isValid( timeWindow) && (timeWindow.equals("0min") && frequnecyCount == 0 || timeWindow.equals("0min")) || frequnecyCount == 0){
			return "";
		}

		return "<p class=\"font-color-neutral-500\">Frequency : <span class=\"match-criteria font-bold\"> " + frequnecyCount + " occurrences in every "+escapeHtml(timeWindow.split("min")[0])+" minutes</span></p>";

	}

	/**
	 * Maps the stored criteria codes CASE_SENSITIVE, WHOLE_WORD, NONE and REGEX to labels. Any
	 * other value gives "Normal", and so does null: switching on a null String throws
	 * NullPointerException, which is logged before the method falls through to the default.
	 */
	public static String getMatchCriteria(String matchCriteria) {

		try {
			switch (matchCriteria) {
				case "CASE_SENSITIVE":
					return "Case Sensitive";
				case "WHOLE_WORD":
					return "Whole Word";
				case "NONE":
					return "Normal";
				case "REGEX":
					return "Regular Expression";
			}
		}catch (Exception e){
			s_logger.error("Failed to get the MatchCriteria"+ExceptionUtil.getBriefDetails(e));
		}
		// default value
		return "Normal";
	}

	/**
	 * Escapes &, <, >, " and ', so the value can sit in element text or in a single- or
	 * double-quoted attribute without ending it. For example, a"b<c becomes a&quot;b&lt;c. A null
	 * input returns null, which string concatenation then renders as "null".
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		// Capacity starts at the input length; entities make the output longer, and the builder
		// grows as needed.
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}
