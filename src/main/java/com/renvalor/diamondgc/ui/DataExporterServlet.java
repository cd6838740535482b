/*
 * Serves a JSON export of per-event GC data from the latest analysis result held in the user's
 * session. doGet and doPost both go through doProcess, which reads the export type from request
 * parameter d and, for GC_DURATION, calls buildGCDurationExportData. That method takes the GCLog
 * from the session result, maps each GCEvent into the API GCEvent POJO through
 * buildExportDataObject and mapGCEvent, and serializes the collected StandardizedGCData with Gson.
 * All sizes in one export share one unit, chosen once from the whole log. Any failure is logged,
 * and the client gets a plain failure message instead of JSON.
 */
package com.renvalor.diamondgc.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.diamondgc.api.pojo.StandardizedGCData;
import com.renvalor.diamondgc.entity.DataExportType;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.HTMLGCReporter;
import com.renvalor.diamondgc.util.ExportDataFormatter;
import com.renvalor.fastthread.reporter.SessionReportManager;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataExporterServlet extends HttpServlet {

    /**
     * Name of the request parameter that carries the DataExportType constant name, as in
     * d=GC_DURATION.
     */
    public static final String DATA = "d";
    private static final Logger s_logger = LogManager.getLogger(DataExporterServlet.class);

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess( request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess( request, response);
    }

    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        try {
            String data = request.getParameter(DATA);
            // When StringUtil.isValid rejects the parameter, the reply is plain text and no JSON
            // is built.
            if (!StringUtil.isValid(data)) {
                response.getWriter().write("Not a valid request");
                return;
            }

            // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name;
            // the catch below turns that into the failure message.
            DataExportType downloadType = DataExportType.valueOf(data);
            String exportedData = null;
            // Any export type without a case here leaves exportedData null, so the response falls
            // through to the failure message.
            switch (downloadType) {
                case GC_DURATION:
                    exportedData = buildGCDurationExportData(request);
                    break;
            }

            if (exportedData != null) {
                response.setContentType("application/json");
                response.getWriter().write(exportedData);
                // Returning here keeps the failure text below from being appended after a
                // successful export.
                return;
            }

        }catch (Exception e) {
            s_logger.error("Failed to export Data: " + ExceptionUtil.getDetails(e));
        }
        // Reached both after a caught exception and when no export data was built.
        response.getWriter().write("Sorry, failed to build the data");
    }

    /**
     * Reads the result the report stored in the session ("<ts>-diamondGCAnalysisResult" for the
     * request's ts, else "diamondGCAnalysisResult"). If the session holds none, result
     * is null and getGcLog throws, which doProcess reports as a failed export.
     */
    public static String buildGCDurationExportData(HttpServletRequest request) {
        GCAnalysisResult result = SessionReportManager.getGCAnalysisResultFromSession(request);
        GCLog gcLog = result.getGcLog();

        StandardizedGCData standardizedGCData = buildExportDataObject(gcLog);

        return buildExportDataJson(standardizedGCData);
    }

    /**
     * When the log or its event list is null, this returns a StandardizedGCData with no events
     * instead of failing, so the export still serializes.
     */
    public static StandardizedGCData buildExportDataObject(GCLog gcLog) {
        StandardizedGCData standardizedGCData = new StandardizedGCData();

        if (gcLog != null && gcLog.getGcEvents() != null) {
            // Both IBM log variants are treated alike; the flag only changes how missing pause
            // times are filled in by mapGCEvent.
            boolean isIBMGC = gcLog.isIBMGCLog() || gcLog.isIBMOldGCLog();
            // The unit is picked once for the whole log, using the scale the HTML report uses for
            // its heap-size axis, so the sizes of every event in the export are directly
            // comparable.
            BytesFormatter.Format preferedFormat = new HTMLGCReporter().toHeapSizeYAxisScale(gcLog);

            GCEvent prevGCEvent = null;
            List<GCEvent> gcEvents = gcLog.getGcEvents();
            for (GCEvent gcEvent : gcEvents) {
                try {
                    com.renvalor.diamondgc.api.pojo.GCEvent target = mapGCEvent(gcEvent, prevGCEvent, preferedFormat, isIBMGC);
                    // prevGCEvent advances only after mapGCEvent returns, so it holds the last
                    // event whose mapping returned; mapGCEvent uses it for the before-GC metaspace
                    // and class-space values.
                    prevGCEvent = gcEvent;
                    standardizedGCData.addEvent(target);
                } catch (Exception e) {
                    // A failing event is logged and skipped, so one bad event does not abort the
                    // whole export.
                    s_logger.error("Failed to map the GCEvent: " + ExceptionUtil.getBriefDetails(e));
                }
            }
        }
        return standardizedGCData;
    }

    public static String buildExportDataJson( StandardizedGCData standardizedGCData) {
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String json = gson.toJson(standardizedGCData);
        return json;
    }

    /**
     * Copies one parsed GCEvent into the API POJO and writes each size as the Float from
     * BytesFormatter.convertTo, a space, and the string form of preferedFormat. A null source
     * yields null. prevSource, the event before this one, supplies the before-GC metaspace and
     * class-space values when only used-space records exist.
     */
    public static com.renvalor.diamondgc.api.pojo.GCEvent mapGCEvent(GCEvent source, GCEvent prevSource, BytesFormatter.Format preferedFormat, boolean isIBMGC) {
        if(source == null) {
            return null;
        }
        com.renvalor.diamondgc.api.pojo.GCEvent target = new com.renvalor.diamondgc.api.pojo.GCEvent();

        // Everything below shares one catch, so a failure part-way returns the target with only
        // the fields set before the failing step.
        try {
            String dateString = new ExportDataFormatter().buildDateString(source.getWhen(),source.isWhenAbsolute(), source.getTimeZoneStr());
            target.setTimeStamp(dateString);

            if (source.getGcTime() != null) {
                target.setDurationInSecs(source.getGcTime().getRealTime());
                // A stop-the-world time is used only when it is positive. Otherwise IBM logs fall
                // back to the real time as the pause, and other logs leave the pause unset.
                // Example: STW null and real 0.05 s give a pause of 0.05 s for an IBM log, and no
                // pause field for any other log.
                if(source.getGcTime().getSTWTime() != null && source.getGcTime().getSTWTime() > 0) {
                    target.setPauseDurationInSecs(source.getGcTime().getSTWTime());
                } else if (isIBMGC) {
                    target.setPauseDurationInSecs(source.getGcTime().getRealTime());
                }
                // The millisecond pause follows the same rule on its own, so the seconds value and
                // the milliseconds value can come from different sources.
                if(source.getGcTime().getSTWTimems() != null && source.getGcTime().getSTWTimems() > 0) {
                    target.setPauseDurationInms(source.getGcTime().getSTWTimems());
                } else if (isIBMGC) {
                    target.setPauseDurationInms(source.getGcTime().getRealTimems());
                }
            }
            target.setGcType(source.getGcEventType());

            // Unlike the sizes below, this field is set on every event that reaches this step.
            target.setReclaimedBytes(BytesFormatter.convertTo(source.getRelcaimedBytes(), preferedFormat) + " " + preferedFormat);

            // Overall heap sizes are only null-checked, so a zero is still exported. The
            // generation and metaspace sizes below also need a positive value and are otherwise
            // left unset.
            if (source.getOverallSize() != null) {
                if (source.getOverallSize().getStartHeapSize() != null) {
                    Float size = BytesFormatter.convertTo(source.getOverallSize().getStartHeapSize(), preferedFormat);
                    target.setHeapSizeBeforeGC(size + " " + preferedFormat);
                }
                if (source.getOverallSize().getEndHeapSize() != null) {
                    Float size = BytesFormatter.convertTo(source.getOverallSize().getEndHeapSize(), preferedFormat);
                    target.setHeapSizeAfterGC(size + " " + preferedFormat);
                }
            }

            if (source.getYoungGenSize() != null) {
                if (source.getYoungGenSize().getStartHeapSize() != null && source.getYoungGenSize().getStartHeapSize() > 0) {
                    Float size = BytesFormatter.convertTo(source.getYoungGenSize().getStartHeapSize(), preferedFormat);
                    target.setYoungGenSizeBeforeGC(size + " " + preferedFormat);
                }
                if (source.getYoungGenSize().getEndHeapSize() != null && source.getYoungGenSize().getEndHeapSize() > 0) {
                    Float size = BytesFormatter.convertTo(source.getYoungGenSize().getEndHeapSize(), preferedFormat);
                    target.setYoungGenSizeAfterGC(size + " " + preferedFormat);
                }
            }

            if (source.getOldGenSize() != null) {
                if (source.getOldGenSize().getStartHeapSize() != null && source.getOldGenSize().getStartHeapSize() > 0) {
                    Float size = BytesFormatter.convertTo(source.getOldGenSize().getStartHeapSize(), preferedFormat);
                    target.setOldGenSizeBeforeGC(size + " " + preferedFormat);
                }
                if (source.getOldGenSize().getEndHeapSize() != null && source.getOldGenSize().getEndHeapSize() > 0) {
                    Float size = BytesFormatter.convertTo(source.getOldGenSize().getEndHeapSize(), preferedFormat);
                    target.setOldGenSizeAfterGC(size + " " + preferedFormat);
                }
            }

            if (source.getPermGenSize() != null) {
                if (source.getPermGenSize().getStartHeapSize() != null && source.getPermGenSize().getStartHeapSize() > 0) {
                    Float size = BytesFormatter.convertTo(source.getPermGenSize().getStartHeapSize(), preferedFormat);
                    target.setPermGenSizeBeforeGC(size + " " + preferedFormat);
                }
                if (source.getPermGenSize().getEndHeapSize() != null && source.getPermGenSize().getEndHeapSize() > 0) {
                    Float size = BytesFormatter.convertTo(source.getPermGenSize().getEndHeapSize(), preferedFormat);
                    target.setPermGenSizeAfterGC(size + " " + preferedFormat);
                }
            }

            if (source.getMetaSpaceSize() != null) {
                if (source.getMetaSpaceSize().getStartHeapSize() != null && source.getMetaSpaceSize().getStartHeapSize() > 0) {
                    Float size = BytesFormatter.convertTo(source.getMetaSpaceSize().getStartHeapSize(), preferedFormat);
                    target.setMetaSpaceSizeBeforeGC(size + " " + preferedFormat);
                }
                if (source.getMetaSpaceSize().getEndHeapSize() != null && source.getMetaSpaceSize().getEndHeapSize() > 0) {
                    Float size = BytesFormatter.convertTo(source.getMetaSpaceSize().getEndHeapSize(), preferedFormat);
                    target.setMetaSpaceSizeAfterGC(size + " " + preferedFormat);
                }
            } else if(source.getMetaSpaceUCCR() != null) {
                if (prevSource != null && prevSource.getMetaSpaceUCCR() != null && prevSource.getMetaSpaceUCCR().getUsed() > 0) {
                    Float size = BytesFormatter.convertTo(prevSource.getMetaSpaceUCCR().getUsed(), preferedFormat);
                    target.setMetaSpaceSizeBeforeGC(size + " " + preferedFormat);
                }
                if (source.getMetaSpaceUCCR().getUsed() > 0) {
                    Float size = BytesFormatter.convertTo(source.getMetaSpaceUCCR().getUsed(), preferedFormat);
                    target.setMetaSpaceSizeAfterGC(size + " " + preferedFormat);
                }
            }

            // Class space has no size pair here, so it always uses the previous/current used-value
            // pairing; used values of zero are skipped.
            if (source.getClassSpaceUCCR() != null) {
                if(prevSource != null && prevSource.getClassSpaceUCCR() != null && prevSource.getClassSpaceUCCR().getUsed() > 0) {
                    Float size = BytesFormatter.convertTo(prevSource.getClassSpaceUCCR().getUsed(), preferedFormat);
                    target.setClassSpaceSizeBeforeGC(size + " " + preferedFormat);
                }
                if (source.getClassSpaceUCCR().getUsed() > 0) {
                    Float size = BytesFormatter.convertTo(source.getClassSpaceUCCR().getUsed(), preferedFormat);
                    target.setClassSpaceSizeAfterGC(size + " " + preferedFormat);
                }
            }


        } catch (Exception e) {
            // The error is logged in brief and swallowed; the caller still adds the partly filled
            // target.
            s_logger.error("Failed to build the GCEvent: " + ExceptionUtil.getBriefDetails(e));
        }

        return target;
    }
}
