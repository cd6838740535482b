/*
 * Builds string maps that configure client-side charts for a GC report: axis settings, a chart
 * container title that depends on printer-friendly mode, a time unit for the duration charts, and
 * the point data from WebJSONBuilder wrapped in square brackets. The builders are layered:
 * commonData feeds heapGraphData, which feeds the heap before/after builders, while the duration
 * builders start directly from commonData. A failure in a chart builder is logged and yields an
 * empty map, except in commonData and heapGraphData, which return whatever entries were already
 * added. getGraphType and readContents both decode a base64 "p" request parameter, to pick a graph
 * type or to load a stored data map, and report every failure as IllegalStateException.
 */
package com.renvalor.diamondgc.reporter;

import com.google.gson.Gson;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCGraphType;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.diamondgc.ui.MyGCReportServlet;
import com.renvalor.fastthread.reporter.SessionReportManager;
import com.renvalor.util.App;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.StorageReader;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GraphDataBuilder {

    private static final Logger s_logger = LogManager.getLogger(GraphDataBuilder.class);

    /**
     * Map keys shared by every builder below, so the reader of the map can find each setting by a
     * fixed name.
     */
    public static final String TITLE = "title";
    public static final String X_AXIS_FORMAT = "xAxisFormat";
    public static final String Y_AXIS_SCALE = "yAxisScale";
    public static final String ZONE_OFFSET = "zoneOffset";
    public static final String TIME_UNIT = "tu";
    public static final String TOOL_TIP_SUFFIX = "toolTipSuffix";
    public static final String JSON_DATA = "jsonData";

    /**
     * Adds the x-axis format and zone offset; the map is returned even when filling it fails, so
     * it is never null.
     */
    public static Map<String, String> commonData(GCAnalysisResult result, HTMLGCReporter reporter, HttpServletRequest request) {
        Map<String, String> dataSet = new HashMap<String, String>();
        try {
            dataSet.put(X_AXIS_FORMAT, reporter.toXaxisFormat(result.getGcLog()));
            dataSet.put(ZONE_OFFSET, reporter.toZoneOffset(result.getGcLog()));
        } catch (Exception e) {
            s_logger.error("Failed to build heapUsageAfterGCGraphData: " + ExceptionUtil.getDetails(e));
        }
        return dataSet;
    }

    /**
     * Layers the heap y-axis scale on top of the common entries. The tooltip suffix is empty when
     * the x-axis format is a single space, and otherwise the literal ", {x}".
     */
    public static Map<String, String> heapGraphData(GCAnalysisResult result, HTMLGCReporter reporter, HttpServletRequest request) {
        Map<String, String> dataSet = commonData(result, reporter, request);
        try {
            dataSet.put(Y_AXIS_SCALE, reporter.toHeapSizeYAxisScale(result.getGcLog()).toString());
            dataSet.put(TOOL_TIP_SUFFIX, reporter.toXaxisFormat(result.getGcLog()).equals(" ") ? "" : ", {x}");
        } catch (Exception e) {
            s_logger.error("Failed to build heapUsageAfterGCGraphData: " + ExceptionUtil.getDetails(e));
        }
        return dataSet;
    }

    /**
     * On failure, returns a fresh empty map rather than the partly filled one.
     */
    public static Map<String, String> heapAfterGCGraphData(GCAnalysisResult result, HTMLGCReporter reporter, HttpServletRequest request) {
        try {
            Map<String, String> dataSet = heapGraphData(result, reporter, request);
            // In printer-friendly mode each graph gets its own container id; otherwise all of them
            // use "chartContainer".
            dataSet.put(TITLE, !HTMLGCReporter.isPrinterFriendly(request) ? "chartContainer" : "chartContainer-gcGraphAfterGC");
            String jsonData = null;
            // WebJSONBuilder supplies only the elements, so the brackets turn them into a JSON
            // array.
            jsonData = new StringBuilder("[")
                .append(WebJSONBuilder.toHeapUsageAfterGCJSON(result.getGcLog(), reporter.toHeapSizeYAxisScale(result.getGcLog()), result.getJVMHeapStats()))
                .append("]").toString();
            dataSet.put(JSON_DATA, jsonData);
            return dataSet;
        } catch (Exception e) {
            s_logger.error("Failed to build heapUsageAfterGCGraphData: " + ExceptionUtil.getDetails(e));
        }
        return new HashMap<String, String>();
    }

    /**
     * Identical to heapAfterGCGraphData except for the before-GC points and the printer-friendly
     * container id.
     */
    public static Map<String, String> heapBeforeGCGraphData(GCAnalysisResult result, HTMLGCReporter reporter, HttpServletRequest request) {
        try {
            Map<String, String> dataSet = heapGraphData(result, reporter, request);
            dataSet.put(TITLE, !HTMLGCReporter.isPrinterFriendly(request) ? "chartContainer" : "chartContainer-gcGraphBeforeGC");

            String jsonData = new StringBuilder("[")
                .append(WebJSONBuilder.toHeapUsageBeforeGCJSON(result.getGcLog(), reporter.toHeapSizeYAxisScale(result.getGcLog()), result.getJVMHeapStats()))
                .append("]").toString();
            dataSet.put(JSON_DATA, jsonData);
            return dataSet;
        } catch (Exception e) {
            s_logger.error("Failed to build heapBeforeGCGraphData: " + ExceptionUtil.getDetails(e));
        }
        return new HashMap<String, String>();
    }



    /**
     * Uses only the common entries plus a time unit. The unit is taken from the session's
     * HTMLBuilders when it holds one; otherwise it comes from
     * WebJSONBuilder.durationTimeUnit(result).
     */
    public static Map<String, String> gcDurationGraphData(GCAnalysisResult result, HTMLGCReporter reporter, HttpServletRequest request) {

        try {
            Map<String, String> dataSet = commonData(result, reporter, request);
            dataSet.put(TITLE, !HTMLGCReporter.isPrinterFriendly(request) ? "chartContainer" : "chartContainer-gcTimeGraph");

            HTMLBuilders hbs = null;
            if(request != null && request.getSession() != null) {
                hbs = SessionReportManager.getGCHTMLBuildersFromSession(request);
            }
            // Falls back when there is no request, no builders in the session, or no unit stored
            // on them. The chosen unit is also written under TIME_UNIT, so the data and its label
            // agree.
            TimeUnitType tu = (hbs != null && hbs.tu != null ? hbs.tu : WebJSONBuilder.durationTimeUnit(result));
            dataSet.put(TIME_UNIT, tu.toString());
            String jsonData = new StringBuilder("[")
                .append(WebJSONBuilder.buildGCDurationJSON(result, tu))
                .append("]").toString();
            dataSet.put(JSON_DATA, jsonData);

            return dataSet;
        } catch (Exception e) {
            s_logger.error("Failed to build gcDurationGraphData: " + ExceptionUtil.getDetails(e));
        }
        return new HashMap<String, String>();
    }


    /**
     * Same unit selection as gcDurationGraphData, but the points come from
     * buildGCPauseDurationJSON.
     */
    public static Map<String, String> gcPauseDurationGraphData(GCAnalysisResult result, HTMLGCReporter reporter, HttpServletRequest request) {
        try {
            Map<String, String> dataSet = commonData(result, reporter, request);
            dataSet.put(TITLE, !HTMLGCReporter.isPrinterFriendly(request) ? "chartContainer" : "chartContainer-gcPauseTimeGraph");

            HTMLBuilders hbs = null;
            if(request != null && request.getSession() != null) {
                hbs = SessionReportManager.getGCHTMLBuildersFromSession(request);
            }
            TimeUnitType tu = (hbs != null && hbs.tu != null ? hbs.tu : WebJSONBuilder.durationTimeUnit(result));
            dataSet.put(TIME_UNIT, tu.toString());
            String jsonData = new StringBuilder("[")
                .append(WebJSONBuilder.buildGCPauseDurationJSON(result, tu))
                .append("]").toString();
            dataSet.put(JSON_DATA, jsonData);

            return dataSet;
        } catch (Exception e) {
            s_logger.error("Failed to build gcPauseDurationGraphData: " + ExceptionUtil.getDetails(e));
        }
        return new HashMap<String, String>();

    }


    /**
     * The "p" parameter must hold base64 text that GCGraphType.fromString recognizes. A missing or
     * blank value, or an unknown type, throws "Invalid Request", and any other failure, such as a
     * decode error, becomes "Graph not found!!".
     */
    public static GCGraphType getGraphType(HttpServletRequest request) {
        try {
            String filePath = request.getParameter("p");
            if(!StringUtil.isValid(filePath)) {
                throw new IllegalStateException("Invalid Request");
            }
            filePath = CodecUtil.base64Decode(filePath);
            GCGraphType graphType = GCGraphType.fromString(filePath);
            if(graphType == null) {
                throw new IllegalStateException("Invalid Request");
            }
            return graphType;
        }catch (IllegalStateException ie) {
            s_logger.error("Failed in getGraphType: " + ExceptionUtil.getDetails(ie));
            throw ie;
        }catch (Exception e) {
            s_logger.error("Failed in getGraphType: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Graph not found!!");
        }
    }


    /**
     * The decoded "p" value is a storage path. S3 paths are read from the GC_EASY bucket of the
     * request's organization, paths under the upload directory are read from local files, and any
     * other path is refused. The first element read is parsed by Gson into a HashMap.
     */
    public static Map<String, String> readContents(HttpServletRequest request) {
        try {
            String filePath = request.getParameter("p");
            if(!StringUtil.isValid(filePath)) {
                throw new IllegalStateException("Unable to find data");
            }

            filePath = CodecUtil.base64Decode(filePath);
            String content = null;
            if(StorageUtil.isS3FilePath(filePath)) {
                s_logger.info("S3 FilePath: " + filePath);
                String bucket = S3FormBuilder.getBucketName(App.GC_EASY, CloudUtil.getOrg(request));
                StorageReader reader = StorageUtil.getReader();
                // Only the first element returned by the reader is used as the stored content.
                content = reader.readStorageFileContents(bucket, filePath).get(0);
            }  else if (MyGCReportServlet.isUnderUploadDir(filePath)) {
                content = FileUtil.readFileContents(filePath).get(0);
            } else {
                // Paths that are neither S3 paths nor under the upload directory are rejected
                // before anything is read.
                throw new IllegalStateException("Unable to find data");
            }
            
            return new Gson().fromJson(content, HashMap.class);
        }catch (IllegalStateException ie) {
            s_logger.error("Failed in readContents: " + ExceptionUtil.getDetails(ie));
            throw ie;
        } catch (Exception e) {
            s_logger.error("Failed in readContents: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Graph not found!!");
        }
    }
}
