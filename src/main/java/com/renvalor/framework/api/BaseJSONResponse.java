/*
 * Holds the common outcome of an API answer. Gson serialises fields by their own names, so
 * renaming a field changes the JSON keys and XML element names clients see, whatever the getters
 * are called.
 */
package com.renvalor.framework.api;

/**
 * Fields every API answer carries: the outcome, the fault on failure and the report links.
 */
public class BaseJSONResponse {
    private String responseId;
    /**
     * Boxed, so an unset outcome is left out of the JSON instead of showing as false.
     */
    private Boolean isSuccess;
    private Fault fault;
    /**
     * Report links; any left null are omitted from the rendered JSON and XML.
     */
    private String graphURL;
    private String webReport;
    private String pdfReport;

    /**
     * Set only on failure by buildBaseErrorResponse. reason is the caller's text, and details is
     * the exception message when one was given.
     */
    public static class Fault {
        private String reason;
        private String details;

        public Fault(String reason, String details) {
            this.reason = reason;
            this.details = details;
        }

        public String getReason() { return reason; }
        public String getDetails() { return details; }
    }

    public String getResponseId() { return responseId; }
    public void setResponseId(String responseId) { this.responseId = responseId; }
    public Boolean getIsSuccess() { return isSuccess; }
    public void setIsSuccess(Boolean isSuccess) { this.isSuccess = isSuccess; }
    public Fault getFault() { return fault; }
    public void setFault(Fault fault) { this.fault = fault; }
    public String getGraphURL() { return graphURL; }
    public void setGraphURL(String graphURL) { this.graphURL = graphURL; }
    public String getWebReport() { return webReport; }
    public void setWebReport(String webReport) { this.webReport = webReport; }
    public String getPDFReport() { return pdfReport; }
    public void setPDFReport(String pdfReport) { this.pdfReport = pdfReport; }
}
