/*
 * Turns a log line into a template by replacing variable-looking parts with "*". Numbers are
 * masked by a regex first. Each whitespace token that passes the IPv4, IPv6, hex or path/URL
 * check, or that starts with "*" and is longer than one character, then becomes "*". Runs of
 * standalone "*" tokens are collapsed to one. normalizeLogLine_old does similar masking with
 * regexes only. Input that StringUtil rejects yields an empty string.
 */
package io.cyrizo.analyzer;

import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class LogLineNormalizer {
	
 /**
  * Masks all categories with regexes before splitting. IPv4 runs before number masking, because
  * the number pattern would otherwise split the address into starred fragments first. The result
  * is then joined and collapsed with two regexes.
  */
 public static String normalizeLogLine_old(String line) {
        if (!StringUtil.isValid(line)) {
            return "";
        }

        // --- STEP 1: Mask obviously dynamic tokens before whitespace split ---

        // 1. IPv4
        String maskedLine = line.replaceAll("\\b\\d{1,3}(?:\\.\\d{1,3}){3}\\b", "*");

        // 2. Hex
        maskedLine = maskedLine.replaceAll("\\b0x[0-9a-fA-F]+\\b", "*");

        // 3. Numbers (includes thousands separator and decimals)
        maskedLine = maskedLine.replaceAll("\\b\\d+([.,]\\d+)?", "*");

        // 4. Paths with multiple slashes
        maskedLine = maskedLine.replaceAll("\\S*/\\S*/\\S*", "*");

        // 5. Time-like tokens
        maskedLine = maskedLine.replaceAll("\\S*:\\S*:\\S*", "*");

        // --- STEP 2: Split by spaces to handle word boundaries ---
        String[] rawTokens = maskedLine.split("\\s+");
        List<String> tokens = new ArrayList<>();

        for (String token : rawTokens) {
            // Mask tokens longer than 1 char that start with * (likely masked dynamic)
            if (token.startsWith("*") && token.length() > 1) {
                // A token such as "*ms", left after a number is masked, becomes a bare "*" so it
                // can merge with neighbouring stars.
                tokens.add("*");
            } else {
                tokens.add(token);
            }
        }

        // --- STEP 3: Collapse consecutive * or *...*.*... ---
        String normalized = String.join(" ", tokens);

        normalized = normalized
            .replaceAll("(\\*\\s+)+\\*", "*") // collapse space-separated * sequences
            .replaceAll("\\*(?:[.:/-]\\*)+", "*") // collapse dot/dash/colon separated *.*, *:*, etc.
            .trim();

        return normalized;
    }
 
 public static String normalizeLogLine(String line) {
	        if (!StringUtil.isValid(line)) {
	            return "";
	        }

	        // --- STEP 1: Mask numbers (ints, decimals, thousands separators) ---
	        line = line.replaceAll("\\b\\d+([.,]\\d+)?", "*");

	        // --- STEP 2: Tokenize by whitespace ---
	        String[] rawTokens = line.split("\\s+");
	        StringBuilder result = new StringBuilder();

	        for (String token : rawTokens) {
	        	String normalized = token;

	            // These checks see the token after number masking, not the original text.
	            if (isIPv4(token) || isIPv6(token) || isHex(token) || looksLikePathOrUrl(token)) {
	            	normalized = "*";
	            } else if (token.startsWith("*") && token.length() > 1) {
	            	normalized = "*";
	            }

	            if (result.length() > 0) {
	            	result.append(" ");
	            }
	            result.append(normalized);
	        }

	        String collapsed = collapseStarSequences(result.toString());
	        return collapsed;
	    }

/**
 * Accepts any token with a 0x or 0X prefix and at least one more character; the remaining
 * characters are not checked.
 */
private static boolean isHex(String token) {
	// 0x prefix
	if (token.length() > 2 && (token.startsWith("0x") || token.startsWith("0X"))) return true;
	return false;
}

/**
 * Requires exactly one "::". Splitting with limit -1 keeps empty parts. Each non-empty part must
 * be one to four hex digits, with at most eight parts. Example: "fe80::abcd" splits into "fe80",
 * "" and "abcd", which gives two groups, so it returns true.
 */
private static boolean isIPv6(String token) {
		if (token.contains("::") == false) return Boolean.FALSE;
	    // A token such as "a::b::c", with two "::" runs, is rejected.
	    if (token.contains("::") && token.indexOf("::") != token.lastIndexOf("::")) return false;

	    String[] parts = token.split(":", -1);
	    if (parts.length > 8) return false;

	    int groupCount = 0;
	    for (String part : parts) {
	        if (!part.isEmpty()) {
	            if (part.length() > 4) return false; // each hextet must be ≤ 4 characters
	            for (int i = 0; i < part.length(); i++) {
	                char c = part.charAt(i);
	                if (!(Character.isDigit(c) || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) {
	                    return false;
	                }
	            }
	            groupCount++;
	        }
	        // Empty part is allowed for compressed notation (::) — at most once
	    }
	    return groupCount <= 8;
}


	/**
	 * split drops trailing empty strings, so "1.2.3." yields three parts and fails. Each part must
	 * be one to three digits with a value of 0 to 255.
	 */
	private static boolean isIPv4(String token) {
	    String[] parts = token.split("\\.");
	    if (parts.length != 4) return false;
	    for (String part : parts) {
	        if (part.isEmpty() || part.length() > 3) return false;
	        for (int i = 0; i < part.length(); i++) {
	            if (!Character.isDigit(part.charAt(i))) return false;
	        }
		    int value = Integer.parseInt(part);
		    if (value < 0 || value > 255) return false;
	    }
	    return true;
	}

	private static boolean looksLikePathOrUrl(String token) {
	    int forwardSlashCount = 0;
	    int backslashCount = 0;

	    for (int i = 0; i < token.length(); i++) {
	        char ch = token.charAt(i);

	        // Reject if contains any whitespace (including \t)
	        if (Character.isWhitespace(ch)) return false;

	        if (ch == '/') {
	            forwardSlashCount++;
	            if (forwardSlashCount >= 2) return true;
	        } else if (ch == '\\') {
	            backslashCount++;
	            if (backslashCount >= 2) {
	                // Must look like a Windows path: C:\\xyz\\abc
	                if (token.length() >= 2 && token.charAt(1) == ':' && Character.isLetter(token.charAt(0))) {
	                    return true;
	                }
	            }
	        }
	    }
	    return false;
	}

	private static String collapseStarSequences(String input) {
		int first = input.indexOf('*');
	    // Fewer than two stars means nothing can collapse, so the input is returned unchanged
	    // without splitting.
	    if (first == -1 || input.indexOf('*', first + 1) == -1) return input; // fail-fast
	    
	    String[] tokens = input.trim().split("\\s+");
	    StringBuilder result = new StringBuilder();
	    boolean lastWasStar = false;
	
	    // Only standalone "*" tokens merge: "a * * b" becomes "a * b", while "a *x * b" is left as
	    // it is.
	    for (String token : tokens) {
	        if ("*".equals(token)) {
	            if (!lastWasStar) {
	                result.append("* ");
	                lastWasStar = true;
	            }
	        } else {
	            result.append(token).append(" ");
	            lastWasStar = false;
	        }
	    }
	
	    return result.toString().trim();
	}
}
