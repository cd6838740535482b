package com.renvalor.framework.mock;

/**
 * A response that collects what a servlet called inside the program writes.
 */
public class MockHttpServletResponse extends org.springframework.mock.web.MockHttpServletResponse {
}
