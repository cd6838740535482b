/*
 * Checks the REST sign-in at /ldap/token against an UnboundID in-memory directory on a free
 * loopback port. Setup adds one user entry with a known password and installs an LDAP
 * configuration through YcSSOConfigLoader.setTestConfig. Each test then calls
 * LdapTokenServlet.doPost directly with a JSON body. The directory and the injected configuration
 * live for the whole class and are removed after the last test.
 */
package com.renvalor.framework.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.renvalor.framework.entity.LdapConfig;
import com.renvalor.framework.entity.SSOConfigData;
import com.renvalor.framework.sso.util.YcSSOConfigLoader;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * LDAP sign-in for the REST API (/ldap/token) against an in-memory directory on loopback: a
 * wrong password gets 401 (a token for the right one: sso.LdapSignInTest).
 */
class LdapTokenServletTest {
    private static InMemoryDirectoryServer directory;

    @BeforeAll
    static void startDirectory() throws Exception {
        // The base DN under which every entry below is added.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 on the loopback address lets the listener take a free port, read back later with
        // getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        // A null schema turns off schema checking, so sAMAccountName can be added to an
        // inetOrgPerson entry.
        config.setSchema(null);
        directory = new InMemoryDirectoryServer(config);
        // Entries must be added parent first, in this order: domain, people unit, then the user.
        directory.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
        directory.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        // The userPassword value is what a bind as alice is checked against.
        directory.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice",
                "sAMAccountName: alice", "cn: Alice", "sn: A", "displayName: Alice A", "mail: alice@example.com",
                "userPassword: wonderland");
        // Listening starts only after the data is in, so no client can see a partial tree.
        directory.startListening();

        LdapConfig ldap = new LdapConfig();
        ldap.setLdapServer("ldap://127.0.0.1");
        // The port is read after startListening, once the free port is known.
        ldap.setLdapPort(directory.getListenPort());
        ldap.setClientSearch("ou=people,dc=example,dc=com");
        // %s is replaced by the submitted username, so alice binds as
        // uid=alice,ou=people,dc=example,dc=com.
        ldap.setBindFormat("uid=%s,ou=people,dc=example,dc=com");
        // ${username} in the filter is filled in with the submitted name, which matches the uid of
        // the entry.
        ldap.setGroupFilter("(uid=${username})");
        ldap.setTokenExpiry(900);
        ldap.setJwtSecret("a-test-signing-secret-of-at-least-32-bytes!!");
        SSOConfigData sso = new SSOConfigData();
        sso.setLdap(ldap);
        // The injected configuration replaces any loaded one until it is set back to null after
        // all tests.
        YcSSOConfigLoader.setTestConfig(sso);
    }

    @AfterAll
    static void stopDirectory() {
        YcSSOConfigLoader.setTestConfig(null);
        // true also closes any connections still open to the directory.
        directory.shutDown(true);
    }

    /**
     * Posts username and password as a JSON body without a container, and returns the response for
     * its status.
     */
    private static MockHttpServletResponse token(String username, String password) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/ldap/token");
        request.setContentType("application/json");
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("password", password);
        request.setContent(body.toString().getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        new LdapTokenServlet().doPost(request, response);
        return response;
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        // looking-glass does not match alice's stored password, so the bind fails and the servlet
        // answers 401.
        assertEquals(401, token("alice", "looking-glass").getStatus());
    }
}
