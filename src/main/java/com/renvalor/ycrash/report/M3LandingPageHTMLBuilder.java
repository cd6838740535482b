/*
 * Builds the HTML fragments and chart scripts for an application-metrics landing page and for
 * paged per-JVM metric views. It also turns raw metric rows fetched through M3MetricsReader into
 * averaged series for those charts. Rows arrive as strings of the form
 * "key=NAME:value;NAME:value". They are filtered to a time window and grouped by the part before
 * "=" in avgThroughPutApp, avgCPUApp or avgRTMetrics. The averages then become JSON through
 * M3MetricsReader or buildRTJSONArray. Every member is static, so no state is shared between
 * calls. The element ids written into the HTML must match the chart target ids passed to buildJS
 * and the buildDynamicJS variants. Most methods catch exceptions, log them, and return partial
 * HTML, an empty collection or null.
 */
package com.renvalor.ycrash.report;

import com.renvalor.common.entity.OSType;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.entity.Org;
import com.renvalor.framework.tz.TimeNormalizer;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.BundleUploadServlet;
import com.renvalor.ycrash.api.m3.M3MetricsReader;
import com.renvalor.ycrash.entity.accesslog.analysis.TransactionsTableRow;
import com.renvalor.ycrash.entity.m3.M3ReportResponse;
import com.renvalor.ycrash.entity.m3.TopMetrics;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.ui.M3ActionsServlet;
import com.renvalor.ycrash.ui.helptext.HelpTextM3;

import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static builders; nothing needs creating or initialising before any method is
 * called.
 */
public class M3LandingPageHTMLBuilder {
	
	private static final Logger s_logger = LogManager.getLogger(M3LandingPageHTMLBuilder.class);
	/**
	 * Chart date-label pattern strings; getDateFormat returns one of them depending on how many
	 * hours the chart spans.
	 */
	public static final String MMM_D_HH_MM_TT = "MMM D, hh:mm tt";
	public static final String MMM_D_YYYY = "MMM D YYYY";
	public static final String HH_mm_ss = "HH:mm:ss";
	public static final String HH_mm = "HH:mm";
	public static final String MMM_D_HH_mm = "MMM D HH:mm";
	public static final String DAY_D_HH_mm = "day D' HH:mm";
	public static final String MMM_D = "MMM D";
	
	/**
	 * Emits one heading plus three chart boxes (response time, memory, CPU) for each application
	 * name. Each box holds an empty chart wrapper whose id is derived from the name, followed by
	 * the script from buildJS that targets that id. On any exception the HTML built so far is
	 * returned rather than nothing.
	 */
	public static String buildM3AppHTMLWidgets(List <String> apps){
		StringBuilder builder = new StringBuilder();
		try{
			// A null or empty list yields a single "Not Reported!" placeholder box with a link to
			// the agent setup page, and no chart scripts.
			if(apps == null || apps.isEmpty()){
				return builder.append("<div class=\"box box-no-data\">")
								 .append("<img class=\"no-data-img\" src=\"assets/yc-images/widget-no-data.svg\" alt=\"No Problems\"/>")
								 .append("<h3 class=\"no-data-heading\">Not Reported!</h3>")
								 .append("<p class=\"no-data-text\">No data found in reports. <a href=\"yc-agent-setup.jsp\" target=\"_blank\" " +
												"class=\"hyperlink font-underline font-semibold\">Click here to configure</a></p>")
								 .append("</div>").toString();
			}
			// Numbers the JavaScript chart variables per application: the first app gets chartRT0,
			// chartMem0 and chartCPU0, the second gets chartRT1 and so on. The counter also
			// detects the last app so the final row can be closed.
			int count = 0;
			// Opens the first row; every heading written in the loop closes the row open before it
			// and then starts a new one.
			builder.append("<div class=\"row\"><div class=\"boxes-container grid grid-12\">");
			for(String app:apps){
				// The raw name is HTML-escaped once and reused in every id and the visible
				// heading, while buildJS escapes the raw name for JavaScript on its own.
				String appHtml = escapeHtml(app);
				// The onclick argument sits inside a JavaScript string that is itself inside an
				// HTML attribute. It is therefore escaped for JavaScript first and for HTML
				// second, because the browser decodes the attribute before running the script.
				builder.append("<div class=\"box-wrapper grid-d-12\"><h3 class=\"wrapper-heading\" id='" + appHtml + "_heading'>" + appHtml + 
				"<a onclick=\"openM3AppPage('"+escapeHtml(escapeJs(app))+"')\" class=\"appName hyperlink\"> (see all metrics)</a>" +
			"</h3></div></div></div>").append("<div class=\"row\"><div class=\"boxes-container grid grid-12\">")
				.append(" <div class=\"box box-chart box-chart-type2 grid-d-4 grid-t-6 grid-m-12 loading\" data-empty-message=\"No Data Found\">")
			.append("<header class=\"box-header\">").append("<h3 class=\"box-heading\">Response Time (ms) " +
			 "  <span class=\"info-tooltip\">\n"+
			"       <span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>\n"+
			"       <span class=\"tooltip\" role=\"tooltip\" data-int=\"true\" data-p=\"bottom-end\" data-o-s=\"22\" data-o-d=\"9\">\n"+
			"       Real-time Response Time utilization of the application over time\n"+
			"       </span>\n"+
			"   </span>").append("</h3>").append("</header>")
			.append("<div class=\"section-loader fill-space\" id=\""+ appHtml +"loader2\"></div>")
			.append("<input type='hidden' id='"+ appHtml +"-timezone2'>")
       .append("<div class=\"chart-container chart-container-line\">")
    		   .append("<div class=\"chart-wrapper\" id=\""+ appHtml +"2\">")
    		   .append("</div>")
    		   .append("</div>")
    		   .append("</div>");
			// Response-time chart: the wrapper id is the name plus "2", which matches the app+"2"
			// target passed to buildJS. Its loader and hidden timezone input use the "loader2" and
			// "-timezone2" suffixes.
			builder.append("<script>").append(buildJS(app+"2", "RT"+count)).append("</script>");
			
			// Memory chart: the wrapper id is the bare name, and the loader and timezone input use
			// the "loader" and "-timezone" suffixes.
			builder.append("<div class=\"box box-chart box-chart-type2 grid-d-4 grid-t-6 grid-m-12 loading\" data-empty-message=\"No Data Found\">")
			.append("<header class=\"box-header\">").append("<h3 class=\"box-heading\">Memory (%) " +
			"  <span class=\"info-tooltip\">\n"+
			"       <span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>\n"+
			"       <span class=\"tooltip\" role=\"tooltip\" data-int=\"true\" data-p=\"bottom-end\" data-o-s=\"22\" data-o-d=\"9\">\n"+
			"       Real-time Memory utilization of the application over time\n"+
			"       </span>\n"+
			"   </span>").append("</h3>").append("</header>")
			.append("<div class=\"section-loader fill-space\" id=\""+ appHtml +"loader\"></div>")
			.append("<input type='hidden' id='"+ appHtml +"-timezone'>")
            .append("<div class=\"chart-container chart-container-line\">")
            	   .append("<div class=\"chart-wrapper\" id=\""+ appHtml +"\">")
            	   .append("</div>")
            	   .append("</div>")
            	   .append("</div>")
			.append("<script>").append(buildJS(app, "Mem"+count)).append("</script>");
		
			
			// CPU chart: app+'1' appends the character to the String, giving the same "name1" id
			// that the wrapper div uses.
			builder.append("<div class=\"box box-chart box-chart-type2 grid-d-4 grid-t-6 grid-m-12 loading\" data-empty-message=\"No Data Found\">")
			.append("<header class=\"box-header\">").append("<h3 class=\"box-heading\">CPU (%) " +
			 "  <span class=\"info-tooltip\">\n"+
			"       <span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>\n"+
			"       <span class=\"tooltip\" role=\"tooltip\" data-int=\"true\" data-p=\"bottom-end\" data-o-s=\"22\" data-o-d=\"9\">\n"+
			"       Real-time CPU utilization of the application over time\n"+
			"       </span>\n"+
			"   </span>").append("</h3>").append("</header>")
			.append("<div class=\"section-loader fill-space\" id=\""+ appHtml +"loader1\"></div>")
			.append("<input type='hidden' id='"+ appHtml +"-timezone-1'>")
            .append("<div class=\"chart-container chart-container-line\">")
         	   .append("<div class=\"chart-wrapper\" id=\""+ appHtml +"1\">")
         	   .append("</div>")
         	   .append("</div>")
         	   .append("</div>")
			.append("<script>").append(buildJS(app+'1', "CPU"+count)).append("</script>");
			// Incremented only after all three boxes are written. For a two-app list the closing
			// tags are appended when count reaches 2.
			count++;
			if(apps.size() == count){
				// Closes the row opened for the last application's charts; earlier rows are closed
				// by the next app's heading.
				builder.append("</div></div>");
			}
		}
		} catch(Exception e){
			// Logs and falls through, so callers may receive truncated markup with unbalanced
			// tags.
			s_logger.error("Failed to build Application HTML divs: " + ExceptionUtil.getDetails(e));
		}
		return builder.toString();
	}
	
	/**
	 * Looks up per-application metric data for the current day, taking the date part of
	 * BundleUploadServlet.getTimeStamp() as both range ends. Returns an empty map if anything
	 * fails.
	 */
	public static Map<String,List<String>> getFilePathByApps(Org org) {
		Map<String,List<String>> tpFilepathsByApps = new HashMap();
		try{
		String startDate = BundleUploadServlet.getTimeStamp();
		// The timestamp is split on "T" and only the part before it is used, so start and end both
		// name the same day.
		String[] startDateTime = startDate.split("T");
		  tpFilepathsByApps = M3MetricsReader.getThroughPutByApp(org, startDateTime[0], startDateTime[0]);
		  M3MetricsReader.getThroughPutByAppNew(org, startDateTime[0], startDateTime[0]);
		} catch(Exception e){
			s_logger.error("Failed to build Application JSON map: " + ExceptionUtil.getDetails(e));
		}
		return tpFilepathsByApps;
	}
	
	/**
	 * Same single-day lookup as getFilePathByApps, but the day comes from the caller's timestamp
	 * and the result holds TopMetrics per application. A timestamp without "T" still works,
	 * because split then returns the whole string as element 0.
	 */
	public static Map<String,List<TopMetrics>> getFilePathByApps1(Org org,String timestamp) {
		Map<String,List<TopMetrics>> topMap = new HashMap();
		try{
			
		String startDate = timestamp;
		String[] startDateTime = startDate.split("T");
		 topMap = M3MetricsReader.getThroughPutByAppNew(org, startDateTime[0], startDateTime[0]);
			
		} catch(Exception e){
			s_logger.error("Failed to build Application JSON map: " + ExceptionUtil.getDetails(e));
		}
		return topMap;
	}
	
	/**
	 * Asks M3MetricsReader for the distinct applications seen in the last 72 hours, measured back
	 * from now in the caller's timezone. Both window ends are sent as UTC wall-clock strings.
	 */
	public static List<String> getActiveAppsWithin72Hours(String org, String timezone) {

		try {
			s_logger.info("what is timezone in getActiveAppsWithin72Hours()-> " + timezone);
			// ZoneId.of throws for an unknown or malformed zone id, which lands in the catch block
			// and makes the method return null.
			ZoneId localZoneId = ZoneId.of(timezone);

			// Get the current time in local timezone
			ZonedDateTime endTimeLocal = ZonedDateTime.now(localZoneId);

			// Calculate start time based on endTime and time unit (72 hours)
			ZonedDateTime startTimeLocal = endTimeLocal.minusHours(72);

			// Convert start and end times to UTC timezone
			ZonedDateTime endTimeUTC = endTimeLocal.withZoneSameInstant(ZoneId.of("UTC"));
			ZonedDateTime startTimeUTC = startTimeLocal.withZoneSameInstant(ZoneId.of("UTC"));

			// The pattern has no offset field, so the strings carry UTC wall-clock time with no
			// zone marker.
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
			s_logger.info("startTimeUTC->" + startTimeUTC.toString());
			String st = startTimeUTC.format(formatter);
			String et = endTimeUTC.format(formatter);
			s_logger.info("after format ->" + st);
			st = st.replace("Z", "");
			et = et.replace("Z", "");

			// The window is exactly 72 hours of instants. Converting both ends to UTC keeps that
			// length even across a daylight-saving change in the local zone.
			List<String> uniqueAppsWithin72Hours = M3MetricsReader.getUniqueAppsWithin72Hours(org, st, et);

			return uniqueAppsWithin72Hours;
		} catch (Exception e) {
			// In case of an exception, log the error and return null
			s_logger.error("Failed to active apps within 72 hours: " + ExceptionUtil.getDetails(e));
			// Failure returns null rather than an empty list, so callers must tell "no apps" apart
			// from "lookup failed".
			return null;
		}
	}
	
	/**
	 * Builds a throughput JSON array from a comma-separated list of stored file paths, averaging
	 * only the last 30 minutes of each metric set. Returns null on any failure.
	 */
	public static JSONArray buildAppsJSON(Org org,String tpFilepathsByApps,List <String>  timezoneID,Boolean isLandingPage ) {
		try{
			StoreMan storeMan = new StoreMan(org);
			// Accepts the path list in JSON array text form, such as ["a","b"]. Brackets and
			// quotes are stripped before splitting on commas, so paths must not contain commas,
			// brackets or double quotes.
			tpFilepathsByApps = tpFilepathsByApps.replaceAll("\\[", "").replaceAll("\\]","").replace("\"", "");
			List<String> tpFilePaths = Arrays.asList(tpFilepathsByApps.split(","));
			List<Map<String, List<String>>> tpMetrics = M3MetricsReader.buildMetrics(storeMan, tpFilePaths);
            List<List<String>> allFilteredTP = new ArrayList();
			for(Map<String, List<String>> tpMetric: tpMetrics){
					// getStartDate appends every timezone id it finds to the caller's timezoneID
					// list. From the second iteration on, the first id already in the list decides
					// the start date.
					String startDate = getStartDate(tpMetric, timezoneID);
					String[] startDateTime = startDate.split("T");
					// The time part uses dashes, for example "14-05-30". It is turned into
					// "14:05:30" so LocalTime can parse it, moved back 30 minutes to 13:35:30, and
					// rewritten with dashes to form the window start.
					LocalTime thirtyMinTime = LocalTime.parse(startDateTime[1].replace("-", ":")).minusMinutes(30);
					List<String> filteredMetrics = M3MetricsReader.filterMetrics(tpMetric, startDateTime[0] + "T"+ thirtyMinTime.toString().replace(":","-") , startDate);
					if(filteredMetrics != null && filteredMetrics.size()!=0) {
					allFilteredTP.add(filteredMetrics);
					}
			}
			
			// isLandingPage chooses which metric tokens are averaged: MEM: values when true, TP:
			// values when false.
			List<String> averageThroughPut =avgThroughPutApp(allFilteredTP,isLandingPage);
			// The OS type handed to buildJSONArray is the first filtered entry of the first metric
			// set. When nothing survived filtering it falls back to LINUX.
			return M3MetricsReader.buildJSONArray(averageThroughPut, allFilteredTP.isEmpty() ? OSType.LINUX.name() :  allFilteredTP.get(0).get(0));
		} catch(Exception e){
			s_logger.error("Failed to build Application JSON map: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
	
	/**
	 * Produces a three-slot JSON array for one application: averaged series at index 0, CPU series
	 * at index 1 and response time at index 2. Slots 1 and 2 are filled only when their series is
	 * non-empty.
	 */
	public static JSONArray buildAppsJSONNew(String org, List<String> timezoneID, boolean status, String appName,String timestamp,String tz) {
		
		
		// Both metric fetches are scoped by org, appName, timestamp and tz; no window filtering
		// happens here.
		List<Map<String,List<String>>> tpMetrics = M3MetricsReader.buildTopMetricsByTimezone(org,appName,timestamp,tz);
		Map<String,List<Float>> rtMetrics = M3MetricsReader.buildRTMetricsByTimezone(org,appName,timestamp,tz);
        List<List<String>> allFilteredTP = new ArrayList();
        String osType = null;
			for(Map<String, List<String>> tpMetric: tpMetrics){
				for(Map.Entry<String, List<String>> entry: tpMetric.entrySet()) {
					List<String> list = entry.getValue();
						
						for(int i = 0;i < list.size();i++) {
							
							String timeAndTopMetrics  = list.get(i);
							// Each row is comma-separated. Field 1 is taken as the OS type and
							// field 2 as the metric payload, so a row with fewer than three fields
							// throws out of this method, which has no catch.
							String[] timeAndTopMetrics_ = timeAndTopMetrics.split(",");
							// Overwritten on every row, so the OS type used for the JSON is the
							// one from the last row processed.
							osType = timeAndTopMetrics_[1];
							// The list from the fetched map is rewritten in place, leaving only
							// the payload, which is the "key=NAME:value;…" form the averaging
							// methods parse.
							list.set(i,timeAndTopMetrics_[2].trim());
							
							
						}
						allFilteredTP.add(list);
				}
			}
		
		
		List<String> averageThroughPut =avgThroughPutApp(allFilteredTP,status);
		// CPU averaging ignores the status flag and always reads CPU: tokens.
		List<String> averageCPU = avgCPUApp(allFilteredTP,true);
		Map<String,Float> avgRT = avgRTMetrics(rtMetrics);
		JSONArray jsonArray = M3MetricsReader.buildJSONArray(averageThroughPut, osType);
		JSONArray cpuJsonArray = M3MetricsReader.buildCPUJSONArray(averageCPU, osType);
		// Response time is always built in label form (time-of-day labels, not epoch x values),
		// with the unit chosen by durationTimeUnit.
		JSONArray rtJSONArray = buildRTJSONArray(avgRT,durationTimeUnit(avgRT), Boolean.TRUE);
		
		JSONArray  combinedArray = new JSONArray();
		
		// org.json's put(index, value) pads any gap with nulls. If CPU is empty but response time
		// is not, index 1 becomes null rather than the RT array moving down.
		combinedArray.put(0, jsonArray);
		if(!cpuJsonArray.isEmpty()) {
			combinedArray.put(1, cpuJsonArray);
		}
		if(!rtJSONArray.isEmpty()) {
		combinedArray.put(2, rtJSONArray);
		}
		return combinedArray;
	}
	
	/**
	 * Averages each key's list of response times. An empty list gives 0F/0, which in float
	 * arithmetic is NaN rather than an exception; a null list throws.
	 */
	public static Map<String,Float> avgRTMetrics(Map<String,List<Float>> rtMetrics){
		Map<String,Float> avgRTMetrics = new HashMap<>();
		rtMetrics.entrySet().stream().forEach(rtMetric -> {
			avgRTMetrics.put(rtMetric.getKey(), rtMetric.getValue().stream().reduce(0F, Float::sum) / rtMetric.getValue().size());
		});
		return avgRTMetrics;
	}
	
	/**
	 * [{"y": 0.96,"x": 1641423 },{"y": 0.72,"x": 349342 }]
	 */
	public static  JSONArray buildRTJSONArray(Map<String,Float> avgRTMetrics,TimeUnitType tu,boolean isLandingPage) {
		// Turns averaged response times, held in milliseconds and keyed by "yyyy-MM-dd HH:mm:ss"
		// strings, into chart points converted to the unit tu. Null or empty input returns an
		// empty array.
		JSONArray array = new JSONArray ();
		
		try {	
			if(avgRTMetrics == null || avgRTMetrics.isEmpty()) {
				return array;
			}
			// The format has no zone set, so parsed keys are read in the server's default timezone
			// when epoch millis are produced.
			final SimpleDateFormat simpleDateFormat  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Copying into a TreeMap orders points by key string. With the zero-padded key pattern
			// this matches chronological order.
			new TreeMap<>(avgRTMetrics).entrySet().stream().forEach(avgRTMetric -> {
				// Any failure on one entry, such as a key that does not parse, is swallowed so
				// that point is simply left out.
				try {
					JSONObject jsonObject = new JSONObject();
					// The value is converted from milliseconds to tu and rounded to two decimals.
					// For example, 1500 ms with tu in seconds becomes 1.5, and legendText carries
					// the unit's label for the tooltip.
					jsonObject.put("y", M3MetricsReader.roundToTwoDecimal((float) TimeUnitType.normalize(avgRTMetric.getValue().floatValue(),TimeUnitType.MILLISECOND,tu))).put("legendText", tu.getText());
					if (isLandingPage) {
					// Landing-page charts get only the time after the space: a key with time
					// "10:15:00" is labelled "10:15:00", and the date is dropped.
					jsonObject.put("label", avgRTMetric.getKey().split(" ")[1]);
					}else {
					jsonObject.put("x", simpleDateFormat.parse(avgRTMetric.getKey()).getTime());
					}
					
					array.put(jsonObject);
				}catch(Exception e) {}
			});
		} catch(Exception e) {
			s_logger.error("Failed to build M3 metrics JSON Array Object : " + ExceptionUtil.getDetails(e));
		}
		return array;
	}
	
	/**
	 * Scans every metric list for its first "timezoneID:" entry and appends each id found to the
	 * caller's list. It then returns the current time in the first listed zone as
	 * "yyyy-MM-ddTHH-mm-ss", falling back to BundleUploadServlet.getTimeStamp().
	 */
	public static String getStartDate(Map<String, List<String>> tpMetric, List <String>  timezoneID) {
		try{
			for(Map.Entry <String, List<String>> metrics: tpMetric.entrySet()) {
				for(String metric: metrics.getValue()) {
					if(metric.startsWith("timezoneID:")) {
						// Only the text between the first and second colon is kept as the zone id.
						timezoneID.add(metric.split(":")[1]);
						break;
					}
				}
			}
		} catch(Exception e){
			s_logger.error("Failed to get time by timezone: " + ExceptionUtil.getDetails(e));
		}
		// The fallback applies when no id was collected or the first one is not a valid string.
		return !timezoneID.isEmpty() && StringUtil.isValid(timezoneID.get(0)) ? getTimeByTimezone(timezoneID.get(0)) : BundleUploadServlet.getTimeStamp();
	}
	
	/**
	 * Formats "now" in the given zone as date "T" hour-minute-second, using dashes instead of
	 * colons. TimeZone.getTimeZone returns GMT for ids it does not recognise, so this never fails
	 * on a bad id.
	 */
	private static String getTimeByTimezone(String timezoneID){
		final TimeZone timeZone = TimeZone.getTimeZone(timezoneID);
		final Calendar now = Calendar.getInstance(timeZone);
		int year = now.get(Calendar.YEAR);
		// Calendar months are zero-based, so one is added to get 1 to 12.
		int month = now.get(Calendar.MONTH) + 1; 
		int day = now.get(Calendar.DAY_OF_MONTH);
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minute = now.get(Calendar.MINUTE);
		int second = now.get(Calendar.SECOND);
		StringBuilder builder = new StringBuilder();
		// Each field below 10 gets a leading zero. For example, 9:05:07 in the afternoon gives
		// "T21-05-07", and month 3 gives "03".
		builder.append(year)
				 .append("-")
				 .append(month >= 10 ? month : "0"+month)
				 .append("-")
				 .append(day >= 10 ? day : "0"+day)
				 .append("T")
				 .append(hour >= 10 ? hour : "0"+hour)
				 .append("-")
				 .append(minute >= 10 ? minute : "0"+minute)
				 .append("-")
				 .append(second >= 10 ? second : "0"+second);
		return builder.toString();
	}
	

	/**
	 * Builds throughput JSON for the given stored file paths over the caller's start/end window.
	 * It uses the same filter-then-average path as buildAppsJSON, but without timezone lookup.
	 * Returns null on failure.
	 */
	public static String buildTPJSON(Org org, List <String> tpFilepathsByApps, String startDate, String endDate,Boolean isLandingPage) {
		
		try{
			StoreMan storeMan = new StoreMan(org);
			List<Map<String, List<String>>> tpMetrics = M3MetricsReader.buildMetrics(storeMan, tpFilepathsByApps);
			
            List<List<String>> allFilteredTP = new ArrayList();
			for(Map<String, List<String>> tpMetric: tpMetrics){
					
					// The window bounds are passed exactly as given; they must already be in the
					// format filterMetrics compares against.
					List<String> filteredMetrics = M3MetricsReader.filterMetrics(tpMetric, startDate, endDate);
					if(filteredMetrics != null && filteredMetrics.size()!=0) {
					allFilteredTP.add(filteredMetrics);
					}
			}
			List<String> averageThroughPut =avgThroughPutApp(allFilteredTP,isLandingPage);
			// Result keys keep their original form here, unlike buildMemJSON, which rewrites
			// colons in its output.
			return M3MetricsReader.buildJSON(averageThroughPut, false );
		} catch(Exception e){
			s_logger.error("Failed to build Application JSON map: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
	
	/**
	 * Builds averaged JSON for one application's top metrics over a window. The window bounds are
	 * converted into the caller's timezone before filtering. Returns null on failure.
	 */
	public static String buildMemJSON(String org, List <String> tpFilepathsByApps, String startDate, String endDate,Boolean isLandingPage,String appName,String timezone) {
		
		try{
			// build memory metrics json
			List<Map<String, List<String>>> tpMetricsForMem = M3MetricsReader.buildTopMetrics(org, appName, startDate, endDate,timezone); 
			
			OSType osType = null;
			for(Map<String, List<String>> tpMetric: tpMetricsForMem){
				for(Map.Entry<String, List<String>> entry: tpMetric.entrySet()) {
					List<String> list = entry.getValue();
					// The OS type is taken from the first non-null detection across the fetched
					// lists.
					if(osType == null) {
						osType = M3MetricsReader.getOSTypeNew(list);
					}
						for(int i = 0;i < list.size();i++) {
							
							String timeAndTopMetrics  = list.get(i);
							
							// Each row keeps only its third comma-separated field, the
							// "key=NAME:value;…" payload. This is done in place, as in
							// buildAppsJSONNew.
							list.set(i,timeAndTopMetrics.split(",")[2].trim());
						}
						
				}
			}
			// A bound such as "…T10-30-00" becomes "… 10:30:00" for TimeNormalizer. The converted
			// result is put back into "T" plus dash form, because that is the form passed to
			// filterMetrics.
			String[] parts = startDate.split("T");
			startDate = TimeNormalizer.convertToLocalTime(parts[0] + " " + parts[1].replace("-", ":"), timezone);
			startDate =    startDate.replace(" ", "T");
			startDate =    startDate.replace(":", "-");
			
			parts = endDate.split("T");
			endDate =TimeNormalizer.convertToLocalTime( parts[0] + " " + parts[1].replace("-", ":"), timezone);
			endDate = endDate.replace(" ", "T");
			endDate = endDate.replace(":", "-");
			
			s_logger.info("html builder startDate->"+startDate);
			s_logger.info("html builder endDate->"+endDate);
			List<List<String>> allFilteredTPForMem = new ArrayList();
			for(Map<String, List<String>> tpMetric: tpMetricsForMem){
				s_logger.info("tpMetric data->"+tpMetric);
					// Each metric map is filtered to the converted window, and maps left with no
					// rows are dropped before averaging.
					List<String> filteredMetrics = M3MetricsReader.filterMetrics(tpMetric, startDate, endDate);
					if(filteredMetrics != null && filteredMetrics.size()!=0) {
						allFilteredTPForMem.add(filteredMetrics);
					}
			}
			// Despite the variable names, isLandingPage true averages the MEM: tokens and false
			// averages TP: tokens.
			List<String> averageThroughPutForMem =avgThroughPutApp(allFilteredTPForMem,isLandingPage);
			
			for (int i=0;i<averageThroughPutForMem.size();i++) {
			    String metricValue = averageThroughPutForMem.get(i);
			    
			    // Rewrites every colon in each "key=average" string as a dash before buildJSON
			    // receives it, including any colons inside the key.
			    metricValue = metricValue.replace(":", "-");
			   
			    averageThroughPutForMem.set(i, metricValue); 
			}
			return M3MetricsReader.buildJSON(averageThroughPutForMem, false , osType);
		} catch(Exception e){
			s_logger.error("Failed to build Application JSON map: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
	
	

	/**
	 * Fetches response times for one application and window, averages them per key, and serialises
	 * the chart array. There is no catch here, so fetch errors reach the caller.
	 */
	public static String buildRTJSON(String org, String startDate, String endDate,String appName,String timezone,boolean isLandingPage) {
		Map<String,List<Float>> rtMetrics = M3MetricsReader.buildRTMetrics(org, appName, startDate, endDate,timezone);
		Map<String,Float> avgRTMetrics = avgRTMetrics(rtMetrics);
		JSONArray rtJSONArray = buildRTJSONArray(avgRTMetrics,durationTimeUnit(avgRTMetrics),isLandingPage);
		return rtJSONArray.toString();
	}
	
	/**
	 * Picks the display unit for response-time charts from the average and maximum of the per-key
	 * values. Empty input or any exception yields MILLISECOND.
	 */
	public static TimeUnitType durationTimeUnit(Map<String,Float> rtMetrics) {
		try {
		if(rtMetrics.isEmpty()) {
			return TimeUnitType.MILLISECOND;
		}
		 Float max = rtMetrics
		  .values()
		  .stream()
		  .max(Float::compare)
		  .orElse( 0F );
		 OptionalDouble avgOpt =  rtMetrics
		  .values()
		  .stream().mapToDouble(Float::doubleValue)  .average();
		 
		 // Both figures are divided by 1000 before computeTimeUnits is called. Values of 1500 and
		 // 2500 give avg 2.0 and max 2.5.
		 float avg = avgOpt.isPresent() ? (float) (avgOpt.getAsDouble()/1000) : 0F;
		return TimeUnitType.computeTimeUnits(avg, (max/1000));
		
		}
		catch(Exception e) {
			return TimeUnitType.MILLISECOND;
		}
	}
	

	
	/**
	 * Writes one table row per transaction with name, error rate and average duration. An empty or
	 * null list gives an empty string, and only the name is HTML-escaped.
	 */
	public static String buildTransactionsTableRows(List<TransactionsTableRow> transactions){
		StringBuilder builder = new StringBuilder();
		try{
			if(transactions == null || transactions.isEmpty()){
				return builder.toString();
			}
			transactions.stream().forEach(tnx -> {
				builder.append("<tr class=\"item\">")
				.append("<td><div class=\"cell-heading\">Transaction Name</div><div class=\"cell-content\">"+escapeHtml(tnx.getTransactionName())+"</div></td>")
				.append("<td><div class=\"cell-heading\">Error Rate</div><div class=\"cell-content\"> "+tnx.getErrorRate()+"%</div></td>")
				.append("<td><div class=\"cell-heading\">Avg Duration</div><div class=\"cell-content\"> "+M3MetricsReader.roundToTwoDecimal(tnx.getAvgResponseTime())+" ms</div></td>")
				.append("</tr>");
			});
		} catch(Exception e){
			s_logger.error("Failed to build Transactions table: " + ExceptionUtil.getDetails(e));
		}
		return builder.toString();
	}
	
	/**
	 * Same row markup as buildTransactionsTableRows, but stops after the first eight transactions
	 * in list order.
	 */
	public static String buildEightTransactionsTableRows(List<TransactionsTableRow> transactions){
		StringBuilder builder = new StringBuilder();
		try{
			if(transactions == null || transactions.isEmpty()){
				return builder.toString();
			}
			transactions.stream().limit(8).forEach(tnx -> {
				builder.append("<tr class=\"item\">")
				.append("<td><div class=\"cell-heading\">Transaction Name</div><div class=\"cell-content\">"+escapeHtml(tnx.getTransactionName())+"</div></td>")
				.append("<td><div class=\"cell-heading\">Error Rate</div><div class=\"cell-content\"> "+tnx.getErrorRate()+"%</div></td>")
				.append("<td><div class=\"cell-heading\">Avg Duration</div><div class=\"cell-content\"> "+M3MetricsReader.roundToTwoDecimal(tnx.getAvgResponseTime())+" ms</div></td>")
				.append("</tr>");
			});
		} catch(Exception e){
			s_logger.error("Failed to build Transactions table: " + ExceptionUtil.getDetails(e));
		}
		return builder.toString();
	}
	
	/**
	 * Groups metric tokens by the key before "=" and averages them per key in sorted key order,
	 * returning "key=average" strings. isLandingPage true reads MEM: tokens; false reads TP:
	 * tokens.
	 */
	public static List<String> avgThroughPutApp(List<List<String>> allFilteredMetrics,boolean isLandingPage){
		List<String> averageThroughPut = new ArrayList<String>();
		Map<String,List <String>> arrangedThroughput = new TreeMap<>();
		for(List<String> filteredMetrics: allFilteredMetrics) {
			for(String metric: filteredMetrics){
				String[] gcMetric = metric.split("=");
				// Rows without "=" are skipped. With more than one "=", only the text between the
				// first and second is parsed.
				if(gcMetric.length == 1){
					continue;
				}
				String[] gcMetrics = gcMetric[1].split(";");
				for(String gcMets: gcMetrics){
					// The match uses contains, so any token holding "MEM:" or "TP:" anywhere
					// counts, and the value is what follows its first colon.
					if(gcMets.contains(isLandingPage ? "MEM:" : "TP:")){
						if(arrangedThroughput.get(gcMetric[0]) == null){
							arrangedThroughput.put(gcMetric[0], new ArrayList<String>());
						}
						arrangedThroughput.get(gcMetric[0]).add(gcMets.split(":")[1]);
					}
				}
			}
		}
		for(Map.Entry<String,List <String>> avgTPs:arrangedThroughput.entrySet() ) {
			double throughPutTotal = 0;
			
			for(String throughPutValue:avgTPs.getValue()) {
				// Literal "null" values add nothing to the total but still count in the divisor:
				// "10", "null" and "20" average to 30 / 3 = 10.
				if(throughPutValue.equals("null")){
					continue;
				}
				throughPutTotal +=	Double.valueOf(throughPutValue);
			}	
			
			
			// Keys whose total is zero are left out of the result, so a key with all-zero or
			// all-"null" values produces no point.
			if(throughPutTotal != 0) {
				throughPutTotal =  throughPutTotal/avgTPs.getValue().size();
				
				averageThroughPut.add(avgTPs.getKey()+"="+throughPutTotal);
			}
			
		}
		return averageThroughPut;
	}
	
	/**
	 * Same grouping and averaging as avgThroughPutApp, but always reads CPU: tokens. Zero averages
	 * are kept, so an all-"null" key yields "key=0.0". The isLandingPage flag is not consulted.
	 */
	public static List<String> avgCPUApp(List<List<String>> allFilteredMetrics,boolean isLandingPage){
		List<String> averageCPU = new ArrayList<String>();
		Map<String,List <String>> arrangedCpu = new TreeMap<>();
		for(List<String> filteredMetrics: allFilteredMetrics) {
			for(String metric: filteredMetrics){
				String[] gcMetric = metric.split("=");
				if(gcMetric.length == 1){
					continue;
				}
				String[] gcMetrics = gcMetric[1].split(";");
				for(String gcMets: gcMetrics){
					if(gcMets.contains("CPU:")){
						if(arrangedCpu.get(gcMetric[0]) == null){
							arrangedCpu.put(gcMetric[0], new ArrayList<String>());
						}
						arrangedCpu.get(gcMetric[0]).add(gcMets.split(":")[1]);
					}
				}
			}
		}
		for(Map.Entry<String,List <String>> avgCPUs:arrangedCpu.entrySet() ) {
			double cpuTotal = 0;
			
			for(String cpuValue:avgCPUs.getValue()) {
				if(cpuValue.equals("null")){
					continue;
				}
				cpuTotal +=	Double.valueOf(cpuValue);
			}	
			
				cpuTotal =  cpuTotal/avgCPUs.getValue().size();
				
				averageCPU.add(avgCPUs.getKey()+"="+cpuTotal);
			
		}
		
		return averageCPU;
	}
	
	
	/**
	 * Returns a script fragment, without the script tags, that declares chart<suffix> as a
	 * CanvasJS spline-area chart bound to the element whose id is appName. dataPoints starts empty
	 * and render is not called here.
	 */
	public static StringBuilder buildJS(String appName, String suffix){
		StringBuilder builder = new StringBuilder();
		builder.append("var chart" + jsIdentifierPart(suffix) + " = new CanvasJS.Chart(\"" + escapeJs(appName) + "\",\n" + 
						" {animationEnabled: true,\n" + 
						"axisX: {\n" + 
						"...defaultTitleOptions,\n" + 
						"...defaultLabelOptions,\n" + 
						"...defaultAxisXLineOptions,\n" + 
						"valueFormatString: \"hh:mm:ss\"\n" + 
						"},"  +
						"axisY: {\n" + 
						"...defaultTitleOptions,\n" + 
						"...defaultLabelOptions,\n" + 
						"...defaultAxisYLineOptions,\n" + 
						"...defaultAxisYLineOptions,\n" + 
						"}," +
						"toolTip: {\n" + 
						"...defaultTooltipOptions,\n" + 
						"content: \"{label} : {y} {legendText}\"" + 
						"},"  +
						"data: [{\n" + 
						"type: \"splineArea\",\n" + 
						"xValueType: \"dateTime\",\n" + 
						"name: \"Area\",\n" + 
						"color: chartAccentColorDark,\n" + 
						"markerColor: chartAccentColorLight,\n" + 
						"markerSize: 10,\n" + 
						"markerBorderThickness: 2,\n" + 
						"markerBorderColor: \"#fff\",\n" + 
						"dataPoints: []\n" + 
						"}]" + 
					"});\n");
		return builder;
	}
	
	/**
	 * Returns a complete script tag declaring chart<appName> for element appName, with zoom,
	 * crosshair and the supplied points. units, dateFormat, chartType and array are inserted
	 * verbatim, so array must already be a comma-separated list of point literals. Scatter charts
	 * get 9-pixel markers; every other type gets no markers.
	 */
	public static StringBuilder buildDynamicJS(String appName,String chartType, String array,String dateFormat,String units){
		StringBuilder builder = new StringBuilder();
		builder.append("<script>var chart" + jsIdentifierPart(appName) + " = new CanvasJS.Chart(\"" + escapeJs(appName) + "\",\n" + 
				" {zoomEnabled: true,\n" + 
				"animationEnabled: false,\n" + 
				"toolTip: {\n" + 
				"...defaultTooltipOptions,\n" + 
				"content: \"{y} "+ units +"\"},"  +
				"axisX: {\n" + 
				"...defaultTitleOptions,\n" + 
				"...defaultLabelOptions,\n" + 
				"...defaultAxisXLineOptions,\n" + 
				"valueFormatString: \""+ dateFormat +"\",\n" + 
				"crosshair: {\n" + 
				"enabled: true,\n" + 
				"snapToDataPoint: true,\n" +
				"valueFormatString: \"" + dateFormat +"\"\n" +
				"}}"  + "\n" +
				",axisY: {\n" + 
				"...defaultTitleOptions,\n" + 
				"...defaultLabelOptions,\n" + 
				"...defaultAxisYLineOptions,\n" + 
				"},"  +
				"data: [{"  +
				"type: \""+ chartType +"\",\n" + 
				"markerSize: "+ (chartType.equals("scatter") ? "9" : "0") +",\n" +
				"color: chartAccentColorDark,\n" + 
				"dataPoints: [" + array +"]\n" + 
				"}]\n" + 
			"});\n</script>");
		return builder;
	}
	
	
	/**
	 * Variant of buildDynamicJS that omits the shared default options and formats y values to two
	 * decimals. For non-scatter charts whose units are "%", it caps the y axis at 100.
	 */
	public static StringBuilder buildDynamicJS1(String appName,String chartType, String array,String dateFormat,String units){
		StringBuilder builder = new StringBuilder();
		builder.append("<script>var chart" + jsIdentifierPart(appName) + " = new CanvasJS.Chart(\"" + escapeJs(appName) + "\",\n" + 
				" {zoomEnabled: true,\n" + 
				"animationEnabled: false,\n" + 
		
						
				"toolTip: {\n" +  
				"content: \"{y} "+ units +"\"},"  +
				
				"axisY: {\n" + 
				"valueFormatString:\"#######\", \n" +
				 (chartType.equals("scatter") ? "" :"" + "" + (units.equals("%") ? "maximum: 100" : "") + "") + 
				"}"  + "\n" +
				",axisX: {\n" + 
				"valueFormatString: \"" + dateFormat +"\",\n" + 
				"crosshair: {\n" + 
				"enabled: true,\n" + 
				"snapToDataPoint: true,\n" +
				"valueFormatString: \"" + dateFormat +"\"\n" +
				"}}"  + "\n" +
				",data: [{"  +
				"type: \""+ chartType +"\",\n" + 
				"markerSize: "+ (chartType.equals("scatter") ? "9" : "0") +",\n" +
						"color: chartAccentColorDark,\n" + 
						"yValueFormatString: \"#######.00\",\n" + 
						
				"dataPoints: [" + array +"]\n" + 
				"}]\n" + 
			"});\n</script>");
		return builder;
	}
	
	
	/**
	 * Same as buildDynamicJS1 but never sets a y maximum. It also declares an uninitialised
	 * dataChart<appName> variable next to the chart variable.
	 */
	public static StringBuilder buildDynamicJS2(String appName,String chartType, String array,String dateFormat,String units){
		StringBuilder builder = new StringBuilder();
		builder.append("<script> var dataChart" + jsIdentifierPart(appName) + ";var chart" + jsIdentifierPart(appName) + " = new CanvasJS.Chart(\"" + escapeJs(appName) + "\",\n" + 
				" {zoomEnabled: true,\n" + 
				"animationEnabled: false,\n" + 
		
						
				"toolTip: {\n" +  
				"content: \"{y} "+ units +"\"},"  +
				
				"axisY: {\n" + 
				"valueFormatString:\"#######\" \n" +
				
				"}"  + "\n" +
				",axisX: {\n" + 
				"valueFormatString: \"" + dateFormat +"\",\n" + 
				"crosshair: {\n" + 
				"enabled: true,\n" + 
				"snapToDataPoint: true,\n" +
				"valueFormatString: \"" + dateFormat +"\"\n" +
				"}}"  + "\n" +
				",data: [{"  +
				"type: \""+ chartType +"\",\n" + 
				"markerSize: "+ (chartType.equals("scatter") ? "9" : "0") +",\n" +
						"color: chartAccentColorDark,\n" + 
						"yValueFormatString: \"#######.00\",\n" + 
						
				"dataPoints: [" + array +"]\n" + 
				"}]\n" + 
			"});\n</script>");
		return builder;
	}
	
	/**
	 * Builds one page of per-JVM chart placeholders (response time, CPU, memory)
	 * followed by the pagination links.
	 * @param JVMs
	 * @return
	 */
	public static String buildAppMetricsTable(List<String> JVMs, int pageNo, int limit){
		// Empty or null input gives a single "No Metrics Found" div and no pagination.
		StringBuilder builder = new StringBuilder();
		try{
			if(JVMs == null || JVMs.isEmpty()){
				return builder.append("<div>No Metrics Found</div>").toString();
			}
			// Page numbers start at 1. Page 3 with limit 10 starts at index 20 and ends at the
			// smaller of 30 and the list size, so the last page may be short.
			int start = pageNo == 1 ? 0 : (pageNo * limit) - limit;
			int end = Math.min(start + limit, JVMs.size());
			for(int index = start; index < end; index++){
				// The row id joins the list index with the text between the first and second "-"
				// of the JVM string; a string without "-" throws and the catch returns the rows
				// built so far.
				builder.append("<div id='" + index + "_" + escapeHtml(JVMs.get(index).split("-")[1]) + "' class=\"row\">")
						 .append("<h6 class=\"heading\">")
						 .append("<a class=\"hyperlink m3-actions\" onclick=\"m3Actions('"+ escapeHtml(escapeJs(JVMs.get(index))) + "')\"> "+ escapeHtml(JVMs.get(index)) + "</a>")
						 .append("</h6>")
				        .append("<div class=\"boxes-container grid grid-12\">")
						 .append("<div class=\"box box-chart box-chart-type2 grid-d-4 grid-ds-6 grid-t-6 grid-m-12 loading\" data-empty-message=\"No Data Found\">")
							.append("<header class=\"box-header\">")
							.append("<h3 class=\"box-heading\">Response Time  " +  
					" <span class=\"info-tooltip\">\n"+
					"       <span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>\n"+
					"       <span class=\"tooltip\" role=\"tooltip\" data-int=\"true\" data-p=\"bottom-end\" data-o-s=\"22\" data-o-d=\"9\">\n"+
					"       " + HelpTextM3.THREADS.getHelpText()+"\n"+
					"       </span>\n"+
					"   </span>").append("</h3>").append("</header>")
							.append("<div class=\"section-loader fill-space\"></div>")
							.append("<div class=\"chart-container no-data\">")
							.append("</div>")
						.append("</div>")
						 .append("<div class=\"box box-chart box-chart-type2 grid-d-4 grid-ds-6 grid-t-6 grid-m-12 loading\" data-empty-message=\"No Data Found\">")
							.append("<header class=\"box-header\">")
							.append("<h3 class=\"box-heading\">CPU (%) " +  
					 "  <span class=\"info-tooltip\">\n"+
					"       <span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>\n"+
					"       <span class=\"tooltip\" role=\"tooltip\" data-int=\"true\" data-p=\"bottom-end\" data-o-s=\"22\" data-o-d=\"9\">\n"+
					"       " + HelpTextM3.CPU.getHelpText()+"\n"+
					"       </span>\n"+
					"   </span>").append("</h3>").append("</header>")
							.append("<div class=\"section-loader fill-space\"></div>")
							.append("<div class=\"chart-container\">")
							.append("</div>")
						.append("</div>")
						.append("<div class=\"box box-chart box-chart-type2 grid-d-4 grid-ds-12 grid-t-12 grid-m-12 loading\" data-empty-message=\"No Data Found\">")
							.append("<header class=\"box-header\">")
							.append("<h3 class=\"box-heading\">Memory   " +  
					 " <span class=\"info-tooltip\">\n"+
					"       <span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>\n"+
					"       <span class=\"tooltip\" role=\"tooltip\" data-int=\"true\" data-p=\"bottom-end\" data-o-s=\"22\" data-o-d=\"9\">\n"+
					"       " + HelpTextM3.MEMORY.getHelpText()+"\n"+
					"       </span>\n"+
					"   </span>").append("</h3>").append("</header>")
							.append("<div class=\"section-loader fill-space\"></div>")
							.append("<div class=\"chart-container\">")
							.append("</div>")
						.append("</div>")
					.append("</div></div>");
			}
			// Pagination and a shared toolTip/charts script follow the boxes. The boxes themselves
			// have empty chart containers and no chart scripts.
			builder.append(buildPagination(JVMs.size(), limit, pageNo));
			builder.append(" <script> var toolTip = {shared: true, content:\"{legendText}\"};\n var charts = []; </script>\n");
		} catch(Exception e){
			s_logger.error("Failed to build M3 Apps HTML table: " + ExceptionUtil.getDetails(e));
		}
		return builder.toString();
	}
	
	/**
	 * Returns the CSS class "red" when M3ActionsServlet reports problems in the given action
	 * history, otherwise an empty string. The result is spliced into a link's class list.
	 */
	public static String problemsDetectedCssClass(StoreMan storeMan, List<String> m3ActionsHistoryFilepaths){
		return M3ActionsServlet.isProblemsDetected(storeMan, m3ActionsHistoryFilepaths) ? "red" : "";
	}
	
	/**
	 * Same as the three-argument form but without a StoreMan.
	 */
	public static String problemsDetectedCssClass(List<String> m3ActionsHistoryFilepaths){
		return M3ActionsServlet.isProblemsDetected(m3ActionsHistoryFilepaths) ? "red" : "";
	}
	
	/**
	 * Same class choice, decided by org alone.
	 */
	public static String problemsDetectedCssClass1(String org){
		return M3ActionsServlet.isProblemsDetected(org) ? "red" : "";
	}
	
	/**
	 * Writes one JVM heading, coloured red when problems are detected, followed by GC throughput,
	 * GC pause time and object creation rate charts. Each chart is emitted only when its JSON is
	 * non-empty, and any exception is silently dropped, returning the HTML built so far.
	 */
	public static String buildTableRow(String JVM, List<String> m3MetricsFilepaths, StoreMan storeMan, M3ReportResponse reportResponse, String dateFormat){
		StringBuilder builder = new StringBuilder();
		try{
			
			builder.append("<h6 class=\"heading\">")
						.append("<a class=\"m3-actions hyperlink "+ problemsDetectedCssClass(storeMan, m3MetricsFilepaths) + "\" onclick=\"m3Actions('"+ escapeHtml(escapeJs(JVM)) + "')\"> "+ escapeHtml(JVM) + "</a>")
					.append("</h6>");
			// The empty check looks at the response-time, CPU and memory JSON, not the three GC
			// series drawn below.
			if(isMetricsEmpty(reportResponse)){
						builder.append("<div class=\"box no-data\" data-empty-message=\"No Data Found\"></div>");
			} else {
				 builder.append("<div class=\"boxes-container grid grid-12\">")
				 	 .append("<div class=\"box box-chart box-chart-type2 grid-d-4 grid-ds-6 grid-t-6 grid-m-12" + (reportResponse.getGCThroughputJSON().length() == 0 ? " no-data" : "")+ "\" data-empty-message=\"No Data Found\">")
				 		.append("<header class=\"box-header\">")
							.append("<h3 class=\"box-heading\">GC ThroughPut (%)   <span class='info-tooltip'>\n" + 
											"       <span class='tooltip-marker tooltip-trigger' aria-describedby='tooltip'></span>\n" + 
											"       <span class='tooltip' role='tooltip' data-int='true' data-p='bottom-end' data-o-s='22' data-o-d='9'>\n" + 
											"       " + HelpTextM3.GC_THROUGHPUT.getHelpText()+"\n" + 
											"       </span>\n" + 
											"   </span></h3>").append("</header>");
							// Chart ids use the trimmed text between the first and second "-" of
							// JVM, so "svc-42-x" yields ThroughPut42, pt42 and ocr42.
							if(reportResponse.getGCThroughputJSON().length() != 0){
								builder.append("<div class=\"chart-container chart-container-spline\">")
									.append("<div class=\"chart-wrapper m3AppChart\" id='ThroughPut"+ escapeHtml(JVM.split("-")[1].trim()) +"'></div>")
									.append(buildDynamicJS("ThroughPut"+ JVM.split("-")[1].trim(), "spline", reportResponse.getGCThroughputJSON(), dateFormat,"%"))
									.append("</div>");
							}
				builder.append("</div>")
					.append("<div class=\"box box-chart box-chart-type2 grid-d-4 grid-ds-6 grid-t-6 grid-m-12" + (reportResponse.getGCPauseTimeJSON().length() == 0 ? " no-data" : "") + "\" data-empty-message=\"No Data Found\">")
						.append("<header class=\"box-header\">")
							.append("<h3 class=\"box-heading\">GC Pause Time (ms)" + 
							 "   <span class=\"info-tooltip\">\n"+
							"       <span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>\n"+
							"       <span class=\"tooltip\" role=\"tooltip\" data-int=\"true\" data-p=\"bottom-end\" data-o-s=\"22\" data-o-d=\"9\">\n"+
							"       " + HelpTextM3.GC_PAUSETIME.getHelpText()+"\n"+
							"       </span>\n"+
							"   </span>").append("</h3>").append("</header>");
					if(reportResponse.getGCPauseTimeJSON().length() != 0){
						builder.append("<div class=\"chart-container chart-container-splatter\">")
							.append("<div class=\"chart-wrapper m3AppChart\" id='pt"+ escapeHtml(JVM.split("-")[1].trim()) +"'></div>")
							.append(buildDynamicJS("pt"+ JVM.split("-")[1].trim(), "scatter", reportResponse.getGCPauseTimeJSON(), dateFormat,"ms"))
							.append("</div>");
					}
				builder.append("</div>")
					.append("<div class=\"box box-chart box-chart-type2 grid-d-4 grid-ds-12 grid-t-12 grid-m-12" + (reportResponse.getGCCreationRateJSON().length() == 0 ? " no-data" : "") + "\" data-empty-message=\"No Data Found\">")
						.append("<header class=\"box-header\">")
							.append("<h3 class=\"box-heading\">Object Creation Rate " +  
							 "  <span class=\"info-tooltip\">\n"+
							"       <span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>\n"+
							"       <span class=\"tooltip\" role=\"tooltip\" data-int=\"true\" data-p=\"bottom-end\" data-o-s=\"22\" data-o-d=\"9\">\n"+
							"       " + HelpTextM3.OBJECT_CREATION_RATE.getHelpText()+"\n"+
							"       </span>\n"+
							"   </span>").append("</h3>").append("</header>");
					if(reportResponse.getGCCreationRateJSON().length() != 0){
						 // The byte unit for the creation-rate tooltip comes from the first value
						 // list in getGcMetrics only; the loop breaks after one pass.
						 BytesFormatter.Format preferredFormat = null;
						for (Iterator iterator = reportResponse.getGcMetrics().values().iterator(); iterator.hasNext();) {
							List<String> values = (List<String>) iterator.next();
							preferredFormat = M3MetricsReader.preferredFormat(values);
							break;
						}
						builder.append("<div class=\"chart-container chart-container-column\">")
							.append("<div class=\"chart-wrapper m3AppChart\" id='ocr"+ escapeHtml(JVM.split("-")[1].trim()) +"'></div>")
							.append(buildDynamicJS("ocr"+ JVM.split("-")[1].trim(), "column", reportResponse.getGCCreationRateJSON(), dateFormat, preferredFormat + "/sec"))
							.append("</div>");
					}
				builder.append("</div>")
				 .append("</div>");
				
			}
		} catch(Exception e){
		}
		// Reached on success and after a swallowed exception alike.
		return builder.toString();
	}
	/**
	 * Writes one JVM heading with response time, CPU and memory charts. Action paths are first
	 * narrowed by validActions, and a "name|host-pid" style JVM gets a reformatted title and
	 * dash-free chart ids.
	 */
	public static String buildTableRow1(String JVM, List<String> m3MetricsFilepaths, StoreMan storeMan, M3ReportResponse reportResponse, String dateFormat){
		String title = JVM;
		// Turns the first "|" and the last "-" into " ^ " separators. "svc|hostA-42" becomes "svc
		// ^ hostA ^ 42", and re-joining the split parts with " ^ " doubles the spaces around each
		// separator.
		if(title.contains("|")) {
			title =  title.replaceFirst("\\|"," ^ ");
			title =  title.replaceAll("-(?=[^-]*$)"," ^ ") ;
			String strArray[] = title.split("\\^");
			// Needs at least one "-" after the "|", or there is no third part and this throws. It
			// runs before the try, so the exception reaches the caller.
			title = strArray[0] + " ^ " + strArray[1] + " ^ " + strArray[2];
		}
		
		
		
		StringBuilder builder = new StringBuilder();
		// An empty list here makes problemsDetectedCssClass see no history for this JVM.
		m3MetricsFilepaths = validActions(m3MetricsFilepaths, JVM);
		try{
			
			builder.append("<h6 class=\"heading\">")
						.append("<a class=\"m3-actions hyperlink "+ problemsDetectedCssClass(m3MetricsFilepaths) + "\" onclick=\"m3Actions('"+ escapeHtml(escapeJs(JVM)) + "')\"> "+ escapeHtml(title) + "</a>")
					.append("</h6>");
			if(isMetricsEmpty(reportResponse)){
						builder.append("<div class=\"box no-data\" data-empty-message=\"No Data Found\"></div>");
			} else {
				 builder.append("<div class=\"boxes-container grid grid-12\">")
				 	 .append("<div class=\"box box-chart box-chart-type2 grid-d-4 grid-ds-6 grid-t-6 grid-m-12" + (reportResponse.getRtJSON().length() == 0 ? " no-data" : "")+ "\" data-empty-message=\"No Data Found\">")
				 		.append("<header class=\"box-header\">")
							.append("<h3 class=\"box-heading\">Response Time  " +  
							 " <span class=\"info-tooltip\">\n"+
							"       <span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>\n"+
							"       <span class=\"tooltip\" role=\"tooltip\" data-int=\"true\" data-p=\"bottom-end\" data-o-s=\"22\" data-o-d=\"9\">\n"+
							"       " + HelpTextM3.THREADS.getHelpText()+"\n"+
							"       </span>\n"+
							"   </span>").append("</h3>").append("</header>");
							// With "|", the id suffix is everything after the first "|" with dots
							// and dashes removed: "svc|hostA-42" gives td and "hostA42". Without
							// "|", the suffix is the text between the first and second "-".
							if(reportResponse.getRtJSON().length() != 0){
								builder.append("<div class=\"chart-container chart-container-splatter\">")
									.append("<div class=\"chart-wrapper m3AppChart\" id='td"+ escapeHtml(JVM.contains("|") ? JVM.split("\\|")[1].replace(".", "").replace("-", "") : JVM.split("-")[1].trim()) +"'></div>")
									.append(buildDynamicJS1("td"+ (JVM.contains("|") ? JVM.split("\\|")[1].replace(".", "").replace("-", "") : JVM.split("-")[1].trim()), "spline", reportResponse.getRtJSON(), dateFormat,"ms"))
									.append("</div>");
							}
				builder.append("</div>")
					.append("<div class=\"box box-chart box-chart-type2 grid-d-4 grid-ds-6 grid-t-6 grid-m-12" + (reportResponse.getCPUJSON().length() == 0 ? " no-data" : "") + "\" data-empty-message=\"No Data Found\">")
						.append("<header class=\"box-header\">")
							.append("<h3 class=\"box-heading\">CPU (%)   <span class=\"info-tooltip\">\n" + 
											"       <span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>\n" + 
											"       <span class=\"tooltip\" role=\"tooltip\" data-int=\"true\" data-p=\"bottom-end\" data-o-s=\"22\" data-o-d=\"9\">\n" + 
											"       " + HelpTextM3.CPU.getHelpText()+"\n" + 
											"       </span>\n" + 
											"   </span></h3>").append("</header>");
					if(reportResponse.getCPUJSON().length() != 0){
						builder.append("<div class=\"chart-container chart-container-splatter\">")
							.append("<div class=\"chart-wrapper m3AppChart\" id='cpu"+ escapeHtml(JVM.contains("|") ? JVM.split("\\|")[1].replace(".", "").replace("-", "") : JVM.split("-")[1].trim())  +"'></div>")
							.append(buildDynamicJS1("cpu"+ (JVM.contains("|") ? JVM.split("\\|")[1].replace(".", "").replace("-", "") : JVM.split("-")[1].trim()), "spline",reportResponse.getCPUJSON(), dateFormat,"%"))
							.append("</div>");
					}
				// The memory heading id always uses the text between the first and second "-",
				// even for "|" names, so it can differ from the mem chart id below.
				builder.append("</div>")
					.append("<div class=\"box box-chart box-chart-type2 grid-d-4 grid-ds-6 grid-t-6 grid-m-12" + (reportResponse.getMemoryJSON().length() == 0 ? " no-data" : "") + "\" data-empty-message=\"No Data Found\">")
						.append("<header class=\"box-header\">")
							.append("<h3 id='memHeading"+ escapeHtml(JVM.split("-")[1].trim()) +"' class=\"box-heading\">Memory(%)" + 
							"   <span class=\"info-tooltip\">\n"+
							"       <span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>\n"+
							"       <span class=\"tooltip\" role=\"tooltip\" data-int=\"true\" data-p=\"bottom-end\" data-o-s=\"22\" data-o-d=\"9\">\n"+
							"       " + HelpTextM3.MEMORY.getHelpText()+"\n"+
							"       </span>\n"+
							"   </span>").append("</h3>").append("</header>");
					if(reportResponse.getMemoryJSON().length() != 0){
						builder.append("<div class=\"chart-container chart-container-splatter\">")
							.append("<div class=\"chart-wrapper m3AppChart\" id='mem"+ escapeHtml(JVM.contains("|") ? JVM.split("\\|")[1].replace(".", "").replace("-", "") : JVM.split("-")[1].trim()) +"'></div>")
							.append(buildDynamicJS1("mem"+ (JVM.contains("|") ? JVM.split("\\|")[1].replace(".", "").replace("-", "") : JVM.split("-")[1].trim()) , "spline",reportResponse.getMemoryJSON(), dateFormat,"ms"))
							.append("</div>");
					}
				builder.append("</div>")
				 .append("</div>");
				
			}
		} catch(Exception e){
			// Prints the stack trace and returns the partial HTML.
			e.printStackTrace();
		}
		return builder.toString();
	}

	/**
	 * True only when the response-time, CPU and memory JSON are all empty. Throws if
	 * reportResponse or any of those getters returns null.
	 */
	public static boolean isMetricsEmpty(M3ReportResponse reportResponse) {
		return reportResponse.getRtJSON().length() == 0 && reportResponse.getCPUJSON().length() == 0 && reportResponse.getMemoryJSON().length() == 0;
	}
	
	
	/**
	 * Returns an empty builder when everything fits on one page. Otherwise it builds previous,
	 * numbered and next links around the current page; it writes only links and onclick calls, not
	 * the page data.
	 */
	public static  StringBuilder buildPagination(final int totalJVMCount, final int limit, final int pageNo) {
		final StringBuilder builder = new StringBuilder();
		if (totalJVMCount > limit) {
			// Both counts are ints, so the quotient is truncated before Math.ceil sees it. For 25
			// JVMs with limit 10, links is 2.
			int links = totalJVMCount > 0 ? (int) Math.ceil(totalJVMCount / limit) : 0;
			int linkStart = 0, linkEnd = 0;
			// Below block computes the start and end value of pagination links
			if (links <= 10) {
				// With ten or fewer, every link from 0 to links is shown. Because the loop below
				// is inclusive, links = 2 yields pages 1, 2 and 3.
				linkStart = 0;
				linkEnd = links;
			} else {
				// On pages 1 to 5 of a long list, the window is fixed at indexes 0 to 9, which are
				// pages 1 to 10.
				if (pageNo <= 5) {
					linkStart = 0;
					linkEnd = 9;
					if (linkEnd > links) {
						linkEnd = links;
					}
				} else if (pageNo > 5 && pageNo < links - 4) {
					// Middle pages centre the window: page 8 of 20 shows indexes 3 to 12, which
					// are pages 4 to 13.
					linkStart = pageNo - 5;
					linkEnd = pageNo + 4;
				} else if (pageNo >= links - 4) {

					// Near the end, the last ten indexes are shown: for 20 links, indexes 11 to
					// 20.
					linkStart = links - 9;
					linkEnd = links;
				}
			}
			// The previous link is disabled and has no handler on page 1; otherwise it calls
			// loadPrevPage().
			builder.append("<div class=\"content-pagination\">").append("<div class=\"pagination\">").append("<ul>").append(
					"<li"+ (pageNo == 1 ? " class=\"disabled\"" : " onclick=\"loadPrevPage()\"") +">").append("<span class=\"page-link prev"+ (pageNo == 1 ? " current" : "") +"\">0</span>")
					.append("</li>");
			// counter is a zero-based index, so page pageNo is the entry where counter equals
			// pageNo - 1, and loadTable gets counter + 1.
			for (int counter = linkStart; counter <= linkEnd; counter++) {
				builder.append("<li" + (counter == pageNo-1 ? " class=\"active\"" : "") + " onclick=\"loadTable("+ (counter+1) +")\">").append("<span class=\"page-link" +  (counter == pageNo-1 ? " current" : "") + "\">").append(counter+1).append("</span>")
						.append("</li>");
			}
			// The next link is disabled only once pageNo exceeds links; otherwise it calls
			// loadNextPage().
			builder.append("<li" + (pageNo > links ? " class =\"disabled\"" :  " onclick=\"loadNextPage()\"") + ">").append("<span class=\"page-link next"+ (pageNo > links ? " current" : "") +"\">0</span>")
					.append("</li>").append("</ul>").append("</div></div>");
		}
		return builder;
	}
	
	/**
	 * Returns the timestamp of the given number of minutes ago, in yyyy-MM-dd HH:mm:ss format
	 * for the date picker, else in yyyy-MM-dd'T'HH-mm-ss format
	 * @param minutes
	 * @return
	 */
	public static String getTimeStamp(final int minutes, Boolean isDatePicker) {
		// Uses the server's default timezone. isDatePicker chooses between colon-separated time
		// with a space and the "T"-plus-dashes form used elsewhere in this class.
		final SimpleDateFormat formatter = new SimpleDateFormat(isDatePicker ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd'T'HH-mm-ss");
		// The 60L forces long arithmetic, so large minute counts cannot overflow int before
		// subtraction.
		final Date date = new Date(new Date().getTime() - (minutes * 60L * 1000));
		return formatter.format(date);
	}
	
	/**
	 * Same as getTimeStamp but formats in a caller-supplied zone that arrives base64-encoded.
	 * Falls back to the server zone when the id is invalid or cannot be decoded.
	 */
	public static String getTimeStampByTimeZone(final int minutes, String timeZoneId, Boolean isDatePicker) {
		if(!StringUtil.isValid(timeZoneId)){
			return getTimeStamp(minutes, isDatePicker);
		}
		try{
			// After decoding, an unrecognised zone name makes TimeZone.getTimeZone return GMT
			// rather than throw.
			final java.util.TimeZone timeZone = java.util.TimeZone.getTimeZone(CodecUtil.base64Decode(timeZoneId));
			Date date = new Date(new Date().getTime() - (minutes * 60L * 1000));
		    SimpleDateFormat dateFormat = new SimpleDateFormat(isDatePicker ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd'T'HH-mm-ss");
		    dateFormat.setTimeZone(timeZone);
		    return dateFormat.format(date);
		} catch(Exception e){
			// A decode or format failure gives the server-zone timestamp instead of an error.
			return getTimeStamp(minutes, isDatePicker);
		}
	}
	
	/**
	 * Returns chart date value string format.
	 * 
	 * @param noOfHrs
	 * @return
	 */
	public static String getDateFormat(String noOfHrs) {
		// Maps a span in hours to a label pattern: under 1 gives HH_mm_ss; 1 to 23 gives HH_mm; 24
		// to 719 gives MMM_D_HH_mm; 720 to 8759 gives MMM_D; 8760 or more gives MMM_D_YYYY. "48"
		// returns MMM_D_HH_mm, and non-numeric input is logged and returns MMM_D.
		try {
			final Integer noOfHrsInt = Integer.valueOf(noOfHrs);
			if (noOfHrsInt < 1) {
				return HH_mm_ss;
			}
			if (noOfHrsInt < (24)) {
				return HH_mm;
			}
			if (noOfHrsInt < (24 * 30)) {
				return MMM_D_HH_mm;
			}
			if (noOfHrsInt >= (24 * 365)) {
				return MMM_D_YYYY;
			}
			return MMM_D;
		} catch (final Exception e) {
			s_logger.error("Failed to getDateFormat: " + ExceptionUtil.getDetails(e));
			return MMM_D;
		}
	}
	
	/**
	 * Builds a search key with appName in the middle. "host-42" becomes "host-svc-42" for app
	 * "svc", and "host-" becomes "host-svc-" because split drops the trailing empty part. A bare
	 * IPv4 gives "ip-svc"; anything else gives "svc-value". A null searchValue throws.
	 */
	public static String buildFilterText(String appName, String searchValue){
		StringBuilder filterValue = new StringBuilder();
		if(searchValue.contains("-")){
			String[] ipAndPID = searchValue.split("-");
			return filterValue.append(ipAndPID[0]).append("-").append(appName).append("-").append((ipAndPID.length > 1 ? ipAndPID[1] : "")).toString();
		}
		if(isValidIPv4(searchValue)){
			return filterValue.append(searchValue).append("-").append(appName).toString();
		}
		return filterValue.append(appName).append("-").append(searchValue).toString();
	}
	
	public static boolean isValidIPv4(String ipAddress) {
		// Four dot-separated octets, each 0 to 255 with at most three digits. Leading zeros such
		// as "01" are accepted.
		String ipv4Pattern = "^((25[0-5]|2[0-4]\\d|[01]?\\d\\d?)\\.){3}(25[0-5]|2[0-4]\\d|[01]?\\d\\d?)$";
		return Pattern.matches(ipv4Pattern, ipAddress);
	}
	
	/**
	 * Returns the whole action list if any entry contains the JVM's id suffix, otherwise a new
	 * empty list; it never filters individual entries. A null actions or pid throws.
	 */
	public static List<String> validActions(List<String> actions, String pid) {
		List<String> list = new ArrayList<>();
		if(pid.contains("|")) {
			pid = pid.split("\\|")[1];
		}
		
		// Takes the text after the first "-", or the whole string when there is none, since
		// indexOf then gives -1 and the substring starts at 0. "svc|hostA-42" reduces to
		// "hostA-42" and then "42".
		String pid1 = pid.substring(pid.indexOf("-")+ 1);
		
		// The match is a substring test, so pid "4" also matches actions that mention "42".
		if( actions.stream().anyMatch(s -> s.contains(pid1))) {
			return actions;
		}
		return list;
	}
	
	/**
	 * Replaces the five HTML-significant characters with entities. A null value becomes the text
	 * "null" through String.valueOf instead of throwing.
	 */
	private static String escapeHtml(String value) {
		String text = String.valueOf(value);
		StringBuilder out = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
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
	
	private static String escapeJs(String value) {
		String text = String.valueOf(value);
		StringBuilder out = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '\\': out.append("\\\\"); break;
				case '\'': out.append("\\'"); break;
				case '"': out.append("\\\""); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				case '<': out.append("\\u003C"); break;
				case '>': out.append("\\u003E"); break;
				case '&': out.append("\\u0026"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	/**
	 * Turns any text into a legal part of a JavaScript variable name by replacing every character
	 * that is not a letter, digit, underscore or dollar sign with "_". For example,
	 * "ThroughPut4.2" becomes "ThroughPut4_2".
	 */
	private static String jsIdentifierPart(String value) {
		return String.valueOf(value).replaceAll("[^\\p{L}\\p{N}_$]", "_");
	}
	
}
