/*
 * Holds one kind of context as a fixed snapshot: a BriveTixContextType plus a data map keyed by
 * string. The static factories build that map for each kind. The servlet then registers the result
 * in the per-session registry.
 */
package ai.brivetix.context;

import com.renvalor.util.StringUtil;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BriveTixContext implements Serializable {
	private static final long serialVersionUID = 1L;

	private final BriveTixContextType type;
	/**
	 * The caller's map is copied when the object is built and the copy is wrapped read-only, so
	 * later changes to that map are not seen. The values inside it are still shared.
	 */
	private final Map<String, Object> data;

	public BriveTixContext(BriveTixContextType type, Map<String, Object> data) {
		this.type = type;
		// A null map becomes an empty map, so getData never returns null.
		this.data = data != null ? Collections.unmodifiableMap(new HashMap<>(data)) : Collections.emptyMap();
	}

	public BriveTixContextType getType() {
		return type;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public static BriveTixContext appLogError(String stacktrace, String appName, BriveTixContextType ctxType) {
		return appLogError(null, stacktrace, appName, ctxType);
	}

	/**
	 * The errorMessage key is written only when the message is non-null, so otherwise the key is
	 * absent rather than mapped to null. The stacktrace and appName fall back to an empty string
	 * when StringUtil.isValid rejects them.
	 */
	public static BriveTixContext appLogError(String errorMessage, String stacktrace, String appName, BriveTixContextType ctxType) {
		Map<String, Object> map = new HashMap<>();
		if (errorMessage != null) {
			map.put("errorMessage", errorMessage);
		}
		map.put("stacktrace", StringUtil.isValid(stacktrace) ? stacktrace : "");
		map.put("appName", StringUtil.isValid(appName) ? appName : "");
		map.put("ctxType", ctxType);
		return new BriveTixContext(BriveTixContextType.APP_LOG_ERROR, map);
	}

	/**
	 * reportSessionKey is stored exactly as given, even when it is null; only appName gets the
	 * empty-string fallback.
	 */
	public static BriveTixContext gcReport(String reportSessionKey, String appName, BriveTixContextType ctxType) {
		Map<String, Object> map = new HashMap<>();
		map.put("reportSessionKey", reportSessionKey);
		map.put("appName", StringUtil.isValid(appName) ? appName : "");
		map.put("ctxType", ctxType);
		return new BriveTixContext(BriveTixContextType.GC_REPORT, map);
	}

	/**
	 * Uses the same map layout as gcReport; only the resulting context type differs.
	 */
	public static BriveTixContext ftReport(String reportSessionKey, String appName, BriveTixContextType ctxType) {
		Map<String, Object> map = new HashMap<>();
		map.put("reportSessionKey", reportSessionKey);
		map.put("appName", StringUtil.isValid(appName) ? appName : "");
		map.put("ctxType", ctxType);
		return new BriveTixContext(BriveTixContextType.FT_REPORT, map);
	}
}
