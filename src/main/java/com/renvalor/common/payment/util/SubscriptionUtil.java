/*
 * Static helpers around the payment API. They map requests to an app and plan, pick the price id
 * for a plan, find or create the customer, create or upgrade a subscription, read its period end
 * and report failures to the team. Each provider call is preceded by applyApiBase, so a
 * -Dstripe.apiBase set after class load still takes effect. Per-app user data is read through the
 * ByApp helpers: FAST_THREAD uses the ft fields and every other app uses the GC fields.
 */
package com.renvalor.common.payment.util;

import com.renvalor.common.entity.SubscriptionType;
import com.renvalor.common.payment.servlet.SubscriptionCancelServlet.SubscriptionCancelRequest;
import com.renvalor.common.payment.servlet.SubscriptionServlet;
import com.renvalor.common.payment.servlet.SubscriptionServlet.SubscriptionRequest;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.stripe.Stripe;
import com.stripe.exception.StripeException;
import com.stripe.model.Customer;
import com.stripe.model.Subscription;
import com.stripe.model.SubscriptionItem;
import com.stripe.param.CustomerCreateParams;
import com.stripe.param.SubscriptionCreateParams;
import com.stripe.param.SubscriptionUpdateParams;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Subscriptions of the paid plans through the payment provider's API (stripe-java). The setting
 * -Dstripe.apiBase points the API at another host (here: the local stand-in).
 */
public class SubscriptionUtil {
    private static final Logger s_logger = LogManager.getLogger(SubscriptionUtil.class);

    /**
     * Name of the system property that applyApiBase reads.
     */
    public static final String STRIPE_API_BASE = "stripe.apiBase";

    static {
        // Runs once at class load, so provider calls made without applyApiBase also use the
        // override when the property was already set.
        applyApiBase();
    }

    /** Points the payment API at the host -Dstripe.apiBase names, when set. */
    public static void applyApiBase() {
        String apiBase = System.getProperty(STRIPE_API_BASE);
        // When isValid rejects the value, the library's default base stays in place.
        if (StringUtil.isValid(apiBase)) {
            // Trimmed so stray whitespace in the property does not end up in request URLs.
            Stripe.overrideApiBase(apiBase.trim());
        }
    }

    public static App getAppType(SubscriptionRequest request) {
        return App.lineantValueOf(request.getApp());
    }

    public static App getAppType(SubscriptionCancelRequest request) {
        return App.lineantValueOf(request.getApp());
    }

    public static SubscriptionType getPlanType(SubscriptionRequest request) {
        return SubscriptionType.lineantValueOf(request.getPlan());
    }

    public static String getCancelRequestType(SubscriptionCancelRequest request) {
        return request.getType();
    }

    /** The provider's price of the plan for the app; null when the app has no such plan. */
    public static String getPriceId(SubscriptionType plan, App app) {
        // Only PRO and PRO_PP on GC_EASY or FAST_THREAD give an id. For example, (PRO_PP,
        // FAST_THREAD) gives FT_PRO_PP_SUBSCRIPTION_PLAN_ID, while BASIC, a null plan or any other
        // app gives null.
        if (App.GC_EASY == app) {
            return SubscriptionType.PRO == plan ? SubscriptionServlet.GC_PRO_SUBSCRIPTION_PLAN_ID
                    : SubscriptionType.PRO_PP == plan ? SubscriptionServlet.GC_PRO_PP_SUBSCRIPTION_PLAN_ID : null;
        }
        if (App.FAST_THREAD == app) {
            return SubscriptionType.PRO == plan ? SubscriptionServlet.FT_PRO_SUBSCRIPTION_PLAN_ID
                    : SubscriptionType.PRO_PP == plan ? SubscriptionServlet.FT_PRO_PP_SUBSCRIPTION_PLAN_ID : null;
        }
        return null;
    }

    /** The user's customer at the payment provider, created on first use; null when that fails. */
    public static String getCustomerId(User user) {
        // An id already on the user is reused without contacting the provider.
        if (StringUtil.isValid(user.getStripeCustomerId())) {
            return user.getStripeCustomerId();
        }
        try {
            applyApiBase();
            // The new id is returned but not stored on the user here; unless the caller stores it,
            // a later call creates another customer.
            return Customer.create(CustomerCreateParams.builder().setEmail(user.getEmail()).setName(user.getName()).build()).getId();
        } catch (StripeException e) {
            s_logger.error("Failed to create the customer of " + user.getEmail() + ": " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * A subscription waiting for its first payment (its latest invoice carries the secret the
     * payment form confirms). In test mode the servlet's own mock subscription.
     */
    public static Subscription subscribe(String customerId, String priceId, User user, App app, SubscriptionType plan,
                                         HttpServletRequest request) throws StripeException {
        // In test context no provider call is made; the mock is an inner instance of a new
        // SubscriptionServlet.
        if (TContext.isTest()) {
            return new SubscriptionServlet().new MockSubscription();
        }
        applyApiBase();
        // DEFAULT_INCOMPLETE leaves the subscription incomplete until its first invoice is paid,
        // and the expand returns the invoice's confirmation secret inline. The metadata records
        // app, plan and user id as texts, for example userId "42".
        SubscriptionCreateParams params = SubscriptionCreateParams.builder().setCustomer(customerId)
                .addItem(SubscriptionCreateParams.Item.builder().setPrice(priceId).build())
                .setPaymentBehavior(SubscriptionCreateParams.PaymentBehavior.DEFAULT_INCOMPLETE)
                .addExpand("latest_invoice.confirmation_secret")
                .putMetadata("app", String.valueOf(app)).putMetadata("plan", String.valueOf(plan))
                .putMetadata("userId", String.valueOf(user.getUserId())).build();
        return Subscription.create(params);
    }

    /** Moves the user's subscription of the app to the PRO price. */
    public static Subscription upgradeSubscription(App app, User user, HttpServletRequest request) throws StripeException {
        applyApiBase();
        Subscription subscription = Subscription.retrieve(getSubscriptionIdByApp(app, user));
        // Only the first item is moved to the new price, so the subscription is taken to hold a
        // single item.
        SubscriptionItem item = subscription.getItems().getData().get(0);
        SubscriptionUpdateParams params = SubscriptionUpdateParams.builder()
                .addItem(SubscriptionUpdateParams.Item.builder().setId(item.getId()).setPrice(getPriceId(SubscriptionType.PRO, app)).build())
                .setProrationBehavior(SubscriptionUpdateParams.ProrationBehavior.CREATE_PRORATIONS).build();
        return subscription.update(params);
    }

    /** End of the current billing period (Unix seconds), read from the subscription's first item. */
    public static Long getCurrentPeriodEnd(Subscription subscription) {
        // A mock subscription answers from its own getter instead of the items list.
        if (subscription instanceof SubscriptionServlet.MockSubscription) {
            return ((SubscriptionServlet.MockSubscription) subscription).getCurrentPeriodEnd();
        }
        return subscription.getItems().getData().get(0).getCurrentPeriodEnd();
    }

    /**
     * A null plan leaves a blank where the plan name goes, and a null app reads "the app".
     */
    public static String getSubscriptionFailedMessage(SubscriptionType plan, App app) {
        return "Sorry! We couldn't subscribe you to the " + (plan != null ? plan.getPlanName() : "") + " plan of "
                + (app != null ? app.toString() : "the app") + ". Please try again or contact " + EmailSender.TEAM_EMAIL + ".";
    }

    public static void sendSubscriptionFailedEmailToTeam(User user, String app, String plan, String reason) {
        // Mail failures are logged and never rethrown, so the caller's flow goes on whether or not
        // the notice was sent.
        try {
            EmailSender.send(EmailSender.FROM, EmailSender.TEAM_EMAIL, "Subscription failed: " + app + " " + plan,
                    "User: " + user.getEmail() + " (" + user.getUserId() + ")<br/>App: " + app + "<br/>Plan: " + plan
                            + "<br/>Reason: " + reason, null, null, null);
        } catch (Exception e) {
            s_logger.error("Failed to mail the failed subscription of " + user.getEmail() + ": " + ExceptionUtil.getDetails(e));
        }
    }

    /** The user's plan on the app (GC_EASY: user_type, FAST_THREAD: ft_user_type). */
    public static UserType getUserTypeByApp(App app, User user) {
        // Any app other than FAST_THREAD, null included, reads user_type.
        return App.FAST_THREAD == app ? user.getFtUserType() : user.getUserType();
    }

    public static SubscriptionType getSubscriptionTypeByUserType(App app, User user) {
        UserType userType = getUserTypeByApp(app, user);
        // PREMIUM maps to PRO and PREMIUM_PP to PRO_PP; every other type, null included, maps to
        // BASIC.
        return UserType.PREMIUM == userType ? SubscriptionType.PRO
                : UserType.PREMIUM_PP == userType ? SubscriptionType.PRO_PP : SubscriptionType.BASIC;
    }

    public static String getSubscriptionIdByApp(App app, User user) {
        // The same split as getUserTypeByApp; upgradeSubscription uses it to find the subscription
        // to retrieve.
        return App.FAST_THREAD == app ? user.getFtStripeSubscriptionId() : user.getStripeSubscriptionId();
    }
}
