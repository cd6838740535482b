/*
 * Drives LCFilter directly with Spring mock requests to show that its refusal takes two shapes. A
 * browser request, recognised by its User-Agent, is forwarded to /yc-error.jsp with the reason
 * stored in the session. A request carrying apiKey gets a JSON body with isSuccess false and a
 * fault reason. One filter is built and initialised once for both tests.
 */
package com.renvalor.framework.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The licence check: with no valid licence (the licence library here always refuses) nothing
 * passes LCFilter. A browser gets the program's licence page, an API client a JSON fault.
 */
class LCFilterTest {
    private static LCFilter filter;

    @BeforeAll
    static void init() throws Exception {
        // init is given an upload directory under target when none was passed on the command line;
        // a value already set is kept.
        if (System.getProperty("uploadDir") == null) {
            System.setProperty("uploadDir", "target/test-uploadDir");
        }
        filter = new LCFilter();
        // A bare MockFilterConfig supplies no init parameters.
        filter.init(new MockFilterConfig());
    }

    private static MockHttpServletRequest request(String path) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", path);
        // The mock request does not derive the servlet path from the URI, so it is set to the same
        // path explicitly.
        request.setServletPath(path);
        return request;
    }

    @Test
    void browserGetsTheLicencePage() throws Exception {
        MockHttpServletRequest request = request("/yc-dashboard-calendar.jsp");
        request.addHeader("User-Agent", "Mozilla/5.0 Chrome/120");
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request, response, chain);

        // A null request on the chain means doFilter was never passed on.
        assertNull(chain.getRequest(), "the request must not pass the licence check");
        assertEquals("/yc-error.jsp", response.getForwardedUrl());
        // The refusal reason travels in the session attribute error, which the error page reads.
        String message = String.valueOf(request.getSession().getAttribute("error"));
        assertTrue(message.contains("license"), message);
    }

    @Test
    void apiClientGetsAJsonFault() throws Exception {
        MockHttpServletRequest request = request("/analyzeGC");
        // Any apiKey value marks the request as coming from an API client, so the answer is JSON
        // rather than a forward.
        request.setParameter("apiKey", "any-key");
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request, response, chain);

        assertNull(chain.getRequest());
        JsonObject answer = JsonParser.parseString(response.getContentAsString()).getAsJsonObject();
        // The body is parsed as JSON, so a page or plain-text answer would fail here before any
        // field is checked.
        assertEquals(false, answer.get("isSuccess").getAsBoolean());
        assertTrue(answer.getAsJsonObject("fault").get("reason").getAsString().contains("license"), answer.toString());
    }
}
