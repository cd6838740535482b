/*
 * Works out where the raw application log for a request will be stored, and hands that path and
 * file name to later handlers as request attributes. It acts only when the dt parameter names the
 * app-log data type or the servlet path is /analyze-log-api. It builds a child request, sets its
 * timestamp, org and (for the log API) host and log name parameters, then asks local and remote
 * StoreMan instances for storage directories and YCReceiverServlet for the final path. Attributes
 * are written into a wrapper that shadows the underlying request, and that wrapper goes down the
 * chain even when path computation throws an exception.
 */
package io.cyrizo.filter;

import com.renvalor.diamondgc.api.GCAPIServlet;
import com.renvalor.framework.mock.MockHttpServletRequest;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.framework.tz.TimeNormalizer;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.BundleUploadServlet;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.api.m3.M3FinServlet;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.storage.LocalDiskHandler;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * For app log requests, computes the file path and name of the raw log and passes them on as request attributes.
 */
public class AppLogFilter implements Filter {

  private static final Logger s_logger = LogManager.getLogger(AppLogFilter.class);
  private static final String LOG_API_URL = "/analyze-log-api";
  private static final String M3_API_URL = "/m3-receiver";

  public void doFilter(ServletRequest request, ServletResponse response,
                       FilterChain chain)
      throws IOException, ServletException {

    HttpServletRequest req = (HttpServletRequest) request;
    // The wrapper is created outside the try so chain.doFilter below has it whether or not the
    // app-log branch runs or fails.
    MutableHttpServletRequest wrappedRequest = new MutableHttpServletRequest(req);

    try {
      String dt = request.getParameter("dt");
      // A missing or unrecognised-as-valid dt leaves dataType null, and that null later selects
      // the log-API storage branch.
      YCrashDataType dataType = StringUtil.isValid(dt) ? YCrashDataType.fromText(dt) : null;
      String servletPath = req.getServletPath();

      if (YCrashDataType.APP_LOG == dataType || LOG_API_URL.equals(servletPath)) {
        StoreMan storeMan = new StoreMan(LocalDiskHandler.getInstance());
        StoreMan remoteStoreMan = StoreMan.getInstance(req);

        Workflow workflow = getWorkflow(servletPath);
        String timeZoneId = req.getParameter("timezoneId");
        String timeStamp = req.getParameter("ts");

        MockHttpServletRequest mockRequest = YCReceiverServlet.buildChildRequest(req);
        // For the log API, the client's timezoneId and ts are replaced by server values, and de is
        // the host/port text before its first hyphen, e.g. "node-2" gives "node".
        if (LOG_API_URL.equals(servletPath)) {
          timeZoneId = CodecUtil.base64Encode(GCAPIServlet.getTimeZoneId());
          timeStamp = BundleUploadServlet.getTimeStamp();

          String de = LCFilter.computeHostPort(request).split("-")[0];
          mockRequest.setParameter("de", de);
          mockRequest.setParameter("logName", YCrashDataType.APP_LOG.fileName());

        }

        // ts on the mock request is rewritten to the normalized UTC value only when a timezone id
        // is present.
        if (StringUtil.isValid(timeZoneId)) {
          String UTCTimestamp = TimeNormalizer.normalizeTimestamp(timeStamp, timeZoneId);
          mockRequest.setParameter("ts", UTCTimestamp);
        }

        // ou is put on the mock request before either storage directory is computed from that
        // request.
        mockRequest.setParameter("ou", M3FinServlet.getOrg(mockRequest, storeMan));

        StringBuilder storageDir = storeMan.computeStorageDir(mockRequest, workflow);
        String logFileName = YCReceiverServlet.computeLogFileName(mockRequest.getParameter(
            "logName"));

        StringBuilder remoteStorageDir = remoteStoreMan.computeStorageDir(mockRequest, workflow);
        String logFilePath = null;
        //No data type means the request came through the log API; store the file in the
        //default location
        if (dataType == null) {
          logFilePath = YCReceiverServlet.computeCrashRecordFilePath(storageDir,
              null, //no remote storage dir
              YCrashDataType.APP_LOG, storeMan.separator(), logFileName, wrappedRequest);
          // The timestamp exposed here is the raw server value, not the UTC-normalized one placed
          // on the mock request.
          wrappedRequest.setAttribute("ts", timeStamp);
          wrappedRequest.setAttribute("timezoneId", timeZoneId);

        } else {
          logFilePath = YCReceiverServlet.computeCrashRecordFilePath(storageDir,
              remoteStorageDir,
              YCrashDataType.APP_LOG, storeMan.separator(), logFileName, wrappedRequest);
        }

        //Use the actual file name and not the default one used in the filter, in case the two
        //file names are not the same.
        if (StringUtil.isValid(logFilePath)) {
          logFileName = YCReceiverServlet.computeLogFileName(new File(logFilePath).getName());
        }
        s_logger.info("LogFilePath from filter: " + logFilePath);
        s_logger.info("LogFileName from filter: " + logFileName);

        wrappedRequest.setAttribute("filePathAsIs", logFilePath);
        wrappedRequest.setAttribute("fileNameAsIs", logFileName);

        // The raw log is not uploaded to remote storage.
        wrappedRequest.setAttribute("skipRemoteUpload", "true");
      }
    } catch (Exception e) {
      // The error is logged and swallowed, so the request still proceeds, possibly without
      // filePathAsIs, fileNameAsIs or skipRemoteUpload.
      s_logger.error("Failed to build file path for app log - " + ExceptionUtil.getDetails(e));
    }

    chain.doFilter(wrappedRequest, response);
  }

  /**
   * Only /m3-receiver maps to M3; every other path, including null, gives RCA.
   */
  public static Workflow getWorkflow(String servletPath) {
    if (M3_API_URL.equals(servletPath)) {
      return Workflow.M3;
    }

    return Workflow.RCA;
  }


  public void init(FilterConfig filterConfig) throws ServletException {
    //no op
  }

  public void destroy() {
    //no op
  }

  /**
   * Attributes set through this wrapper go only to its own map and never reach the wrapped
   * request. getAttribute checks that map first and falls back to the wrapped request, so an
   * attribute stored as null reads as the underlying request's value.
   */
  private static class MutableHttpServletRequest extends HttpServletRequestWrapper {
    private final Map<String, Object> customAttributes;

    public MutableHttpServletRequest(HttpServletRequest request) {
      super(request);
      customAttributes = new HashMap<>();
    }

    @Override
    public void setAttribute(String name, Object value) {
      customAttributes.put(name, value);
    }

    @Override
    public Object getAttribute(String name) {
      Object value = customAttributes.get(name);
      if (value != null) {
        return value;
      }
      return super.getAttribute(name);
    }
  }
}
