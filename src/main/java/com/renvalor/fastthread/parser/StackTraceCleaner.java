/*
 * Finds a token that starts most log lines ahead of stack trace content, and strips it from lines.
 * findCommonPrefix scores tokens seen before any stack trace marker in the first 150 lines and
 * takes the most frequent one through findMostCommonToken. It keeps that token only if more than
 * 90% of those lines contain it somewhere other than at their end. removeCommonPrefix then cuts
 * each line after that token. Any exception yields null, meaning no prefix.
 */
package com.renvalor.fastthread.parser;

import com.renvalor.util.ExceptionUtil;

import io.cyrizo.detective.TimestampDetective;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StackTraceCleaner {
    public static final Logger s_logger = LogManager.getLogger(StackTraceCleaner.class);
    /**
     * Everything up to and including the first occurrence is dropped, wherever it sits: with
     * prefix app1, the line x app1 at Foo.bar(Foo.java:3) becomes at Foo.bar(Foo.java:3).
     */
    public static String removeCommonPrefix(String currentLine, String commonPrefix) {
        if (commonPrefix == null){
            return currentLine;
        }
        int tokenIndex = currentLine.indexOf(commonPrefix);
        if (tokenIndex != -1) {
            return currentLine.substring(tokenIndex + commonPrefix.length()).trim();
        }
        return currentLine;
    }

    public static String findCommonPrefix(List<String> lines) {
        long startTime = System.currentTimeMillis();
        try {
            Map<String, Integer> tokenFrequency = new HashMap<>();
            Map<String, Integer> tokenPositionSum = new HashMap<>();
            int linesToProcess = Math.min(150, lines.size());

            int prefixCount = 0;

            for (int lineIndex = 0; lineIndex < linesToProcess; lineIndex++) {
                String line = lines.get(lineIndex);
                String[] tokens = tokenize(line);

                boolean isStackTraceContent = false;

                // Once a marker token appears, it and every later token on that line are left out,
                // so only the leading part of a line is scored; the position sum adds each token's
                // index for the tie-break.
                for (int i = 0; i < tokens.length; i++) {
                    String token = tokens[i];
                    if (isStackTracePattern(token)) {
                        isStackTraceContent = true;
                    }
                    if (!isStackTraceContent && isValidToken(token)) {
                        tokenFrequency.put(token, tokenFrequency.getOrDefault(token, 0) + 1);
                        tokenPositionSum.put(token, tokenPositionSum.getOrDefault(token, 0) + i);
                    }
                }
            }

            String commonToken = findMostCommonToken(tokenFrequency, tokenPositionSum);
            // A line that ends with the token is not counted, even if the token also appears
            // earlier in it.
            for (int lineIndex = 0; lineIndex < linesToProcess; lineIndex++) {
                if (lines.get(lineIndex).contains(commonToken) && !lines.get(lineIndex).endsWith(commonToken)) {
                    prefixCount++;
                }
            }

            // The share must be strictly above 90%: with 150 lines, 136 matches (about 90.7%) pass
            // and 135 (exactly 90%) fail. An empty list gives 0 / 0.0, which is NaN, and NaN > 0.9
            // is false, so the result is null.
            if (!(prefixCount / (double) linesToProcess > 0.9)) {
                return null;
            }
            return commonToken;
        } catch (Exception e) {
            s_logger.error("Failed to findCommonPrefix: " + ExceptionUtil.getDetails(e));
            return null;
        } finally {
            // Elapsed time is logged on every exit path, including failure.
            s_logger.info("findCommonPrefix took: " + (System.currentTimeMillis() - startTime) + " (ms)");
        }
    }

    private static String[] tokenize(String line) {
        // Splits on runs of whitespace and square brackets, so [main] yields main.
        return line.split("[\\s\\[\\]]+");
    }

    private static boolean isValidToken(String token) {
        // Pure digit runs, timestamps that TimestampDetective recognises and tokens of three
        // characters or fewer never count as candidates.
        return !isNumeric(token) && !isTimestamp(token) && token.length() > 3;
    }

    private static boolean isNumeric(String str) {
        return str.matches("\\d+");
    }

    private static boolean isTimestamp(String token) {
        return TimestampDetective.doDetect(token) != null;
    }

    private static boolean isStackTracePattern(String token) {
        // The token at, any token starting with java., and a lone dash mark where stack trace
        // content begins.
        return token.equals("at") || token.startsWith("java.") || token.equals("-");
    }

    /**
     * A token replaces the current pick if it is more frequent, or equally frequent with a larger
     * position sum. The result is a most frequent token.
     */
    private static String findMostCommonToken(Map<String, Integer> tokenFrequency, Map<String, Integer> tokenPositionSum) {
        String mostCommonToken = null;
        int maxCount = 0;
        int maxPositionSum = -1;

        for (Map.Entry<String, Integer> entry : tokenFrequency.entrySet()) {
            String token = entry.getKey();
            int frequency = entry.getValue();
            int positionSum = tokenPositionSum.getOrDefault(token, 0);
            if (isValidToken(token) && (frequency > maxCount || (frequency == maxCount && positionSum > maxPositionSum))) {
                mostCommonToken = token;
                maxCount = frequency;
                maxPositionSum = positionSum;
            }
        }

        return mostCommonToken != null ? mostCommonToken : "";
    }
}
