/*
 * Servlet filter that applies CORS rules by classifying each request from its Origin header, path
 * and method, then acting on the class. Preflight requests are answered here and never reach the
 * chain; simple CORS requests get CORS headers and continue; requests without an origin continue
 * untouched; invalid ones get a 403 error. Allowed origins come from a system property (default
 * "*"), while allowed methods and headers come from the filter's init parameters; all three are
 * set once in init and only read per request. checkRequestType decides the class but does not
 * check the origin allow-list, which the preflight and simple handlers do themselves.
 */
package com.renvalor.framework.servlet;

import com.renvalor.util.TContext;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CORSFilter implements Filter {

    private static final Logger logger = LogManager.getLogger(CORSFilter.class);
    public enum CORSRequestType { SIMPLE, PREFLIGHT, NOT_CORS, INVALID_CORS };

    // Configuration parameter names follow
    public static final String PARAM_CORS_ALLOWED_HEADERS = "cors.allowed.headers";
    public static final String PARAM_CORS_ALLOWED_METHODS = "cors.allowed.methods";
    /**
     * Read as a JVM system property in init, not as a filter init parameter like the other two.
     */
    public static final String PARAM_CORS_ALLOWED_ORIGINS = "cors.allowedOrigins";

    public static final String REQUEST_HEADER_ORIGIN = "Origin";

    private static final String MAX_AGE = "3600";  // 60 minute * 60 seconds

    private boolean anyOriginAllowed;
    private final Set<String> allowedOrigins = new HashSet<String>();
    private final Set<String> allowedHttpMethods = new HashSet<String>();
    /**
     * Stored lower-cased; methods keep their case and are matched case-sensitively against
     * request.getMethod().
     */
    private final Set<String> allowedHttpHeaders = new HashSet<String>();

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    	String configAllowedOrigins = System.getProperty(PARAM_CORS_ALLOWED_ORIGINS, "*");
        String configAllowedHttpMethods = filterConfig.getInitParameter(PARAM_CORS_ALLOWED_METHODS);
        String configAllowedHttpHeaders = filterConfig.getInitParameter(PARAM_CORS_ALLOWED_HEADERS);

        // A missing init parameter leaves the matching set empty; with no methods configured,
        // every CORS request with a parseable origin is classified INVALID_CORS.
        initializeProperties(configAllowedOrigins, configAllowedHttpMethods, configAllowedHttpHeaders);
    }
    
    private void initializeProperties(String allowedOrigins, String allowedHttpMethods, String allowedHttpHeaders) {
        if (allowedOrigins != null) {
            if (allowedOrigins.trim().equals("*")) {
                anyOriginAllowed = true;
            } else {
                anyOriginAllowed = false;
                this.allowedOrigins.clear();
                for (String origin : allowedOrigins.split(",")) {
                    this.allowedOrigins.add(origin.trim());
                }
            }
        }

        if (allowedHttpMethods != null) {
            this.allowedHttpMethods.clear();
            for (String method : allowedHttpMethods.split(",")) {
                this.allowedHttpMethods.add(method.trim());
            }
        }

        if (allowedHttpHeaders != null) {
            this.allowedHttpHeaders.clear();
            for (String header : allowedHttpHeaders.split(",")) {
                this.allowedHttpHeaders.add(header.trim().toLowerCase());
            }
        }
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
            throws IOException, ServletException {

        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        // Determines the CORS request type.
        if(servletRequest instanceof HttpServletRequest && servletResponse instanceof HttpServletResponse) {
            CORSRequestType requestType = checkRequestType(request);
            switch (requestType) {
                case SIMPLE:
                    // Handles a Simple CORS request.
                    handleSimpleCORS(request, response, chain);
                    break;
                case PREFLIGHT:
                    // Handles a Preflight CORS request.
                	processPreflightCORS(request, response);
                    break;
                case NOT_CORS:
                    // Handles a Normal request that is not a cross-origin request.
                    handleNonCORS(request, response, chain);
                    break;
                default:
                    // Handles a CORS request that violates specification.
                    handleInvalidCORS(request, response);
                    break;
            }
        }else {
            String message = "CORS doesn't support non-HTTP request or response.";
            logger.info(message);
            // In test context no error is written to the response, but the ServletException is
            // still thrown.
            if (!TContext.isTest()) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN, message);
            }
            throw new ServletException(message);
        }
    }
    
  /**
   * Handles a {@link CORSFilter.CORSRequestType#PREFLIGHT} request.
   *
   * @param request  The {@link javax.servlet.http.HttpServletRequest} object.
   * @param response The {@link javax.servlet.http.HttpServletResponse} object.
   */
  private void processPreflightCORS(HttpServletRequest request, HttpServletResponse response) {

        String origin = request.getHeader(REQUEST_HEADER_ORIGIN);
        // With anyOriginAllowed every non-null origin passes; otherwise the origin must be listed
        // exactly.
        if (origin == null || !isOriginAllowed(origin)) {
            logger.info("Invalid CORS request from origin " + origin);
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        // The literal "*" is echoed when any origin is allowed; otherwise the request's own origin
        // is returned.
        response.setHeader("Access-Control-Allow-Origin", anyOriginAllowed ? "*" : origin);
        // Values are joined from the configured sets, so the preflight always advertises the full
        // configuration rather than what was requested.
        response.setHeader("Access-Control-Allow-Methods", convertSetToString(allowedHttpMethods));
        response.setHeader("Access-Control-Allow-Headers", convertSetToString(allowedHttpHeaders));
        response.setHeader("Access-Control-Allow-Credentials", "true");
        response.setHeader("Access-Control-Max-Age", MAX_AGE);
        response.setStatus(HttpServletResponse.SC_OK);

    }

    /**
   * Handles a {@link CORSFilter.CORSRequestType#SIMPLE} request.
   *
   * @param request  The {@link HttpServletRequest} object.
   * @param response The {@link HttpServletResponse} object.
   * @param chain    The {@link FilterChain} object.
   */
  private void handleSimpleCORS(final HttpServletRequest request, final HttpServletResponse response,
	      final FilterChain chain) throws IOException, ServletException {
	    // A literal "null" origin also arrives here, and passes only if any origin is allowed or
	    // "null" is listed.
	    String path = request.getServletPath();
	    logger.info("Simple CORS; Path - " + path);
	    String origin = request.getHeader(REQUEST_HEADER_ORIGIN);
        if (origin == null || !isOriginAllowed(origin)) {
	        handleInvalidCORS(request, response);
	        return;
	    }
        // addHeader appends, so if a downstream component also adds these headers the response
        // carries duplicates.
        response.addHeader("Access-Control-Allow-Origin", anyOriginAllowed ? "*" : origin);
        response.addHeader("Access-Control-Allow-Methods", convertSetToString(allowedHttpMethods));
        response.addHeader("Access-Control-Allow-Headers", convertSetToString(allowedHttpHeaders));
        response.addHeader("Access-Control-Allow-Credentials", "true");
        response.setHeader("Access-Control-Max-Age", MAX_AGE);
        // Status 200 is set before the chain runs; downstream code may still replace it.
        response.setStatus(HttpServletResponse.SC_OK);

        chain.doFilter(request, response);
    }


    /**
   * Handles a CORS request that is not a cross-origin request.
   *
   * @param request  The {@link HttpServletRequest} object.
   * @param response The {@link HttpServletResponse} object.
   * @param chain    The {@link FilterChain} object.
   */
  private void handleNonCORS(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
	      throws IOException, ServletException {

	      String path = request.getServletPath();
	      logger.info("Non CORS; Path - " + path);
	      chain.doFilter(request, response);
	    }

    /**
	 * Handles a CORS request of type {@link CORSFilter.CORSRequestType#INVALID_CORS}.
	 *
	 * @param request  The {@link HttpServletRequest} object.
	 * @param response The {@link HttpServletResponse} object.
	 */
	private void handleInvalidCORS(HttpServletRequest request, HttpServletResponse response) throws IOException {
	  String path = request.getServletPath();
      logger.info("Invalid CORS; Path - " + path);
	  String origin = request.getHeader(REQUEST_HEADER_ORIGIN);

      String message = "Invalid CORS request from origin " + origin;
      logger.info(message);
      // sendError commits the response with 403, so nothing further can be written after this
      // method returns.
      response.setContentType("text/plain");
      response.setStatus(HttpServletResponse.SC_FORBIDDEN);
      response.sendError(HttpServletResponse.SC_FORBIDDEN, message);
	}

	/**
	 * Determines the request type.
	 */
    public CORSRequestType checkRequestType(final HttpServletRequest request) {
        // Order of checks: missing origin, literal "null", SAML paths, origin syntax, then method;
        // the first match wins.
        String originHeader = request.getHeader(REQUEST_HEADER_ORIGIN);
        if (originHeader == null || originHeader.isEmpty()) {
            return CORSRequestType.NOT_CORS;
        }else {
            // The "null" origin (any case) is treated as simple before path, syntax or method
            // checks.
            if(originHeader.equalsIgnoreCase("null")) {
                return CORSRequestType.SIMPLE;
            }
            // Path without the context path: with context "/app", "/app/saml-acs.jsp" becomes
            // "/saml-acs.jsp", which is passed through as non-CORS whatever its origin.
            String path = request.getRequestURI().substring(request.getContextPath().length());
            if ("/saml-acs.jsp".equalsIgnoreCase(path) || "/saml-metadata.jsp".equalsIgnoreCase(path)) {
                return CORSRequestType.NOT_CORS;
            }
            if (isValidOrigin(originHeader)) {
                String method = request.getMethod();
                if (allowedHttpMethods.contains(method)) {
                    // OPTIONS counts as preflight only with Access-Control-Request-Method present;
                    // a bare OPTIONS is handled as simple and reaches the chain.
                    if ("OPTIONS".equalsIgnoreCase(method)) {
                        if(request.getHeader("Access-Control-Request-Method") != null) {
                            return CORSRequestType.PREFLIGHT;
                        }
                        else {
                            return CORSRequestType.SIMPLE;
                        }
                    }
                    return CORSRequestType.SIMPLE;
                }
            }
            return CORSRequestType.INVALID_CORS;
        }
    }

    /**
	 * Checks if a given origin is valid or not.
	 * 
	 * @param origin Origin URI.
	 * @return true if origin URI is valid; false otherwise.
	 */
	private boolean isValidOrigin(String origin) {
	    try {
	        URI originURI = new URI(origin);
	        // Only parse success and the presence of a scheme are checked, so any "scheme:rest"
	        // string counts as valid.
	        if (originURI.getScheme() == null) {
	            return false;
	        }
	    } catch (URISyntaxException e) {
	        return false;
	    }

	    return true;
	}

	/**
	 * Checks if origin is allowed or not.
	 * 
	 * @param origin Origin URI.
	 * @return true if origin is allowed; false otherwise.
	 */
	private boolean isOriginAllowed(String origin) {
	    return anyOriginAllowed || allowedOrigins.contains(origin);
	}

	/**
	 * Joins elements in Set.
	 * 
	 * @param list Set of elements.
	 * @return Comma separated string from the Set of elements.
	 */
	private String convertSetToString(Set<String> list) {
	    // Joined without spaces and in HashSet iteration order, e.g. "GET,POST" in no guaranteed
	    // order.
	    return StringUtils.join(list, ',');
	}

    @Override
	public void destroy() {
	    // cleanup
	}

}
