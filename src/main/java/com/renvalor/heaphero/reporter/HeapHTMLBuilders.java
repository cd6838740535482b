/*
 * Creates one ReportGenerator for a HeapStats and the full set of report section builders that
 * share it. The constructor takes flags from the stats, or a default Flags when they carry none.
 * It builds the generator first, then hands the same stats and generator to every section builder.
 * Section builders reach one another through this holder: the collections builder, for example,
 * reads statsHB for detection and counts and refChainHB for its reference histogram. The static
 * strings are HTML fragments and message texts reused across report sections.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.util.Flags;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;

public class HeapHTMLBuilders {
	/**
	 * Shared by every section builder. It is assigned before any builder is constructed, because
	 * each builder's constructor receives it.
	 */
	public ReportGenerator generator;
	/**
	 * Builders that are handed this holder read the stats through it, for example
	 * hs.badCollections() for collection overhead.
	 */
	public HeapStats hs;
	/**
	 * Other builders consult this one for detection results and counts, so it is the single place
	 * those figures come from.
	 */
	public StatisticsHTMLBuilder statsHB;
	public LargeClassesHTMLBuilder largeClassesHB;
	public LargeObjectsHTMLBuilder largeObjectsHB;
	public ObjectHeaderHTMLBuilder objectHeaderHB;
	public DuplicateStringHTMLBuilder duplicateStringHB;
	public ICollectionsHTMLBuilder iCollectionHTMLBuilder;
	public IObjectArrayHTMLBuilder iObjectArrayHTMLBuilder;
	public IPrimitiveArrayHTMLBuilder iPrimitiveArrayHTMLBuilder;
	public DuplicateObjectsHTMLBuilder duplicateObjectsHTMLBuilder;
	public DuplicatePrimitiveArrayHTMLbuilder duplicatePrimitiveArrayHTMLbuilder;
	public BoxedHTMLBuilder boxedHTMLBuilder;
	public FinalizationHTMLBuilder finalizationHTMLBuilder;
	public OthersSectionHTMLBuilder othersSectionHTMLBuilder;
	public ObjectTreeHTMLBuilder objectTreeHB;
	/**
	 * The inefficient collections builder calls this one for its reference histogram and for the
	 * check on whether that histogram exists.
	 */
	public OnewayReferenceChainHTMLBuilder refChainHB;
	//Common error messages and texts
	public static final String NOT_AVAILABLE = "n/a";
	public static final String NONE = "None";
	public static final String NOT_REPORTED = "Not reported in the heap dump.";
	/**
	 * Three non-breaking spaces, which HTML does not collapse, so the gap stays visible as
	 * padding.
	 */
	public static final String WASTED_MEM_SPACE = "&nbsp;&nbsp;&nbsp;"; 
	/**
	 * Ends in '#', so a section anchor appended to it forms a link to that part of the report
	 * page.
	 */
	public static final String HEAP_JSP = "heap-report2_0.jsp#";
	public static final String LINK_ICON = "<i class=\"fa fa-external-link-alt\" style=\"color:#FB4D2A;\"></i>";
	
	public HeapHTMLBuilders(HeapStats hs){
		this.hs = hs;
		Flags flags = null;
		// Falling back to a default Flags means ReportGenerator always receives a non-null flags
		// object, even when the stats were built without any.
		if(hs.flags != null){
			flags = hs.flags;
		}else{
			flags = new Flags("2.0", true);
		}
		// The generator must exist before the lines below, since each builder is constructed with
		// it.
		generator = new ReportGenerator(hs, flags);
		statsHB = new StatisticsHTMLBuilder(hs, generator);
		largeClassesHB = new LargeClassesHTMLBuilder(hs, generator);
		largeObjectsHB = new LargeObjectsHTMLBuilder(hs, generator);
		objectHeaderHB = new ObjectHeaderHTMLBuilder(hs, generator);
		duplicateStringHB = new DuplicateStringHTMLBuilder(hs, generator);
		iCollectionHTMLBuilder = new ICollectionsHTMLBuilder(hs, generator);
		iObjectArrayHTMLBuilder = new IObjectArrayHTMLBuilder(hs, generator);
		iPrimitiveArrayHTMLBuilder = new IPrimitiveArrayHTMLBuilder(hs, generator);
		duplicateObjectsHTMLBuilder = new DuplicateObjectsHTMLBuilder(hs, generator);
		duplicatePrimitiveArrayHTMLbuilder = new DuplicatePrimitiveArrayHTMLbuilder(hs, generator);
		boxedHTMLBuilder = new BoxedHTMLBuilder(hs, generator);
		finalizationHTMLBuilder = new FinalizationHTMLBuilder(hs, generator);
		othersSectionHTMLBuilder = new OthersSectionHTMLBuilder(hs, generator);
		objectTreeHB = new ObjectTreeHTMLBuilder(hs, generator);
		refChainHB = new OnewayReferenceChainHTMLBuilder(hs, generator);
	}


	/**
	 * Evaluated once when the class loads, so a later change to the value returned by
	 * supportEmail() does not reach this text or the messages built from it.
	 */
	public static final String CONTACT = "Please retry. If problem continues, please send email to " + EmailConfig.supportEmail() + ". We will take a look at it ASAP.";
	/**
	 * Each error message below ends with the same CONTACT text, so support wording changes in one
	 * place.
	 */
	public static final String ERR_SESSION_EXPIRED = "Sorry, it looks like session has expired. " + CONTACT;
	public static final String ERR_PROBLEM_REQUEST = "Sorry, it looks like there is problem in the request. " + CONTACT;
	public static final String ERR_GENERIC = "Sorry! Failed to report. " + CONTACT;
	public static final String EE = "<a href=\"http://product.example/heap-pricing.jsp\" target=\"_blank\"><u style=\"color:#FB4D2A;\">Enterprise Edition.</u></a>";
	public static final String BUY_EE = "<p>To see this section, please purchase <a href=\"http://product.example/heap-pricing.jsp\" target=\"_blank\"><u style=\"color:#FB4D2A;\">Enterprise Edition.</u></a></p>";
	public static final String RE_BUY_EE = "<p>To see our recommendations, please purchase <a href=\"http://product.example/heap-pricing.jsp\" target=\"_blank\"><u style=\"color:#FB4D2A;\">Enterprise Edition.</u></a></p>";
	public static final String TRIAL_EE = "<a href=\"./heap-trial-registration.jsp\" class=\"text-hh-theme text-decoration-underline\"><u>Enterprise Edition</u></a> ";
	public static final String EE_PRICING = "<a href=\"./heap-pricing.jsp\" target=\"_blank\" class=\"text-hh-theme text-decoration-underline\"><strong>Enterprise Edition</strong></a>"; 
	public static final String RE_FAILED = "Sorry! Failed to build recommendation. " +CONTACT;

	//For object tree
	public static final String N_ROW_TABLE_HEADER = "<div id=\"readMoreReadLess%d\"><div class=\"table-responsive\"><table class=\"table table-bordered\"><tr><th>Object Tree</th><th>Percentage</th><th>size</th></tr>";
	public static final String TABLE_FOOTER = "</table></div>";
	public static final String DOWNLOAD_TRIAL = "download <a href=\"heap-trial-registration.jsp\" target=\"_blank\" style=\"color:#FB4D2A;text-decoration:underline;\"><u>Enterprise Edition</u></a> and run tool locally."; 
	/**
	 * Chosen once at class load. When the app is neither enterprise, nor enterprise hosted, nor a
	 * dashboard instance, the tip includes DOWNLOAD_TRIAL for large files. Otherwise only the
	 * compression advice is shown.
	 */
	public static final String UPLOAD_TIP = !AppOffering.isEnterprise() && !AppOffering.isEnterpriseHosted() && !CloudUtil.isDashboardInstance() ? 
			"<span style=\"color:#F17028;\"><i class=\"far fa-lightbulb fa-bulb-1x\" aria-hidden=\"true\"></i></span>  <b style=\"font-size:20px;\">Tips for fast uploads:</b> <br/><span style=\"font-size:13px;\">1. Compress to .zip, .gz format and then upload.<br/>2. For large files, "+DOWNLOAD_TRIAL+"</span>"
			: "<span style=\"color:#F17028;\"><i class=\"far fa-lightbulb fa-bulb-1x\" aria-hidden=\"true\"></i></span>  <span style=\"font-size:13px;\">For better performance compress to .zip, .gz formats and then upload</span>";
	

	public static final String ICON_TOP_CONTENTS = "<i class=\"far fa-lightbulb orange \"></i>";
	public static final String ICON_WHO_IS = "<i class=\"far fa-question-circle orange \"></i>";
	public static final String ICON_HOW_TO_FIX = "<i class=\"fas fa-wrench orange \"></i>";
	public static final String ICON_TYPES_CONTENTS = "<i class=\"fas fa-list orange \"></i>";
	public static final String ICON_THREAD_DUMP = "<i class=\"fas fa-code-branch orange fa-3x\"></i>";
	public static final String ICON_MEMORY_LEAK = "<i class=\"fas fa-bomb orange fa-3x\"></i>";
	/**
	 * The same icon as ICON_MEMORY_LEAK, followed by a non-breaking space, for use directly before
	 * text.
	 */
	public static final String ICON_MEMORY_LEAK_SPACE = "<i class=\"fas fa-bomb orange fa-3x\"></i>&nbsp;";
}
