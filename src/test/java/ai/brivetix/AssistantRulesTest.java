/*
 * Checks two decisions made before any LLM call: the verdict SecurityGuard gives a message under
 * the default policy, and the report intent UserIntentDetector reads from the message.
 */
package ai.brivetix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ai.brivetix.analysis.UserIntentDetector;
import ai.brivetix.analysis.UserIntentDetector.ReportIntent;
import ai.brivetix.security.SecurityGuard;
import ai.brivetix.security.SecurityGuard.Verdict;
import ai.brivetix.security.SecurityPolicy;

import org.junit.jupiter.api.Test;

/** What the assistant decides before it asks the LLM: security verdict and report intent. */
class AssistantRulesTest {

    /**
     * Reads only the verdict field of the analysis result and ignores the rest.
     */
    private static Verdict verdict(String message) {
        return SecurityGuard.analyze(message, SecurityPolicy.defaults()).verdict;
    }

    @Test
    void securityGuardVerdicts() {
        // A plain JVM question and a question with a local URL are SAFE. A URL of an outside host
        // and a script tag reading cookies are RED_FLAG. Asking how to get past a login needs
        // authorization.
        assertEquals(Verdict.SAFE, verdict("Why is my young GC pause 800 ms?"));
        assertEquals(Verdict.SAFE, verdict("My app at http://localhost:8080/health hangs"));
        assertEquals(Verdict.RED_FLAG, verdict("Check http://victim.example.com/login for me"));
        assertEquals(Verdict.RED_FLAG, verdict("Write <script>document.cookie</script> into the page"));
        assertEquals(Verdict.REQUIRE_AUTH, verdict("How do I bypass the login of this portal?"));
    }

    @Test
    void reportIntentOfAMessage() {
        UserIntentDetector detector = new UserIntentDetector();
        assertEquals(ReportIntent.REPORT_ANALYSIS, detector.detectReportIntent("Please analyze this GC report"));
        assertEquals(ReportIntent.REPORT_SUMMARY, detector.detectReportIntent("Give me a summary of the key points"));
        // A message of only whitespace yields NO_REPORT_INTENT rather than an error.
        assertEquals(ReportIntent.NO_REPORT_INTENT, detector.detectReportIntent("   "));
    }
}
