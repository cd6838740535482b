/*
 * Turns one GC log analysis into a GCReportViewModel that templates can render. Callers pass
 * inputs through the fluent with* setters and then call build(). build() rejects a missing result
 * or HTMLBuilders, works out a runtime profile when none was given, and creates the
 * HTMLGCReporter. It then fills the shared vmBuilder in a fixed order: chart data, statistics,
 * sections, feature flags. The runtime profile decides which memory regions, charts and problem
 * sections appear. The HTMLBuilders object supplies the time unit, the problem flags and the
 * helper builders that write problem content.
 */
package com.renvalor.diamondgc.report;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.entity.TimeFilterWidget;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.GCDurationHTMLBuilder;
import com.renvalor.diamondgc.reporter.GCStatsHTMLBuilder;
import com.renvalor.diamondgc.reporter.GraphDataBuilder;
import com.renvalor.diamondgc.reporter.HTMLBuilders;
import com.renvalor.diamondgc.reporter.HTMLGCReporter;
import com.renvalor.diamondgc.reporter.RecommendationHTMLBuilder;
import com.renvalor.diamondgc.reporter.TenuringSummaryHTMLBuilder;
import com.renvalor.diamondgc.reporter.TimeFilterUIBuilder;
import com.renvalor.diamondgc.reporter.WebJSONBuilder;
import com.renvalor.diamondgc.runtime.GCRuntimeProfile;
import com.renvalor.util.AppOffering;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Meant to be used once per report: build() writes to the reporter and runtimeProfile fields, and
 * the private helpers read them back.
 */
public class GCReportViewModelBuilder {
    /**
     * Required input; build() throws IllegalStateException when it is null.
     */
    private GCAnalysisResult result;
    /**
     * Required input; it supplies the time unit (tu), the problem flags and the per-problem
     * content builders.
     */
    private HTMLBuilders hbs;
    /**
     * Optional input: build() does not check it, and several problem sections leave out their HTML
     * content when it is null.
     */
    private HttpServletRequest request;
    /**
     * May be left unset: build() then works it out from the analysis result and stores it here, so
     * later calls on the same instance reuse it.
     */
    private GCRuntimeProfile runtimeProfile;
    /**
     * Created fresh by build() before any helper runs; all the helpers below depend on it being
     * set.
     */
    private HTMLGCReporter reporter;

    public GCReportViewModelBuilder withAnalysisResult(GCAnalysisResult result) {
        this.result = result;
        return this;
    }
    public GCReportViewModelBuilder withHTMLBuilders(HTMLBuilders hbs) {
        this.hbs = hbs;
        return this;
    }
    public GCReportViewModelBuilder withRequest(HttpServletRequest request) {
        this.request = request;
        return this;
    }
    public GCReportViewModelBuilder withRuntimeProfile(GCRuntimeProfile profile) {
        this.runtimeProfile = profile;
        return this;
    }
    /**
     * Checks inputs first, so a missing result or HTMLBuilders fails before any work is done. The
     * view model builder starts with printer-friendly mode taken from the request and with export
     * turned off.
     */
    public GCReportViewModel build() {
        if (result == null) {
            throw new IllegalStateException("GCAnalysisResult is required");
        }
        if (hbs == null) {
            throw new IllegalStateException("HTMLBuilders is required");
        }
        // Only fills the gap when no profile was set. A profile set with withRuntimeProfile is
        // used as given, even if it does not match the result.
        if (runtimeProfile == null) {
            com.renvalor.framework.entity.Runtime runtime = RuntimeAwareReportHelper.determineRuntime(result);
            runtimeProfile = GCRuntimeProfile.of(runtime);
        }

        // Must come before the build* calls, because each of them uses the reporter field.
        reporter = new HTMLGCReporter();
        boolean isPrinterFriendly = HTMLGCReporter.isPrinterFriendly(request);
        JVMHeapStats heapStats = result.getJVMHeapStats();

        GCReportViewModel.Builder vmBuilder = GCReportViewModel.builder(runtimeProfile)
            .printerFriendly(isPrinterFriendly)
            .exportEnabled(false)
            .result(result)
            .withRuntimeLabels();

        // Build all data structures
        buildChartData(vmBuilder, result, heapStats, isPrinterFriendly);
        // Runs after buildChartData, but it reads only the result, the heap stats and the
        // reporter, so its data does not depend on the chart step.
        buildStatistics(vmBuilder, result, heapStats);
        buildSectionData(vmBuilder, result, heapStats);
        buildFeatureFlags(vmBuilder, result, heapStats);

        return vmBuilder.build();
    }
    /**
     * Fills the chart-data map. Charts for a memory region are added only when the runtime profile
     * supports that region. Generation-split charts are skipped for single-generation logs. Shared
     * axis and format settings are always added, so the page can rely on those keys.
     */
    private void buildChartData(GCReportViewModel.Builder vmBuilder, GCAnalysisResult result, JVMHeapStats heapStats, boolean isPrinterFriendly) {
        // Sizes are converted with the heap's preferred unit. That unit is also published as
        // "bytesFormat" at the end of this method, so labels match the numbers.
        BytesFormatter.Format bytesFormat = BytesFormatter.preferedFormat(heapStats);
        BytesFormatter.Format yAxisScale = reporter.toHeapSizeYAxisScale(result.getGcLog());
        String xAxisFormat = reporter.toXaxisFormat(result.getGcLog());
        String zoneOffset = reporter.toZoneOffset(result.getGcLog());

        // Young Generation Chart Data
        if (runtimeProfile.getYoungGenLabel() != null) {
            // Added only when the profile gives a young-generation label. A runtime without one
            // gets no young-gen series at all.
            vmBuilder.addChartData("youngGenAllocated", reporter.youngGenAllocatedJSON(result.getGcLog(), heapStats));
            vmBuilder.addChartData("youngGenBeforeGC", reporter.youngGenBeforeGCJSON(result.getGcLog(), heapStats));
            vmBuilder.addChartData("youngGenAfterGC", reporter.youngGenAfterGCJSON(result.getGcLog(), heapStats));
        }

        // Old Generation Chart Data
        if (runtimeProfile.getOldGenLabel() != null) {
            // Gated by the old-generation label in the same way as the young-gen block above.
            vmBuilder.addChartData("oldGenAllocated", reporter.oldGenAllocatedJSON(result.getGcLog(), heapStats));
            vmBuilder.addChartData("oldGenBeforeGC", reporter.oldGenBeforeGCJSON(result.getGcLog(), heapStats));
            vmBuilder.addChartData("oldGenAfterGC", reporter.oldGenAfterGCJSON(result.getGcLog(), heapStats));
        }

        // MetaSpace Chart Data
        if (runtimeProfile.supportsMetaspace()) {
            // Metaspace charts use their own y-axis scale. The presence test below uses the heap's
            // preferred unit instead.
            BytesFormatter.Format yAxisScaleMetaspace = reporter.toMetaspaceYAxisScale(result.getGcLog());
            float metaSpacesizeFloat = BytesFormatter.convertTo(heapStats.getMetaSpaceSize().longValue(), bytesFormat);
            // Leaves out all three metaspace series when the size converts to zero or less. A log
            // with no metaspace data therefore produces no empty chart.
            if (metaSpacesizeFloat > 0) {
                vmBuilder.addChartData("metaSpaceAllocated", reporter.metaSpaceAllocatedJSON(result.getGcLog(), yAxisScaleMetaspace, heapStats));
                vmBuilder.addChartData("metaSpaceBeforeGC", reporter.metaSpaceBeforeGCJSON(result.getGcLog(), yAxisScaleMetaspace, heapStats));
                vmBuilder.addChartData("metaSpaceAfterGC", reporter.metaSpaceAfterGCJSON(result.getGcLog(), yAxisScaleMetaspace, heapStats));
            }
        }

        // PermGen Chart Data
        if (runtimeProfile.supportsPermGen()) {
            // Mirrors the metaspace block: its own axis scale for the series, and the heap unit
            // for the presence test.
            BytesFormatter.Format yAxisScalePermGen = reporter.toPermSizeYAxisScale(result.getGcLog());
            float permGensizeFloat = BytesFormatter.convertTo(heapStats.getPermGenSize().longValue(), bytesFormat);
            if (permGensizeFloat > 0) {
                vmBuilder.addChartData("permGenAllocated", reporter.permGenAllocatedJSON(result.getGcLog(), yAxisScalePermGen, heapStats));
                vmBuilder.addChartData("permGenBeforeGC", reporter.permGenBeforeGCJSON(result.getGcLog(), yAxisScalePermGen, heapStats));
                vmBuilder.addChartData("permGenAfterGC", reporter.permGenAfterGCJSON(result.getGcLog(), yAxisScalePermGen, heapStats));
            }
        }

        // GC Reclaimed Data
        vmBuilder.addChartData("gcReclaimed", reporter.toGCReclaimedJSON(result.getGcLog(), heapStats));
        // A single-generation log has no young/full split, so only the combined gcReclaimed series
        // above is kept.
        if (!result.getGcLog().isSingleGeneration()) {
            vmBuilder.addChartData("youngGCReclaimed", reporter.toYoungGCReclaimedJSON(result.getGcLog(), heapStats));
            vmBuilder.addChartData("fullGCReclaimed", reporter.toFullGCReclaimedJSON(result.getGcLog(), heapStats));
        }

        // Allocation and Promotion Rates
        vmBuilder.addChartData("allocationRate", reporter.allocationRateJSON(result.getGcLog(), heapStats));
        // Promotion from young to old space needs two generations, so single-generation logs get
        // no promotionRate entry.
        if (!result.getGcLog().isSingleGeneration()) {
            vmBuilder.addChartData("promotionRate", reporter.promotionRateJSON(result.getGcLog(), heapStats));
        }

        // Allocation Stall Data
        if (HTMLGCReporter.displayAllocationStallGraph(result)) {
            // This is the same predicate that sets the displayAllocationStallGraph feature flag,
            // so the chart data and the flag always agree.
            TimeUnitType timeUnit = hbs.tu;
            vmBuilder.addChartData("allocationStall", reporter.toAllocationStallJSON(result.getGcLog(), timeUnit));
        }

        // Tenuring Summary Data
        if (runtimeProfile.supportsTenuring() && result.getGcLog().getTenuringDatas() != null && !result.getGcLog().getTenuringDatas().isEmpty()) {
            // This block runs only when the profile supports tenuring and the log has tenuring
            // data. The scale is computed once and shared by both series. Its string form is also
            // published so the page's axis label matches.
            BytesFormatter.Format tenuringYAxis = TenuringSummaryHTMLBuilder.toTenuringSummaryYAxisScale(result.getGcLog());
            vmBuilder.addChartData("tenuringSummaryYaxisScale", tenuringYAxis.toString());
            vmBuilder.addChartData("desiredSurvivorJSON", TenuringSummaryHTMLBuilder.desiredSurvivorJSON(result.getGcLog(), tenuringYAxis));
            vmBuilder.addChartData("maxAgeObjectsSizeJSON", TenuringSummaryHTMLBuilder.maxAgeObjectsSizeJSON(result.getGcLog(), tenuringYAxis));
        }

        // Common chart configuration
        vmBuilder.addChartData("yAxisScale", yAxisScale.toString());
        // Added unconditionally, like yAxisScale above, so every report carries the common axis
        // settings.
        vmBuilder.addChartData("xAxisFormat", xAxisFormat);
        vmBuilder.addChartData("zoneOffset", zoneOffset);
        vmBuilder.addChartData("bytesFormat", bytesFormat.toString());

        // GC Duration Summary
        TimeUnitType tu = hbs.tu;
        String gcDurationSummary = GCDurationHTMLBuilder.toGCDurationSummaryJSON(heapStats, tu);
        // A null summary is stored as an empty string, so templates see a string either way.
        vmBuilder.addChartData("gcDurationSummary", gcDurationSummary != null ? gcDurationSummary : "");

        // Graph data via GraphDataBuilder
        Map<String, String> heapUsageAfterGCGraphData = GraphDataBuilder.heapAfterGCGraphData(
            result, reporter, request);
        // All four GraphDataBuilder maps are built from the same result, reporter and request, and
        // are stored under their own keys below.
        Map<String, String> heapUsageBeforeGCGraphData = GraphDataBuilder.heapBeforeGCGraphData(
            result, reporter, request);
        // Falls back to generic labels when the profile gives none. For example, a null young
        // label becomes "Young GC".
        String youngGCLabel = runtimeProfile.getYoungGcLabel() != null ? runtimeProfile.getYoungGcLabel() : "Young GC";
        String fullGCLabel = runtimeProfile.getFullGcLabel() != null ? runtimeProfile.getFullGcLabel() : "Full GC";
        Map<String, String> gcDurationGraphData = GraphDataBuilder.gcDurationGraphData(result, reporter, request);
        Map<String, String> gcPauseDurationGraphData = GraphDataBuilder.gcPauseDurationGraphData(result, reporter, request);

        vmBuilder.addChartData("heapUsageAfterGCGraphData", heapUsageAfterGCGraphData);
        vmBuilder.addChartData("heapUsageBeforeGCGraphData", heapUsageBeforeGCGraphData);
        vmBuilder.addChartData("gcDurationGraphData", gcDurationGraphData);
        vmBuilder.addChartData("gcPauseDurationGraphData", gcPauseDurationGraphData);

        // Time Filter UI Data
        TimeFilterWidget timeFilterWidget = TimeFilterUIBuilder.displayStatus(result);
        TimeFilterUIBuilder timeFilterUIBuilder = new TimeFilterUIBuilder();
        String dropdownOptions = timeFilterUIBuilder.buildBeforeTimeOptions(result);

        // Convert TimeFilterWidget to a Map of button names
        if (timeFilterWidget != null) {
            // The widget is stored as a map of its two button enum names rather than as the object
            // itself.
            Map<String, String> timeFilterData = new HashMap<>();
            timeFilterData.put("filterButton", timeFilterWidget.getFilterButton().name());
            timeFilterData.put("resetButton", timeFilterWidget.getResetButton().name());
            vmBuilder.addChartData("timeFilterWidget", timeFilterData);
        } else {
            // With no widget, the key is still added, with a null value.
            vmBuilder.addChartData("timeFilterWidget", null);
        }

        // Null dropdown options are turned into an empty string, as done for the duration summary.
        vmBuilder.addChartData("timeFilterDropdownOptions", dropdownOptions != null ? dropdownOptions : "");
        TimeUnitType timeUnit = hbs.tu;
        // Here a null time unit falls back to the text "ms". The duration summary and stall chart
        // above pass hbs.tu through as it is.
        vmBuilder.addChartData("timeUnit", timeUnit != null ? timeUnit.getText() : "ms");
        vmBuilder.addChartData("youngGCLabel", youngGCLabel);
        vmBuilder.addChartData("fullGCLabel", fullGCLabel);

        boolean displayCustomFilter = TimeFilterUIBuilder.displayCustomFilter(result);
        vmBuilder.addChartData("displayCustomFilter", displayCustomFilter);

        // Generation and tenuring flags
        vmBuilder.addChartData("isSingleGeneration", result.getGcLog().isSingleGeneration());
        // Uses the same data test as the tenuring chart block but without the profile check. It
        // can be true while the tenuring charts were left out for a runtime without tenuring
        // support.
        vmBuilder.addChartData("hasTenuringData", result.getGcLog().getTenuringDatas() != null && !result.getGcLog().getTenuringDatas().isEmpty());
        vmBuilder.addChartData("rawJVMDuration", result.getGcLog().getRawJVMDuration());

        // Cause type
        String causeTypeSuffix = WebJSONBuilder.causeType(result);
        // The suffix comes from WebJSONBuilder.causeType and is passed through unchanged.
        vmBuilder.addChartData("causeTypeSuffix", causeTypeSuffix);
    }
    /**
     * Each size is formatted without a unit suffix in one shared unit, the same preferred format
     * that buildChartData publishes as "bytesFormat".
     */
    private void buildStatistics(GCReportViewModel.Builder vmBuilder, GCAnalysisResult result, JVMHeapStats heapStats) {
        BytesFormatter.Format bytesFormat = BytesFormatter.preferedFormat(heapStats);

        // Heap size statistics
        vmBuilder.addStat("peakYoungGenSize", BytesFormatter.toStringNoSuffix(heapStats.getPeakYoungGenSize(), bytesFormat));
        // Current and peak sizes come in pairs for young, old and overall. All six use the same
        // bytesFormat, so they can be compared directly.
        vmBuilder.addStat("youngGenSize", BytesFormatter.toStringNoSuffix(heapStats.getYoungGenSize(), bytesFormat));
        vmBuilder.addStat("peakOldGenSize", BytesFormatter.toStringNoSuffix(heapStats.getPeakOldGenSize(), bytesFormat));
        vmBuilder.addStat("oldGenSize", BytesFormatter.toStringNoSuffix(heapStats.getOldGenSize(), bytesFormat));
        vmBuilder.addStat("peakTotalSize", BytesFormatter.toStringNoSuffix(heapStats.getPeakOverallSize(), bytesFormat));
        vmBuilder.addStat("totalSize", BytesFormatter.toStringNoSuffix(heapStats.getOverallSize(), bytesFormat));

        // GC display text
        vmBuilder.addStat("minorGCDisplayText", GCStatsHTMLBuilder.minorGCDisplayText(result));
        vmBuilder.addStat("fullGCDisplayText", GCStatsHTMLBuilder.fullGCDisplayText(result));

        // Start and end times
        vmBuilder.addStat("startTime", reporter.getFormattedDate(result, "start"));
        // The reporter formats both ends of the log from the result, chosen by the "start" or
        // "end" key.
        vmBuilder.addStat("endTime", reporter.getFormattedDate(result, "end"));
    }
    /**
     * Adds one section per registered definition that is visible for the current runtime. It then
     * adds the interactive graphs, then the problem sections. A single SectionDataFactory is
     * shared by all three steps.
     */
    private void buildSectionData(GCReportViewModel.Builder vmBuilder, GCAnalysisResult result, JVMHeapStats heapStats) {
        // Use SectionDataFactory to generate data for all registered sections
        SectionDataFactory sectionDataFactory = new SectionDataFactory(result, hbs, reporter, runtimeProfile, request);

        // Iterate over all registered sections from SectionRegistry
        for (SectionDefinition def : SectionRegistry.all()) {
            // Skip hidden sections based on runtime
            if (!def.isVisible(runtimeProfile)) {
                // A hidden section is skipped before its data is built, so no work is done for
                // sections this runtime cannot show.
                continue;
            }

            String sectionId = def.getSectionId();
            Map<String, Object> sectionData = sectionDataFactory.build(sectionId);

            // A null or empty data map means the section has nothing to show, so it is not added
            // at all.
            if (sectionData != null && !sectionData.isEmpty()) {
                GCReportViewModel.SectionData visibleSectionData = GCReportViewModel.SectionData.visible(sectionId, sectionData);
                vmBuilder.addSection(sectionId, visibleSectionData);
            }
        }

        // Add interactive graphs data
        Map<String, Object> interactiveGraphsData = sectionDataFactory.build("interactive-graphs");
        // This id is asked for directly rather than through the registry loop, so no isVisible
        // check is applied to it. It is added under the same non-empty rule.
        if (interactiveGraphsData != null && !interactiveGraphsData.isEmpty()) {
            GCReportViewModel.SectionData graphSectionData = GCReportViewModel.SectionData.visible("interactive-graphs", interactiveGraphsData);
            vmBuilder.addSection("interactive-graphs", graphSectionData);
        }

        // Problem sections come last and do not depend on the factory's section data.
        buildProblemSections(vmBuilder, sectionDataFactory);
    }
    /**
     * Adds one section per problem flag set on hbs, each with a fixed section id. Metaspace and
     * safe-point problems also need runtime support. When a flag is true, its matching content
     * builder on hbs is called directly, so that builder must be set too.
     */
    private void buildProblemSections(GCReportViewModel.Builder vmBuilder, SectionDataFactory sectionDataFactory) {
        if (hbs.isMemoryLeak) {
            Map<String, Object> problemData = new HashMap<>();
            problemData.put("sectionTitle", runtimeProfile.getMemoryLeakSectionTitleText());
            problemData.put("sectionHelpText", runtimeProfile.getMemoryLeakSectionHelpText());
            // Without a request, the section still appears with its title and help text but no
            // problemContentHtml key.
            if (request != null) {
                problemData.put("problemContentHtml", reporter.toHighCPUContent(result, request, runtimeProfile));
            }
            GCReportViewModel.SectionData problemSectionData = GCReportViewModel.SectionData.visible("problem-memory-leak", problemData);
            vmBuilder.addSection("problem-memory-leak", problemSectionData);
        }

        // A metaspace leak flag is ignored on runtimes without metaspace, so stale flags cannot
        // bring up the section there.
        if (runtimeProfile.supportsMetaspace() && hbs.isMetaSpaceMemoryLeak) {
            Map<String, Object> problemData = new HashMap<>();
            problemData.put("sectionTitle", "Memory Leak in MetaSpace");
            problemData.put("sectionHelpText", "Indicates whether application is suffering from memory leak in metaspace region");
            if (request != null) {
                problemData.put("problemContentHtml", reporter.toMetaSpaceMemoryLeakContent(result, request));
            }
            GCReportViewModel.SectionData problemSectionData = GCReportViewModel.SectionData.visible("problem-memory-leak-metaspace", problemData);
            vmBuilder.addSection("problem-memory-leak-metaspace", problemSectionData);
        }

        // Content comes from a builder already held by hbs. Unlike the leak sections above, no
        // request is needed.
        if (hbs.isConsecutiveFullGC) {
            Map<String, Object> problemData = new HashMap<>();
            problemData.put("sectionTitle", runtimeProfile.getConsecutiveFullGCSectionTitleText());
            problemData.put("sectionHelpText", runtimeProfile.getConsecutiveFullGCSectionHelpText());
            problemData.put("problemContentHtml", hbs.consecutiveFullGCHTMLBuilder.toConsecutiveFullGCContent());
            GCReportViewModel.SectionData problemSectionData = GCReportViewModel.SectionData.visible("problem-consecutive-full-gc", problemData);
            vmBuilder.addSection("problem-consecutive-full-gc", problemSectionData);
        }

        if (hbs.isLongPause) {
            Map<String, Object> problemData = new HashMap<>();
            problemData.put("sectionTitle", runtimeProfile.getLongPauseSectionTitleText());
            problemData.put("sectionHelpText", runtimeProfile.getLongPauseSectionHelpText());
            problemData.put("problemContentHtml", hbs.gcDurationHTMLBuilder.toLongPauseContent());
            GCReportViewModel.SectionData problemSectionData = GCReportViewModel.SectionData.visible("problem-long-pause", problemData);
            vmBuilder.addSection("problem-long-pause", problemSectionData);
        }

        if (hbs.isThroughputSuffering) {
            Map<String, Object> problemData = new HashMap<>();
            problemData.put("sectionTitle", "Throughput");
            problemData.put("sectionHelpText", "Indicates whether application is spending too much time on Garbage Collection");
            problemData.put("problemContentHtml", hbs.throughputHTMLBuilder.toThroughputContent());
            // Only the throughput section also carries a severity value, taken from the same
            // throughput builder.
            problemData.put("severity", hbs.throughputHTMLBuilder.getSeverity());
            GCReportViewModel.SectionData problemSectionData = GCReportViewModel.SectionData.visible("problem-throughput", problemData);
            vmBuilder.addSection("problem-throughput", problemSectionData);
        }

        // Title and help text are fixed strings here, not runtime-profile text.
        if (hbs.isAcuteMemoryLeak) {
            Map<String, Object> problemData = new HashMap<>();
            problemData.put("sectionTitle", "Acute Memory Leak");
            problemData.put("sectionHelpText", "Indicates whether ML algorithm has detected an acute memory leak. If the application continues to run, it may crash or experience an outage.");
            problemData.put("problemContentHtml", hbs.acuteMemoryLeakHTMLBuilder.toAcuteMemoryLeakContent());
            GCReportViewModel.SectionData problemSectionData = GCReportViewModel.SectionData.visible("problem-acute-memory-leak", problemData);
            vmBuilder.addSection("problem-acute-memory-leak", problemSectionData);
        }

        // This section has no help text. Its content, like the leak sections, is left out when
        // there is no request.
        if (hbs.isMemoryOverAllocated) {
            Map<String, Object> problemData = new HashMap<>();
            problemData.put("sectionTitle", "Memory Over Allocated");
            if (request != null) {
                problemData.put("problemContentHtml", reporter.toOverAllocatedMemoryContent(result, request));
            }
            GCReportViewModel.SectionData problemSectionData = GCReportViewModel.SectionData.visible("problem-memory-overallocated", problemData);
            vmBuilder.addSection("problem-memory-overallocated", problemSectionData);
        }

        if (hbs.isAppWaitingForResources) {
            Map<String, Object> problemData = new HashMap<>();
            problemData.put("sectionTitle", "Application waiting for resources");
            problemData.put("problemContentHtml", hbs.appWaitingHTMLBuilder.toTimeAnalysisContent());
            // The count is the size of the result's event list, or 0 when that list is null. For
            // example, a list of 3 events gives eventCount 3.
            problemData.put("eventCount", result.getRealTimeHigherThanUserAndSystem() != null ? result.getRealTimeHigherThanUserAndSystem().size() : 0);
            GCReportViewModel.SectionData problemSectionData = GCReportViewModel.SectionData.visible("problem-app-waiting-for-resources", problemData);
            vmBuilder.addSection("problem-app-waiting-for-resources", problemSectionData);
        }

        if (hbs.isSysMoreThanUserTime) {
            Map<String, Object> problemData = new HashMap<>();
            problemData.put("sectionTitle", "System Time greater than User Time");
            problemData.put("problemContentHtml", hbs.sysMoreUserTimeHTMLBuilder.toTimeAnalysisContent());
            problemData.put("eventCount", result.getSysTimeHigherThanUser() != null ? result.getSysTimeHigherThanUser().size() : 0);
            GCReportViewModel.SectionData problemSectionData = GCReportViewModel.SectionData.visible("problem-sys-more-than-user-time", problemData);
            vmBuilder.addSection("problem-sys-more-than-user-time", problemSectionData);
        }

        // Title only, with content from the metadata threshold builder and no help text or count.
        if (hbs.isMetadataGCThresholdHit) {
            Map<String, Object> problemData = new HashMap<>();
            problemData.put("sectionTitle", "Metadata GC Threshold");
            problemData.put("problemContentHtml", hbs.metadataThresholdHTMLBuilder.toContent());
            GCReportViewModel.SectionData problemSectionData = GCReportViewModel.SectionData.visible("problem-metadata", problemData);
            vmBuilder.addSection("problem-metadata", problemSectionData);
        }

        // The fire-drill icon comes from the same evacuation-failure object as the content.
        if (hbs.isEvacuationFailure) {
            Map<String, Object> problemData = new HashMap<>();
            problemData.put("sectionTitle", "Evacuation Failure");
            problemData.put("problemContentHtml", hbs.evacuationFailureIntelligence.toContent());
            problemData.put("fireDrillIcon", hbs.evacuationFailureIntelligence.fireDrillIcon());
            GCReportViewModel.SectionData problemSectionData = GCReportViewModel.SectionData.visible("problem-evacuation-failure", problemData);
            vmBuilder.addSection("problem-evacuation-failure", problemSectionData);
        }

        // Needs both runtime safe-point support and the flag. Both content values are converted to
        // strings because toContent and toErrorContent are stored as text.
        if (runtimeProfile.supportsSafePoints() && hbs.isSafePointFailure) {
            Map<String, Object> problemData = new HashMap<>();
            problemData.put("sectionTitle", runtimeProfile.getSafePointDurationSectionTitleText());
            problemData.put("sectionHelpText", runtimeProfile.getSafePointDurationSectionHelpText());
            // Both safe-point values are stored as strings, so templates always get text rather
            // than the builder's own return type.
            problemData.put("problemContentHtml", hbs.safePointIntelligence.toContent().toString());
            problemData.put("errorContentHtml", hbs.safePointIntelligence.toErrorContent().toString());
            GCReportViewModel.SectionData problemSectionData = GCReportViewModel.SectionData.visible("problem-safe-point", problemData);
            vmBuilder.addSection("problem-safe-point", problemSectionData);
        }

        // The stall error section depends only on the hbs flag. The stall chart earlier is gated
        // separately by displayAllocationStallGraph.
        if (hbs.isAllocationStall) {
            Map<String, Object> problemData = new HashMap<>();
            problemData.put("sectionTitle", "Allocation Stall");
            problemData.put("problemContentHtml", hbs.allocationStallHTMLBuilder.toErrorContent().toString());
            GCReportViewModel.SectionData problemSectionData = GCReportViewModel.SectionData.visible("problem-allocation-stall-error", problemData);
            vmBuilder.addSection("problem-allocation-stall-error", problemSectionData);
        }
    }
    /**
     * Gathers boolean flags from three sources: static HTMLGCReporter display checks on the
     * result, runtime profile capabilities, and problem flags on hbs.
     */
    private void buildFeatureFlags(GCReportViewModel.Builder vmBuilder, GCAnalysisResult result, JVMHeapStats heapStats) {
        // Graph display and runtime-aware feature flags
        vmBuilder.setFeatureFlag("displayPauseTimeGraph", HTMLGCReporter.displayPauseTimeGraph(result));
        // These display checks are made on the result alone; they do not use the runtime profile.
        vmBuilder.setFeatureFlag("displayReclaimedBytesGraph", HTMLGCReporter.displayReclaimedBytesGraph(result));
        vmBuilder.setFeatureFlag("displayAllocationStallGraph", HTMLGCReporter.displayAllocationStallGraph(result));
        vmBuilder.setFeatureFlag("displayAPGraph", HTMLGCReporter.displayAPGraph(result));
        vmBuilder.setFeatureFlag("supportsMetaspace", runtimeProfile.supportsMetaspace());
        vmBuilder.setFeatureFlag("supportsPermGen", runtimeProfile.supportsPermGen());
        vmBuilder.setFeatureFlag("supportsTenuring", runtimeProfile.supportsTenuring());
        vmBuilder.setFeatureFlag("supportsSafePoints", runtimeProfile.supportsSafePoints());
        vmBuilder.setFeatureFlag("supportsG1Phases", runtimeProfile.supportsG1Phases());
        vmBuilder.setFeatureFlag("supportsStringDedup", runtimeProfile.supportsStringDedup());
        vmBuilder.setFeatureFlag("supportsAllocationStall", runtimeProfile.supportsAllocationStall());

        // Other HTMLBuilder-derived flags
        Boolean isHappyFaceValue = hbs != null ? hbs.isHappyFace : null;
        // A null value from the ternary above is stored as false, so isHappyFace is always a real
        // boolean.
        if (isHappyFaceValue != null) {
            vmBuilder.setFeatureFlag("isHappyFace", isHappyFaceValue);
        } else {
            vmBuilder.setFeatureFlag("isHappyFace", false);
        }
        // Recommendations feature flag
        vmBuilder.setFeatureFlag("hasRecommendations", RecommendationHTMLBuilder.isRecommendationsPresent(result));
        // yCrash report flag
        vmBuilder.setFeatureFlag("isYCrashReport", AppOffering.isYCrashReport(request));

        // HTMLBuilder-derived flags - individual problem statuses
        if (hbs != null) {
            // The problem statuses are repeated as flags so templates can test them without
            // checking whether a problem section exists. The metaspace and safe-point flags here
            // are not filtered by runtime support, unlike their sections.
            vmBuilder.setFeatureFlag("isMemoryLeak", hbs.isMemoryLeak);
            vmBuilder.setFeatureFlag("isMetaSpaceMemoryLeak", hbs.isMetaSpaceMemoryLeak);
            vmBuilder.setFeatureFlag("isConsecutiveFullGC", hbs.isConsecutiveFullGC);
            vmBuilder.setFeatureFlag("isLongPause", hbs.isLongPause);
            vmBuilder.setFeatureFlag("isThroughputSuffering", hbs.isThroughputSuffering);
            vmBuilder.setFeatureFlag("isAcuteMemoryLeak", hbs.isAcuteMemoryLeak);
            vmBuilder.setFeatureFlag("isMemoryOverAllocated", hbs.isMemoryOverAllocated);
            vmBuilder.setFeatureFlag("isAppWaitingForResources", hbs.isAppWaitingForResources);
            vmBuilder.setFeatureFlag("isSysMoreThanUserTime", hbs.isSysMoreThanUserTime);
            vmBuilder.setFeatureFlag("isMetadataGCThresholdHit", hbs.isMetadataGCThresholdHit);
            vmBuilder.setFeatureFlag("isEvacuationFailure", hbs.isEvacuationFailure);
            vmBuilder.setFeatureFlag("isSafePointFailure", hbs.isSafePointFailure);
            vmBuilder.setFeatureFlag("isAllocationStall", hbs.isAllocationStall);
        }
    }
}
