/*
 * Reads stored video_status texts back into enum constants.
 */
package com.renvalor.academy.entity;

/**
 * The video_status texts of the ac_course_tracker table. The code names no constant yet; lineantValueOf reads a stored
 * text leniently (case ignored, null for an unknown text).
 */
public enum VideoStatus {
    ;

    public static VideoStatus lineantValueOf(String text) {
        for (VideoStatus value : values()) {
            // equalsIgnoreCase returns false for a null text, so a null input falls through and
            // returns null.
            if (value.name().equalsIgnoreCase(text)) {
                return value;
            }
        }
        return null;
    }
}
