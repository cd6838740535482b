/*
 * Builds an HDSub from a .NET heap substitute whose first line holds one JSON object; any later
 * lines are not read. The memoryStats array becomes the class histogram, the environment object
 * becomes sorted system properties, and the appSettings object becomes "key : value" flags. Each
 * section is parsed only when its key exists and is not JSON null. The helpers catch their own
 * exceptions and return whatever they collected up to that point.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.heaphero.entity.ObjectStatistics;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.heap.HDSub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class HDSubDotNetParser extends HDSubParser {
    private static final Logger s_logger = LogManager.getLogger(HDSubDotNetParser.class);
    public static final String APP_SETTINGS = "appSettings";
    public static final String ENVIRONMENT = "environment";
    public static final String MEMORY_STATS = "memoryStats";
    public static final String TYPE = "type";
    public static final String COUNT = "count";
    public static final String TOTAL_SIZE = "totalSize";

    @Override
    public HDSub parse(List<String> hdSubLines) {
        if (hdSubLines == null || hdSubLines.isEmpty()) {
            s_logger.info("HD sub lines are empty");
            // Null or empty input yields null rather than an empty HDSub.
            return null;
        }

        HDSub hdSub = new HDSub();
        // Only the first line is parsed, so the whole JSON document must sit on that one line.
        JSONObject hdSubJSON = new JSONObject(hdSubLines.get(0));
        if (isJsonPropertyPresent(MEMORY_STATS, hdSubJSON)) {
            hdSub.setHeapClassHistogram(parseClassHistogram(hdSubJSON.getJSONArray(MEMORY_STATS)));
        }

        if (isJsonPropertyPresent(ENVIRONMENT, hdSubJSON)) {
            hdSub.setSystemProperties(parseSytemProperties(hdSubJSON.getJSONObject(ENVIRONMENT)));
        }

        if (isJsonPropertyPresent(APP_SETTINGS, hdSubJSON)) {
            hdSub.setFlags(parseFlags(hdSubJSON.getJSONObject(APP_SETTINGS)));
        }

        // The runtime is set even when none of the three sections was present.
        hdSub.setRuntime(com.renvalor.framework.entity.Runtime.DOT_NET);

        return hdSub;
    }

    /**
     * Returns false when the object is null, the key is absent or its value is JSON null, so
     * callers can fetch the value without a null check; any exception also yields false.
     */
    private static boolean isJsonPropertyPresent(String jsonProperty, JSONObject jsonObject) {
        try {
            return (jsonObject != null && jsonObject.has(jsonProperty) && !jsonObject.isNull(jsonProperty));
        } catch (Exception ex) {
            s_logger.error("Failed in isJsonPropertyPresent " + ExceptionUtil.getBriefDetails(ex));
            return Boolean.FALSE;
        }
    }

    /**
     * Each entry needs type, count and totalSize; a missing or mistyped field ends the loop, and
     * the entries added so far are returned without percentages set. Size is stored in whole KB,
     * truncated.
     */
    private static List<ObjectStatistics> parseClassHistogram(JSONArray hdSubLines) {
        List<ObjectStatistics> histogram = new ArrayList<>();
        try {
            if (hdSubLines == null) {
                return histogram;
            }

            // The grand total is only known after the first pass, so percentages need a second
            // pass.
            long totalSize = 0;
            for (int counter = 0; counter < hdSubLines.length(); counter++) {
                JSONObject jsonObject = hdSubLines.getJSONObject(counter);
                ObjectStatistics objectStatistics = new ObjectStatistics();
                objectStatistics.setClassName(jsonObject.getString(TYPE));
                objectStatistics.setCount(jsonObject.getLong(COUNT));

                long size = jsonObject.getLong(TOTAL_SIZE);

                totalSize += size;
                objectStatistics.setSize(size / 1024L);
                histogram.add(objectStatistics);
            }

            for (ObjectStatistics objStat : histogram) {
                // The percentage rebuilds bytes from the truncated KB size, so any remainder under
                // 1024 bytes is dropped. For example, totals of 3072 and 1024 give 3 KB and 1 KB,
                // with a grand total of 4096, so the entries get 75 and 25 percent.
                objStat.setPercentage(((float) (objStat.getSize() * 1024L) / totalSize) * 100);
            }
        } catch (Exception e) {
            s_logger.error("Falied to parse ClassHistogram: " + ExceptionUtil.getDetails(e));
        }
        return histogram;
    }

    private static Map<String, String> parseSytemProperties(JSONObject hdSubLines) {
        // A TreeMap keeps the properties sorted by key.
        Map<String, String> systemProperties = new TreeMap<>();
        try {
            for (String key : hdSubLines.keySet()) {
                // If a value cannot be read as a string, the loop stops and only the keys already
                // added are kept.
                systemProperties.put(key, hdSubLines.getString(key));
            }
        } catch (Exception e) {
            s_logger.error("Falied to parse System Properties: " + ExceptionUtil.getDetails(e));
        }
        return systemProperties;
    }

    private static List<String> parseFlags(JSONObject hdSubLines) {
        List<String> flags = new ArrayList<>();
        try {
            for (String key : hdSubLines.keySet()) {
                // Flags are flattened into single strings, such as "Threads : 4", rather than kept
                // as key/value pairs.
                flags.add(key + " : " + hdSubLines.getString(key));
            }
        } catch (Exception e) {
            s_logger.error("Falied to parse Flags: " + ExceptionUtil.getDetails(e));
        }
        return flags;
    }
}
