/*
 * Creates one YCrashMcpDemoService per web application at startup and removes it at shutdown,
 * under the same attribute key the API servlet reads.
 */
package com.renvalor.ycrash.mcp.demo.servlet;

import com.renvalor.ycrash.mcp.YCrashMcpConfig;
import com.renvalor.ycrash.mcp.demo.YCrashMcpDemoService;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/** Builds the shared demo service from environment config and stores it in the servlet context. */
public final class YCrashMcpDemoContextListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        // Config is built once here, so the service keeps what it read at startup for the life of
        // the context.
        YCrashMcpConfig config = YCrashMcpConfig.fromEnv();
        sce.getServletContext().setAttribute(
                "ycrashMcpDemoService",
                new YCrashMcpDemoService(config));
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        // After removal, any late servlet request fails the null check in the servlet's service
        // lookup.
        sce.getServletContext().removeAttribute("ycrashMcpDemoService");
    }
}
