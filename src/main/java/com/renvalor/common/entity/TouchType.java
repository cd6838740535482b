/*
 * Lookup loops over values() comparing names case-insensitively; with no constants declared the
 * loop never runs, so every text, null included, gives null.
 */
package com.renvalor.common.entity;

/**
 * The touch_type texts of the user_touch table. The code names no constant yet; lineantValueOf reads a stored
 * text leniently (case ignored, null for an unknown text).
 */
public enum TouchType {
    ;

    public static TouchType lineantValueOf(String text) {
        for (TouchType value : values()) {
            if (value.name().equalsIgnoreCase(text)) {
                return value;
            }
        }
        return null;
    }
}
