/*
 * Builds a downloadable CSV that summarises one month's incidents for the requesting organisation,
 * grouped by application name. GET and POST both go to doProcess, which reads and checks the year
 * and month parameters and resolves the organisation's default OU through a StoreMan built for
 * that organisation. getIncidentsByYearMonth then finds that month's directory and collects its
 * leaf directories, and buildCrashReportURLs turns each one into an Incident. The grouped map is
 * written as a header block followed by one row per application.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.entity.Org;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.comparator.IncidentsTimestampComparator;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Year;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Exports a monthly incident summary as CSV.
 */
public class ExportSummaryServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(ExportSummaryServlet.class);
	/**
	 * Index 0 is blank so that a validated month from 1 to 12 indexes directly; month 3 gives
	 * "March".
	 */
	public static final String[] MONTHS = {"", "January", "February", "March", "April", 
		                                      "May", "June", "July", "August", "September", 
		                                      "October", "November", "December"};
	public static final String YEAR = "year";
  public static final String MONTH = "month";
	public static final String CONTENT_TYPE = "application/csv";
	public static final String CONTENT_DISPOSITION = "Content-Disposition";
	public static final String SUMMARY = "Summary by Application \n";
	public static final String APPNAME_COUNT_URL = "App Name, Count, Incident URL \n";
	public static final String HEADER_VALUE = "attachment; filename=";
	/**
	 * Fills all three columns of the App Name, Count, Incident URL header when the map is empty.
	 */
	public static final String NO_DATA_CELL = "-,-,No Incidents Found";
	
	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public ExportSummaryServlet() {
		super();
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	public void doGet(final HttpServletRequest request, final HttpServletResponse response)
			throws IOException, ServletException {
	  doProcess(request, response);
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}
	
	/**
	 * Any failure is only logged, so the client may receive an empty or partial response and no
	 * error status.
	 */
	public void doProcess(final HttpServletRequest request, final HttpServletResponse response)
			throws IOException, ServletException {
	  try {
	    Org org = CloudUtil.getOrg(request);
	    final StoreMan storeMan = new StoreMan(org);
	    
	    // A missing parameter becomes 0, which isSecureParams always rejects; a non-numeric value
	    // throws NumberFormatException, which is caught at the bottom of this method.
	    int year  = request.getParameter(YEAR)  != null ? Integer.parseInt(request.getParameter(YEAR)) : 0;
	    int month = request.getParameter(MONTH) != null ? Integer.parseInt(request.getParameter(MONTH)) : 0;
	    if(!isSecureParams(year, month)) {
	      s_logger.warn("User entered malicious code in the inputs...");
	      // Returns before any header or body is set, so the client gets an empty response.
	      return;
	    }
	    String ou = storeMan.defaultOU(org);
      YearMonth ym = new YearMonth(year, month);
      Map<String, List<Incident>> allIncidents = getIncidentsByYearMonth(storeMan, ou, ym);
      
      response.setContentType(CONTENT_TYPE);
      // For year 2023 and month 3, the attachment is named yc_2023_3_summary.csv.
      response.setHeader(CONTENT_DISPOSITION, HEADER_VALUE+"yc_"+year+"_"+month+"_summary.csv");
      OutputStream outputStream = response.getOutputStream();
  
      StringBuilder summary = new StringBuilder();
      // For year 2023 and month 3, the first line is "March'2023", followed by a blank line and
      // the two header lines.
      summary.append(MONTHS[month]+"'"+year+"\n\n").append(SUMMARY).append(APPNAME_COUNT_URL);

      if (allIncidents.size() == 0) {
        summary.append(NO_DATA_CELL);
      } else {
        // The map is a HashMap, so the order of the application rows is unspecified.
        for (Map.Entry<String, List<Incident>> entry : allIncidents.entrySet()) {
          // An empty application name is shown as "-"; an app with two incidents yields
          // "orders,2,<prefix>/u1; <prefix>/u2; ".
          summary.append((entry.getKey().equals("")? "-" : entry.getKey())+"," + entry.getValue().size() + ",");
          for (Incident incident : entry.getValue()) {
            summary.append(ShareURLUtil.urlPrefix(request) + "/" +incident.getIncidentURL()+"; ");
          }
          summary.append("\n");
        }
      }
      outputStream.write(summary.toString().getBytes());
      outputStream.flush();
      outputStream.close();
    }catch(Exception e) {
      s_logger.error("Failed to export summary: " + ExceptionUtil.getDetails(e));
    }
    
  }

	/**
	 * Returns an empty map when StoreMan has no directory for the month, which makes doProcess
	 * write the no-data row.
	 */
	public static Map<String, List<Incident>> getIncidentsByYearMonth(final StoreMan storeMan, String ou, YearMonth ym) {
		final String parentDir = storeMan.getParentDir(ou, ym, false);
		s_logger.info("Parent Directory: " + parentDir);
		if (parentDir == null)
			return new HashMap<String, List<Incident>>(1);

		final List<String> allDirectories = new ArrayList<String>();
		// Fills allDirectories in place with every leaf directory found under parentDir.
		storeMan.getLeafDirectories(parentDir, allDirectories);
		s_logger.info("Leaf directories size: " + allDirectories.size());

		return buildCrashReportURLs(storeMan, allDirectories);
		
	}

	/**
	 * Groups incidents by appName. Paths under an "hd" directory and incidents without a valid URL
	 * are skipped, and a failure on one directory is logged without stopping the others.
	 */
	public static Map<String, List<Incident>> buildCrashReportURLs(final StoreMan storeMan, final List<String> dirPaths) {
		
		Map<String, List<Incident>> result = new HashMap<String, List<Incident>>();
		// The separator comes from the storage handler, so a path matches only when "hd" begins a
		// path segment, for example ".../hd...".
		StringBuilder hd = new StringBuilder(storeMan.getStorageHandler().separator()).append("hd");
		for (String dirPath : dirPaths) {
			if (dirPath.contains(hd)) {
				continue;
			}
			try {
				final Incident incident = storeMan.transformToIncident(dirPath);
				if (!StringUtil.isValid(incident.getIncidentURL())) {
					continue;
				}
				incident.setMetaData(storeMan.readMetaData(dirPath));
				List<Incident> incidents = result.get(incident.appName());
				if (incidents == null) {
					incidents = new ArrayList<Incident>();
					result.put(incident.appName(), incidents);
				}
				incidents.add(incident);
				// Keep each application's incidents sorted by timestamp
				Collections.sort(incidents, new IncidentsTimestampComparator());
			} catch (Exception e) {
				s_logger.error("Failed to build CrashReport URL: " + dirPath + ", exception: "
						+ ExceptionUtil.getDetails(e));
			}
		}
		return result;
	}
	
	/**
	 * Accepts years from 2000 through the current calendar year and months from 1 to 12; the month
	 * bound also keeps the MONTHS lookup in range.
	 */
	private boolean isSecureParams(int year, int month) {
    int currentYear = Year.now().getValue();
    
    if(year < 2000 || year > currentYear) {
      return Boolean.FALSE;
    }
    if(month < 1 || month > 12) {
      return Boolean.FALSE;
    }
    
    return Boolean.TRUE;
	}

}
