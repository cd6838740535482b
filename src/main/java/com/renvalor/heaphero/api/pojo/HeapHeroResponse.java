/*
 * Collects the result of one request in a mutable holder: two report objects, error details, a
 * message, a status flag and three strings. Each value is put in through its setter and read back
 * as stored, with no checks. Nothing ties the fields together, so a caller can set reports, error
 * data or any mix.
 */
package com.renvalor.heaphero.api.pojo;

import com.renvalor.heaphero.entity.ErrorData;
import com.renvalor.heaphero.entity.eat.EATResponse;
import com.renvalor.heaphero.entity.superpower.SuperPowerResponse;

public class HeapHeroResponse {
    private EATResponse troubleshootReport;
    private SuperPowerResponse performanceReport;
    /**
     * Set independently of the two report fields; the class does not clear one when the other is
     * set.
     */
    private ErrorData errorData;
    private String message;
    /**
     * Primitive, so it reads false until setStatus is called, while every other field reads null
     * when unset.
     */
    private boolean status;
    private String graphURL;
    private String webReport;
    private String pdfReport;

    public EATResponse getTroubleshootReport() {
        return troubleshootReport;
    }

    public void setTroubleshootReport(EATResponse troubleshootReport) {
        this.troubleshootReport = troubleshootReport;
    }

    public SuperPowerResponse getPerformanceReport() {
        return performanceReport;
    }

    public void setPerformanceReport(SuperPowerResponse performanceReport) {
        this.performanceReport = performanceReport;
    }

    public String getGraphURL() {
        return graphURL;
    }

    public void setGraphURL(String graphURL) {
        this.graphURL = graphURL;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getWebReport() {
        return webReport;
    }

    public void setWebReport(String webReport) {
        this.webReport = webReport;
    }

    public String getPdfReport() {
        return pdfReport;
    }

    public void setPdfReport(String pdfReport) {
        this.pdfReport = pdfReport;
    }

    public ErrorData getErrorData() {
        return errorData;
    }

    public void setErrorData(ErrorData errorData) {
        this.errorData = errorData;
    }
}
