/*
 * Holds a title and a user-facing message for each HTTP error status the application shows, under
 * constant names such as SC_404. Both static lookups search those names without regard to case and
 * return null when none matches.
 */
package com.renvalor.util;

public enum HttpResponseErrorStatusCode {

    SC_400("400 - Bad Request",
            "The request could not be understood by the server due to malformed syntax."),
    SC_401("401 - Unauthorized Access",
            "The request has not been applied because it lacks valid authentication credentials for the target resource."),
    SC_403("403 - Forbidden",
            "You do not have permission to access this page."),
    SC_404("404 - Page Not Found",
            "The page you are looking for does not exist."),
    SC_500("500 - Internal Server Error",
            "The server encountered an unexpected condition that prevented it from fulfilling the request."),
    SC_502("502 - Bad Gateway",
            "The server encountered a temporary error and could not complete your request."),
    SC_503("503 - Service Unavailable",
            "Sorry! The service is not available. Please come back later."),
    SC_504("504 - Gateway Timeout",
            "The server while acting as a gateway or proxy, did not receive a timely response from the upstream server.");

    private String title;
    private String errorMessage;

    private HttpResponseErrorStatusCode(String title, String errorMessage) {
        this.title = title;
        this.errorMessage = errorMessage;
    }

    /**
     * The argument must be the constant name, not the bare number. "sc_503" returns the SC_503
     * message, while "503" returns null, and a null argument throws NullPointerException.
     */
    public static String getErrorMessage(final String statusCode) {
        for (HttpResponseErrorStatusCode sc : values()) {
            if (statusCode.equalsIgnoreCase(sc.name())) {
                return sc.errorMessage;

            }
        }
        return null;
    }

    /**
     * Matches the same way as getErrorMessage but returns the constant, so both title and message
     * are available. For example, "SC_404" gives the title "404 - Page Not Found".
     */
    public static HttpResponseErrorStatusCode getStatusCode(final String statusCode) {
        for (HttpResponseErrorStatusCode sc : values()) {
            if (statusCode.equalsIgnoreCase(sc.name())) {
                return sc;

            }
        }
        return null;
    }

    public String getTitle() {
        return title;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

}
