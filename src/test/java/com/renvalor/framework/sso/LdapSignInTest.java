package com.renvalor.framework.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvalor.framework.entity.LdapConfig;
import com.renvalor.framework.entity.SSOConfigData;
import com.renvalor.framework.servlet.LdapTokenServlet;
import com.renvalor.framework.sso.ldap.LdapAuthErrorCodes;
import com.renvalor.framework.sso.ldap.LdapAuthResult;
import com.renvalor.framework.sso.ldap.LdapAuthService;
import com.renvalor.framework.sso.util.YcSSOConfigLoader;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindResult;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;
import com.unboundid.util.ssl.TrustStoreTrustManager;
import com.unboundid.util.ssl.cert.ManageCertificates;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * LDAP sign-in (POST /ldap/token) against an in-memory directory on loopback, over ldap:// and ldaps://.
 */
class LdapSignInTest {

    /**
     * Shared by every test in the class, started once in startDirectory and shut down in
     * stopDirectory.
     */
    private static InMemoryDirectoryServer s_server;

    @BeforeAll
    static void startDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // A null schema turns off schema checking, so entries may carry attributes such as
        // sAMAccountName, memberOf or company without defining them.
        config.setSchema(null);
        config.addInMemoryOperationInterceptor(new ActiveDirectoryBindErrors());
        // Port 0 lets the system pick a free port; the real one is read back with getListenPort
        // when the settings are built.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        s_server = new InMemoryDirectoryServer(config);
        s_server.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
        s_server.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        s_server.add("dn: cn=jdoe,ou=people,dc=example,dc=com", "objectClass: person", "cn: jdoe", "sn: Doe",
                "sAMAccountName: jdoe", "displayName: Jane Doe", "mail: jdoe@example.com", "company: Acme",
                "title: SRE", "l: Pune", "userPassword: s3cret", "memberOf: cn=yc-users,dc=example,dc=com");
        s_server.add("dn: cn=bob,ou=people,dc=example,dc=com", "objectClass: person", "cn: bob", "sn: B",
                "sAMAccountName: bob", "userPassword: pw", "memberOf: cn=others,dc=example,dc=com");
        s_server.add("dn: cn=gone,ou=people,dc=example,dc=com", "objectClass: person", "cn: gone", "sn: G",
                "userPassword: pw");
        s_server.startListening();

        SSOConfigData sso = new SSOConfigData();
        sso.setLdap(config(s_server.getListenPort()));
        // The servlet test passes no LdapConfig, so the directory's port must reach it through
        // these loader settings, which must be in place before any test runs.
        YcSSOConfigLoader.setTestConfig(sso);
    }

    @AfterAll
    static void stopDirectory() {
        // Clears the loader's settings before the directory goes away, so later test classes do
        // not see this port.
        YcSSOConfigLoader.setTestConfig(null);
        s_server.shutDown(true);
    }

    /** Bind refusals worded as a directory of the AD kind words them (the sub-code after "data"). */
    static class ActiveDirectoryBindErrors extends InMemoryOperationInterceptor {
        /** A name without a password is an unauthenticated bind, which such directories accept as anonymous. */
        @Override
        public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest bind) {
            if (bind.getRequest().getPassword().getValueLength() == 0) {
                // An empty SimpleBindRequest is anonymous and the in-memory server accepts it, so
                // an empty password is a successful bind here; refusing it is left to
                // LdapAuthService.
                bind.setRequest(new SimpleBindRequest());
            }
        }

        @Override
        public void processSimpleBindResult(InMemoryInterceptedSimpleBindResult bind) {
            BindResult result = bind.getResult();
            if (result.getResultCode() == ResultCode.INVALID_CREDENTIALS) {
                // Only cn=gone gets data 533, and the test expects that to become
                // LDAP_ACCOUNT_DISABLED. Every other refused bind, such as jdoe with "nope", gets
                // 52e and is expected as LDAP_INVALID_CREDENTIALS.
                String data = bind.getRequest().getBindDN().startsWith("cn=gone") ? "533" : "52e";
                bind.setResult(new BindResult(result.getMessageID(), ResultCode.INVALID_CREDENTIALS,
                        "80090308: LdapErr: DSID-0C09044E, comment: AcceptSecurityContext error, data " + data + ", v4563",
                        null, null, null));
            }
        }
    }

    /**
     * Returns a new, fully filled config on each call, so a test may change its copy; refusals
     * sets the group filter to null on its own copy.
     */
    static LdapConfig config(int port) {
        LdapConfig config = new LdapConfig();
        config.setLdapServer("ldap://127.0.0.1");
        config.setLdapPort(port);
        config.setClientSearch("ou=people,dc=example,dc=com");
        // The %s takes the username, so "jdoe" binds as cn=jdoe,ou=people,dc=example,dc=com, the
        // entry holding userPassword s3cret.
        config.setBindFormat("cn=%s,ou=people,dc=example,dc=com");
        // ${username} stands for the signed-in name. Only jdoe holds this memberOf value. bob
        // binds but fails the filter, and gone has no sAMAccountName at all.
        config.setGroupFilter("(&(sAMAccountName=${username})(memberOf=cn=yc-users,dc=example,dc=com))");
        // Expected back unchanged as expires_in in the token response.
        config.setTokenExpiry(600);
        config.setJwtSecret("0123456789abcdef0123456789abcdef");
        return config;
    }

    @Test
    void tokenIsIssuedForADirectoryUser() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/ldap/token");
        request.setContentType("application/json");
        request.setContent("{\"username\":\"jdoe\",\"password\":\"s3cret\"}".getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The JSON body is read as the request content, with username and password as the only
        // fields.
        new LdapTokenServlet().service(request, response);

        assertEquals(200, response.getStatus());
        JsonObject body = JsonParser.parseString(response.getContentAsString()).getAsJsonObject();
        assertEquals("Jane Doe", body.get("displayName").getAsString());
        assertEquals("jdoe@example.com", body.get("email").getAsString());
        // Three dot-separated parts is the compact JWS shape (header, payload, signature) that a
        // JWT takes.
        assertEquals(3, body.get("token").getAsString().split("\\.").length);
        assertEquals(600, body.get("expires_in").getAsInt());
    }

    @Test
    void refusals() {
        // Changed later in this test (group filter set to null), hence a private copy instead of a
        // shared one.
        LdapConfig config = config(s_server.getListenPort());

        LdapAuthResult wrongPassword = LdapAuthService.authenticate(config, "jdoe", "nope");
        assertFalse(wrongPassword.isSuccess());
        assertEquals(LdapAuthErrorCodes.LDAP_INVALID_CREDENTIALS, wrongPassword.getErrorCode());

        // an empty password is no password: it must not bind without one
        assertFalse(LdapAuthService.authenticate(config, "jdoe", "").isSuccess());

        LdapAuthResult disabled = LdapAuthService.authenticate(config, "gone", "wrong");
        assertEquals(LdapAuthErrorCodes.LDAP_ACCOUNT_DISABLED, disabled.getErrorCode());
        assertEquals(LdapAuthErrorCodes.MSG_ACCOUNT_DISABLED, disabled.getErrorMessage());

        // bound, but outside the group the filter asks for
        assertEquals(LdapAuthErrorCodes.LDAP_USER_NOT_FOUND,
                LdapAuthService.authenticate(config, "bob", "pw").getErrorCode());

        // incomplete settings never reach the directory
        config.setGroupFilter(null);
        // Without a group filter the settings are incomplete, and the test expects the generic
        // LDAP_AUTH_FAILED code rather than any bind or search result.
        assertEquals(LdapAuthErrorCodes.LDAP_AUTH_FAILED, LdapAuthService.authenticate(config, "jdoe", "s3cret").getErrorCode());
        // A null password, like an empty one, must never succeed, even with complete settings.
        assertFalse(LdapAuthService.authenticate(config(s_server.getListenPort()), "jdoe", null).isSuccess());
    }

    @Test
    void userDetailsComeFromTheEntryAndFilterValuesAreEscaped() {
        // company, title and l come straight from jdoe's entry and are exposed as company, title
        // and location.
        LdapAuthResult ok = LdapAuthService.authenticate(config(s_server.getListenPort()), "jdoe", "s3cret");
        assertTrue(ok.isSuccess());
        assertEquals("jdoe", ok.getUserDetails().getUsername());
        assertEquals("Acme", ok.getUserDetails().getCompany());
        assertEquals("SRE", ok.getUserDetails().getTitle());
        assertEquals("Pune", ok.getUserDetails().getLocation());

        // a wildcard in the name matches no other entry: it binds as "cn=\*" and fails
        assertFalse(LdapAuthService.authenticate(config(s_server.getListenPort()), "*", "s3cret").isSuccess());
    }

    @Test
    void anUnreachableServerRefuses() throws Exception {
        int port;
        // Takes a port that is free right now and closes the socket at once, so nothing listens
        // there when authenticate connects.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        LdapAuthResult result = LdapAuthService.authenticate(config(port), "jdoe", "s3cret");
        assertFalse(result.isSuccess());
        // A failed sign-in carries no user details at all, not an empty object.
        assertEquals(null, result.getUserDetails());
    }

    @Test
    void ldapsChecksTheDirectorysCertificate() throws Exception {
        File keyStore = File.createTempFile("ldaps", ".p12");
        // Only the unique name is wanted: the file is removed so the certificate tool creates the
        // keystore itself instead of finding an empty file at that path.
        keyStore.delete();
        keyStore.deleteOnExit();
        char[] pin = "changeit".toCharArray();
        assertEquals(ResultCode.SUCCESS, ManageCertificates.main(null, OutputStream.nullOutputStream(), OutputStream.nullOutputStream(), "generate-self-signed-certificate",
                "--keystore", keyStore.getPath(), "--keystore-password", "changeit", "--keystore-type", "PKCS12",
                "--alias", "server", "--subject-dn", "CN=localhost", "--subject-alternative-name-ip-address", "127.0.0.1"));
        // The key manager serves the new certificate; the trust manager is the server's own and
        // only concerns client certificates.
        SSLUtil serverSSL = new SSLUtil(new KeyStoreKeyManager(keyStore, pin, "PKCS12", null), new TrustAllTrustManager());
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("ldaps", InetAddress.getLoopbackAddress(), 0,
                serverSSL.createSSLServerSocketFactory(), serverSSL.createSSLSocketFactory()));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        server.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        server.add("dn: cn=jdoe,ou=people,dc=example,dc=com", "objectClass: person", "cn: jdoe", "sn: Doe",
                "sAMAccountName: jdoe", "userPassword: s3cret", "memberOf: cn=yc-users,dc=example,dc=com");
        server.startListening();
        // SSLContext.setDefault is JVM-wide, so the previous default is kept and restored in the
        // finally block, whatever the assertions do.
        SSLContext previous = SSLContext.getDefault();
        try {
            LdapConfig ldaps = config(server.getListenPort());
            ldaps.setLdapServer("ldaps://127.0.0.1");
            // a certificate the JVM does not trust is refused
            assertFalse(LdapAuthService.authenticate(ldaps, "jdoe", "s3cret").isSuccess());

            // Trusting this keystore in the default context is what turns the first refusal into a
            // success. That only holds if the service builds its TLS connections from the JVM
            // default context. The true argument also checks the certificate's validity dates.
            SSLContext.setDefault(new SSLUtil(new TrustStoreTrustManager(keyStore, pin, "PKCS12", true))
                    .createSSLContext());
            LdapAuthResult trusted = LdapAuthService.authenticate(ldaps, "jdoe", "s3cret");
            // On failure the error code is the assertion message.
            assertTrue(trusted.isSuccess(), trusted.getErrorCode());
        } finally {
            SSLContext.setDefault(previous);
            server.shutDown(true);
        }
    }
}
