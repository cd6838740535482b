/*
 * Answers a request for monthly analysis counts with a JSON summary whose fields include HTML
 * table rows and a progress bar. doProcess turns the duration parameter into a month range, reads
 * one IncidentTracker per month into a map, and loads the current month's calendar incidents.
 * buildTableRows renders that map and also fills the shared IC counter from LLCFilter, which the
 * progress bar and flash flag then read. getKey supplies the month label used as the map key, and
 * oldCode is a single-month variant that reads year and month parameters.
 */
package com.renvalor.ycrash.api;

import com.renvalor.entity.Org;
import com.renvalor.framework.servlet.LLCFilter;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.orchestrator.DashboardCalendarBuilder;
import com.renvalor.ycrash.orchestrator.delete.DeleteIncidentMan;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.ui.DashboardCalendarServlet;
import com.renvalor.ycrash.util.IncidentTracker;

import java.io.IOException;
import java.time.LocalDate;
import java.time.Period;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class YCAnalysisCountServlet extends HttpServlet {
	

	private static final Logger s_logger = LogManager.getLogger(YCAnalysisCountServlet.class);
	
	public static final String DURATION = "duration";
	
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	doProcess(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	doProcess(request, response);
    }

    /**
     * Any failure, such as a missing or non-numeric duration parameter, is caught and logged, and
     * nothing is written to the response.
     */
    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
	
		try {
			final int duration = Integer.parseInt(request.getParameter(DURATION));
			
			final LocalDate endDate   = LocalDate.now();
			// A duration of 0 starts at the date DeleteIncidentMan reports for the org; any other
			// value counts back that many months from today.
			final LocalDate startDate = duration == 0 
					? DeleteIncidentMan.startDate(CloudUtil.getOrg(request), StoreMan.getInstance(request))
					: endDate.minusMonths(duration);
			
			final Period period = Period.between(startDate, endDate);	
			// Only whole years and months count and leftover days are dropped, so duration 3 gives
			// 3 and the loop below covers four months, ending with the current one.
			final int monthsDifference = period.getYears()*12 + period.getMonths();
			// TreeMap orders rows by the label String, so "Apr" sorts before "Jan" within a year.
			final Map<String, IncidentTracker> analysisCount = new TreeMap<>();
			// Starts at -1 and keeps that value unless buildTableRows fills it through LLCFilter.
			final AtomicInteger IC = new AtomicInteger(-1);
			
			IncidentTracker it;
			
			LocalDate start = startDate;
						
			// Runs monthsDifference + 1 times, so when startDate is not after today the current
			// month's key is always present for the lookup further down.
			for (int interval = 0; interval <= monthsDifference; interval++) {
				analysisCount
				.put(YCAnalysisCountServlet.getKey(start), IncidentTracker.getIC(request, DashboardCalendarServlet.buildITPath(StoreMan.getInstance(request), new YearMonth(start.getYear(), start.getMonthValue()), request)));
				
				start = start.plusMonths(1);
			}
			
			// Covers only the current year and month; the size of the flattened list becomes
			// totalIncidents.
			final Map<String, List<Incident>> map = DashboardCalendarBuilder.process(CloudUtil.getOrg(request), null, new YearMonth(endDate.getYear(), endDate.getMonthValue()), "", "calendar");
			final List<Incident> allIncidents = DashboardCalendarServlet.getAllIncidents(map);
			
			// Built with the same getKey format as the loop, so it finds the current month's
			// tracker.
			it = analysisCount.get(YCAnalysisCountServlet.getKey(endDate));
			
			final JSONObject json = new JSONObject();
						
			json.put("status", true);
			
			// Must be evaluated before the reads of IC below, because buildTableRows is what sets
			// IC.
			json.put("tableRows", this.buildTableRows(request, analysisCount, IC));
			json.put("jvmCount", it.getJC());
			json.put("sysCount", it.getDC());
			json.put("IC", it.getIC());
			json.put("totalIC", IC.get());
			json.put("totalIncidents", allIncidents.size());
			json.put("progressBar", buildProgressBar(it.getIC(), IC.get()));
			// When IC stays -1 the flag is false; otherwise it is true once the current month's
			// count reaches IC.
			json.put("showFlashMsg", IC.get() != -1 ? it.getIC() >= IC.get() : false);//Show a flash msg if customer reaches or exceeds licensed IC

			
			response.setContentType("application/json");
			response.getWriter().write(json.toString());

			
           
            
		} catch (Exception e) {
			s_logger.error("Failed to get the analysis count: " + ExceptionUtil.getDetails(e));
		}
    }
    
    /**
     * Width is ic as a percentage of purchasedIC, for example 30 of 120 gives 25.0%. It is capped
     * at 100 when usage is over the limit or purchasedIC is negative, and a negative limit also
     * replaces the tooltip count with the unlimited text.
     */
    public String buildProgressBar(int ic, int purchasedIC) {
    	final StringBuilder builder = new StringBuilder();
    	
    	final double usagePercentage = ((double) ic / purchasedIC) * 100;
    	
    	
    	builder
    	.append("<div class=\"team1\" style=\"width: " + ((usagePercentage > 100 || purchasedIC < 0 ) ? 100 : usagePercentage) +"%\">")
    	.append("<span class=\"tooltip_new\">")
    	.append("<p>&nbsp;</p>")
    	.append("<span class=\"tooltiptext\">").append(purchasedIC < 0 ? "Unlimited analysis available" : ic).append("</span>")
    	.append("</span>")
    	.append("</div>");		
    	
    			
          
    	return builder.toString();
    }
    
    /**
     * Emits one row per month with seven cells, and the last cell shows -1 in IC as "Unlimited".
     */
    public String buildTableRows(HttpServletRequest request, Map<String, IncidentTracker> analysisCount, AtomicInteger IC) {
    	final StringBuilder tableRows = new StringBuilder();
    	
    	if (!analysisCount.isEmpty()) {
    		final AtomicInteger AC = new AtomicInteger(-1);
        	// Fills IC here and passes the same AtomicInteger on to doProcess, which reads it
        	// afterwards.
        	LLCFilter.findICAndAC(request, IC, AC);
        	
        	for (Map.Entry<String, IncidentTracker> ac:  analysisCount.entrySet()) {
        		final IncidentTracker incTracker = ac.getValue();
        		
        		tableRows.append("<tr>")
                .append("<td>").append(ac.getKey()).append("</td>")
                .append("<td>").append(incTracker.getGC()).append("</td>")
                .append("<td>").append(incTracker.getTD()).append("</td>")
                .append("<td>").append(incTracker.getHD()).append("</td>")
                .append("<td>").append(incTracker.getAL()).append("</td>")
                .append("<td>").append(incTracker.getJC()).append("</td>")
                .append("<td>").append("Used: " + incTracker.getIC() + " Total: " + (IC.get() == -1 ? "Unlimited" : IC.get())).append("</td>");
        	}
                
		} else {
			tableRows.append("<tr>")
			.append("<td colspan='7'")
			.append("No analysis are taken place during the selected duration")
			.append("<td>")
			.append("</tr>");
		}
    	
    	return tableRows.toString();
    }
    
    /**
     * Month value 3 maps to index 2, which is "Mar", followed by a space and the year. Any
     * exception, such as a null date, is swallowed and yields an empty string.
     */
    public static String getKey(LocalDate date){
		final StringBuilder builder = new StringBuilder();
		try {
			final String months[] = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
			builder.append(months[date.getMonthValue() -1]).append(" ").append(date.getYear());	
		} catch (Exception e) {}
		
		return builder.toString();
    }
    
    
    public static void oldCode(HttpServletRequest request) {
		//Year and month default to 0 when not given
		int year  = StringUtil.isValid(request.getParameter("year")) ? Integer.parseInt(request.getParameter("year")): 0;
		int month = StringUtil.isValid(request.getParameter("month"))? Integer.parseInt(request.getParameter("month")): 0;
		
		
		final YearMonth ym          = new YearMonth(year, month);
		final Org org               = CloudUtil.getOrg(request);
		final Map<String, List<Incident>> map 		= DashboardCalendarBuilder.process(org, null, ym, "", "calendar");
		final List<Incident> allIncidents 			= DashboardCalendarServlet.getAllIncidents(map);
		final IncidentTracker incTracker            = IncidentTracker.getIC(request, DashboardCalendarServlet.buildITPath(StoreMan.getInstance(request), ym, request));
		
		final JSONObject json = new JSONObject();
		// With no incidents in the month, only status false and a message are set.
		if (allIncidents.size() == 0) {
			json.put("status", false);
			json.put("message", "No analysis are taken place during the selected year and month");
		} else {
			json.put("status", true);
			json.put("totalIncidents", allIncidents.size());
			/** Add analysis count for each value*/
			json.put("JAC", incTracker.getJC());
			json.put("GC",  incTracker.getGC());
			json.put("TD",  incTracker.getTD());
			json.put("HD",  incTracker.getHD());
			json.put("AL",  incTracker.getAL());
			// SAC is the tracker's IC minus its JC.
			json.put("SAC", incTracker.getIC() - incTracker.getJC());
			
			
			
		}
		
	}
}
