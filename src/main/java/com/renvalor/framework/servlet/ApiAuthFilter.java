/*
 * Servlet filter that gates API requests on a bearer access token, deciding whether a request
 * reaches the rest of the chain or ends with a 401 JSON response. doFilter runs a fixed sequence:
 * read the token, check which providers are configured, validate the OU, then try LDAP and Azure
 * in that order. It shares state with ApiAuthUtil and downstream code through request attributes.
 * The two message attributes carry failure reasons, and api.authenticated records whether a
 * provider accepted the token.
 */
package com.renvalor.framework.servlet;

import com.renvalor.framework.sso.util.YcSSOConfigLoader;
import com.renvalor.framework.util.ApiAuthUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ApiAuthFilter
 *
 * <p>Validates Bearer tokens for API requests: <ol> <li>Accepts a valid
 * LDAP JWT token</li> <li>OR accepts a valid Azure AD token</li> </ol>
 *
 * <p>If REST API authentication is enabled, requests without a
 * Bearer token are rejected.
 *
 */
public class ApiAuthFilter implements Filter {

    private static final Logger s_logger = LogManager.getLogger(ApiAuthFilter.class);

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // no-op
    }

    @Override
    public void destroy() {
        // no-op
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        // reset attributes we use to signal auth decisions
        httpRequest.removeAttribute("SSO_REST_API_LDAP_MSG");
        httpRequest.removeAttribute("SSO_REST_API_AZURE_MSG");
        // Starting at FALSE means downstream code sees TRUE only after a provider accepts the
        // token; the no-token pass-through below keeps FALSE.
        httpRequest.setAttribute("api.authenticated", Boolean.FALSE);

        // 1) Get access token
        String aceessToken = ApiAuthUtil.readAccessToken(httpRequest, httpResponse);
        if (!StringUtil.isValid(aceessToken)) {
            // No token:
            // - If REST API auth is enabled → reject (401)
            // - Else → allow the regular filter chain to handle the request
            if (ApiAuthUtil.isRestApiAuthEnabled()) {
                // The message is stored as an attribute as well as written to the response, and
                // the chain is not called, so the request stops here.
                httpRequest.setAttribute("SSO_REST_API_LDAP_MSG", "Authorization bearer token is missing in request header.");
		ApiAuthUtil.send401Json(httpResponse, "Authorization bearer token is missing in request header.");
                return;
            } else {
                // With REST API auth disabled, a request lacking a token continues through the
                // chain unauthenticated.
                filterChain.doFilter(request, response);
                return;
            }
        }

        // 2) Figure out which providers are configured
        boolean ldapConfigured = YcSSOConfigLoader.isLdapAuthEnabled();
        boolean azureConfigured = ApiAuthUtil.isAzureAdConfigAvailable(httpRequest);
        s_logger.info("ldapConfigured - " + ldapConfigured);
        s_logger.info("azureConfigured - " + azureConfigured);

        if (!ldapConfigured && !azureConfigured) {
            // No auth provider configured → block REST usage
            httpRequest.setAttribute("SSO_REST_API_LDAP_MSG", "No authentication configured for REST API.");
			ApiAuthUtil.send401Json(httpResponse, "No authentication configured for REST API.");
            return;
        }

        // 3) Validate OU and resolve the org
        if (ApiAuthUtil.validateOuAndResolveOrg(httpRequest) == null) {
            // A null org means OU validation failed; the 401 body takes its text from the
            // REST_API_OU_VALIDATION attribute, which is null if nothing set it.
            String errMessage = (String) httpRequest.getAttribute("REST_API_OU_VALIDATION");		
			ApiAuthUtil.send401Json(httpResponse, errMessage);
            return;
        }

        // 4) Authenticate with enabled providers in a stable order: LDAP then Azure
        if (ldapConfigured && ApiAuthUtil.tryLdapJwtToken(aceessToken, httpRequest, httpResponse)) {
            httpRequest.setAttribute("api.authenticated", Boolean.TRUE);
            filterChain.doFilter(request, response);
            return;
        }

        if (azureConfigured && ApiAuthUtil.tryAzureAdToken(aceessToken, httpRequest)) {
            httpRequest.setAttribute("api.authenticated", Boolean.TRUE);
            filterChain.doFilter(request, response);
            return;
        }

        // 5) If both failed → write one final 401
        String errMessage = (String) httpRequest.getAttribute("SSO_REST_API_LDAP_MSG");
        if (!StringUtil.isValid(errMessage)) {
            errMessage = (String) httpRequest.getAttribute("SSO_REST_API_AZURE_MSG");
        }
        if (!StringUtil.isValid(errMessage)) {
            errMessage = "Failed to validate access token";
        }
       
		ApiAuthUtil.send401Json(httpResponse, errMessage);
    }

}
