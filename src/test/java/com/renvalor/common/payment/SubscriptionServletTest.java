/*
 * Posts a subscribe request straight to SubscriptionServlet.doPost and checks the result against
 * the payment API, served by StripeStandIn on a free port. Setup runs once per class. It prepares
 * the accounts database and sets and applies the API base property. It also writes a payment.xml
 * under uploadDir with a secret key and a plan ID and amount for each app and plan. The class
 * teardown undoes the server, the property and the file.
 */
package com.renvalor.common.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvalor.common.payment.servlet.SubscriptionServlet;
import com.renvalor.common.payment.util.SubscriptionUtil;
import com.renvalor.dao.AccountsTestDB;
import com.renvalor.entity.User;
import com.renvalor.util.AESUtil;
import com.stripe.model.Subscription;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import standin.stripe.StripeStandIn;

/**
 * Subscribing to a paid plan through the payment API, here the local stand-in (-Dstripe.apiBase):
 * the subscription is created unpaid and the payment form gets its secret.
 */
class SubscriptionServletTest {
    private static StripeStandIn stripe;
    private static File paymentXml;

    @BeforeAll
    static void start() throws Exception {
        AccountsTestDB.init();
        stripe = new StripeStandIn(0);
        stripe.start();
        System.setProperty(SubscriptionUtil.STRIPE_API_BASE, stripe.apiBase());
        // Called after the property is set, so the client it configures uses the local base.
        SubscriptionUtil.applyApiBase();
        Properties payment = new Properties();
        payment.setProperty("SECRET_KEY", "sk_test_standin");
        // Two apps times five plans give ten entries of each kind; for example, GC_PRO_PLAN_ID is
        // price_GC_PRO with amount 100.
        for (String app : new String[] {"GC", "FT"}) {
            for (String plan : new String[] {"PRO", "PRO_PP", "PRO_OLD", "PRO_PP_OLD", "PRO_30"}) {
                payment.setProperty(app + "_" + plan + "_PLAN_ID", "price_" + app + "_" + plan);
                payment.setProperty(app + "_" + plan + "_PLAN_AMOUNT", "100");
            }
        }
        // A GC plan with no plan suffix is listed as well, alongside the per-plan entries.
        payment.setProperty("GC_PLAN_ID", "price_GC");
        payment.setProperty("GC_PLAN_AMOUNT", "100");
        // uploadDir must be given as a system property, since new File with a null path throws
        // NullPointerException.
        File dir = new File(System.getProperty("uploadDir"));
        dir.mkdirs();
        paymentXml = new File(dir, "payment.xml");
        try (OutputStream out = new FileOutputStream(paymentXml)) {
            payment.storeToXML(out, null);
        }
    }

    @AfterAll
    static void stop() {
        stripe.stop();
        System.clearProperty(SubscriptionUtil.STRIPE_API_BASE);
        // Removed so later test classes do not read this payment configuration.
        paymentXml.delete();
    }

    @Test
    void subscriptionStartsUnpaid() throws Exception {
        User user = AccountsTestDB.newUser("secret", true);
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/subscribe");
        JsonObject body = new JsonObject();
        // The user ID is sent as its decimal string, encrypted with AESUtil under this key.
        body.addProperty("userId", AESUtil.encrypt(String.valueOf(user.getUserId()), "AES_KEY_PLACEHOLDER"));
        body.addProperty("app", "GC_EASY");
        body.addProperty("plan", "PRO");
        request.setContent(body.toString().getBytes(StandardCharsets.UTF_8));
        request.setContentType("application/json");
        MockHttpServletResponse response = new MockHttpServletResponse();
        new SubscriptionServlet().doPost(request, response);

        JsonObject answer = JsonParser.parseString(response.getContentAsString()).getAsJsonObject();
        assertEquals(true, answer.get("status").getAsBoolean(), answer.toString());
        // data is an array whose first element holds its values under a map field.
        JsonObject data = answer.getAsJsonArray("data").get(0).getAsJsonObject().getAsJsonObject("map");
        String subscriptionId = data.get("subId").getAsString();
        // The returned secret must be the payment intent's, which starts with pi_.
        assertTrue(data.get("clientSecret").getAsString().startsWith("pi_"));

        // Read back through the Stripe client, now aimed at the local base: the new subscription
        // must still be incomplete, that is unpaid.
        assertEquals("incomplete", Subscription.retrieve(subscriptionId).getStatus());
    }
}
