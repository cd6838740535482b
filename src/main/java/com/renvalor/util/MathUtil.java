/*
 * Provides number helpers for parsed text: it turns hexadecimal strings into decimal strings,
 * tests whether text reads as a double, and takes the larger of two nullable Floats. Failures are
 * logged and come back as null or false instead of being thrown.
 */
package com.renvalor.util;

import com.renvalor.fastthread.parser.ParserUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MathUtil {

    public static final Logger s_logger = LogManager.getLogger(UserErrorUtil.class);
    
    /**
     * This "0x" marker is passed to ParserUtil.plough, and OX_LEN is its length, 2.
     */
    public static final String OX = "0x";

    public static final int OX_LEN = OX.length();

    public static String convertHexToDecimal(String hexaDecimal) {
        try {
            if (!StringUtil.isValid(hexaDecimal)) {
                return null;
            }

            // When the text plough returns fails StringUtil.isValid, the whole input is parsed
            // instead.
            String hexaDecimalWithOutx = ParserUtil.plough(hexaDecimal, OX, OX_LEN);

            if (!StringUtil.isValid(hexaDecimalWithOutx)) {
                hexaDecimalWithOutx = hexaDecimal;
            }

            // convertHexaDecimal catches its own errors, so a bad digit arrives here as null, not
            // as an exception.
            Long convertHexaDecimal = convertHexaDecimal(hexaDecimalWithOutx);

            if (convertHexaDecimal == null) {
                return null;
            }

            return String.valueOf(convertHexaDecimal);

        } catch (NumberFormatException nfe) {
            s_logger.error("Failed to convert Hexadecimal to decimal for the " + hexaDecimal);

        } catch (Exception e) {
            s_logger.error("Failed to convert Hexadecimal to decimal: " + ExceptionUtil.getDetails(e));
        }

        return null;
    }

    public static Long convertHexaDecimal(String hexaDecimalWithOutx) {
        try {
            
            // Parses the trimmed input in radix 16, so "1F" gives 31 and "ff" gives 255. Anything
            // above 7fffffffffffffff overflows a long, is logged and yields null.
            return Long.parseLong(hexaDecimalWithOutx.trim(), 16);
            
        } catch (Exception e) {
            s_logger.error("Failed to convert into hexadeciaml:" + hexaDecimalWithOutx);
            return null;
        }
    }
    
    public static boolean isNumeric(String stringVal) {

        if(!StringUtil.isValid(stringVal)) {
            return Boolean.FALSE;
        }
        
        try {
            // Double.parseDouble also accepts forms such as "1e3", "NaN" and "Infinity", so these
            // count as numeric.
            Double.parseDouble(stringVal);
            return Boolean.TRUE;
        } catch (Exception e) {
            s_logger.error("Failed to convert into double:" + stringVal);
            return Boolean.FALSE;
        }
    }

    // Helper method to find the maximum of two Float values, handling null values
    public static Float findMax(Float data1, Float data2) {
        if (data1 == null && data2 == null) {
            return null;
        }
        if (data1 == null) {
            return data2;
        }
        if (data2 == null) {
            return data1;
        }
        // Float.max returns NaN when either value is NaN.
        return Float.max(data1, data2);
    }
    
}
