/*
 * Handles a GET that turns request parameters into a context, registers it in the session and
 * hands back its id. The id goes back as a redirect to yc-buddy.jsp, or as JSON when AuthFilter
 * reports that the caller wants JSON. Validation runs first. Next comes a lookup by a binding key,
 * so a repeated request reuses the earlier context id. Then a builder for each type checks that
 * the item exists in the session reports or in stored files. getApplogStacktrace is the read side:
 * it fetches the stacktrace of a registered app-log context, escaped for a JavaScript template
 * literal.
 */
package ai.brivetix.context;

import ai.brivetix.security.AuthFilter;
import ai.brivetix.util.ResponseUtil;
import ai.brivetix.util.BriveTixUtil;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.renvalor.diamondgc.api.APIResponseBuilder;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.reporter.SessionReportManager;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.GsonSerializationDeserialization;
import com.renvalor.util.MapUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.storage.StoreMan;

import io.cyrizo.entity.ErrorCount;
import io.cyrizo.entity.FileError;
import io.cyrizo.entity.CyriZoAPIResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BriveTixContextServlet extends HttpServlet {
	private static final Logger logger = LogManager.getLogger(BriveTixContextServlet.class);
	private static final Gson gson = new Gson();
	
	/**
	 * The checks run in a fixed order: re-auth session, ctxType, appName, then the parameters for
	 * each type. Each failure answers with a 400 JSON error and stops, even for callers that would
	 * otherwise be redirected.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String appName = request.getParameter("appName");
		String ctxTypeParam = request.getParameter("ctxType");
		boolean wantsJson = AuthFilter.wantsJsonResponse(request);

		HttpSession session = request.getSession(false);
		if (session != null) {
			// A session flagged for remember-me re-authentication ends the request here. Only
			// non-JSON callers are redirected to the session-expired error page.
			boolean isRememberReauth = Boolean.TRUE.equals(session.getAttribute("REMEMBER_ME_REAUTH"));
			if (isRememberReauth) {
				if (!wantsJson) {
					App app = App.lineantValueOf(appName);
					UserErrorUtil.redirectErrorPage(UserErrorUtil.getSessionExpMessage(app, request), request, response, app);
				}
				return;
			}
		}
		if (!StringUtil.isValid(ctxTypeParam)) {
			sendJsonError(response, HttpServletResponse.SC_BAD_REQUEST, "BAD_REQUEST", "Invalid or missing ctxType");
			return;
		}
		// The value must match an enum constant name exactly; anything else resolves to null and
		// is rejected with a 400.
		BriveTixContextType ctxType = BriveTixContextType.resolveContextType(ctxTypeParam);
		if (ctxType == null) {
			sendJsonError(response, HttpServletResponse.SC_BAD_REQUEST, "BAD_REQUEST", "Invalid ctxType: " + ctxTypeParam);
			return;
		}
		if (!StringUtil.isValid(appName)) {
			sendJsonError(response, HttpServletResponse.SC_BAD_REQUEST, "BAD_REQUEST", "Invalid or missing appName");
			return;
		}
		try {
			BriveTixContext ctx = null;
			// These start as empty strings. For APP_LOG_ERROR they stay empty, and in every branch
			// contextKey ends up as the key bound in the registry.
			String reportSessionKey = "";
			String reportName = "";
			String contextKey = "";

			// For report contexts, check by reportSessionKey so an existing context is reused
			if (ctxType == BriveTixContextType.GC_REPORT || ctxType == BriveTixContextType.FT_REPORT) {
				reportSessionKey = request.getParameter("reportSessionKey");
				reportName = request.getParameter("reportName");
				// Reuse needs both reportSessionKey and reportName. If either is missing, the
				// request falls through to the switch, which rejects it with a more specific
				// message.
				if (StringUtil.isValid(reportSessionKey) && StringUtil.isValid(reportName)) {
					String existingCtxId = BriveTixContextRegistry.getCtxIdByReportSessionKey(request, reportSessionKey);
					if (existingCtxId != null) {
						if (wantsJson) {
							sendJsonSuccess(response, existingCtxId, ctxType.name(), reportName, reportSessionKey);
							return;
						}
						// This redirect carries the id, type, report name and key, each
						// URL-encoded as UTF-8, the same as the redirect built after a fresh
						// registration.
						StringBuilder redirect = new StringBuilder();
						redirect.append(request.getContextPath()).append("/yc-buddy.jsp?ctxId=")
								.append(URLEncoder.encode(existingCtxId, StandardCharsets.UTF_8.name()))
								.append("&ctxType=").append(URLEncoder.encode(ctxType.name(), StandardCharsets.UTF_8.name()))
								.append("&reportName=").append(URLEncoder.encode(reportName, StandardCharsets.UTF_8.name()))
								.append("&reportSessionKey=").append(URLEncoder.encode(reportSessionKey, StandardCharsets.UTF_8.name()));
						response.sendRedirect(redirect.toString());
						return;
					}
				}
			}

			switch (ctxType) {
				case APP_LOG_ERROR: {
					String filePath = request.getParameter("filePath");
					String appLogErrorIdStr = request.getParameter("applogErrorId");
					int appLogErrorId = 0;
					if (!StringUtil.isValid(appLogErrorIdStr)) {
						sendJsonError(response, HttpServletResponse.SC_BAD_REQUEST, "BAD_REQUEST", "applogErrorId is required");
						return;
					}
					if (!StringUtil.isValid(filePath)) {
						sendJsonError(response, HttpServletResponse.SC_BAD_REQUEST, "BAD_REQUEST", "Invalid or missing filePath");
						return;
					}
					// The binding key joins the path and the raw id text. For example, filePath
					// "/data/u1/" and id "42" give "/data/u1/#42".
					String appLogContextKey = filePath + "#" + appLogErrorIdStr;
					contextKey = appLogContextKey;
					// Reuse is checked before the id is parsed. A non-numeric id can never have
					// been bound, because registration only follows a successful parse.
					String existingAppLogCtxId = BriveTixContextRegistry.getCtxIdByReportSessionKey(request, appLogContextKey);
					if (existingAppLogCtxId != null) {
						if (wantsJson) {
							sendJsonSuccess(response, existingAppLogCtxId, ctxType.name(), null, null);
							return;
						}
						StringBuilder appLogRedirect = new StringBuilder();
						appLogRedirect.append(request.getContextPath()).append("/yc-buddy.jsp?ctxId=")
								.append(URLEncoder.encode(existingAppLogCtxId, StandardCharsets.UTF_8.name()))
								.append("&ctxType=").append(URLEncoder.encode(ctxType.name(), StandardCharsets.UTF_8.name()));
						response.sendRedirect(appLogRedirect.toString());
						return;
					}
					try {
						appLogErrorId = Integer.parseInt(appLogErrorIdStr);
					} catch (NumberFormatException ex) {
						sendJsonError(response, HttpServletResponse.SC_BAD_REQUEST, "BAD_REQUEST", "Invalid appLogErrorId: " + appLogErrorIdStr);
						return;
					}
					// The builder returns null when the file is empty or no error carries this id,
					// and that null becomes a 400 below.
					ctx = buildAppLogErrorContext(request, appName, appLogErrorId, filePath, ctxType);
					break;
				}
				case GC_REPORT:
					reportSessionKey = request.getParameter("reportSessionKey");
					reportName = request.getParameter("reportName");
					if (!StringUtil.isValid(reportSessionKey)) {
						sendJsonError(response, HttpServletResponse.SC_BAD_REQUEST, "BAD_REQUEST", "Invalid or missing reportSessionKey");
						return;
					}
					if (!StringUtil.isValid(reportName)) {
						sendJsonError(response, HttpServletResponse.SC_BAD_REQUEST, "BAD_REQUEST", "Invalid or missing reportName");
						return;
					}
					// The report session key itself is the binding key. App-log keys, GC keys and
					// FT keys all share one key map in the session.
					contextKey = reportSessionKey;
					ctx = buildGCReportContext(request, appName, reportSessionKey, ctxType);
					break;
				case FT_REPORT:
					reportSessionKey = request.getParameter("reportSessionKey");
					reportName = request.getParameter("reportName");
					if (!StringUtil.isValid(reportSessionKey)) {
						sendJsonError(response, HttpServletResponse.SC_BAD_REQUEST, "BAD_REQUEST", "Invalid or missing reportSessionKey");
						return;
					}
					if (!StringUtil.isValid(reportName)) {
						sendJsonError(response, HttpServletResponse.SC_BAD_REQUEST, "BAD_REQUEST", "Invalid or missing reportName");
						return;
					}
					contextKey = reportSessionKey;
					ctx = buildFTReportContext(request, appName, reportSessionKey, ctxType);
					break;
				default:
					sendJsonError(response, HttpServletResponse.SC_BAD_REQUEST, "BAD_REQUEST", "Unsupported context type: " + ctxType);
					return;
			}
			// Builders return null when the item is missing or their own lookup fails, so that
			// case answers 400, not 500.
			if (ctx == null) {
				sendJsonError(response, HttpServletResponse.SC_BAD_REQUEST, "BAD_REQUEST", "Unable to build context for the requested item.");
				return;
			}
			// register returns the id already bound to contextKey if there is one; otherwise it
			// stores ctx under a new id.
			String ctxId = BriveTixContextRegistry.register(request, ctx, contextKey);
			StringBuilder redirect = new StringBuilder();
			redirect.append(request.getContextPath()).append("/yc-buddy.jsp?ctxId=")
					.append(URLEncoder.encode(ctxId, StandardCharsets.UTF_8.name()))
					.append("&ctxType=").append(URLEncoder.encode(ctxType.name(), StandardCharsets.UTF_8.name()));
			// App-log redirects carry only the id and type; report redirects also add the report
			// name and session key.
			switch (ctxType) {
				case APP_LOG_ERROR:
					break;
				case GC_REPORT:
				case FT_REPORT:
					redirect.append("&reportName=").append(URLEncoder.encode(reportName, StandardCharsets.UTF_8.name()))
							.append("&reportSessionKey=").append(URLEncoder.encode(reportSessionKey, StandardCharsets.UTF_8.name()));
					break;
				default:
					sendJsonError(response, HttpServletResponse.SC_BAD_REQUEST, "BAD_REQUEST", "Unsupported context type for redirect: " + ctxType);
					return;
			}
			// JSON callers get the id in a response body instead of the redirect built above.
			if (wantsJson) {
				sendJsonSuccess(response, ctxId, ctxType.name(), reportName, reportSessionKey);
			} else {
				logger.debug("Redirect - " + redirect);
				response.sendRedirect(redirect.toString());
			}
		} catch (Exception e) {
			logger.error("Failed to handle ybuddy context redirection - " + ExceptionUtil.getDetails(e));
			sendJsonError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "INTERNAL_ERROR", "Failed to prepare AI context - " + e.getMessage());
		}
	}

	/**
	 * Null fields become empty strings. The body carries success, ctxId, ctxType and
	 * reportSessionKey.
	 */
	private void sendJsonSuccess(HttpServletResponse response, String ctxId, String ctxType, String reportName, String reportSessionKey) throws IOException {
		Map<String, Object> data = new HashMap<>();
		data.put("success", true);
		data.put("ctxId", ctxId != null ? ctxId : "");
		data.put("ctxType", ctxType != null ? ctxType : "");
		data.put("reportSessionKey", reportSessionKey != null ? reportSessionKey : "");
		ResponseUtil.sendJsonResponse(response, HttpServletResponse.SC_OK, data);
	}

	/**
	 * Defaults a null code to ERROR and a null message to an empty string before handing off to
	 * ResponseUtil.writeJsonError.
	 */
	private void sendJsonError(HttpServletResponse response, int statusCode, String code, String message) throws IOException {
		ResponseUtil.writeJsonError(response, statusCode, code != null ? code : "ERROR", message != null ? message : "");
	}

	private BriveTixContext buildAppLogErrorContext(HttpServletRequest request, String appName, int appLogErrorId, String filePath, BriveTixContextType ctxType) {
		StoreMan storeMan = StoreMan.getInstance(request);
		// The file name is appended straight onto filePath with no separator, so filePath must
		// already end in one. For example, "/data/u1/" reads "/data/u1/ls-api-response.json".
		List<String> lines = storeMan.read(filePath + "ls-api-response.json");
		if (lines == null || lines.isEmpty()) {
			return null;
		}
		// Only the first line is parsed as the whole JSON document.
		CyriZoAPIResponse response = GsonSerializationDeserialization.createGsonWithJavaTimeSupport()
				.fromJson(lines.get(0), CyriZoAPIResponse.class);
		for (FileError entry : response.getFileErrors()) {
			for (ErrorCount e : entry.getErrorCount()) {
				// The first error whose id matches wins, searching the file errors in order.
				if (e.getId() == appLogErrorId) {
					String stacktrace = "";
					if (e.getStacktrace() != null) {
						// Stacktrace lines are joined with newlines; a null list leaves an empty
						// trace. No error message is stored, because the three-argument factory
						// passes null.
						stacktrace = String.join("\n", e.getStacktrace());
					}
					return BriveTixContext.appLogError(stacktrace, appName, ctxType);
				}
			}
		}
		logger.info("No app-log error found for appLogErrorId {}", appLogErrorId);
		return null;
	}

	/**
	 * The context stores only the key, app name and type, not the analysis itself. A missing GC
	 * result, or any exception, is logged and yields null.
	 */
	private BriveTixContext buildGCReportContext(HttpServletRequest request, String appName, String reportSessionKey, BriveTixContextType ctxType) {
		try {
			GCAnalysisResult gcResult = SessionReportManager.getGCAnalysisResultFromSession(reportSessionKey, request);
			if (gcResult == null) {
				logger.error("GC analysis result not found in session");
				return null;
			}
			Object gcJson = APIResponseBuilder.buildResponse(gcResult, null, null, AcceptType.JSON, Boolean.FALSE,
					null, null, request);
			ObjectMapper mapper = new ObjectMapper();
			mapper.writerWithDefaultPrettyPrinter().writeValueAsString(gcJson);
			String reportFileName = gcResult.getOrignalFileName();
			List<String> reports = new ArrayList<>(1);
			reports.add(reportFileName);
			return BriveTixContext.gcReport(reportSessionKey, appName, ctxType);
		} catch (Exception e) {
			logger.error("Failed to build GC report context - " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	private BriveTixContext buildFTReportContext(HttpServletRequest request, String appName, String reportSessionKey, BriveTixContextType ctxType) {
		try {
			MultiDumpAnalysisResult multiDump = null;
			List<AnalysisResult> results = new ArrayList<>();
			// A single-dump result stored under the key is used first. The multi-dump results are
			// consulted only when that single result is absent.
			AnalysisResult singleResult = SessionReportManager.getAnalysisResultFromSession(reportSessionKey, request);
			if (singleResult != null) {
				results.add(singleResult);
			} else {
				multiDump = SessionReportManager.getMResultFromSession(reportSessionKey, request);
				if (multiDump != null && multiDump.getAnalysisResults() != null) {
					for (AnalysisResult result : multiDump.getAnalysisResults()) {
						results.add(result);
					}
				}
			}

			// If neither result is found, or a multi-dump has no results, the method returns null,
			// which the caller turns into a 400.
			if (results.isEmpty()) {
				logger.info("No FastThread analysis results found in session");
				return null;
			}
			return BriveTixContext.ftReport(reportSessionKey, appName, ctxType);
		} catch (Exception e) {
			logger.error("Failed to build FastThread report context - " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * Returns an escaped empty string unless ctxId and ctxType are both present, the type is
	 * APP_LOG_ERROR, and the context is still registered in this session. The lookup never creates
	 * a session.
	 */
	public static String getApplogStacktrace(HttpServletRequest request) {
		String stackTraceStr = "";
		try {
			String ctxId = request.getParameter("ctxId");
			String ctxTypeParam = request.getParameter("ctxType");
			if (ctxId == null || ctxTypeParam == null) {
				return stackTraceStr;
			}
			BriveTixContextType ctxType = BriveTixContextType.resolveContextType(ctxTypeParam);
			if (ctxType == null) {
				return stackTraceStr;
			}
			if (ctxType == BriveTixContextType.APP_LOG_ERROR) {
				BriveTixContext ctx = BriveTixContextRegistry.get(request, ctxId);
				if (ctx != null) {
					stackTraceStr = MapUtil.getString(ctx.getData(), "stacktrace");
				}
			}
		} catch (Exception e) {
			logger.error("Failed to fetch stacktrace from context");
		}
		// Escaping runs on every path, including the empty and exception cases, so the returned
		// value always passes through BriveTixUtil.escapeForJavaScriptTemplateLiteral.
		String stacktrace = BriveTixUtil.escapeForJavaScriptTemplateLiteral(stackTraceStr);
		return stacktrace;
	}
}
