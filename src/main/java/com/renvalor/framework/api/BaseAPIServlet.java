/*
 * Decides whether an API request may proceed and picks the storage bucket for uploads. The main
 * isAuthorized overload is the core: a request already marked as token-authenticated passes at
 * once; otherwise the apiKey is read and, if it has an @ form, replaced by el1 of the pair from
 * extractOUKey. That key is then checked in turn against the key registry or ACL file, the
 * session, the database in the free offering, and the license's UserNo feature, stopping at the
 * first success. Each failure either writes an error response or stores the message on the
 * returned AuthData, as isWriteResponse selects; the other overloads only fill in defaults.
 */
package com.renvalor.framework.api;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.common.entity.APIAccessData;
import com.renvalor.entity.Org;
import com.renvalor.entity.Pair;
import com.renvalor.framework.acl.ACLFileStorage;
import com.renvalor.framework.acl.KeyRegistry;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.util.ApiAuthUtil;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StringUtil;
import com.websina.license.LicenseManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseAPIServlet extends APIServlet {
    private static final Logger s_logger = LogManager.getLogger(BaseAPIServlet.class);

    /**
     * Returns tuple( ou, key ), or null if the apiKey does not carry both.
     */
    public static Pair<String,String> extractOUKey (HttpServletRequest request)  {
        try {
            String apiKey = getAPIKey(request);
            if (!StringUtil.isValid(apiKey) ){
                return null;
            }

            // A key without @ is treated as a plain key, so callers get null and keep the raw
            // apiKey.
            if (!apiKey.contains("@")) {
                // request did not contain OU & Key
                return null;
            } else {
                // For "ou@key" this gives ["ou", "key"]; with more @ signs only the first two
                // tokens are used. For "ou@" split drops the trailing empty token, so tokens[1]
                // throws and the catch below returns null.
                String tokens[] = apiKey.split("@");
                return new Pair(tokens[0], tokens[1]);
            }

        } catch (Exception e) {
            s_logger.error("Failed to extract OU and Key: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    public String getBucketName(HttpServletRequest request) {
        Org org = CloudUtil.getOrg(request);
        // yCrash report requests use the App.YC bucket for the org; all others use the default
        // bucket for that org.
        return AppOffering.isYCrashReport(request) ? S3FormBuilder.getBucketName(App.YC, org) : getDefaultBucketName(org);
    }

    public boolean canUploadToS3() {
        // Only a self-hosted enterprise install with no storage configured is refused; every other
        // offering may upload.
        if (AppOffering.isEnterprise() && !AppOffering.isEnterpriseHosted() && !StorageConfigurations.isStorageConfigured()) {
            return FALSE;
        } else {
            return TRUE;
        }
    }
    
    
    public AuthData isTxnAuthorized(HttpServletRequest request, HttpServletResponse response, AcceptType acceptType, String xmlRootElement) {
        // Instance hook that subclasses can override; here it applies the default message and
        // writes the error response.
        return isAuthorized(request, response, acceptType, xmlRootElement);
    }

    public static AuthData isAuthorized(HttpServletRequest request, HttpServletResponse response, AcceptType acceptType, String xmlRootElement) {
        return isAuthorized(request, response, acceptType, xmlRootElement, "Not Authorized to access the API");
    }

    public static AuthData isAuthorized(HttpServletRequest request, HttpServletResponse response,
                                           AcceptType acceptType, String xmlRootElement, String errorMessage) {
        // By default a failure writes the error straight to the response.
        return isAuthorized(request, response, acceptType, xmlRootElement, errorMessage, TRUE);
    }

    public static AuthData isAuthorized(HttpServletRequest request, HttpServletResponse response,
                                           AcceptType acceptType, String xmlRootElement, String errorMessage, boolean isWriteResponse) {
        APIAccessData apiAccessData = null;
        try {
            // The attribute may be absent, giving null; TRUE.equals below then yields false rather
            // than throwing.
            Boolean isAPIAuthenticated = (Boolean)request.getAttribute("api.authenticated");
            s_logger.info("Is API authenticated using token - " + isAPIAuthenticated);
            if (ApiAuthUtil.isRestApiAuthEnabled() && TRUE.equals(isAPIAuthenticated)) {
                s_logger.info("OAuth token authentication validated by token.");
                // No database lookup happens on this path, so the returned AuthData carries null
                // access data.
                return new AuthData(TRUE, apiAccessData);
            }
            String apiKey = getAPIKey(request);

            if (!StringUtil.isValid(apiKey)) {
                s_logger.info("apiKey is not present");
                AuthData authData =  new AuthData(FALSE, apiAccessData);
                if ( isWriteResponse) {
                    writeErrorResponse(response, null, "apiKey is missing", acceptType, xmlRootElement);
                } else {
                    authData.setMessage("apiKey is missing");
                }
                return authData;
            }
            Pair<String,String> ouKey = extractOUKey(request);
            if ( ouKey != null) {
                apiKey = ouKey.el1;
            }

            boolean isAuthorized = FALSE;

            // The key registry takes precedence; the ACL file is consulted only when no registry
            // exists, and with neither the key stays unauthorized here.
            if (KeyRegistry.exists()) {
                isAuthorized = KeyRegistry.isAuthorized(apiKey);
                s_logger.info("key-registry.xml file authorization status: " + isAuthorized);
            } else if (ACLFileStorage.fileExist()) {
                isAuthorized =ACLFileStorage.isAuthorized(apiKey);
                s_logger.info("ACL file authorization status: " + isAuthorized);
            }
            // Check for in-session apiKey
            if ( ! isAuthorized ) {
                // getSession() creates a session if none exists; a missing attribute compares
                // unequal, so this check fails quietly.
                if (apiKey.equals(request.getSession().getAttribute("apiKey"))) {
                    isAuthorized = TRUE;
                }
                s_logger.info("session authorization status: " + isAuthorized);
            }
            if (!isAuthorized && AppOffering.isFree()) {
                // Only the free offering checks the database; any lookup error is swallowed and
                // leaves the request unauthorized.
                try {
                    APIAccessDAO dao = new APIAccessDAO();
                    apiAccessData = dao.select(apiKey);
                    // A found record both authorizes the key and is returned inside AuthData for
                    // the caller.
                    if (apiAccessData != null) {
                        isAuthorized = TRUE;
                    }
                } catch (Exception e) {
                    // ignore
                }
                s_logger.info("DB file authorization status: " + isAuthorized);
            }
            if (!isAuthorized) {
                LicenseManager manager = LicenseManager.getInstance();
                // The license's UserNo feature acts as a last-resort key; an invalid or absent
                // value never matches.
                String licenseAPIKey = manager.getFeature("UserNo");
                if (StringUtil.isValid(licenseAPIKey) && licenseAPIKey.equals(apiKey)) {
                    isAuthorized = TRUE;
                }
                s_logger.info("license.lic file authorization status: " + isAuthorized);
            }
            if (!isAuthorized) {
                s_logger.info("User is not authorized");
                AuthData authData =  new AuthData(FALSE, apiAccessData);
                if ( isWriteResponse ) {
                    writeErrorResponse(response, null, errorMessage, acceptType, xmlRootElement);
                } else {
                    authData.setMessage(errorMessage);
                }
                return authData;
            } else {
                s_logger.info("User is authorized");
                return new AuthData(TRUE, apiAccessData);
            }
        } catch (Exception e) {
            s_logger.error("Failed in isAuthorized(): " + ExceptionUtil.getDetails(e));
            // Any unexpected error counts as unauthorized and reports the caller's errorMessage
            // rather than the exception details.
            AuthData authData =  new AuthData(FALSE, apiAccessData);
            if ( isWriteResponse ) {
                writeErrorResponse(response, null, errorMessage, acceptType, xmlRootElement);
                s_logger.error("Error response written to servlet");
            } else {
                authData.setMessage(errorMessage);
            }
            return authData;
        }
    }

}
