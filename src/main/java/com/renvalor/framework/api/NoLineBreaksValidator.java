/*
 * Flags a payload that parsed to exactly one line.
 */
package com.renvalor.framework.api;

import java.util.List;

/**
 * A log or dump whose line breaks were lost on the way arrives as one single line.
 */
public class NoLineBreaksValidator {

    public static boolean isNoLineBreaks(List<String> lines) {
        // Empty and null lists are not flagged. PayloadReaderOne's split on \r?\n yields one
        // element for a body with no line break at all.
        return lines != null && lines.size() == 1;
    }
}
