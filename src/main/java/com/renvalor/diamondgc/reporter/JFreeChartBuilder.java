/*
 * Turns a parsed GC log into JFreeChart XYPlots of heap usage and GC time or size metrics. The
 * public entry points take the GCLog and heap stats from a GCAnalysisResult. toHeapUsageXYPlot and
 * toGCJSON then walk the events in order, building TimePeriodValues series, and createXYPlot draws
 * them. In that plot, dataset 0 is the main series (area or scatter) and dataset 1 is drawn on top
 * as red triangles. Each point's x value is the second of its event's timestamp; when the log has
 * no usable timestamp, a calendar starting at the current time advances one second per event
 * instead. Each builder calls the formatter's init before any maskEvent, and a failing event is
 * logged and skipped rather than aborting the chart.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventDateFormat;
import com.renvalor.diamondgc.entity.GCEventSubType;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.diamondgc.util.GraphDataFormatter;
import com.renvalor.diamondgc.util.IJSONDataFormatter;
import com.renvalor.util.ExceptionUtil;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimePeriodValues;
import org.jfree.data.time.TimePeriodValuesCollection;
import org.jfree.util.ShapeUtilities;

/**
 * JFreeChartBuilder can be used to create various type of XYPlots for GcLog model object
 *
 */
public class JFreeChartBuilder {
	
	/**
	 * Shared by every builder: failures are logged here and the caller gets an empty or partial
	 * plot instead of an exception.
	 */
	private static final Logger s_logger = LogManager.getLogger(JFreeChartBuilder.class);
	
	/**
	 * The plot of toHeapUsageAfterGCXYPlot; its series keep their own names, so the runtime's
	 * young/old labels are not used.
	 */
	public static XYPlot toHeapUsageAfterGCXYPlot(GCAnalysisResult result, String dateFormat, String zoneOffset, Color graphColor,
			String youngLabel, String oldLabel) {
		// Delegates straight to the four-argument overload, so youngLabel and oldLabel have no
		// effect on the result.
		return toHeapUsageAfterGCXYPlot(result, dateFormat, zoneOffset, graphColor);
	}

	/**
	 * The plot of toHeapUsageBeforeGCXYPlot; its series keep their own names, so the runtime's
	 * young/old labels are not used.
	 */
	public static XYPlot toHeapUsageBeforeGCXYPlot(GCAnalysisResult result, String dateFormat, String zoneOffset, Color graphColor,
			String youngLabel, String oldLabel) {
		return toHeapUsageBeforeGCXYPlot(result, dateFormat, zoneOffset, graphColor);
	}

	/**
	 * Build Heap Usage XYPlot After GC
	 * 
	 * @param result
	 * @param dateFormat
	 * @return
	 */
	public static XYPlot toHeapUsageAfterGCXYPlot(GCAnalysisResult result, String dateFormat, String zoneOffset, Color graphColor) {
		
		// Used only to pick the byte unit for the heap-size Y axis, which is then used both for
		// converting values and for the axis label.
		HTMLGCReporter reporter = new HTMLGCReporter();
		
		// Boolean.FALSE unboxes into isStartHeapSize, so each point is the overall heap size after
		// the collection (end size).
		return toHeapUsageXYPlot(result.getGcLog(), Boolean.FALSE, new GraphDataFormatter(),
				                 reporter.toHeapSizeYAxisScale(result.getGcLog()),
				                 result.getJVMHeapStats(), dateFormat, zoneOffset, graphColor);
	}
	
	/**
	 * Build Heap Usage XYPlot Before GC
	 * 
	 * @param result
	 * @param dateFormat
	 * @return
	 */
	public static XYPlot toHeapUsageBeforeGCXYPlot(GCAnalysisResult result, String dateFormat, String zoneOffset, Color graphColor) {
		
		HTMLGCReporter reporter = new HTMLGCReporter();
		
		// Boolean.TRUE selects the overall start heap size, i.e. heap occupancy before each
		// collection.
		return toHeapUsageXYPlot(result.getGcLog(), Boolean.TRUE, new GraphDataFormatter(),
				reporter.toHeapSizeYAxisScale(result.getGcLog()),
				result.getJVMHeapStats(), dateFormat, zoneOffset, graphColor);
	}
	
	/**
	 * Build GC Duration XYPlot
	 * 
	 * @param result
	 * @return
	 */
	public static XYPlot buildGCDurationXYPlot(GCAnalysisResult result, String dateFormat, String zoneOffset, Color graphColor) {
		
		try{
			
			// The same unit normalizes every duration value and labels the range axis, so the
			// numbers and the "Time(unit)" title always agree.
			TimeUnitType tu = WebJSONBuilder.durationTimeUnit(result);
			
			TimePeriodValuesCollection youngGCdataSet = new TimePeriodValuesCollection();
			TimePeriodValuesCollection fullGCdataSet = new TimePeriodValuesCollection();
			
			// With a single generation, one series is built with gcEventType null, which lets
			// every event pass the type filter in toGCJSON. It goes into the dataset drawn as red
			// triangles, while the young dataset stays empty.
			if (result.getGcLog().isSingleGeneration()) {
				
				TimePeriodValues GCEventSeries = new TimePeriodValues("GC Event");
				// Reassigned because toGCJSON returns a new unnamed empty series instead of the
				// passed one when the log has no events.
				GCEventSeries = toGCJSON(result.getGcLog(), null, HTMLGCReporter.DataType.REAL_TIME, "", null,
								 new GraphDataFormatter(), result.getJVMHeapStats(), null, tu, GCEventSeries);
						
				fullGCdataSet.addSeries(GCEventSeries);			
				
				// Boolean.TRUE makes dataset 0 a shapes-only scatter renderer rather than a filled
				// area.
				return createXYPlot(youngGCdataSet, fullGCdataSet, result.getGcLog().getRawJVMDuration(), 
						            Boolean.TRUE, "Time("+tu+")", dateFormat, zoneOffset, graphColor);
			}
			
			TimePeriodValues youngGCSeries = new TimePeriodValues("Young GC");
			TimePeriodValues fullGCSeries = new TimePeriodValues("Full GC");
			
			// The YOUNG and FULL series each get a fresh formatter and their own synthetic clock,
			// but every unmasked event still advances that clock. Matching events therefore land
			// at the same relative second in both series.
			youngGCSeries = toGCJSON(result.getGcLog(), GCEventType.YOUNG, HTMLGCReporter.DataType.REAL_TIME, "", null,
								 new GraphDataFormatter(), result.getJVMHeapStats(), null, tu, youngGCSeries);
			
			fullGCSeries = toGCJSON(result.getGcLog(), GCEventType.FULL, HTMLGCReporter.DataType.REAL_TIME, "", null,
								 new GraphDataFormatter(), result.getJVMHeapStats(), null, tu, fullGCSeries);
			
			youngGCdataSet.addSeries(youngGCSeries);
			fullGCdataSet.addSeries(fullGCSeries);			
			
			return createXYPlot(youngGCdataSet, fullGCdataSet, result.getGcLog().getRawJVMDuration(), Boolean.TRUE, 
								"Time("+tu+")", dateFormat, zoneOffset, graphColor);
			
		} catch (Exception e) {
			s_logger.error("Failed to buildGCDurationXYPlot(): "+ ExceptionUtil.getDetails(e));
			
			// Any failure while preparing data (for example a null GC log on the result) yields an
			// empty plot with no datasets or axes.
			return new XYPlot();
		}
	}
	
	/**
	 * Build GC Pause Duration XYPlot
	 * 
	 * @param result
	 * @return
	 */
	public static XYPlot buildGCPauseDurationXYPlot(GCAnalysisResult result, String dateFormat, String zoneOffset, Color graphColor) {
		
		try{
			
			TimeUnitType tu = WebJSONBuilder.durationTimeUnit(result);
			
			TimePeriodValuesCollection youngGCdataSet = new TimePeriodValuesCollection();
			TimePeriodValuesCollection fullGCdataSet = new TimePeriodValuesCollection();
			
			if (result.getGcLog().isSingleGeneration()) {
				
				TimePeriodValues GCEventSeries = new TimePeriodValues("GC Event");
				// STW_TIME differs from the REAL_TIME path: events with per-phase pause times
				// contribute one point per phase, all at the event's second.
				GCEventSeries = toGCJSON(result.getGcLog(), null, HTMLGCReporter.DataType.STW_TIME, "", null,
						 new GraphDataFormatter(), result.getJVMHeapStats(), null, tu, GCEventSeries);
				
				fullGCdataSet.addSeries(GCEventSeries);
				
				return createXYPlot(youngGCdataSet, fullGCdataSet, result.getGcLog().getRawJVMDuration(), 
						Boolean.TRUE, "Time("+tu+")", dateFormat, zoneOffset, graphColor);
			}
			
			TimePeriodValues youngGCSeries = new TimePeriodValues("Young GC");
			TimePeriodValues fullGCSeries = new TimePeriodValues("Full GC");
			
			youngGCSeries = toGCJSON(result.getGcLog(), GCEventType.YOUNG, HTMLGCReporter.DataType.STW_TIME, "", null,
					 new GraphDataFormatter(), result.getJVMHeapStats(), null, tu, youngGCSeries);
			
	        fullGCSeries = toGCJSON(result.getGcLog(), GCEventType.FULL, HTMLGCReporter.DataType.STW_TIME, "", null,
					 new GraphDataFormatter(), result.getJVMHeapStats(), null, tu, fullGCSeries);

	        youngGCdataSet.addSeries(youngGCSeries);
			fullGCdataSet.addSeries(fullGCSeries);
			
			return createXYPlot(youngGCdataSet, fullGCdataSet, result.getGcLog().getRawJVMDuration(), Boolean.TRUE,
								"Time("+tu+")", dateFormat, zoneOffset, graphColor);
			
		} catch (Exception e) {
			s_logger.error("Failed to buildGCPauseDurationXYPlot(): "+ ExceptionUtil.getDetails(e));
			
			return new XYPlot();
		}
	}
		
	
    /**
     * Build Heap Usage XYPlot for GC generations
     * 
     * @return
     */
	public static XYPlot toHeapUsageXYPlot(GCLog gcLog, boolean isStartHeapSize, IJSONDataFormatter dataBuilder, BytesFormatter.Format preferedFormat,
										   JVMHeapStats heapStats, String dateFormat, String zoneOffset, Color graphColor) {
		
		// Series names become the legend keys. The heap chart puts every sized event in "Young GC"
		// and only the triangle-marked ones in "Full GC".
		TimePeriodValues youngGCSeries = new TimePeriodValues("Young GC");
		TimePeriodValues fullGCSeries = new TimePeriodValues("Full GC");
		
		// Returns a bare XYPlot without axes or datasets, not a createXYPlot result, so callers
		// must cope with a plot that has no domain axis.
		if (gcLog == null  ||
			gcLog.getGcEvents() == null ||
			gcLog.getGcEvents().size() == 0) {
			
			return new XYPlot();
		}
		
		List<GCEvent> gcEvents = gcLog.getGcEvents();
		
		// Index of the first event with a usable timestamp; a negative value leaves the date
		// format, date and absolute flag null, which forces synthetic seconds below.
		int validDateEvent = GCUtil.firstValidTimeStampEventCounter(gcLog);

		GCEventDateFormat lastValidDateFormat = (validDateEvent >= 0) ? gcEvents.get(validDateEvent).getWhenFormat() : null;
		Calendar lastValidDate = (validDateEvent >= 0) ? gcEvents.get(validDateEvent).getWhen() : null;
		
		GCEventDateFormat currentDateFormat = null;
		
		Boolean isWhenAbsolute = (validDateEvent >= 0) ? gcEvents.get(validDateEvent).isWhenAbsolute() : null;
		
		// A null calendar gives a null Second, which turns isDateStringParsed off for the whole
		// loop.
		Second dateString = buildDateString(lastValidDate, isWhenAbsolute);
		Second lastValidDateString = dateString;
		
		boolean isDateStringParsed = (dateString != null) ? true : false;
		
		// Starting point of the synthetic clock; incrementSecond mutates it in place, so it must
		// live outside the loop.
		Calendar current = Calendar.getInstance();
		
		Float heapSize;
		
		int totalGCEvents = (gcEvents != null) ? gcEvents.size(): 0;
		
		// init must run before the first maskEvent call. It gets the total event count and the
		// critical-graph limit, while toGCJSON uses the non-critical limit, so masking here may
		// keep a different set of events.
		dataBuilder.init(totalGCEvents, WebJSONBuilder.CRITICAL_GRAPHS_EVENTS, heapStats);
		
		for (GCEvent gcEvent: gcEvents) {
			
			try {
				
				// A masked event is skipped before the date step, so it consumes no synthetic
				// second.
				if (dataBuilder.maskEvent(gcEvent)) {
					continue;
				}
				
				heapSize = getHeapSize(gcEvent, preferedFormat, isStartHeapSize);
				
				if (isDateStringParsed) {
					
					// The absolute flag from the first valid event is passed for every event;
					// buildDateString builds the Second from the calendar fields alone.
					dateString = buildDateString(gcEvent.getWhen(), isWhenAbsolute);
					currentDateFormat =  gcEvent.getWhenFormat();
					
					if (dateString != null) {
						
						// An event whose date format differs from the last accepted one is pinned
						// to the last accepted second. For example, events at 10:00:01, 10:00:02
						// and 10:00:03 in format A followed by one in format B plot that last
						// event at 10:00:03. The accepted format is not changed, so later format-A
						// events resume normally.
						if (lastValidDateFormat != currentDateFormat) {
							dateString = lastValidDateString;
						} else {
							lastValidDateString = dateString;
							lastValidDateFormat = currentDateFormat;
						}
					} else {
						// A missing or unbuildable timestamp also repeats the previous valid
						// second, keeping the x values non-decreasing.
						dateString = lastValidDateString;
					}
				} else {
					// Example: if the calendar was created at 12:00:00, the first three unmasked
					// events plot at 12:00:01, 12:00:02 and 12:00:03.
					dateString = incrementSecond(current);
				}
				
				// Events without an overall size are left out of both series, but they have
				// already used up a synthetic second above.
				if (heapSize != null) {
					StringBuilder legendText = WebJSONBuilder.buildLegendText(gcLog, gcEvent);
					
					youngGCSeries.add(dateString, heapSize);
					
					// The legend text marks events to highlight. They are added to both series, so
					// a red triangle from dataset 1 sits exactly on the matching area point.
					if (legendText.toString().contains("triangle")) {
						fullGCSeries.add(dateString, heapSize);
					}
				}
			}  catch (Exception e) {
				// Logged for every failing event; toGCJSON logs only its first failure.
				s_logger.error("Failed to add: "+gcEvent+", because: "+ ExceptionUtil.getDetails(e));
			}  
		}
		
		TimePeriodValuesCollection youngGCdataSet = new TimePeriodValuesCollection();
		TimePeriodValuesCollection fullGCdataSet = new TimePeriodValuesCollection();
		
		youngGCdataSet.addSeries(youngGCSeries);
		fullGCdataSet.addSeries(fullGCSeries);
		
		// Boolean.FALSE selects the filled area renderer, and the range axis title carries the
		// chosen byte unit.
		return createXYPlot(youngGCdataSet, fullGCdataSet, gcLog.getRawJVMDuration(), Boolean.FALSE, "Heap Size ("+preferedFormat+")", 
				            dateFormat, zoneOffset, graphColor);
	}

	/**
	 * Fills and returns the caller's GCSeries with one y value per unmasked event, or one per STW
	 * phase. The value comes from dataType, is converted with tu or yAxisScale, and is kept only
	 * when gcEventType is null or equal to the event's type. The x-axis handling matches
	 * toHeapUsageXYPlot.
	 */
	public static TimePeriodValues toGCJSON(GCLog gcLog, GCEventType gcEventType, HTMLGCReporter.DataType dataType, String formatType,
								 BytesFormatter.Format yAxisScale, IJSONDataFormatter dataBuilder, JVMHeapStats heapStats, GCEventSubType gcEventSubType,
								 TimeUnitType tu, TimePeriodValues GCSeries) {
		
		List<GCEvent> gcEvents = (gcLog != null) ? gcLog.getGcEvents() : null;
		
		if (gcLog == null  ||
			gcEvents == null ||		
			gcEvents.size() == 0) {
			
			return new TimePeriodValues("");//TODO: is this correct implementation ?
		}
		
		// Same timestamp fallback chain as toHeapUsageXYPlot: first valid event, then
		// format-change pinning, then a one-second synthetic clock.
		int validDateEvent = GCUtil.firstValidTimeStampEventCounter(gcLog);

		GCEventDateFormat lastValidDateFormat = (validDateEvent >= 0) ? gcEvents.get(validDateEvent).getWhenFormat() : null;
		Calendar lastValidDate = (validDateEvent >= 0) ? gcEvents.get(validDateEvent).getWhen() : null;
		
		Boolean isWhenAbsolute = (validDateEvent >= 0) ? gcEvents.get(validDateEvent).isWhenAbsolute() : null;
		
		GCEventDateFormat currentDateFormat = null;
		
		Second dateString = buildDateString(lastValidDate, isWhenAbsolute);
		Second lastValidDateString = dateString;
		
		boolean isDateStringParsed = (dateString != null) ? true : false;
		
		Calendar current = Calendar.getInstance();
		
		// Only the first exception in the loop is logged; failures after that drop their event
		// with no log entry.
		boolean isErrorReported = Boolean.FALSE;
		
		int totalGCEvents = (gcEvents != null) ? gcEvents.size(): 0;
		
		// Initialized with the non-critical graph limit before the loop, as maskEvent requires.
		dataBuilder.init(totalGCEvents, WebJSONBuilder.NON_CRITICAL_GRAPHS_EVENTS, heapStats);
		
		for (GCEvent gcEvent: gcEvents) {
			
			try {

				if (dataBuilder.maskEvent(gcEvent)) {
					continue;
				}
				
				if (isDateStringParsed) {
					
					dateString = buildDateString(gcEvent.getWhen(), isWhenAbsolute);
					currentDateFormat =  gcEvent.getWhenFormat();
					
					if (dateString != null) {
						
						if (lastValidDateFormat != currentDateFormat) {
							dateString = lastValidDateString;
						} else {
							lastValidDateString = dateString;
							lastValidDateFormat = currentDateFormat;
						}
					} else {
						dateString = lastValidDateString;
					}
				} else {
					dateString = incrementSecond(current);
				}
				
				String yValue = "";
				// Filled only for per-phase STW times; when it is non-empty, it replaces the
				// single yValue when points are added.
				List<String> yValues = new ArrayList<String>();
				
				boolean isDataPointError = Boolean.FALSE;
					
				switch(dataType) {
					case REAL_TIME:
						// There is no null check on the GC time here, so an event without one
						// throws, lands in the catch below and contributes no point.
						yValue = String.valueOf(TimeUnitType.normalize(gcEvent.getGcTime().getRealTime(), tu));
						break;
						
					case STW_TIME:
						// Events without GC time, or without any positive or per-phase STW time, are skipped.
						if (gcEvent.getGcTime() == null) {
							isDataPointError = Boolean.TRUE;
						}
						
						if (isDataPointError == Boolean.FALSE) {
							// An event is dropped only when the total STW time is missing or not
							// positive and it has no phase list either. For example, STW 0.0 with
							// phases [2.0, 3.0] still plots the two phase values.
							if ((gcEvent.getGcTime().getSTWTime() == null || gcEvent.getGcTime().getSTWTime() <= 0.0f)
									&& gcEvent.getGcTime().getPhaseSTWTimes() == null) {
								isDataPointError = Boolean.TRUE;
							}
						}
						
						if (isDataPointError == Boolean.FALSE) {
							List<Float> phasesSTWTimes = gcEvent.getGcTime().getPhaseSTWTimes();
							
							// A phase list takes priority over the total STW time even when both
							// are present.
							if (phasesSTWTimes != null) {
								for (Float phaseSTWTime : phasesSTWTimes) {
									yValues.add(String.valueOf(TimeUnitType.normalize(phaseSTWTime,  tu)));
								}
							} else {
								yValue = String.valueOf(TimeUnitType.normalize(gcEvent.getGcTime().getSTWTime(),  tu));
							}
						}
						break;
						
					case RECLAIMED_BYTES:
						
						// A negative reclaimed-bytes value marks the event as unusable, so it is
						// dropped instead of plotted below zero.
						if (gcEvent.getRelcaimedBytes() < 0) {
							isDataPointError = Boolean.TRUE;
						} else {
							yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getRelcaimedBytes(), yAxisScale));
						}
						break;
						
					case PERMGEN_ALLOCATED:
						
						// The PERMGEN, METASPACE, YOUNGGEN and OLDGEN cases all follow one
						// pattern: a null region drops the event, otherwise the allocated, start
						// or end size is converted to yAxisScale.
						isDataPointError = (gcEvent.getPermGenSize() == null) ? true:false;
						
						if (!isDataPointError) {
							yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getPermGenSize().getAllocatedSize(), yAxisScale));
						}
						break;
					case PERMGEN_BEFORE_GC:
						isDataPointError = (gcEvent.getPermGenSize() == null) ? true:false;
						
						if (!isDataPointError) {
							yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getPermGenSize().getStartHeapSize(), yAxisScale));
						}
						break;
						
					case PERMGEN_AFTER_GC:
						isDataPointError = (gcEvent.getPermGenSize() == null) ? true:false;
						
						if (!isDataPointError) {
							yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getPermGenSize().getEndHeapSize(), yAxisScale));
						}
						break;
						
					case METASPACE_ALLOCATED:
						
						isDataPointError = (gcEvent.getMetaSpaceSize() == null);
						
						if (!isDataPointError) {
							yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getMetaSpaceSize().getAllocatedSize(), yAxisScale));
						}
						break;
					case METASPACE_BEFORE_GC:
						isDataPointError = (gcEvent.getMetaSpaceSize() == null);
						
						if (!isDataPointError) {
							yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getMetaSpaceSize().getStartHeapSize(), yAxisScale));
						}
						break;
						
					case METASPACE_AFTER_GC:
						isDataPointError = (gcEvent.getMetaSpaceSize() == null);
						
						if (!isDataPointError) {
							yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getMetaSpaceSize().getEndHeapSize(), yAxisScale));
						}
						break;
						
					case YOUNGGEN_ALLOCATED:
						isDataPointError = (gcEvent.getYoungGenSize() == null) ? true:false;
						
						if (!isDataPointError) {
							yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getYoungGenSize().getAllocatedSize(), yAxisScale));
						}
						break;
					case YOUNGGEN_BEFORE_GC:
						isDataPointError = (gcEvent.getYoungGenSize() == null) ? true:false;
						
						if (!isDataPointError) {
							yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getYoungGenSize().getStartHeapSize(), yAxisScale));
						}
						break;
						
					case YOUNGGEN_AFTER_GC:
						isDataPointError = (gcEvent.getYoungGenSize() == null) ? true:false;
						
						if (!isDataPointError) {
							yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getYoungGenSize().getEndHeapSize(), yAxisScale));
						}
						break;
						
					case OLDGEN_ALLOCATED:
						isDataPointError = (gcEvent.getOldGenSize() == null) ? true:false;
						
						if (!isDataPointError) {
							yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getOldGenSize().getAllocatedSize(), yAxisScale));
						}
						break;
					case OLDGEN_BEFORE_GC:
						isDataPointError = (gcEvent.getOldGenSize() == null) ? true:false;
						
						if (!isDataPointError) {
							yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getOldGenSize().getStartHeapSize(), yAxisScale));
						}
						break;
						
					case OLDGEN_AFTER_GC:
						isDataPointError = (gcEvent.getOldGenSize() == null) ? true:false;
						
						if (!isDataPointError) {
							yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getOldGenSize().getEndHeapSize(), yAxisScale));
						}
						break;
						
					case ALLOCATION_RATE:
						// Allocation and promotion rates are plotted as the per-event created or
						// promoted byte counts converted to yAxisScale; no division by time
						// happens here.
						isDataPointError = (gcEvent.getCreatedObjectsSize() == null) ? true:false;
						
						if (!isDataPointError) {
							yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getCreatedObjectsSize(), yAxisScale));
						}
						break;
					case PROMOTION_RATE:
						isDataPointError = (gcEvent.getPromotedObjectsSize() == null) ? true:false;
						
						if (!isDataPointError) {
							yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getPromotedObjectsSize(), yAxisScale));
						}
						break;
				}
				
				// The type filter runs after the x value was computed, so events of other types
				// still advanced the synthetic clock even though they add no point.
				if (isDataPointError == Boolean.FALSE) {
					
					if (gcEventType == null || gcEvent.getGcEventType() == gcEventType) {
						
						if (yValues.size() > 0) {
							
							for (String yValue2 : yValues) {
								// Each phase value becomes its own point at the same second; for
								// example, three phases produce three stacked points at one x
								// position.
								GCSeries.add(dateString, Double.parseDouble(yValue2));
							}
						} else {
							GCSeries.add(dateString, Double.parseDouble(yValue));
						}
					}
				}
				
			} catch (Exception e) {
				// The flag flips on the first failure, so a log with many bad events produces one
				// error line.
				if (isErrorReported == Boolean.FALSE) {
					isErrorReported = Boolean.TRUE;
					s_logger.error("Failed to create GC series because : " + ExceptionUtil.getDetails(e));
				}
			}
		}
		
		return GCSeries;
	}
    /**
     * Create XYPlot for JFreeChart
     * 
     * @param youngGCValues TimePeriodValuesCollection
     * @param isScatteredChart e.g. AREA or Scatterered Chart.
     * @return
     */
	public static XYPlot createXYPlot(TimePeriodValuesCollection youngGCValues, TimePeriodValuesCollection fullGCValues, long rawJVMDuration, 
									  boolean isScatteredChart, String rangeAxisScale, String dateFormat, String zoneOffset, Color graphColor) {
		
	
	        XYPlot plot = new XYPlot();
	        
	        // false gives a filled area with shapes for the main series (heap charts); true gives
	        // shapes without connecting lines (duration charts).
	        if (isScatteredChart == false) {
		        XYAreaRenderer areaRenderer = new XYAreaRenderer(XYAreaRenderer.AREA_AND_SHAPES);
		       
		        // Only series 0 is colored because every caller puts exactly one series into each
		        // collection.
		        areaRenderer.setSeriesPaint(0, graphColor);
		        plot.setRenderer(0, areaRenderer);
	        } else {
	        
	        	// Constructor flags are lines off and shapes on, so only the markers are drawn.
	        	XYLineAndShapeRenderer lineRenderer = new XYLineAndShapeRenderer(false, true);
	        	lineRenderer.setSeriesPaint(0, graphColor);
	        	plot.setRenderer(0, lineRenderer);
	        }
	        
	        plot.setDataset(0, youngGCValues);
	        
	        //Full GC
	        XYLineAndShapeRenderer lineRenderer = new XYLineAndShapeRenderer(false, true);
	        lineRenderer.setSeriesPaint(0, Color.RED);	
	        // Dataset 1 always uses red up-triangles of size 5.5, whatever chart is being built.
	        lineRenderer.setSeriesShape(0, ShapeUtilities.createUpTriangle(5.5f));
	        plot.setRenderer(1, lineRenderer);
	        plot.setDataset(1, fullGCValues);
	        
	        // zoneOffset is only added to the axis title; the axis formats dates with the
	        // SimpleDateFormat below.
	        DateAxis domain = new DateAxis("Time "+zoneOffset);
	        ValueAxis rangeAxis = new NumberAxis(rangeAxisScale);
	        
	        // An invalid pattern makes SimpleDateFormat throw here, which propagates to the
	        // caller.
	        domain.setDateFormatOverride(new SimpleDateFormat(dateFormat));
	        
	        plot.setDomainAxis(domain);	
	        plot.setDomainGridlinesVisible(false);
	        // FORWARD draws dataset 0 first, so the triangles from dataset 1 stay visible on top
	        // of the area or scatter points.
	        plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
	        plot.setRangeAxis(rangeAxis);	
	        
	        return plot;
	}

	/**
	 * Get Heap Size from the GC Event
	 * 
	 * @param gcEvent
	 * @return
	 */
	public static Float getHeapSize(GCEvent gcEvent, BytesFormatter.Format preferedFormat, boolean isStartHeapSize) {
		
		// Stays null when the event has no overall size, which tells toHeapUsageXYPlot to skip the
		// point.
		Float heapSize = null;
		
		if (gcEvent.getOverallSize() != null) {
			
			Long rawHeapSize = null;
			
			if (isStartHeapSize) {
				rawHeapSize = gcEvent.getOverallSize().getStartHeapSize();
			} else {
				rawHeapSize = gcEvent.getOverallSize().getEndHeapSize();
			}
			
			heapSize = BytesFormatter.convertTo(rawHeapSize, preferedFormat);
		}
		
		return heapSize;
	}
	
	/**
	 * Build a Second from the given calendar; null when the calendar is absent or invalid.
	 * 
	 * @param when
	 * @return
	 */
	public static Second buildDateString(Calendar when, Boolean isAbsolute) {
		
		if (when == null) {
			return null;
		}

		try {
			// Calendar months are zero-based while Second expects 1 to 12, hence the +1; for
			// example, a March date has MONTH 2 and becomes month 3.
			return new Second(when.get(Calendar.SECOND), when.get(Calendar.MINUTE), when.get(Calendar.HOUR_OF_DAY), 
								      when.get(Calendar.DATE), when.get(Calendar.MONTH)+1, when.get(Calendar.YEAR));
		} catch (Exception e1) {
			// Any failure constructing the Second, such as a field value it rejects, is reported
			// as null, so callers fall back to the last valid second.
			return null;
		}
	}
	
	/**
	 * Advance the calendar by one second for each GC event.
	 * 
	 * This method is used when logs doesn't contain valid date time stamp or time when gc event occurred since jvm started.
	 * 
	 * @param current
	 * @return
	 */
	public static Second incrementSecond(Calendar current) {

		// Setting SECOND past 59 relies on the calendar's default lenient mode to roll over; for
		// example, 12:00:59 becomes 12:01:00.
		current.set(Calendar.SECOND, current.get(Calendar.SECOND)+1);
		
		// Works on the caller's calendar itself, so each call advances the same clock by one more
		// second.
		return buildDateString(current, Boolean.TRUE);
	}
}
