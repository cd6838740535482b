/*
 * Holds static request checks for the assistant's servlets; a private constructor keeps the class
 * from being created.
 */
package ai.brivetix.security;

import javax.servlet.http.HttpServletRequest;

/**
 * Request checks shared by the assistant's servlets.
 */
public final class AuthFilter {

    private AuthFilter() {
    }

    /** True when the caller asks for JSON (AJAX/fetch) rather than a page to be redirected to. */
    public static boolean wantsJsonResponse(HttpServletRequest request) {
        // The Accept check matches a substring and is case-sensitive, so "text/html,
        // application/json" counts; a missing X-Requested-With header never matches.
        String accept = request.getHeader("Accept");
        return "XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With"))
                || (accept != null && accept.contains("application/json"));
    }
}
