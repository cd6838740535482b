package ai.brivetix.llm;

import ai.brivetix.config.YCrashBuddyConfig;

/**
 * Default implementation of TokenLimitService.
 * <p>
 * <b>Properties:</b>
 * <ul>
 *     <li>Static, offline, no vendor libraries or external network calls.</li>
 *     <li>Safety buffer applied to avoid boundary errors.</li>
 *     <li>Conservative but practical token estimation heuristics.</li>
 * </ul>
 *
 * <b>Notes:</b>
 * <ul>
 *     <li>Here we treat <code>max_input_tokens = total_context - max_output_tokens</code> and use
 *         <code>total_context_tokens</code> as the absolute cap (clamped by
 *         {@code YCrashBuddyConfig.getMaxAllowedTokens()} for the OpenAI provider).</li>
 * </ul>
 */
public final class DefaultTokenLimitService implements TokenLimitService {

    /**
     * The config may be null. Then getTotalContextTokens returns the registry totals without any
     * clamp.
     */
    private final YCrashBuddyConfig config;
    private final double safetyBuffer;

    /**
     * Create with config; default safety buffer is 0.90 (i.e., use 90% of hard caps).
     */
    public DefaultTokenLimitService(YCrashBuddyConfig config) {
        this.config = config;
        // The buffer is applied only in getMaxTokens, and so in isWithinLimit. The input limit,
        // the output limit and validate use unbuffered values.
        this.safetyBuffer = 0.90;
    }

    @Override
    public long getMaxTokens(String model) {
        // Overall safe budget = safetyBuffer * total context
        long total = getTotalContextTokens(model);
        // Example: gpt-4o has a total of 128,000, which gives floor(115,200.0) = 115,200.
        return (long) Math.floor(total * safetyBuffer);
    }

    @Override
    public long getMaxInputTokens(String model) {
        ModelRegistry mr = ModelRegistry.resolve(model);
        long total = getTotalContextTokens(model);
        long reservedOut = mr.getMaxOutputTokens();
        // The output reserve is subtracted from the possibly clamped total. A 10,000 cap with
        // gpt-4o (16,384 output) gives 0, so any non-empty input then fails validate.
        long rawIn = Math.max(0, total - reservedOut);
        return rawIn;
    }

    @Override
    public long getMaxOutputTokens(String model) {
        return ModelRegistry.resolve(model).getMaxOutputTokens();
    }

    @Override
    public long getTotalContextTokens(String model) {
        ModelRegistry mr = ModelRegistry.resolve(model);
        long total = mr.getTotalContextTokens();

        if (config == null) return total;

        // Only clamp by config if this is an OpenAI-family call.
        long cfgMax = config.getMaxAllowedTokens();
        String provider = config.getLlmProvider();

        // The provider match trims and ignores case. The model name is not checked, so any
        // resolved model is capped when the provider is "openai".
        boolean openaiProvider = (provider != null) && "openai".equalsIgnoreCase(provider.trim());

        // The clamp only ever lowers the total. A zero or negative configured maximum disables it.
        if (cfgMax > 0 && openaiProvider && cfgMax < total) {
            return cfgMax;
        }
        return total;
    }

    @Override
    public long estimateTokens(String model, String text) {
        if (text == null || text.isEmpty()) return 0;

        // A rough heuristic:
        // English: ~4 chars/token; multilingual/JSON/code: could be less.
        double charsPerToken = 4.0;

        // Nudge estimate upward slightly for non-ASCII heavy text
        int length = text.length();
        int nonAscii = 0;
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            // This counts UTF-16 chars above 127, so a surrogate pair counts twice.
            if (c > 127) nonAscii++;
        }
        double ratio = nonAscii / Math.max(1.0, length);
        double inflate = 1.0 + Math.min(0.25, ratio); // up to +25% if non-ASCII heavy
        // Example: 100 ASCII chars give 25. 100 chars with 10 non-ASCII give ratio 0.1 and ceil(25
        // × 1.1) = 28. The ratio is capped at 0.25, so the inflation is at most 1.25.
        long est = (long) Math.ceil((length / charsPerToken) * inflate);

        // Minimum 1 token for non-empty text
        return Math.max(1, est);
    }

    @Override
    public boolean isWithinLimit(String model, String text) {
        // This compares against the buffered budget, not the max input, so its verdict can differ
        // from validate.
        long estimate = estimateTokens(model, text);
        long allowed = getMaxTokens(model);
        return estimate <= allowed;
    }

    @Override
    public ValidationResult validate(String model, String input, long desiredOutputTokens) {
        long maxIn = getMaxInputTokens(model);
        long maxOut = getMaxOutputTokens(model);
        long totalCtx = getTotalContextTokens(model);

        long inEst = estimateTokens(model, input);
        // A negative requested output counts as zero, and then it is capped at the model's max
        // output.
        long desOut = Math.max(0, desiredOutputTokens);

        // Respect model max output; we cannot exceed total context, so ensure feasibility.
        long allowedOut = Math.min(desOut, maxOut);
        long projectedTotal = inEst + allowedOut;

        // If input alone exceeds max input → fail
        if (inEst > maxIn) {
            // The input check runs first, so oversized input is reported against the max input,
            // not the total context.
            String friendly = "Your message is too large for " + (model == null ? "the selected AI model" : model)
                    + ".\nMax input: " + maxIn + " tokens, but yours needs about " + inEst
                    + ".\nPlease shorten it or start a new chat.";
            return new ValidationResult(false, inEst, maxIn, friendly);
        }

        // If input + desired output exceeds total context → suggest new output ceiling
        if (projectedTotal > totalCtx) {
            // This is the room left for output beside the estimated input, never below 0.
            long reducedOut = Math.max(0, totalCtx - inEst);
            String friendly = "Your request exceeds the total context window for " + (model == null ? "the selected AI model" : model)
                    + ".\nTotal context: " + totalCtx + " tokens.\n"
                    + "Estimated input: " + inEst + ", requested output: " + allowedOut + ".\n"
                    + "Try reducing input or expecting a shorter answer (≤ " + reducedOut + " tokens).";
            // This failure reports the projected total against the total context. The input
            // failure reports the input estimate against the max input.
            return new ValidationResult(false, projectedTotal, totalCtx, friendly);
        }

        // Otherwise looks valid
        long projected = inEst + allowedOut;
        return new ValidationResult(true, projected, totalCtx, "OK");
    }

    // ============ helpers ============

    private String buildFriendlyMessage(String model, long currentTokens, long maxInputTokens, long reservedOut) {
        String m = (model == null) ? "selected AI model" : model;
        StringBuilder sb = new StringBuilder();
        sb.append("Your input is too large for ").append(m).append(".\n");
        sb.append("The maximum allowed size is ").append(maxInputTokens).append(" tokens, ");
        sb.append("but your request needs about ").append(currentTokens).append(" tokens");
        if (reservedOut > 0) {
            sb.append(" (including ~").append(reservedOut).append(" reserved for the response)");
        }
        sb.append(".\n");
        sb.append("Please shorten your message, remove large snippets, or split it into parts.");
        return sb.toString();
    }
}
