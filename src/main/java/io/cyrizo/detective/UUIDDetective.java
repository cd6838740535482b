/*
 * Reports whether a string parses as a UUID, returning false for null, empty or unparsable input
 * instead of throwing.
 */
package io.cyrizo.detective;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UUIDDetective {
    private static final Logger s_logger = LogManager.getLogger(UUIDDetective.class);

    public static boolean doDetect(String text) {
        //validation is delegated to java.util.UUID
        try {
            if (text == null || text.length() == 0) {
                return FALSE;
            }
            
            // The parsed value is discarded; only whether fromString throws matters.
            UUID.fromString(text);            
            return TRUE;
        } catch (IllegalArgumentException e) {          
        } 
        // Reached when fromString rejects the text.
        return FALSE;
    }
}
