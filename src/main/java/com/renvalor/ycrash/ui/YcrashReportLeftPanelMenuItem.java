/*
 * Defines the left-panel entries of the report page and renders them as a `<nav>` list. Each
 * constant holds a label, a sprite icon id, an SVG width and height, a ReportURL that supplies the
 * link and the active CSS class, and an optional extra class. buildYcrashLeftMenu opens the nav
 * and calls buildYcrashReportMenuItem once per entry in a fixed order. BOOMI is added only when
 * the boomi flag is set. Only THREADS is passed the multi-dump result, so only it can grow a list
 * of per-dump subpages.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.reporter.FastThreadHTMLReporter;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.report.ReportURL;

import javax.servlet.http.HttpServletRequest;

public enum YcrashReportLeftPanelMenuItem {
	
	/**
	 * Argument order is label, icon id, ReportURL, width, height, extraClass; labels are written
	 * unescaped, so "<br>" breaks the line.
	 */
	SUMMARY("Summary", "report", ReportURL.overview,24,24,null),
	GARBAGE_COLLECTION("Garbage<br>Collection", "trash", ReportURL.gc,22,28,null),
	THREADS("Threads","threads", ReportURL.threadDump,28,28,null),
	HEAP("Heap","chart",ReportURL.heapDump, 26, 26, "ft-heap"),
	PROCESSES("Processes","process",ReportURL.top, 41, 42, null),
	STORAGE("Storage","folder", ReportURL.disk, 28, 21, null),
	NETWORK("Network","internet", ReportURL.netStat, 32, 32, null),
	RESOURCES("Resources","resources",ReportURL.vmStat, 29, 25, null),
	APP_LOGS("App Logs","log", ReportURL.applog, 25, 33, null),
	KERNEL("Kernel", "kernel", ReportURL.kernel, 36, 35, null),
	BOOMI("Boomi", "boomi", ReportURL.boomi, 36, 35, null),
	EXTENDED_DATA("Extended Data", "extended-data", ReportURL.extendedData, 36, 35, null);
	
	private String label; // Text shown on the left panel.
	private String icon; // Icon image id to be used in front of the text.
	/**
	 * Written as the svg width and height attributes of the icon.
	 */
	private int width;
	private int height;
	private ReportURL reportURL; // URL for this feature. It also tells whether to highlight the left side panel menu.
	private String extraClass; // Used by ft-heap
	
	private YcrashReportLeftPanelMenuItem(String label, String icon, ReportURL url, int width, int height, String extraClass) {
		this.label = label;
		this.icon = icon;
		this.reportURL = url;
		this.width = width;
		this.height = height;
		this.extraClass = extraClass;
	}
	
	/**
	 * Builds one `<li>`, and a subpage list for thread dumps when isYcrashReport is true and mdar
	 * holds at least one analysis result.
	 */
	public static String buildYcrashReportMenuItem(YcrashReportLeftPanelMenuItem ycrashLeftPanelMenuItem, HttpServletRequest request, MultiDumpAnalysisResult mdar, YCrashResult ycResult, Boolean isYcrashReport){
		boolean threadAnalyseResults = mdar != null && mdar.getAnalysisResults().size() > 0 ? true : false;
		StringBuilder ycrashLeftMenu = new StringBuilder();
		try {
			// The class value is activeCssClass's result, followed by a space and extraClass when one is
			// set.
			String activeClass = ycrashLeftPanelMenuItem.reportURL.activeCssClass(request);
			if(ycrashLeftPanelMenuItem.extraClass != null) {
				activeClass = activeClass +" "+ycrashLeftPanelMenuItem.extraClass;
			}
			
			ycrashLeftMenu.append("<li class=\"dashboard-nav-li\">")
					.append("<a class=\""+ activeClass +"\" ")
						.append("href=\"").append(ycrashLeftPanelMenuItem.reportURL.get(ycResult, request)).append("\">")
						.append("<span class=\"icon\">")
							.append("<svg width=\"").append(ycrashLeftPanelMenuItem.width).append("\" height=\"").append(ycrashLeftPanelMenuItem.height).append("\">")
								.append("<use xlink:href=\"assets/yc-images/svg-sprite.svg#svg-icon-").append(ycrashLeftPanelMenuItem.icon).append("\"></use>")
							.append("</svg>")
						.append("</span>")
						.append(ycrashLeftPanelMenuItem.label)
					.append("</a>");
				if(isYcrashReport && threadAnalyseResults){
					ycrashLeftMenu.append("<ul class=\"subpages-list\">");
						// Any request URL containing "multi" marks the comparative summary link as
						// active.
						boolean isMultiDump = request.getRequestURL().toString().contains("multi");
						ycrashLeftMenu.append("<li class=\"subpage-li\">")
						.append("<a ").append((isMultiDump) ? "class=\"active\" " : "").append("href='ft-thread-report-multi.jsp?").append(ReportURL.getReportParameters(request)).append("'>Comparative summary</a></li>");
						// Links are numbered from 1, so with no dumpId parameter (value 0) no
						// per-dump link is active; with dumpId=2 and three results, the second
						// link gets class active.
						int dumpIdCounter = 0;
						int dumpIdSupplied = 0;
						String dumpId = request.getParameter("dumpId");
						if(dumpId!=null) {
							// A non-numeric dumpId throws NumberFormatException, which is caught
							// below, so the list item is returned unclosed, holding only what was
							// appended so far.
							dumpIdSupplied = Integer.parseInt(dumpId);
						}
						for(AnalysisResult analysisResult : mdar.getAnalysisResults()){							
							dumpIdCounter++;
							ycrashLeftMenu.append("<li class=\"subpage-li\">")
							.append("<a ").append((dumpIdCounter == dumpIdSupplied) ? "class=\"active\" " : "").append("href='ft-thread-report.jsp?dumpId=").append(dumpIdCounter).append("&").append(ReportURL.getReportParameters(request)).append("'>")
							.append(FastThreadHTMLReporter.tdName(analysisResult, dumpIdCounter)).append("</a></li>");	
						}	
					ycrashLeftMenu.append("</ul>");
				}
			ycrashLeftMenu.append("</li>");
		
		}catch (Exception e){
		
		}
		
		// After any exception in the try block, whatever had been built so far is still returned.
		return ycrashLeftMenu.toString();
	}
	
	/**
	 * isThreadAnalyser and boomi are unboxed here, so both must be non-null or a
	 * NullPointerException escapes this method.
	 */
	public static String buildYcrashLeftMenu(HttpServletRequest request, YCrashResult ycResult , MultiDumpAnalysisResult mdar ,Boolean isThreadAnalyser , Boolean boomi){
		StringBuilder ycrashLeftMenu = new StringBuilder();
		// The thread analyser view gets a data-app attribute; other views get the nav-type2 class.
		String cssClass = (isThreadAnalyser) ? " data-app=\"ycrash\"" : " class=\"nav-type2\"";
		ycrashLeftMenu.append("<nav id=\"dashboard-nav\" "+ cssClass +">");
				ycrashLeftMenu.append("<ul class=\"dashboard-nav-ul\">");		
				ycrashLeftMenu.append(buildYcrashReportMenuItem(YcrashReportLeftPanelMenuItem.SUMMARY, request , null, ycResult, isThreadAnalyser));
				ycrashLeftMenu.append(buildYcrashReportMenuItem(YcrashReportLeftPanelMenuItem.GARBAGE_COLLECTION, request , null, ycResult, isThreadAnalyser));
				ycrashLeftMenu.append(buildYcrashReportMenuItem(YcrashReportLeftPanelMenuItem.THREADS, request , mdar, ycResult, isThreadAnalyser));
				ycrashLeftMenu.append(buildYcrashReportMenuItem(YcrashReportLeftPanelMenuItem.HEAP, request , null, ycResult, isThreadAnalyser));
				ycrashLeftMenu.append(buildYcrashReportMenuItem(YcrashReportLeftPanelMenuItem.PROCESSES, request , null, ycResult, isThreadAnalyser));
				ycrashLeftMenu.append(buildYcrashReportMenuItem(YcrashReportLeftPanelMenuItem.STORAGE, request , null, ycResult, isThreadAnalyser));
				ycrashLeftMenu.append(buildYcrashReportMenuItem(YcrashReportLeftPanelMenuItem.NETWORK, request , null, ycResult, isThreadAnalyser));
				ycrashLeftMenu.append(buildYcrashReportMenuItem(YcrashReportLeftPanelMenuItem.RESOURCES, request , null, ycResult, isThreadAnalyser));
				ycrashLeftMenu.append(buildYcrashReportMenuItem(YcrashReportLeftPanelMenuItem.APP_LOGS, request , null, ycResult, isThreadAnalyser));
				ycrashLeftMenu.append(buildYcrashReportMenuItem(YcrashReportLeftPanelMenuItem.KERNEL, request , null, ycResult, isThreadAnalyser));
				if(boomi) {
					ycrashLeftMenu.append(buildYcrashReportMenuItem(YcrashReportLeftPanelMenuItem.BOOMI, request , null, ycResult, isThreadAnalyser));
				}
				ycrashLeftMenu.append(buildYcrashReportMenuItem(YcrashReportLeftPanelMenuItem.EXTENDED_DATA, request , null, ycResult, isThreadAnalyser));
				ycrashLeftMenu.append("</ul>"); 
		ycrashLeftMenu.append("</nav>"); 
		
		return ycrashLeftMenu.toString();
	}
}
