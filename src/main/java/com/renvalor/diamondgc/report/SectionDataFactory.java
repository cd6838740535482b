/*
 * Turns one finished GC log analysis into a separate map per report section, filled with strings,
 * flags, numbers and pre-rendered HTML or JSON fragments that can be serialized for the client.
 * The public build method dispatches on a section id to one private builder. Every builder reads
 * the same state, fixed at construction: the analysis result, the heap stats taken from it, the
 * shared HTML builders, the reporter, the runtime profile and the servlet request. No call order
 * is needed after construction, and each call fills a new HashMap. Unknown ids, and the tenuring,
 * string dedup and safe point sections when the runtime profile lacks support, give null instead
 * of a map.
 */
package com.renvalor.diamondgc.report;

import com.renvalor.diamondgc.analyzer.GCCauseStatsAnalyzer;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.JStatMetrics;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.entity.TimeFilterWidget;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.diamondgc.parser.GCParserType;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.diamondgc.reporter.GCDurationHTMLBuilder;
import com.renvalor.diamondgc.reporter.GCStatsHTMLBuilder;
import com.renvalor.diamondgc.reporter.HTMLBuilders;
import com.renvalor.diamondgc.reporter.HTMLGCReporter;
import com.renvalor.diamondgc.reporter.ThroughputHTMLBuilder;
import com.renvalor.diamondgc.reporter.TimeFilterUIBuilder;
import com.renvalor.diamondgc.reporter.WebJSONBuilder;
import com.renvalor.diamondgc.runtime.GCRuntimeProfile;
import com.renvalor.framework.TechnicalOppurtunity;
import com.renvalor.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Factory class that builds Map-based data structures for each report section.
 * Each section has its own method that extracts data and returns a Map that can be
 * directly serialized to JSON for client-side rendering.
 */
public class SectionDataFactory {

  /**
   * Used to log peak-above-allocated notices from the generational heap table and the messages of
   * exceptions that the KPI helpers catch and turn into "n/a".
   */
  private static final Logger s_logger = LogManager.getLogger(SectionDataFactory.class);

  /**
   * Source of the GC log, the cause stats and, through the constructor, the heap stats; most
   * builders reach the parsed log through result.getGcLog().
   */
  private final GCAnalysisResult result;
  /**
   * Shared report builders (throughput, GC duration, GC cause, string dedup, allocation stall,
   * consecutive full GC, safe point) plus the issue flags and the hbs.tu TimeUnitType, which the
   * code treats as possibly null.
   */
  private final HTMLBuilders hbs;
  /**
   * Supplies the heap-graph choice, the axis formats and zone offset for the interactive graphs,
   * and the high CPU content for the memory leak section.
   */
  private final HTMLGCReporter reporter;
  private final JVMHeapStats heapStats;
  /**
   * Supplies the section titles, help texts and generation labels, and the supports* flags that
   * decide whether some sections exist at all.
   */
  private final GCRuntimeProfile runtimeProfile;
  /**
   * Passed to the ContentProvider for the tenuring age table and to the reporter for memory leak
   * content; the memory leak builder checks it for null and skips its content if it is null.
   */
  private final HttpServletRequest request;

  public SectionDataFactory(GCAnalysisResult result, HTMLBuilders hbs,
                             HTMLGCReporter reporter, GCRuntimeProfile runtimeProfile,
                             HttpServletRequest request) {
    this.result = result;
    this.hbs = hbs;
    this.reporter = reporter;
    this.runtimeProfile = runtimeProfile;
    this.request = request;
    // Read once here, so every builder works on the same heap stats object; result must be
    // non-null because it is dereferenced at construction.
    this.heapStats = result.getJVMHeapStats();
  }

  /**
   * Main dispatcher method that builds section data based on section ID.
   * Calls the appropriate private method to extract data for each section.
   *
   * @param sectionId The section identifier (e.g., "heap-usage", "kpi", "gc-statistics")
   * @return Map containing all section data ready for JSON serialization, or null if section should not be displayed
   */
  public Map<String, Object> build(String sectionId) {
    // The string switch throws NullPointerException for a null sectionId, while any unmatched id
    // reaches the default branch.
    switch (sectionId) {
      case "heap-usage":
        return buildHeapUsageSection();
      case "kpi":
        return buildKpiSection();
      case "gc-statistics":
        return buildGCStatisticsSection();
      case "object-stats":
        return buildObjectStatsSection();
      case "cpu-stats":
        return buildCpuStatsSection();
      case "runtime-arguments":
        return buildRuntimeArgumentsSection();
      case "gc-causes":
        return buildGcCausesSection();
      case "tenuring-summary":
        return buildTenuringSummarySection();
      case "string-dedup":
        return buildStringDedupSection();
      case "allocation-stall":
        return buildAllocationStallSection();
      case "memory-leak":
        return buildMemoryLeakSection();
      case "consecutive-full-gc":
        return buildConsecutiveFullGCSection();
      case "long-pause":
        return buildLongPauseSection();
      case "safe-point-duration":
        return buildSafePointDurationSection();
      case "interactive-graphs":
        return buildInteractiveGraphsSection();
      default:
        // Callers get null both for an unknown id and for a section the profile does not support,
        // so null cannot tell the two apart.
        return null;
    }
  }

  /**
   * Builds data for the Heap Usage section.
   * Handles both multi-generational and single-generational heap data based on the type of heap.
   */
  private Map<String, Object> buildHeapUsageSection() {
    // Keys common to both heap layouts are set here; the layout-specific helpers then add keys
    // that differ between the two branches.
    Map<String, Object> data = new HashMap<String, Object>();

    // One unit is chosen from the whole heap stats and reused for every size in this section, so
    // the table-free string values and the float series all share that unit.
    BytesFormatter.Format bytesFormat = BytesFormatter.preferedFormat(heapStats);
    // Android logs get a fixed title and an empty description instead of the profile texts, but
    // still take the profile tooltips below.
    boolean isAndroidGCLog = result.getGcLog().isAndroidGCLog();
    data.put("isAndroidGCLog", isAndroidGCLog);

    // Title and description
    if (isAndroidGCLog) {
      data.put("titleText", "Android Heap Size");
      data.put("descriptionText", "");
    } else {
      data.put("titleText", runtimeProfile.getHeapSectionTitleText());
      data.put("descriptionText", runtimeProfile.getHeapSectionDescriptionText());
    }

    data.put("allocatedTooltipText", runtimeProfile.getAllocatedTooltipText());
    data.put("peakTooltipText", runtimeProfile.getPeakTooltipText());

    // Selects the branch that adds the graph keys: young and old keys appear only in the multi-gen
    // map, heapLegendKey and the totalGen keys only in the single-gen map.
    boolean isHeapAllocationGraph = reporter.isHeapAllocationGraph(heapStats);
    data.put("isHeapAllocationGraph", isHeapAllocationGraph);

    if (isHeapAllocationGraph) {
      // Multi-generational heap section
      buildMultiGenHeapData(data, bytesFormat);
    } else {
      // Single-generational heap section
      buildSingleGenHeapData(data, bytesFormat);
    }

    return data;
  }

  /**
   * Builds multi-generational heap data (young, old, humongous, permgen, metaspace).
   */
  private void buildMultiGenHeapData(Map<String, Object> data, BytesFormatter.Format bytesFormat) {
    // Table data
    data.put("tableHtml", buildHeapStatsTableHtml(heapStats, runtimeProfile));

    // Static graph fields
    data.put("chartTitleKey", runtimeProfile.getHeapChartTitleText());
    // The unit name travels with the numbers so the client can label values that carry no suffix.
    data.put("bytesFormat", bytesFormat.toString());
    // The container id and function name tell the client which graph to draw; the single-gen
    // helper sends a different pair.
    data.put("graphContainerId", "heapAllocationGraphContainer");
    data.put("graphFunctionName", "heapAllocationGraph");

    // Young Gen Series
    data.put("youngLegendKey", runtimeProfile.getYoungGenGraphLabel());
    // Each region is sent twice: a suffix-free display string and a float in the same unit for
    // plotting.
    data.put("peakYoungGenSize", BytesFormatter.toStringNoSuffix(heapStats.getPeakYoungGenSize(), bytesFormat));
    data.put("youngGenSize", BytesFormatter.toStringNoSuffix(heapStats.getYoungGenSize(), bytesFormat));
    data.put("peakYoungGensizeFloat", BytesFormatter.convertTo(heapStats.getPeakYoungGenSize(), bytesFormat));
    data.put("youngGensizeFloat", BytesFormatter.convertTo(heapStats.getYoungGenSize(), bytesFormat));

    // Old Gen Series
    data.put("oldLegendKey", runtimeProfile.getOldGenGraphLabel());
    data.put("peakOldGenSize", BytesFormatter.toStringNoSuffix(heapStats.getPeakOldGenSize(), bytesFormat));
    data.put("oldGenSize", BytesFormatter.toStringNoSuffix(heapStats.getOldGenSize(), bytesFormat));
    data.put("peakOldGensizeFloat", BytesFormatter.convertTo(heapStats.getPeakOldGenSize(), bytesFormat));
    data.put("oldGensizeFloat", BytesFormatter.convertTo(heapStats.getOldGenSize(), bytesFormat));

    // Humongous Gen (conditional)
    float peakHumongousGensizeFloat = BytesFormatter.convertTo(heapStats.getPeakHumongousGenSize(), bytesFormat);
    float humongousGensizeFloat = BytesFormatter.convertTo(heapStats.getHumongousGenSize(), bytesFormat);
    data.put("hasHumongous", peakHumongousGensizeFloat > 0 || humongousGensizeFloat > 0);
    // Reads back the flag just stored; the map holds it as a Boolean, so the cast unboxes it for
    // the test.
    if ((Boolean) data.get("hasHumongous")) {
      data.put("peakHumongousGenSize", BytesFormatter.toStringNoSuffix(heapStats.getPeakHumongousGenSize(), bytesFormat));
      data.put("humongousGenSize", BytesFormatter.toStringNoSuffix(heapStats.getHumongousGenSize(), bytesFormat));
      data.put("peakHumongousGensizeFloat", peakHumongousGensizeFloat);
      data.put("humongousGensizeFloat", humongousGensizeFloat);
    }

    // PermGen (conditional)
    float permGensizeFloat = BytesFormatter.convertTo(heapStats.getPermGenSize(), bytesFormat);
    data.put("hasPermGen", permGensizeFloat > 0);
    if (permGensizeFloat > 0) {
      data.put("peakPermGenSize", BytesFormatter.toStringNoSuffix(heapStats.getPeakPermGenSize(), bytesFormat));
      data.put("permGenSize", BytesFormatter.toStringNoSuffix(heapStats.getPermGenSize(), bytesFormat));
      data.put("peakPermGensizeFloat", BytesFormatter.convertTo(heapStats.getPeakPermGenSize(), bytesFormat));
      data.put("permGensizeFloat", permGensizeFloat);
    }

    // MetaSpace (conditional)
    float metaSpacesizeFloat = BytesFormatter.convertTo(heapStats.getMetaSpaceSize(), bytesFormat);
    data.put("hasMetaSpace", metaSpacesizeFloat > 0);
    if (metaSpacesizeFloat > 0) {
      data.put("peakMetaSpaceSize", BytesFormatter.toStringNoSuffix(heapStats.getPeakMetaSpaceSize(), bytesFormat));
      data.put("metaSpaceSize", BytesFormatter.toStringNoSuffix(heapStats.getMetaSpaceSize(), bytesFormat));
      data.put("peakMetaSpacesizeFloat", BytesFormatter.convertTo(heapStats.getPeakMetaSpaceSize(), bytesFormat));
      data.put("metaSpacesizeFloat", metaSpacesizeFloat);
    }
  }

  /**
   * Builds single-generational heap data.
   */
  private void buildSingleGenHeapData(Map<String, Object> data, BytesFormatter.Format bytesFormat) {
    // Table data (conditional on metaspace)
    float metaSpacesizeFloat = BytesFormatter.convertTo(heapStats.getMetaSpaceSize(), bytesFormat);
    if (metaSpacesizeFloat > 0) {
      data.put("tableHtml", buildSingleGenHeapStatsTableHtml(heapStats, runtimeProfile));
    }

    // Static graph fields
    data.put("chartTitleKey", runtimeProfile.getHeapChartTitleText());
    data.put("bytesFormat", bytesFormat.toString());
    // Points the client to the single-generation graph rather than the generational one.
    data.put("graphContainerId", "singleGenHeapAllocationGraphContainer");
    data.put("graphFunctionName", "singleGenHeapAllocationGraph");

    // Heap Series
    data.put("heapLegendKey", runtimeProfile.getHeapLabel());
    // The single series uses the overall allocated and peak sizes, converted with the same unit as
    // the metaspace values below.
    data.put("peakTotalGenSize", BytesFormatter.toStringNoSuffix(heapStats.getPeakOverallSize(), bytesFormat));
    data.put("totalGenSize", BytesFormatter.toStringNoSuffix(heapStats.getOverallSize(), bytesFormat));
    data.put("peakTotalGensizeFloat", BytesFormatter.convertTo(heapStats.getPeakOverallSize(), bytesFormat));
    data.put("totalGensizeFloat", BytesFormatter.convertTo(heapStats.getOverallSize(), bytesFormat));

    // MetaSpace (conditional)
    data.put("hasMetaSpace", metaSpacesizeFloat > 0);
    if (metaSpacesizeFloat > 0) {
      data.put("peakMetaSpaceSize", BytesFormatter.toStringNoSuffix(heapStats.getPeakMetaSpaceSize(), bytesFormat));
      data.put("metaSpaceSize", BytesFormatter.toStringNoSuffix(heapStats.getMetaSpaceSize(), bytesFormat));
      data.put("peakMetaSpacesizeFloat", BytesFormatter.convertTo(heapStats.getPeakMetaSpaceSize(), bytesFormat));
      data.put("metaSpacesizeFloat", metaSpacesizeFloat);
    }
  }

  // ==================== KPI SECTION ====================

  /**
   * Builds data for the KPI (Key Performance Indicators) section.
   * Includes throughput, CPU time, latency, and GC duration distribution.
   */
  private Map<String, Object> buildKpiSection() {
    // Combines the throughput, CPU time and latency HTML block with the GC duration range table
    // and its graph data.
    Map<String, Object> data = new HashMap<String, Object>();

    // Section headers
    data.put("titleKey", runtimeProfile.getKpiSectionTitleText());
    data.put("descriptionKey", runtimeProfile.getKpiSectionDescriptionText());

    // Core Data: Throughput, CPU Time, Latency
    String kpiHtml = buildKpiContentHtml(result, heapStats, hbs.throughputHTMLBuilder);
    data.put("kpiHtml", kpiHtml);

    // GC Duration
    TimeUnitType tu = hbs.tu;
    // With no time unit the text is empty here, whereas the GC statistics and interactive graph
    // sections fall back to "ms".
    data.put("timeUnitText", tu != null ? tu.getText() : "");

    boolean isPauseGCDuration = heapStats.getGCStats().isPauseGCDurationSummary();
    // Both choices start and end with a space, so the value can sit between words without adding
    // its own spacing.
    data.put("pauseString", isPauseGCDuration ? " Pause " : " ");

    // Static text fields
    data.put("gcDurationRangeTitleKey", "Duration Time Range");
    data.put("gcDurationRangeHelpKey", "Each GC event's duration summarized in to groups.");

    // Pre-rendered GC duration table and graph data
    boolean hasGCDurationSummary = hbs.gcDurationHTMLBuilder.isGCDurationSummaryPresent();
    // The flag decides whether the table, JSON and height keys exist; without a summary only
    // displayGraph is added, set to false.
    data.put("hasGCDurationSummary", hasGCDurationSummary);

    if (hasGCDurationSummary) {
      // Pre-render GC duration summary table
      String gcDurationTableHtml = hbs.gcDurationHTMLBuilder.toGCDurationSummary();
      data.put("gcDurationTableHtml", gcDurationTableHtml);

      // Pre-render GC duration JSON data for graph
      String gcDurationSummaryJson = GCDurationHTMLBuilder.toGCDurationSummaryJSON(heapStats, tu);
      data.put("gcDurationSummaryJson", gcDurationSummaryJson);

      // Determine if graph should display (check if JSON data is valid)
      boolean hasValidJson = gcDurationSummaryJson != null && !gcDurationSummaryJson.trim().isEmpty();
      // The graph is turned off when the JSON is null, empty or only whitespace, even though the
      // summary table is still sent.
      data.put("displayGraph", hasValidJson);

      // Calculate graph height
      int groupCount = GCDurationHTMLBuilder.GCDurationGroupCount(heapStats);
      // More than five duration groups get the taller graph: six groups give 400, five or fewer
      // give 350.
      int graphHeight = groupCount > 5 ? 400 : 350;
      data.put("graphHeight", graphHeight);
    } else {
      data.put("displayGraph", false);
    }

    return data;
  }

  /**
   * Helper to build heap stats table HTML for generational heaps
   */
  private String buildHeapStatsTableHtml(JVMHeapStats heapStats, GCRuntimeProfile profile) {
    // A null heap stats gives no rows at all, not even a Total row.
    if (heapStats == null) {
      return "";
    }

    // Only table rows are produced; each row has a label, the allocated size and the peak size,
    // formatted by BytesFormatter.toString with its own suffix.
    StringBuilder html = new StringBuilder();

    // Young generation
    if (profile.getYoungGenLabel() != null) {
      html.append("<tr><td>").append(profile.getYoungGenLabel()).append("</td><td>")
          .append(BytesFormatter.toString(heapStats.getYoungGenSize()))
          .append("</td><td>")
          .append(BytesFormatter.toString(heapStats.getPeakYoungGenSize()))
          .append("</td></tr>");
    }

    // Old generation
    if (profile.getOldGenLabel() != null) {
      html.append("<tr><td>").append(profile.getOldGenLabel()).append("</td><td>")
          .append(BytesFormatter.toString(heapStats.getOldGenSize()))
          .append("</td><td>")
          .append(BytesFormatter.toString(heapStats.getPeakOldGenSize()))
          .append("</td></tr>");
    }

    // Check for potential issues
    if (heapStats.getYoungGenSize() < heapStats.getPeakYoungGenSize()) {
      s_logger.info(TechnicalOppurtunity.PEAK_UTILIZATION_HIGHER_THAN_ALLOCATED_SIZE.logMessage() + " - Young");
    }
    if (heapStats.getOldGenSize() < heapStats.getPeakOldGenSize()) {
      s_logger.info(TechnicalOppurtunity.PEAK_UTILIZATION_HIGHER_THAN_ALLOCATED_SIZE.logMessage() + " - old");
    }

    // Humongous
    if (heapStats.getHumongousGenSize() > 0 || heapStats.getPeakHumongousGenSize() > 0) {
      // The humongous row uses a fixed label and no profile support flag; either size being
      // positive is enough to add it.
      html.append("<tr><td>Humongous</td><td>")
          .append(BytesFormatter.toString(heapStats.getHumongousGenSize()))
          .append("</td><td>")
          .append(BytesFormatter.toString(heapStats.getPeakHumongousGenSize()))
          .append("</td></tr>");
    }

    // PermGen
    Long permGenSize = 0L;
    Long permGenPeakSize = 0L;
    boolean hasPermGen = false;
    // Needs both profile support and a positive allocated or peak size; a null profile label falls
    // back to "PermGen".
    if (profile.supportsPermGen() && (heapStats.getPermGenSize() > 0 || heapStats.getPeakPermGenSize() > 0)) {
      String permGenLabel = profile.getPermGenLabel() != null ? profile.getPermGenLabel() : "PermGen";
      permGenSize = heapStats.getPermGenSize();
      permGenPeakSize = heapStats.getPeakPermGenSize();
      hasPermGen = true;

      html.append("<tr><td>").append(permGenLabel).append("</td><td>")
          .append(BytesFormatter.toString(permGenSize))
          .append("</td><td>")
          .append(BytesFormatter.toString(permGenPeakSize))
          .append("</td></tr>");

      if (permGenSize < permGenPeakSize) {
        s_logger.info(TechnicalOppurtunity.PEAK_UTILIZATION_HIGHER_THAN_ALLOCATED_SIZE.logMessage() + " - perm");
      }
    }

    // MetaSpace
    Long metaGenSize = 0L;
    Long metaGenPeakSize = 0L;
    boolean hasMetaSpace = false;
    // Same rule as PermGen, with the "Meta Space" fallback label.
    if (profile.supportsMetaspace() && (heapStats.getMetaSpaceSize() > 0 || heapStats.getPeakMetaSpaceSize() > 0)) {
      String metaspaceLabel = profile.getMetaspaceLabel() != null ? profile.getMetaspaceLabel() : "Meta Space";
      metaGenSize = heapStats.getMetaSpaceSize();
      metaGenPeakSize = heapStats.getPeakMetaSpaceSize();
      hasMetaSpace = true;

      html.append("<tr><td>").append(metaspaceLabel).append("</td><td>")
          .append(BytesFormatter.toString(metaGenSize))
          .append("</td><td>")
          .append(BytesFormatter.toString(metaGenPeakSize))
          .append("</td></tr>");

      if (metaGenSize < metaGenPeakSize) {
        s_logger.info(TechnicalOppurtunity.PEAK_UTILIZATION_HIGHER_THAN_ALLOCATED_SIZE.logMessage() + " - meta");
      }
    }

    // Total
    long totalAllocated;
    long totalPeak;
    // Metaspace is checked first, so at most one of the two is added to the overall size; for
    // example overall 512 MB and metaspace 64 MB give a 576 MB total, and a 32 MB PermGen
    // alongside would not be added.
    if (hasMetaSpace) {
      totalAllocated = heapStats.getOverallSize() + metaGenSize;
      totalPeak = heapStats.getPeakOverallSize() + metaGenPeakSize;
    } else if (hasPermGen) {
      totalAllocated = heapStats.getOverallSize() + permGenSize;
      totalPeak = heapStats.getPeakOverallSize() + permGenPeakSize;
    } else {
      totalAllocated = heapStats.getOverallSize();
      totalPeak = heapStats.getPeakOverallSize();
    }

    if (totalAllocated < totalPeak) {
      // The log suffix names which extra region, if any, went into the total that was exceeded by
      // its peak.
      String suffix = hasMetaSpace ? " - total (meta)" : (hasPermGen ? " - total (perm)" : " - total");
      s_logger.info(TechnicalOppurtunity.PEAK_UTILIZATION_HIGHER_THAN_ALLOCATED_SIZE.logMessage() + suffix);
    }

    // Once heapStats is non-null the bold Total row is added in every case, last in the table.
    html.append("<tr><td><b>Total</b></td><td><b>")
        .append(BytesFormatter.toString(totalAllocated))
        .append("</b></td><td><b>")
        .append(BytesFormatter.toString(totalPeak))
        .append("</b></td></tr>");

    return html.toString();
  }

  /**
   * Helper to build single-gen heap stats table HTML
   */
  private String buildSingleGenHeapStatsTableHtml(JVMHeapStats heapStats, GCRuntimeProfile profile) {
    // Null heap stats gives an empty string, matching the generational helper.
    if (heapStats == null) {
      return "";
    }

    StringBuilder html = new StringBuilder();

    // Heap
    String heapLabel = profile.getHeapLabel() != null ? profile.getHeapLabel() : "Heap";
    html.append("<tr><td>").append(heapLabel).append("</td><td>")
        .append(BytesFormatter.toString(heapStats.getOverallSize()))
        .append("</td><td>")
        .append(BytesFormatter.toString(heapStats.getPeakOverallSize()))
        .append("</td></tr>");

    // MetaSpace
    if (heapStats.getMetaSpaceSize() > 0 || heapStats.getPeakMetaSpaceSize() > 0) {
      String metaspaceLabel = profile.getMetaspaceLabel() != null ? profile.getMetaspaceLabel() : "Meta Space";
      html.append("<tr><td>").append(metaspaceLabel).append("</td><td>")
          .append(BytesFormatter.toString(heapStats.getMetaSpaceSize()))
          .append("</td><td>")
          .append(BytesFormatter.toString(heapStats.getPeakMetaSpaceSize()))
          .append("</td></tr>");

      html.append("<tr><td>").append("<b>Total</b> </td><td><b>")
          .append(BytesFormatter.toString(heapStats.getOverallSize() + heapStats.getMetaSpaceSize()))
          .append("</b></td><td><b>")
          .append(BytesFormatter.toString(heapStats.getPeakOverallSize() + heapStats.getPeakMetaSpaceSize()))
          .append("</b></td></tr>");
    } else {
      html.append("<tr><td>").append("<b>Total </b></td><td><b>")
          .append(BytesFormatter.toString(heapStats.getOverallSize()))
          .append("</b></td><td><b>")
          .append(BytesFormatter.toString(heapStats.getPeakOverallSize()))
          .append("</b></td></tr>");
    }

    return html.toString();
  }

  /**
   * Helper to build KPI content HTML (throughput, CPU time, latency)
   */
  private String buildKpiContentHtml(GCAnalysisResult gcResult, JVMHeapStats heapStats, ThroughputHTMLBuilder throughputHTMLBuilder) {
    // Builds three numbered items in order, throughput, CPU time and latency, each a black badge
    // with a bold title and a tooltip icon.
    StringBuilder html = new StringBuilder();

    // Any exception here drops the partly built HTML and the whole block becomes "n/a".
    try {
      GCStats gcStats = heapStats.getGCStats();
      // Counts the badges, so the items read 1, 2 and 3.
      int stepCount = 1;

      // Throughput
      String throughputValue = calculateThroughputValue(throughputHTMLBuilder);
      html.append("<span class=\"badge\" style=\"background-color:#000;\">").append(stepCount).append("</span>")
          .append("<b> Throughput")
          .append("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Percentage of time spent in processing real transactions vs time spent in GC activity. Higher percentage is a good indication that GC overhead is low. One should aim for high throughput.\"></i>")
          .append(" : ").append(throughputValue).append("</b>")
          .append("<br/><br/>");
      stepCount++;

      // CPU Time
      String cpuTime = heapStats.getCpuTimeStats().getTotalCPUTime() != 0 ? DataFormatter.prettyTime(heapStats.getCpuTimeStats().getTotalCPUTime() * 1000) : "n/a";
      html.append("<span class=\"badge\" style=\"background-color:#000;\">").append(stepCount).append("</span>")
          .append("<b> CPU Time")
          .append("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Total CPU time consumed by Garbage collector (sum of Usr Time and Sys Time)\"></i>")
          .append(" : ").append(cpuTime).append("</b>")
          .append("<br/><br/>");
      stepCount++;

      // Latency
      html.append("<span class=\"badge\" style=\"background-color:#000;\">").append(stepCount).append("</span>")
          .append("<b> Latency: </b><br/>")
          .append(buildLatencyHtml(gcStats, gcResult))
          .append("<br/>");

    } catch (Exception e) {
      s_logger.error("Failed to build KPI content: " + e.getMessage());
      return "n/a";
    }

    return html.toString();
  }

  /**
   * Helper to calculate throughput percentage
   */
  private String calculateThroughputValue(ThroughputHTMLBuilder throughputHTMLBuilder) {
    try {
      // A GC time percentage of zero or below gives "n/a" rather than a throughput of 100%.
      if (throughputHTMLBuilder.getGCTimePercentage() > 0) {
        // Throughput is 100 minus the GC share at three decimal places; when that comes out
        // exactly 100 it is recomputed at four places so a small GC share is not shown as a
        // perfect 100.
        float throughputPercentageFloat = DataFormatter.decimalFormat(100 - throughputHTMLBuilder.getGCTimePercentage(), 3);
        if (throughputPercentageFloat == 100) {
          throughputPercentageFloat = DataFormatter.decimalFormat(100 - throughputHTMLBuilder.getGCTimePercentage(), 4);
        }
        // The float is joined with "%" by string concatenation, so its text comes from Java's
        // float-to-string conversion.
        return throughputPercentageFloat + "%";
      }
      return "n/a";
    } catch (Exception e) {
      s_logger.error("Failed to calculate throughput: " + e.getMessage());
      return "n/a";
    }
  }

  /**
   * Helper to build latency HTML table
   */
  private String buildLatencyHtml(GCStats gcStats, GCAnalysisResult gcResult) {
    StringBuilder html = new StringBuilder();

    try {
      // Sources are tried in order: jstat metrics when the log has them, then pause stats with a
      // positive count, then overall GC stats with a positive GC count, and otherwise the plain
      // text "n/a".
      JStatMetrics jstatMetrics = gcResult.getGcLog().getJstatMetrics();

      if (jstatMetrics != null) {
        // Use jstat metrics if available
        float avgGCTime = jstatMetrics.computeTotalGCTime() / jstatMetrics.computeTotalGCCount();
        html.append("<table id='customers' class='table table-bordered table-striped'>")
            .append("<tr><th>Avg GC Time ")
            .append("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"This is the average amount of time taken by one single Garbage collection event to run.\"></i></th>")
            .append("<td><b>").append(DataFormatter.prettyTime(avgGCTime * 1000)).append("</b></td></tr>")
            .append("<tr><th>Max GC Time ")
            .append("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"This is the maximum amount of time taken by one single Garbage collection event to run.\"></i></th>")
            .append("<td><b>n/a</b></td></tr>")
            .append("</table>");
      } else if (gcStats.getPauseGCTimeStats() != null && gcStats.getPauseGCTimeStats().getCount() > 0) {
        // Use pause time stats
        html.append("<table id='customers' class='table table-bordered table-striped'>")
            .append("<tr><th>Avg Pause GC Time ")
            .append("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"This is the average amount of time taken by one Stop the World GC.\"></i> </th>")
            .append("<td><b>").append(DataFormatter.prettyTime(gcStats.getPauseGCTimeStats().getAvgTime() * 1000)).append("</b></td></tr>")
            .append("<tr><th>Max Pause GC Time ")
            .append("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"This is the maximum amount of time taken by one Stop the World GC to run.\"></i></th>")
            .append("<td><b>").append(DataFormatter.prettyTime(gcStats.getPauseGCTimeStats().getMaxTime() * 1000)).append("</b></td></tr>")
            .append("</table>");
      } else if (gcStats.getGcCount() > 0) {
        // Use total GC time stats
        html.append("<table id='customers' class='table table-bordered table-striped'>")
            .append("<tr><th>Avg GC Time ")
            .append("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"This is the average amount of time taken by one single Garbage collection event to run.\"></i></th>")
            .append("<td><b>").append(DataFormatter.prettyTime(gcStats.getGcAvgTime() * 1000)).append("</b></td></tr>")
            .append("<tr><th>Max GC Time ")
            .append("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"This is the maximum amount of time taken by one single Garbage collection event to run.\"></i></th>")
            .append("<td><b>").append(DataFormatter.prettyTime(gcStats.getGCMaxTime() * 1000)).append("</b></td></tr>")
            .append("</table>");
      } else {
        html.append("n/a");
      }
    } catch (Exception e) {
      // Any failure while reading the stats or building the table is logged by message and turned
      // into "n/a".
      s_logger.error("Failed to compute latency: " + e.getMessage());
      return "n/a";
    }

    return html.toString();
  }

  // ==================== GC STATISTICS SECTION ====================

  /**
   * Builds data for the GC Statistics section.
   * Returns a Map containing data for the appropriate GC statistics path:
   * - G1 Phases, Shenandoah, ZGC, Android, Java9 G1, CMS, or Regular GC
   */
  private Map<String, Object> buildGCStatisticsSection() {
    // Every path adds gcStatsPath, timeUnit and the minor and full GC display texts; the path
    // builder then adds its own set of keys.
    Map<String, Object> data = new HashMap<String, Object>();

    // Determine which GC statistics path to take
    String gcStatsPath = determineGCStatsPath();
    data.put("gcStatsPath", gcStatsPath);
    // Falls back to "ms" when no time unit is set.
    data.put("timeUnit", hbs.tu != null ? hbs.tu.getText() : "ms");

    // GC Event Detection Display Texts
    data.put("minorGCDisplayText", GCStatsHTMLBuilder.minorGCDisplayText(result));
    data.put("fullGCDisplayText", GCStatsHTMLBuilder.fullGCDisplayText(result));

    // Build data based on detected GC stats path
    switch (gcStatsPath) {
      case "G1_PHASES":
        buildG1PhasesData(data);
        break;
      case "SHENANDOAH_PHASES":
        buildShenandoahPhasesData(data);
        break;
      case "Z_PHASES":
        buildZPhasesData(data);
        break;
      case "ANDROID":
        buildAndroidGCData(data);
        break;
      case "JAVA9_G1_PHASES":
        buildJava9G1PhasesData(data);
        break;
      case "CMS_PHASES":
        buildCMSPhasesData(data);
        break;
      case "REGULAR":
      default:
        buildRegularGCStatsData(data);
        break;
    }

    return data;
  }

  /**
   * Determines which GC statistics template path to use based on the GC log type.
   * Returns one of: G1_PHASES, SHENANDOAH_PHASES, Z_PHASES, ANDROID, JAVA9_G1_PHASES, CMS_PHASES, REGULAR
   */
  private String determineGCStatsPath() {
    // Path 1: GC with multiple subtypes
    if (heapStats.getGcSubTypesStats() != null && heapStats.getGcSubTypesStats().size() > 1) {
      return "G1_PHASES";
    }

    // Path 2: Shenandoah GC
    if (result.getGcLog().isShenandoahGCLog()) {
      return "SHENANDOAH_PHASES";
    }

    // Path 3: ZGC with phase stats
    if (result.getGcLog().isZGCLog() && GCStatsHTMLBuilder.isZGCPhaseStats(result)) {
      return "Z_PHASES";
    }

    // Path 4: Android GC log
    if (result.getGcLog().isAndroidGCLog()) {
      return "ANDROID";
    }

    // Path 5: Java 9 G1 GC
    if (result.getGcLog().isJava9MultiLineGCLog() && result.getGcLog().isG1GCLog()) {
      return "JAVA9_G1_PHASES";
    }

    // Path 6: CMS GC log
    if (result.getGcLog().isCMSGCLog()) {
      return "CMS_PHASES";
    }

    // Fallback: Regular GC statistics
    return "REGULAR";
  }

  /**
   * Builds data for G1 Collection Phases Statistics template.
   */
  private void buildG1PhasesData(Map<String, Object> data) {
    // This is the only phases path that adds a sectionDescription key.
    data.put("sectionTitle", "G1 Collection Phases Statistics");
    data.put("sectionDescription", "(One G1 GC event has multiple phases. This section provides detailed statistics of each G1 phases.)");
    data.put("gcTimeTitle", "G1 GC Time");

    // Phases Table
    data.put("phasesTableHtml", GCStatsHTMLBuilder.gcSubTypesStats(result.getGcLog(), heapStats));

    // Pause Time Stats
    data.put("pauseTimeLabel", "<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"G1 GC stops application threads during following phases: 'Young GC', 'Initial Mark', 'Remark', 'Cleanup'. This table provides summary of these phases\"></i>");
    // When pause or concurrent stats are missing the table key is set to an empty string, so the
    // key is present either way.
    if (heapStats.getGCStats().getPauseGCTimeStats() != null) {
      data.put("pauseTimeTableHtml", GCStatsHTMLBuilder.buildTimeStatsContent(
          heapStats.getGCStats().getPauseGCTimeStats(), GCStatsHTMLBuilder.MetricType.GC_PAUSE));
    } else {
      data.put("pauseTimeTableHtml", "");
    }

    // Concurrent Time Stats
    data.put("concurrentTimeLabel", "<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Following phases of G1 GC are concurrently executed with out stopping application threads: 'Concurrent marking', 'Root Region Scanning'. This table provides summary of these phases\"></i>");
    if (heapStats.getGCStats().getConcurrentGCTimeStats() != null) {
      data.put("concurrentTimeTableHtml", GCStatsHTMLBuilder.buildTimeStatsContent(
          heapStats.getGCStats().getConcurrentGCTimeStats(), GCStatsHTMLBuilder.MetricType.CONCURRENT_GC));
    } else {
      data.put("concurrentTimeTableHtml", "");
    }

    // Phase Graphs (pre-rendered JSON data)
    data.put("gcPhasesAvgTimeJSON", GCStatsHTMLBuilder.gcPhasesAvgTimeJSON(result, hbs.tu));
    data.put("gcPhasesTotalTimeJSON", GCStatsHTMLBuilder.gcPhasesTotalTimeJSON(result));
    data.put("gcTotalTimeJSON", GCStatsHTMLBuilder.gcTotalTimeJSON(result));
    data.put("gcAvgTimeJSON", GCStatsHTMLBuilder.gcAvgTimeJSON(result));
  }

  /**
   * Builds data for Shenandoah Collection Phases Statistics template.
   */
  private void buildShenandoahPhasesData(Map<String, Object> data) {
    // Same keys as the G1 path except sectionDescription, with Shenandoah texts and the
    // phasesDetails table.
    data.put("sectionTitle", "Shenandoah Collection Phases Statistics");
    data.put("gcTimeTitle", "Shenandoah GC Time");

    // Phases Table
    data.put("phasesTableHtml", GCStatsHTMLBuilder.phasesDetails(result));

    // Pause Time Stats
    data.put("pauseTimeLabel", "<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Shenandoah GC stops application threads during following phases: 'Pause Init Mark', 'Pause Final Mark', 'Pause Init Update', 'Pause Final Update' and 'Pause Full'. This table provides summary of these phases\"></i>");
    if (heapStats.getGCStats().getPauseGCTimeStats() != null) {
      data.put("pauseTimeTableHtml", GCStatsHTMLBuilder.buildTimeStatsContent(
          heapStats.getGCStats().getPauseGCTimeStats(), GCStatsHTMLBuilder.MetricType.GC_PAUSE));
    } else {
      data.put("pauseTimeTableHtml", "");
    }

    // Concurrent Time Stats
    data.put("concurrentTimeLabel", "<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Following phases of Shenandoah GC are concurrently executed with out stopping application threads: 'Concurrent marking', 'Concurrent evacuation', 'Concurrent reset bitmaps', 'Concurrent Update', 'Concurrent Cleanup'. This table provides summary of these phases\"></i>");
    if (heapStats.getGCStats().getConcurrentGCTimeStats() != null) {
      data.put("concurrentTimeTableHtml", GCStatsHTMLBuilder.buildTimeStatsContent(
          heapStats.getGCStats().getConcurrentGCTimeStats(), GCStatsHTMLBuilder.MetricType.CONCURRENT_GC));
    } else {
      data.put("concurrentTimeTableHtml", "");
    }

    // Phase Graphs (pre-rendered JSON data)
    data.put("gcPhasesAvgTimeJSON", GCStatsHTMLBuilder.gcPhasesAvgTimeJSON(result, hbs.tu));
    data.put("gcPhasesTotalTimeJSON", GCStatsHTMLBuilder.gcPhasesTotalTimeJSON(result));
    data.put("gcTotalTimeJSON", GCStatsHTMLBuilder.gcTotalTimeJSON(result));
    data.put("gcAvgTimeJSON", GCStatsHTMLBuilder.gcAvgTimeJSON(result));
  }

  /**
   * Builds data for Z Phases Statistics template.
   */
  private void buildZPhasesData(Map<String, Object> data) {
    data.put("sectionTitle", "Z Phases Statistics");
    data.put("gcTimeTitle", "Z GC Time");

    // Phases Table (if ZGC phase stats)
    boolean hasZGCPhaseStats = GCStatsHTMLBuilder.isZGCPhaseStats(result);
    data.put("hasZGCPhaseStats", hasZGCPhaseStats);
    if (hasZGCPhaseStats) {
      data.put("phasesTableHtml", GCStatsHTMLBuilder.phasesDetails(result));
      // Graphs (pre-rendered JSON)
      data.put("gcPhasesAvgTimeJSON", GCStatsHTMLBuilder.gcPhasesAvgTimeJSON(result, hbs.tu));
      data.put("gcPhasesTotalTimeJSON", GCStatsHTMLBuilder.gcPhasesTotalTimeJSON(result));
    } else {
      data.put("phasesTableHtml", "");
      data.put("gcPhasesAvgTimeJSON", "");
      data.put("gcPhasesTotalTimeJSON", "");
    }

    // Time Stats (if time stats exist)
    boolean hasTimeStats = GCStatsHTMLBuilder.isTimeStats(result);
    data.put("hasTimeStats", hasTimeStats);
    if (hasTimeStats) {
      // Pause Time Stats
      data.put("pauseTimeLabel", "<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Z GC stops application threads during following phases: 'Pause Mark Start', 'Pause Mark End', and 'Pause Relocate Start'. This table provides summary of these phases\"></i>");
      if (heapStats.getGCStats().getPauseGCTimeStats() != null) {
        data.put("pauseTimeTableHtml", GCStatsHTMLBuilder.buildTimeStatsContent(
            heapStats.getGCStats().getPauseGCTimeStats(), GCStatsHTMLBuilder.MetricType.GC_PAUSE));
      } else {
        data.put("pauseTimeTableHtml", "");
      }

      // Concurrent Time Stats
      data.put("concurrentTimeLabel", "<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Following phases of Shenandoah GC are concurrently executed with out stopping application threads: 'Concurrent marking', 'Concurrent evacuation', 'Concurrent reset bitmaps', 'Concurrent Update', 'Concurrent Cleanup'. This table provides summary of these phases\"></i>");
      if (heapStats.getGCStats().getConcurrentGCTimeStats() != null) {
        data.put("concurrentTimeTableHtml", GCStatsHTMLBuilder.buildTimeStatsContent(
            heapStats.getGCStats().getConcurrentGCTimeStats(), GCStatsHTMLBuilder.MetricType.CONCURRENT_GC));
      } else {
        data.put("concurrentTimeTableHtml", "");
      }

      // Total Time Graph (pre-rendered JSON)
      data.put("gcTotalTimeJSON", GCStatsHTMLBuilder.gcTotalTimeJSON(result));
      data.put("gcAvgTimeJSON", GCStatsHTMLBuilder.gcAvgTimeJSON(result));
    } else {
      data.put("pauseTimeLabel", "");
      data.put("pauseTimeTableHtml", "");
      data.put("concurrentTimeLabel", "");
      data.put("concurrentTimeTableHtml", "");
      data.put("gcTotalTimeJSON", "");
      data.put("gcAvgTimeJSON", "");
    }
  }

  /**
   * Builds data for Android GC Statistics template.
   */
  private void buildAndroidGCData(Map<String, Object> data) {
    // The Android map has no gcTimeTitle and no pause or concurrent time labels; it uses an events
    // table and two Android-specific graph JSON strings.
    data.put("sectionTitle", "Android GC Statistics");

    // Android Events Table
    data.put("androidEventsTableHtml", GCStatsHTMLBuilder.androidEventsDetails(result.getGcLog(), heapStats));

    // Pause Stats (if available)
    boolean hasPauseStats = heapStats != null && heapStats.getGCStats() != null &&
        heapStats.getGCStats().getPauseGCTimeStats() != null &&
        heapStats.getGCStats().getPauseGCTimeStats().getCount() > 0;
    data.put("hasPauseStats", hasPauseStats);
    if (hasPauseStats) {
      data.put("pauseStatsTableHtml", GCStatsHTMLBuilder.STWStats(result.getGcLog(), heapStats));
    } else {
      data.put("pauseStatsTableHtml", "");
    }

    // Android GC Graphs (pre-rendered JSON)
    data.put("androidGCTotalTimeJSON", GCStatsHTMLBuilder.androidGCTotalTimeJSON(heapStats));
    data.put("androidGCAvgTimeJSON", GCStatsHTMLBuilder.androidGCAvgTimeJSON(heapStats));
  }

  /**
   * Builds data for Java 9 G1 Collection Phases Statistics template.
   */
  private void buildJava9G1PhasesData(Map<String, Object> data) {
    // Same keys and texts as the G1 path without sectionDescription, but the table comes from
    // phasesDetails.
    data.put("sectionTitle", "G1 Collection Phases Statistics");
    data.put("gcTimeTitle", "G1 GC Time");

    // Phases Table
    data.put("phasesTableHtml", GCStatsHTMLBuilder.phasesDetails(result));

    // Pause Time Stats
    data.put("pauseTimeLabel", "<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"G1 GC stops application threads during following phases: 'Young GC', 'Initial Mark', 'Remark', 'Cleanup'. This table provides summary of these phases\"></i>");
    if (heapStats.getGCStats().getPauseGCTimeStats() != null) {
      data.put("pauseTimeTableHtml", GCStatsHTMLBuilder.buildTimeStatsContent(
          heapStats.getGCStats().getPauseGCTimeStats(), GCStatsHTMLBuilder.MetricType.GC_PAUSE));
    } else {
      data.put("pauseTimeTableHtml", "");
    }

    // Concurrent Time Stats
    data.put("concurrentTimeLabel", "<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Following phases of G1 GC are concurrently executed with out stopping application threads: 'Concurrent marking', 'Root Region Scanning'. This table provides summary of these phases\"></i>");
    if (heapStats.getGCStats().getConcurrentGCTimeStats() != null) {
      data.put("concurrentTimeTableHtml", GCStatsHTMLBuilder.buildTimeStatsContent(
          heapStats.getGCStats().getConcurrentGCTimeStats(), GCStatsHTMLBuilder.MetricType.CONCURRENT_GC));
    } else {
      data.put("concurrentTimeTableHtml", "");
    }

    // Phase Graphs (pre-rendered JSON data)
    data.put("gcPhasesAvgTimeJSON", GCStatsHTMLBuilder.gcPhasesAvgTimeJSON(result, hbs.tu));
    data.put("gcPhasesTotalTimeJSON", GCStatsHTMLBuilder.gcPhasesTotalTimeJSON(result));
    data.put("gcTotalTimeJSON", GCStatsHTMLBuilder.gcTotalTimeJSON(result));
    data.put("gcAvgTimeJSON", GCStatsHTMLBuilder.gcAvgTimeJSON(result));
  }

  /**
   * Builds data for CMS Collection Phases Statistics template.
   */
  private void buildCMSPhasesData(Map<String, Object> data) {
    data.put("sectionTitle", "CMS Collection Phases Statistics");
    data.put("gcTimeTitle", "CMS GC Time");

    // Phases Table (if CMS phase stats exist)
    String gcPhasesAvgTimeJSON = GCStatsHTMLBuilder.gcPhasesAvgTimeJSON(result, hbs.tu);
    boolean hasCMSPhases = StringUtil.isValid(gcPhasesAvgTimeJSON);
    data.put("hasCMSPhases", hasCMSPhases);
    if (hasCMSPhases) {
      data.put("phasesTableHtml", GCStatsHTMLBuilder.phasesDetails(result));
      // Graphs (pre-rendered JSON)
      data.put("gcPhasesAvgTimeJSON", gcPhasesAvgTimeJSON);
      data.put("gcPhasesTotalTimeJSON", GCStatsHTMLBuilder.gcPhasesTotalTimeJSON(result));
    } else {
      data.put("phasesTableHtml", "");
      data.put("gcPhasesAvgTimeJSON", "");
      data.put("gcPhasesTotalTimeJSON", "");
    }

    // Pause Time Stats (always shown for CMS)
    data.put("pauseTimeLabel", "<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"CMS GC stops application threads completely during following phases: 'Young GC', 'Initial Mark', 'Final Remark'. This table provides summary of these phases\"></i>");
    if (heapStats.getGCStats().getPauseGCTimeStats() != null) {
      data.put("pauseTimeTableHtml", GCStatsHTMLBuilder.buildTimeStatsContent(
          heapStats.getGCStats().getPauseGCTimeStats(), GCStatsHTMLBuilder.MetricType.GC_PAUSE));
    } else {
      data.put("pauseTimeTableHtml", "");
    }

    // Concurrent Time Stats
    data.put("concurrentTimeLabel", "<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Following phases of G1 GC are concurrently executed with out stopping application threads: 'Concurrent Mark', 'Concurrent Preclean', 'Concurrent Abortable Preclean', 'Concurrent Sweep', 'Concurrent Reset'. This table provides summary of these phases\"></i>");
    if (heapStats.getGCStats().getConcurrentGCTimeStats() != null) {
      data.put("concurrentTimeTableHtml", GCStatsHTMLBuilder.buildTimeStatsContent(
          heapStats.getGCStats().getConcurrentGCTimeStats(), GCStatsHTMLBuilder.MetricType.CONCURRENT_GC));
    } else {
      data.put("concurrentTimeTableHtml", "");
    }

    // Time Graphs (pre-rendered JSON)
    data.put("gcTotalTimeJSON", GCStatsHTMLBuilder.gcTotalTimeJSON(result));
    data.put("gcAvgTimeJSON", GCStatsHTMLBuilder.gcAvgTimeJSON(result));
  }

  /**
   * Builds data for Regular GC Statistics template.
   * This is the fallback path with minor/full GC statistics.
   */
  private void buildRegularGCStatsData(Map<String, Object> data) {
    // Check if this is ZingGC for conditional subtitle
    String gcStatsPrefix = (result.getGcLog().getParserType() == GCParserType.ZingGCParser) ? "Zing " : "";
    data.put("gcStatsPrefix", gcStatsPrefix);

    data.put("sectionTitle", gcStatsPrefix + runtimeProfile.getGcStatsSectionTitleText());

    // Reclaimed Bytes Graph
    boolean displayReclaimedBytesGraph = HTMLGCReporter.displayReclaimedBytesGraph(result);
    data.put("displayReclaimedBytesGraph", displayReclaimedBytesGraph);

    // Format the reclaimed bytes based on the young GC reclaimed size
    BytesFormatter.Format reclaimedBytesFormat = BytesFormatter.preferedFormat(heapStats.getGCStats().getYoungGCReclaimedSize());
    data.put("reclaimedBytesFormat", reclaimedBytesFormat.toString());

    if (displayReclaimedBytesGraph) {
      // Young GC Reclaimed
      data.put("youngGCReclaimedFloat", BytesFormatter.convertTo(heapStats.getGCStats().getYoungGCReclaimedSize(), reclaimedBytesFormat));
      data.put("youngGCReclaimedStr", BytesFormatter.toStringNoSuffix(heapStats.getGCStats().getYoungGCReclaimedSize(), reclaimedBytesFormat));
      // Full GC Reclaimed
      data.put("fullGCReclaimedFloat", BytesFormatter.convertTo(heapStats.getGCStats().getFullGCReclaimedSize(), reclaimedBytesFormat));
      data.put("fullGCReclaimedStr", BytesFormatter.toStringNoSuffix(heapStats.getGCStats().getFullGCReclaimedSize(), reclaimedBytesFormat));
    } else {
      // With the graph off the float keys hold null and the string keys hold empty strings, so all
      // four keys exist in both cases.
      data.put("youngGCReclaimedFloat", null);
      data.put("youngGCReclaimedStr", "");
      data.put("fullGCReclaimedFloat", null);
      data.put("fullGCReclaimedStr", "");
    }

    // A missing GCStats object gives zero for all four time values instead of converting anything.
    GCStats gcStats = heapStats != null ? heapStats.getGCStats() : null;

    if (gcStats != null) {
      float youngGCCumTimeInSeconds = gcStats.getYoungGCCumulativeTime();
      float fullGCCumTimeInSeconds = gcStats.getFullGCCumulativeTime();
      // TimeUnitType.normalize converts each cumulative and average value with the current time
      // unit, which may be null.
      data.put("youngGCCumulativeTime", TimeUnitType.normalize(youngGCCumTimeInSeconds, hbs.tu));
      data.put("fullGCCumulativeTime", TimeUnitType.normalize(fullGCCumTimeInSeconds, hbs.tu));

      float youngGCAvgTimeInSeconds = gcStats.getYoungGCAvgTime();
      float fullGCAvgTimeInSeconds = gcStats.getFullGCAvgTime();

      data.put("youngGCAvgTime", TimeUnitType.normalize(youngGCAvgTimeInSeconds, hbs.tu));

    data.put("fullGCAvgTime", TimeUnitType.normalize(fullGCAvgTimeInSeconds, hbs.tu));
    } else {
      // Default values when gcStats is null
      data.put("youngGCCumulativeTime", 0.0f);
      data.put("fullGCCumulativeTime", 0.0f);
      data.put("youngGCAvgTime", 0.0f);
      data.put("fullGCAvgTime", 0.0f);
    }

    // Total GC Stats Table
    String minorGCLabelForTable = (runtimeProfile != null) ? runtimeProfile.getMinorGcLabel() : "Minor GC";
    String fullGCLabelForTable = (runtimeProfile != null) ? runtimeProfile.getFullGcLabel() : "Full GC";

    // The total, minor and full tables are rendered from the parsed log and heap stats, with the
    // minor and full tables taking the labels chosen above.
    data.put("totalGCStatsTableHtml", GCStatsHTMLBuilder.totalGCStats(result.getGcLog(), heapStats));

    // Minor GC Stats Table
    data.put("minorGCStatsTableHtml", GCStatsHTMLBuilder.minorGCStats(result.getGcLog(), heapStats, minorGCLabelForTable));

    // Full GC Stats Table
    data.put("fullGCStatsTableHtml", GCStatsHTMLBuilder.fullGCStats(result.getGcLog(), heapStats, fullGCLabelForTable));

    // STW Stats (if pause time stats available)
    boolean hasPauseStats = heapStats != null && heapStats.getGCStats() != null &&
        heapStats.getGCStats().getPauseGCTimeStats() != null &&
        heapStats.getGCStats().getPauseGCTimeStats().getCount() > 0;
    data.put("hasPauseStats", hasPauseStats);
    if (hasPauseStats) {
      data.put("pauseStatsTableHtml", GCStatsHTMLBuilder.STWStats(result.getGcLog(), heapStats));
    } else {
      data.put("pauseStatsTableHtml", "");
    }
  }

  // ==================== OBJECT STATISTICS SECTION ====================

  /**
   * Builds data for the Object Statistics section.
   * Includes the memory statistics table.
   */
  private Map<String, Object> buildObjectStatsSection() {
    // The memory statistics table also takes the throughput builder alongside the log and heap
    // stats.
    Map<String, Object> data = new HashMap<String, Object>();

    // Section headers
    data.put("sectionTitle", runtimeProfile.getObjectStatsSectionTitleText());
    data.put("sectionHelpText", runtimeProfile.getObjectStatsSectionHelpText());

    // Memory Statistics Table HTML
    data.put("memoryStatsTableHtml", GCStatsHTMLBuilder.memoryStats(result.getGcLog(), heapStats, hbs.throughputHTMLBuilder));

    return data;
  }

  // ==================== CPU STATISTICS SECTION ====================

  /**
   * Builds data for the CPU Statistics section.
   * Includes the CPU time statistics table.
   */
  private Map<String, Object> buildCpuStatsSection() {
    // The CPU table is built from the heap stats alone, under the profile's title, help and
    // learn-more texts.
    Map<String, Object> data = new HashMap<String, Object>();

    // Section headers
    data.put("sectionTitle", runtimeProfile.getCpuStatsSectionTitleText());
    data.put("sectionHelpText", runtimeProfile.getCpuStatsSectionHelpText());
    data.put("sectionLearnMoreText", runtimeProfile.getCpuStatsSectionLearnMoreText());

    // CPU Statistics Table HTML
    data.put("cpuStatsTableHtml", GCStatsHTMLBuilder.cpuStats(heapStats));

    return data;
  }

  // ==================== RUNTIME ARGUMENTS SECTION ====================

  /**
   * Builds data for the Runtime Arguments section.
   * Includes JVM command-line arguments and other runtime configuration information.
   */
  private Map<String, Object> buildRuntimeArgumentsSection() {
    // Both command line strings come from static reporter methods that read the parsed GC log.
    Map<String, Object> data = new HashMap<String, Object>();

    // Section headers
    data.put("sectionTitle", runtimeProfile.getRuntimeArgumentsSectionTitleText());
    data.put("sectionHelpText", runtimeProfile.getRuntimeArgumentsSectionHelpText());
    data.put("sectionLearnMoreText", runtimeProfile.getRuntimeArgumentsSectionLearnMoreText());

    // Command-line arguments (pre-rendered HTML content)
    data.put("commandLineString", HTMLGCReporter.getCommandLineString(result.getGcLog()));
    data.put("commandLineOthers", HTMLGCReporter.getCommandLineOthers(result.getGcLog()));
    return data;
  }

  // ==================== GC CAUSES SECTION ====================

  /**
   * Builds data for the GC Causes section.
   * Includes table of GC causes and a time series graph showing causes over time.
   */
  private Map<String, Object> buildGcCausesSection() {
    Map<String, Object> data = new HashMap<String, Object>();

    // Section headers
    data.put("sectionTitle", runtimeProfile.getGcCausesSectionTitleText());
    data.put("sectionHelpText", runtimeProfile.getGcCausesSectionHelpText());
    data.put("sectionDescriptionText", runtimeProfile.getGcCausesSectionDescriptionText());

    // Check if GC causes exist (invert the "No failures" check)
    boolean hasGcCauses = !GCCauseStatsAnalyzer.noFailures(result.getGcLog());
    data.put("hasGcCauses", hasGcCauses);

    if (hasGcCauses) {
      // GC Cause content (pre-rendered table)
      data.put("gcCauseContentHtml", hbs.gcCauseHTMLBuilder.toFailureStats(result, null));

      // Graph - check all conditions
      boolean hasGraph = hasGcCauses &&
                         GCCauseStatsAnalyzer.isTimePresent(result.getGcLog()) &&
                         result.getGcCauseStats() != null;
      data.put("hasGraph", hasGraph);

      if (hasGraph) {
        // Calculate graph height based on number of causes
        int height = 300;
        int causeCount = result.getGcCauseStats().size();
        if (causeCount >= 6) {
          height = 400;
        }
        data.put("graphHeight", height);

        // Pre-rendered JSON data for graph
        data.put("gcCauseTimeJSON", hbs.gcCauseHTMLBuilder.toGCCauseTimeJSON(result));
      }
    }

    return data;
  }

  // ==================== TENURING SUMMARY SECTION ====================

  /**
   * Builds data for the Tenuring Summary section.
   * Includes desired survivor size configuration and age-based object distribution tables.
   */
  private Map<String, Object> buildTenuringSummarySection() {
    // Without tenuring support in the profile this returns null, and build passes that null on as
    // it does for an unknown id.
    Map<String, Object> data = new HashMap<String, Object>();

    // Check if section should be displayed
    if (!runtimeProfile.supportsTenuring()) {
      return null; // Section not applicable for this GC profile
    }

    // Section headers
    data.put("sectionTitle", runtimeProfile.getTenuringSummarySectionTitleText());
    data.put("sectionHelpText", runtimeProfile.getTenuringSummarySectionHelpText());

    // Check if tenuring data exists
    boolean hasTenuringData = result.getGcLog().getTenuringSummaryData() != null;
    data.put("hasTenuringData", hasTenuringData);

    if (hasTenuringData) {
      com.renvalor.diamondgc.entity.TenuringSummaryData tenuringData = result.getGcLog().getTenuringSummaryData();

      // Determine Y-axis scale for graphs
      com.renvalor.diamondgc.reporter.BytesFormatter.Format tenuringYAxis =
          com.renvalor.diamondgc.reporter.TenuringSummaryHTMLBuilder.toTenuringSummaryYAxisScale(result.getGcLog());

      // Desired Survivor Size Table (pre-rendered HTML)
      data.put("desiredSurvivorSize", com.renvalor.diamondgc.reporter.TenuringSummaryHTMLBuilder.toDesiredSurvivorSize(result.getGcLog()));

      // Max Age Threshold
      data.put("maxThreshold", tenuringData.getMaxThreshold());

      // Age Data Table (pre-rendered HTML with all age groups)
      data.put("ageDataHtml", com.renvalor.diamondgc.reporter.TenuringSummaryHTMLBuilder.toAgeData(result.getGcLog(), new com.renvalor.lang.util.ContentProvider("diamondgc-report", request)));

      // Graph data (pre-rendered JSON)
      data.put("desiredSurvivorJSON", com.renvalor.diamondgc.reporter.TenuringSummaryHTMLBuilder.desiredSurvivorJSON(result.getGcLog(), tenuringYAxis));
      data.put("maxAgeObjectsSizeJSON", com.renvalor.diamondgc.reporter.TenuringSummaryHTMLBuilder.maxAgeObjectsSizeJSON(result.getGcLog(), tenuringYAxis));

      // Y-axis scale for graphs
      data.put("yAxisScale", tenuringYAxis.toString());
    }

    return data;
  }

  // ==================== STRING DEDUPLICATION SECTION ====================

  /**
   * Builds data for the String Deduplication section.
   * Includes statistics about string deduplication operations.
   */
  private Map<String, Object> buildStringDedupSection() {
    // Returns null when the profile lacks string dedup support; the help text here is fixed, not
    // taken from the profile.
    Map<String, Object> data = new HashMap<String, Object>();

    // Check if section should be displayed
    if (!runtimeProfile.supportsStringDedup()) {
      return null; // Section not applicable for this GC profile
    }

    // Section headers
    data.put("sectionTitle", runtimeProfile.getStringDedupSectionTitleText());
    data.put("sectionHelpText", "String Deduplication stats are reported in this section");

    // String deduplication content HTML (pre-rendered table)
    data.put("stringDedupContentHtml", hbs.stringdedupHTMLBuilder.toContent());

    return data;
  }

  // ==================== ALLOCATION STALL SECTION ====================

  /**
   * Builds data for the Allocation Stall section.
   * Includes allocation stall content, affected rows and the allocation stall graph flag.
   */
  private Map<String, Object> buildAllocationStallSection() {
    // Sends the profile texts, a fixed help text, the pre-rendered stall tables, the optional
    // affected rows and the graph flag.
    Map<String, Object> data = new HashMap<String, Object>();

    // Section headers
    data.put("sectionTitle", runtimeProfile.getAllocationStallSectionTitleText());
    data.put("sectionHelpText", runtimeProfile.getAllocationStallSectionHelpText());
    data.put("sectionLearnMoreText", runtimeProfile.getAllocationStallSectionLearnMoreText());

    // Allocation stall help text
    data.put("allocationStallHelpText", "If object allocation rate is higher than what GC algorithm can keep up with, then GC will pause the application threads. So that object allocation rate can be slowed down.");

    // Allocation stall content HTML (pre-rendered tables)
    StringBuilder contentBuilder = hbs.allocationStallHTMLBuilder.toContent();
    // The builder's content may be null; it then becomes an empty string so the key is always a
    // string.
    String allocationStallContentHtml = (contentBuilder != null) ? contentBuilder.toString() : "";
    data.put("allocationStallContentHtml", allocationStallContentHtml);

    // Affected rows HTML (pre-rendered)
    String affectedRowsHtml = hbs.allocationStallHTMLBuilder.toAffectedRows();
    // The affected rows HTML is only added when StringUtil.isValid accepts it; otherwise just
    // hasAffectedRows is set.
    boolean hasAffectedRows = StringUtil.isValid(affectedRowsHtml);
    data.put("hasAffectedRows", hasAffectedRows);
    if (hasAffectedRows) {
      data.put("affectedRowsHtml", affectedRowsHtml);
    }

    // Allocation stall graph
    boolean displayAllocationStallGraph = HTMLGCReporter.displayAllocationStallGraph(result);
    data.put("displayAllocationStallGraph", displayAllocationStallGraph);

    return data;
  }

  // ==================== MEMORY LEAK SECTION ====================

  /**
   * Builds data for the Memory Leak section.
   * Displays memory leak analysis status and high CPU content if applicable.
   */
  private Map<String, Object> buildMemoryLeakSection() {
    Map<String, Object> data = new HashMap<String, Object>();

    // Section headers
    data.put("sectionTitle", runtimeProfile.getMemoryLeakSectionTitleText());
    data.put("sectionHelpText", runtimeProfile.getMemoryLeakSectionHelpText());

    // Memory Leak
    boolean isMemoryLeak = hbs.isMemoryLeak;
    data.put("isMemoryLeak", isMemoryLeak);

    // Display flag (inverted logic)
    data.put("shouldDisplay", !isMemoryLeak);

    // High CPU content is added only when no leak is flagged and a request exists; with a leak
    // flagged there is no content key at all.
    if (!isMemoryLeak && request != null) {
      data.put("memoryLeakContentHtml", reporter.toHighCPUContent(result, request, runtimeProfile));
    }

    return data;
  }

  /**
   * Builds data for the Consecutive Full GC section.
   * Displays consecutive full GC analysis status and problem content if applicable.
   */
  private Map<String, Object> buildConsecutiveFullGCSection() {
    // Builds the same content HTML in both branches; only the key it is stored under depends on
    // the flag.
    Map<String, Object> data = new HashMap<String, Object>();

    // Section headers
    data.put("sectionTitle", runtimeProfile.getConsecutiveFullGCSectionTitleText());
    data.put("sectionHelpText", runtimeProfile.getConsecutiveFullGCSectionHelpText());

    // Consecutive full GC
    boolean isConsecutiveFullGC = hbs.isConsecutiveFullGC;
    data.put("isConsecutiveFullGC", isConsecutiveFullGC);

    // Display flag (inverted logic)
    data.put("shouldDisplay", !isConsecutiveFullGC);

    // With no consecutive full GC flagged the HTML goes under consecutiveFullGCContentHtml, with
    // the flag set it goes under problemContentHtml, so the client reads one key or the other.
    if (!isConsecutiveFullGC) {
      // No consecutive Full GC issue found
      data.put("consecutiveFullGCContentHtml", hbs.consecutiveFullGCHTMLBuilder.toConsecutiveFullGCContent());
    } else {
      // Consecutive Full GC issue detected
      data.put("problemContentHtml", hbs.consecutiveFullGCHTMLBuilder.toConsecutiveFullGCContent());
    }

    return data;
  }

  /**
   * Builds data for the Long Pause section.
   * Displays long pause analysis status and problem content if applicable.
   */
  private Map<String, Object> buildLongPauseSection() {
    // Follows the consecutive full GC pattern with the GC duration builder's long pause content.
    Map<String, Object> data = new HashMap<String, Object>();

    // Section headers
    data.put("sectionTitle", runtimeProfile.getLongPauseSectionTitleText());
    data.put("sectionHelpText", runtimeProfile.getLongPauseSectionHelpText());

    // Long pause
    boolean isLongPause = hbs.isLongPause;
    data.put("isLongPause", isLongPause);

    // Display flag (inverted logic)
    data.put("shouldDisplay", !isLongPause);

    // No flagged long pause stores the content as longPauseContentHtml, a flagged one as
    // problemContentHtml.
    if (!isLongPause) {
      // No long pause issue found
      data.put("longPauseContentHtml", hbs.gcDurationHTMLBuilder.toLongPauseContent());
    } else {
      // Long pause issue detected
      data.put("problemContentHtml", hbs.gcDurationHTMLBuilder.toLongPauseContent());
    }

    return data;
  }

  /**
   * Builds data for the Safe Point Duration section.
   * Displays safe point analysis status and related intelligence content.
   */
  private Map<String, Object> buildSafePointDurationSection() {
    // Returns null when the profile lacks safe point support, before any keys are set.
    Map<String, Object> data = new HashMap<String, Object>();

    // Check if safe point duration section is supported
    if (!runtimeProfile.supportsSafePoints()) {
      return null; // Section not applicable for this GC profile
    }

    // Section headers
    data.put("sectionTitle", runtimeProfile.getSafePointDurationSectionTitleText());
    data.put("sectionHelpText", runtimeProfile.getSafePointDurationSectionHelpText());
    data.put("sectionLearnMoreText", runtimeProfile.getSafePointDurationSectionLearnMoreText());

    // Safe point failure analysis
    boolean isSafePointFailure = hbs.isSafePointFailure;
    data.put("isSafePointFailure", isSafePointFailure);

    // Display flag (inverted logic)
    data.put("shouldDisplay", !isSafePointFailure);

    // Get safe point intelligence content
    String safePointContentHtml = hbs.safePointIntelligence.toContent().toString();
    data.put("safePointContentHtml", safePointContentHtml);

    // If there's a safe point failure, get error content
    if (isSafePointFailure) {
      // The error content is an extra key, added only when a safe point failure is flagged.
      data.put("safePointErrorContentHtml", hbs.safePointIntelligence.toErrorContent().toString());
    }

    return data;
  }

  // ==================== INTERACTIVE GRAPHS SECTION ====================

  /**
   * Builds data for the Interactive Graphs section.
   * Includes axis configuration, profile-specific labels, GC characteristics and time filter settings.
   */
  private Map<String, Object> buildInteractiveGraphsSection() {
    // Gathers the axis settings, the labels, the collector traits and the time filter setup that
    // the client-side interactive graphs need.
    Map<String, Object> data = new HashMap<String, Object>();

    // Determine Y-axis scale for graphs
    BytesFormatter.preferedFormat(heapStats);
    // The y-axis unit comes from the reporter reading the GC log and is sent as its name.
    BytesFormatter.Format yAxisScale = reporter.toHeapSizeYAxisScale(result.getGcLog());
    String xAxisFormat = reporter.toXaxisFormat(result.getGcLog());
    String zoneOffset = reporter.toZoneOffset(result.getGcLog());

    // Get time unit
    com.renvalor.diamondgc.entity.TimeUnitType timeUnit = hbs.tu;

    // Basic configuration
    data.put("yAxisScale", yAxisScale.toString());
    data.put("xAxisFormat", xAxisFormat);
    data.put("zoneOffset", zoneOffset);
    // Falls back to "ms" when no time unit is set, as the GC statistics section does.
    data.put("timeUnit", timeUnit != null ? timeUnit.getText() : "ms");

    // Profile-specific labels for tabs and titles
    String youngGenTabLabel = (runtimeProfile.getGraphsTabYoungLabel() != null) ?
                                     runtimeProfile.getGraphsTabYoungLabel() : "Young Gen";
    String oldGenTabLabel = (runtimeProfile.getGraphsTabOldLabel() != null) ?
                                   runtimeProfile.getGraphsTabOldLabel() : "Old Gen";
    String youngGenTitle = (runtimeProfile.getGraphsTitleYoungLabel() != null) ?
                                  runtimeProfile.getGraphsTitleYoungLabel() : "Young Gen";
    String oldGenTitle = (runtimeProfile.getGraphsTitleOldLabel() != null) ?
                                runtimeProfile.getGraphsTitleOldLabel() : "Old Gen";
    String promotionLabel = (runtimeProfile.getGraphsPromotionLabel() != null) ?
                                   runtimeProfile.getGraphsPromotionLabel() : "Young -> Old";

    data.put("youngGenTabLabel", youngGenTabLabel);
    data.put("oldGenTabLabel", oldGenTabLabel);
    data.put("youngGenTitle", youngGenTitle);
    data.put("oldGenTitle", oldGenTitle);
    data.put("promotionLabel", promotionLabel);

    // GC Type labels
    String youngGCLabel = (runtimeProfile.getYoungGcLabel() != null) ?
                                 runtimeProfile.getYoungGcLabel() : "Young GC";
    String fullGCLabel = (runtimeProfile.getFullGcLabel() != null) ?
                                runtimeProfile.getFullGcLabel() : "Full GC";
    data.put("youngGCLabel", youngGCLabel);
    data.put("fullGCLabel", fullGCLabel);

    // GC characteristics for conditional rendering
    data.put("supportsMetaspace", runtimeProfile.supportsMetaspace());
    data.put("supportsPermGen", runtimeProfile.supportsPermGen());
    data.put("supportsTenuring", runtimeProfile.supportsTenuring());
    data.put("isSingleGeneration", result.getGcLog().isSingleGeneration());

    // Tenuring data availability check
    boolean hasTenuringData = result.getGcLog().getTenuringDatas() != null && !result.getGcLog().getTenuringDatas().isEmpty();
    data.put("hasTenuringData", hasTenuringData);

    // Raw JVM duration
    data.put("rawJVMDuration", result.getGcLog().getRawJVMDuration());

    // Cause type suffix
    String causeTypeSuffix = WebJSONBuilder.causeType(result);
    // A null cause type becomes an empty string so the client can append it directly.
    data.put("causeTypeSuffix", causeTypeSuffix != null ? causeTypeSuffix : "");

    // Time filter UI builder for widget display and dropdown options
    TimeFilterWidget timeFilterWidget = TimeFilterUIBuilder.displayStatus(result);
    // With a widget, the filter and reset button enum names and the pre-rendered before-time
    // options are sent; without one, timeFilterWidget is null and the options are an empty string.
    if (timeFilterWidget != null) {
      // Store the enum names as strings
      Map<String, String> timeFilterData = new HashMap<String, String>();
      timeFilterData.put("filterButton", timeFilterWidget.getFilterButton().name());
      timeFilterData.put("resetButton", timeFilterWidget.getResetButton().name());
      data.put("timeFilterWidget", timeFilterData);

      // Pre-render dropdown options for "Before Time" filter
      TimeFilterUIBuilder timeFilterUIBuilder = new TimeFilterUIBuilder();
      String dropdownOptions = timeFilterUIBuilder.buildBeforeTimeOptions(result);
      data.put("timeFilterDropdownOptions", dropdownOptions != null ? dropdownOptions : "");
    } else {
      data.put("timeFilterWidget", null);
      data.put("timeFilterDropdownOptions", "");
    }

    // The custom filter flag is computed from the result on its own, whether or not a time filter
    // widget exists.
    boolean displayCustomFilter = TimeFilterUIBuilder.displayCustomFilter(result);
    data.put("displayCustomFilter", displayCustomFilter);

    return data;
  }

}
