package ai.brivetix.memory;

import ai.brivetix.llm.ModelRegistry;
import ai.brivetix.llm.TokenLimitService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * ContextReducer builds a prompt that fits within the selected model's input budget,
 * leaving room for output tokens, using a lightweight strategy:
 * 1) If text fits, use as-is
 * 2) If not, truncate to an approximate character budget
 * 3) If still too large, split into paragraph/line chunks and keep the highest scored ones
 * 4) As a last resort, keep the first and last lines and truncate that
 */
public final class ContextReducer {

    /**
     * Outcome of one reduction: the text to send and a short tag for which step produced it.
     */
    public static final class ReductionResult {
        public final String reducedText;
        /** Short note describing how it was reduced */
        public final String note;

        public ReductionResult(String reducedText, String note) {
            this.reducedText = reducedText;
            this.note = note;
        }
    }

    private final TokenLimitService tokenService;

    public ContextReducer(TokenLimitService tokenService) {
        this.tokenService = tokenService;
    }

    /**
     * Trim or summarize input so that it fits within the model's max input tokens
     * while reserving the desired number of output tokens.
     */
    public ReductionResult reduceToFit(String model, String input, long desiredOutputTokens) {
        if (input == null || input.isEmpty()) {
            return new ReductionResult("", "empty input");
        }
        // The model's token estimate decides every step, so each stage is re-checked with it
        // rather than trusted by length.
        long est = tokenService.estimateTokens(model, input);
        ModelRegistry mr = ModelRegistry.resolve(model);
        final long maxIn = mr.getMaxInputTokens();
        final long maxCtx = mr.getTotalContextTokens();
        final long maxOut = mr.getMaxOutputTokens();
        // A negative request counts as zero, and the request is capped at the model's output
        // maximum.
        final long outUse = Math.min(Math.max(0, desiredOutputTokens), maxOut);
        // The real cap we must respect for input = min(maxInput, total - outUse)
        long allowedForInput = Math.max(1, Math.min(maxIn, maxCtx - outUse));

        if (est <= allowedForInput) {
            return new ReductionResult(input, "within budget");
        }

        // First, truncate to an approximate character budget
        String truncated = truncateByApproxTokens(input, allowedForInput);
        if (tokenService.estimateTokens(model, truncated) <= allowedForInput) {
            return new ReductionResult(truncated, "truncated to fit");
        }

        // Heuristic split by paragraphs/lines and keep the highest scored chunks
        List<String> chunks = splitIntoChunks(input);
        List<ScoredChunk> scored = scoreChunks(chunks);
        String topK = assembleTopK(model, scored, allowedForInput);
        if (tokenService.estimateTokens(model, topK) <= allowedForInput) {
            return new ReductionResult(topK, "selected top relevant chunks");
        }

        // Final fallback: head/tail summary, truncated to the budget
        String summary = summarizeHeuristically(input);
        String finalCap = truncateByApproxTokens(summary, allowedForInput);
        // Shrunk in proportion to the estimate until the result is checked to fit the budget.
        long capEst = tokenService.estimateTokens(model, finalCap);
        while (capEst > allowedForInput && finalCap.length() > 1) {
            int len = (int) Math.min(finalCap.length() - 1L, Math.max(1L, finalCap.length() * allowedForInput / capEst));
            finalCap = finalCap.substring(0, len);
            capEst = tokenService.estimateTokens(model, finalCap);
        }
        return new ReductionResult(finalCap, "summarized to fit");
    }

    private static String truncateByApproxTokens(String s, long allowedTokens) {
        if (s == null) return "";
        // chars ~ tokens * 4
        int maxChars = (int) Math.max(1, Math.min(Integer.MAX_VALUE - 1, allowedTokens * 4));
        if (s.length() <= maxChars) return s;
        return s.substring(0, maxChars);
    }

    private static List<String> splitIntoChunks(String s) {
        // Paragraphs are split on blank lines. The split by lines is used only when there is at
        // most one paragraph. Chunks are trimmed, and blank ones are dropped.
        String[] paras = s.split("\\r?\\n\\r?\\n");
        List<String> out = new ArrayList<>();
        if (paras.length > 1) {
            for (String p : paras) {
                if (p != null && p.trim().length() > 0) out.add(p.trim());
            }
            return out;
        }
        // no paragraphs; split by lines
        String[] lines = s.split("\\r?\\n");
        for (String l : lines) {
            if (l != null && l.trim().length() > 0) out.add(l.trim());
        }
        return out;
    }

    private static final class ScoredChunk {
        final String text;
        final int score;
        ScoredChunk(String t, int sc){ this.text = t; this.score = sc; }
    }

    private static List<ScoredChunk> scoreChunks(List<String> chunks) {
        if (chunks == null || chunks.isEmpty()) return Collections.emptyList();
        List<ScoredChunk> out = new ArrayList<>(chunks.size());
        for (String c : chunks) {
            int score = 0;
            String lc = c.toLowerCase();
            // Matching is case-insensitive. "gc " needs a trailing space, so "gc" at the end of a
            // chunk does not score.
            if (lc.contains("error") || lc.contains("exception") || lc.contains("stack") || lc.contains("cause")) score += 5;
            if (lc.contains("warning") || lc.contains("severe")) score += 3;
            if (lc.contains("pause") || lc.contains("gc ")) score += 2;
            if (c.length() > 400) score += 1;
            out.add(new ScoredChunk(c, score));
        }
        // Highest score comes first. The sort is stable, so ties keep their input order. The
        // output therefore need not follow the original order.
        Collections.sort(out, new Comparator<ScoredChunk>() {
            @Override public int compare(ScoredChunk a, ScoredChunk b) { return b.score - a.score; }
        });
        return out;
    }

    private String assembleTopK(String model, List<ScoredChunk> scored, long allowedTokens) {
        StringBuilder sb = new StringBuilder();
        // The loop is greedy and stops at the first chunk that would exceed the budget. Later,
        // smaller chunks are not tried.
        for (ScoredChunk sc : scored) {
            String maybe = sc.text + "\n\n";
            String next = sb.toString() + maybe;
            long est = tokenService.estimateTokens(model, next);
            if (est > allowedTokens) break;
            sb.append(maybe);
        }
        // Runs only when even the best chunk alone was over the budget.
        if (sb.length() == 0 && !scored.isEmpty()) {
            // take just the best chunk, truncated to fit
            sb.append(truncateByApproxTokens(scored.get(0).text, Math.max(1, allowedTokens)));
        }
        return sb.toString();
    }

    private static String summarizeHeuristically(String input) {
        // Very simple heuristic: keep the first and last 50 lines
        if (input == null || input.length() == 0) return "";
        String[] lines = input.split("\\r?\\n");
        StringBuilder head = new StringBuilder();
        StringBuilder tail = new StringBuilder();
        int n = lines.length;
        for (int i=0; i<Math.min(50, n); i++) {
            head.append(lines[i]).append('\n');
        }
        // With 100 lines or fewer, head and tail overlap, so those lines appear twice.
        for (int i=Math.max(0, n-50); i<n; i++) {
            tail.append(lines[i]).append('\n');
        }
        return head.append("\n...\n\n").append(tail).toString();
    }
}
