/*
 * Reads a request's User-Agent header and classifies a header value as Edge or other by looking
 * for the " Edg" marker.
 */
package com.renvalor.ycrash.util;

import com.renvalor.util.StringUtil;

import javax.servlet.http.HttpServletRequest;

public class BrowserType {
    public static final String USER_AGENT = "user-agent";
    public static final String CHROME = "chrome";
    public static final String FIREFOX = "Firefox";
    public static final String SAFARI = "Safari";
    public static final String EDGE = " Edg";

    public enum Browser {
        CHROME,
        FIREFOX,
        SAFARI,
        EDGE,
        OTHER
    }
    public static String UserAgent(javax.servlet.http.HttpServletRequest request){
        String header = null;
        try {
            header = request.getHeader(USER_AGENT);
            // An absent or invalid header yields the EDGE marker instead of null, so passing the
            // result to getBrowser gives Browser.EDGE.
            return StringUtil.isValid(header) ?header:EDGE;
        } catch (Exception e) {
            return EDGE;
        }
    }
    /**
     * Checking Browser Type Opened By User
     *
     * @param header user agent header value
     * @return Browser
     */
    public static BrowserType.Browser getBrowser(String header) {
        // Only EDGE and OTHER are returned: a null or invalid header, or one without the " Edg"
        // substring, gives OTHER.
        if (StringUtil.isValid(header) && header.contains(BrowserType.EDGE)) {
            return Browser.EDGE;
        }
        return Browser.OTHER;
    }
}
