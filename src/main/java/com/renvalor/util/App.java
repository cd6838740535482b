/*
 * Each constant pairs a page-name prefix with a pricing page, and the page methods build names
 * from that prefix, so one JSP set per app is picked at run time. getApp(request) chooses the
 * constant from the servlet path and falls back to -Dapp, then YC; lineantValueOf turns property
 * or link text into a constant. YC and YCC share their prefix and pages and differ only in which
 * cloud instances pick YCC.
 */
package com.renvalor.util;

import javax.servlet.http.HttpServletRequest;

/**
 * The applications served by this program, with the pages each one uses.
 */
public enum App {

	GC_EASY("gc", "pricing.jsp"),
	FAST_THREAD("ft", "ft-pricing.jsp"),
	HEAP_HERO("heap", "heap-pricing.jsp"),
	YC("yc", "yc-pricing.jsp"),
	YCC("yc", "yc-pricing.jsp"),
	ACADEMY("ac", "ac-checkout.jsp"),
	NO_APP("", "pricing.jsp");

	/** Page-name prefix of the app, e.g. "gc" gives "gc-index.jsp". */
	public final String prefix;

	private final String pricingPage;

	App(String prefix, String pricingPage) {
		this.prefix = prefix;
		this.pricingPage = pricingPage;
	}

	/** The app this process runs: -Dapp when set, else the whole suite (YC). */
	public static App getApp() {
		// An unset or unknown -Dapp gives null here and so YC.
		App app = lineantValueOf(System.getProperty("app"));
		return app != null ? app : YC;
	}

	/**
	 * The app a request belongs to: the one whose pages the servlet path names (gc-, ft-, heap-,
	 * ac-, yc- pages), else the process-wide app.
	 */
	public static App getApp(HttpServletRequest request) {
		if (request == null) {
			return getApp();
		}
		String path = request.getServletPath();
		if (path != null) {
			// The tests run in this order and the first hit wins, e.g. "/heap-index.jsp" gives
			// HEAP_HERO, while "/index.jsp" matches none and falls through to getApp().
			if (path.startsWith("/gc-") || path.startsWith("/diamondgc") || "/pricing.jsp".equals(path)) {
				return GC_EASY;
			}
			if (path.startsWith("/ft-") || path.startsWith("/fastthread")) {
				return FAST_THREAD;
			}
			if (path.startsWith("/heap-")) {
				return HEAP_HERO;
			}
			if (path.startsWith("/ac-") || path.startsWith("/java-performance-training")) {
				return ACADEMY;
			}
			if (path.startsWith("/yc-")) {
				// The same yc- pages map to YCC on a dashboard or receiver instance and to YC
				// everywhere else.
				return CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance() ? YCC : YC;
			}
		}
		return getApp();
	}

	/** A lenient valueOf: ignores case, surrounding blanks and '-' for '_'; null when no app matches. */
	public static App lineantValueOf(String name) {
		if (name == null) {
			return null;
		}
		String key = name.trim().toUpperCase().replace('-', '_');
		for (App app : values()) {
			if (app.name().equals(key)) {
				return app;
			}
		}
		return null;
	}

	/** The stand-alone analysis tools (GC, thread and heap). */
	public static boolean isToolkitApp(App app) {
		return app == GC_EASY || app == FAST_THREAD || app == HEAP_HERO;
	}

	/** A page name made fit for RequestDispatcher forwarding: context-relative, starting with '/'. */
	public static String fwdFriendlyURL(String url) {
		if (url == null) {
			return null;
		}
		if (url.startsWith("./")) {
			// e.g. "./gc-index.jsp" becomes "/gc-index.jsp", "gc-index.jsp" gains a leading '/',
			// and "/x.jsp" is kept as is.
			url = url.substring(1);
		}
		return url.startsWith("/") ? url : "/" + url;
	}

	private String page(String name) {
		// NO_APP has an empty prefix, so its pages are the bare names: indexPage gives "index.jsp"
		// rather than "-index.jsp".
		return prefix.isEmpty() ? name : prefix + "-" + name;
	}

	/** The error page, context-relative (forwarded to or appended to the context path). */
	public String errorPage() {
		// Only this method and registrationConfirmationPage add a leading '/', as forwarding
		// needs; the other page methods give relative names.
		return "/" + page("error.jsp");
	}

	public String indexPage() {
		return page("index.jsp");
	}

	public String pricingPage() {
		return pricingPage;
	}

	public String myProfilePage() {
		return page("my-profile.jsp");
	}

	public String dashboardPage() {
		return this == YC || this == YCC ? "yc-dashboard-calendar.jsp" : page("dashboard.jsp");
	}

	public String thankyouPage() {
		return page("thankyou.jsp");
	}

	public String userReviewPage() {
		return page("user-review.jsp");
	}

	public String signInModal() {
		return this == YC || this == YCC ? "yc-signin.jsp" : page("signin-modal.jsp");
	}

	public String paymentHistoryPage() {
		return page("payment-history.jsp");
	}

	public String registrationConfirmationPage() {
		return "/" + page("account-verification.jsp");
	}

	public String alertSettingsPage() {
		return page("alert-settings.jsp");
	}

	public String getMenu() {
		return page("menu.jsp");
	}

	public String getFooter() {
		return page("footer.jsp");
	}

	public String getFavIcn() {
		// e.g. GC_EASY gives "images/gc-favicon.ico" and NO_APP gives "images/favicon.ico".
		return "images/" + page("favicon.ico");
	}
}
