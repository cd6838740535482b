/*
 * Static predicates that each test whether one text token looks like a given field of a web
 * access-log or proxy-log line, so callers can classify tokens one at a time. Most wrap their
 * check in a catch that returns false, and many log the exception at error level, so a miss on a
 * busy log can be noisy. isFirstRequestLine splits a request line on spaces and runs the method,
 * URL and protocol checks on its parts. The lookup maps are filled during class initialization and
 * these methods only read them.
 */
package io.cyrizo.detective;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MiscDetector {
    public static final Logger s_logger = LogManager.getLogger(MiscDetector.class);

    /**
     * Keys are lowercase and only their presence matters, so isHTTPMethod lowercases before
     * lookup: "GET" becomes "get" and passes, while "CONNECT" is absent and fails.
     */
    public static Map<String, Boolean> s_httpMethods = initHTTPMethods();
    public static Map<String, Boolean> initHTTPMethods() {
        try {
            Map<String, Boolean> httpMethods = new HashMap<>();
            httpMethods.put("get", true);
            httpMethods.put("head", true);
            httpMethods.put("post", true);
            httpMethods.put("put", true);
            httpMethods.put("patch", true);
            httpMethods.put("delete", true);
            httpMethods.put("options", true);
            httpMethods.put("trace", true);
            return httpMethods;
        } catch (Exception e) {
            s_logger.error("Failed to initHTTPMethods: " + ExceptionUtil.getBriefDetails(e));
            return new HashMap<>();
        }
    }
    public static boolean isHTTPMethod(String text) {
        try {
            // A null text throws here, and the catch turns that into a logged false.
            Boolean value = s_httpMethods.get(text.toLowerCase());
            return value != null ? true : false;
        } catch (Exception e) {
            s_logger.error("Failed to compute isHTTPMethod for: " + text + ", exception: " + ExceptionUtil.getBriefDetails(e));
            return false;
        }
    }

    private static Map<String, Boolean> initUserAgents() {
        Map<String, Boolean> userAgents = new ConcurrentHashMap<>();
        userAgents.put("mozilla", true);
        userAgents.put("chrome", true);
        userAgents.put("edg", true);
        userAgents.put("applewebkit", true);

        return userAgents;
    }
    /**
     * Keys must be lowercase letters only, because isUserAgent splits on every non-letter run; a
     * key with a digit or slash could never equal a word.
     */
    private static Map<String, Boolean> userAgents = initUserAgents();
    public static boolean isUserAgent(String text) {
        try {
            // A leading non-letter yields an empty first word, which is never a key; "Edg/120.0"
            // yields just "edg" and passes.
            String lowerCaseText = text.toLowerCase();
            // Passes when any word of the text equals a key, such as "Mozilla" in "Mozilla/5.0 (X11)".
            for (String word : lowerCaseText.split("[^a-z]+")) {
                if(userAgents.get(word) != null) {
                    return true;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to compute isUserAgent for: " + text + ", exception: " + ExceptionUtil.getBriefDetails(e));
        }
        return false;
    }

    public static boolean isInteger(String text) {
        if (!StringUtil.isValid(text)) {
            return false;
        }
        try {
            // Integer.parseInt takes an optional sign and the 32-bit range only: "+5" passes,
            // "1.0" and "2147483648" fail.
            double d = Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isNumeric(String text) {
        if (!StringUtil.isValid(text)) {
            return false;
        }
        try {
            // Double.parseDouble is broad: "1e3", "NaN" and "Infinity" all pass, as do values with
            // surrounding whitespace.
            Double.parseDouble(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static final String ACCESS_TIMESTAMP_FORMAT = "dd/MMM/yyyy:HH:mm:ss Z";
    public static boolean isAccessLogTimestamp(String text) {
        try {
            // A new formatter per call keeps SimpleDateFormat, which is not thread-safe, out of
            // shared state; parse(String) needs the pattern to match from the start, as in
            // "10/Oct/2000:13:55:36 -0700".
            SimpleDateFormat df = new SimpleDateFormat(ACCESS_TIMESTAMP_FORMAT, Locale.ENGLISH);
            df.setLenient(false); // Enforce strict adherence to pattern
            df.parse(text);
            return true;
        } catch (Exception e) {

            s_logger.error("Failed to compute isTimestamp for: " + text + ", exception: " + ExceptionUtil.getBriefDetails(e));
            return false;
        }
    }
/*
100-199 Informational responses
200-299 Successful responses
300-399 Redirects
400-499 Client errors
500-599 Server errors
 */
    public static boolean isHTTPStatusCode(String text) {
        try {
            int intValue = Integer.valueOf(text);
            // Bounds are inclusive: "100" and "599" pass, "600" fails, and "abc" throws and is
            // logged.
            if(intValue >= 100 && intValue <= 599) {
                return true;
            }
        } catch (Exception e) {
            s_logger.error("Failed to compute isHTTPStatusCode for: " + text + ", exception: " + ExceptionUtil.getBriefDetails(e));
        }
        return false;
    }

    public static boolean isHTTPProtocol(String text) {
        try {
            return text.toLowerCase().contains("http");
        } catch (Exception e) {
            s_logger.error("Failed to compute isFirstRequestLine for: " + text + ", exception: " + ExceptionUtil.getBriefDetails(e));
            return false;
        }
    }

    public static boolean isHTTPURL(String text) {
        try {
            return text.startsWith("/");
        } catch (Exception e) {
            s_logger.error("Failed to compute isFirstRequestLine for: " + text + ", exception: " + ExceptionUtil.getBriefDetails(e));
            return false;
        }
    }

    public static boolean isFirstRequestLine(String text) {
        try {
            // Splitting on one space makes a double space produce an empty token, so "GET  /a
            // HTTP/1.1" gives four tokens and fails the length check.
            String[] tokens = text.split(" ");
            if(tokens.length != 3) {
                return false;
            }

            if(!isHTTPMethod(tokens[0])) {
                return false;
            }

            if(!isHTTPURL(tokens[1])) {
                return false;
            }

            if(!isHTTPProtocol(tokens[2])) {
                return false;
            }
            return true;
        } catch (Exception e) {
            s_logger.error("Failed to compute isFirstRequestLine for: " + text + ", exception: " + ExceptionUtil.getBriefDetails(e));
            return false;
        }
    }

    public static final String SPACE = " ";
    public static boolean isQueryString(String text) {
        try {
            // A lone space is accepted here as a query-string field; a null text throws in equals
            // and is silently treated as not a query string.
            if(text.equals(SPACE)) {
                return true;
            }
            if(text.startsWith("?")) {//proxy sample:  "de" "?callback=externalHandler&_=1732561381797&domain=origin&currency=USD" 341
                return true;
            }
        } catch (Exception e) {
            // ignore. a null text is not a query string
        }
        return false;
    }

    public static final String DASH = "-"; //proxy field can be zero
    public static boolean isBytes(String text) {
        if (!StringUtil.isValid(text)) {
            return false;
        }
        try {
            // "0" passes and "-5" fails the sign test; "-" itself makes parseLong throw, so it
            // reaches the DASH check below and passes.
            long bytes = Long.parseLong(text);
            return (bytes >= 0) ? true : false;
        } catch (NumberFormatException nfe) {
            if(text.equals(DASH)) {
                return true;
            }
            return false;
        }
    }
}
