/*
 * Holds one fixed set of report labels, help texts, feature flags and recommendation constants for
 * each garbage-collected runtime, and builds every set once when the class initializes. The static
 * initializer fills each profile through the nested Builder's chained setters. build() passes the
 * builder to the private constructor, which copies every field, and register() stores the result
 * in an EnumMap keyed by the profile's runtime. Callers get a profile through of(Runtime), or from
 * a parser type through off(GCParserType), and then read its getters; nothing in the class changes
 * a profile after it is built. Values a profile never sets stay null for strings and false for
 * flags.
 */
package com.renvalor.diamondgc.runtime;

import com.renvalor.diamondgc.parser.GCParserType;
import com.renvalor.diamondgc.ui.GcWhatIsThisLinkContent;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.framework.entity.Runtime;
import com.renvalor.util.AppOffering;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/**
 * Instances come only from Builder.build(), because the constructor is private, and the static
 * block registers three of them: Java, .NET and Python. Each instance answers one runtime's
 * questions about wording and capability, so report code can branch on the supportsX() methods and
 * read labels without testing the runtime itself. A getter returns null where that runtime's
 * profile never set the value; for example, getYoungGenLabel() on the Python profile returns null.
 */
public final class GCRuntimeProfile {

	/**
	 * Keyed by the Runtime enum, so it holds at most one profile per constant. This declaration
	 * must stay above the static block: static initializers run in textual order, so if the block
	 * came first, register() would call put on a null map and class loading would fail with an
	 * ExceptionInInitializerError. Every write happens during class initialization, which the JVM
	 * finishes before any other thread can use the class, so later readers see every registered
	 * profile.
	 */
	private static final Map<Runtime, GCRuntimeProfile> PROFILES =
			new EnumMap<>(Runtime.class);
	
	static {

		//Runtime configuration for Java runtime
		register(
				builder(Runtime.JAVA)
						.displayText("JVM")
						.youngGenLabel("Young Generation")
						.oldGenLabel("Old Generation")
						.youngGcLabel("Young GC")
						.fullGcLabel("Full GC")
						.minorGcLabel("Minor GC")
						.youngGenGraphLabel("Young Gen")
						.oldGenGraphLabel("Old Gen")
						.heapLabel("Heap size")
						.metaspaceLabel("Meta Space")
						.permGenLabel("PermGen")
						.tenuringLabel("Tenuring Summary")

						.heapSectionTitleText("JVM Memory Size")
						.heapSectionDescriptionText(
								"(To learn about JVM Memory, <a class=\"popup-youtube\" href=\"https://www.youtube.com/watch?v=uJLOlCuOR4k\"><u>click here</u></a>)"
						)
						.heapChartTitleText("JVM Memory Size - Allocated vs Peak")
						.allocatedTooltipText(
								"Indicates the allocated size for each generation. This data point is gathered from the GC log, thus It may or may not match with the size that is specified by the JVM system properties (i.e. \u2013Xmx, -Xms,\u2026). Say you have configured total heap size (i.e. \u2013Xmx) as 2gb, whereas at runtime if JVM has allocated only 1gb, then in this report you are going to see the allocated size as 1gb only."
						)
						.peakTooltipText(
								"Peak memory utilization of each generation. Typically it won't exceed the allocated size. However in few cases, we have seen peak utilization go beyond allocated size as well, especially in G1 GC."
						)

						.kpiSectionTitleText("Key Performance Indicators")
						.kpiSectionDescriptionText(
								"(Important section of the report. To learn more about KPIs, <a href=\"https://blog.heapreports.example/2016/10/01/garbage-collection-kpi/\" target=\"_blank\"><u>click here</u></a>)"
						)

						.graphsTabYoungLabel("Young Gen")
						.graphsTabOldLabel("Old Gen")
						.graphsTitleYoungLabel("Young Gen")
						.graphsTitleOldLabel("Old Gen")
						.graphsPromotionLabel("Young -> Old")

						.gcStatsSectionTitleText("GC Statistics")
						.objectStatsSectionTitleText("Object Stats")
						.objectStatsSectionHelpText("Amount of objects created in the application is reported in this section")
						.cpuStatsSectionTitleText("CPU Stats")
						.cpuStatsSectionHelpText("Amount of CPU time consumed due to Garbage Collection is reported in this section")
						.cpuStatsSectionLearnMoreText(
								"(To learn more about CPU stats, <a href=\"https://blog.heapreports.example/2022/08/05/garbage-collection-cpu-statistics/\" target=\"_blank\"><u>click here</u></a>)"
						)
						.runtimeArgumentsSectionTitleText("JVM Arguments")
						.runtimeArgumentsSectionHelpText("JVM arguments that were passed to the application.")
						.runtimeArgumentsSectionLearnMoreText(
								"(To learn about JVM Arguments,<a href=\"https://blog.heapreports.example/2020/03/18/7-jvm-arguments-of-highly-effective-applications/\" target=\"_blank\"><u> click here</u></a>)"
						)

						.gcCausesSectionTitleText("GC Causes")
						.gcCausesSectionHelpText("Reports reasons which triggered GCs")
						.gcCausesSectionDescriptionText("What events caused GCs & how much time they consumed?")

						.tenuringSummarySectionTitleText("Tenuring Summary")
						.tenuringSummarySectionHelpText("Reports object aging summary in Young generation")

						.stringDedupSectionTitleText("String Deduplication Metrics")

						.allocationStallSectionTitleText("Threads Affected By Allocation Stalls")
						.allocationStallSectionHelpText("Threads that were affected by allocation stalls")
						.allocationStallSectionLearnMoreText(
								"To learn more about Allocation Stall"
						)

						.memoryLeakSectionTitleText("Memory Leak")
						.memoryLeakSectionHelpText("Indicates whether application is suffering from memory leak")
						.consecutiveFullGCSectionTitleText("Consecutive Full GC")
						.consecutiveFullGCSectionHelpText("Indicates whether application is suffering from consecutive full GCs. When full gcs run consecutively, application wouldn't be able to "
								+ "perform any acitivity during that window")
						.longPauseSectionTitleText("Long Pause")
						.longPauseSectionHelpText("Indicates whether application is suffering from long GC pauses. Long GC pauses are unfavourable for application's performance.")
						.safePointDurationSectionTitleText("Safe Point Duration")
						.safePointDurationSectionHelpText("Total amount of time Application threads are stopped in safe point")
						.safePointDurationSectionLearnMoreText(
								"To learn more about SafePoint duration"
						)

						.devOpsChampionAppsText("JVMs")
						.devopsChampionBlogLink("https://blog.heapreports.example/garbage-collection-log-analysis-api/")

						.noMemoryLeakIntroText("No major memory leaks.")
						.noMemoryLeakNoteText(
								"(<b>Note:</b> there are <a target=\"_blank\" href=\"https://files.vendor.example/2014/12/outofmemoryerror2.pdf\"><u>8 flavours of OutOfMemoryErrors</u></a>. With GC Logs you can diagnose only 5 flavours of them"
										+ "(Java heap space, GC overhead limit exceeded, Requested array size exceeds VM limit, Permgen space, Metaspace). So in other words, your application could be still suffering"
										+ " from memory leaks, but need other tools to diagnose them, not just GC Logs.)"
						)
						.oomText(
								"Our analysis tells that your application is suffering from memory leak. It can cause OutOfMemoryError, JVM to freeze, poor response time and high CPU consumption."
						)
						.oomMetaspaceText(
								"Our analysis tells that your application is suffering from memory leak in metaspace region. It can cause OutOfMemoryError, JVM to freeze, poor response time and high CPU consumption."
						)

						.supportsMetaspace(true)
						.supportsPermGen(true)
						.supportsTenuring(true)
						.supportsSafePoints(true)
						.supportsG1Phases(true)
						.supportsStringDedup(true)
						.supportsAllocationStall(true)
						.supportsCPUsectionKPI(true)
						.supportsExportData(getEnterpriseFlag())
						.memoryLeakRecommendation(BusinessOppurtunity.MEMORY_LEAK)
						.consecutiveFullGC(BusinessOppurtunity.CONSECUTIVE_FULL_GC)
						.poorThroughPut(BusinessOppurtunity.POOR_THROUGHPUT)
						.longPauseGC(BusinessOppurtunity.LONG_PAUSE)
						.metaspaceMemoryLeak(BusinessOppurtunity.MEMORY_LEAK_METASPACE)
						.memoryOverAllocated(BusinessOppurtunity.OVER_ALLOCATED_MEMORY)
						.gcStatisticsBlogLink("http://blog.vendor.example/2016/04/06/gc-logging-user-sys-real-which-time-to-use/")
						.gcThroughPutIncreaseYoung("It looks like your application is experiencing poor GC Throughput. To improve it, consider increasing the Young size by 20% and observe the impact.")
						.gcThroughPutDecreaseYoung("It looks like your application is experiencing poor GC Throughput. To improve it, consider decreasing the Gen 0 + Gen1 size by 20% and observe the impact.")
						.gcPauseDecreaseYoung("It looks like your application is experiencing long GC pauses. To improve it, consider decreasing the Gen 0 + Gen1 size by 20% and observe the impact.")
						
						.keySectionYouTubeLink("https://www.youtube.com/watch?v=dN7S1RoKNYo")
						
						.heapAfterGc(GcWhatIsThisLinkContent.javaHeapAfterGC())
						.heapBeforeGC(GcWhatIsThisLinkContent.javaHeapBeforeGC())
						.GCDuration(GcWhatIsThisLinkContent.gcDuration())
						.PauseGCDuration(GcWhatIsThisLinkContent.javaPauseGcDuration())
						.ReclaimedBytes(GcWhatIsThisLinkContent.gcReclaimedBytes())
						.YoungGenerationGen0Gen1(GcWhatIsThisLinkContent.javaYoungGen())
						.OldGenerationGen2(GcWhatIsThisLinkContent.javaOldGen())
						.AllocPromotion(GcWhatIsThisLinkContent.allocationPromotion())
						.metaSpace(GcWhatIsThisLinkContent.javaMetaSpace())
						
						.minorGcStatsGcReclaimed("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Amount of bytes removed from memory through @{displayText}\"></i>")
						.minorGcStatsAvgTime("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Average time taken by the @{displayText}s (i.e. total time taken by all @{displayText}s / number of @{displayText}s)\"></i>")
						.minorGcIntervalAvg("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Average time interval between @{displayText}s\"></i>")
						.fullGcStatsGcReclaimed("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Amount of bytes removed from memory through @{displayText}\"></i>")
						.fullGcStatsAvgTime("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Average time taken by the @{displayText}s (i.e. total time taken by all @{displayText}s / number of @{displayText}s)\"></i>")
						.fullGcStatsGcIntervalAvg("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Average time between consecutive Gen0 + Gen1 collection events. " +
								"A very low interval may indicate your application is allocating objects at a high rate, putting pressure on the ephemeral generations.\"></i>")
						.objectStatsTotalCreatedBytes("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Amounts of bytes created by the application. To have best performance, create as minimal bytes as possible\"></i>")
						.objectStatsPromotedBytes("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Amounts of bytes that are promoted from Young Generation to Old Generation\"></i>")
						.objectStatsAvgCreationRate("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Objects creation rate by the application. When more objects are created, more GCs has to be run to reclaim those objects from memory. Single best tip for optimized performance is to keep the allocation rate as low as possible.\"></i>")
						.objectStatsAvgPromotionRate("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Objects promoted rate from Young Generation to Old Generation. When more objects are promoted to Old generation, Full GC will be run more frequently.\"></i>")
						.totalGcStatsGcCount("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Total number of GC Events (inlcudes both Minor & Full).\"></i>")
						.totalGcStatsReclaimedBytes("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Amount of bytes removed from memory through GC\"></i>")
						.totalGcStatsGcTime("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Amount of time spent on GC (i.e. Minor + Full GC times).\"></i>")
						.totalGcStatsAvgGcTime("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Average time of GC(i.e. total time spent by GCs / number of GCs)\"></i>")
						.totalGcStatsGcIntervalAvgTime("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Average time interval between GCs\"></i>")
						
						.build()
		);

		
		// Registers the .NET profile. It names the generations Gen 0 + Gen 1 and Gen 2, and it
		// passes null for the metaspace, PermGen and tenuring labels and for the tenuring and
		// string-dedup section titles. Every supports flag is false except supportsExportData,
		// which takes getEnterpriseFlag() in the same way as the Java profile. Recommendations use
		// the DOT_NET_ constants of BusinessOppurtunity. The what-is-this content comes from two
		// sources: heap before and after GC and metaspace use the java methods of
		// GcWhatIsThisLinkContent, and the other six use the dotnet methods. minorGcIntervalAvg
		// keeps the @{displayText} token.
		register(
				builder(Runtime.DOT_NET)
						.displayText(".NET")
						.youngGenLabel("Gen 0 + Gen 1")
						.oldGenLabel("Gen 2")
						.youngGcLabel("Gen 0 + Gen 1 GC")
						.fullGcLabel("Gen 2 GC")
						.minorGcLabel("Gen 0 + Gen 1 GC")
						.youngGenGraphLabel("Gen 0 + Gen 1")
						.oldGenGraphLabel("Gen 2")
						.heapLabel("Managed heap size")
						.metaspaceLabel(null)
						.permGenLabel(null)
						.tenuringLabel(null)

						.heapSectionTitleText(".NET Heap Size")
						.heapSectionDescriptionText(
								"(To learn about .NET managed memory, <a class=\"popup-youtube\" href=\"https://www.youtube.com/watch?v=uJLOlCuOR4k\"><u>click here</u></a>)"
						)
						.heapChartTitleText(".NET Heap Size - Allocated vs Peak")
						.allocatedTooltipText(
								"Indicates the allocated size for each generation. This data point is gathered from the GC log, thus It may or may not match with the size that is configured by .NET GC settings (i.e. GCHeapHardLimit, GCHeapAffinitizeMask, etc.). Say you have configured a heap limit as 2gb, whereas at runtime if .NET GC has allocated only 1gb, then in this report you are going to see the allocated size as 1gb only."
						)
						.peakTooltipText(
								"Peak memory utilization of each generation. Typically it won't exceed the allocated size. However in few cases, peak utilization may go beyond allocated size as well."
						)

						.kpiSectionTitleText("Key Performance Indicators")
						.kpiSectionDescriptionText(
								"(Important section of the report. To learn more about .NET GC KPIs, <a href=\"https://blog.heapreports.example/dotnet-gc-kpi/\" target=\"_blank\"><u>click here</u></a>)"
						)

						.graphsTabYoungLabel("Gen 0 + Gen 1")
						.graphsTabOldLabel("Gen 2")
						.graphsTitleYoungLabel("Gen 0 + Gen 1")
						.graphsTitleOldLabel("Gen 2")
						.graphsPromotionLabel("Gen0 + Gen1 -> Gen2")

						.gcStatsSectionTitleText("GC Statistics")
						.objectStatsSectionTitleText("Object Stats")
						.objectStatsSectionHelpText("Amount of objects created in the application is reported in this section")
						.cpuStatsSectionTitleText("CPU Stats")
						.cpuStatsSectionHelpText("Amount of CPU time consumed due to Garbage Collection is reported in this section")
						.cpuStatsSectionLearnMoreText(
								"(To learn more about CPU stats, <a href=\"https://blog.heapreports.example/dotnet-gc-cpu-statistics/\" target=\"_blank\"><u>click here</u></a>)"
						)
						.runtimeArgumentsSectionTitleText(".NET GC Arguments")
						.runtimeArgumentsSectionHelpText(".NET GC arguments that were passed to the application.")
						.runtimeArgumentsSectionLearnMoreText(
								"(To learn about .NET Arguments,<a href=\"https://blog.heapreports.example/dotnet-runtime-configuration/\" target=\"_blank\"><u> click here</u></a>)"
						)

						.gcCausesSectionTitleText("GC Causes")
						.gcCausesSectionHelpText("Reports reasons which triggered GCs")
						.gcCausesSectionDescriptionText("What events caused GCs & how much time they consumed?")

						.tenuringSummarySectionTitleText(null)
						.stringDedupSectionTitleText(null)

						.allocationStallSectionTitleText("Threads Affected By Allocation Stalls")
						.allocationStallSectionHelpText("Threads that were affected by allocation stalls")
						.allocationStallSectionLearnMoreText(
								"To learn more about Allocation Stall"
						)

						.memoryLeakSectionTitleText("Memory Leak")
						.memoryLeakSectionHelpText("Indicates whether application is suffering from memory leak")
						.consecutiveFullGCSectionTitleText("Consecutive Gen 2 GC")
						.consecutiveFullGCSectionHelpText("Indicates whether the application is suffering from consecutive Gen2 GC collections. Consecutive Gen2 collections are a strong signal of severe memory pressure. "
								+ "It means the Gen2 heap is growing faster than it can be reclaimed. If these are blocking Gen2 collections, the application is fully paused for the entire duration. Even with Background Gen2 GC, "
								+ "consecutive collections starve the application of CPU and significantly degrade throughput and response times.")
						.longPauseSectionTitleText("Long Pause")
						.longPauseSectionHelpText("Indicates whether application is suffering from long GC pauses. Long GC pauses are unfavourable for application's performance.")
						.safePointDurationSectionTitleText("Safe Point Duration")
						.safePointDurationSectionHelpText("Total amount of time Application threads are stopped in safe point")
						.safePointDurationSectionLearnMoreText(
								"To learn more about SafePoint duration"
						)

						.devOpsChampionAppsText(".NET applications")
						.devopsChampionBlogLink("https://blog.heapreports.example/dotnet-gc-analysis-api/")

						.noMemoryLeakIntroText("No major memory leaks.")
						.noMemoryLeakNoteText(
								"(<b>Note:</b> .NET applications can experience "
										+ "<a target=\"_blank\" href=\"https://learn.microsoft.com/en-us/dotnet/api/system.outofmemoryexception\"><u>OutOfMemoryException</u></a> for various reasons. With .NET GC Logs you can diagnose memory issues "
										+ "related to the managed heap (Gen 0, Gen 1, Gen 2, and Large Object Heap). However, your application could still be suffering from memory "
										+ "leaks or other memory-related issues that require additional diagnostic tools like heap dumps or performance profilers to fully diagnose, not just GC Logs.)"
						)
						.oomText(
								"Our analysis tells that your application is suffering from memory leak. It can cause OutOfMemoryError, .NET to freeze, poor response time and high CPU consumption."
						)
						.oomMetaspaceText(
								"Our analysis tells that your application is suffering from memory leak in metaspace region. It can cause OutOfMemoryError, .NET to freeze, poor response time and high CPU consumption."
						)

						.supportsMetaspace(false)
						.supportsPermGen(false)
						.supportsTenuring(false)
						.supportsSafePoints(false)
						.supportsG1Phases(false)
						.supportsStringDedup(false)
						.supportsAllocationStall(false)
						.supportsCPUsectionKPI(false)
						.supportsExportData(getEnterpriseFlag())
						.memoryLeakRecommendation(BusinessOppurtunity.DOT_NET_MEMORY_LEAK)
						.consecutiveFullGC(BusinessOppurtunity.DOT_NET_CONSECUTIVE_FULL_GC)
						.poorThroughPut(BusinessOppurtunity.DOT_NET_POOR_THROUGHPUT)
						.longPauseGC(BusinessOppurtunity.DOT_NET_LONG_PAUSE)
						.metaspaceMemoryLeak(BusinessOppurtunity.DOT_NET_MEMORY_LEAK_METASPACE)
						.memoryOverAllocated(BusinessOppurtunity.DOT_NET_OVER_ALLOCATED_MEMORY)
						.gcStatisticsBlogLink("https://blog.heapreports.example/dotnet-gc-statistics/")
						.gcThroughPutIncreaseYoung("It looks like your application is experiencing poor GC Throughput. To improve it, consider increasing the Gen 0 + Gen1 size by 20% and observe the impact.")
						.gcThroughPutDecreaseYoung("It looks like your application is experiencing poor GC Throughput. To improve it, consider decreasing the Gen 0 + Gen1 size by 20% and observe the impact.")
						.gcPauseDecreaseYoung("It looks like your application is experiencing long GC pauses. To improve it, consider decreasing the Gen 0 + Gen1 size by 20% and observe the impact.")
						
						.keySectionYouTubeLink("https://www.youtube.com/watch?v=dN7S1RoKNYo")
						
						.heapAfterGc(GcWhatIsThisLinkContent.javaHeapAfterGC())
						.heapBeforeGC(GcWhatIsThisLinkContent.javaHeapBeforeGC())
						.GCDuration(GcWhatIsThisLinkContent.dotnetGcDuration())
						.PauseGCDuration(GcWhatIsThisLinkContent.dotnetPauseGcDuration())
						.ReclaimedBytes(GcWhatIsThisLinkContent.dotnetReclaimedBytes())
						.YoungGenerationGen0Gen1(GcWhatIsThisLinkContent.dotnetGen0Gen1())
						.OldGenerationGen2(GcWhatIsThisLinkContent.dotnetGen2())
						.AllocPromotion(GcWhatIsThisLinkContent.dotnetAllocationPromotion())
						.metaSpace(GcWhatIsThisLinkContent.javaMetaSpace())
						
						.minorGcStatsGcReclaimed("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Total memory reclaimed by Gen0 + Gen1 (ephemeral) collections. These are short-lived object collections and typically account for the majority of memory reclaimed during normal application operation.\"></i>")
						.minorGcStatsAvgTime("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Average wall-clock duration of a single Gen0 + Gen1 collection. These are always stop-the-world events, " +
								"but are typically very short since only the ephemeral heap segment is collected.\"></i>")
						.minorGcIntervalAvg("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Average time interval between @{displayText}s\"></i>")
						.fullGcStatsGcReclaimed("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Total memory reclaimed by Gen2 (full) collections. Note: In .NET, Background GC is the default mode for Gen2, " +
								"which performs most of its work concurrently alongside the application, making the exact reclaimed bytes harder to isolate from ephemeral collections. " +
								"This is why the value may show n/a in some cases.\"></i>")
						.fullGcStatsAvgTime("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Average wall-clock duration of a single Gen2 collection. Gen2 collections are significantly more expensive than Gen0 + Gen1 collections " +
								"since the entire managed heap (including the Large Object Heap) is collected. Frequent or long Gen2 collections are a strong indicator of memory pressure or excessive object promotion.\"></i>")
						.fullGcStatsGcIntervalAvg("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Average time between consecutive Gen2 collection events. A low interval (frequent Gen2 GCs) is a red flag; it typically means too many objects " +
								"are surviving the ephemeral generations and being promoted to Gen2, or that the Gen2 heap is growing and triggering frequent full collections.\"></i>")
						.objectStatsTotalCreatedBytes("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Total size of all objects allocated by the application during the observed period. In .NET, small objects (< 85 KB) are initially allocated in Gen0, " +
								"while large objects (\u2265 85 KB) are allocated directly on the Large Object Heap (LOH). A high value here simply reflects how allocation-heavy your application is.\"></i>")
						.objectStatsPromotedBytes("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Total size of objects promoted from the ephemeral generations (Gen0 + Gen1) into Gen2 during the observed period. In .NET, an object is promoted when " +
								"it survives a GC collection, i.e., it is still referenced and cannot be reclaimed. A high total promoted bytes value means a large volume of objects " +
								"are escaping short-lived memory and accumulating in Gen2.\"></i>")
						.objectStatsAvgCreationRate("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Objects creation rate by the application. When more objects are created, more GCs has to be run to reclaim those objects from memory. " +
								"Single best tip for optimized performance is to keep the allocation rate as low as possible.\"></i>")
						.objectStatsAvgPromotionRate("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Average rate at which objects are being promoted from the ephemeral generations (Gen0 + Gen1) into Gen2, expressed in MB/sec. " +
								"When more objects are promoted to Gen2, the Gen2 heap grows faster, causing Gen2 (full) collections to run more frequently, which are the most expensive type of GC event in .NET.\"></i>")
						.totalGcStatsGcCount("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Total number of GC events fired by the .NET runtime, including both ephemeral collections (Gen0 + Gen1) and full collections (Gen2).\"></i>")
						.totalGcStatsReclaimedBytes("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Total memory reclaimed across all GC events (Gen0 + Gen1 + Gen2 collections) during the observed period.\"></i>")
						.totalGcStatsGcTime("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Total wall-clock time spent across all GC events (Gen0 + Gen1 + Gen2 collections) during the observed period.\"></i>")
						.totalGcStatsAvgGcTime("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Average wall-clock duration of a single GC event, computed across all GC types (Gen0 + Gen1 and Gen2 collections).\"></i>")
						.totalGcStatsGcIntervalAvgTime("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Average time elapsed between consecutive GC events (of any type). " +
								"A low interval indicates the .NET runtime is triggering GC very frequently, which may signal memory pressure.\"></i>")
						.build()
		);
		
		// Registers the Python profile. Every generation, GC-kind, graph label and graph-tab label
		// is null, as are the metaspace, PermGen and tenuring labels, so any getter for that
		// wording returns null here. Every supports flag is false, and supportsExportData gets a
		// literal false instead of the enterprise flag, so export reads as off for Python whatever
		// the offering. The recommendations combine the general constants with
		// DOT_NET_POOR_THROUGHPUT and DOT_NET_OVER_ALLOCATED_MEMORY, and the three full-GC help
		// texts are the same strings the .NET profile passes. off() never returns this profile;
		// only of(Runtime.PYTHON) reaches it.
		register(
				builder(Runtime.PYTHON)
						.displayText("Python")
						.youngGenLabel(null)
						.oldGenLabel(null)
						.youngGcLabel(null)
						.fullGcLabel(null)
						.minorGcLabel(null)
						.heapLabel("Heap size")
						.youngGenGraphLabel(null)
						.oldGenGraphLabel(null)
						.metaspaceLabel(null)
						.permGenLabel(null)
						.tenuringLabel(null)

						.heapSectionTitleText("Python memory usage")
						.heapSectionDescriptionText(
								"(To learn about Python memory management, click here)"
						)
						.heapChartTitleText("Python memory usage - Allocated vs Peak")
						.allocatedTooltipText(
								"Indicates the allocated size for each generation. This data point is gathered from the GC log, thus It may or may not match with the configured memory settings."
						)
						.peakTooltipText(
								"Peak memory utilization of each generation. Typically it won't exceed the allocated size."
						)

						.kpiSectionTitleText("Python GC performance indicators")
						.kpiSectionDescriptionText(
								"(Important section of the report. To learn more about Python GC KPIs, click here)"
						)

						.graphsTabYoungLabel(null)
						.graphsTabOldLabel(null)
						.graphsTitleYoungLabel(null)
						.graphsTitleOldLabel(null)
						.graphsPromotionLabel(null)

						.gcStatsSectionTitleText("Python GC Statistics")
						.objectStatsSectionTitleText("Object Stats")
						.objectStatsSectionHelpText("Amount of objects created in the application is reported in this section")
						.cpuStatsSectionTitleText("CPU Stats")
						.cpuStatsSectionHelpText("Amount of CPU time consumed due to Garbage Collection is reported in this section")
						.cpuStatsSectionLearnMoreText("(To learn more about CPU stats, click here)")
						.runtimeArgumentsSectionTitleText("Python GC Arguments")
						.runtimeArgumentsSectionHelpText("Python GC arguments that were passed to the application.")
						.runtimeArgumentsSectionLearnMoreText(
								"(To learn about Python GC arguments, click here)"
						)

						.gcCausesSectionTitleText("GC Causes")
						.gcCausesSectionHelpText("Reports reasons which triggered GCs")
						.gcCausesSectionDescriptionText("What events caused GCs & how much time they consumed?")

						.tenuringSummarySectionTitleText(null)
						.stringDedupSectionTitleText(null)
						.allocationStallSectionTitleText("Threads Affected By Allocation Stalls")
						.allocationStallSectionHelpText("Threads that were affected by allocation stalls")
						.allocationStallSectionLearnMoreText("To learn more about Allocation Stall")
						.memoryLeakSectionTitleText("Memory Leak")
						.memoryLeakSectionHelpText("Indicates whether application is suffering from memory leak")
						.consecutiveFullGCSectionTitleText("Consecutive Full GC")
						.consecutiveFullGCSectionHelpText("Indicates whether application is suffering from consecutive full GCs. When full gcs run consecutively, application wouldn't be able to "
								+ "perform any acitivity during that window")
						.longPauseSectionTitleText("Long Pause")
						.longPauseSectionHelpText("Indicates whether application is suffering from long GC pauses. Long GC pauses are unfavourable for application's performance.")
						.safePointDurationSectionTitleText("Safe Point Duration")
						.safePointDurationSectionHelpText("Total amount of time Application threads are stopped in safe point")
						.safePointDurationSectionLearnMoreText(
								"To learn more about SafePoint duration"
						)

						.devOpsChampionAppsText("Python applications")
						.devopsChampionBlogLink("https://blog.heapreports.example/garbage-collection-log-analysis-api/")

						.noMemoryLeakIntroText("No major memory leaks.")
						.noMemoryLeakNoteText(
								"(<b>Note:</b> your application could still be suffering from memory leaks, but may need other tools to diagnose them, not just GC Logs.)"
						)
						.oomText(
								"Our analysis tells that your application is suffering from memory leak. It can cause OutOfMemoryError, Python to freeze, poor response time and high CPU consumption."
						)
						.oomMetaspaceText(
								"Our analysis tells that your application is suffering from memory leak in metaspace region. It can cause OutOfMemoryError, Python to freeze, poor response time and high CPU consumption."
						)

						.supportsMetaspace(false)
						.supportsPermGen(false)
						.supportsTenuring(false)
						.supportsSafePoints(false)
						.supportsG1Phases(false)
						.supportsStringDedup(false)
						.supportsAllocationStall(false)
						.supportsCPUsectionKPI(false)
						.supportsExportData(false)
						.memoryLeakRecommendation(BusinessOppurtunity.MEMORY_LEAK)
						.consecutiveFullGC(BusinessOppurtunity.CONSECUTIVE_FULL_GC)
						.poorThroughPut(BusinessOppurtunity.DOT_NET_POOR_THROUGHPUT)
						.longPauseGC(BusinessOppurtunity.LONG_PAUSE)
						.metaspaceMemoryLeak(BusinessOppurtunity.MEMORY_LEAK_METASPACE)
						.memoryOverAllocated(BusinessOppurtunity.DOT_NET_OVER_ALLOCATED_MEMORY)
						.gcStatisticsBlogLink("http://blog.vendor.example/2016/04/06/gc-logging-user-sys-real-which-time-to-use/")
						.gcThroughPutIncreaseYoung("It looks like your application is experiencing poor GC Throughput. To improve it, consider increasing the Young size by 20% and observe the impact.")
						.gcThroughPutDecreaseYoung("It looks like your application is experiencing poor GC Throughput. To improve it, consider decreasing the Gen 0 + Gen1 size by 20% and observe the impact.")
						.gcPauseDecreaseYoung("It looks like your application is experiencing long GC pauses. To improve it, consider decreasing the Gen 0 + Gen1 size by 20% and observe the impact.")
						
						.keySectionYouTubeLink("https://www.youtube.com/watch?v=dN7S1RoKNYo")
						
						.heapAfterGc(GcWhatIsThisLinkContent.javaHeapAfterGC())
						.heapBeforeGC(GcWhatIsThisLinkContent.javaHeapBeforeGC())
						.GCDuration(GcWhatIsThisLinkContent.gcDuration())
						.PauseGCDuration(GcWhatIsThisLinkContent.javaPauseGcDuration())
						.ReclaimedBytes(GcWhatIsThisLinkContent.gcReclaimedBytes())
						.YoungGenerationGen0Gen1(GcWhatIsThisLinkContent.javaYoungGen())
						.OldGenerationGen2(GcWhatIsThisLinkContent.javaOldGen())
						.AllocPromotion(GcWhatIsThisLinkContent.allocationPromotion())
						.metaSpace(GcWhatIsThisLinkContent.javaMetaSpace())
						
						.minorGcStatsGcReclaimed("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Amount of bytes removed from memory through @{displayText}\"></i>")
						.minorGcStatsAvgTime("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Average time taken by the @{displayText}s (i.e. total time taken by all @{displayText}s / number of @{displayText}s)\"></i>")
						.minorGcIntervalAvg("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Average time interval between @{displayText}s\"></i>")
						.fullGcStatsGcReclaimed("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Total memory reclaimed by Gen2 (full) collections. Note: In .NET, Background GC is the default mode for Gen2, " +
								"which performs most of its work concurrently alongside the application, making the exact reclaimed bytes harder to isolate from ephemeral collections. " +
								"This is why the value may show n/a in some cases.\"></i>")
						.fullGcStatsAvgTime("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Average wall-clock duration of a single Gen2 collection. Gen2 collections are significantly more expensive than Gen0 + Gen1 collections " +
								"since the entire managed heap (including the Large Object Heap) is collected. Frequent or long Gen2 collections are a strong indicator of memory pressure or excessive object promotion.\"></i>")
						.fullGcStatsGcIntervalAvg("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Average time between consecutive Gen2 collection events. A low interval (frequent Gen2 GCs) is a red flag; it typically means too many objects " +
								"are surviving the ephemeral generations and being promoted to Gen2, or that the Gen2 heap is growing and triggering frequent full collections.\"></i>")
						.objectStatsTotalCreatedBytes("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Amounts of bytes created by the application. To have best performance, create as minimal bytes as possible\"></i>")
						.objectStatsPromotedBytes("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Amounts of bytes that are promoted from Young Generation to Old Generation\"></i>")
						.objectStatsAvgCreationRate("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Objects creation rate by the application. When more objects are created, more GCs has to be run to reclaim those objects from memory. " +
								"Single best tip for optimized performance is to keep the allocation rate as low as possible.\"></i>")
						.objectStatsAvgPromotionRate("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Objects promoted rate from Young Generation to Old Generation. When more objects are promoted to Old generation, Full GC will be run more frequently.\"></i>")
						.totalGcStatsGcCount("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Total number of GC Events (inlcudes both Minor & Full).\"></i>")
						.totalGcStatsReclaimedBytes("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Amount of bytes removed from memory through GC\"></i>")
						.totalGcStatsGcTime("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Amount of time spent on GC (i.e. Minor + Full GC times).\"></i>")
						.totalGcStatsAvgGcTime("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Average time of GC(i.e. total time spent by GCs / number of GCs)\"></i>")
						.totalGcStatsGcIntervalAvgTime("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" " +
								"data-toggle=\"tooltip\" data-placement=\"bottom\" " +
								"title=\"Average time interval between GCs\"></i>")
						.build()
		);
	}
	
	
	
	/**
	 * Asks AppOffering whether the enterprise offering is active and turns any Exception it throws
	 * into false. This keeps a failing lookup from escaping the static initializer, where it would
	 * leave GCRuntimeProfile unusable for the rest of the JVM's life. The static block calls it
	 * for the Java and .NET profiles only, so their export flag is fixed when the class loads and
	 * a later change in the offering is not seen. Errors are not Exceptions, so they still
	 * propagate.
	 */
	private static boolean getEnterpriseFlag(){
		boolean flag;
		try{
			flag = AppOffering.isEnterprise();
		}catch(Exception e){
			// On any failure the export capability is reported as unavailable, so the profile
			// still builds and registers.
			flag = false;
		}
		return flag;
	}
	
	/**
	 * The key under which register() stores this profile. It is copied from the builder, whose
	 * constructor rejects null, so it is never null.
	 */
	private final Runtime runtime;

	/**
	 * Short runtime name: JVM, .NET or Python in the three registered profiles. Several help texts
	 * further down contain a literal @{displayText} token. This class stores that token unchanged
	 * and never replaces it with this value.
	 */
	private final String displayText;
	/**
	 * Wording for generations and collection kinds. Java uses Young Generation and Old Generation,
	 * and .NET uses Gen 0 + Gen 1 and Gen 2. Python sets all of these to null, so callers get null
	 * for every one of them on that profile; heapLabel is the only label here that all three
	 * profiles set.
	 */
	private final String youngGenLabel;
	private final String oldGenLabel;
	private final String youngGcLabel;
	private final String fullGcLabel;
	private final String minorGcLabel;
	private final String youngGenGraphLabel;
	private final String oldGenGraphLabel;
	private final String heapLabel;
	/**
	 * Null for .NET and Python. Only the Java profile sets the metaspace, PermGen and tenuring
	 * labels, and it is also the only profile whose supportsMetaspace, supportsPermGen and
	 * supportsTenuring flags are true.
	 */
	private final String metaspaceLabel;
	private final String permGenLabel;
	private final String tenuringLabel;

	/**
	 * Section and chart texts for the report page. Several of them, such as the heap and KPI
	 * descriptions and the learn-more texts, carry HTML anchor or underline markup inside the
	 * string, so escaping them on output would show the tags as literal text. The titles carry no
	 * markup.
	 */
	private final String heapSectionTitleText;
	private final String heapSectionDescriptionText;
	private final String heapChartTitleText;
	private final String allocatedTooltipText;
	private final String peakTooltipText;
	private final String kpiSectionTitleText;
	private final String kpiSectionDescriptionText;
	/**
	 * Graph tab and title labels, null for Python. graphsPromotionLabel names the flow from the
	 * young to the old area: Young -> Old for Java and Gen0 + Gen1 -> Gen2 for .NET.
	 */
	private final String graphsTabYoungLabel;
	private final String graphsTabOldLabel;
	private final String graphsTitleYoungLabel;
	private final String graphsTitleOldLabel;
	private final String graphsPromotionLabel;
	private final String gcStatsSectionTitleText;
	private final String objectStatsSectionTitleText;
	private final String objectStatsSectionHelpText;
	private final String cpuStatsSectionTitleText;
	private final String cpuStatsSectionHelpText;
	private final String cpuStatsSectionLearnMoreText;
	private final String runtimeArgumentsSectionTitleText;
	private final String runtimeArgumentsSectionHelpText;
	private final String runtimeArgumentsSectionLearnMoreText;
	private final String gcCausesSectionTitleText;
	private final String gcCausesSectionHelpText;
	private final String gcCausesSectionDescriptionText;
	/**
	 * Only the Java profile sets a tenuring summary title; .NET and Python pass null explicitly.
	 */
	private final String tenuringSummarySectionTitleText;
	/**
	 * Only the Java profile sets this. The other two profiles never call the builder's
	 * tenuringSummarySectionHelpText, so the builder's default null is what gets copied.
	 */
	private final String tenuringSummarySectionHelpText;
	/**
	 * Java passes String Deduplication Metrics; .NET and Python pass null explicitly, and only
	 * Java has supportsStringDedup set true.
	 */
	private final String stringDedupSectionTitleText;
	private final String allocationStallSectionTitleText;
	private final String allocationStallSectionHelpText;
	private final String allocationStallSectionLearnMoreText;
	private final String memoryLeakSectionTitleText;
	private final String memoryLeakSectionHelpText;
	/**
	 * Texts for the memory-leak widget: intro and note for the no-leak case, oomText for a heap
	 * leak and oomMetaspaceText for a metaspace leak. All three profiles set all four, including
	 * oomMetaspaceText for the two profiles whose supportsMetaspace is false.
	 */
	private final String noMemoryLeakIntroText;
	private final String noMemoryLeakNoteText;
	private final String oomText;
	private final String oomMetaspaceText;
	/**
	 * The .NET title reads Consecutive Gen 2 GC with a longer help text; Java and Python share the
	 * title Consecutive Full GC and the same help sentence.
	 */
	private final String consecutiveFullGCSectionTitleText;
	private final String consecutiveFullGCSectionHelpText;
	private final String longPauseSectionTitleText;
	private final String longPauseSectionHelpText;
	/**
	 * All three profiles set the safe point texts, even though supportsSafePoints is true only for
	 * Java; callers decide from the flag whether to show them.
	 */
	private final String safePointDurationSectionTitleText;
	private final String safePointDurationSectionHelpText;
	private final String safePointDurationSectionLearnMoreText;
	/**
	 * Plural noun for the runtime's applications: JVMs, .NET applications or Python applications.
	 */
	private final String devOpsChampionAppsText;
	/**
	 * Capability switches returned by the supportsX() methods. The builder starts each one at
	 * false, so a profile that never calls a setter reports no support. Java sets the first eight
	 * to true, and .NET and Python set them to false.
	 */
	private final boolean supportsMetaspace;
	private final boolean supportsPermGen;
	private final boolean supportsTenuring;
	private final boolean supportsSafePoints;
	private final boolean supportsG1Phases;
	private final boolean supportsStringDedup;
	private final boolean supportsAllocationStall;
	private final boolean supportsCPUsectionKPI;
	/**
	 * Java and .NET take this from getEnterpriseFlag() when the class loads, and Python hard-codes
	 * false. Once the profiles exist the value never changes.
	 */
	private final boolean supportsExportData;
	/**
	 * Recommendation constants returned by the ...Widget() getters and by memoryOverAllocated().
	 * Each of the three profiles sets all six; the builder setter for this first one is named
	 * memoryLeakRecommendation.
	 */
	private final BusinessOppurtunity memoryLeak;
	private final BusinessOppurtunity consecutiveFullGC;
	private final BusinessOppurtunity poorThroughPut; 
	private final BusinessOppurtunity longPauseGC;
	private final BusinessOppurtunity metaspaceMemoryLeak;
	private final BusinessOppurtunity memoryOverAllocated;
	/**
	 * Filled by Builder.devopsChampionBlogLink and returned by devopsBlogLink(). The names differ,
	 * but all three refer to this one value.
	 */
	private final String devopsBlogLink;
	private final String gcStatisticsBlogLink;
	/**
	 * Three recommendation sentences. gcYoungIncrease comes from gcThroughPutIncreaseYoung,
	 * gcYoungDecrease from gcThroughPutDecreaseYoung and gcPauseDecrease from
	 * gcPauseDecreaseYoung. The 20% suggestion is fixed text inside each string; no number is
	 * computed here.
	 */
	private final String gcYoungIncrease;
	private final String gcYoungDecrease;
	private final String gcPauseDecrease;
	/**
	 * Returned by keySectionYouTubeLink(). This field spells Youtube with a lower-case t, while
	 * the builder field, setter and getter spell YouTube.
	 */
	private final String keySectionYoutubeLink;
	
	/**
	 * Unlike the fields above, these are not final. Still, their only assignment in this class is
	 * in the constructor, so a built profile never changes. The first nine hold content returned
	 * by GcWhatIsThisLinkContent calls, which run once in the static block.
	 */
	private String heapAfterGC;
	private String heapBeforeGC;
	private String gcDuration;
	private String pauseGCDuration;
	private String reclaimedBytes;
	private String youngGenerationGen0Gen1;
	private String oldGenGen2;
	private String allocpromotion;
	private String metaSpace;
	/**
	 * HTML fragments for the statistics tables. Each is an <i> icon element whose data attributes
	 * ask for a bottom-placed tooltip and whose title attribute carries the help sentence. Some
	 * titles contain the literal token @{displayText}, which is stored as is.
	 */
	private String minorGcStatsGcReclaimedHelpText;
	private String minorGcStatsAvgStatsHelpText;
	private String minorGcStatsIntervalAvgHelpText;
	private String fullGcStatsGcReclaimedHelpText;
	private String fullGcStatsAvgStatsHelpText;
	private String fullGcStatsIntervalAvgHelpText;
	private String objectStatsTotalCreatedBytesHelpText;
	private String objectStatsTotalPromotedBytesHelpText;
	private String objectStatsAvgCreationRateHelpText;
	private String objectStatsAvgPromotionRateHelpText;
	private String totalGcStatsGcCountHelpText;
	private String totalGcStatsReclaimedBytesHelpText;
	private String totalGcStatsGcTimeHelpText;
	private String totalGcStatsAvgGcTimeHelpText;
	private String totalGcStatsIntervalAvgTimeHelpText;

	/**
	 * Copies every builder field into the profile. The profile ends up holding the same String and
	 * BusinessOppurtunity references the builder held at build() time. A later setter call on the
	 * same builder reassigns only the builder's field, so it cannot change a profile that is
	 * already built. Nothing is validated here: unset strings arrive as null and unset flags as
	 * false.
	 */
	private GCRuntimeProfile(Builder builder) {
		this.runtime = builder.runtime;
		this.displayText = builder.displayText;
		this.youngGenLabel = builder.youngGenLabel;
		this.oldGenLabel = builder.oldGenLabel;
		this.youngGenGraphLabel = builder.youngGenGraphLabel;
		this.oldGenGraphLabel = builder.oldGenGraphLabel;
		this.youngGcLabel = builder.youngGcLabel;
		this.fullGcLabel = builder.fullGcLabel;
		this.minorGcLabel = builder.minorGcLabel;
		this.heapLabel = builder.heapLabel;
		this.metaspaceLabel = builder.metaspaceLabel;
		this.permGenLabel = builder.permGenLabel;
		this.tenuringLabel = builder.tenuringLabel;
		this.heapSectionTitleText = builder.heapSectionTitleText;
		this.heapSectionDescriptionText = builder.heapSectionDescriptionText;
		this.heapChartTitleText = builder.heapChartTitleText;
		this.allocatedTooltipText = builder.allocatedTooltipText;
		this.peakTooltipText = builder.peakTooltipText;
		this.kpiSectionTitleText = builder.kpiSectionTitleText;
		this.kpiSectionDescriptionText = builder.kpiSectionDescriptionText;
		this.graphsTabYoungLabel = builder.graphsTabYoungLabel;
		this.graphsTabOldLabel = builder.graphsTabOldLabel;
		this.graphsTitleYoungLabel = builder.graphsTitleYoungLabel;
		this.graphsTitleOldLabel = builder.graphsTitleOldLabel;
		this.graphsPromotionLabel = builder.graphsPromotionLabel;
		this.gcStatsSectionTitleText = builder.gcStatsSectionTitleText;
		this.objectStatsSectionTitleText = builder.objectStatsSectionTitleText;
		this.objectStatsSectionHelpText = builder.objectStatsSectionHelpText;
		this.cpuStatsSectionTitleText = builder.cpuStatsSectionTitleText;
		this.cpuStatsSectionHelpText = builder.cpuStatsSectionHelpText;
		this.cpuStatsSectionLearnMoreText = builder.cpuStatsSectionLearnMoreText;
		this.runtimeArgumentsSectionTitleText = builder.runtimeArgumentsSectionTitleText;
		this.runtimeArgumentsSectionHelpText = builder.runtimeArgumentsSectionHelpText;
		this.runtimeArgumentsSectionLearnMoreText = builder.runtimeArgumentsSectionLearnMoreText;
		this.gcCausesSectionTitleText = builder.gcCausesSectionTitleText;
		this.gcCausesSectionHelpText = builder.gcCausesSectionHelpText;
		this.gcCausesSectionDescriptionText = builder.gcCausesSectionDescriptionText;
		this.tenuringSummarySectionTitleText = builder.tenuringSummarySectionTitleText;
		this.tenuringSummarySectionHelpText = builder.tenuringSummarySectionHelpText;
		this.stringDedupSectionTitleText = builder.stringDedupSectionTitleText;
		this.allocationStallSectionTitleText = builder.allocationStallSectionTitleText;
		this.allocationStallSectionHelpText = builder.allocationStallSectionHelpText;
		this.allocationStallSectionLearnMoreText = builder.allocationStallSectionLearnMoreText;
		this.memoryLeakSectionTitleText = builder.memoryLeakSectionTitleText;
		this.memoryLeakSectionHelpText = builder.memoryLeakSectionHelpText;
		this.noMemoryLeakIntroText = builder.noMemoryLeakIntroText;
		this.noMemoryLeakNoteText = builder.noMemoryLeakNoteText;
		this.oomText = builder.oomText;
		this.oomMetaspaceText = builder.oomMetaspaceText;
		this.consecutiveFullGCSectionTitleText = builder.consecutiveFullGCSectionTitleText;
		this.consecutiveFullGCSectionHelpText = builder.consecutiveFullGCSectionHelpText;
		this.longPauseSectionTitleText = builder.longPauseSectionTitleText;
		this.longPauseSectionHelpText = builder.longPauseSectionHelpText;
		this.safePointDurationSectionTitleText = builder.safePointDurationSectionTitleText;
		this.safePointDurationSectionHelpText = builder.safePointDurationSectionHelpText;
		this.safePointDurationSectionLearnMoreText = builder.safePointDurationSectionLearnMoreText;
		this.devOpsChampionAppsText = builder.devOpsChampionAppsText;
		this.supportsMetaspace = builder.supportsMetaspace;
		this.supportsPermGen = builder.supportsPermGen;
		this.supportsTenuring = builder.supportsTenuring;
		this.supportsSafePoints = builder.supportsSafePoints;
		this.supportsG1Phases = builder.supportsG1Phases;
		this.supportsStringDedup = builder.supportsStringDedup;
		this.supportsAllocationStall = builder.supportsAllocationStall;
		this.supportsCPUsectionKPI = builder.supportsCPUsectionKPI;
		this.supportsExportData = builder.supportsExportData;
		this.memoryLeak = builder.memoryLeak;
		this.consecutiveFullGC = builder.consecutiveFullGC;
		this.poorThroughPut = builder.poorThroughPut;
		this.longPauseGC = builder.longPauseGC;
		this.metaspaceMemoryLeak = builder.metaspaceMemoryLeak;
		this.memoryOverAllocated = builder.memoryOverAllocated;
		this.devopsBlogLink = builder.devopsBlogLink;
		this.gcStatisticsBlogLink = builder.gcStatisticsBlogLink;
		this.gcYoungIncrease = builder.gcYoungIncrease;
		this.gcYoungDecrease = builder.gcYoungDecrease;
		this.gcPauseDecrease = builder.gcPauseDecrease;
		// The builder field keySectionYouTubeLink goes into keySectionYoutubeLink; the two names
		// differ only in case.
		this.keySectionYoutubeLink = builder.keySectionYouTubeLink;
		
		//GcWhatIsThisLinkContent
		this.heapAfterGC = builder.heapAfterGC;
		this.heapBeforeGC = builder.heapBeforeGC;
		this.gcDuration = builder.gcDuration;
		this.pauseGCDuration = builder.pauseGCDuration;
		this.reclaimedBytes = builder.reclaimedBytes;
		this.youngGenerationGen0Gen1 = builder.youngGenerationGen0Gen1;
		this.oldGenGen2 = builder.oldGenGen2;
		// metaSpace belongs to this what-is-this group but is assigned at the end of the
		// constructor. Its position has no effect, because no assignment here reads another field
		// of the profile.
		this.allocpromotion = builder.allocpromotion;
		
		// The fifteen help-text assignments below copy HTML tooltip fragments; their builder
		// setters carry shorter names such as minorGcIntervalAvg or totalGcStatsGcCount.
		this.minorGcStatsGcReclaimedHelpText = builder.minorGcStatsGcReclaimedHelpText;
		this.minorGcStatsAvgStatsHelpText = builder.minorGcStatsAvgStatsHelpText;
		this.minorGcStatsIntervalAvgHelpText = builder.minorGcStatsIntervalAvgHelpText;
		this.fullGcStatsGcReclaimedHelpText = builder.fullGcStatsGcReclaimedHelpText;
		this.fullGcStatsAvgStatsHelpText = builder.fullGcStatsAvgStatsHelpText;
		this.fullGcStatsIntervalAvgHelpText = builder.fullGcStatsIntervalAvgHelpText;
		// These four object-stats builder fields lack the HelpText suffix of the profile fields
		// they fill; the values are the same HTML fragments.
		this.objectStatsTotalCreatedBytesHelpText = builder.objectStatsTotalCreatedBytes;
		this.objectStatsTotalPromotedBytesHelpText = builder.objectStatsTotalPromotedBytes;
		this.objectStatsAvgCreationRateHelpText = builder.objectStatsAvgCreationRate;
		this.objectStatsAvgPromotionRateHelpText = builder.objectStatsAvgPromotionRate;
		this.totalGcStatsGcCountHelpText = builder.totalGcStatsGcCountHelpText;
		this.totalGcStatsReclaimedBytesHelpText = builder.totalGcStatsReclaimedBytesHelpText;
		this.totalGcStatsGcTimeHelpText = builder.totalGcStatsGcTimeHelpText;
		this.totalGcStatsAvgGcTimeHelpText = builder.totalGcStatsAvgGcTimeHelpText;
		this.totalGcStatsIntervalAvgTimeHelpText = builder.totalGcStatsIntervalAvgTimeHelpText;
		
		// Copied last; moving this line changes nothing, since every assignment in the constructor
		// is independent.
		this.metaSpace = builder.metaSpace;
	}

	/**
	 * Looks up the registered profile for a runtime. For example,
	 * of(Runtime.DOT_NET).getFullGcLabel() returns Gen 2 GC, and of(Runtime.JAVA) returns the
	 * profile whose fullGcLabel is Full GC. Each call returns the same shared instance, never a
	 * copy.
	 */
	public static GCRuntimeProfile of(Runtime runtime) {
		// EnumMap.get returns null both for a constant that was never registered and for a null
		// argument, so both cases reach the exception below; its message then ends in the
		// constant's name or in null.
		GCRuntimeProfile profile = PROFILES.get(runtime);
		if (profile == null) {
			throw new IllegalArgumentException("No profile registered for runtime: " + runtime);
		}
		return profile;
	}
	
	/**
	 * Chooses a profile from the parser type: DotNetGCParser gives the .NET profile, and every
	 * other value, null included, gives the Java profile. The Python profile is never returned
	 * from here.
	 */
	public static GCRuntimeProfile off(GCParserType gcParserType) {
		GCRuntimeProfile profile;
		// Starts from the Java profile, so any parser type not tested below falls back to Java
		// wording.
		profile = GCRuntimeProfile.of(Runtime.JAVA);
		// A null gcParserType fails this comparison and keeps the Java profile instead of
		// throwing.
		if(gcParserType == GCParserType.DotNetGCParser) {
			profile = GCRuntimeProfile.of(Runtime.DOT_NET);
		}
		return profile;
	}

	/**
	 * Stores the profile under its own runtime. EnumMap.put replaces any earlier entry, so if one
	 * runtime were registered twice, the later profile would win and the earlier one would be lost
	 * without notice.
	 */
	private static void register(GCRuntimeProfile profile) {
		PROFILES.put(profile.runtime, profile);
	}

	/**
	 * The only way to start a Builder, because the Builder constructor is private. It is itself
	 * private, so profiles can be built only inside this class.
	 */
	private static Builder builder(Runtime runtime) {
		return new Builder(runtime);
	}
	
	/**
	 * Returns the key this profile is registered under; of(getRuntime()) returns this same
	 * instance.
	 */
	public Runtime getRuntime() {
		return runtime;
	}

	/**
	 * Returns JVM, .NET or Python for the registered profiles. This is the value a caller would
	 * put in place of the @{displayText} token found in several help texts; this class does not do
	 * that replacement.
	 */
	public String getDisplayText() {
		return displayText;
	}

	/**
	 * The six generation and GC-kind getters below return null on the Python profile.
	 */
	public String getYoungGenLabel() {
		return youngGenLabel;
	}

	public String getOldGenLabel() {
		return oldGenLabel;
	}

	public String getYoungGcLabel() {
		return youngGcLabel;
	}

	public String getFullGcLabel() {
		return fullGcLabel;
	}

	/**
	 * For .NET this returns the same text as getYoungGcLabel(), Gen 0 + Gen 1 GC; for Java the two
	 * differ, Minor GC against Young GC.
	 */
	public String getMinorGcLabel() {
		return minorGcLabel;
	}

	public String getYoungGenGraphLabel() {
		return youngGenGraphLabel;
	}

	public String getOldGenGraphLabel() {
		return oldGenGraphLabel;
	}

	public String getHeapLabel() {
		return heapLabel;
	}

	/**
	 * Null for .NET and Python, as are getPermGenLabel() and getTenuringLabel(). Check
	 * supportsMetaspace() or test for null before showing it.
	 */
	public String getMetaspaceLabel() {
		return metaspaceLabel;
	}

	public String getPermGenLabel() {
		return permGenLabel;
	}

	public String getTenuringLabel() {
		return tenuringLabel;
	}
	

	/**
	 * The section texts from here on may contain HTML markup inside the string, as described at
	 * their fields.
	 */
	public String getHeapSectionTitleText() {
		return heapSectionTitleText;
	}

	public String getHeapSectionDescriptionText() {
		return heapSectionDescriptionText;
	}

	public String getHeapChartTitleText() {
		return heapChartTitleText;
	}

	public String getAllocatedTooltipText() {
		return allocatedTooltipText;
	}

	public String getPeakTooltipText() {
		return peakTooltipText;
	}

	public String getKpiSectionTitleText() {
		return kpiSectionTitleText;
	}

	public String getKpiSectionDescriptionText() {
		return kpiSectionDescriptionText;
	}

	/**
	 * The five graph label getters return null on the Python profile.
	 */
	public String getGraphsTabYoungLabel() {
		return graphsTabYoungLabel;
	}

	public String getGraphsTabOldLabel() {
		return graphsTabOldLabel;
	}

	public String getGraphsTitleYoungLabel() {
		return graphsTitleYoungLabel;
	}

	public String getGraphsTitleOldLabel() {
		return graphsTitleOldLabel;
	}

	public String getGraphsPromotionLabel() {
		return graphsPromotionLabel;
	}

	public String getGcStatsSectionTitleText() {
		return gcStatsSectionTitleText;
	}

	public String getObjectStatsSectionTitleText() {
		return objectStatsSectionTitleText;
	}

	public String getObjectStatsSectionHelpText() {
		return objectStatsSectionHelpText;
	}

	public String getCpuStatsSectionTitleText() {
		return cpuStatsSectionTitleText;
	}

	public String getCpuStatsSectionHelpText() {
		return cpuStatsSectionHelpText;
	}

	public String getCpuStatsSectionLearnMoreText() {
		return cpuStatsSectionLearnMoreText;
	}

	public String getRuntimeArgumentsSectionTitleText() {
		return runtimeArgumentsSectionTitleText;
	}

	public String getRuntimeArgumentsSectionHelpText() {
		return runtimeArgumentsSectionHelpText;
	}

	public String getRuntimeArgumentsSectionLearnMoreText() {
		return runtimeArgumentsSectionLearnMoreText;
	}

	public String getGcCausesSectionTitleText() {
		return gcCausesSectionTitleText;
	}

	public String getGcCausesSectionHelpText() {
		return gcCausesSectionHelpText;
	}

	public String getGcCausesSectionDescriptionText() {
		return gcCausesSectionDescriptionText;
	}

	/**
	 * Returns null for .NET and Python.
	 */
	public String getTenuringSummarySectionTitleText() {
		return tenuringSummarySectionTitleText;
	}

	/**
	 * Returns null for .NET and Python, because their profiles never set it; only Java sets the
	 * tenuring summary help text.
	 */
	public String getTenuringSummarySectionHelpText() {
		return tenuringSummarySectionHelpText;
	}

	/**
	 * Returns null for .NET and Python; only Java sets this title.
	 */
	public String getStringDedupSectionTitleText() {
		return stringDedupSectionTitleText;
	}

	public String getAllocationStallSectionTitleText() {
		return allocationStallSectionTitleText;
	}

	public String getAllocationStallSectionHelpText() {
		return allocationStallSectionHelpText;
	}

	public String getAllocationStallSectionLearnMoreText() {
		return allocationStallSectionLearnMoreText;
	}

	public String getMemoryLeakSectionTitleText() {
		return memoryLeakSectionTitleText;
	}

	public String getMemoryLeakSectionHelpText() {
		return memoryLeakSectionHelpText;
	}

	public String getNoMemoryLeakIntroText() {
		return noMemoryLeakIntroText;
	}

	/**
	 * The Java and .NET notes contain an HTML anchor; the Python note is plain text apart from
	 * bold tags.
	 */
	public String getNoMemoryLeakNoteText() {
		return noMemoryLeakNoteText;
	}

	public String getOomText() {
		return oomText;
	}

	/**
	 * Set for all three profiles, even those whose supportsMetaspace() is false.
	 */
	public String getOomMetaspaceText() {
		return oomMetaspaceText;
	}

	/**
	 * Returns Consecutive Gen 2 GC for .NET and Consecutive Full GC for Java and Python.
	 */
	public String getConsecutiveFullGCSectionTitleText() {
		return consecutiveFullGCSectionTitleText;
	}

	public String getConsecutiveFullGCSectionHelpText() {
		return consecutiveFullGCSectionHelpText;
	}

	public String getLongPauseSectionTitleText() {
		return longPauseSectionTitleText;
	}

	public String getLongPauseSectionHelpText() {
		return longPauseSectionHelpText;
	}

	public String getSafePointDurationSectionTitleText() {
		return safePointDurationSectionTitleText;
	}

	public String getSafePointDurationSectionHelpText() {
		return safePointDurationSectionHelpText;
	}

	/**
	 * Set for all three profiles; supportsSafePoints() is true only for Java.
	 */
	public String getSafePointDurationSectionLearnMoreText() {
		return safePointDurationSectionLearnMoreText;
	}

	public String getDevOpsChampionAppsText() {
		return devOpsChampionAppsText;
	}
	

	/**
	 * True only on the Java profile; the builder default false is what .NET and Python end up
	 * with, since they pass false.
	 */
	public boolean supportsMetaspace() {
		return supportsMetaspace;
	}

	public boolean supportsPermGen() {
		return supportsPermGen;
	}

	public boolean supportsTenuring() {
		return supportsTenuring;
	}

	public boolean supportsSafePoints() {
		return supportsSafePoints;
	}

	/**
	 * True only for Java; .NET and Python both report false for G1 phase support.
	 */
	public boolean supportsG1Phases() {
		return supportsG1Phases;
	}

	public boolean supportsStringDedup() {
		return supportsStringDedup;
	}

	public boolean supportsAllocationStall() {
		return supportsAllocationStall;
	}

	/**
	 * The getter spells CPUSection with a capital S, while the field and builder setter spell
	 * CPUsection.
	 */
	public boolean supportsCPUSectionKPI() {
		return supportsCPUsectionKPI;
	}

	/**
	 * Fixed when the class initializes: for Java and .NET it is the enterprise flag read at that
	 * moment, or false if that read threw; for Python it is always false.
	 */
	public boolean supportsExportData() {
		return supportsExportData;
	}

	/**
	 * The getters up to memoryOverAllocated() return the recommendation constants chosen per
	 * runtime; the Java profile uses the plain constants and the .NET profile the DOT_NET_ ones.
	 */
	public BusinessOppurtunity memoryLeakWidget() {
		return memoryLeak;
	}

	public BusinessOppurtunity consecutiveFullGCWidget() {
		return consecutiveFullGC;
	}

	public BusinessOppurtunity poorThroughPutWidget() {
		return poorThroughPut;
	}

	public BusinessOppurtunity longPauseGCWidget() {
		return longPauseGC;
	}
	
	public BusinessOppurtunity metaspaceMemoryLeakWidget() {
		return metaspaceMemoryLeak;
	}
	
	/**
	 * Unlike its neighbours, this getter has no Widget suffix.
	 */
	public BusinessOppurtunity memoryOverAllocated() {
		return memoryOverAllocated;
	}

	/**
	 * Returns the value set through Builder.devopsChampionBlogLink.
	 */
	public String devopsBlogLink() {
		return devopsBlogLink;
	}
	
	public String gcStatisticsBlogLink() {
		return gcStatisticsBlogLink;
	}

	/**
	 * Returns the sentence set through gcThroughPutIncreaseYoung. The two getters after it map in
	 * the same way: gcYoungDecrease from gcThroughPutDecreaseYoung, and gcPauseDecrease from
	 * gcPauseDecreaseYoung.
	 */
	public String gcYoungIncrease() {
		return gcYoungIncrease;
	}
	
	public String gcYoungDecrease() {
		return gcYoungDecrease;
	}

	public String gcPauseDecrease() {
		return gcPauseDecrease;
	}

	/**
	 * Returns the field spelled keySectionYoutubeLink; the same link is set in all three profiles.
	 */
	public String keySectionYouTubeLink() {
		return keySectionYoutubeLink;
	}
	
	//GcWhatIsThisLinkContent
	public String heapAfterGC() {
		return heapAfterGC;
	}
	
	/**
	 * For every registered profile this holds content from javaHeapBeforeGC(), .NET included; the
	 * same holds for heapAfterGC() and metaSpace().
	 */
	public String heapBeforeGC() {
		return heapBeforeGC;
	}
	
	public String gcDuration() {
		return gcDuration;
	}
	
	/**
	 * The getter writes Gc where the field writes GC; both refer to the pause-duration content.
	 */
	public String pauseGcDuration() {
		return pauseGCDuration;
	}
	
	public String reclaimedBytes() {
		return reclaimedBytes;
	}
	
	/**
	 * Java and Python get javaYoungGen() content and .NET gets dotnetGen0Gen1(); oldGen2() follows
	 * the same split with javaOldGen() and dotnetGen2().
	 */
	public String youngGen0Gen1() {
		return youngGenerationGen0Gen1;
	}
	
	public String oldGen2() {
		return oldGenGen2;
	}
	
	public String allocPromotion() {
		return allocpromotion;
	}

	/**
	 * Holds javaMetaSpace() content in all three profiles, although only Java has
	 * supportsMetaspace() true.
	 */
	public String metaSpace() {
		return metaSpace;
	}

	/**
	 * The help-text getters from here on return HTML fragments, and several contain the literal
	 * @{displayText} token, which callers receive unreplaced.
	 */
	public String minorGcStatsGcReclaimedHelpText() {
		return minorGcStatsGcReclaimedHelpText;
	}

	/**
	 * The name says GcAvg, while the field says AvgStats; both hold the average-time tooltip set
	 * by minorGcStatsAvgTime.
	 */
	public String minorGcStatsGcAvgHelpText() {
		return minorGcStatsAvgStatsHelpText;
	}

	public String minorGcStatsIntervalAvgHelpText() {
		return minorGcStatsIntervalAvgHelpText;
	}

	public String fullGcStatsGcReclaimedHelpText() {
		return fullGcStatsGcReclaimedHelpText;
	}

	/**
	 * Returns the tooltip set by fullGcStatsAvgTime; for .NET and Python it describes Gen2
	 * collections.
	 */
	public String fullGcStatsGcAvgHelpText() {
		return fullGcStatsAvgStatsHelpText;
	}

	public String fullGcStatsIntervalAvgHelpText() {
		return fullGcStatsIntervalAvgHelpText;
	}

	/**
	 * Returns the tooltip set by objectStatsTotalCreatedBytes; the getter writes Create, while the
	 * field and setter write Created.
	 */
	public String objectStatsTotalCreateBytesHelpText() {
		return objectStatsTotalCreatedBytesHelpText;
	}

	public String objectStatsTotalPromotedBytesHelpText() {
		return objectStatsTotalPromotedBytesHelpText;
	}

	/**
	 * Despite the Bytes in its name, this returns the creation-rate tooltip set by
	 * objectStatsAvgCreationRate.
	 */
	public String objectStatsAvgCreationBytesHelpText() {
		return objectStatsAvgCreationRateHelpText;
	}

	/**
	 * Returns the promotion-rate tooltip set by objectStatsAvgPromotionRate.
	 */
	public String objectStatsAvgPromotionBytesHelpText() {
		return objectStatsAvgPromotionRateHelpText;
	}

	public String totalGcStatsGcCountHelpText() {
		return totalGcStatsGcCountHelpText;
	}

	/**
	 * Returns the tooltip set by totalGcStatsReclaimedBytes; the name here differs in case and
	 * wording from the field.
	 */
	public String totalGcStatsTotalreclaimedbytesHelpText() {
		return totalGcStatsReclaimedBytesHelpText;
	}

	public String totalGcStatsTotalGcTimeHelpText() {
		return totalGcStatsGcTimeHelpText;
	}

	public String totalGcStatsAvgGcTimeHelpText() {
		return totalGcStatsAvgGcTimeHelpText;
	}

	/**
	 * Returns the tooltip set by totalGcStatsGcIntervalAvgTime into the field
	 * totalGcStatsIntervalAvgTimeHelpText.
	 */
	public String totalGcStatsGcIntervalAvgGHelpText() {
		return totalGcStatsIntervalAvgTimeHelpText;
	}
	
	/**
	 * Mutable, chained collector of profile values. Each setter assigns one field and returns this
	 * builder, so a later call for the same value overwrites the earlier one. Nothing is required
	 * apart from the runtime, and build() copies whatever has been set into a new profile. The
	 * builder is not registered anywhere, and it can be reused, each build() giving a separate
	 * instance.
	 */
	public static final class Builder {

		/**
		 * The only value checked on entry; it becomes the profile's registry key.
		 */
		private final Runtime runtime;

		/**
		 * Every String field starts as null and stays null unless its setter is called, so an
		 * omitted call yields a null getter on the built profile.
		 */
		private String displayText;
		private String youngGenLabel;
		private String oldGenLabel;
		private String fullGcLabel;
		private String youngGcLabel;
		private String minorGcLabel;

		private String youngGenGraphLabel;
		private String oldGenGraphLabel;

		private String heapLabel;
		private String metaspaceLabel;
		private String permGenLabel;
		private String tenuringLabel;

		private String heapSectionTitleText;
		private String heapSectionDescriptionText;
		private String heapChartTitleText;
		private String allocatedTooltipText;
		private String peakTooltipText;
		private String kpiSectionTitleText;
		private String kpiSectionDescriptionText;
		private String graphsTabYoungLabel;
		private String graphsTabOldLabel;
		private String graphsTitleYoungLabel;
		private String graphsTitleOldLabel;
		private String graphsPromotionLabel;

		private String gcStatsSectionTitleText;
		private String objectStatsSectionTitleText;
		private String objectStatsSectionHelpText;
		private String cpuStatsSectionTitleText;
		private String cpuStatsSectionHelpText;
		private String cpuStatsSectionLearnMoreText;
		private String runtimeArgumentsSectionTitleText;
		private String runtimeArgumentsSectionHelpText;
		private String runtimeArgumentsSectionLearnMoreText;
		private String gcCausesSectionTitleText;
		private String gcCausesSectionHelpText;
		private String gcCausesSectionDescriptionText;
		private String tenuringSummarySectionTitleText;
		private String tenuringSummarySectionHelpText;
		private String stringDedupSectionTitleText;
		private String allocationStallSectionTitleText;
		private String allocationStallSectionHelpText;
		private String allocationStallSectionLearnMoreText;
		private String memoryLeakSectionTitleText;
		private String memoryLeakSectionHelpText;
		private String noMemoryLeakIntroText;
		private String noMemoryLeakNoteText;
		private String oomText;
		private String oomMetaspaceText;
		private String consecutiveFullGCSectionTitleText;
		private String consecutiveFullGCSectionHelpText;
		private String longPauseSectionTitleText;
		private String longPauseSectionHelpText;
		private String safePointDurationSectionTitleText;
		private String safePointDurationSectionHelpText;
		private String safePointDurationSectionLearnMoreText;
		private String devOpsChampionAppsText;

		/**
		 * Booleans start as false, so a profile that never mentions a capability reports it as
		 * unsupported.
		 */
		private boolean supportsMetaspace;
		private boolean supportsPermGen;
		private boolean supportsTenuring;
		private boolean supportsSafePoints;
		private boolean supportsG1Phases;
		private boolean supportsStringDedup;
		private boolean supportsAllocationStall;
		private boolean supportsCPUsectionKPI;
		private boolean supportsExportData;
		/**
		 * Start as null; each registered profile sets all six.
		 */
		private BusinessOppurtunity memoryLeak;
		private BusinessOppurtunity consecutiveFullGC;
		private BusinessOppurtunity poorThroughPut;
		private BusinessOppurtunity longPauseGC;
		private BusinessOppurtunity metaspaceMemoryLeak;
		private BusinessOppurtunity memoryOverAllocated;

		private String devopsBlogLink;
		private String gcStatisticsBlogLink;
		
		private String gcYoungIncrease;
		private String gcYoungDecrease;
		private String gcPauseDecrease;

		private String keySectionYouTubeLink;
		
		/**
		 * These fields take their names from GcWhatIsThisLinkContent and from the stats tables;
		 * several of their setters below use capitalized or shortened names.
		 */
		private String heapAfterGC;
		private String heapBeforeGC;
		private String gcDuration;
		private String pauseGCDuration;
		private String reclaimedBytes;
		private String youngGenerationGen0Gen1;
		private String oldGenGen2;
		private String allocpromotion;
		private String metaSpace;
		private String minorGcStatsGcReclaimedHelpText;
		private String minorGcStatsAvgStatsHelpText;
		private String minorGcStatsIntervalAvgHelpText;
		private String fullGcStatsGcReclaimedHelpText;
		private String fullGcStatsAvgStatsHelpText;
		private String fullGcStatsIntervalAvgHelpText;
		private String objectStatsTotalCreatedBytes;
		private String objectStatsTotalPromotedBytes;
		private String objectStatsAvgCreationRate;
		private String objectStatsAvgPromotionRate;
		private String totalGcStatsGcCountHelpText;
		private String totalGcStatsReclaimedBytesHelpText;
		private String totalGcStatsGcTimeHelpText;
		private String totalGcStatsAvgGcTimeHelpText;
		private String totalGcStatsIntervalAvgTimeHelpText;

		/**
		 * Objects.requireNonNull throws NullPointerException with the message runtime when given
		 * null, so no builder, and therefore no profile, can have a null key.
		 */
		private Builder(Runtime runtime) {
			this.runtime = Objects.requireNonNull(runtime, "runtime");
		}

		/**
		 * Receives the metaspace what-is-this content; all three profiles pass javaMetaSpace().
		 */
		public Builder metaSpace(String metaSpace) {
			this.metaSpace = metaSpace;
			return this;
		}

		/**
		 * Setter name and field name differ: it fills totalGcStatsIntervalAvgTimeHelpText, which
		 * the profile returns through totalGcStatsGcIntervalAvgGHelpText().
		 */
		public Builder totalGcStatsGcIntervalAvgTime(String totalGcStatsIntervalAvgTimeHelpText) {
			this.totalGcStatsIntervalAvgTimeHelpText = totalGcStatsIntervalAvgTimeHelpText;
			return this;
		}

		public Builder totalGcStatsAvgGcTime(String totalGcStatsAvgGcTimeHelpText) {
			this.totalGcStatsAvgGcTimeHelpText = totalGcStatsAvgGcTimeHelpText;
			return this;
		}

		public Builder totalGcStatsGcTime(String totalGcStatsGcTimeHelpText) {
			this.totalGcStatsGcTimeHelpText = totalGcStatsGcTimeHelpText;
			return this;
		}

		public Builder totalGcStatsReclaimedBytes(String totalGcStatsReclaimedBytesHelpText) {
			this.totalGcStatsReclaimedBytesHelpText = totalGcStatsReclaimedBytesHelpText;
			return this;
		}

		public Builder totalGcStatsGcCount(String totalGcStatsGcCountHelpText) {
			this.totalGcStatsGcCountHelpText = totalGcStatsGcCountHelpText;
			return this;
		}

		/**
		 * The four object-stats setters store into fields without the HelpText suffix; the
		 * constructor then copies them into fields that have it.
		 */
		public Builder objectStatsAvgPromotionRate(String objectStatsAvgPromotionRate) {
			this.objectStatsAvgPromotionRate = objectStatsAvgPromotionRate;
			return this;
		}

		public Builder objectStatsAvgCreationRate(String objectStatsAvgCreationRate) {
			this.objectStatsAvgCreationRate = objectStatsAvgCreationRate;
			return this;
		}

		/**
		 * The setter is named PromotedBytes, but the field it fills is
		 * objectStatsTotalPromotedBytes.
		 */
		public Builder objectStatsPromotedBytes(String objectStatsTotalPromotedBytes) {
			this.objectStatsTotalPromotedBytes = objectStatsTotalPromotedBytes;
			return this;
		}

		public Builder objectStatsTotalCreatedBytes(String objectStatsTotalCreatedBytes) {
			this.objectStatsTotalCreatedBytes = objectStatsTotalCreatedBytes;
			return this;
		}

		/**
		 * Fills fullGcStatsIntervalAvgHelpText; the .NET and Python profiles pass the same Gen2
		 * interval tooltip.
		 */
		public Builder fullGcStatsGcIntervalAvg(String fullGcStatsIntervalAvgHelpText) {
			this.fullGcStatsIntervalAvgHelpText = fullGcStatsIntervalAvgHelpText;
			return this;
		}

		public Builder fullGcStatsAvgTime(String fullGcStatsAvgStatsHelpText) {
			this.fullGcStatsAvgStatsHelpText = fullGcStatsAvgStatsHelpText;
			return this;
		}

		public Builder fullGcStatsGcReclaimed(String fullGcStatsGcReclaimedHelpText) {
			this.fullGcStatsGcReclaimedHelpText = fullGcStatsGcReclaimedHelpText;
			return this;
		}

		/**
		 * The setter name leaves out Stats and HelpText; the field is
		 * minorGcStatsIntervalAvgHelpText.
		 */
		public Builder minorGcIntervalAvg(String minorGcStatsIntervalAvgHelpText) {
			this.minorGcStatsIntervalAvgHelpText = minorGcStatsIntervalAvgHelpText;
			return this;
		}

		public Builder minorGcStatsAvgTime(String minorGcStatsAvgStatsHelpText) {
			this.minorGcStatsAvgStatsHelpText = minorGcStatsAvgStatsHelpText;
			return this;
		}

		public Builder minorGcStatsGcReclaimed(String minorGcStatsGcReclaimedHelpText) {
			this.minorGcStatsGcReclaimedHelpText = minorGcStatsGcReclaimedHelpText;
			return this;
		}

		/**
		 * The what-is-this setters from here to heapAfterGc mix capitalized names such as
		 * AllocPromotion and GCDuration with lower-case ones; each still assigns exactly one
		 * field.
		 */
		public Builder AllocPromotion(String allocpromotion) {
			this.allocpromotion = allocpromotion;
			return this;
		}

		public Builder OldGenerationGen2(String oldGenGen2) {
			this.oldGenGen2 = oldGenGen2;
			return this;
		}

		public Builder YoungGenerationGen0Gen1(String youngGenerationGen0Gen1) {
			this.youngGenerationGen0Gen1 = youngGenerationGen0Gen1;
			return this;
		}

		public Builder ReclaimedBytes(String reclaimedBytes) {
			this.reclaimedBytes = reclaimedBytes;
			return this;
		}

		public Builder PauseGCDuration(String pauseGCDuration) {
			this.pauseGCDuration = pauseGCDuration;
			return this;
		}

		public Builder GCDuration(String gcDuration) {
			this.gcDuration = gcDuration;
			return this;
		}

		public Builder heapBeforeGC(String heapBeforeGC) {
			this.heapBeforeGC = heapBeforeGC;
			return this;
		}

		/**
		 * The setter writes Gc, while the field writes GC; this is the only way to fill
		 * heapAfterGC.
		 */
		public Builder heapAfterGc(String heapAfterGc) {
			this.heapAfterGC = heapAfterGc;
			return this;
		}

		/**
		 * Sets the runtime name that the other texts do not embed; strings with @{displayText}
		 * keep the token instead.
		 */
		public Builder displayText(String text) {
			this.displayText = text;
			return this;
		}

		public Builder youngGenLabel(String text) {
			this.youngGenLabel = text;
			return this;
		}

		public Builder oldGenLabel(String text) {
			this.oldGenLabel = text;
			return this;
		}

		public Builder youngGenGraphLabel(String text) {
			this.youngGenGraphLabel = text;
			return this;
		}

		public Builder oldGenGraphLabel(String text) {
			this.oldGenGraphLabel = text;
			return this;
		}

		public Builder youngGcLabel(String text) {
			this.youngGcLabel = text;
			return this;
		}

		public Builder fullGcLabel(String text) {
			this.fullGcLabel = text;
			return this;
		}

		public Builder minorGcLabel(String text) {
			this.minorGcLabel = text;
			return this;
		}

		public Builder heapLabel(String text) {
			this.heapLabel = text;
			return this;
		}

		/**
		 * .NET and Python pass null here explicitly, which leaves the same value as not calling
		 * the setter at all.
		 */
		public Builder metaspaceLabel(String text) {
			this.metaspaceLabel = text;
			return this;
		}

		public Builder permGenLabel(String text) {
			this.permGenLabel = text;
			return this;
		}

		public Builder tenuringLabel(String text) {
			this.tenuringLabel = text;
			return this;
		}

		public Builder heapSectionTitleText(String text) {
			this.heapSectionTitleText = text;
			return this;
		}

		public Builder heapSectionDescriptionText(String text) {
			this.heapSectionDescriptionText = text;
			return this;
		}

		public Builder heapChartTitleText(String text) {
			this.heapChartTitleText = text;
			return this;
		}

		public Builder allocatedTooltipText(String text) {
			this.allocatedTooltipText = text;
			return this;
		}

		public Builder peakTooltipText(String text) {
			this.peakTooltipText = text;
			return this;
		}

		public Builder kpiSectionTitleText(String text) {
			this.kpiSectionTitleText = text;
			return this;
		}

		public Builder kpiSectionDescriptionText(String text) {
			this.kpiSectionDescriptionText = text;
			return this;
		}

		public Builder graphsTabYoungLabel(String text) {
			this.graphsTabYoungLabel = text;
			return this;
		}

		public Builder graphsTabOldLabel(String text) {
			this.graphsTabOldLabel = text;
			return this;
		}

		public Builder graphsTitleYoungLabel(String text) {
			this.graphsTitleYoungLabel = text;
			return this;
		}

		public Builder graphsTitleOldLabel(String text) {
			this.graphsTitleOldLabel = text;
			return this;
		}

		public Builder graphsPromotionLabel(String text) {
			this.graphsPromotionLabel = text;
			return this;
		}

		public Builder gcStatsSectionTitleText(String text) {
			this.gcStatsSectionTitleText = text;
			return this;
		}

		public Builder objectStatsSectionTitleText(String text) {
			this.objectStatsSectionTitleText = text;
			return this;
		}

		public Builder objectStatsSectionHelpText(String text) {
			this.objectStatsSectionHelpText = text;
			return this;
		}

		public Builder cpuStatsSectionTitleText(String text) {
			this.cpuStatsSectionTitleText = text;
			return this;
		}

		public Builder cpuStatsSectionHelpText(String text) {
			this.cpuStatsSectionHelpText = text;
			return this;
		}

		public Builder cpuStatsSectionLearnMoreText(String text) {
			this.cpuStatsSectionLearnMoreText = text;
			return this;
		}

		public Builder runtimeArgumentsSectionTitleText(String text) {
			this.runtimeArgumentsSectionTitleText = text;
			return this;
		}

		public Builder runtimeArgumentsSectionHelpText(String text) {
			this.runtimeArgumentsSectionHelpText = text;
			return this;
		}

		public Builder runtimeArgumentsSectionLearnMoreText(String text) {
			this.runtimeArgumentsSectionLearnMoreText = text;
			return this;
		}

		public Builder gcCausesSectionTitleText(String text) {
			this.gcCausesSectionTitleText = text;
			return this;
		}

		public Builder gcCausesSectionHelpText(String text) {
			this.gcCausesSectionHelpText = text;
			return this;
		}

		public Builder gcCausesSectionDescriptionText(String text) {
			this.gcCausesSectionDescriptionText = text;
			return this;
		}

		/**
		 * Java passes Tenuring Summary, and the other two profiles pass null.
		 */
		public Builder tenuringSummarySectionTitleText(String text) {
			this.tenuringSummarySectionTitleText = text;
			return this;
		}

		/**
		 * Only the Java profile calls this, so for the other two the field stays at its default
		 * null.
		 */
		public Builder tenuringSummarySectionHelpText(String text) {
			this.tenuringSummarySectionHelpText = text;
			return this;
		}

		public Builder stringDedupSectionTitleText(String text) {
			this.stringDedupSectionTitleText = text;
			return this;
		}

		public Builder allocationStallSectionTitleText(String text) {
			this.allocationStallSectionTitleText = text;
			return this;
		}

		public Builder allocationStallSectionHelpText(String text) {
			this.allocationStallSectionHelpText = text;
			return this;
		}

		public Builder allocationStallSectionLearnMoreText(String text) {
			this.allocationStallSectionLearnMoreText = text;
			return this;
		}

		public Builder memoryLeakSectionTitleText(String text) {
			this.memoryLeakSectionTitleText = text;
			return this;
		}

		public Builder memoryLeakSectionHelpText(String text) {
			this.memoryLeakSectionHelpText = text;
			return this;
		}

		public Builder noMemoryLeakIntroText(String text) {
			this.noMemoryLeakIntroText = text;
			return this;
		}

		public Builder noMemoryLeakNoteText(String text) {
			this.noMemoryLeakNoteText = text;
			return this;
		}

		public Builder oomText(String text) {
			this.oomText = text;
			return this;
		}

		public Builder oomMetaspaceText(String text) {
			this.oomMetaspaceText = text;
			return this;
		}

		public Builder consecutiveFullGCSectionTitleText(String text) {
			this.consecutiveFullGCSectionTitleText = text;
			return this;
		}

		public Builder consecutiveFullGCSectionHelpText(String text) {
			this.consecutiveFullGCSectionHelpText = text;
			return this;
		}

		public Builder longPauseSectionTitleText(String text) {
			this.longPauseSectionTitleText = text;
			return this;
		}

		public Builder longPauseSectionHelpText(String text) {
			this.longPauseSectionHelpText = text;
			return this;
		}

		public Builder safePointDurationSectionTitleText(String text) {
			this.safePointDurationSectionTitleText = text;
			return this;
		}

		public Builder safePointDurationSectionHelpText(String text) {
			this.safePointDurationSectionHelpText = text;
			return this;
		}

		public Builder safePointDurationSectionLearnMoreText(String text) {
			this.safePointDurationSectionLearnMoreText = text;
			return this;
		}

		/**
		 * Sets the plural application noun shown by getDevOpsChampionAppsText().
		 */
		public Builder devOpsChampionAppsText(String text) {
			this.devOpsChampionAppsText = text;
			return this;
		}

		/**
		 * The capability setters each store one boolean; passing false has the same effect as
		 * omitting the call.
		 */
		public Builder supportsMetaspace(boolean flag) {
			this.supportsMetaspace = flag;
			return this;
		}

		public Builder supportsPermGen(boolean flag) {
			this.supportsPermGen = flag;
			return this;
		}

		public Builder supportsTenuring(boolean flag) {
			this.supportsTenuring = flag;
			return this;
		}

		public Builder supportsSafePoints(boolean flag) {
			this.supportsSafePoints = flag;
			return this;
		}

		public Builder supportsG1Phases(boolean flag) {
			this.supportsG1Phases = flag;
			return this;
		}

		public Builder supportsStringDedup(boolean flag) {
			this.supportsStringDedup = flag;
			return this;
		}

		public Builder supportsAllocationStall(boolean flag) {
			this.supportsAllocationStall = flag;
			return this;
		}

		/**
		 * Creates a new profile from the current builder state without validating any field. The
		 * result is not registered by this method; the static block passes it to register().
		 */
		public GCRuntimeProfile build() {
			return new GCRuntimeProfile(this);
		}
		
		/**
		 * Java and .NET pass getEnterpriseFlag(), Python passes false.
		 */
		public Builder supportsExportData(boolean flag) {
			this.supportsExportData = flag;
			return this;
		}

		/**
		 * The parameter name repeats the field's spelling with a lower-case s in section; the
		 * profile getter capitalizes it.
		 */
		public Builder supportsCPUsectionKPI(boolean supportsCPUsectionKPI) {
			this.supportsCPUsectionKPI = supportsCPUsectionKPI;
			return this;
		}

		/**
		 * Despite the Recommendation suffix, this fills the memoryLeak field that
		 * memoryLeakWidget() returns.
		 */
		public Builder memoryLeakRecommendation(BusinessOppurtunity memoryLeak) {
			this.memoryLeak = memoryLeak;
			return this;
		}

		public Builder consecutiveFullGC(BusinessOppurtunity consecutiveFullGC) {
			this.consecutiveFullGC = consecutiveFullGC;
			return this;
		}

		public Builder poorThroughPut(BusinessOppurtunity poorThroughPut) {
			this.poorThroughPut = poorThroughPut;
			return this;
		}

		public Builder longPauseGC(BusinessOppurtunity longPauseGC) {
			this.longPauseGC = longPauseGC;
			return this;
		}

		/**
		 * Fills devopsBlogLink, which the profile returns through devopsBlogLink().
		 */
		public Builder devopsChampionBlogLink(String devopsBlogLink) {
			this.devopsBlogLink = devopsBlogLink;
			return this;
		}
		
		public Builder gcStatisticsBlogLink(String gcStatisticsBlogLink) {
			this.gcStatisticsBlogLink = gcStatisticsBlogLink;
			return this;
		}

		/**
		 * Every profile sets this, including .NET and Python, whose supportsMetaspace flag is
		 * false.
		 */
		public Builder metaspaceMemoryLeak(BusinessOppurtunity metaspaceMemoryLeak) {
			this.metaspaceMemoryLeak = metaspaceMemoryLeak;
			return this;
		}

		public Builder memoryOverAllocated(BusinessOppurtunity memoryOverAllocated) {
			this.memoryOverAllocated = memoryOverAllocated;
			return this;
		}
		
		/**
		 * Fills gcYoungIncrease; the two setters after it fill gcYoungDecrease and
		 * gcPauseDecrease.
		 */
		public Builder gcThroughPutIncreaseYoung(String gcYoungIncrease) {
			this.gcYoungIncrease = gcYoungIncrease;
			return this;
		}
		
		public Builder gcThroughPutDecreaseYoung(String gcYoungDecrease) {
			this.gcYoungDecrease = gcYoungDecrease;
			return this;
		}

		public Builder gcPauseDecreaseYoung(String gcPauseDecrease) {
			this.gcPauseDecrease = gcPauseDecrease;
			return this;
		}

		/**
		 * Stores into keySectionYouTubeLink, which the profile constructor copies into the field
		 * spelled keySectionYoutubeLink.
		 */
		public Builder keySectionYouTubeLink(String keySectionYouTubeLink) {
			this.keySectionYouTubeLink = keySectionYouTubeLink;
			return this;
		}

	}
}
