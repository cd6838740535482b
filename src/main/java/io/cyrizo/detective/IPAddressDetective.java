/*
 * Decides whether one log token is an IP address, with or without a port, and separately whether
 * it names a host. doDetect tries the IPv6 check and then IPv4; each splits the text on colons and
 * dots and parses the pieces as numbers. isHost accepts whatever doDetect accepts, a dotted domain
 * name, or the literal localhost. Parse failures in the helpers return false and other exceptions
 * are logged, so callers get false rather than an exception.
 */
package io.cyrizo.detective;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IPAddressDetective {
    private static final Logger s_logger = LogManager.getLogger(IPAddressDetective.class);
    public static final String SPACE = " ";

    /*
    : can be part of time of the log. Need to be taken care of.
    */
    public static Boolean doDetect(String text) {
        try {
            if (text == null || text.isEmpty()) {
                return Boolean.FALSE;
            }

            if (isIPv6(text)) {
                return Boolean.TRUE;
            }
            if (isIPv4(text)) {
                return Boolean.TRUE;
            }
        } catch (Exception exception) {
            s_logger.error("Failed to detect: " + text + ", Exception: "
                    + ExceptionUtil.getBriefDetails(exception));
        }
        return Boolean.FALSE;
    }

    private static boolean isIPv6(String text) {
        // A time such as 12:30:45 is rejected here because it would otherwise pass as three hex
        // groups.
        if(text.matches("^\\d{2}:\\d{2}:\\d{2}$")) {
            return false;
        }

        if(!text.matches("^[0-9A-Fa-f:]+$")) {
            return false;
        }

        String ipAddress = text;
        String portNumber = "";

        // Handle IPv6 addresses in square brackets
        int openBracketIndex = text.indexOf('[');
        if (openBracketIndex >= 0) {
            int closeBracketIndex = text.indexOf(']');
            if (closeBracketIndex > openBracketIndex) {
                ipAddress = text.substring(openBracketIndex + 1, closeBracketIndex);
                if (closeBracketIndex + 1 < text.length() && text.charAt(closeBracketIndex + 1) == ':') {
                    portNumber = text.substring(closeBracketIndex + 2);
                }
            }
        } else if (!text.contains("::")) {
            // Handle IPv6 addresses without square brackets. A compressed one ("::1") is taken
            // whole, since its last group cannot be told from a port.
            int lastColonIndex = text.lastIndexOf(':');
            if (lastColonIndex >= 0) {
                // The last group is read as a decimal port: "12:34:56:78" gives address 12:34:56
                // and port 78 and passes, while "aa:bb:cc:dd" fails because "dd" is not decimal.
                ipAddress = text.substring(0, lastColonIndex);
                portNumber = text.substring(lastColonIndex + 1);
            }
        }

        String[] ipv6Parts = ipAddress.split(":");
        // split drops trailing empty strings, so "::1" gives three groups and is accepted while
        // "1::" gives one and is rejected.
        if (ipv6Parts.length < 3 || ipv6Parts.length > 8) {
            return false;
        }

        for (String part : ipv6Parts) {
            try {
                // empty groups come from a "::" in a compressed address
                if (part.isEmpty()) {
                    continue;
                }
                // check if it's a valid hex number
                Integer.parseInt(part, 16);
            } catch (NumberFormatException e) {
                // Since only hex digits reach this point, this fails only for a group too large
                // for an int, such as ffffffff.
                return false;
            }
        }

        // Validate port number
        if (!portNumber.isEmpty()) {
            try {
                int port = Integer.parseInt(portNumber);
                if (port < 0 || port > 65535) {
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }

        return true;
    }

    // helper method to check if it's a valid IPv4 address
    private static boolean isIPv4(String text) {
        String domainName = text;
        String[] parts = text.split(":");
        if (parts.length > 2) {
            return false;
        }

        // If there is a port number, validate it
        if (parts.length == 2) {
            if (!isValidPortNumber(parts[1])) {
                return false;
            }
            domainName = parts[0];
        }

        parts = domainName.split("\\.");
        if (parts.length != 4) {
            return false;
        }

        for (String part : parts) {
            try {
                int ipValue = Integer.parseInt(part);
                if (ipValue < 0 || ipValue > 255) {
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }

        return true;
    }

    // Helper method to check if a string is a valid port number
    private static boolean isValidPortNumber(String portStr) {
        try {
            int port = Integer.parseInt(portStr);
            return port >= 0 && port <= 65535;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * One label of 1 to 63 letters, digits or inner hyphens, then one or more suffixes of two or
     * more letters: "db-1.internal.net" matches, "api.v2.com" does not.
     */
    private static final String DOMAIN_NAME_REGEX = "^(?!-)[A-Za-z0-9-]{1,63}(?<!-)(\\.[A-Za-z]{2,})+$";
    private static final Pattern DOMAIN_NAME_PATTERN = Pattern.compile(DOMAIN_NAME_REGEX);

    private static final String LOCAL_HOST = "localhost";

    public static boolean isHost(String text) {
        try {
            if(StringUtil.isValid(text) == false) {
                return Boolean.FALSE;
            }
            text = text.trim();
            if(StringUtil.isValid(text) == false) {
                return Boolean.FALSE;
            }
            // The literal localhost is checked last because the domain pattern needs a dot suffix
            // and cannot match it.
            if(doDetect(text)) {
                // either an ip address
                return Boolean.TRUE;
            }
            if(DOMAIN_NAME_PATTERN.matcher(text).matches()) {
                // or host name
                return Boolean.TRUE;
            }
            if(text.equals(LOCAL_HOST)) {
                return Boolean.TRUE;
            }
        } catch (Exception exception) {
            MiscDetector.s_logger.info("Failed to validate isHost: "+ ExceptionUtil.getBriefDetails(exception));
        }
        return Boolean.FALSE;
    }
}
