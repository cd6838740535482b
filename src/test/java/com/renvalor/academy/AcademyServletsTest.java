/*
 * Calls two academy servlets through their service method with mock requests and parses the JSON
 * each writes. The price test runs a JDK HttpServer on a free loopback port, points the
 * AcademyUtil.PARITY_DEALS_URL property at it and records the body it receives. The after-each
 * hook clears that property and stops the server, because the next test must see no pricing URL.
 */
package com.renvalor.academy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvalor.academy.servlet.AcademyCoursePriceDetailsServlet;
import com.renvalor.academy.servlet.AcademyQuestionServlet;
import com.renvalor.academy.util.AcademyUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The academy course price (/ac-get-course-price) with the purchasing-power discount of a pricing
 * service on loopback, and the checks a question (/question-submit) passes before it is stored.
 */
class AcademyServletsTest {

    private HttpServer pricing;

    @AfterEach
    void stopPricingService() {
        // Cleared after every test, because test order is not fixed and the no-service test
        // depends on the property being absent.
        System.clearProperty(AcademyUtil.PARITY_DEALS_URL);
        if (pricing != null) {
            pricing.stop(0);
        }
    }

    /**
     * service dispatches on the request's method, so a POST reaches doPost. The written body must
     * be a JSON object, or parsing throws.
     */
    static JsonObject post(javax.servlet.http.HttpServlet servlet, MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        return JsonParser.parseString(response.getContentAsString()).getAsJsonObject();
    }

    @Test
    void thePriceCarriesTheVisitorsParityDiscount() throws Exception {
        // Set on the server's handler thread and read on the test thread; the atomic reference
        // makes the value visible across the two.
        AtomicReference<String> asked = new AtomicReference<>();
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        pricing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pricing.createContext("/", exchange -> {
            asked.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "{\"discountPercentage\":40,\"couponCode\":\"PPP40\",\"country\":\"Brazil\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        pricing.start();
        System.setProperty(AcademyUtil.PARITY_DEALS_URL, "http://127.0.0.1:" + pricing.getAddress().getPort() + "/deal");

        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/ac-get-course-price");
        // The servlet must forward this remote address as the ip field of its call to the pricing
        // service, as the last assertion checks.
        request.setRemoteAddr("203.0.113.9");
        request.setContent("{}".getBytes(StandardCharsets.UTF_8));
        JsonObject res = post(new AcademyCoursePriceDetailsServlet(), request);

        assertTrue(res.get("status").getAsBoolean());
        assertEquals("./ac-course-java-performance.jsp", res.get("redirectTo").getAsString());
        // results carries the price as a JSON string, not a nested object, so it is parsed a
        // second time.
        JSONObject price = new JSONObject(res.get("results").getAsString());
        assertEquals(40, price.getInt("discountPercentage"));
        assertEquals(180, price.getInt("discountPrice"));
        assertEquals("PPP40", price.getString("couponCode"));
        assertEquals("Brazil", price.getString("country"));
        assertEquals("203.0.113.9", new JSONObject(asked.get()).getString("ip"));
    }

    @Test
    void withoutAPricingServiceNoPriceIsOffered() throws Exception {
        // No property is set, so the servlet has no pricing URL and must answer status false
        // without results.
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/ac-get-course-price");
        request.setContent("{}".getBytes(StandardCharsets.UTF_8));
        JsonObject res = post(new AcademyCoursePriceDetailsServlet(), request);
        assertFalse(res.get("status").getAsBoolean());
        assertFalse(res.has("results"));
    }

    @Test
    void aQuestionNeedsADescriptionAndASignedInUser() throws Exception {
        MockHttpServletRequest blank = new MockHttpServletRequest("POST", "/question-submit");
        JsonObject noText = post(new AcademyQuestionServlet(), blank);
        assertFalse(noText.get("status").getAsBoolean());
        assertEquals(AcademyQuestionServlet.VALIDATION_MSG, noText.get("message").getAsString());

        // The blank request above also had no user, yet it got VALIDATION_MSG, so the description
        // is checked before the session user.
        MockHttpServletRequest anonymous = new MockHttpServletRequest("POST", "/question-submit");
        anonymous.addParameter(AcademyQuestionServlet.QUESTION_DESC, "Why is my old gen growing?");
        JsonObject noUser = post(new AcademyQuestionServlet(), anonymous);
        assertFalse(noUser.get("status").getAsBoolean());
        assertTrue(noUser.get("message").getAsString().contains("Session Expired"));
    }
}
