/*
 * Base for report sections that list GC events with their user, sys and real times. process builds
 * an optional HTML table of the events, picks a danger or warning icon, and wraps the event count
 * and table in text from the subclass's getTextPrefix and getTextSuffix. It fills the <id>, <icon>
 * and <A> placeholders in that text, and <A> becomes the subclass's BusinessOppurtunity widget.
 * The result lands in two fields that are read through the getters or overwritten through the
 * setters.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.util.ExportDataFormatter;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseTimeHTMLBuilder {
    private static final Logger s_logger = LogManager.getLogger(BaseTimeHTMLBuilder.class);

    public static final int MAX_ROWS = 20;
    public static final int RAISE_ERROR = 3;
    
    private String fireDrillIcon;
    private String timeAnalysisContent;
    
    /**
     * Does nothing for a null or empty list, leaving both fields as they were. Any exception is
     * logged and not rethrown, so the fields may keep earlier values or only the icon may be
     * updated.
     */
    public void process(List<GCEvent> events, ThroughputHTMLBuilder throughputHTMLBuilder, String id, HttpServletRequest request, boolean isWebApp) {
        try {
            if (events == null || events.size() == 0) return;
            
            StringBuilder table = new StringBuilder();
            // Only web-app callers get the table; otherwise an empty builder is appended and the
            // text carries only the count.
            if(isWebApp) {
                table.append("<span id=\"" +id+"\">");

                table.append("<table id='customers' style='margin-bottom: 0px;' class='table table-bordered here table-striped'><tr><th><b>Timestamp</b></th><th><b>User Time (secs)</b></th><th><b>Sys Time (secs)</b></th><th><b>Real Time (secs)</b></th></tr>");
                for(GCEvent gcEvent: events) {
                    GCTime gcTime = gcEvent.getGcTime();
                    // Events without a GCTime get no row but still count in the total shown in the
                    // text.
                    if (gcTime == null) continue;
                    
                    String dateString = "";
                    try {
                    	// A date that cannot be formatted leaves its cell empty instead of failing
                    	// the whole section.
                    	dateString = WebJSONBuilder.buildDateString(new ExportDataFormatter(), gcEvent.getWhen(), gcEvent.isWhenAbsolute());
                    } catch (Exception e) {}
                    
                    table.append("<tr class=\"item\">")
                        .append("<td>"+ dateString +"</td>")
                        .append("<td>"+ DataFormatter.decimalFormat(gcTime.getUserTime(), 3) +"</td>")
                        .append("<td>"+ DataFormatter.decimalFormat(gcTime.getSysTime(), 3) +"</td>")
                        .append("<td>"+ DataFormatter.decimalFormat(gcTime.getRealTime(), 3) +"</td>")
                        .append("</tr>");
                }
                table.append("</table></span>");
            }
            
            // Danger needs more than RAISE_ERROR events and DANGER severity from the throughput
            // builder: four such events choose danger, while three always fall back to warning.
            // The size test comes first, so with three or fewer events the throughput builder is
            // not consulted.
            if (events.size() > RAISE_ERROR && throughputHTMLBuilder.getSeverity() == Severity.DANGER) {
                this.fireDrillIcon = HTMLGCReporter.danger();
                // The prefix gets element id long-pause-gc here, or sys-time-gc in the warning
                // branch, plus its icon image, and the event count sits between prefix and suffix.
                timeAnalysisContent = new StringBuilder(getTextPrefix().replaceAll("<id>", "id=\"long-pause-gc\"").replaceAll("<icon>", "<img src=\"assets/globally-shared/images/icon-error.svg\" title=\"Serious problem discovered\" alt=\"danger\"  style=\"height:40px; display:inline;\">"))
                        .append(events.size())
                        .append(getTextSuffix().replaceAll("<A>", getBusinessOppurtunity().widget(request)))
                        .append(table)
                        .toString();
                
            } else {
                this.fireDrillIcon = HTMLGCReporter.warning();
                timeAnalysisContent = new StringBuilder(getTextPrefix().replaceAll("<id>", "id=\"sys-time-gc\"").replaceAll("<icon>", "<img src=\"assets/globally-shared/images/icon-warning.svg\" title=\"Serious problem discovered\"  style=\"height:40px; display:inline;\">"))
                        .append(events.size())
                        .append(getTextSuffix().replaceAll("<A>", getBusinessOppurtunity().widget(request)))
                        .append(table)
                        .toString();
            }
            
            s_logger.info(getBusinessOppurtunity().logMessage());
            
        } catch (Exception e) {
            s_logger.error("Failed to compute TimeAnalysis: " + ExceptionUtil.getDetails(e));
        }
    }
    
    public abstract String getTextPrefix(); 
    
    public abstract String getTextSuffix(); 
    
    public abstract BusinessOppurtunity getBusinessOppurtunity();
    
    public String fireDrillIcon() {
        return fireDrillIcon;
    }

    public void setFireDrillIcon(String fireDrillIcon) {
        this.fireDrillIcon = fireDrillIcon;
    }

    public String toTimeAnalysisContent() {
        return timeAnalysisContent;
    }

    public void setTimeAnalysisContent(String timeAnalysisContent) {
        this.timeAnalysisContent = timeAnalysisContent;
    }
}
