/*
 * Defines single-character field delimiters and splits text on them by exact character match,
 * keeping every empty field.
 */
package io.cyrizo.entity;

import java.util.regex.Pattern;

public enum StaticDelimiterType {
    SEMICOLON(';'),
    PIPE('|'),
    TAB('\t'),
    HASH('#');

    private char token;
    private String tokenString;
    private final Pattern splitPattern;

    StaticDelimiterType(char token) {
        this.token = token;
        this.tokenString = String.valueOf(token);
        this.splitPattern = Pattern.compile(Pattern.quote(String.valueOf(token)));
    }

    public char token() {
        return token;
    }

    /**
     * The first pass sizes the array exactly as delimiters plus one, and the second cuts
     * substrings between them, so "a;;b;" with SEMICOLON gives ["a", "", "b", ""].
     */
    public String[] split(String s) {
        // Null input yields an empty array, but an empty string yields one empty field.
        if (s == null) {
            return new String[0];
        }
        int len = s.length();
        if (len == 0) {
            return new String[] { "" };
        }
        char ch = this.token;
        char[] chars = s.toCharArray();
        int count = 1;
        for (int i = 0;  i < len;  i++) {
            if (chars[i] == ch) {
                ++count;
            }
        }
        final String[] result = new String[count];
        int start = 0;
        int idx = 0;
        for (int i = 0;  i < len;  i++) {
            if (chars[i] == ch) {
                result[idx++] = s.substring(start, i);
                start = i + 1;
            }
        }
        // The tail after the last delimiter fills the final slot.
        result[idx] = s.substring(start);
        return result;
    }

    public String tokenString() {
        return tokenString;
    }
}
