/*
 * Maps each report page to one or more URL prefixes and builds the links, the active-tab CSS class
 * and the app-log submenu that report pages render. get() picks a prefix per report, falling back
 * to a no-data page when a license check fails or no result or file is found. suffixURL() then
 * appends the query that getReportParameters() builds from the current request. The static
 * reportUrls map is filled once, after all constants exist, from every prefix with its query cut
 * off, and backs isReportURL(). Most methods log failures and return an empty string or false
 * instead of throwing.
 */
package com.renvalor.ycrash.report;

import com.renvalor.entity.Org;
import com.renvalor.framework.api.APIServlet;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.URLBuilder;
import com.renvalor.ycrash.api.BundleUploadServlet;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum ReportURL {

    
    /**
     * The first prefix of each constant is the link target used by get(); any further prefixes
     * only serve activeCssClass() matching and the reportUrls keys.
     */
    overview("yc-report.jsp?"),
    /**
     * gc holds a bare query fragment as a prefix, so any request URL containing dumpType=gc marks
     * this tab active.
     */
    gc("yc-load-report-gc?", "diamondgc-report.jsp",
            "dumpType=gc",
            "nm-report.jsp"),

    threadDump("yc-load-report-ft?", "ft-thread-report-multi.jsp",
            "ft-thread-report.jsp", "dumpType=td"),
    top("yc-report-top.jsp?"),
    disk("yc-report-df.jsp?"),
    netStat("yc-report-netStat.jsp?"),
    vmStat("yc-report-vmstat.jsp?"),
    kernel("yc-report-kernel.jsp?"),
    applog("yc-report-applog.jsp?",
            "yc-report-applog-errors.jsp?",
    		"yc-report-applog-repetition.jsp?",
    		"yc-report-applog-timegap.jsp",
    		"yc-report-applog-pii.jsp",
    		"yc-report-applog-patterns.jsp",
    		"yc-report-applog-patterns-manage.jsp"),
    heapDump("yc-load-report-hd?",
            "dumpType=hd", "heap-report2_0.jsp","yc-report-trimmed-heap.jsp?","heap-report-wc.jsp"),
    
    boomi("yc-report-boomi.jsp?"),
    extendedData("yc-report-extended-data.jsp?"),
    trimmedHeap("yc-report-trimmed-heap.jsp?dumpType=hd");
    private static final Logger s_logger = LogManager.getLogger(ReportURL.class);

    public static final String FAULT = "fault";
    public static final String FAULT_PARAM = "&" + FAULT + "=t";
    public static final String NO_DATA_GC_REPORT_URL = "yc-report-no-data.jsp?dumpType=gc";
    public static final String NO_DATA_FT_REPORT_URL = "yc-report-no-data.jsp?dumpType=td";
    public static final String NO_DATA_HD_REPORT_URL = "yc-report-no-data.jsp?dumpType=hd";
    public static final String HD_ANALYSIS_TRACKER = "yc-hd-analysis-tracker.jsp?dumpType=hd"+"&inProgress=t";

    public static final String NO_LICENSE_PARAM = "&noLicense=true";

    /**
     * Fault URLs are the no-data pages with fault=t appended, e.g.
     * yc-report-no-data.jsp?dumpType=gc&fault=t.
     */
    public static final String FAULT_GC_REPORT_URL = NO_DATA_GC_REPORT_URL
            + FAULT_PARAM;
    public static final String FAULT_FT_REPORT_URL = NO_DATA_FT_REPORT_URL
            + FAULT_PARAM;
    public static final String FAULT_HD_REPORT_URL = NO_DATA_HD_REPORT_URL
            + FAULT_PARAM;
    
    /**
     * This initializer runs after the enum constants and s_logger are created, so values() inside
     * initReportLinkList() sees every constant.
     */
    private static Map<String, Boolean> reportUrls = initReportLinkList();
    private String[] urlPrefixes;

    private ReportURL(String... urlPrefixes) {
        this.urlPrefixes = urlPrefixes;
    }

    /**
     * Returns the constant's own array, not a copy.
     */
    public String[] getUrlPrefixes(){
        return this.urlPrefixes;
    }

    public String getUrlPrefix(){
        return this.urlPrefixes[0];
    }

    public String get(HttpServletRequest request) {
        return this.get(null, request);
    }

    /**
     * Returns an empty string on any exception. The result may be null; the existence checks then
     * fall back to files located through the request.
     */
    public String get(YCrashResult result, HttpServletRequest request) {
        try {
            String uPrefix = null;
            switch (this) {
                case gc: {
                    // Without a GC license, the no-data page with noLicense=true is chosen before
                    // any existence check runs.
                    if (!LCFilter.isGCLicense()) {
                        uPrefix = NO_DATA_GC_REPORT_URL+NO_LICENSE_PARAM;
                        break;
                    }
                    uPrefix = doesGCReportExist(result, request)
                                                ?urlPrefixes[0]:NO_DATA_GC_REPORT_URL ;
                    break;
                }

                case threadDump: {
                    if (!LCFilter.isFTLicense()) {
                        uPrefix = NO_DATA_FT_REPORT_URL+NO_LICENSE_PARAM;
                        break;
                    }
                    uPrefix = doesTDReportExist(result, request)
                    					?urlPrefixes[0]:NO_DATA_FT_REPORT_URL;
                    break;
                }

                case heapDump:{
                    if (!LCFilter.isHHLicense()) {
                        uPrefix = NO_DATA_HD_REPORT_URL+NO_LICENSE_PARAM;
                        break;
                    }
                    // Tried in order: a finished heap report with a valid response, an analysis
                    // still in progress (tracker page), index files only (world-class report), a
                    // sub file (trimmed heap view), then a no-data page whose errorRedirect is
                    // popup if a thread dump exists, else docs.
                    if(doesHDReportExist(result, request, false) && ReportBuilder.isValidHDResponse(request)) {
                        uPrefix = urlPrefixes[0];
                    }else if(ReportBuilder.doesHDAnalysisInProgressFileExist(request)){
                        StringBuilder urlPrefixBuilder = new StringBuilder(HD_ANALYSIS_TRACKER);
                        boolean isNewHDReport = ReportBuilder.isNewHDReport(request);
                        if(isNewHDReport){
                        	urlPrefixBuilder.append("&").append("isWCReport").append("=").append("true");
                        }
                        uPrefix = urlPrefixBuilder.toString();
                    } else if(ReportBuilder.doesIndexFilesExists(request, false)) {
                    	// For example, yc-load-report-hd? becomes
                    	// yc-load-report-hd?isWCReport=true; suffixURL then adds & because the
                    	// prefix no longer ends in ?.
                    	StringBuilder urlPrefixBuilder = new StringBuilder(this.urlPrefixes[0]);
                    	urlPrefixBuilder.append("isWCReport").append("=").append("true");
                    	uPrefix = urlPrefixBuilder.toString();
                    }else if(ReportBuilder.doesHDSubFileExist(request)) {
						// trimmedHeap's prefix already carries dumpType=hd, so suffixURL adds &
						// before the report parameters.
						uPrefix = trimmedHeap.getUrlPrefix();
                    } else if(doesTDReportExist(result, request)) {
                        uPrefix = NO_DATA_HD_REPORT_URL + "&errorRedirect=popup";
                    } else {
                    	uPrefix = NO_DATA_HD_REPORT_URL + "&errorRedirect=docs";
                    }
                    break;
                }

                default:
                    uPrefix = urlPrefixes[0];
                    break;
            }
            String suffixURL =  suffixURL(uPrefix, request);
            return suffixURL;
        } catch (Exception e) {
            s_logger.error("Failed to build getOverviewURL: "
                    + ExceptionUtil.getDetails(e));
            return "";
        }
    }

    /**
     * A non-null GC result in the given result wins; otherwise ReportBuilder checks storage for a
     * GC file.
     */
    public static boolean doesGCReportExist(YCrashResult result, HttpServletRequest request) {
        if (result != null && result.getGcResult() != null)
            return true;
        return ReportBuilder.doesGCFileExist(request);
    }

    public static boolean doesTDReportExist(YCrashResult result, HttpServletRequest request) {
        if (result != null && result.getThreadResult() != null)
            return true;
        return ReportBuilder.doesTDFileExist(request);
    }
    
    /**
     * Unlike the other checks, errors here are logged and rethrown; shouldThrowError is passed
     * through to ReportBuilder.
     */
    public static boolean doesHDReportExist(YCrashResult result, HttpServletRequest request, boolean shouldThrowError) {
        try {
            if (result != null && result.getHeapResult() != null)
                return true;
            return ReportBuilder.doesHDFileExist(request, shouldThrowError);
        } catch (Exception e) {
            s_logger.error("Failed to check HDReportExist - "
                    + ExceptionUtil.getDetails(e));
            throw e;
        }
    }

    /**
     * Adds & only when the prefix does not already end in ?, e.g. yc-report-top.jsp? gives
     * yc-report-top.jsp?ou=..., while yc-report-no-data.jsp?dumpType=gc gives
     * ...dumpType=gc&ou=.... A null or invalid prefix yields an empty string.
     */
    public static String suffixURL(String uPrefix, HttpServletRequest request) {
        if (StringUtil.isValid(uPrefix))
            return new StringBuilder(uPrefix)
                    .append(uPrefix.endsWith("?") ? "" : "&")
                    .append(getReportParameters(request)).toString();
        return "";
    }
    
    public static final String NOT_ACTIVE = "";
    public static final String ACTIVE = "active";

    /**
     * Matches by substring against the full request URL including its query, so any prefix of this
     * constant appearing anywhere in it marks the link active.
     */
    public String activeCssClass(HttpServletRequest request) {
        try {
            String url = getFullURL(request);
            for (String urlPrefix : urlPrefixes) {
                if (url.contains(urlPrefix))
                    return ACTIVE;
            }
            return NOT_ACTIVE;
        } catch (Exception e) {
            s_logger.error("Failed to build isActive: "
                    + ExceptionUtil.getDetails(e));
            return NOT_ACTIVE;
        }
    }
    
    /**
     * Rebuilds the URL as the client sent it; the ? is added only when a query string exists.
     */
    public static String getFullURL(HttpServletRequest request) {
          StringBuilder requestURL = new StringBuilder(request.getRequestURL().toString());
          String queryString = request.getQueryString();
          return queryString == null ? requestURL.toString() : requestURL.append('?').append(queryString).toString();
      }

    /**
     * The overview prefix already ends in ?, so the query is appended directly and
     * isPrinterFriendly=true follows it. Without a query, the bare overview link is returned
     * without that flag.
     */
    public static String getRCADownloadPDFURL(HttpServletRequest request) {
        StringBuilder requestURL = new StringBuilder(URLBuilder.urlPrefix(request)).append("/"+overview.getUrlPrefix());
        String queryString = request.getQueryString();
        return queryString == null ? requestURL.toString() : requestURL.append(queryString).append("&isPrinterFriendly=true").toString();
    }
    
    /**
     * Each part starts with &, so the result is either empty or a run of &-prefixed pairs meant to
     * be appended to an existing query. y=t is added only when AppOffering.isYCrashReport holds.
     */
    public static String ycParam(HttpServletRequest request) {
        try{
        	String ts = StringUtil.isValid(request.getParameter("ts")) 
					? "&" + "ts" + "="+request.getParameter("ts") 
					: NOT_ACTIVE;
        	String shareId = StringUtil.isValid(request.getParameter("srId")) 
        					? "&" + "srId" + "="+request.getParameter("srId")
        					: NOT_ACTIVE;
	        return AppOffering.isYCrashReport(request)
	                 ? "&" + "y" + "=t" + ts + shareId
	                 : NOT_ACTIVE + ts + shareId;
        } catch (Exception e) {
            s_logger.error("Failed to compute ycParam: "+ExceptionUtil.getDetails(e));
            return NOT_ACTIVE;
        }
    }    

    public static final String NONE = "";
    public static final String NO_PARAM = "";
    
    /**
     * A path parameter takes precedence: only path, URL-encoded, plus possibly isWCReport is
     * returned, and ou, de, app and ts are dropped. Otherwise ou defaults to the store's default
     * OU and app defaults to yc. isWCReport=true is added only for world-class heap requests
     * (dumpType=hd in any case). Errors give an empty string.
     */
    public static String getReportParameters(HttpServletRequest request) {
        try{
            boolean isWCReport = false; 
            Org org = CloudUtil.getOrg(request);
            StoreMan storeMan = new StoreMan(org);
            String dumpType =  request.getParameter("dumpType");
            boolean isHeapRequest = "hd".equalsIgnoreCase(dumpType);
            isWCReport =  AppOffering.isWorldClassReportRequest(request);

            String path = request.getParameter("path");
            if(path != null){
                StringBuilder builder = new StringBuilder();
                builder.append("path").append("=").append(URLEncoder.encode(path, "UTF-8"));
                if(isWCReport && isHeapRequest){
    				builder.append("&").append("isWCReport").append("=").append("true");
                }
                return builder.toString();
            }            
            
            StringBuilder builder = new StringBuilder();
            builder.append("ou").append("=").append(encodeParam(request.getParameter("ou") != null ? request.getParameter("ou") : storeMan.defaultOU(org)))
            .append("&").append("de").append("=").append(encodeParam(request.getParameter("de")))
            .append("&").append("app").append("=").append(encodeParam(request.getParameter("app") != null ? request.getParameter("app") : "yc"))
            .append("&").append("ts").append("=").append(encodeParam(request.getParameter("ts")));
            
            if(isWCReport && isHeapRequest){
				builder.append("&").append("isWCReport").append("=").append("true");
            }

            String shareId = request.getParameter("srId");
            if(StringUtil.isValid(shareId)) {
            	builder.append("&").append("srId").append("=").append(encodeParam(shareId));
            }

            return builder.toString();
        }catch( Exception e) {
            s_logger.error("Failed to get Report Parameters: " + ExceptionUtil.getDetails(e));
            return "";
        }
    }
    
	/**
	 * Passes null through unchanged, so absent parameters skip encoding.
	 */
	private static String encodeParam(String value) throws UnsupportedEncodingException {
		return value == null ? null : URLEncoder.encode(value, "UTF-8");
	}

	/**
	 * Keys are prefixes cut at the first ?, e.g. yc-report-trimmed-heap.jsp?dumpType=hd becomes
	 * yc-report-trimmed-heap.jsp. Fragments without ?, such as dumpType=gc, are stored whole. A
	 * duplicate from another constant just sets the same key again.
	 */
	private static Map<String, Boolean> initReportLinkList() {
		if(null != reportUrls) {
			return reportUrls;
		}
		reportUrls = new HashMap<String, Boolean>();
		ReportURL[] reportUrlsArray = ReportURL.values();
		for (ReportURL reportUrl: reportUrlsArray) {
			String[] urls = reportUrl.getUrlPrefixes();
			for(String url: urls) {
				int index = url.indexOf("?");
				if(index != -1) {
					url = url.substring(0, index);
				}
				reportUrls.put(url, Boolean.TRUE);
			}
		}
		return reportUrls;
	}
	
	/**
	 * Leading slashes are stripped, so /yc-report.jsp matches the key yc-report.jsp. The match is
	 * exact, so a path still carrying a query or a directory does not match. A null path ends in
	 * the catch and returns false.
	 */
	public static boolean isReportURL(String path) {
		try {
			path = path.replaceAll("^/+", "");
			return reportUrls.containsKey(path);
		} catch(Exception e) {
			s_logger.error("Failed to check report url - "+ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}
	
	/**
	 * Returns a JSON array string of {text, filename, id} entries, one per file under the logs
	 * directory. When the RCA notes carry a log-error# tag, the request is rebuilt as a child
	 * app-log request for that tag's timestamp, and logs are read from the M3 workflow directory
	 * instead. Any failure is logged and the array is closed as it stands, so partial or empty []
	 * output is possible.
	 */
	public static String buildAppLogSubMenus(HttpServletRequest request) {
		StringBuilder subMenus = new StringBuilder();
		subMenus.append("[");
		try {
			StoreMan storeMan =  StoreMan.getInstance(request);
			Notes notes = storeMan.readNotes(storeMan.computeStorageDir(request, Workflow.RCA).toString());
			boolean isM3Incident = notes !=null && notes.getTags() !=null && notes.getTags().contains("log-error#");
			
			if(isM3Incident) {
                String timezoneId = request.getParameter("timezoneId");
				request =  BundleUploadServlet.buildChildRequest(null, request.getParameter("de"), getTimeStampFromTag(notes.getTags()), timezoneId, APIServlet.getAPIKey(request), YCrashDataType.APP_LOG, request);
			}			
			// computeStorageDir returns a builder; logs and a separator are appended to target the
			// logs subdirectory.
			String storageDir = storeMan.computeStorageDir(request, isM3Incident ? Workflow.M3 : Workflow.RCA).append("logs").append(storeMan.separator()).toString();
	        List<String> logs = new ArrayList<String>();
	        storeMan.getStorageHandler().listFilesRecursively(storageDir, logs);
	        
	        Iterator<String> iterator = logs.iterator();
	        boolean first = true;
	        while(iterator.hasNext()){
	        	String log = iterator.next();
	        	if(!first) {
	        		subMenus.append(",");
	        	}else {
	        		first = false;
	        	}
	        	String fileName = getAppLogFilename(storeMan,log);
	        	String name = fileName;
	        	// M3 log files may carry a numeric prefix ("<digits>-"); strip it from the display name
	        	if(isM3Incident && fileName != null) { 
	        		int idx = fileName.indexOf("-"); 
	        		// For example, 12-app gives the display name app; idx > 0 leaves a name that
	        		// starts with - unchanged.
	        		if(idx > 0) { 
	        			String prefix = fileName.substring(0, idx); 
	        			if(prefix.matches("\\d+")) { 
	        				name = fileName.substring(idx + 1); 
	        			} 
	        		} 
	        	}
	        	
	        	// M3 entries encode the stripped display name and others the full file name; id
	        	// always keeps the unstripped name.
	        	String encoded = null;
	        	if(isM3Incident) {
	        		encoded = CodecUtil.base64Encode(name.trim());
	        	} else {
	        		encoded = CodecUtil.base64Encode(fileName.trim());
	        	}
	    		// Double quotes in text and id are backslash-escaped so the JSON string stays
	    		// intact.
	    		subMenus.append("{")
	    		.append("\"text\": \"").append(name.replace("\"", "\\\"")).append("\", ")
	    		.append("\"filename\": \"").append(encoded).append("\", ")
	    		.append("\"id\": \"").append(fileName.replace("\"", "\\\"")).append("\"")
				.append("}");
	        }
		}catch(Exception e) {
			s_logger.error("Failed to build logs submenus: "+ExceptionUtil.getDetails(e));
		}
        subMenus.append("]");
        return subMenus.toString();
	}
	
	/**
	 * Takes the text after the last separator and removes every .txt, e.g. logs/app.txt with
	 * separator / gives app.
	 */
	public static String getAppLogFilename(StoreMan storeMan, String log) {
		return log.substring(log.lastIndexOf(storeMan.separator())+1,log.length()).replace(".txt", "");
	}
	
	/**
	 * Returns the text after # in the first comma-separated tag containing log-error#, e.g.
	 * a,log-error#abc gives abc. No match or an invalid tag gives an empty string. A tag ending in
	 * # makes index 1 fail, which is caught and also gives an empty string.
	 */
	public static String getTimeStampFromTag(String tag) {
		String[] tags;
		try {
			if(StringUtil.isValid(tag)) {
				tags = tag.split(",");
				
				for(String eachTag : tags) {
					if(eachTag.contains("log-error#")) {
						return eachTag.split("#")[1];
					}
				}
				return NOT_ACTIVE;
			}
		}catch(Exception e) {
			s_logger.error("Failed to get timestamp from log-error tag"+ExceptionUtil.getDetails(e));
		}
		return NOT_ACTIVE;
	}
	
	public static void isBoomiDataPresent(HttpServletRequest httpServletRequest) {
		StoreMan storeMan = StoreMan.getInstance(httpServletRequest);
		storeMan.computeStorageDir(httpServletRequest, Workflow.RCA).toString();
	}
	
}
