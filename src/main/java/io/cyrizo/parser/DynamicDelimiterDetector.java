/*
 * Infers a per-line column layout for a raw log sample: each line is split into words at spaces,
 * tabs and closing square brackets, each word is classified by ColumnDetective, and the resulting
 * sequence of delimiter-plus-type elements is recorded per line. Words the detective cannot type
 * are held in an UnknownWords buffer until a typed word, a timestamp match or the end of the line
 * flushes them into one column, and adjacent pieces that together parse as a timestamp are merged
 * into one TIMESTAMP element. The sequence shared by the most lines wins, subject to share
 * thresholds, and its last UNKNOWN element becomes the message field. detect tries the first lines
 * and then the last ones, accepting a layout only if its column count passes isSuccess.
 */
package io.cyrizo.parser;

import com.renvalor.util.ExceptionUtil;

import io.cyrizo.CyriZoOrchestrator;
import io.cyrizo.detective.ColumnDetective;
import io.cyrizo.detective.TimestampDetective;
import io.cyrizo.entity.ComboDynamicDelimiter;
import io.cyrizo.entity.DynamicDelimiter;
import io.cyrizo.entity.DynamicDelimiterElementType;
import io.cyrizo.entity.LogElementType;
import io.cyrizo.entity.SeparatorChar;
import io.cyrizo.entity.SingleDynamicDelimiter;
import io.cyrizo.entity.UnknownWords;
import io.cyrizo.util.CyriZoUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DynamicDelimiterDetector {

    /**
     * Size of each sample window that detect passes on; a log with 100 lines or fewer is sampled
     * whole in both windows.
     */
    public static final int MAX_LINES_TO_LEARN = 100;
    public static final String SEP = ";";
    public static final char SPACE = ' ';
    public static final String SPACE_WORD = new String(" ");
    public static final char TAB = '\t';
    public static final char SQUARE_BRACKET_START = '[';
    public static final char SQUARE_BRACKET_END = ']';

    private static final Logger s_logger = LogManager.getLogger(DynamicDelimiterDetector.class);

    /**
     * Accepts a layout whose column count lies in the orchestrator's inclusive MIN_COLUMNS to
     * MAX_COLUMNS range, or the special two-column layout of a timestamp followed by a message; a
     * null layout, as returned when no pattern wins, is rejected without logging.
     */
    protected static boolean isSuccess(List<DynamicDelimiterElementType> result) {
        if (result == null) {
            return Boolean.FALSE;
        }

        if (result.size() >= CyriZoOrchestrator.MIN_COLUMNS && result.size() <= CyriZoOrchestrator.MAX_COLUMNS) {
            return Boolean.TRUE;
        }

        if (result.size() == 2 && result.get(0).getElementType() == LogElementType.TIMESTAMP && result.get(1).getElementType() == LogElementType.MESSAGE) {
            return Boolean.TRUE;
        }

        s_logger.error("Columns count doesn't sound right: " + result.size());
        return Boolean.FALSE;
    }

    /**
     * Runs detection on the head of the log and, only if that layout fails isSuccess, on a tail of
     * the same length; for 250 lines that is rows 0 to 99 and then 150 to 249. Any exception,
     * including one from a null input, is logged and yields null, and the elapsed time is logged
     * on every path.
     */
    public static List<DynamicDelimiterElementType> detect(List<String> rawLog) {
        long startTime = System.currentTimeMillis();
        try {
            int rowSize = Math.min(rawLog.size(), MAX_LINES_TO_LEARN);
            List<String> topLines = rawLog.subList(0, Math.min(rowSize, rawLog.size()));
            List<DynamicDelimiterElementType> result = detectTrimmedLog(topLines);
            if (isSuccess(result)) {
                return result;
            }

            // rowSize never exceeds the list size, so this start index is never negative; with 100
            // lines or fewer the tail window covers the same lines as the head.
            List<String> bottomLines = rawLog.subList((rawLog.size() - rowSize), rawLog.size());
            result = detectTrimmedLog(bottomLines);
            if (!isSuccess(result)) {
                return null;
            }

            return result;
        } catch (Exception e) {
            s_logger.error("Failed in detect(): " + ExceptionUtil.getDetails(e));
        } finally {
            s_logger.info("DynamicDelimiterDetector analysis took (ms): " + (System.currentTimeMillis() - startTime));
        }
        return null;
    }

    /**
     * Tokenises each line of the given sample into a delimiter/type sequence, counts how many
     * lines share each sequence, and returns the dominant one with a message field marked, or null
     * when no sequence qualifies or the sample is empty.
     */
    public static List<DynamicDelimiterElementType> detectTrimmedLog(List<String> rawLog) {
        // 1. Delimiters on first "chunk"/batch of a log sample will tell us the winning formula
        // 2. The formula that's occurred the most times is the winner

        Map<List<DynamicDelimiterElementType>, List<Integer>> allDelimitersSequence = new HashMap<>();

        // Each row runs in its own try block, so a line that throws is logged and skipped while
        // the rest of the sample is still counted; map keys are whole sequences and values the row
        // indexes that produced them.
        for (int row = 0; row < rawLog.size(); row++) {
            try {
                String logLine = rawLog.get(row);

                // Filter out stack traces (most of it)
                if (ListViewParser.isStackTrace(logLine)) {
                    continue;
                }

                List<String> wordSequence = new ArrayList<>();
                List<DynamicDelimiterElementType> delimiterSequence = new ArrayList<>();

                UnknownWords unknownWords = new UnknownWords();
                DynamicDelimiter dynamicDelimiter = null;
                // While a '[' is open, spaces and tabs stay inside the word, so '[main worker]'
                // reaches buildDelimiters as one word closed by SQUARE_BRACKET_END.
                boolean isSquareBracketStarted = Boolean.FALSE;

                // splits the log word by word
                int prevWordEndIndex = 0;
                int index = 0;
                String word = null;
                boolean eow = Boolean.FALSE;
                int consecutiveSpaceCount = 0;

                int logLineLength = logLine.length();
                while (index < logLineLength) {

                    char character = logLine.charAt(index);

                    // The '[' test comes first, so a second '[' inside an open bracket changes
                    // nothing and the first ']' closes the bracket.
                    if (character == SQUARE_BRACKET_START) {
                        isSquareBracketStarted = Boolean.TRUE;
                    }
                    // If we encounter a space and no square bracket started
                    else if ((character == SPACE) && (!isSquareBracketStarted)) {
                        eow = Boolean.TRUE;
                        // The count includes the current space, so a value above 1 marks a run and
                        // selects CONSECUTIVE_SPACES; the same count later moves index past the
                        // whole run.
                        consecutiveSpaceCount = consequetiveSpaceCount(logLine, index);
                        dynamicDelimiter = consecutiveSpaceCount > 1
                                ? SingleDynamicDelimiter.CONSECUTIVE_SPACES
                                : SingleDynamicDelimiter.SPACE_1;
                    }
                    // If we encounter a tab and no square bracket started
                    else if ((character == TAB) && (!isSquareBracketStarted)) {
                        eow = Boolean.TRUE;
                        dynamicDelimiter = SingleDynamicDelimiter.TAB;
                    }
                    // If we're in a square bracket and we encounter the end of square bracket
                    else if ((isSquareBracketStarted) && (character == SQUARE_BRACKET_END)) {
                        eow = Boolean.TRUE;
                        dynamicDelimiter = SingleDynamicDelimiter.SQUARE_BRACKET_END;
                        isSquareBracketStarted = Boolean.FALSE;
                    }
                    // If we encounter end of line
                    else if ((index == (logLineLength - 1)) && (unknownWords.getCount() == 0)) {
                        eow = Boolean.TRUE;
                        dynamicDelimiter = SingleDynamicDelimiter.EOL;
                    }

                    // Skipping the whole run of spaces means the closed word keeps its trailing
                    // spaces. For "INFO   main", index jumps from 4 to 7 and the word is "INFO
                    // ". That is why buildDelimiters trims, and why findTimeStampFormat can rebuild the
                    // original spacing by plain concatenation.
                    index += consecutiveSpaceCount > 0 ? consecutiveSpaceCount : 1;

                    if (eow) {
                        // The word runs from the end of the previous word up to the new index, so
                        // it carries its closing delimiter: 'INFO ' with its space, or '[main]'
                        // with both brackets.
                        word = logLine.substring(prevWordEndIndex, index);
                        prevWordEndIndex = index;
                        eow = Boolean.FALSE;

                        // Let's build the delimiters that could make a formula for us
                        buildDelimiters(word, dynamicDelimiter, delimiterSequence, wordSequence, unknownWords);
                        // The word is appended only after buildDelimiters, so during that call
                        // wordSequence holds just the earlier words of the line, which the
                        // look-back timestamp check relies on.
                        wordSequence.add(word);
                        word = null;
                        consecutiveSpaceCount = 0;
                    }
                }

                // If any unknown words are left, close them with an EOL element:
                // a single word keeps its detected type, several words form the message field
                if (unknownWords.getCount() > 0) {
                    LogElementType potentialElementType = unknownWords.getCount() == 1
                            ? ColumnDetective.find(unknownWords.getWords().get(0))
                            : LogElementType.MESSAGE;
                    delimiterSequence.add(new DynamicDelimiterElementType(SingleDynamicDelimiter.EOL, potentialElementType));
                }

                // A line that produced no elements, such as an empty line, is not counted at all,
                // so it lowers no pattern's share.
                if (delimiterSequence.size() > 0) {
                    // ArrayList keys compare element by element with equals, so rows whose
                    // sequences are equal under DynamicDelimiterElementType's equals collect under
                    // one key.
                    List<Integer> rows = allDelimitersSequence.get(delimiterSequence);
                    if (rows == null) {
                        rows = new ArrayList<>();
                    }
                    rows.add(row);
                    allDelimitersSequence.put(delimiterSequence, rows);
                }
            } catch (Exception e) {
                s_logger.error("Failed to to detection: " + ExceptionUtil.getDetails(e));
            }
        }

        List<DynamicDelimiterElementType> winningPattern = findMostOccurance(allDelimitersSequence);
        // findMessageField changes the winning list in place; when there is no winner it receives
        // null and only logs the resulting exception.
        findMessageField(winningPattern);
        return winningPattern;
    }

    /**
     * Counts the run of spaces starting at index, including that first space; the post-increment
     * compares the old index and then reads the next character. For 'INFO   main' at index 4 it
     * reads positions 5, 6 and 7 and returns 3 at 'm'. When the run reaches the end of the line
     * the read past the end throws, which is caught and logged, and the count so far is returned.
     */
    private static int consequetiveSpaceCount(String logLine, int index) {
        int consecutiveSpaces = 1;
        try {

            while (index++ < logLine.length()) {
                char character = logLine.charAt(index);
                if (character != SPACE) {
                    return consecutiveSpaces;
                }
                consecutiveSpaces++;
            }
        } catch (Exception e) {
            s_logger.error("Failed in isConsequetiveSpaces: " + ExceptionUtil.getDetails(e));
        }
        return consecutiveSpaces;
    }

    /**
     * Classifies one closed word and either buffers it in unknownWords or appends elements to the
     * sequence. The checks run in a fixed order: untyped words, short or late numbers, repeated
     * class names or log levels, timestamp completion and consecutive-space text are buffered or
     * merged first, and only a word that passes them all flushes the buffer and becomes its own
     * column.
     */
    private static void buildDelimiters(final String word,
                                        final DynamicDelimiter dynamicDelimiter,
                                        final List<DynamicDelimiterElementType> dynamicDelimiterSequence,
                                        final List<String> wordSequence,
                                        final UnknownWords unknownWords) {

        // Brackets are stripped only when ']' closed the word; otherwise trimming drops the
        // trailing spaces or tab the word carries from tokenising.
        String bracketStrippedWord = (SingleDynamicDelimiter.SQUARE_BRACKET_END == dynamicDelimiter)
                ? CyriZoUtil.stripBrackets(word)
                : word.trim(); //trim is important

        LogElementType elementType = ColumnDetective.find(bracketStrippedWord);

        // If the element detective doesn't know the type of this word,
        // let's just treat it as an UNKNOWN for the sake of building column formula.
        // A word closed by a square bracket is always handled as its own column.
        if ((elementType == LogElementType.UNKNOWN || elementType == LogElementType.NO_DATA)
                && (dynamicDelimiter != SingleDynamicDelimiter.SQUARE_BRACKET_END)) {

            // An untyped word can still complete a timestamp with the buffered words or the
            // previous element; only if it does not does it join the buffer, keeping its delimiter
            // for a later merge.
            if (processTimeStampCombos(word, dynamicDelimiter, dynamicDelimiterSequence, wordSequence, unknownWords)) {
                return;
            }

            unknownWords.increment(dynamicDelimiter, word);
            return;
        }

        // Presence checks look only at elements already emitted for this line, not at buffered
        // words.
        boolean isLogLevelPresent = doesContain(dynamicDelimiterSequence, LogElementType.LOG_LEVEL);
        boolean isClassNamePresent = doesContain(dynamicDelimiterSequence, LogElementType.CLASS_NAME);
        boolean isClassNameAndLogLevelPresent = isLogLevelPresent && isClassNamePresent;

        // If a number appears at some other place, mostly could be a thread number
        if (elementType == LogElementType.NUMERIC) {
            if (isClassNameAndLogLevelPresent) {
                unknownWords.increment(dynamicDelimiter, word);
                return;
            } else if (word.trim().length() <= 2) {
                unknownWords.increment(dynamicDelimiter, word);
                return;
            }
        }

        // If class name isn't available in the log line previously,
        // this is the first time we're encountering a class name,
        // so let's just consider this as our ClassName.
        // Otherwise, we will treat it as unknown word to-be-part-of-message-field
        if ((elementType == LogElementType.CLASS_NAME && isClassNamePresent)
                || (elementType == LogElementType.LOG_LEVEL && isLogLevelPresent)) {
            unknownWords.increment(dynamicDelimiter, word);
            return;
        }

        // Check whether this word completes a timestamp with the preceding words
        if (processTimeStampCombos(word, dynamicDelimiter, dynamicDelimiterSequence, wordSequence, unknownWords)) {
            return;
        }

        // If we encountered consecutive spaces but both Class Name and Log level are part of our dynamic formula
        // then this space could just be part of the message
        if (dynamicDelimiter == SingleDynamicDelimiter.CONSECUTIVE_SPACES && isClassNameAndLogLevelPresent) {
            unknownWords.increment(dynamicDelimiter, word);
            return;
        }

        // Pending words are flushed before this word is added, so the columns keep the order in
        // which they appear in the line.
        handleUnknownWords(word, dynamicDelimiter, dynamicDelimiterSequence, wordSequence, unknownWords);

        // The stripped word is passed so a timestamp's format is detected without brackets or
        // trailing spaces.
        addDelimiter(bracketStrippedWord, dynamicDelimiter, elementType, dynamicDelimiterSequence);
    }

    /**
     * Tries two ways to make the current word finish a timestamp and returns true when one of them
     * rewrote the sequence. First the buffered words plus this word are tested; on success they
     * become one TIMESTAMP element with a combined delimiter, merged again with a TIMESTAMP
     * directly before it. Failing that, the previous element's trailing words plus this word are
     * tested, and on success that element is replaced. Exceptions are logged and count as no
     * match.
     */
    private static boolean processTimeStampCombos(final String word,
                                                  final DynamicDelimiter dynamicDelimiter,
                                                  final List<DynamicDelimiterElementType> dynamicDelimiterSequence,
                                                  final List<String> wordSequence, final UnknownWords unknownWords) {
        try {
            // If its combo of unknown words forming a time stamp?
            String timeStampFormat = findTimeStampFormat(unknownWords, word);
            if (timeStampFormat != null) {
                // Merge all the previous dynamic delimiters
                List<DynamicDelimiter> prevDelimiters = unknownWords.getDelimiters();
                // The current delimiter goes after the buffered ones so the merged delimiter lists
                // the separators in line order.
                prevDelimiters.add(dynamicDelimiter);
                DynamicDelimiter mergedDelimiter = mergeDelimiters(prevDelimiters);
                dynamicDelimiterSequence.add(new DynamicDelimiterElementType(mergedDelimiter, LogElementType.TIMESTAMP, timeStampFormat));
                // Clearing here keeps the merged words from being flushed again later as an
                // UNKNOWN column.
                unknownWords.clear();

                // Is previous DDField also a Timestamp? let's merge them
                String mergedTimeStampFormat = findMergedTimeStampFormat(dynamicDelimiterSequence);
                if (mergedTimeStampFormat != null) {
                    // Previous element was a time stamp and previous two should be merged as well
                    // we need to remove the previous and create this new one
                    DynamicDelimiterElementType prevPrevDDType = dynamicDelimiterSequence.get(dynamicDelimiterSequence.size() - 2);
                    DynamicDelimiterElementType prevDDType = dynamicDelimiterSequence.get(dynamicDelimiterSequence.size() - 1);
                    List<DynamicDelimiter> delimiters = Arrays.asList(prevPrevDDType.getDynamicDelimiter(), prevDDType.getDynamicDelimiter());
                    mergedDelimiter = mergeDelimiters(delimiters);

                    // Removing index size-2 first shifts the last element down, so size-1 then
                    // addresses it: with [A, T1, T2] the first call leaves [A, T2] and the second
                    // [A].
                    dynamicDelimiterSequence.remove(dynamicDelimiterSequence.size() - 2);
                    dynamicDelimiterSequence.remove(dynamicDelimiterSequence.size() - 1);

                    dynamicDelimiterSequence.add(new DynamicDelimiterElementType(mergedDelimiter, LogElementType.TIMESTAMP, mergedTimeStampFormat));
                }

                return Boolean.TRUE;
            }

            timeStampFormat = findPrevElementAndCurrentWordTimeStampFormat(dynamicDelimiterSequence, wordSequence, word);
            if (timeStampFormat != null) {
                // Now that this word is found a time stamp forming word, remove the previous delimiter and add a new one
                DynamicDelimiterElementType prevDDType = dynamicDelimiterSequence.get(dynamicDelimiterSequence.size() - 1);
                // The replaced element's delimiter comes first and the current one second, keeping
                // line order; that element's old type and metadata are discarded.
                DynamicDelimiter mergedDelimiter = mergeDelimiters(Arrays.asList(prevDDType.getDynamicDelimiter(), dynamicDelimiter));

                dynamicDelimiterSequence.remove(dynamicDelimiterSequence.size() - 1);
                dynamicDelimiterSequence.add(new DynamicDelimiterElementType(mergedDelimiter, LogElementType.TIMESTAMP, timeStampFormat));
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.error("Failed in processTimeStampCombos(): " + ExceptionUtil.getBriefDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Returns a combined format only when the last two elements are both TIMESTAMP: the earlier
     * format, the padding from findLastDelimiter and the later format are concatenated. A null
     * format on the earlier element makes the whitespace count throw, which is logged and gives
     * null.
     */
    private static String findMergedTimeStampFormat(final List<DynamicDelimiterElementType> dynamicDelimiterSequence) {
        try {
            if (dynamicDelimiterSequence.size() < 2) {
                return null;
            }

            DynamicDelimiterElementType prevPrevDDType = dynamicDelimiterSequence.get(dynamicDelimiterSequence.size() - 2);
            DynamicDelimiterElementType prevDDType = dynamicDelimiterSequence.get(dynamicDelimiterSequence.size() - 1);

            if (prevDDType.getElementType() != LogElementType.TIMESTAMP || prevPrevDDType.getElementType() != LogElementType.TIMESTAMP) {
                return null;
            }

            String lastDelimiter = findLastDelimiter(prevPrevDDType.getMetadata(), prevPrevDDType.getDynamicDelimiter());
            String timeStampFormat = prevPrevDDType.getMetadata() + lastDelimiter + prevDDType.getMetadata();
            return timeStampFormat;
        } catch (Exception e) {
            s_logger.error("Failed in findMergedTimeStampFormat(): " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Pads with as many spaces as the delimiter's space count exceeds the whitespace already
     * inside the format: a count of 2 against a format holding 1 whitespace yields one space, and
     * a zero or negative difference yields an empty string.
     */
    private static String findLastDelimiter(String metadata, DynamicDelimiter dynamicDelimiter) {
        int whiteSpacesInMetaData = countWhitespaces(metadata);
        int diffSpacesCount = dynamicDelimiter.getSpaceCount() - whiteSpacesInMetaData;
        StringBuilder builder = new StringBuilder();
        for (int counter = 0; counter < diffSpacesCount; counter++) {
            builder.append(SPACE_WORD);
        }
        return builder.toString();
    }

    /**
     * Character.isWhitespace also counts tabs and line breaks, not only spaces.
     */
    public static int countWhitespaces(final String word) {
        int count = 0;
        for (char c : word.toCharArray()) {
            if (Character.isWhitespace(c)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns null when nothing is buffered, so this path never tests a word alone; trimming keeps
     * the last word's trailing delimiter away from the detector.
     */
    private static String findTimeStampFormat(final UnknownWords unknownWords, final String word) {
        try {
            if (unknownWords.getCount() == 0) {
                return null;
            }

            StringBuilder text = new StringBuilder();
            for (String prevWord : unknownWords.getWords()) {
                text.append(prevWord);
            }
            text.append(word);
            return TimestampDetective.doDetect(text.toString().trim());
        } catch (Exception e) {
            s_logger.error("Failed in isDateAndTimeStamp: , " + word + ", exception: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Looks back from the last element: as many trailing entries of wordSequence as that element's
     * delimiter has spaces are joined with single spaces, the current word is appended, and the
     * trimmed text is tested. An empty sequence or a delimiter with no spaces gives null. With a
     * space count of 1 and earlier words 'A ' and 'B ', only 'B ' is taken.
     */
    private static String findPrevElementAndCurrentWordTimeStampFormat(final List<DynamicDelimiterElementType> dynamicDelimiterSequence,
                                                               final List<String> wordSequence, final String word) {
        try {
            if (dynamicDelimiterSequence.size() < 1) {
                return null;
            }

            DynamicDelimiter prevDelimiter = dynamicDelimiterSequence.get(dynamicDelimiterSequence.size() - 1).getDynamicDelimiter();
            if (prevDelimiter.getSpaceCount() == 0) {
                return null;
            }

            // Math.max keeps the start at 0 when the space count exceeds the words seen so far.
            int start = Math.max(wordSequence.size() - prevDelimiter.getSpaceCount(), 0);
            List<String> subList = wordSequence.subList(start, wordSequence.size());
            String text = String.join(SPACE_WORD, subList);
            text = text + word;
            return TimestampDetective.doDetect(text.toString().trim());
        } catch (Exception e) {
            s_logger.error("Failed in isDateAndTimeStamp: , " + word + ", exception: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Flushes the buffer before a typed word is added. A single buffered separator becomes an
     * IGNORE element under its own delimiter; any other non-empty buffer becomes one UNKNOWN
     * element whose delimiter merges those of all its words; an empty buffer adds nothing.
     */
    private static void handleUnknownWords(final String word, final DynamicDelimiter dynamicDelimiter,
                                           final List<DynamicDelimiterElementType> dynamicDelimiterSequence, final List<String> wordSequence, final UnknownWords unknownWords) {
        try {
            // Let's classify them as Unknowns, later changes will know how to deal with them
            String prevWord = unknownWords.lastWord();

            // If the only pending unknown word is a separator, add it with element type as ignored and clear the unknown words,
            // so that separators between parts of a time stamp don't turn into unknown columns
            if (unknownWords.getCount() == 1 && SeparatorChar.isSeparatorChar(prevWord)) {
                DynamicDelimiter prevDelimiter = unknownWords.lastDelimiter();
                dynamicDelimiterSequence.add(new DynamicDelimiterElementType(prevDelimiter, LogElementType.IGNORE));
                unknownWords.clear();
                return;
            }

            if (unknownWords.getCount() > 0) {
                List<DynamicDelimiter> prevDelimiters = unknownWords.getDelimiters();
                DynamicDelimiter delimiter = mergeDelimiters(prevDelimiters);
                dynamicDelimiterSequence.add(new DynamicDelimiterElementType(delimiter, LogElementType.UNKNOWN));
                unknownWords.clear();
            }
        } catch (Exception e) {
            s_logger.error("Failed to handleUnknownWords(): " + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Appends one element for a typed word; only TIMESTAMP elements get metadata, the format
     * detected from the stripped word, stored even when the detector returns null.
     */
    private static void addDelimiter(final String bracketStrippedWord,
                                     final DynamicDelimiter dynamicDelimiter,
                                     final LogElementType elementType,
                                     final List<DynamicDelimiterElementType> dynamicDelimiterSequence) {
        DynamicDelimiterElementType ddType = new DynamicDelimiterElementType(dynamicDelimiter, elementType);
        if (elementType == LogElementType.TIMESTAMP) {
            String timeStampFormat = TimestampDetective.doDetect(bracketStrippedWord);
            ddType.setMetadata(timeStampFormat);
        }

        dynamicDelimiterSequence.add(ddType);
    }


    /**
     * Returns true if any element has any of the given types; with no types given or an empty
     * sequence it returns false, and a null sequence is logged and also gives false.
     */
    public static boolean doesContain(final List<DynamicDelimiterElementType> dynamicDelimiterSequence, LogElementType... elementTypes) {
        try {
            for (LogElementType logElementType : elementTypes) {
                for (DynamicDelimiterElementType dynamicDelimiterElementType : dynamicDelimiterSequence) {
                    if (dynamicDelimiterElementType.getElementType() == logElementType) {
                        return Boolean.TRUE;
                    }
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed in doesContain: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * A single delimiter is returned as it is rather than wrapped, so identity checks such as the
     * EOL test in findMostOccurance still see the plain delimiter; two or more are wrapped in a
     * ComboDynamicDelimiter in list order.
     */
    public static DynamicDelimiter mergeDelimiters(List<DynamicDelimiter> delimiters) {
        if (delimiters == null || delimiters.isEmpty()) {
            return null;
        }

        if (delimiters.size() == 1) {
            return delimiters.get(0);
        }

        ComboDynamicDelimiter comboDynamicDelimiter = new ComboDynamicDelimiter();
        for (DynamicDelimiter delimiter : delimiters) {
            comboDynamicDelimiter.add(delimiter);
        }

        return comboDynamicDelimiter;
    }

    /**
     * Ranks sequences by how many rows produced them, keeping the top two; with equal counts the
     * strict comparisons keep whichever the HashMap iteration met first. Three rules then apply in
     * order: a winner made of one EOL element gives way to a runner-up holding at least 15% of
     * rows; a winner below 40% gives null; a runner-up within 10% of the winner's count and with
     * fewer elements replaces it. An empty or null map gives null.
     */
    private static List<DynamicDelimiterElementType> findMostOccurance(final Map<List<DynamicDelimiterElementType>, List<Integer>> parsingLogicMap) {
        if (parsingLogicMap == null || parsingLogicMap.size() == 0) {
            return null;
        }

        List<DynamicDelimiterElementType> winner = null;
        List<DynamicDelimiterElementType> secondWinner = null;
        int winnerMatchingCount = -1;
        int secondWinnerMatchingCount = -1;
        int totalMatchingCount = 0;

        for (List<DynamicDelimiterElementType> delimiters : parsingLogicMap.keySet()) {
            int currentMatchingLineCount = parsingLogicMap.get(delimiters).size();
            totalMatchingCount += currentMatchingLineCount;

            if (currentMatchingLineCount > winnerMatchingCount) {
                secondWinner = winner;
                secondWinnerMatchingCount = winnerMatchingCount;
                winner = delimiters;
                winnerMatchingCount = currentMatchingLineCount;
            } else if (currentMatchingLineCount > secondWinnerMatchingCount) {
                secondWinner = delimiters;
                secondWinnerMatchingCount = currentMatchingLineCount;
            }
        }

        // If the winner is just a single EOL column, prefer the second winner
        // when it covers at least 15% of the lines
        if (winner.size() == 1 && winner.get(0).getDynamicDelimiter() == SingleDynamicDelimiter.EOL) {
            // With 80 counted rows, a single-EOL winner on 60 and a runner-up on 12 give 15.0%, so
            // the runner-up is returned before the 40% check; with only one sequence the runner-up
            // count stays -1, the share is negative and this never fires.
            float secondWinnerMatchingPercentage = 100.0f * ((float) secondWinnerMatchingCount / (float) totalMatchingCount);
            if (secondWinnerMatchingPercentage >= 15) {
                return secondWinner;
            }
        }

        // if the winner occurred less than 40% of the time, no pattern is reliable
        double winnerShare = winnerMatchingCount * 100.0D / totalMatchingCount;
        // For example 30 of 80 rows is 37.5%, so no layout is returned.
        if (winnerShare < 40) {
            return null;
        }

        // Prefer a pattern with fewer columns when it is nearly as frequent as the winner
        if ((secondWinner != null) && winnerMatchingCount > 0) {

            // A winner on 50 rows and a runner-up on 46 give a gap of 4, which is 8% of 50; under
            // 10%, so the runner-up wins if it has fewer elements.
            int gap = Math.max(0, winnerMatchingCount - secondWinnerMatchingCount);
            double gapPctOfWinner = gap * 100.0D / winnerMatchingCount;
            if (gapPctOfWinner < 10 && (secondWinner.size() < winner.size())) {
                return secondWinner;
            }
        }

        return winner;
    }

    /**
     * Leaves the pattern alone if it already has a MESSAGE element, as the end-of-line flush in
     * detectTrimmedLog can produce; otherwise the last UNKNOWN element, scanning from the end,
     * becomes the message, and a pattern with no UNKNOWN stays unchanged.
     */
    private static void findMessageField(final List<DynamicDelimiterElementType> winningPattern) {
        try {

            for (DynamicDelimiterElementType dynamicDelimiterElementType : winningPattern) {
                if (dynamicDelimiterElementType.getElementType() == LogElementType.MESSAGE) {
                    return;
                }
            }

            // Find the last Unknown in the list and convert that to the Message field
            for (int i = winningPattern.size() - 1; i >= 0; i--) {
                DynamicDelimiterElementType dynamicDelimiterElementType = winningPattern.get(i);
                if (dynamicDelimiterElementType.getElementType() == LogElementType.UNKNOWN) {
                    dynamicDelimiterElementType.setElementType(LogElementType.MESSAGE);
                    return;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed in findMessageField(): " + ExceptionUtil.getDetails(e));
        }
    }
}
