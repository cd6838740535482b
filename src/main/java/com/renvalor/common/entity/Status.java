/*
 * Lookup loops over values() comparing names case-insensitively; with no constants declared the
 * loop never runs, so every text, null included, yields null.
 */
package com.renvalor.common.entity;

/**
 * The status texts of the quote table. The code names no constant yet; lineantValueOf reads a stored
 * text leniently (case ignored, null for an unknown text).
 */
public enum Status {
    ;

    public static Status lineantValueOf(String text) {
        for (Status value : values()) {
            if (value.name().equalsIgnoreCase(text)) {
                return value;
            }
        }
        return null;
    }
}
