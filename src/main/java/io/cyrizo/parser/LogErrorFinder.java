/*
 * Scans one log line for error keywords and returns a message cut from the line, the whole line, a
 * resident-error tag, or null. findErrorPattern is the entry point: it rejects blank text and
 * debug, verbose and trace levels, asks findMatchingError for at most one candidate per pattern,
 * and can add a tag from extractSeriousError. When there are several candidates it picks one, then
 * DiscardEngine decides whether the chosen result is returned. findMatchingError applies the
 * position, word-boundary, positive-phrase, JSON, quote and HTML filters before handing off to the
 * extractors. extractSeriousError reuses findMatchingError with the ResidentLogError patterns, and
 * DELIMITERS is built once at class load for isDelimiter.
 */
package io.cyrizo.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.discard.DiscardSettings;
import com.renvalor.ycrash.entity.discard.LogDiscardSettings;
import com.renvalor.ycrash.orchestrator.DiscardEngine;

import io.cyrizo.entity.LogLevel;
import io.cyrizo.entity.ResidentLogError;
import io.cyrizo.entity.StaticDelimiterType;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogErrorFinder {
    private static final Logger s_logger = LogManager.getLogger(LogErrorFinder.class);
    /**
     * Default keywords, searched case-insensitively by the three-argument findErrorPattern.
     */
    public static final String[] ERROR_PATTERNS = new String[]{"exception", "error"};
    /**
     * Built once during class initialisation; isDelimiter scans it to decide where
     * extractErrorMessage cuts a message on its left side.
     */
    public static final char[] DELIMITERS = initDelimiters();

    /**
     * Copies every StaticDelimiterType token in enum order, then adds the space and double-quote
     * characters, so messages are cut at word and quote boundaries as well as at detector tokens.
     */
    public static char[] initDelimiters(){
        final char[] delimiters = new char[StaticDelimiterType.values().length + 3];
        int counter = 0;
        for (final  StaticDelimiterType staticDelimiter : StaticDelimiterType.values()) {
            delimiters[counter++] = staticDelimiter.token();
        }
        delimiters[counter++] = ' ';
        delimiters[counter++] = '"';
        return delimiters;
    }

    /**
     * Convenience entry point that uses ERROR_PATTERNS with the resident-error check turned on.
     */
    public static String findErrorPattern(final String text, final LogLevel logLevel, final String logFileName) {
        return findErrorPattern(text, ERROR_PATTERNS, logLevel, true, logFileName);
    }

    public static String findErrorPattern(final String text, final String[] patterns, final LogLevel logLevel, final boolean fuzzyCheck, final String logFileName) {
        String matchingResult = null;
        try {
            if (!StringUtil.isValid(text)) {
                return null;
            }
            // Lines at these levels are never reported, even when they contain a keyword.
            if(logLevel == LogLevel.DEBUG || logLevel == LogLevel.VERBOSE || logLevel == LogLevel.TRACE){
                return null;
            }
            final List<String> matchingErrors = new ArrayList<>(3);
            final String lowerCaseText = text.toLowerCase();
            // Each pattern adds at most one candidate. The first search starts at 0, and if it
            // yields a message the next search starts just past the pattern's last occurrence,
            // where indexOf finds nothing and the loop ends.
            for (final String errorPattern : patterns) {
                int fromIndex = -1;
                String matchingErrorPattern = null;
                do {
                    fromIndex++;
                    matchingErrorPattern = findMatchingError(text, lowerCaseText, errorPattern, fromIndex);
                    fromIndex = lowerCaseText.lastIndexOf(errorPattern);
                    if (StringUtil.isValid(matchingErrorPattern)) {
                        matchingErrors.add(matchingErrorPattern);
                    }
                } while (matchingErrorPattern != null);
            }
            // Adds the tag of the first matching ResidentLogError, so one line can yield both a
            // keyword message and a tag.
            if (fuzzyCheck) {
                final String residentError = extractSeriousError(text);
                if (StringUtil.isValid(residentError)) {
                    matchingErrors.add(residentError);
                }
            }
            if (matchingErrors.isEmpty()) {
                return null;
            } else if (matchingErrors.size() == 1) {
                matchingResult = matchingErrors.get(0);
                return matchingResult;
            } else {
                // With several candidates, the first one that itself contains a resident error
                // pattern wins; otherwise the first keyword candidate is kept.
                for (final String matchingError : matchingErrors) {
                    if (isSeriousError(matchingError)) {
                        matchingResult = matchingError;
                        return matchingResult;
                    }
                }
                matchingResult = matchingErrors.get(0);
                return matchingResult;
            }
        } catch (final Exception e) {
            s_logger.error("Failed to track error count: " + ExceptionUtil.getDetails(e));
            return null;
        } finally {
            // A return here replaces whatever the try block returned. A chosen result is passed on
            // only if DiscardEngine allows displaying this line for this log file; otherwise null
            // is returned. matchingResult stays null on the exception path, so failures skip this
            // check.
            if (matchingResult != null) {
                DiscardSettings errorDiscardSettings = LogDiscardSettings.getLogDiscardSettings().getDiscardErrors();
                final boolean canDisplayError = DiscardEngine.canDisplayError(text, errorDiscardSettings, logFileName);
                return canDisplayError ? matchingResult : null;
            }
        }
    }

    /**
     * The whole line counts as JSON-like if it contains any of these three bracket or comma-quote
     * sequences anywhere.
     */
    private static boolean isPartOfJson(final String text) {
        if (text.contains(":[") || text.contains(",\"") || text.contains("[{")) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * The cheap check for both angle brackets runs first. The regex then requires a tag-like token
     * such as <div> or </span>.
     */
    private static boolean isPartOfHTML(final String text) {
        if (text.contains("<") && text.contains(">")) {
            return text.matches(".*<\\/?[a-zA-Z][^>]*>.*");
        } else {
            return false;
        }
    }

    /**
     * These are substring checks over the whole lowercased line, so words like 'printed' or
     * 'issues' also veto a solo keyword.
     */
    public static final String[] POSITIVE_PHRASES = {"correct", "handle", "fix", "resolve", "logged", "ignored", "example", "instruction", "print", "view", "display", "issue"};
    public static final int MAX_WORDS_TO_EXTRACT = 3;

    /**
     * Finds the first usable occurrence of errorPattern at or after fromIndex and returns the
     * extracted message, the whole raw line, or null. An occurrence that fails the boundary
     * filters is skipped by recursing from the end of that match.
     */
    private static String findMatchingError(final String rawText, final String lowerCaseText, final String errorPattern, final int fromIndex) {
        try {
            final int index = lowerCaseText.indexOf(errorPattern, fromIndex);
            if (index == -1) {
                return null;
            }
            final int patternEnd = index + errorPattern.length();

            //in long lines the pattern must appear within the first 25% of the characters
            final int textLen = rawText.length();
            // For an 800-character line, a match at index 200 or later is rejected (800 * .25 =
            // 200). Lines of 500 characters or fewer have no position limit.
            if (textLen > 500 && index >= textLen * .25) {
                return null;
            }

            // A standalone word, as in 'disk error: full', is judged on the whole line. Any
            // positive phrase rejects the line outright instead of moving on to later occurrences.
            final boolean isSoloWord = isSoloWord(lowerCaseText, errorPattern, index, patternEnd);
            if (isSoloWord) {
                for (final String positivePhrase : POSITIVE_PHRASES) {
                    if (lowerCaseText.contains(positivePhrase)) {
                        return null;
                    }
                }
                return extractSoloWordErrorMessage(rawText, lowerCaseText, errorPattern, index);
            }

            // A glued occurrence such as 'IOError:' qualifies only at the line end, or when
            // followed by a space, colon or quote in a line that is not JSON-like, quoted or HTML.
            boolean extractErrorMsg = Boolean.FALSE;
            if (patternEnd == lowerCaseText.length()) { // exception is at the end of the line
                extractErrorMsg = Boolean.TRUE;
            } else {
                final Character nextChar = lowerCaseText.charAt(patternEnd);
                if ((nextChar == ' ' || nextChar == ':' || nextChar == '\'' || nextChar == '"') && !isPartOfJson(lowerCaseText) && !isPartOfQuotes(lowerCaseText, errorPattern) && !isPartOfHTML(lowerCaseText)) {
                    extractErrorMsg = Boolean.TRUE;
                }
            }
            if (extractErrorMsg) {
                return extractErrorMessage(rawText, lowerCaseText, errorPattern, index);
            } else {
                return findMatchingError(rawText, lowerCaseText, errorPattern, patternEnd);
            }
        } catch (final Exception e) {
            s_logger.error("Failed in findMatchingError: " + lowerCaseText + ", " + errorPattern + ", " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Requires the line start or a space before the match, and a space, colon or the line end
     * after it; a tab or punctuation before the word makes it non-solo.
     */
    private static boolean isSoloWord(final String lowerCaseText, final String errorPattern, final int startIndex, final int endIndex) {
        final int prevIndex = startIndex - 1;
        if (prevIndex != -1) { // is not the very first word
            if (lowerCaseText.charAt(prevIndex) != ' ') { //does not have an space as delimiter
                return Boolean.FALSE;
            }
        }
        if (endIndex == lowerCaseText.length()) { // exception is at the end of the line
            return Boolean.TRUE;
        } else {
            final Character nextChar = lowerCaseText.charAt(endIndex);
            if (nextChar == ' ' || nextChar == ':') {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Looks at the first occurrence of the pattern in the line. It counts as quoted when scanning
     * outward in both directions reaches a quote before any letter or digit, so 'error' or " error
     * " gives true while "an error" gives false.
     */
    private static boolean isPartOfQuotes(final String lowerCaseText, final String errorPattern) {
        if (lowerCaseText == null || errorPattern == null || errorPattern.isEmpty()) {
            return false;
        }

        final int startIndex = lowerCaseText.indexOf(errorPattern);
        if (startIndex == -1) {
            return false;
        }

        boolean hasLeftQuote = false;
        // leftward
        for (int i = startIndex - 1; i >= 0; i--) {
            char c = lowerCaseText.charAt(i);
            if (c == '"' || c == '\'') {
                hasLeftQuote = true;
                break;
            }
            if (Character.isLetterOrDigit(c)) {
                return false;
            }
        }
        if (!hasLeftQuote) {
            return false;
        }

        // rightward
        final int endIndex = startIndex + errorPattern.length();
        for (int i = endIndex; i < lowerCaseText.length(); i++) {
            char c = lowerCaseText.charAt(i);
            if (c == '"' || c == '\'') {
                return true;
            }
            if (Character.isLetterOrDigit(c)) {
                return false;
            }
        }
        return false;
    }

    /**
     * extract content from the first delimiter left of {startIndex}
     * (or the text start) up to the end of the text
     */
    private static String extractErrorMessage(final String text, final String lowerCaseText, final String errorPattern, final int startIndex) {
        String errorMessage = null;
        String lowerCaseErrorMessage = null;
        final int endIndex = text.length();
        int charIndex = startIndex;
        // Walks left from the match start and stops at the first delimiter, taking everything
        // after it to the end of the line. If the space is the nearest delimiter in 'read IOError:
        // closed', the result is 'IOError: closed'. Reaching index 0 without a delimiter keeps the
        // whole line.
        while(charIndex >= 0){
            final char currentCharacter = text.charAt(charIndex);
            if(isDelimiter(currentCharacter)){
                errorMessage = text.substring(charIndex + 1, endIndex);
                // Both strings are cut at the same index: the lowercase copy serves only the
                // option check below, and the original casing is what gets returned.
                lowerCaseErrorMessage = lowerCaseText.substring(charIndex+ 1, endIndex);
            } else if(charIndex == 0){
                errorMessage = text.substring(charIndex, endIndex);
                lowerCaseErrorMessage = lowerCaseText.substring(charIndex, endIndex);
            }
            if(errorMessage != null){
                //this is a failsafe step to ensure the extracted message is not referencing a command-line argument
                if(lowerCaseErrorMessage.startsWith("-xx:")){
                    return null;
                }
                return errorMessage;
            }

            charIndex--;
        }

        //this should never happen
        return null;
    }

    /**
     * returning an unbounded error message as this word is within a sentence
     */
    private static String extractSoloWordErrorMessage(final String text, final String lowerCaseText, final String errorPattern, final int startIndex) {
        return text;
    }

    /**
     * Appends the rest of text when a colon sits at startIndex. For example, text 'Failed:
     * timeout', message 'Failed' and startIndex 6 give 'Failed: timeout'. An index at or past the
     * end, or any other character there, returns the message unchanged.
     */
    public static String extractErorMessageWithHint(final String text, final String errorMessage, final int startIndex) {
        if(startIndex >= text.length()){
            return errorMessage;
        } else if(text.charAt(startIndex) != ':'){
            return errorMessage;
        } else {
            return errorMessage + text.substring(startIndex, text.length());
        }
    }

    private static boolean isDelimiter(final char currentCharacter) {
        for(final char delimiter: DELIMITERS){
            if(currentCharacter == delimiter){
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * True when the message contains any ResidentLogError pattern that passes findMatchingError's
     * filters.
     */
    public static boolean isSeriousError(final String errorMsg) {
        final String seriousError = extractSeriousError(errorMsg);
        return StringUtil.isValid(seriousError)? Boolean.TRUE: Boolean.FALSE;
    }

    /**
     * Returns the tag of the first ResidentLogError, in enum order, whose pattern passes the same
     * filters as findMatchingError. Returns null on no match or on failure.
     */
    public static String extractSeriousError(final String errorMsg) {
        try {
            final String lowerErrorMsg = errorMsg.toLowerCase();
            for (final ResidentLogError residentLogError : ResidentLogError.values()) {
                // Each search starts at 0, so only the first qualifying occurrence of each
                // resident pattern matters. A null errorMsg fails at toLowerCase and ends in the
                // catch.
                final String matchingError = findMatchingError(errorMsg, lowerErrorMsg, residentLogError.getMatchPattern(), 0);
                if (matchingError != null) {
                    return residentLogError.getTag();
                }
            }
            return null;
        } catch (final Exception e) {
            s_logger.error("Failed in extractSeriousError: " + errorMsg + ", " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
}
