/*
 * Sorts a free-text request into one Category by adding up the weights of the listed phrases found
 * in it and taking the highest total. The text is normalized and split into tokens, and each token
 * is passed through the synonym table. A single-word phrase is matched against those tokens; a
 * multi-word phrase is matched against the tokens or the normalized text. A phrase with a negation
 * word close to its first occurrence counts a quarter of its weight, and two caller flags add
 * fixed boosts. Confidence is the winner's share of all kept scores, and a share under 0.45 falls
 * back to EXPLANATION.
 */
package ai.brivetix.analysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Standalone intent classifier using weighted phrase matching + contextual boosts.
 * No third-party libs.
 *
 */
public final class RobustIntentMatcher {

    /* ----------------- Categories ----------------- */

    public enum Category {
        /**
         * Declaration order matters: scores live in EnumMaps that iterate in this order, and the
         * best-score scan keeps the first of equal scores, so an earlier constant wins a tie.
         */
        TROUBLESHOOTING,
        EXPLANATION,
        ANALYSIS,
        COMPARISON,
        IMPLEMENTATION,
        SUMMARY,
        GENERAL
    }

    /* ----------------- Result Type ----------------- */

    public static final class MatchResult {
        private final Category category;
        /**
         * For classify results this is the winner's share of the summed scores, clamped to 0..1.
         */
        private final double confidence; // 0..1
        private final String reasoning;

        public MatchResult(Category category, double confidence, String reasoning) {
            this.category = category;
            this.confidence = confidence;
            this.reasoning = reasoning;
        }
        public Category getCategory() { return category; }
        public double getConfidence() { return confidence; }
        public String getReasoning() { return reasoning; }
    }

    /* ----------------- Config & Private Data ----------------- */

    // Negation handling window
    private static final int NEGATION_WINDOW = 3;

    /**
     * Any of these tokens found close to a matched phrase cuts that phrase's weight to a quarter.
     */
    private static final Set<String> NEGATIONS = new HashSet<>(Arrays.asList(
        "not", "no", "dont", "don't", "isnt", "isn't", "without", "never", "cannot", "can't",
        "cant"
    ));

    // Phrase weights (category → phrase → weight)
    private static final Map<Category, Map<String, Double>> PHRASE_WEIGHTS;
    static {
        Map<Category, Map<String, Double>> tmp = new EnumMap<>(Category.class);
        // A hit adds its weight once, however often the phrase occurs. Both "oom" and "out of
        // memory" canonicalize to the same form, so a message saying oom scores both: 1.4 + 1.6 =
        // 3.0.
        tmp.put(Category.TROUBLESHOOTING, weights(
            "troubleshoot", 1.2,
            "fix", 1.2,
            "root cause", 1.6,
            "action plan", 1.3,
            "failure", 1.0,
            "error", 1.0,
            "crash", 1.0,
            "hang", 1.0,
            "oom", 1.4,
            "out of memory", 1.6,
            "gc pause", 1.2,
            "latency", 0.8,
            "deadlock", 1.4,
            "memory leak", 1.4,
            "bottleneck", 1.2
        ));
        tmp.put(Category.EXPLANATION, weights(
            "what is", 1.2,
            "how does", 1.2,
            "explain", 1.2,
            "help me understand", 1.3,
            "describe", 1.0,
            "clarify", 1.0
        ));
        // "analyse" canonicalizes to "analyze", so one occurrence of either spelling matches both
        // entries and adds 2.4.
        tmp.put(Category.ANALYSIS, weights(
            "analyze", 1.2,
            "analyse", 1.2,
            "analysis", 1.2,
            "investigate", 1.0,
            "review", 1.0,
            "examine", 1.0,
            "assess", 1.0,
            "evaluate", 1.0,
            "report findings", 1.4,
            "key findings", 1.4,
            "patterns", 1.0,
            "trends", 1.0
        ));
        tmp.put(Category.COMPARISON, weights(
            "compare", 1.3,
            "versus", 1.2,
            "vs", 1.0,
            "pros and cons", 1.3,
            "which is better", 1.3,
            "tradeoffs", 1.2,
            "advantages", 1.0,
            "disadvantages", 1.0
        ));
        tmp.put(Category.IMPLEMENTATION, weights(
            "how to", 1.2,
            "step by step", 1.3,
            "steps", 1.0,
            "implement", 1.2,
            "configuration", 1.0,
            "configure", 1.2,
            "setup", 1.0,
            "set up", 1.0,
            "commands", 1.0,
            "example code", 1.0
        ));
        tmp.put(Category.SUMMARY, weights(
            "summarize", 1.3,
            "summary", 1.2,
            "overview", 1.1,
            "tl;dr", 1.3,
            "high level", 1.0,
            "key points", 1.1,
            "highlights", 1.0,
            "executive summary", 1.4
        ));
        // With no phrases, GENERAL never scores in the loop and only ever holds the 0.1 default.
        tmp.put(Category.GENERAL, Collections.emptyMap()); // fallback
        PHRASE_WEIGHTS = Collections.unmodifiableMap(tmp);
    }

    // Simple canonicalization so synonyms map to a base form before matching
    private static final Map<String, String> CANONICAL = canonicalMap(
        "analyse", "analyze",
        "analyses", "analysis",
        "config", "configure",
        "reconfigure", "configure",
        "set-up", "set up",
        "gclog", "gc log",
        "gc logs", "gc log",
        "oom", "out of memory"
    );

    /**
     * Not instantiable; all use goes through the static classify.
     */
    private RobustIntentMatcher() {}

    /* ----------------- API ----------------- */

    /**
     * Classify user message into a dominant category with confidence and short reasoning.
     *
     * @param raw                     raw user text
     * @param hasDiagnosticArtifacts  true if JFR / thread dump / heap dump / gc logs present
     * @param hasReportContext        true if report/analysis result already in context
     */
    public static MatchResult classify(String raw, boolean hasDiagnosticArtifacts, boolean hasReportContext) {
        // Blank input returns before any scoring, with a fixed 0.35 confidence.
        if (raw == null || raw.trim().isEmpty()) {
            return new MatchResult(Category.EXPLANATION, 0.35, "Empty/whitespace → default to EXPLANATION");
        }

        // Characters other than letters, digits, whitespace, '/', '+' and '-' become spaces before
        // any matching, so every phrase test sees only this form.
        final String lower = normalize(raw);
        final List<String> tokens = tokenize(lower);

        Map<Category, Double> scores = new EnumMap<>(Category.class);
        Map<Category, List<String>> hits = new EnumMap<>(Category.class);

        for (Category c : PHRASE_WEIGHTS.keySet()) {
            double score = 0.0;
            List<String> catHits = new ArrayList<>();

            for (Map.Entry<String, Double> e : PHRASE_WEIGHTS.get(c).entrySet()) {
                String phrase = e.getKey();
                double weight = e.getValue();

                // Quick containment check (canonicalize phrase)
                boolean present = phrasePresent(tokens, lower, phrase);
                if (present) {
                    // Negation window check
                    boolean negated = isNegated(tokens, phrase);
                    // Example: in "do not fix", "not" falls inside the window around "fix", so fix
                    // adds 1.2 * 0.25 = 0.3.
                    double applied = negated ? weight * 0.25 : weight; // heavily down-weight negated
                    score += applied;
                    catHits.add(phrase + (negated ? " (negated)" : ""));
                }
            }

            // Contextual boosts
            if (c == Category.TROUBLESHOOTING && hasDiagnosticArtifacts) score += 0.4;
            if (c == Category.ANALYSIS && hasReportContext) score += 0.3;

            // Only keep categories with a positive score
            if (score > 0) {
                scores.put(c, score);
                hits.put(c, catHits);
            }
        }

        // Ensure defaults exist
        scores.putIfAbsent(Category.EXPLANATION, 0.2);
        scores.putIfAbsent(Category.GENERAL, 0.1);

        // Pick best
        Category best = Category.EXPLANATION;
        double bestScore = -1;
        for (Map.Entry<Category, Double> e : scores.entrySet()) {
            // Strict > keeps the earlier category on a tie. Example: "review the error" gives
            // ANALYSIS 1.0 and TROUBLESHOOTING 1.0, and TROUBLESHOOTING wins because it is
            // declared first.
            if (e.getValue() > bestScore) {
                bestScore = e.getValue();
                best = e.getKey();
            }
        }

        // Confidence as a soft normalization: best / (sum of all scores)
        double sum = scores.values().stream().mapToDouble(Double::doubleValue).sum();
        // Continuing the example, sum = 1.0 + 1.0 + 0.2 + 0.1 = 2.3, so confidence = 1.0 / 2.3 ≈
        // 0.43. For "fix the deadlock" it is 2.6 / (2.6 + 0.2 + 0.1) ≈ 0.90.
        double confidence = sum > 0 ? clamp(bestScore / sum, 0, 1) : 0.35;

        // Guard: if very low confidence, prefer EXPLANATION
        if (confidence < 0.45) {
            // Only the category is replaced: "review the error" ends as EXPLANATION but keeps the
            // 0.43 computed for TROUBLESHOOTING.
            best = Category.EXPLANATION;
        }

        // Reasoning lists the hits of the final category, so after the fallback it reads "no
        // strong phrase hits" unless EXPLANATION had hits of its own.
        String reasoning = buildReasoning(best, confidence, hits);
        return new MatchResult(best, confidence, reasoning);
    }

    /* ----------------- Helpers ----------------- */

    private static boolean phrasePresent(List<String> tokens, String lower, String rawPhrase) {
        // Both sides end up canonical, because tokens were canonicalized in tokenize. So "config"
        // in a message matches the phrase "configure".
        String phrase = canonicalize(rawPhrase);
        // If phrase has spaces, check raw lower contains as whole word sequence
        if (phrase.contains(" ")) {
            // A single token may canonicalize to a multi-word form, e.g. oom.
            if (tokens.contains(phrase)) return true;
            // Otherwise the phrase must appear as whole words in the normalized text; quoting
            // keeps characters such as '+' literal.
            String regex = "\\b" + Pattern.quote(phrase) + "\\b";
            return Pattern.compile(regex).matcher(lower).find();
        } else {
            // single token: match exact token
            String needle = phrase;
            for (String t : tokens) if (t.equals(needle)) return true;
            return false;
        }
    }

    private static boolean isNegated(List<String> tokens, String rawPhrase) {
        // Find first token index of the phrase and scan a window around it for negations
        List<String> phraseTokens = tokenize(canonicalize(rawPhrase));
        if (phraseTokens.isEmpty()) return false;
        // Only the first occurrence is checked, so a negation near a later occurrence is not seen.
        int idx = indexOfSubsequence(tokens, phraseTokens);
        if (idx < 0) return false;

        // The window covers three tokens before and three after the phrase. The end index is
        // exclusive, and both ends are clipped to the token list.
        int start = Math.max(0, idx - NEGATION_WINDOW);
        int end = Math.min(tokens.size(), idx + phraseTokens.size() + NEGATION_WINDOW);
        for (int i = start; i < end; i++) {
            if (NEGATIONS.contains(tokens.get(i))) return true;
        }
        return false;
    }

    /**
     * Returns the first index where needle matches as a consecutive run, or -1. When needle is
     * longer than haystack the loop bound is negative and nothing is scanned.
     */
    private static int indexOfSubsequence(List<String> haystack, List<String> needle) {
        if (needle.size() == 1) {
            String n = needle.get(0);
            for (int i = 0; i < haystack.size(); i++) if (haystack.get(i).equals(n)) return i;
            return -1;
        }
        outer:
        for (int i = 0; i <= haystack.size() - needle.size(); i++) {
            for (int j = 0; j < needle.size(); j++) {
                if (!haystack.get(i + j).equals(needle.get(j))) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static String buildReasoning(Category best, double confidence, Map<Category, List<String>> hits) {
        // Categories that scored only through a boost or a default have no hits entry and fall
        // back to an empty list.
        List<String> reasons = hits.getOrDefault(best, Collections.emptyList());
        String list = reasons.isEmpty() ? "no strong phrase hits" : String.join(", ", reasons);
        return "Best=" + best + ", conf=" + String.format("%.2f", confidence) + ", signals=[" + list + "]";
    }

    /**
     * Arguments alternate key, weight. Each weight must be a double literal such as 1.0 because it
     * is cast to Double, and an odd argument count throws. LinkedHashMap keeps the listed order,
     * which is the order hits appear in the reasoning.
     */
    private static Map<String, Double> weights(Object... kv) {
        Map<String, Double> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(((String) kv[i]).toLowerCase(), (Double) kv[i + 1]);
        }
        return m;
    }

    /**
     * Lookups are made on whole tokens or whole phrases, never on substrings.
     */
    private static Map<String, String> canonicalMap(Object... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(((String) kv[i]).toLowerCase(), ((String) kv[i + 1]).toLowerCase());
        }
        return m;
    }

    /**
     * Only one lookup is made, so a mapped value is not looked up again.
     */
    private static String canonicalize(String s) {
        String lower = s.toLowerCase(Locale.ROOT);
        return CANONICAL.getOrDefault(lower, lower);
    }

    /**
     * Example: "Why's GC slow?!" becomes "why s gc slow".
     */
    private static String normalize(String s) {
        String lower = s.toLowerCase(Locale.ROOT);
        // collapse spaces, remove most non-alnum except spaces & slashes/plus/hyphen
        return lower.replaceAll("[^a-z0-9\\s/+-]", " ")
                    .replaceAll("\\s+", " ")
                    .trim();
    }

    private static List<String> tokenize(String s) {
        // Callers pass trimmed text, so split never yields a leading empty token.
        if (s.isEmpty()) return Collections.emptyList();
        return Arrays.stream(s.split("\\s+"))
                .map(RobustIntentMatcher::canonicalize)
                .collect(Collectors.toList());
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }
}
