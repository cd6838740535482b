/*
 * Adds no behaviour of its own. Both constructors pass straight to Spring's mock request, which
 * holds the method, URI, parameters and attributes set on it.
 */
package com.renvalor.framework.mock;

import javax.servlet.ServletContext;

/**
 * A request built inside the program to call another servlet or builder with its own parameters.
 */
public class MockHttpServletRequest extends org.springframework.mock.web.MockHttpServletRequest {

	public MockHttpServletRequest() {
		super();
	}

	public MockHttpServletRequest(ServletContext servletContext, String method, String requestURI) {
		super(servletContext, method, requestURI);
	}
}
