/*
 * Gates API requests by licence type. Under a NODE_LOCKED licence the caller's address must be
 * admitted by NodeLockedLicense, which throws when refused. Every other type lets the request
 * through. The response argument is null because accept reads only the request.
 */
package com.renvalor.framework.license;

import javax.servlet.http.HttpServletRequest;

/**
 * The licence's user limit as it applies to API calls. API clients hold no session, so a
 * CONCURRENT (sessions) limit does not count them; a NODE_LOCKED limit does: the calling machine
 * must be one the licence admits. Refuses by throwing IllegalAccessException.
 */
public class APILicenseLimit {

    public static boolean accept(HttpServletRequest request) throws IllegalAccessException {
        if (UserLicenseLimit.getUserLicenseType() == UserLicenseLimit.NODE_LOCKED) {
            return NodeLockedLicense.accept(request, null);
        }
        return true;
    }
}
