/*
 * Serves a previously generated heap report to the client. It decodes a base64 path parameter,
 * loads the report JSON either by archiving it from S3 storage or from the local upload directory,
 * and parses it into a WebResponse. If the JSON cannot be read, or its timestamp has expired,
 * reprocessHeapDump finds the raw heap dump and hands it to HDProcessServlet through the
 * "filePaths" session attribute. Otherwise the parsed report and an HDMetaData holding the related
 * file paths are put in the session, and the report JSP name is written as the response body.
 */
package com.renvalor.heaphero.ui;

import com.google.gson.Gson;
import com.renvalor.diamondgc.ui.DiamondGCS3ProcessServlet;
import com.renvalor.diamondgc.ui.MyGCReportServlet;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.framework.servlet.CrossOverServlet;
import com.renvalor.framework.servlet.UsageStatsLogger;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.util.WebResponseUtil;
import com.renvalor.util.App;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StorageWriter;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.UserErrorUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class checks for the availability of the HD Report. If it is available, then it will
 * reprocess the report, if its timestamp has expired. If it cannot be read,
 * then it will reprocess the heap dump.
 *
 *
 */
@SuppressWarnings("serial")
public class MyHDReportServlet extends CrossOverServlet {
  private static final Logger s_logger =
      LogManager.getLogger(MyHDReportServlet.class);
  /**
   * Key stored in TContext so that later processing on this thread can tell the heap dump is being
   * reprocessed.
   */
  public static final String IS_HEAP_DUMP_PROCESSED_AGAIN = "isHeapDumpReprocessedAgain";
  
  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    doProcess(request, response);    
  }
  
  public void doPost(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    doProcess(request, response);
  }
  
  public void doProcess(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    File file = null;
    HDMetaData metaData = new HDMetaData();
    try {
      // Passing TRUE creates a session if none exists, so the attributes set below always have a
      // session to go into.
      HttpSession session = request.getSession(Boolean.TRUE);
      ThreadUtil.clearSession(session, request);
      HDUploadServlet.clearSession(session);
      // Falls back to a request attribute of the same name when the parameter is absent; either
      // way the value is base64-decoded before use.
      String path = request.getParameter("p");
      if (path == null) {
        path = (String) request.getAttribute("p");
      }
      path = CodecUtil.base64Decode(path);
      
      if (StorageUtil.isS3FilePath(path)) {
        s_logger.info("S3 FilePath: " + path);
        DiamondGCS3ProcessServlet.extractS3OriginalFileName(path);
        String bucket = S3FormBuilder.getBucketName(App.HEAP_HERO,CloudUtil.getOrg(request));
        StorageWriter storageWriter = StorageUtil.getWriter();
        // The archived file may be null, which is why the local JSON path is set only
        // conditionally; a null file later fails in the read block and leads to reprocessing.
        file = storageWriter.archiveStorageFile(path, bucket);
        metaData.setS3JSONFilePath(path);
        // build the S3 ref file path from the JSON file path
        String storageFilePath = MyHDReportServlet.buildS3FilePath(path);
        metaData.setS3FilePath(storageFilePath);
        metaData.setS3EclipseFilePath(storageFilePath+"_eclipse.zip");
        if (file != null) {
          metaData.setLocalJSONFilePath(file.getAbsolutePath());
        }
      } else {
        file = new File(path);
        metaData.setLocalJSONFilePath(path);
        // For example, "/uploads/a/report.json" gives the raw path "/uploads/a/report" and the
        // eclipse path "/uploads/a/report_eclipse.zip".
        String rawFile = MyHDReportServlet.buildLocalFilePath(path);
        metaData.setLocalFilePath(rawFile);
        metaData.setLocalEclipseFilePath(rawFile+"_eclipse.zip");
        // Rejects paths outside the upload directory as well as missing files; the error page is
        // routed first, then the exception reaches the IllegalArgumentException handler below.
        if (!file.exists() || !MyGCReportServlet.isUnderUploadDir(path)) {
          s_logger.info("Unable to find the file: " + file.getAbsolutePath());
          UserErrorUtil.routeToErrorPage(
              "Unable to find Report file. Is this file deleted? - " + path, request, response, App.HEAP_HERO);
          throw new IllegalArgumentException("Unable to find Report file. Is this file deleted?");
        }
      }      
      WebResponse webResponse = null;
      try {
        String json = FileUtil.readFileContentsAsSingleString(file.getAbsolutePath());
        webResponse = new Gson().fromJson(json, WebResponse.class);
      } catch (Exception e) {
        reprocessHeapDump(path, request, response);
        return;
      }
      if (WebResponseUtil.timestampExpired(webResponse)) {
        // If reprocessing returns false (the S3 archive gave no file), control falls through and
        // the expired report is still served.
        if (reprocessHeapDump(path, request, response)) {
          return;
        }
      }
      session.setAttribute("hdJsonResponse", webResponse);
      session.setAttribute("hdMetaData", metaData);
      // The JSP name is written as the body instead of a redirect, so the caller is expected to
      // navigate to it.
      response.getWriter().write("./heap-report2_0.jsp");
    } catch (IllegalArgumentException e) {
        // Records the failure and rethrows to the container; the Throwable handler below does not
        // catch this rethrow.
        UsageStatsLogger.logFileProcessingFailed((file != null)? file.getAbsolutePath(): "");
        throw e;
    } catch (Throwable e) {
      // Storage read failures get a dedicated upload-failure message, while any other error is
      // logged with details and given a generic message.
      if (e.getMessage() != null && e.getMessage().contains("Failed to read from the storage!")) {
        UserErrorUtil.setErrorMsgInSession("Failed to upload your file. It's caused because of one of the following reasons:"
            + "<br/><ol><li> Your corporate firewall/network connectivity issue preventing you"
            + " to upload files.</li><li> You are using old version of the browser. Try a different"
            + " browser or newer version</li><li> File size is very large.</li></ol><br/>We recommend you to purchase <a href=\"heap-pricing.jsp\"><u>'Enterprise Edition'</u></a>"
            + " to enjoy 10x faster, secure, unlimited report archival and unlimited file size uploads", request);
      } else {
        s_logger.error("Sorry, Failed to handle your request - " + ExceptionUtil.getDetails(e));
        UserErrorUtil.setErrorMsgInSession("Sorry, Failed to handle your request", request);
      }
      response.getWriter().write("./heap-error.jsp");
    }
  }
  
  /**
   * Sets the reprocess flag before any lookup and derives the heap dump path from the JSON path.
   * It returns false only when the S3 archive yields no file. A missing local file routes to the
   * error page and throws. Otherwise it places a single-element path list in the session and lets
   * a new HDProcessServlet write the response.
   */
  public boolean reprocessHeapDump(String jsonFilePath,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    TContext.getTContext().put(IS_HEAP_DUMP_PROCESSED_AGAIN, Boolean.TRUE);
    String heapDumpFilePath = WebResponseUtil.getHeapDumpFilePath(jsonFilePath);
    File file = null;
    if (StorageUtil.isS3FilePath(heapDumpFilePath)) {
      s_logger.info("S3 heap file path: " + heapDumpFilePath);
      StorageWriter storageWriter = StorageUtil.getWriter();
      String bucket = S3FormBuilder.getBucketName(App.HEAP_HERO,CloudUtil.getOrg(request));
      file = storageWriter.archiveStorageFile(heapDumpFilePath, bucket);
    } else {
      file = new File(heapDumpFilePath);
      if (!file.exists()) {
        UserErrorUtil.routeToErrorPage("Unable to find Report file. Is this file deleted? - "
            + file.getAbsolutePath(), request, response, App.HEAP_HERO);
        throw new IllegalArgumentException("Unable to find Report file. Is this file deleted?");
      }
    }
    if (file == null) {
      return Boolean.FALSE;
    }
    List<String> paths = new ArrayList<>();
    paths.add(file.getAbsolutePath());
    request.getSession().setAttribute("filePaths", paths);
    new HDProcessServlet().doProcess(request, response);
    return Boolean.TRUE;
  }
  /**
   * Strips the last extension from a local path whose extension contains ".json".
   * Returns an empty string for an invalid path.
   */
  public static String buildLocalFilePath(String filePath) {  
    if(StringUtil.isValid(filePath)) { 
     int index=filePath.lastIndexOf(".");
     // An index of 0 (a path such as ".json") skips stripping and returns the path unchanged.
     if(index > 0){
       // Takes the text from the last dot to the end, so "report.jsonx" also matches, because
       // ".jsonx" contains ".json".
       String lastTxt=filePath.substring(filePath.lastIndexOf('.') + 0).trim();
       if(lastTxt.contains(".json")) {
         // Splits on every dot and rejoins all but the last piece; "/tmp/a.b.json" becomes
         // "/tmp/a.b." and the trailing dot is then cut, giving "/tmp/a.b".
         String[] pathArr= filePath.split("[.]");
         StringBuilder sb=new StringBuilder();
         for(int i = 0; i< pathArr.length-1; i++) {
           sb.append(pathArr[i]+".");
         }
         return sb.toString().substring(0, sb.toString().length()-1);
       }
      }
     return filePath; 
    }
    return "";
  } 
  /**
   * Removes ".json" from the storage path. Returns null for an invalid path.
   */
  public static String buildS3FilePath(String jsonFilePath) {
    if(!StringUtil.isValid(jsonFilePath)) {
      return null;
    }
    // Removes every occurrence, not only the suffix: "bucket/x.json" becomes "bucket/x", and
    // "x.json.json" becomes "x".
    return jsonFilePath.replace(".json", "");
  }
}
