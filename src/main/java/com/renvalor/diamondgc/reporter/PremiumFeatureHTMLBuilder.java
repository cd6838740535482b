/*
 * Chooses the heading, message and icon for a paid-subscription teaser, based on how many GC
 * problems were detected. process must run before the three accessors, which return null until
 * then. One problem gives a singular heading, and several put the count into both heading and
 * message. A null or empty list, or an exception, falls through to the optimization-recommendation
 * text with a lightbulb icon. The problem branches return early so the fallback assignments at the
 * end don't overwrite them.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PremiumFeatureHTMLBuilder {
		
	    public static final Logger s_logger = LogManager.getLogger(PremiumFeatureHTMLBuilder.class);
	    public static final String REC_BUTTON_PREFIX = "</br></br><a target='_blank'  class='btn btn-info btn-block' role='button' href='";
	    public static final String PAID_SUBSCRIBER_BUTTON = "</br></br><a target='_blank'  class='btn btn-info btn-block' role='button' href='pricing.jsp'>Select Plan</a>";
	    public static final String PROBLEM_STATEMENT = "Our Machine Learning algorithms have identified <span class='font-extrabold'>";
	    public static final String PROBLEM_STATEMENT_SUFFIX = "memory problems</span>. To see the problems and recommended solutions become our paid subscriber.";
	    public static final String OPTIMIZATION_STATEMENT = "Our Machine Learning algorithms have identified memory optimization recommendations. To see those recommendations become our paid subscriber.";
	    public static final String PROBLEM_DETECTED = "Problem detected";
	    public static final String PROBLEMS_DETECTED = "problems detected";
	    public static final String OPTIMIZATION_RECOMMENDATION = "Recommendations";
	    
		private String message;
		private String heading;
		private String icon;
		
		public String displayMessage() {
			return this.message;
		}
		
		public String heading() {
			return this.heading;
		}
		
		public String icon() {
			return this.icon;
		}
		
		public void process(List<GCProblemType> gcProblems, GCAnalysisResult result) {
			/** Process premium feature */
	        try {
	        	if(gcProblems != null) {
		        	// For a single problem the message carries no number: "...identified memory
		        	// problems...". For 3 problems the heading is "3 problems detected" and the
		        	// message reads "...identified 3 memory problems...".
		        	if(gcProblems.size() == 1) {
		        		heading = PROBLEM_DETECTED;
		        		message = PROBLEM_STATEMENT + PROBLEM_STATEMENT_SUFFIX;
		        		icon = "<i class=\"fa fa-frown-o fa-5x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";
		        		return;
		        	} else if(gcProblems.size() > 1) {
		        		heading = gcProblems.size()+" "+PROBLEMS_DETECTED;
		        		message = PROBLEM_STATEMENT + gcProblems.size() +" "+ PROBLEM_STATEMENT_SUFFIX;
		        		icon = "<i class=\"fa fa-frown-o fa-5x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";
		        		return;
		        	}
	        	}
	        	
	        	
			 } catch (Exception e) {
				 s_logger.error("Failed to compute displayMessage: " + ExceptionUtil.getDetails(e));
			 }
			 // Reached for a null list, an empty list or an exception; the catch block does not
			 // return, so the fallback still runs.
			 heading = OPTIMIZATION_RECOMMENDATION;
		     message = OPTIMIZATION_STATEMENT;
		     icon = "<i class=\"fa fa-lightbulb-o fa-5x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";
		}
}
