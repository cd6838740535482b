/*
 * Tests one thread against a search word by state, priority, name, identifiers or stack lines,
 * with one static method per attribute. Each method counts a null thread with a null word as a
 * match and either one alone as a miss. On success it appends a Match of the matching kind to the
 * thread; if anything throws, it logs the error and returns false. Each call adds at most one
 * Match, for the first test that succeeds.
 */
package com.renvalor.fastthread.search;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Match;
import com.renvalor.fastthread.entity.MatchType;
import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;

import io.cyrizo.search.MatchCriteria;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadAttributesMatcher {
    protected static final Logger s_logger = LogManager.getLogger(ThreadAttributesMatcher.class);

    public static boolean isStateMatch(FThread thread, String searchWord,
                                       MatchCriteria matchCriteria) {
        try {
            if (thread == null && searchWord == null) {
                return Boolean.TRUE;
            }

            if (thread == null || searchWord == null) {
                return Boolean.FALSE;
            }

            // The state object is first tried against the word using the caller's criteria.
            // Failing that, the word is parsed as a state name and compared by identity with the
            // thread's state.
            if (MatchCriteria.isObjMatch(thread.getState(), searchWord, matchCriteria)) {
                thread.addMatch(new Match(searchWord, MatchType.STATE));
                return Boolean.TRUE;
            }

            // A parsed value of UNABLE_DETERMINE counts as a miss, so this step never matches a
            // thread whose state is UNABLE_DETERMINE.
            ThreadState state = ThreadState.fromString(searchWord);
            if (state == ThreadState.UNABLE_DETERMINE) {
                return Boolean.FALSE;
            }

            if (state == thread.getState()) {
                thread.addMatch(new Match(searchWord, MatchType.STATE));
                return Boolean.TRUE;
            }


        } catch (Exception e) {
            s_logger.error("Failed in isStateMatch: " + ExceptionUtil.getBriefDetails(e));
        }
        return Boolean.FALSE;
    }


    public static boolean isPriorityMatch(FThread thread, String searchWord) {
        try {
            if (thread == null && searchWord == null) {
                return Boolean.TRUE;
            }

            if (thread == null || searchWord == null) {
                return Boolean.FALSE;
            }

            // The word must equal the priority exactly; the match criteria play no part in this
            // test.
            if (searchWord.equals(thread.getPriority())) {
                thread.addMatch(new Match(searchWord, MatchType.PRIORITY));
                return Boolean.TRUE;
            }

        } catch (Exception e) {
            s_logger.error("Failed in isPriorityMatch: " + ExceptionUtil.getBriefDetails(e));
        }
        return Boolean.FALSE;
    }


    public static boolean isNameMatch(FThread thread, String searchWord,
                                      MatchCriteria matchCriteria) {
        try {
            if (thread == null && searchWord == null) {
                return Boolean.TRUE;
            }

            if (thread == null || searchWord == null) {
                return Boolean.FALSE;
            }

            if (MatchCriteria.isMatch(thread.getName(), searchWord, matchCriteria)) {
                thread.addMatch(new Match(searchWord, MatchType.IDENTITY_NAME));
                return Boolean.TRUE;
            }

        } catch (Exception e) {
            s_logger.error("Failed in isIdentityMatch: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Checks in a fixed order and stops at the first hit: address space, thread id, native id (as
     * typed, or as the hex form of a decimal word), then the native id's decimal form. The Match
     * type records which of these hit.
     */
    public static boolean isIdMatch(FThread thread, String searchWord,
                                    MatchCriteria matchCriteria) {
        try {
            if (thread == null && searchWord == null) {
                return Boolean.TRUE;
            }

            if (thread == null || searchWord == null) {
                return Boolean.FALSE;
            }

            if (MatchCriteria.isMatch(thread.getAddressSpace(), searchWord, matchCriteria)) {
                thread.addMatch(new Match(searchWord, MatchType.IDENTITY_ADDRESSSSPACE));
                return Boolean.TRUE;
            }

            //Hex form of a decimal searchWord, used to match the native id
            String hexText = convertToHex(searchWord);
            if (MatchCriteria.isMatch(thread.getTId(), searchWord, matchCriteria)) {
                thread.addMatch(new Match(searchWord, MatchType.IDENTITY_ID));
                return Boolean.TRUE;
            }

            if (MatchCriteria.isMatch(thread.getNativeId(), searchWord, matchCriteria) ||
                    hexText != null && MatchCriteria.isMatch(thread.getNativeId(), hexText, matchCriteria)) {
                thread.addMatch(new Match(searchWord, MatchType.IDENTITY_NATIVEID));
                return Boolean.TRUE;
            }

            //Native id in decimal format
            if (MatchCriteria.isMatch(thread.getNativeIdDecimal(), searchWord, matchCriteria)) {
                thread.addMatch(new Match(searchWord, MatchType.IDENTITY_NATIVEID_DECIMAL));
                return Boolean.TRUE;
            }

        } catch (Exception e) {
            s_logger.error("Failed in isIdentityMatch: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Requires non-null text, which isIdMatch guarantees. Surrounding whitespace is trimmed and a
     * leading minus is allowed; a negative value comes back as its two's-complement hex, e.g. -1
     * gives ffffffffffffffff. Digits beyond the long range throw NumberFormatException, which is
     * logged and yields null.
     */
    private static String convertToHex(String text) {
        String trimmed = text.trim();
        try {
            if (!trimmed.matches("^-?\\d+$")) { //Handle white space and negative
                s_logger.error("Input is not a valid number in convertToHex: " + trimmed);
                return null;
            }

            // Parse as long to handle big decimal numbers
            long value = Long.parseLong(trimmed);

            // Convert to hex
            return Long.toHexString(value); // Return as hexadecimal string

        } catch (NumberFormatException e) {
            s_logger.error("Number out of range for long in convertToHex: " + trimmed, e);
        } catch (Exception e) {
            s_logger.error("Unexpected error in convertToHex: " + ExceptionUtil.getBriefDetails(e), e);
        }

        return null;
    }

    public static boolean isStacktraceMatch(FThread thread, String searchWord,
                                            MatchCriteria matchCriteria) {

        try {
            if (thread == null && searchWord == null) {
                return Boolean.TRUE;
            }

            if (thread == null || searchWord == null) {
                return Boolean.FALSE;
            }

            StackTrace st = thread.getStackTrace();
            if (st == null) {
                return Boolean.FALSE;
            }

            List<String> stackLines = st.getStackLines();

            if (stackLines == null || stackLines.size() == 0) {
                return Boolean.FALSE;
            }

            // A thread state is not searched in stack lines
            ThreadState state = ThreadState.fromString(searchWord);
            // A word that parses to a real state therefore never produces a STACKTRACE match here,
            // even if a stack line contains it.
            if (state != null && state != ThreadState.UNABLE_DETERMINE) {
                return Boolean.FALSE;
            }

            // Lines are tested in order and the first hit ends the scan, so a word found on
            // several lines still adds only one Match.
            for (String stackLine : stackLines) {
                if (MatchCriteria.isMatch(stackLine, searchWord, matchCriteria)) {
                    thread.addMatch(new Match(searchWord, MatchType.STACKTRACE));
                    return Boolean.TRUE;
                }
            }

        } catch (Exception e) {
            s_logger.error("Failed in isIdentityMatch: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }


}
