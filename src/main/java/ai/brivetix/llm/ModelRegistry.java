package ai.brivetix.llm;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Static registry of model capacities.
 * <p>
 * Notes:
 * <ul>
 *     <li>Use <code>resolve(...)</code> to get a descriptor; an unknown model falls back to {@code GENERIC_DEFAULT}.</li>
 *     <li>Callers should treat <code>total_context_tokens</code> as the absolute cap.</li>
 * </ul>
 */
public enum ModelRegistry {

    // ===== OpenAI GPT-5 family =====
    OPENAI_GPT_5_2("gpt-5.2", 400_000L, 128_000L, 400_000L, 0L),
    OPENAI_GPT_5_2_PRO("gpt-5.2-pro", 400_000L, 128_000L, 400_000L, 0L),
    OPENAI_GPT_5_MINI("gpt-5-mini", 400_000L, 128_000L, 400_000L, 0L),
    OPENAI_GPT_5_NANO("gpt-5-nano", 400_000L, 128_000L, 400_000L, 0L),

    // ===== OpenAI GPT-4 family =====
    OPENAI_GPT_4_1("gpt-4.1", 1_047_576L, 32_768L, 1_047_576L, 0L),
    OPENAI_GPT_4_1_MINI("gpt-4.1-mini", 1_047_576L, 32_768L, 1_047_576L, 0L),
    OPENAI_GPT_4O("gpt-4o", 128_000L, 16_384L, 128_000L, 0L),
    OPENAI_GPT_4O_MINI("gpt-4o-mini", 128_000L, 16_384L, 128_000L, 0L),
    OPENAI_GPT_4_TURBO("gpt-4-turbo", 128_000L, 4_096L, 128_000L, 0L),

    // ===== OpenAI GPT-3.5 =====
    OPENAI_GPT_3_5_TURBO("gpt-3.5-turbo", 16_000L, 4_096L, 16_000L, 0L),

    // ===== Google Gemini family =====
    GEMINI_1_5_PRO("gemini-1.5-pro", 1_000_000L, 8_192L, 1_000_000L, 20L * 1024 * 1024),
    GEMINI_1_5_FLASH("gemini-1.5-flash", 1_000_000L, 8_192L, 1_000_000L, 20L * 1024 * 1024),
    GEMINI_2_0_FLASH("gemini-2.0-flash", 1_000_000L, 8_192L, 1_000_000L, 20L * 1024 * 1024),
    GEMINI_2_5_FLASH("gemini-2.5-flash", 1_000_000L, 4_096L, 1_000_000L, 20L * 1024 * 1024),

    // ===== Anthropic Claude =====
    ANTHROPIC_CLAUDE_3_OPUS("claude-3-opus", 200_000L, 4_096L, 200_000L, 0L),
    ANTHROPIC_CLAUDE_3_SONNET("claude-3-sonnet", 200_000L, 4_096L, 200_000L, 0L),

    // ===== Generic fallback =====
    GENERIC_DEFAULT("generic", 128_000L, 4_096L, 128_000L, 0L);

    private final String model;
    private final long maxInputTokens;
    private final long maxOutputTokens;
    private final long totalContextTokens;
    private final long maxRefBytes;         // limit on referenced file bytes per request; 0 => not applicable

    /**
     * The argument order is name, max input, max output, total context, referenced-byte limit.
     * Gemini's 20L * 1024 * 1024 is 20,971,520 bytes.
     */
    ModelRegistry(String model,
                  long maxInputTokens,
                  long maxOutputTokens,
                  long totalContextTokens,
                  long maxReferencedBytesPerRequest) {
        this.model = model;
        this.maxInputTokens = maxInputTokens;
        this.maxOutputTokens = maxOutputTokens;
        this.totalContextTokens = totalContextTokens;
        this.maxRefBytes = maxReferencedBytesPerRequest;
    }

    public String getModel() {
        return model;
    }

    /**
     * The stored max input is not read here. The value is derived, e.g. gpt-4o: 128,000 − 16,384 =
     * 111,616.
     */
    public long getMaxInputTokens() {
        // Derived safe input: total context minus reserved output
        long derived = totalContextTokens - maxOutputTokens;
        // Never negative
        return derived > 0 ? derived : 0;
    }

    public long getMaxOutputTokens() {
        return maxOutputTokens;
    }

    public long getTotalContextTokens() {
        return totalContextTokens;
    }

    public long getMaxReferencedBytesPerRequest() {
        return maxRefBytes;
    }

    // ===== Lookup helpers =====

    private static final Map<String, ModelRegistry> BY_NAME;

    static {
        Map<String, ModelRegistry> map = new HashMap<>();
        for (ModelRegistry mr : values()) {
            // Keys are lowercased with Locale.ROOT to match the normalization in resolve. A
            // duplicate model name would let the later constant replace the earlier one.
            map.put(mr.model.toLowerCase(Locale.ROOT), mr);
        }
        // The map is read-only after class initialization.
        BY_NAME = Collections.unmodifiableMap(map);
    }

    /**
     * Resolve a {@code ModelRegistry} by model name (trimmed, case-insensitive); unknown => GENERIC_DEFAULT.
     */
    public static ModelRegistry resolve(String model) {
        // Null, empty and whitespace-only names all give GENERIC_DEFAULT. " GPT-4o " resolves to
        // OPENAI_GPT_4O. An unknown name cannot be told apart from "generic" here; use
        // fromModelNameOrNull for that.
        if (model == null || model.trim().isEmpty()) return GENERIC_DEFAULT;
        ModelRegistry mr = BY_NAME.get(model.trim().toLowerCase(Locale.ROOT));
        return (mr != null) ? mr : GENERIC_DEFAULT;
    }

    /**
     * Try to find an exact model in the registry; returns null if not found.
     */
    public static ModelRegistry fromModelNameOrNull(String model) {
        // This returns null instead of a fallback. It does an exact, case-insensitive linear scan,
        // so "gpt-4o-latest" does not match "gpt-4o".
        if (model == null) return null;
        String needle = model.trim().toLowerCase();
        return Arrays.stream(values())
                .filter(m -> m.model.equalsIgnoreCase(needle))
                .findFirst()
                .orElse(null);
    }
}
