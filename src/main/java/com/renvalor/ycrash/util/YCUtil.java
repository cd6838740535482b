/*
 * Holds page names, logo names and blog addresses for the web pages, and picks among them by
 * testing the request URI, the session user and the product offering. Other helpers read incident
 * data through StoreMan: the app name, taken from stored metadata with the request parameter as a
 * fallback, and the "m3" tag in the notes. The file also chooses the cloud storage handler from
 * configuration and zero-pads small numbers. Every request-based method logs exceptions and
 * returns a fixed fallback value.
 */
package com.renvalor.ycrash.util;

import com.renvalor.academy.entity.VerificationLandingPage;
import com.renvalor.entity.Org;
import com.renvalor.util.AppOffering;
import com.renvalor.util.AppOfferingEnum;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.storage.AWSS3Handler;
import com.renvalor.ycrash.storage.GCSHandler;
import com.renvalor.ycrash.storage.StorageHandler;
import com.renvalor.ycrash.storage.StoreMan;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCUtil {
	private static final Logger s_logger = LogManager.getLogger(YCUtil.class);

	public static final String DASHBOARD_URL = "yc-dashboard-calendar.jsp";
	public static final String TOP_ANALYZER_URL = "yc-top-analyzer.jsp";
	public static final String ACCESSLOG_URL = "yc-accesslog-parser.jsp";
	public static final String TOP_REPORT_PUBLIC_URL = "yc-report-top-public.jsp";
	public static final String TOP_ANALYZER_LOGO = "yc-top-logo.jpg";
	public static final String YC_WEBSITE_LOGO = "YCrash logo.png";
	public static final String NETSTAT_ANALYZER_LOGO = "yc-netstat-logo.jpg";
	public static final String ACCESSLOG_LOGO = "AccessLogParsing.png";
	public static final String NETSTAT_ANALYZER_URL = "yc-netStat-analyzer.jsp";
	public static final String NETSTAT_REPORT_PUBLIC_URL = "yc-report-netStat-public.jsp";
	public static final String INDEX_URL = "yc-index.jsp";
	public static final String YCC_INDEX_URL = "yc-signin.jsp";
	public static final String TOP_BLOG_URL = "https://blog.vendor.example/category/top-command/";
	public static final String YCRASH_BLOG_URL = "https://blog.vendor.example/";
	public static final String TOP_ANALYZER_INTERNAL_URL="yc-top-analyzer-internal.jsp";
	public static final String JVM_TRAINING_PAGE_URL="java-performance-training.jsp";
	public static final String JVM_COURSE_PAGE_URL="java-performance-course.jsp";
	
	/**
	 * The branches are tested in order, so the top-analyzer pages take priority over access-log,
	 * netstat, academy and the offering checks. On the top pages, an anonymous user outside the
	 * enterprise offerings gets the public analyzer, and everyone else gets the internal page. The
	 * access-log branch returns the page name without the URL prefix. Any exception falls back to
	 * the prefixed index page.
	 */
	public static String logoURL(HttpServletRequest request){
		try {
			String requestURI = request.getRequestURI();
			if (requestURI.contains(TOP_ANALYZER_URL) || requestURI.contains(TOP_REPORT_PUBLIC_URL) ||requestURI.contains(TOP_ANALYZER_INTERNAL_URL)) {
				if(request.getSession().getAttribute("user") == null && !AppOffering.isEnterprise() && !AppOffering.isEnterpriseHosted()) {
					return TextUtil.getURLWithPrefix(request, YCUtil.TOP_ANALYZER_URL);
				}else {
					return TextUtil.getURLWithPrefix(request, YCUtil.TOP_ANALYZER_INTERNAL_URL);
				}
			}else if (requestURI.contains(ACCESSLOG_URL)) {
					return ACCESSLOG_URL;
			}else if (requestURI.contains(NETSTAT_ANALYZER_URL) || requestURI.contains(NETSTAT_REPORT_PUBLIC_URL)) {
				if (!AppOffering.isEnterprise() && !AppOffering.isEnterpriseHosted()){
					return INDEX_URL;
				}else{
					return NETSTAT_ANALYZER_URL;
				}
			} else if(AppOffering.isAcademyAppPages(request)) {
				return VerificationLandingPage.ACADEMY_LP.getUrl();
			}else if (AppOfferingEnum.isFree()) {
				if(request.getSession().getAttribute("user") == null) {
					return TextUtil.getURLWithPrefix(request, INDEX_URL);
				}else {
					return TextUtil.getURLWithPrefix(request, DASHBOARD_URL);
				}
			}else {
				if (!AppOffering.isEnterprise() && !AppOffering.isEnterpriseHosted()){
					return TextUtil.getURLWithPrefix(request, INDEX_URL);
				}else{
					return TextUtil.getURLWithPrefix(request, DASHBOARD_URL);
				}
			}
		}catch (Exception e) {
			s_logger.error("Failed to compute logoURL: " + ExceptionUtil.getDetails(e));
			return TextUtil.getURLWithPrefix(request, YCUtil.INDEX_URL);		
		}
	}
	
	/**
	 * This uses the same rule as the top-page branch of logoURL: with no session user and no
	 * enterprise offering, it returns the public analyzer, and otherwise the internal one.
	 */
	public static String topPageURL(HttpServletRequest request) {
			if(request.getSession().getAttribute("user") == null && !AppOffering.isEnterprise() && !AppOffering.isEnterpriseHosted()) {
				return TextUtil.getURLWithPrefix(request, YCUtil.TOP_ANALYZER_URL);
		}else {
			return TextUtil.getURLWithPrefix(request, YCUtil.TOP_ANALYZER_INTERNAL_URL);
		}
	}
	
	/**
	 * The public netstat report page does not match the netstat analyzer name, so it gets the
	 * default logo.
	 */
	public static String logo(HttpServletRequest request) {
		try {
			if (request.getRequestURI().contains(YCUtil.TOP_ANALYZER_URL) || request.getRequestURI().contains(YCUtil.TOP_ANALYZER_INTERNAL_URL)) {
				return YCUtil.TOP_ANALYZER_LOGO;
			} else if (request.getRequestURI().contains(YCUtil.NETSTAT_ANALYZER_URL)) {
				return YCUtil.NETSTAT_ANALYZER_LOGO;
			} else if (request.getRequestURI().contains(YCUtil.ACCESSLOG_URL)) {
				return YCUtil.ACCESSLOG_LOGO;
			}else {
				return YCUtil.YC_WEBSITE_LOGO;
			}
		}catch (Exception e) {
			s_logger.error("Failed to compute logoURL: " + ExceptionUtil.getDetails(e));		
			return YCUtil.YC_WEBSITE_LOGO; 
		}
	}
	
	/**
	 * The public top report counts as a top page here, even though logo does not check it.
	 */
	public static String blogURL(HttpServletRequest request) {
		try {
			if (request.getRequestURI().contains(YCUtil.TOP_ANALYZER_URL) || request.getRequestURI().contains(YCUtil.TOP_REPORT_PUBLIC_URL)|| request.getRequestURI().contains(YCUtil.TOP_ANALYZER_INTERNAL_URL)) {
				return YCUtil.TOP_BLOG_URL;
			}else {
				return YCUtil.YCRASH_BLOG_URL;
			}
		}catch (Exception e) {
			s_logger.error("Failed to compute blog URL: " + ExceptionUtil.getDetails(e));		
			return YCUtil.YCRASH_BLOG_URL; 
		}
		
	}
	/**
	 * The name stored in the incident metadata takes priority over the "app" request parameter. It
	 * returns null when the request is null or when an exception occurs.
	 */
	public static String appName(HttpServletRequest request) {
		try {
			if(request==null) { return null;}
			String appName = appNameFromMetaData(request);
			if(StringUtil.isValid(appName)) {return appName;}
			return request.getParameter("app");
		}catch (Exception e) {
			s_logger.error("Failed to compute appName: " + ExceptionUtil.getDetails(e));		
			return null;
		}
	}
	
	/**
	 * This only applies to yCrash report requests. It reads the metadata from the RCA storage
	 * directory computed from the request itself.
	 */
	private static String appNameFromMetaData(HttpServletRequest request) {
		try {
			if(!AppOffering.isYCrashReport(request)) {return null;}
			StoreMan storeMan = StoreMan.getInstance(request);
			String dirPath=storeMan.computeStorageDir(request,Workflow.RCA).toString();
			MetaData metaData = storeMan.readMetaData(dirPath);
			if(metaData==null || metaData.getAppName()==null) {
				return null;
			}
			return metaData.getAppName();
		}catch (Exception e) {
			s_logger.error("Failed to compute appNameFromMetaData: " + ExceptionUtil.getDetails(e));		
			return null;
		}
	}
	
	/**
	 * This is true only for a yCrash report whose stored notes have an "m3" tag. Missing notes and
	 * any exception give false.
	 */
	public static boolean isM3Incident(HttpServletRequest request) {
		try {
			if(!AppOffering.isYCrashReport(request)) 
			{return Boolean.FALSE;}
			StoreMan storeMan = StoreMan.getInstance(request);
			String storagePath=storeMan.computeStorageDir(request,Workflow.RCA).toString();
			Notes notes = storeMan.readNotes(storagePath);
			if(notes==null){
				return false;
			}
			return notes.getTags().contains("m3");
		}catch (Exception e) {
			s_logger.error("Failed to check report type: " + ExceptionUtil.getDetails(e));		
		}
		return false;
	}
	/**
	 * S3 is checked first, so it wins when both S3 and GCS are configured. It is also the default
	 * when neither is configured.
	 */
	public static StorageHandler getStorageHandlerInstance(Org org) {
		if(StorageConfigurations.isS3Configured()) {
			return new AWSS3Handler(org);
		}
		if(StorageConfigurations.isGCSConfigured()) {
			return new GCSHandler(org);
		}
		return new AWSS3Handler(org);
	}

	/**
	 * Pads to two digits: 7 becomes "07", and 12 stays "12".
	 */
	public static String getObsoluteValue(int value) {
		return value > 9 ? String.valueOf(value) : ("0"+value);
	}
}
