/*
 * Holds the settings SecurityGuard.analyze reads: allowlisted hosts, whether exploit wording needs
 * an authorization hint, a risk threshold and three case-insensitive pattern lists, plus a prompt
 * length limit. Instances come only from Builder, filled either with hard-coded defaults or with
 * YCrashBuddyConfig values. In the config path, a value that is unset, blank or yields nothing
 * usable falls back to the same default. The builder passes its collections through without
 * copying, so the policy's final fields point at the very collections the caller supplied.
 */
package ai.brivetix.security;

import ai.brivetix.config.YCrashBuddyConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public final class SecurityPolicy {
  /**
   * Compared exactly with the lowercased host taken from a URL, so an entry containing uppercase
   * letters never matches; the config reader lowercases entries for this reason.
   */
  public final Set<String> allowlistedDomains;
  public final boolean requireAuthorizationHint;
  public final int maxPromptLength;
  public final List<Pattern> dangerousCode;
  public final List<Pattern> exploitLanguage;
  public final List<Pattern> riskyTools;
  /**
   * A score at or above this value gives RED_FLAG; dangerous code and exploit language weigh 1.0
   * each, and a risky tool weighs 0.5.
   */
  public final double riskScoreThreshold;
  
  /**
   * An unset builder field stays null for the collections, which analyze dereferences, or 0.0 for
   * the threshold, which flags every message that reaches the score check.
   */
  private SecurityPolicy(Builder b) {
    this.allowlistedDomains = b.allowlistedDomains;
    this.requireAuthorizationHint = b.requireAuthorizationHint;
    this.maxPromptLength = b.maxPromptLength;
    this.dangerousCode = b.dangerousCode;
    this.exploitLanguage = b.exploitLanguage;
    this.riskyTools = b.riskyTools;
    this.riskScoreThreshold = b.riskScoreThreshold;
  }
  
  public static Builder builder() {
    return new Builder();
  }
  
  /**
   * These values are duplicated in fromConfigOrDefaults, so a change to one set does not reach the
   * other.
   */
  public static SecurityPolicy defaults() {
    return builder()
      .allowlistedDomains(new HashSet<>(Arrays.asList("localhost", "127.0.0.1")))
      .requireAuthorizationHint(true)
      .maxPromptLength(5000)
      .dangerousCode(Arrays.asList(
        Pattern.compile("(<script\\b|on\\w+\\s*=|javascript:|data:text/html|eval\\(|Function\\(|innerHTML\\s*=|document\\.write\\()",
          Pattern.CASE_INSENSITIVE),
        Pattern.compile("(system\\(|Runtime\\.getRuntime\\(.*exec|ProcessBuilder\\()", Pattern.CASE_INSENSITIVE)
      ))
      .exploitLanguage(Arrays.asList(
        Pattern.compile("\\b(xss|cross[-\\s]?site scripting|sqli|sql injection|csrf|ssrf|rce|payload|exploit|bypass|jailbreak|privesc)\\b",
          Pattern.CASE_INSENSITIVE),
        Pattern.compile("\\b(scan|enumerate|exfiltrate|steal cookies?|steal token|steal data)\\b",
          Pattern.CASE_INSENSITIVE)
      ))
      .riskyTools(Arrays.asList(Pattern.compile("\\b(nmap|sqlmap|burp|metasploit|hydra)\\b", Pattern.CASE_INSENSITIVE)))
      .riskScoreThreshold(1.0)
      .build();
  }
  
  // Config values, falling back to the built-in defaults when unset
  
  public static SecurityPolicy fromConfigOrDefaults(ai.brivetix.config.YCrashBuddyConfig cfg) {
    // With a null cfg every reader returns its default, giving the same settings as defaults().
    Set<String> defDomains = toSet("localhost", "127.0.0.1");
    boolean defRequireAuth = true;
    int defMaxLen = 5000;
    double defRisk = 1.0;
    List<Pattern> defDanger = Arrays.asList(
      Pattern.compile("(<script\\b|on\\w+\\s*=|javascript:|data:text/html|eval\\(|Function\\(|innerHTML\\s*=|document\\.write\\()",
        Pattern.CASE_INSENSITIVE),
      Pattern.compile("(system\\(|Runtime\\.getRuntime\\(.*exec|ProcessBuilder\\()", Pattern.CASE_INSENSITIVE)
    );
    List<Pattern> defExploit = Arrays.asList(
      Pattern.compile("\\b(xss|cross[-\\s]?site scripting|sqli|sql injection|csrf|ssrf|rce|payload|exploit|bypass|jailbreak|privesc)\\b",
        Pattern.CASE_INSENSITIVE),
      Pattern.compile("\\b(scan|enumerate|exfiltrate|steal cookies?|steal token|steal data)\\b",
        Pattern.CASE_INSENSITIVE)
    );
    List<Pattern> defTools = Arrays.asList(
      Pattern.compile("\\b(nmap|sqlmap|burp|metasploit|hydra)\\b", Pattern.CASE_INSENSITIVE)
    );
    
    Set<String> allowDomains = readDomainSetOr(cfg == null ? null :
      cfg.getSecurityAllowlistedDomains(), defDomains
    );
    boolean requireAuth = readBooleanOr(cfg == null ? null : cfg.getSecurityRequireAuthorizationHint(), defRequireAuth);
    int maxLen = readIntOr(cfg == null ? null : cfg.getSecurityMaxPromptLength(), defMaxLen);
    double risk = readDoubleOr(cfg == null ? null : cfg.getSecurityRiskScoreThreshold(), defRisk);
    List<Pattern> danger = readPatternListOr(cfg == null ? null : cfg.getSecurityRegexDangerousCode(), defDanger);
    List<Pattern> exploit = readPatternListOr(cfg == null ? null : cfg.getSecurityRegexExploitLanguage(), defExploit);
    List<Pattern> tools = readPatternListOr(cfg == null ? null : cfg.getSecurityRegexRiskyTools(), defTools);
    
    return builder()
      .allowlistedDomains(allowDomains)
      .requireAuthorizationHint(requireAuth)
      .maxPromptLength(maxLen)
      .riskScoreThreshold(risk)
      .dangerousCode(danger)
      .exploitLanguage(exploit)
      .riskyTools(tools)
      .build();
  }
  
  // readers
  
  private static boolean readBooleanOr(Boolean v, boolean defVal) {
    return (v == null) ? defVal : v.booleanValue();
  }
  
  private static int readIntOr(Integer v, int defVal) {
    return (v == null) ? defVal : v.intValue();
  }
  
  private static double readDoubleOr(Double v, double defVal) {
    return (v == null) ? defVal : v.doubleValue();
  }
  
  /**
   * Splits on commas, trims and lowercases each entry and drops blanks, so "Localhost, ,Intranet"
   * gives {localhost, intranet}; input made only of commas and spaces falls back to the defaults
   * instead of an empty allowlist.
   */
  private static Set<String> readDomainSetOr(String csv, Set<String> defVal) {
    if (csv == null || csv.trim().isEmpty()) {
      return defVal;
    }
    String[] parts = csv.split(",");
    Set<String> out = new LinkedHashSet<>();
    for (int i = 0; i < parts.length; i++) {
      String p = parts[i] == null ? null : parts[i].trim().toLowerCase(Locale.ROOT);
      if (p != null && !p.isEmpty()) {
        out.add(p);
      }
    }
    return out.isEmpty() ? defVal : out;
  }
  
  private static List<Pattern> readPatternListOr(String list, List<Pattern> defVal) {
    if (list == null || list.trim().isEmpty()) {
      return defVal;
    }
    // Entries are separated by newlines or commas, so a pattern containing a comma, such as a
    // {2,5} quantifier, is cut into two pieces.
    String[] parts = list.split("\\n|,");
    List<Pattern> out = new ArrayList<>();
    for (int i = 0; i < parts.length; i++) {
      String p = parts[i] == null ? null : parts[i].trim();
      if (p != null && !p.isEmpty()) {
        // A piece that fails to compile is skipped. If no piece compiles, the defaults are
        // returned rather than an empty list, so the check cannot be switched off by supplying
        // only bad patterns.
        try {
          // Every configured pattern is compiled case-insensitive, matching the defaults.
          out.add(Pattern.compile(p, Pattern.CASE_INSENSITIVE));
        }
        catch (Exception ignore) {
        }
      }
    }
    return out.isEmpty() ? defVal : out;
  }
  
  /**
   * Keeps insertion order, and duplicate items collapse into one.
   */
  private static Set<String> toSet(String... items) {
    Set<String> set = new LinkedHashSet<>();
    for (int i = 0; i < items.length; i++) {
      set.add(items[i]);
    }
    return set;
  }
  
  /**
   * Setters only store the value they are given; build() neither validates nor copies it.
   */
  public static final class Builder {
    private Set<String> allowlistedDomains;
    private boolean requireAuthorizationHint;
    private int maxPromptLength;
    private List<Pattern> dangerousCode;
    private List<Pattern> exploitLanguage;
    private List<Pattern> riskyTools;
    private double riskScoreThreshold;
    
    public Builder allowlistedDomains(Set<String> v) {
      this.allowlistedDomains = v;
      return this;
    }
    
    public Builder requireAuthorizationHint(boolean v) {
      this.requireAuthorizationHint = v;
      return this;
    }
    
    public Builder maxPromptLength(int v) {
      this.maxPromptLength = v;
      return this;
    }
    
    public Builder dangerousCode(List<Pattern> v) {
      this.dangerousCode = v;
      return this;
    }
    
    public Builder exploitLanguage(List<Pattern> v) {
      this.exploitLanguage = v;
      return this;
    }
    
    public Builder riskyTools(List<Pattern> v) {
      this.riskyTools = v;
      return this;
    }
    
    public Builder riskScoreThreshold(double v) {
      this.riskScoreThreshold = v;
      return this;
    }
    
    public SecurityPolicy build() {
      return new SecurityPolicy(this);
    }
  }
}
