/*
 * Starts the demo server from environment settings, prints its URL to standard error, then blocks
 * by joining its own thread; the server is closed only if that join is interrupted.
 */
package com.renvalor.ycrash.mcp.demo;

import com.renvalor.ycrash.mcp.YCrashMcpConfig;

/** Run the demo UI standalone (blocks until killed). */
public final class YCrashMcpDemoHttpServerMain {

    public static void main(String[] args) throws Exception {
        YCrashMcpConfig config = YCrashMcpConfig.fromEnv();
        try (YCrashMcpDemoHttpServer demo = YCrashMcpDemoHttpServer.start(config)) {
            System.err.println("Open: " + demo.baseUrl() + "/demo/");
            System.err.println("Set YCRASH_BASE_URL (and auth) before running analyses.");
            Thread.currentThread().join();
        }
    }
}
