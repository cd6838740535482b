/*
 * Entry point: loads the yCrash and HTTP configs from the environment, starts the server and
 * blocks the main thread.
 */
package com.renvalor.ycrash.mcp;

public final class YCrashMcpHttpServerMain {

    public static void main(String[] args) throws Exception {
        YCrashMcpConfig ycrashConfig = YCrashMcpConfig.fromEnv();
        YCrashMcpHttpConfig httpConfig = YCrashMcpHttpConfig.fromEnv();
        YCrashMcpHttpServer http = YCrashMcpHttpServer.start(ycrashConfig, httpConfig);
        YCrashMcpOps.registerShutdownHook(http);
        try {
            // A thread joining itself never returns normally, so main waits until interrupted;
            // then the finally block closes the server.
            Thread.currentThread().join();
        } finally {
            http.close();
        }
    }

}
