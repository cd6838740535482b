package com.renvalor.ycrash.entity.thread;

import com.renvalor.framework.api.pojo.Problem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;

public class UniqueThreadProblemsComputator {

    /**
     * Strips the count spans so that problems differing only in their numbers share one key.
     * Example: "5 threads blocked (20%)" and "7 threads blocked (35%)" both normalize to
     * "blocked". The (?<!-) keeps "-1 thread" in the text.
     */
    private static final Pattern NORMALIZE_PATTERN = Pattern.compile(
            "\\(\\s*\\d+(\\.\\d+)?%?\\s*\\)|(?<!-)\\b\\d+\\s+threads?\\b",
            Pattern.CASE_INSENSITIVE);

    /**
     * Group 1 is a parenthesised number and group 3 is a thread count. Group 2 is only the
     * fractional part. extractMaxNumber depends on this group numbering.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile(
            "\\(\\s*(\\d+(\\.\\d+)?)\\s*%?\\s*\\)|(?<!-)\\b(\\d+)\\s+threads?\\b",
            Pattern.CASE_INSENSITIVE);

    /**
     * Pairs the problem kept for a key with the count it won with.
     */
    private static class ProblemType {
        Problem problem;
        double count;

        ProblemType(Problem problem, double count) {
            this.problem = problem;
            this.count = count;
        }
    }

    /**
     * Extracts the maximum numeric value from the given problem statement.
     * This method searches for numbers in two formats:
     *   1. Numbers enclosed in parentheses, optionally followed by a '%': for example, "(10%)", "(10)", or with extra spaces "( 10%)".
     *   2. Standalone numbers followed by the word "thread" or "threads": for example, "10 threads" or "10 thread".
     *      However, if the number is preceded directly by a hyphen (like in "-1 thread"), it is not considered.
     * The method uses a regular expression pattern to capture these numbers and then returns the highest value found.
     * If no valid number is found, the method returns 0.0.
     *
     * @param problemStatement the problem description that may contain numeric values.
     * @return the maximum numeric value found in the problem statement, or 0.0 if none is found.
     */
    private static double extractMaxNumber(String problemStatement) {
        if (problemStatement == null) return 0.0;
        Matcher matcher = NUMBER_PATTERN.matcher(problemStatement);
        double max = 0.0;
        while (matcher.find()) {
            // The alternation means exactly one of group 1 or group 3 is set per match.
            String value = (matcher.group(1) != null) ? matcher.group(1) : matcher.group(3);
            // Percentages and thread counts share one scale. Example: "(12.5%) ... 40 threads"
            // gives 40.0.
            max = Math.max(max, Double.parseDouble(value));
        }
        return max;
    }

    /**
     * Normalizes the given problem statement by performing the following transformations:
     *  - Converts the entire string to lowercase.
     *  - Removes numeric patterns (e.g., "(10%)" or "10 threads") using the NORMALIZE_PATTERN.
     *  - Replaces any character that is not a letter, digit, hyphen, or space with a space.
     *  - Collapses multiple consecutive whitespace characters into a single space and trims leading/trailing spaces.
     *
     * @param problemStatement the problem description to be normalized.
     * @return a normalized version of the problem statement, suitable for comparison.
     */
    private static String normalizeProblemStatement(String problemStatement) {
        if (problemStatement == null) return "";
        String normalized = problemStatement.toLowerCase();
        normalized = NORMALIZE_PATTERN.matcher(normalized).replaceAll("");
        normalized = normalized.replaceAll("[^a-z0-9\\- ]", " ");
        normalized = normalized.replaceAll("\\s+", " ").trim();
        return normalized;
    }

    /**
     * Removes duplicate Problem objects from the provided list based on the uniqueness of their
     * normalized description, while retaining, for each unique problem, the one with the highest
     * numeric value extracted from its description.
     * This method works by:
     *   1. Parsing each problem's description using JSoup to extract plain text.
     *   2. Normalizing the extracted text using normalizeProblemStatement() so comparisons ignore formatting differences.
     *   3. Extracting the maximum numeric value from the extracted text using extractMaxNumber().
     *   4. Using a LinkedHashMap keyed by the normalized text to keep only the Problem with the highest count.
     *
     * @param problems the initial list of problems which may contain duplicates or variants.
     * @return a list of Problem objects with duplicates removed, each representing its highest possible occurrence.
     */
    public static List<Problem> removeDuplicatesKeepHighest(List<Problem> problems) {
        // Insertion order keeps keys in first-seen order. Replacing a value through compute does
        // not move its key.
        Map<String, ProblemType> uniqueProblems = new LinkedHashMap<>();
        for (Problem problem : problems) {
            // Markup is stripped first, so HTML formatting does not change the key or the count.
            String statement = Jsoup.parse(problem.getDescription()).text();
            String key = normalizeProblemStatement(statement);
            double count = extractMaxNumber(statement);
            uniqueProblems.compute(key, (k, existing) -> {
                // Strict ">" means that on equal counts the earlier problem is kept.
                if (existing == null || count > existing.count) {
                    return new ProblemType(problem, count);
                }
                return existing;
            });
        }

        // An empty input gives an empty list. Each normalized key yields exactly one problem.
        List<Problem> result = new ArrayList<>();
        for (ProblemType uniqueProblem : uniqueProblems.values()) {
            result.add(uniqueProblem.problem);
        }
        return result;
    }
}
