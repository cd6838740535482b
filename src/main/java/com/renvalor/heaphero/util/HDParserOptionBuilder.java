package com.renvalor.heaphero.util;

import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads parser options from JVM system properties (-D flags), so changing them needs a JVM
 * restart.
 */
public class HDParserOptionBuilder {

    protected final static Logger s_logger = LogManager.getLogger(HDParserOptionBuilder.class);

    private final static String DEFAULT_DISCARD_PATTERN = "^(javax|sun|com\\.sun|jdk|org\\.omg|org\\.w3c|org\\.xml|org\\.ietf|org\\.eclipse)\\..*|char\\[\\]|java\\.lang\\.String";

    private final static String DEFAULT_DISCARD_SEED = "42";

    private final static String DEFAULT_DESCARD_RATIO = "0";

    private static final long FILE_SIZE_50_GB = 1024L * 1024 * 1024 * 50;

    private static final long FILE_SIZE_60_GB = 1024L * 1024 * 1024 * 60;

    private static final long FILE_SIZE_70_GB = 1024L * 1024 * 1024 * 70;

    private static final long FILE_SIZE_80_GB = 1024L * 1024 * 1024 * 80;

    private static final long FILE_SIZE_100_GB = 1024L * 1024 * 1024 * 100;

    public static final String DISCARD_PATTERN = "discardObjectPattern";

    public static final String DISCARD_RATIO = "discardObjects";

    private static final String DISCARD_OFFSET = "discardObjectOffset";

    private static final String SHOW_GC_READY_OBJECTS = "showGCReadyObjects";

    /**
     * Builds and returns a map containing the parser options configured through system properties
     * (discard pattern, discard ratio and unreachable objects). The configured discard pattern and
     * ratio are also recorded in the given metadata.
     *
     * @param metadata The metadata of the heap dump being parsed.
     * @return A map containing the options required to parse the heap file.
     */
    public static Map<String, String> buildOptions(HDMetaData metadata) {
        // Keys in this map are the parser's option names. Only options that are actually set are
        // added, so with nothing configured the map is empty.
        Map<String, String> options = new HashMap<>();
        try {
            String discardPattern = getDiscardPattern();
            String discardRatio = getDiscardRatio();
            boolean showGCReadyObjects = isShowGCReadyObjectsConfigured();
            if (StringUtil.isValid(discardPattern)) {
                options.put("discard_pattern", discardPattern);
                // The pattern and ratio are also recorded on metadata, so the report can show what
                // was discarded while parsing.
                metadata.setDiscardPattern(discardPattern);
            }
            if (StringUtil.isValid(discardRatio)) {
                options.put("discard_ratio", discardRatio);
                metadata.setDiscardRatio(discardRatio);
            }
            if(showGCReadyObjects){
            	options.put("keep_unreachable_objects", "true");
            }
        } catch (Exception e) {
            s_logger.error("Failed to build parser options - " + ExceptionUtil.getDetails(e));
        }
        return options;
    }

    /**
     * Retrieves and returns the discard pattern specified by the discardObjectPattern system property.
     * If the property is not set, returns an empty string.
     *
     * @return The discard pattern specified by the discardObjectPattern system property, or an empty string if not set.
     */
    public static String getDiscardPattern() {
    	
        String discardPattern = System.getProperty(DISCARD_PATTERN);
        if(StringUtil.isValid(discardPattern)) {
        	return discardPattern;
        }
        return "";
    }

    /**
     * Retrieves and returns the discard ratio specified by the discardObjects system property.
     * If the property is not set, returns an empty string.
     *
     * @return The discard ratio specified by the discardObjects system property, or an empty string if not set.
     */
    public static String getDiscardRatio() {
        String discardRatioParam = System.getProperty(DISCARD_RATIO);
        if(StringUtil.isValid(discardRatioParam)) {
        	return discardRatioParam;
        }
        return "";
    }

    /**
     * Retrieves and returns the discard offset specified by the discardObjectOffset system property.
     * If the property is not set, returns an empty string.
     *
     * @return The discard offset specified by the discardObjectOffset system property, or an empty string if not set.
     */
    public static String getDiscardOffset() {
        String discardOffset = System.getProperty(DISCARD_OFFSET);
        if (StringUtil.isValid(discardOffset)) {
            return discardOffset;
        }
        return "";
    }

	public static boolean isShowGCReadyObjectsConfigured() {
		String showGCReadyObjectsParam = System.getProperty(SHOW_GC_READY_OBJECTS);
    	// Boolean.parseBoolean accepts only "true", ignoring case. Any other value leaves
    	// unreachable objects excluded.
    	if(StringUtil.isValid(showGCReadyObjectsParam) && Boolean.parseBoolean(showGCReadyObjectsParam)) {
    		s_logger.info("-DshowGCReadyObjects system property is configured. Heap report will load unreachable objects.");
    		return Boolean.TRUE;
    	}	
		return Boolean.FALSE;
	}

}
