/*
 * Maps the "accept" parameter text to an answer form, defaulting to JSON.
 */
package com.renvalor.framework.api;

/**
 * Form of an API answer, chosen by the request parameter "accept" (json, xml); OBJECT is the
 * in-process form (the response object itself).
 */
public enum AcceptType {
    JSON("json"), XML("xml"), OBJECT("object");

    private final String text;

    AcceptType(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /** JSON for a missing or unknown text. */
    public static AcceptType fromText(String text) {
        for (AcceptType type : values()) {
            // Matching ignores case and surrounding spaces, so " XML " gives XML; null compares as
            // "" and matches nothing. A request's "object" also selects OBJECT.
            if (type.text.equalsIgnoreCase(text == null ? "" : text.trim())) {
                return type;
            }
        }
        return JSON;
    }
}
