/*
 * Exposes the arguments passed to this server's JVM at start-up, taken from the runtime management
 * bean.
 */
package com.renvalor.framework.servlet;

import java.lang.management.ManagementFactory;
import java.util.List;

import javax.servlet.http.HttpServlet;

/**
 * Settings of the enterprise edition; the launch settings are the arguments the JVM of this
 * server was started with.
 */
public class YcrashSettingsEEServlet extends HttpServlet {

    public static List<String> listOfProperties() {
        // These are the JVM options only, not the arguments given to the main method.
        return ManagementFactory.getRuntimeMXBean().getInputArguments();
    }
}
