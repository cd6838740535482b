/*
 * Issues a signed token for LDAP credentials posted as JSON, or answers with a JSON error object.
 * doPost runs a fixed chain: content type, body parsing, required fields, LDAP configuration,
 * signing secret, LDAP authentication, then token generation. It stops at the first failing step,
 * and that step writes its reply through sendError as an HTTP status plus a code and message. The
 * servlet keeps no per-request fields, and every helper is a stateless static method, so one
 * instance can serve concurrent requests without shared state.
 */
package com.renvalor.framework.servlet;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.renvalor.framework.entity.LdapConfig;
import com.renvalor.framework.jwt.LdapJwtService;
import com.renvalor.framework.sso.ldap.LdapAuthResult;
import com.renvalor.framework.sso.ldap.LdapAuthService;
import com.renvalor.framework.sso.ldap.LdapUserDetails;
import com.renvalor.framework.sso.util.YcSSOConfigLoader;
import com.renvalor.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * LDAP token endpoint: validates credentials against LDAP and returns a JWT.
 *
 * <p>POST {@code /ldap/token} — JSON body with {@code username} and {@code password}.
 * Response on success: {@code username}, {@code displayName}, {@code email},
 * {@code token} and {@code expires_in}.</p>
 */
public class LdapTokenServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger s_logger = LogManager.getLogger(LdapTokenServlet.class);

    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String UTF_8 = "UTF-8";
    private static final int MAX_USERNAME_LENGTH = 256;
    private static final int MAX_PASSWORD_LENGTH = 1024;

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // The type and encoding are set before any check, so error replies written by sendError
        // are also JSON in UTF-8.
        response.setContentType(CONTENT_TYPE_JSON);
        response.setCharacterEncoding(UTF_8);

        // Content-Type check
        if (!isJsonRequest(request)) {
            sendError(response, HttpServletResponse.SC_BAD_REQUEST,
                    "REQUEST_VALIDATION_FAILED", "Content-Type must be application/json.");
            return;
        }

        // Parse JSON body
        JsonObject body = parseBody(request);
        // A null here covers an empty body, malformed JSON and a literal JSON null, which all get
        // the same reply.
        if (body == null) {
            sendError(response, HttpServletResponse.SC_BAD_REQUEST,
                    "REQUEST_VALIDATION_FAILED", "Invalid JSON body.");
            return;
        }

        // A missing key or a value that is not a primitive yields null, which validateInput then
        // rejects as absent.
        String username = getString(body, "username");
        String password = getString(body, "password");

        String validationError = validateInput(username, password);
        if (validationError != null) {
            sendError(response, HttpServletResponse.SC_BAD_REQUEST,
                    "REQUEST_VALIDATION_FAILED", validationError);
            return;
        }

        // Validate LDAP config presence
        LdapConfig config = YcSSOConfigLoader.getLdapConfig();
        // A non-null result is a description of the problem; it is logged, while the client gets
        // only a generic message.
        String configError = YcSSOConfigLoader.validateLdapConfig(config);
        if (configError != null) {
            s_logger.error("LDAP token request rejected: config invalid - {}", configError);
            sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "LDAP_CONFIG_INVALID",
                    "LDAP authentication is not configured or configuration is invalid.");
            return;
        }
        // The secret is only checked here, because generateToken reads it from config itself;
        // checking before authentication avoids an LDAP bind whose token could never be signed.
        String jwtSecret = YcSSOConfigLoader.resolveLdapJwtSecret(config);
        if (!StringUtil.isValid(jwtSecret)) {
            s_logger.error("LDAP token request rejected: JWT secret not configured.");
            sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "LDAP_JWT_SECRET_MISSING",
                    "JWT signing secret is not configured.");
            return;
        }

        // Authenticate against LDAP
        LdapAuthResult authResult = LdapAuthService.authenticate(config, username, password);
        // The failure code and message from LdapAuthService are passed to the client unchanged
        // with status 401.
        if (!authResult.isSuccess()) {
            s_logger.info("LDAP token request failed for user [{}], code={}",
                    maskUser(username), authResult.getErrorCode());
            sendError(response, HttpServletResponse.SC_UNAUTHORIZED,
                    authResult.getErrorCode(), authResult.getErrorMessage());
            return;
        }

        LdapUserDetails user = authResult.getUserDetails();
        String jwtToken = LdapJwtService.generateToken(config, user);
        // A null token here means LDAP already accepted the user, so the reply is 500 rather than
        // 401.
        if (jwtToken == null) {
            s_logger.error("JWT generation failed after successful LDAP auth for user [{}].",
                    maskUser(username));
            sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "LDAP_TOKEN_GENERATION_FAILED",
                    "Authentication succeeded but failed to generate token. Please contact administrator.");
            return;
        }

        int expiresIn = config.getTokenExpiry();

        // Success response (no session side effects)
        JsonObject successBody = new JsonObject();
        successBody.addProperty("username", user.getUsername());
        // Missing directory attributes become empty strings, so the client always sees both keys.
        successBody.addProperty("displayName", (user.getDisplayName() != null) ? user.getDisplayName() : "");
        successBody.addProperty("email", (user.getEmail() != null) ? user.getEmail() : "");
        successBody.addProperty("token", jwtToken);
        successBody.addProperty("expires_in", Integer.valueOf(expiresIn));

        response.setStatus(HttpServletResponse.SC_OK);
        // Closing the writer commits the response, so the log line below runs after the client has
        // its reply.
        try (PrintWriter out = response.getWriter()) {
            out.write(new Gson().toJson(successBody));
        }
        s_logger.info("LDAP token issued for user [{}].", maskUser(username));
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // sendError sets this status again; the content type and encoding are set here because
        // doGet skips doPost's setup.
        response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        response.setContentType(CONTENT_TYPE_JSON);
        response.setCharacterEncoding(UTF_8);
        sendError(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                "METHOD_NOT_ALLOWED", "POST is required for /ldap/token.");
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private static boolean isJsonRequest(HttpServletRequest request) {
        String ct = request.getContentType();
        // startsWith accepts parameters, so "application/json; charset=utf-8" passes, and
        // toLowerCase also admits "Application/JSON".
        return ct != null && ct.toLowerCase().startsWith(CONTENT_TYPE_JSON);
    }

    private static JsonObject parseBody(HttpServletRequest request) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = request.getReader()) {
            String line;
            // Lines are joined without separators; line breaks in valid JSON can only sit between
            // tokens, so dropping them keeps the document's meaning.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        }
        String body = sb.toString();
        if (!StringUtil.isValid(body)) {
            return null;
        }
        try {
            return new Gson().fromJson(body, JsonObject.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    private static String getString(JsonObject obj, String key) {
        if (obj != null && obj.has(key)) {
            try {
                // getAsString turns a number into text, e.g. 42 becomes "42", while an object,
                // array or JSON null throws and is reported as null.
                return obj.get(key).getAsString();
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    private static String validateInput(String username, String password) {
        if (!StringUtil.isValid(username)) {
            return "username is required.";
        }
        if (!StringUtil.isValid(password)) {
            return "password is required.";
        }
        return null;
    }

    /**
     * Closing the writer ends the response, so each caller returns right after calling this and
     * writes nothing more.
     */
    private static void sendError(HttpServletResponse response, int statusCode,
                                  String code, String message) throws IOException {
        response.setStatus(statusCode);
        JsonObject err = new JsonObject();
        err.addProperty("code", code);
        err.addProperty("message", message);
        try (PrintWriter out = response.getWriter()) {
            out.write(new Gson().toJson(err));
        }
    }

    private static String maskUser(String username) {
        // Names shorter than three characters are hidden entirely; longer ones keep two
        // characters, e.g. "bob" is logged as "bo***".
        if (username == null || username.length() < 3) return "***";
        return username.substring(0, 2) + "***";
    }
}
