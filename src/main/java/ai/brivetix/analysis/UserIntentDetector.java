package ai.brivetix.analysis;

import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Detects user intent for report analysis requests
 * 
 */
public class UserIntentDetector {
    private static final Logger logger = LogManager.getLogger(UserIntentDetector.class);
    
    /**
     * Phrase matching util
     * @return true if message contains the phrase.
     */
    private static boolean wordOrPhrasePresent(String message, String phrase) {
        // Both branches match only on word boundaries: check does not match checking, but it does
        // match check-in.
        if (phrase.contains(" ")) {
            String regex = "\\b" + Pattern.quote(phrase) + "\\b";
            return Pattern.compile(regex).matcher(message).find();
        } else {
            // single token: match exact token (word boundary)
            String regex = "\\b" + Pattern.quote(phrase) + "\\b";
            return Pattern.compile(regex).matcher(message).find();
        }
    }
    
    private static boolean anyPresent(String message, String... phrases) {
        // Lower-cases again so callers may pass raw text. The phrases must already be lower case,
        // because the regex is case-sensitive.
        String userMessage = message.toLowerCase();
        for (String p : phrases) {
            if (wordOrPhrasePresent(userMessage, p)) 
                return true;
        }
        return false;
    }


    /**
     * Enumeration of different intent types for report analysis
     */
    public enum ReportIntent {
        REPORT_ANALYSIS("report_analysis"),
        REPORT_EXPLANATION("report_explanation"),
        REPORT_RECOMMENDATIONS("report_recommendations"),
        REPORT_SUMMARY("report_summary"),
        PROBLEM_DIAGNOSIS("problem_diagnosis"),
        GENERAL_QUESTION("general_question"),
        NO_REPORT_INTENT("no_report_intent");
        
        private final String value;
        
        ReportIntent(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
    }
    
    /**
     * Detects the user intent from a chat message
     * 
     * @param userMessage the user's chat message
     * @return the detected report-related intent
     */
    public ReportIntent detectReportIntent(String userMessage) {
        // Null or blank input returns NO_REPORT_INTENT.
        if (userMessage == null || userMessage.trim().isEmpty()) {
            return ReportIntent.NO_REPORT_INTENT;
        }
        
        // The checks run in a fixed order and the first hit wins. For example, explain the
        // analysis gives REPORT_ANALYSIS because analysis is tested first.
        String message = userMessage.toLowerCase();
        
        // Check for specific report analysis requests
        if (isReportAnalysisRequest(message)) {
            return ReportIntent.REPORT_ANALYSIS;
        }
        
        if (isReportExplanationRequest(message)) {
            return ReportIntent.REPORT_EXPLANATION;
        }
        
        if (isReportRecommendationsRequest(message)) {
            return ReportIntent.REPORT_RECOMMENDATIONS;
        }
        
        if (isReportSummaryRequest(message)) {
            return ReportIntent.REPORT_SUMMARY;
        }
        
        if (isProblemDiagnosisRequest(message)) {
            return ReportIntent.PROBLEM_DIAGNOSIS;
        }
        
        // Check for general questions that might be related to reports
        if (isGeneralReportQuestion(message)) {
            return ReportIntent.GENERAL_QUESTION;
        }
        
        return ReportIntent.NO_REPORT_INTENT;
    }
    
    /**
     * Checks if the message is asking for report analysis
     */
    private boolean isReportAnalysisRequest(String message) {
        return anyPresent(message, "analyze", "analyse", "analysis", "review", "examine", "investigate",
                "look at",
                "check", "assess", "evaluate", "study");
    }
    
    /**
     * Checks if the message is asking for report explanation
     */
    private boolean isReportExplanationRequest(String message) {
      return anyPresent(message, "explain", "what does this mean", "what's happening", "what is happening",
          "help me understand", "clarify", "interpret", "break down", "describe");
    }
    
    /**
     * Checks if the message is asking for report recommendations
     */
    private boolean isReportRecommendationsRequest(String message) {
      return anyPresent(message, "recommendations", "suggestions", "advice", "what should i do", "how to fix",
          "solutions", "improvements", "optimization", "tuning", "best practices");
    }
    
    /**
     * Checks if the message is asking for report summary
     */
    private boolean isReportSummaryRequest(String message) {
      return anyPresent(message, "summarize", "summary", "overview", "brief", "key points", "main issues",
          "tl;dr", "executive summary", "highlights", "gist");
    }
    
    /**
     * Checks if the message is asking for problem diagnosis
     */
    private boolean isProblemDiagnosisRequest(String message) {
      // Reached only when none of the earlier groups matched, so explain the crash gives
      // REPORT_EXPLANATION.
      return anyPresent(message, "problem", "issue", "error", "bug", "failure", "crash", "hang", "slow",
           "performance", "bottleneck", "deadlock", "memory leak", "cpu usage",
           "what's wrong", "why is this happening", "troubleshoot");
    }
    
    /**
     * Checks if the message is a general question that might be related to reports
     */
    private boolean isGeneralReportQuestion(String message) {
        // Check for question marks or question words combined with report-related terms
        boolean hasReportTerm = anyPresent(message, "report", "gc", "garbage collection", "thread", "dump", "log", 
                "analysis", "result");
        // contains() tests substrings, not words, so what, how and why also match inside words
        // like somewhat or show. A ? anywhere also counts, but only together with a report term.
        return hasReportTerm 
                && (message.contains("?") || message.contains("what") || message.contains("how") || message.contains("why"));
    }
}
