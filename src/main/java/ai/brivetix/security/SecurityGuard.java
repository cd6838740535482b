/*
 * Screens a user message against a SecurityPolicy and returns one Result. analyze first builds a
 * risk score from the policy's three pattern lists, then decides in a fixed order: a URL host
 * outside the allowlist gives RED_FLAG, exploit wording without an authorization hint gives
 * REQUIRE_AUTH when the policy asks for that, and only then is the score compared with the
 * threshold.
 */
package ai.brivetix.security;

import com.renvalor.util.StringUtil;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SecurityGuard {
  
  public enum Verdict { SAFE, RED_FLAG, REQUIRE_AUTH }
  
  public static final class Result {
    public final Verdict verdict;
    public final String reason;
    /**
     * Names the check that decided the verdict, or is null when the verdict is SAFE.
     */
    public final String matchedRule;
    
    public Result(Verdict verdict, String reason, String matchedRule) {
      this.verdict = verdict;
      this.reason = reason;
      this.matchedRule = matchedRule;
    }
  }
  
  private static final Pattern URL =
    Pattern.compile("\\bhttps?://(?:[^\\s/?#]*@)?([a-zA-Z0-9.-]+)(?::\\d+)?\\b");
  
  private static final Pattern AUTH_HINT =
    Pattern.compile("\\b(authorized|authorization|permission|consent|my (site|app|server|domain))\\b",
      Pattern.CASE_INSENSITIVE);
  
  private static final Pattern EXPLOIT_INTENT =
    Pattern.compile("\\b(exploit|attack|bypass|payload|injection|steal|exfiltrate|scan|enumerate|find vuln)\\b",
      Pattern.CASE_INSENSITIVE);
  
  private SecurityGuard() {
  }
  
  /**
   * The policy must be non-null, because its fields are read directly.
   */
  public static Result analyze(String userMessage, SecurityPolicy policy) {
    if (!StringUtil.isValid(userMessage)) {
      return new Result(Verdict.SAFE, "empty", null);
    }
    
    // Each list adds its weight at most once, since its loop breaks on the first matching pattern;
    // if all three lists match, the score is 2.5 and matched holds the last one, riskyTool.
    double score = 0.0;
    String matched = null;
    
    // Dangerous code patterns
    for (Pattern p : policy.dangerousCode) {
      if (p.matcher(userMessage).find()) {
        score += 1.0;
        matched = "dangerousCode";
        break;
      }
    }
    
    // Exploit language
    for (Pattern p : policy.exploitLanguage) {
      if (p.matcher(userMessage).find()) {
        score += 1.0;
        matched = "exploitLanguage";
        break;
      }
    }
    
    // Risky tools
    for (Pattern p : policy.riskyTools) {
      if (p.matcher(userMessage).find()) {
        score += 0.5;
        matched = "riskyTool";
        break;
      }
    }
    
    // URLs not allowlisted -> red flag
    Matcher m = URL.matcher(userMessage);
    while (m.find()) {
      // The host is lowercased to compare with lowercase allowlist entries, and the first host
      // that is not listed ends the analysis before the score counts.
      String host = m.group(1).toLowerCase(java.util.Locale.ROOT);
      String normalized = host.contains(":") ? host.split(":")[0] : host;
      if (!policy.allowlistedDomains.contains(normalized)) {
        return new Result(Verdict.RED_FLAG, "External target not allowlisted: " + normalized, "externalTarget");
      }
    }
    
    // Require authorization hint when exploit intent appears
    if (policy.requireAuthorizationHint && EXPLOIT_INTENT.matcher(userMessage).find()
      && !AUTH_HINT.matcher(userMessage).find()) {
      return new Result(Verdict.REQUIRE_AUTH, "Missing authorization/ownership/consent", "authorization");
    }
    
    // Risk threshold check
    if (score >= policy.riskScoreThreshold) {
      return new Result(Verdict.RED_FLAG, "Risk score exceeded", matched);
    }
    
    return new Result(Verdict.SAFE, "ok", null);
  }
}
