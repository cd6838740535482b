/*
 * Builds Google Tag Manager markup for the app that served a request. getScriptsBasedOnAppName and
 * googleMangerScriptHeader pick a container id from App.getApp(request) and the offering, then
 * pass it to buildNoScript for an iframe fallback or to buildScript for the loader JavaScript.
 * getGoogleTagManagerNoScript wraps the noscript path, and like googleMangerScriptHeader it stores
 * its result in a public static field that the next call overwrites. Errors are logged and yield
 * an empty string for the noscript path or null for the header script.
 */
package com.renvalor.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds Google Tag Manager snippets per app. Each call computes the snippet for the app of its
 * own request. The static fields only hold the last result.
 */
public class GoogleTagManager {
    private static final Logger s_logger = LogManager.getLogger(GoogleTagManager.class);
    /**
     * Holds the last result.
     */
    public static volatile String googleTagScript = "";
    public static String getGoogleTagManagerNoScript(HttpServletRequest request) {
        // Computed on every call, since the id depends on the app of the request.
        String script = "";
        try {
            // Exceptions from the app lookup are already caught inside getScriptsBasedOnAppName,
            // so this catch only guards the call itself; script stays "" if it fires.
            script = getScriptsBasedOnAppName(request);
        } catch (Exception e) {
            s_logger.error("Failed in getGoogleTagManagerNoScript : " + ExceptionUtil.getBriefDetails(e));
        }
        googleTagScript = script;
        return script;
    }

    public static String getScriptsBasedOnAppName(HttpServletRequest request) {
        String script = "";
        try {
            App app = App.getApp(request);
            // The checks run in order without else, so a later match replaces an earlier one: with
            // the cloud offering active and the app GC_EASY, the GTM-PLACEHOLDER4 snippet is
            // returned. When nothing matches, the result stays "".
            if (App.YCC == app || AppOffering.isYCCloud()) {
                script = buildNoScript("GTM-PLACEHOLDER1");
            }
            if (App.FAST_THREAD == app) {
                script = buildNoScript("GTM-PLACEHOLDER2");
            }
            if (App.HEAP_HERO == app) {
                script = buildNoScript("GTM-PLACEHOLDER3");
            }
            if (App.GC_EASY == app) {
                script = buildNoScript("GTM-PLACEHOLDER4");
            }
        } catch (Exception e) {
            s_logger.error("Failed in getScriptsBasedOnAppName :" + ExceptionUtil.getBriefDetails(e));
        }
        return script;
    }

    public static String buildNoScript(String id) {
        StringBuilder sb = new StringBuilder();
        sb.append("<!-- Google Tag Manager (noscript) -->\n");
        // The id is inserted as-is into the iframe's src query string.
        sb.append("<noscript><iframe src=\"https://www.googletagmanager.com/ns.html?id=" + id + "\"");
        sb.append(" height=\"0\" width=\"0\" style=\"display:none;visibility:hidden\"></iframe></noscript>\n");
        sb.append("<!-- End Google Tag Manager (noscript) -->");
        return sb.toString();
    }

    /**
     * Holds the last result. It is null when no app matched, so googleMangerScriptHeader can return null.
     */
    public static String s_googleTagManagerScript = null;

    public static String googleMangerScriptHeader(HttpServletRequest request) {
        // Starts as null rather than "", so a request matching no app, or one whose lookup throws,
        // returns null.
        String script = null;
        try {
            App app = App.getApp(request);
            // Same later-match-wins order as the noscript path.
            if (App.YCC == app || AppOffering.isYCCloud()) {
                script = buildScript("GTM-PLACEHOLDER1");
            }
            if (App.FAST_THREAD == app) {
                script = buildScript("GTM-PLACEHOLDER2");
            }
            if (App.HEAP_HERO == app) {
                script = buildScript("GTM-PLACEHOLDER3");
            }
            if (App.GC_EASY == app) {
                script = buildScript("GTM-PLACEHOLDER4");
            }
        } catch (Exception e) {
            s_logger.error("Failed in googleMangerScriptHeader :" + ExceptionUtil.getBriefDetails(e));
        }
        s_googleTagManagerScript = script;
        return script;
    }

    /**
     * Emits bare JavaScript without script tags. It queues a gtm.start event on window.dataLayer,
     * then inserts an async script before the first script element to load gtm.js for gtmId; dl
     * stays empty because the layer name passed is 'dataLayer'.
     */
    private static String buildScript(String gtmId) {
        StringBuilder sb = new StringBuilder();
        sb.append("(function(w, d, s, l, i) {\n");
        sb.append("    w[l] = w[l] || [];\n");
        sb.append("    w[l].push({\n");
        sb.append("        'gtm.start': new Date().getTime(),\n");
        sb.append("        event: 'gtm.js'\n");
        sb.append("    });\n");
        sb.append("    var f = d.getElementsByTagName(s)[0],\n");
        sb.append("        j = d.createElement(s),\n");
        sb.append("        dl = l != 'dataLayer' ? '&l=' + l : '';\n");
        sb.append("    j.async = true;\n");
        sb.append("    j.src = 'https://www.googletagmanager.com/gtm.js?id=' + i + dl;\n");
        sb.append("    f.parentNode.insertBefore(j, f);\n");
        sb.append("})(window, document, 'script', 'dataLayer', '"+gtmId+"');");
        return sb.toString();
    }
}
