/*
 * Lists the three kinds of context and maps a request parameter onto one of them by exact,
 * case-sensitive constant name.
 */
package ai.brivetix.context;

import com.renvalor.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum BriveTixContextType {
	APP_LOG_ERROR,
	GC_REPORT,
	FT_REPORT;

	private static final Logger logger = LogManager.getLogger(BriveTixContextType.class);

	/**
	 * Returns null both when StringUtil.isValid rejects the input and when no constant matches;
	 * for example, "gc_report" gives null.
	 */
	public static BriveTixContextType resolveContextType(String ctxTypeParam) {
		if (StringUtil.isValid(ctxTypeParam)) {
			try {
				return BriveTixContextType.valueOf(ctxTypeParam);
			} catch (IllegalArgumentException ex) {
				logger.error("Invalid ctxTypeParam '{}' - defaulting based on payload", ctxTypeParam);
				return null;
			}
		}
		return null;
	}
}
