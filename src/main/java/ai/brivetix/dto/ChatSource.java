/*
 * Turns a chat's origin, given as text, into one of two sources, with REPORT as the fallback.
 */
package ai.brivetix.dto;

public enum ChatSource {
    REPORT("REPORT"),
    APP_ERROR("APP_ERROR");
    
    /**
     * Each constant's value matches its own name, and fromString compares input against it.
     */
    private final String value;
    
    ChatSource(String value) {
        this.value = value;
    }
    
    public String getValue() {
        return value;
    }
    
    /**
     * The input is trimmed and compared without regard to case, so " app_error " gives APP_ERROR;
     * no input makes this return null.
     */
    public static ChatSource fromString(String source) {
        if (source == null || source.trim().isEmpty()) {
            return REPORT; // Default to REPORT for missing values
        }
        
        for (ChatSource cs : values()) {
            if (cs.value.equalsIgnoreCase(source.trim())) {
                return cs;
            }
        }
        
        // Default to REPORT for invalid values
        return REPORT;
    }
    
    public boolean isAppError() {
        return this == APP_ERROR;
    }
    
    public boolean isReport() {
        return this == REPORT;
    }
}
