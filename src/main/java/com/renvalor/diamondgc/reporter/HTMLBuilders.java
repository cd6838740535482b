/*
 * Runs a fixed series of per-problem report builders over one GC analysis result, then turns what
 * they found into an ordered list of problem types and one happy-face verdict. build creates each
 * builder fresh, calls its process method and keeps it in a public field. processErrors then asks
 * those builders for their fire-drill icons and counts any valid icon string as a detected
 * problem. The problem list is attached to the result before it is filled, so the result holds
 * every problem added afterwards. The boolean fields are state shared between processErrors and
 * anything reading this object, and they hold meaningful values only after build has run.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.entity.OverAllocatedMemoryStats;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.diamondgc.runtime.GCRuntimeProfile;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.entity.GCThreshold;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class HTMLBuilders {
	
   public static final String HTML_BUILDERS="HTML_BUILDERS";
   /**
    * Font Awesome icon tags in 2x, 3x and 5x sizes, carrying Bootstrap tooltip attributes that
    * place the tooltip below the icon.
    */
   public static final String HAPPY_FACE_2X="<i class=\"fa fa-smile-o fa-2x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";
   public static final String FROWN_FACE_2X="<i class=\"fa fa-frown-o fa-2x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";
   public static final String WARNING_2X="<i class=\"fa fa-exclamation-triangle fa-2x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";
   public static final String HAPPY_FACE="<i class=\"fa fa-smile-o fa-3x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";
   public static final String FROWN_FACE="<i class=\"fa fa-frown-o fa-3x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";
   public static final String FROWN_FACE_5X="<i class=\"fa fa-frown-o fa-5x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";
   public static final String LIGHTBULB_5X="<i class=\"fa fa-lightbulb-o fa-5x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";
   
   public GCDurationHTMLBuilder gcDurationHTMLBuilder;	
   public ConsecutiveFullGCHTMLBuilder consecutiveFullGCHTMLBuilder;
   public AcuteMemoryLeakHTMLBuilder acuteMemoryLeakHTMLBuilder;
   public ThroughputHTMLBuilder throughputHTMLBuilder;
   public ApplicationWaitingHTMLBuilder appWaitingHTMLBuilder;
   public SysMoreUserTimeHTMLBuilder sysMoreUserTimeHTMLBuilder;
   public MetadataThresholdHTMLBuilder metadataThresholdHTMLBuilder;
   public EvacuationFailureIntelligence evacuationFailureIntelligence;
   public SafePointHTMLBuilder safePointIntelligence;
   public AllocationStallHTMLBuilder  allocationStallHTMLBuilder;
   public GCCauseHTMLBuilder gcCauseHTMLBuilder;
   public PremiumFeatureHTMLBuilder premirumFeatureHTMLBuilder;
   public StringDedupHTMLBuilder stringdedupHTMLBuilder;
   public TimeFilterUIBuilder timeFilterUIOptionsBuilder;
   /**
    * Detection flags written by processErrors; each stays false until then.
    */
   public boolean isMemoryLeak;
   public boolean isMetaSpaceMemoryLeak;
   public boolean isConsecutiveFullGC;
   public boolean isAcuteMemoryLeak;
   public boolean isLongPause;
   public boolean isThroughputSuffering;
   public boolean isMemoryOverAllocated;
   public boolean isAppWaitingForResources;
   public boolean isSysMoreThanUserTime;
   public boolean isMetadataGCThresholdHit;
   public boolean isEvacuationFailure;
   public boolean isSafePointFailure;
   public boolean isAllocationStall;
   /**
    * Boxed, so it stays null until processErrors assigns it, unlike the primitive flags above.
    */
   public Boolean isHappyFace;
   /**
    * Time unit chosen by WebJSONBuilder.durationTimeUnit for this result and passed to the
    * duration builder.
    */
   public TimeUnitType tu;
   
   /**
    * Call order matters: each builder must be processed before processErrors reads its icon, and
    * the throughput builder must be processed before the builders that take it as an argument.
    */
   public void build(GCAnalysisResult result, GCThreshold threshold, HttpServletRequest request) {
	    List<GCProblemType> gcProblems = new ArrayList<>();
	    // The same list instance is filled later by processErrors and then given to the premium
	    // feature builder, so the result sees every problem added.
	    result.setGCProblems(gcProblems);
	    com.renvalor.framework.entity.Runtime runtime = result.getRuntime();
	    // When the result carries no runtime, the Java runtime profile is used.
	    GCRuntimeProfile profile = runtime != null ? GCRuntimeProfile.of(runtime) : GCRuntimeProfile.of(com.renvalor.framework.entity.Runtime.JAVA);
	    tu = WebJSONBuilder.durationTimeUnit(result);
	    gcDurationHTMLBuilder = new GCDurationHTMLBuilder();
	    gcDurationHTMLBuilder.process(result, threshold, tu, request, profile);
		consecutiveFullGCHTMLBuilder = new ConsecutiveFullGCHTMLBuilder();
		consecutiveFullGCHTMLBuilder.process(result, request, profile);
		acuteMemoryLeakHTMLBuilder = new AcuteMemoryLeakHTMLBuilder();
		acuteMemoryLeakHTMLBuilder.process(result, request);
		throughputHTMLBuilder = new ThroughputHTMLBuilder();
		throughputHTMLBuilder.process(result, request, profile);
		appWaitingHTMLBuilder = new ApplicationWaitingHTMLBuilder(); 
		// Takes the already processed throughput builder, as do the sys-more-than-user-time and
		// safe point builders below.
		appWaitingHTMLBuilder.process(result, throughputHTMLBuilder, request);
		sysMoreUserTimeHTMLBuilder = new SysMoreUserTimeHTMLBuilder();
		sysMoreUserTimeHTMLBuilder.process(result, throughputHTMLBuilder, request);
		evacuationFailureIntelligence = new EvacuationFailureIntelligence();
		evacuationFailureIntelligence.process(result);
		safePointIntelligence = new SafePointHTMLBuilder();
		safePointIntelligence.process(result, throughputHTMLBuilder, request);
		allocationStallHTMLBuilder = new AllocationStallHTMLBuilder();
		allocationStallHTMLBuilder.process(result, GCStatsHTMLBuilder.MetricType.STALL);
		stringdedupHTMLBuilder = new StringDedupHTMLBuilder();
		stringdedupHTMLBuilder.process(result);
		gcCauseHTMLBuilder = new GCCauseHTMLBuilder();
		timeFilterUIOptionsBuilder = new TimeFilterUIBuilder();
		timeFilterUIOptionsBuilder.build(result);
		// Runs only after every builder it queries has been processed; the premium builder comes
		// after it because it receives the filled problem list.
		processErrors(result, gcProblems);
		premirumFeatureHTMLBuilder = new PremiumFeatureHTMLBuilder();
		premirumFeatureHTMLBuilder .process(gcProblems, result);
	}	
   
   /**
    * Needs the builder fields set by build; called on a fresh instance it throws
    * NullPointerException at the first builder access. Problems are added in the order checked
    * here, so that order is the list order.
    */
   public void processErrors(GCAnalysisResult result, List<GCProblemType> gcProblems) {
			isMemoryLeak = result.isMemoryLeak();
			if(isMemoryLeak)
				gcProblems.add(GCProblemType.MEMORY_LEAK);
			isMetaSpaceMemoryLeak = result.isMetaSpaceMemoryLeak();
			if(isMetaSpaceMemoryLeak)
				gcProblems.add(GCProblemType.METASPACE_MEMORY_LEAK);
			// A builder signals a problem by returning a valid icon string; an invalid one, such
			// as empty, means no problem.
			isConsecutiveFullGC = StringUtil.isValid(consecutiveFullGCHTMLBuilder.fireDrillIcon());
			if(isConsecutiveFullGC)
				gcProblems.add(GCProblemType.CONS_FULL_GC);
			isAcuteMemoryLeak = StringUtil.isValid(acuteMemoryLeakHTMLBuilder.fireDrillIcon());
			if(isAcuteMemoryLeak)
				gcProblems.add(GCProblemType.ACUTE_MEMORY_LEAK);
			isLongPause = StringUtil.isValid(gcDurationHTMLBuilder.toLongPauseIcon());
			if(isLongPause)
				gcProblems.add(GCProblemType.LONG_PAUSE);
			isThroughputSuffering = StringUtil.isValid(throughputHTMLBuilder.fireDrillIcon());
			if(isThroughputSuffering)
				gcProblems.add(GCProblemType.THROUGHPUT_SUFFERING);
			// Over-allocation is tested only when neither a long pause nor a throughput problem
			// was found. For example, if isLongPause is true, isMemoryOverAllocated is false and
			// OverAllocatedMemoryStats is never called.
			isMemoryOverAllocated = (!isLongPause && !isThroughputSuffering) ?  OverAllocatedMemoryStats.isMemoryOverAllocated(result) : false;
			if(isMemoryOverAllocated)
				gcProblems.add(GCProblemType.OVER_ALLOCATED_MEMORY);
			isAppWaitingForResources = StringUtil.isValid(appWaitingHTMLBuilder.fireDrillIcon());
			if(isAppWaitingForResources)
				gcProblems.add(GCProblemType.APP_WAITING_RESOURCES);
			isSysMoreThanUserTime = StringUtil.isValid(sysMoreUserTimeHTMLBuilder.fireDrillIcon());
			if(isSysMoreThanUserTime)
				gcProblems.add(GCProblemType.SYS_MORE_USER_TIME);
			isEvacuationFailure = StringUtil.isValid(evacuationFailureIntelligence.fireDrillIcon());
			if(isEvacuationFailure)
				gcProblems.add(GCProblemType.EVACUATION_FAILURE);
			isSafePointFailure = StringUtil.isValid(safePointIntelligence.fireDrillIcon());
			if(isSafePointFailure)
				gcProblems.add(GCProblemType.SAFE_POINT_FAILURE);
			isAllocationStall = StringUtil.isValid(allocationStallHTMLBuilder.fireDrillIcon());
			if(isAllocationStall)
				gcProblems.add(GCProblemType.ALLOCATION_STALL);
			// Combines every flag, together with the result and the throughput builder, into the
			// single happy-face verdict; it must run last because it reads all the flags set
			// above.
			isHappyFace = GCUtil.isHappyFace(result, throughputHTMLBuilder, isMemoryLeak, isConsecutiveFullGC, isAcuteMemoryLeak, 
											isLongPause, isThroughputSuffering, isMetadataGCThresholdHit, isAppWaitingForResources, isEvacuationFailure, 
											isSysMoreThanUserTime,isSafePointFailure, isAllocationStall, isMetaSpaceMemoryLeak, isMemoryOverAllocated);
	}
}
