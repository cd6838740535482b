/*
 * Turns a parsed access log into a list of per-request transactions plus one overall average
 * response time. Each log line's request path is pulled from its first request line, and lines
 * whose path looks like a static asset are dropped. Each remaining line adds a TransactionDetails
 * entry and its response time to two lists, and the second list is averaged once at the end.
 */
package com.renvalor.ycrash.analyzer;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.accesslog.AccessLog2;
import com.renvalor.ycrash.entity.accesslog.analysis.AccessLogAnalysisResult2;
import com.renvalor.ycrash.entity.accesslog.analysis.TransactionDetails;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AccessLogAnalyzer1 {
    private static final Logger s_logger = LogManager.getLogger(AccessLogAnalyzer1.class);

    /**
     * Returns null both for a null log and when any step throws; the exception is only logged.
     */
    public static AccessLogAnalysisResult2 analyze(AccessLog2 accessLog) {
        if (accessLog == null) {
            return null;
        }
        try {
            AccessLogAnalysisResult2 accessLogAnalysisResult2 = new AccessLogAnalysisResult2();

            List<Float> responseTime = new ArrayList<>();
            List<TransactionDetails> transactions = new ArrayList<>();

            // The regex keeps only the path, so "GET /api/users?id=5 HTTP/1.1" becomes
            // "/api/users"; a line not starting with uppercase letters and whitespace matches
            // nothing and passes through unchanged. The same extraction runs again inside forEach
            // to build the transaction.
            accessLog.getLogLines().stream()
                    .filter(line -> !isStaticRequest(line.getFirstRequestLine().replaceAll("^[A-Z]+\\s+([^\\s?]+).*", "$1")))
                    .forEach(line ->{
                        transactions.add(new TransactionDetails(line.getFirstRequestLine().replaceAll("^[A-Z]+\\s+([^\\s?]+).*", "$1"),
                                line.getStatusCode(), line.getResponseTime()));
                        responseTime.add(line.getResponseTime());
                    });

            accessLogAnalysisResult2.setTransactions(transactions);
            accessLogAnalysisResult2.setOverallResponseTime(calculateAvgResponseTime(responseTime));
            return accessLogAnalysisResult2;
        } catch (Exception e) {
            s_logger.error("Failed to analyze accessLog: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Sums the times in a float and divides by the list size, so [100, 200, 300] gives 200.
     */
    private static float calculateAvgResponseTime(List<Float> responseTime) {
        float overAllAvgResponseTime = 0;
        for (Float response : responseTime) {
            overAllAvgResponseTime += response;
        }
        overAllAvgResponseTime /= responseTime.size();
        return overAllAvgResponseTime;
    }

    /**
     * Null or empty input counts as static, so such lines are left out of the transactions.
     * "/app.js" and "/logo.png?v=2" match; "/api/users" does not.
     */
    public static boolean isStaticRequest(String requestLine) {
        if (requestLine == null || requestLine.isEmpty()) {
            return true;
        }
        return requestLine.matches(".*\\.(html?|css|js|png|jpe?g|gif|ico|svg|woff2?|ttf|eot|otf|json|webp|txt)(\\?.*)?$");
    }
}
