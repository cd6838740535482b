/*
 * Holds one setting's text value and its on/off flag for display.
 */
package com.renvalor.yccloud.entity;

/**
 * One application setting shown to the user: its value and whether it is on.
 */
public class AppSettingsProperty {
    private Boolean status;
    private String value;

    public AppSettingsProperty() {
    }

    public AppSettingsProperty(Boolean status, String value) {
        this.status = status;
        this.value = value;
    }

    /** A setting never set is off. */
    public Boolean getStatus() { return status != null && status; }
    /**
     * The flag is stored as given, null included; only getStatus turns null into false.
     */
    public void setStatus(Boolean status) { this.status = status; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
