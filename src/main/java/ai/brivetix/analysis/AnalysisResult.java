/*
 * Holds the outcome of analyzing one log file as an immutable value, created only through static
 * factories. A success result carries a summary, details, recommendations, a severity and the raw
 * JSON response. An error or unknown result instead carries an error message, plus a response id
 * and a Fault when the error path supplies them. The success flag tells which of the two field
 * sets is filled, and the other set is null. toLLMContext turns either kind into a sectioned
 * plain-text block for an LLM prompt, and toString gives a short form for logs.
 */
package ai.brivetix.analysis;

import com.google.gson.JsonElement;

/**
 * Represents the result of analyzing a log file.
 * This class encapsulates the analysis results from different types of diagnostic tools.
 */
public class AnalysisResult {
    
    private final LogFileType logType;
    private final String fileName;
    /**
     * Fixed by which constructor ran: true only for results built by success().
     */
    private final boolean success;
    private final String summary;
    private final String details;
    private final String recommendations;
    private final String severity;
    private final String errorMessage;
    /**
     * Filled only on the error path; always null on a success result.
     */
    private final String responseId;
    private final Fault fault;
    /**
     * Kept only for successful results; null whenever success is false.
     */
    private final JsonElement rawResponse;
    
    /**
     * Private constructor for successful analysis results.
     */
    private AnalysisResult(LogFileType logType, String fileName, String summary, 
                          String details, String recommendations, String severity, 
                          JsonElement rawResponse) {
        this.logType = logType;
        this.fileName = fileName;
        // No checks are made on the arguments, so any text field may still be null or blank;
        // toLLMContext copes with that.
        this.success = true;
        this.summary = summary;
        this.details = details;
        this.recommendations = recommendations;
        this.severity = severity;
        this.errorMessage = null;
        this.responseId = null;
        this.fault = null;
        this.rawResponse = rawResponse;
    }
    
    /**
     * Private constructor for error results.
     */
    private AnalysisResult(LogFileType logType, String fileName, String errorMessage, 
                          String responseId, Fault fault) {
        // Both unknown() and error() end here, so a result for an unrecognized file also reports
        // isSuccess() as false.
        this.logType = logType;
        this.fileName = fileName;
        this.success = false;
        this.summary = null;
        this.details = null;
        this.recommendations = null;
        this.severity = null;
        this.errorMessage = errorMessage;
        this.responseId = responseId;
        this.fault = fault;
        this.rawResponse = null;
    }
    
    /**
     * Creates a successful analysis result.
     */
    public static AnalysisResult success(LogFileType logType, String fileName, String summary, 
                                       String details, String recommendations, String severity, 
                                       JsonElement rawResponse) {
        return new AnalysisResult(logType, fileName, summary, details, recommendations, severity, rawResponse);
    }
    
    /**
     * Creates an error analysis result.
     */
    public static AnalysisResult error(LogFileType logType, String fileName, String errorMessage, 
                                     String responseId, Fault fault) {
        return new AnalysisResult(logType, fileName, errorMessage, responseId, fault);
    }
    
    /**
     * Creates an analysis result for unknown file types.
     */
    public static AnalysisResult unknown(String fileName, String message) {
        // The message goes into errorMessage, so toLLMContext renders it under the ANALYSIS FAILED
        // header.
        return new AnalysisResult(LogFileType.UNKNOWN, fileName, message, null, null);
    }
    
    // Getters
    public LogFileType getLogType() { return logType; }
    public String getFileName() { return fileName; }
    public boolean isSuccess() { return success; }
    public String getSummary() { return summary; }
    public String getDetails() { return details; }
    public String getRecommendations() { return recommendations; }
    public String getSeverity() { return severity; }
    public String getErrorMessage() { return errorMessage; }
    public String getResponseId() { return responseId; }
    public Fault getFault() { return fault; }
    public JsonElement getRawResponse() { return rawResponse; }
    
    /**
     * Gets the context string for LLM processing.
     */
    public String toLLMContext() {
        // String concatenation prints a null errorMessage as the text "null" rather than throwing.
        if (!success) {
            return "=== ANALYSIS FAILED ===\n" +
                   "File: " + fileName + "\n" +
                   "Error: " + errorMessage + "\n";
        }
        
        StringBuilder context = new StringBuilder();
        // logType must be non-null on a success result, because getDisplayName is called on it
        // here.
        context.append("=== ").append(logType.getDisplayName()).append(" ANALYSIS RESULTS ===\n");
        context.append("File: ").append(fileName).append("\n\n");
        
        // A section is written only when its text is non-null and not just whitespace; for
        // example, with only summary "Heap full" set, the output is the header, the File line, a
        // blank line, then "=== SUMMARY ===", "Heap full" and a blank line.
        if (summary != null && !summary.trim().isEmpty()) {
            context.append("=== SUMMARY ===\n").append(summary).append("\n\n");
        }
        
        // Recommendations are placed before details, an order that differs from the order of the
        // fields.
        if (recommendations != null && !recommendations.trim().isEmpty()) {
            context.append("=== RECOMMENDATIONS ===\n").append(recommendations).append("\n\n");
        }
        
        if (details != null && !details.trim().isEmpty()) {
            context.append("=== DETAILS ===\n").append(details).append("\n\n");
        }
        
        // Severity always comes last, and it too is left out when blank.
        if (severity != null && !severity.trim().isEmpty()) {
            context.append("=== SEVERITY ===\n").append(severity).append("\n\n");
        }
        
        return context.toString();
    }
    
    /**
     * Represents a fault in the analysis result.
     */
    public static class Fault {
        private final String reason;
        private final String details;
        
        public Fault(String reason, String details) {
            this.reason = reason;
            this.details = details;
        }
        
        public String getReason() { return reason; }
        public String getDetails() { return details; }
        
        @Override
        public String toString() {
            // Values are shown in single quotes; a null reason or null details prints as null.
            return String.format("Fault{reason='%s', details='%s'}", reason, details);
        }
    }
    
    @Override
    public String toString() {
        if (success) {
            // Summaries longer than 50 characters are cut to their first 50, so an 80-character
            // summary shows 50 characters followed by the literal "...". That suffix is printed
            // even for short summaries, and a null summary shows as null....
            return String.format("AnalysisResult{logType=%s, fileName='%s', success=true, summary='%s...'}", 
                               logType, fileName, summary != null ? (summary.length() > 50 ? summary.substring(0, 50) : summary) : "null");
        } else {
            // Only the error message is shown for failed results; the response id and the fault
            // are left out.
            return String.format("AnalysisResult{logType=%s, fileName='%s', success=false, error='%s'}", 
                               logType, fileName, errorMessage);
        }
    }
}
