/*
 * Keeps contexts per HTTP session under random UUID ids. A second per-session map binds a
 * caller-chosen key to a context id, so repeated requests for the same item get the same id back.
 * Both maps are session attributes and are created lazily, only through register. Lookups and
 * removal call getSession(false), so they never create a session. remove drops the context
 * together with every key bound to it.
 */
package ai.brivetix.context;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public final class BriveTixContextRegistry {
	public static final String YC_BUDDY_CONTEXT_MAP = "YC_BUDDY_CONTEXT_MAP";
	public static final String REPORT_SESSION_KEY_TO_CTX_ID = "YC_BUDDY_REPORT_SESSION_KEY_TO_CTX_ID";

	private BriveTixContextRegistry() {
	}

	/**
	 * Reuses whatever Map already sits under the attribute; otherwise it installs a
	 * ConcurrentHashMap. ConcurrentHashMap rejects null keys and null values, so passing a null
	 * ctx to register throws.
	 */
	private static Map<String, BriveTixContext> getOrCreateMap(HttpSession session) {
		Object attr = session.getAttribute(YC_BUDDY_CONTEXT_MAP);
		if (attr instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, BriveTixContext> map = (Map<String, BriveTixContext>) attr;
			return map;
		}
		Map<String, BriveTixContext> map = new ConcurrentHashMap<>();
		session.setAttribute(YC_BUDDY_CONTEXT_MAP, map);
		return map;
	}

	private static Map<String, String> getOrCreateReportSessionKeyMap(HttpSession session) {
		Object attr = session.getAttribute(REPORT_SESSION_KEY_TO_CTX_ID);
		if (attr instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, String> map = (Map<String, String>) attr;
			return map;
		}
		Map<String, String> map = new ConcurrentHashMap<>();
		session.setAttribute(REPORT_SESSION_KEY_TO_CTX_ID, map);
		return map;
	}

	/**
	 * Returns null for a null or blank key, for a request with no session, or when no key map has
	 * been created yet. It never creates either the session or the map.
	 */
	public static String getCtxIdByReportSessionKey(HttpServletRequest request, String reportSessionKey) {
		if (reportSessionKey == null || reportSessionKey.trim().isEmpty()) {
			return null;
		}
		HttpSession session = request.getSession(false);
		if (session == null) {
			return null;
		}
		@SuppressWarnings("unchecked")
		Map<String, String> keyToCtx = (Map<String, String>) session.getAttribute(REPORT_SESSION_KEY_TO_CTX_ID);
		return keyToCtx == null ? null : keyToCtx.get(reportSessionKey);
	}

	public static String register(HttpServletRequest request, BriveTixContext ctx) {
		return register(request, ctx, null);
	}

	/**
	 * If a non-blank key is already bound, this returns the existing id and never stores ctx. For
	 * example, registering twice with key "k" yields the same id both times. Otherwise ctx is
	 * stored under a fresh UUID, and the key, when one is given, is bound to that UUID.
	 */
	public static String register(HttpServletRequest request, BriveTixContext ctx, String reportSessionKey) {
		HttpSession session = request.getSession(true);
		boolean bindReportKey = reportSessionKey != null && !reportSessionKey.trim().isEmpty();
		if (bindReportKey) {
			Map<String, String> keyToCtx = getOrCreateReportSessionKeyMap(session);
			String existing = keyToCtx.get(reportSessionKey);
			if (existing != null) {
				return existing;
			}
		}

		// The key map is fetched again below rather than reused, because it is only needed when a
		// key is being bound.
		Map<String, BriveTixContext> map = getOrCreateMap(session);
		String ctxId = UUID.randomUUID().toString();
		map.put(ctxId, ctx);
		if (bindReportKey) {
			getOrCreateReportSessionKeyMap(session).put(reportSessionKey, ctxId);
		}
		return ctxId;
	}

	/**
	 * Returns null for a null id, for a request with no session, or when nothing has been
	 * registered in the session yet.
	 */
	public static BriveTixContext get(HttpServletRequest request, String ctxId) {
		if (ctxId == null) {
			return null;
		}
		HttpSession session = request.getSession(false);
		if (session == null) {
			return null;
		}
		@SuppressWarnings("unchecked")
		Map<String, BriveTixContext> map = (Map<String, BriveTixContext>) session
				.getAttribute(YC_BUDDY_CONTEXT_MAP);
		if (map == null) {
			return null;
		}
		return map.get(ctxId);
	}

	public static void remove(HttpServletRequest request, String ctxId) {
		if (ctxId == null) {
			return;
		}
		HttpSession session = request.getSession(false);
		if (session == null) {
			return;
		}
		@SuppressWarnings("unchecked")
		Map<String, BriveTixContext> map = (Map<String, BriveTixContext>) session
				.getAttribute(YC_BUDDY_CONTEXT_MAP);
		if (map != null) {
			map.remove(ctxId);
		}
		@SuppressWarnings("unchecked")
		Map<String, String> keyToCtx = (Map<String, String>) session.getAttribute(REPORT_SESSION_KEY_TO_CTX_ID);
		if (keyToCtx != null) {
			// Matches on the value rather than the key, so every binding key that points at ctxId
			// is removed, however many there are.
			keyToCtx.entrySet().removeIf(e -> ctxId.equals(e.getValue()));
		}
	}
}
