package ai.brivetix.analysis;

import com.renvalor.util.ExceptionUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Service for analyzing user intent to determine the appropriate response structure.
 * This service helps select the most suitable prompt template based on the user's
 * query, context, and the type of information they're seeking.
 * 
 * Uses rule-based heuristics for intent analysis (no LLM API calls).
 */
public class IntentAnalysisService {
    
    private static final Logger logger = LogManager.getLogger(IntentAnalysisService.class);

    /**
     * Analyzes the user's intent to determine the best response format.
     * 
     * @param userQuery the user's question or request
     * @param context the available diagnostic data context
     * @param uploadedFiles list of uploaded file types
     * @param hasDiagnosticFiles whether diagnostic files are available
     * @return IntentAnalysisResult containing the detected intent and suggested format
     */
    public static IntentAnalysisResult analyzeIntent(
            String userQuery, 
            List<String> context, 
            List<String> uploadedFiles, 
            boolean hasDiagnosticFiles) {
        
        // All exceptions are caught, so callers always get a result. A null userQuery throws
        // inside the rule matching and ends as the default EDUCATIONAL intent at confidence 0.5.
        try {
            // Build context summary for analysis
            String contextSummary = buildContextSummary(context, uploadedFiles);
            
            // Use rule-based heuristics for intent analysis (no LLM API calls)
            return analyzeIntentWithRules(userQuery, contextSummary, uploadedFiles, hasDiagnosticFiles);
            
        } catch (Exception e) {
            logger.error("Intent analysis failed, using default - " + ExceptionUtil.getDetails(e));
            return getDefaultIntent();
        }
    }
    
    /**
     * Builds a context summary for intent analysis.
     */
    private static String buildContextSummary(List<String> context, List<String> uploadedFiles) {
        // Context entries contribute only their count. For files ["gc.log","td.txt"] and three
        // context entries, the result is "Uploaded files: gc.log, td.txt\nAvailable context: 3
        // sections\n". When both lists are null or empty, the result is "".
        StringBuilder summary = new StringBuilder();
        
        if (uploadedFiles != null && !uploadedFiles.isEmpty()) {
            summary.append("Uploaded files: ");
            summary.append(String.join(", ", uploadedFiles));
            summary.append("\n");
        }
        
        if (context != null && !context.isEmpty()) {
            summary.append("Available context: ");
            summary.append(context.size()).append(" sections");
            summary.append("\n");
        }
        
        return summary.toString();
    }
    
    /**
     * Builds the prompt for intent analysis.
     */
    private static String buildIntentAnalysisPrompt(String userQuery, String contextSummary) {
        StringBuilder prompt = new StringBuilder();
        
        prompt.append("Analyze the following user query and context to determine the appropriate response structure:\n\n");
        
        prompt.append("User Query: ").append(userQuery).append("\n\n");
        
        prompt.append("Context: ").append(contextSummary).append("\n\n");
        
        prompt.append("Determine the user's intent and suggest the best response format:\n");
        // These five names match the intent strings produced by analyzeIntentWithRules.
        prompt.append("1. TROUBLESHOOTING - User needs help fixing/debugging an issue\n");
        prompt.append("2. EDUCATIONAL - User wants to learn/understand concepts\n");
        prompt.append("3. ANALYSIS - User wants analysis of provided data\n");
        prompt.append("4. COMPARISON - User wants to compare options\n");
        prompt.append("5. IMPLEMENTATION - User wants specific implementation guidance\n\n");
        
        prompt.append("Consider:\n");
        prompt.append("- Presence of error messages, logs, or diagnostic data\n");
        prompt.append("- Question type (what/how/why vs fix/debug/analyze)\n");
        prompt.append("- Context complexity and specificity\n");
        prompt.append("- User's apparent expertise level\n");
        
        return prompt.toString();
    }
    
    /**
     * Analyzes intent using rule-based heuristics (no LLM API calls).
     * This method uses robust pattern matching, fuzzy matching, and contextual analysis
     * to determine user intent without requiring external API calls.
     */
    private static IntentAnalysisResult analyzeIntentWithRules(String userQuery, String contextSummary, List<String> uploadedFiles, boolean hasDiagnosticFiles) {
        // userQuery must be non-null; otherwise this throws a NullPointerException, which
        // analyzeIntent turns into the default intent.
        String lowerQuery = userQuery.toLowerCase();
        
        // Use RobustIntentMatcher for comprehensive intent analysis
        RobustIntentMatcher.MatchResult matchResult = RobustIntentMatcher.classify(
            userQuery, hasDiagnosticFiles, uploadedFiles != null && !uploadedFiles.isEmpty());
        
        // Map RobustIntentMatcher results to our intent format
        String intent;
        String responseFormat;
        double confidence = matchResult.getConfidence();
        String reasoning = matchResult.getReasoning();
        
        // A null category makes the switch throw, and the caller turns that into the default
        // intent. EXPLANATION, SUMMARY and any unlisted category all map to
        // EDUCATIONAL/explanatory, so callers cannot tell them apart. Confidence and reasoning
        // pass through from the matcher unchanged.
        switch (matchResult.getCategory()) {
            case TROUBLESHOOTING:
                intent = "TROUBLESHOOTING";
                responseFormat = "structured_troubleshooting";
                break;
            case EXPLANATION:
                intent = "EDUCATIONAL";
                responseFormat = "explanatory";
                break;
            case ANALYSIS:
                intent = "ANALYSIS";
                responseFormat = "analytical";
                break;
            case COMPARISON:
                intent = "COMPARISON";
                responseFormat = "comparative";
                break;
            case IMPLEMENTATION:
                intent = "IMPLEMENTATION";
                responseFormat = "step_by_step";
                break;
            case SUMMARY:
                intent = "EDUCATIONAL"; // Summaries are treated as educational
                responseFormat = "explanatory";
                break;
            default:
                intent = "EDUCATIONAL"; // Default fallback
                responseFormat = "explanatory";
                break;
        }
        
        return new IntentAnalysisResult(intent, responseFormat, confidence, reasoning);
    }
    
    
    /**
     * Gets default intent when analysis fails.
     */
    private static IntentAnalysisResult getDefaultIntent() {
        // 0.5 sits below the 0.7 threshold, so a fallback result never reports high confidence.
        return new IntentAnalysisResult("EDUCATIONAL", "explanatory", 0.5, "Default fallback");
    }
    
    /**
     * Result class for intent analysis.
     */
    public static class IntentAnalysisResult {
        private final String intent;
        private final String responseFormat;
        private final double confidence;
        private final String reasoning;
        
        public IntentAnalysisResult(String intent, String responseFormat, double confidence, String reasoning) {
            this.intent = intent;
            this.responseFormat = responseFormat;
            this.confidence = confidence;
            this.reasoning = reasoning;
        }
        
        public String getIntent() {
            return intent;
        }
        
        public String getResponseFormat() {
            return responseFormat;
        }
        
        public double getConfidence() {
            return confidence;
        }
        
        public String getReasoning() {
            return reasoning;
        }
        
        /**
         * Checks if the intent analysis is confident enough to use.
         */
        public boolean isHighConfidence() {
            // The threshold is inclusive: exactly 0.7 counts as high.
            return confidence >= 0.7;
        }
        
        /**
         * Checks if this is a troubleshooting intent.
         */
        public boolean isTroubleshooting() {
            // This is an exact string comparison, so it depends on the literal intent names set in
            // analyzeIntentWithRules.
            return "TROUBLESHOOTING".equals(intent);
        }
        
        /**
         * Checks if this is an educational intent.
         */
        public boolean isEducational() {
            return "EDUCATIONAL".equals(intent);
        }
    }
}
