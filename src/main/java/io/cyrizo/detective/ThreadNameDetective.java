/*
 * Guesses whether a text is a thread name, as seen in log lines from runtimes, servers and OS
 * tools. doDetect trims and lowercases the text, then tries an exact lookup in a set of fixed
 * names before a substring scan over a list of name fragments. Both collections are built once
 * during class initialization and never changed. Because some fragments are short and common, such
 * as "async", "timer" or "thread-", many ordinary strings containing them also count as thread
 * names.
 */
package io.cyrizo.detective;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadNameDetective {
    private static final Logger s_logger = LogManager.getLogger(ThreadNameDetective.class);
    /**
     * Entries are lowercase because doDetect lowercases before lookup, so an entry with a capital
     * letter would never match; the match is on the whole trimmed text only.
     */
    private static final Set<String> s_fullMatchThreadNames = initFullMatchThreadNames();
    private static Set<String> initFullMatchThreadNames() {
        Set<String> set = new HashSet<>();
        set.add("main");
        set.add("finalizer");
        set.add("signal dispatcher");
        set.add("reference handler");
        set.add("attach listener");

        set.add("vm thread");
        set.add("vm periodic task thread");
        return set;
    }
    /**
     * Each fragment is tested with contains, so "http-nio-8080-exec-1" matches "http-nio-";
     * fragments must be lowercase, and list order only decides which entry hits first, not the
     * result.
     */
    private static final List<String> s_partialMatchThreadNames = initPartialMatchThreadNames();
    private static List<String> initPartialMatchThreadNames() {
        return Arrays.asList(
                "compilerthread",
                "gc thread",
                "service thread",
                "referenceprocessor",
                "forkjoinpool.commonpool-worker-",
                "pool-",
                "threadpoolexecutor-",
                "http-nio-",
                "http-bio-",
                "http-apr-",
                "ajp-nio-",
                "ajp-bio-",
                "ajp-apr-",
                "catalina-",
                "containerbackgroundprocessor",
                "xnio-",
                "undertow",
                "grizzly",
                "executethread:",  // WebLogic pattern
                "weblogic.kernel.default",
                "default task-",  // JBoss/WildFly
                "webcontainer",
                "orb.thread",  // WebSphere
                "adminthread",  // WebLogic
                "http-thread-pool-",
                "log4j2-",
                "rxcomputationthreadpool-",
                "kafka-",

                "netty-",
                "common-cleaner",
                "thread-",
                "dummy-",
                "worker-",
                "threadpoolexecutor-",
                "mainthread",
                "asyncio_",
                "pydevd-",
                "gunicorn-",
                "celery-",
                "threadpool",
                "finalizer",
                "main thread",
                "worker thread",

                // .NET thread patterns
                "taskscheduler",
                "clr-",
                "async",
                "timer",
                "signalr-",
                "pthread",

                // OS and Kernel Threads
                "librtworker",
                "kworker",
                "watchdog",
                "irq/",
                "softirq",
                "rcu_sched",
                "rcu_preempt",
                "migration/",
                "kswapd",
                "jbd2/",
                "systemd-",
                "docker-",
                "containerd-",
                "kubelet-",
                "fluentd-",
                "istio-",
                "envoy-",
                "telemetry-",
                "jaeger-",
                "executor-",
                "backgroundworker",
                "heartbeat",
                "scheduler-",
                "monitor-",
                "metrics-",
                "health-",
                "reader-",
                "writer-"
        );

    }


    /**
     * Returns a Boolean object, but never null: every path, including the catch, ends in TRUE or
     * FALSE.
     */
    public static Boolean doDetect(String text) {
        try {
            if (!StringUtil.isValid(text)) {
                return Boolean.FALSE;
            }

            // Trimming and lowercasing before both checks makes "  Main " equal "main" in the
            // full-match set.
            text = text.trim().toLowerCase();
            if (s_fullMatchThreadNames.contains(text)) {
                return Boolean.TRUE;
            }

            if (isPartialMatch(text)) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.error("Failed to detect: " + text + ", Exception: " + ExceptionUtil.getBriefDetails(e));
        }
        return Boolean.FALSE;
    }

    private static boolean isPartialMatch(String text) {
        // A linear scan that stops at the first fragment found, so cost grows with the list on
        // every miss.
        for (String partialThreadName : s_partialMatchThreadNames) {
            if (text.contains(partialThreadName)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
}
