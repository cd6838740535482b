/*
 * Decides whether a piece of text matches a search word under one of several matching modes.
 * isObjMatch turns any object into its string form and hands it to isMatch, which first turns a
 * quoted word under NONE into an unquoted WHOLE_WORD search, then picks a regex, substring,
 * equality or log-error test by mode. Null or invalid text or word, as judged by
 * StringUtil.isValid, or a null mode, always yields false.
 */
package io.cyrizo.search;

import com.renvalor.util.StringUtil;

import io.cyrizo.parser.LogErrorFinder;

import java.util.regex.Pattern;

public enum MatchCriteria {
    NONE,
    CASE_SENSITIVE,
    FULL_MATCH_CASE_INSENSITIVE,
    REGEX,
    LOG_ERROR_SEARCH,
    WHOLE_WORD,
    WHOLE_WORD_CASE_SENSITIVE;

    /**
     * Matches each character with special meaning in a regex, so escapeRegex can put a backslash
     * in front of it.
     */
    private static Pattern SPECIAL_REGEX_CHARS = Pattern.compile("[{}()\\[\\].+*?^$\\\\|]");
    public static final String ALL = ".*";
    public static final String CASE_INSENSITIVE = "(?i)";
    /**
     * Joined as ".*(?i)\b" + word + "\b.*", so String.matches, which must cover the whole text,
     * succeeds when the word stands anywhere as a whole word, ignoring case.
     */
    public static final String WORD_BOUNDARY_START = ALL+CASE_INSENSITIVE+"\\b";
    public static final String WORD_BOUNDARY_END = "\\b"+ALL;

    public static boolean isObjMatch(Object obj, String searchWord, MatchCriteria searchOption){
        if(obj == null){
            return Boolean.FALSE;
        }
        return isMatch(obj.toString(), searchWord ,searchOption);
    }

    private static String escapeRegex(String actualWord) {
        // $0 is the matched character itself, so "a.b" becomes "a\.b".
        return SPECIAL_REGEX_CHARS.matcher(actualWord).replaceAll("\\\\$0");
    }

    public static boolean isMatch(String text, String searchWord, MatchCriteria searchOption){
        if(StringUtil.isValid(text) && StringUtil.isValid(searchWord) && searchOption != null) {
            if(searchOption == NONE) {
                // Only NONE gets quote handling: 'disk full' becomes disk full searched as
                // WHOLE_WORD; replaceAll removes every quote, inner ones too.
                if(searchWord.startsWith("'") && searchWord.endsWith("'")) {
                    //Treat as a single whole word string
                    searchWord = searchWord.replaceAll("'", "");
                    searchOption = WHOLE_WORD;
                }
                else if(searchWord.startsWith("\"") && searchWord.endsWith("\"")) {
                    searchWord = searchWord.replaceAll("\"", "");
                    searchOption = WHOLE_WORD;
                }
            }
            switch (searchOption) {
                case REGEX:
                    // The word is used as a regex as given, wrapped in .* so a match anywhere in
                    // the text counts.
                    return text.matches("(?i)"+ALL+searchWord+ALL);
                case WHOLE_WORD:
                    return text.matches(WORD_BOUNDARY_START+escapeRegex(searchWord)+WORD_BOUNDARY_END);
                case WHOLE_WORD_CASE_SENSITIVE:
                    String pattern = Pattern.quote(searchWord);
                    // Pattern.quote keeps the word literal, and find() looks anywhere, so no .*
                    // wrapping is needed here.
                    Pattern p = Pattern.compile("\\b" + pattern + "\\b");
                    return p.matcher(text).find();
                case CASE_SENSITIVE:
                    return text.contains(searchWord);
                case FULL_MATCH_CASE_INSENSITIVE:
                    return text.equalsIgnoreCase(searchWord);
                case LOG_ERROR_SEARCH:
                    String matchedWord = LogErrorFinder.findErrorPattern(text, new String[]{searchWord}, null, false, null);
                    return matchedWord != null;
                default: //NONE: case-insensitive contains
                    return text.toLowerCase().contains(searchWord.toLowerCase());
            }
        }
        return Boolean.FALSE;
    }
}
