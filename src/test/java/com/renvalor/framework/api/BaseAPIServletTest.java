/*
 * Checks BaseAPIServlet.isAuthorized against a key registry written fresh before each test: a
 * Properties file saved as XML in the upload directory, mapping one organisation name to its key,
 * and deleted afterwards. Each call builds a POST request with or without apiKey and asks for a
 * JSON answer, so a refusal can be read back from the response as JSON.
 */
package com.renvalor.framework.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvalor.framework.entity.AuthData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * API keys: a key listed in key-registry.xml (one key per organisation) is accepted, in the
 * plain and in the "ou@key" form; another key, or none, is refused with a JSON fault.
 */
class BaseAPIServletTest {
    private File registry;

    @BeforeEach
    void writeRegistry() throws Exception {
        // Falls back to a folder under target when -DuploadDir is absent, because the registry is
        // written into that directory.
        if (System.getProperty("uploadDir") == null) {
            System.setProperty("uploadDir", "target/test-uploadDir");
        }
        File dir = new File(System.getProperty("uploadDir"));
        dir.mkdirs();
        registry = new File(dir, "key-registry.xml");
        Properties keys = new Properties();
        // The organisation name is the property key and the API key is its value; that pairing is
        // what makes "payments-team@k-123" valid.
        keys.setProperty("payments-team", "k-123");
        try (OutputStream out = new FileOutputStream(registry)) {
            keys.storeToXML(out, null);
        }
    }

    @AfterEach
    void removeRegistry() {
        // Deleting the file after each test means every test reads only the registry its own setup
        // wrote.
        registry.delete();
    }

    private static AuthData authorize(String apiKey, MockHttpServletResponse response) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/analyzeGC");
        // A null key leaves the parameter out entirely, which produces the missing-key message
        // rather than the refusal.
        if (apiKey != null) {
            request.setParameter("apiKey", apiKey);
        }
        // Hands the mock response in, so any refusal is written to it in the JSON form requested.
        return BaseAPIServlet.isAuthorized(request, response, AcceptType.JSON, "gceasyResponse");
    }

    @Test
    void registeredKeyIsAccepted() {
        assertTrue(authorize("k-123", new MockHttpServletResponse()).isAuthorized());
        // The ou@key form puts the organisation's name before the key.
        assertTrue(authorize("payments-team@k-123", new MockHttpServletResponse()).isAuthorized());
    }

    @Test
    void otherOrMissingKeyIsRefused() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        assertFalse(authorize("k-999", response).isAuthorized());
        JsonObject answer = JsonParser.parseString(response.getContentAsString()).getAsJsonObject();
        // The reason sits inside a "fault" object of the JSON reply.
        assertEquals("Not Authorized to access the API", answer.getAsJsonObject("fault").get("reason").getAsString());

        MockHttpServletResponse missing = new MockHttpServletResponse();
        assertFalse(authorize(null, missing).isAuthorized());
        assertTrue(missing.getContentAsString().contains("apiKey is missing"));
    }
}
