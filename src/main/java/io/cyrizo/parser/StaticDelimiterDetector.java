/*
 * Guesses which single StaticDelimiterType token splits log lines into a steady number of fields.
 * detect samples non-blank, non-stack-trace lines and counts each token per line. For each type it
 * derives a truncated mean, the mode of the non-zero counts, and the percentage of lines that
 * differ from that mode. It then keeps the qualifying type with the highest mean. The result pairs
 * that type with its mode as the expected count, or is null when nothing qualifies or analysis
 * fails; the elapsed time is logged either way.
 */
package io.cyrizo.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import io.cyrizo.entity.StaticDelimiter;
import io.cyrizo.entity.StaticDelimiterType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StaticDelimiterDetector {
    private static final Logger s_logger = LogManager.getLogger(StaticDelimiterDetector.class);
    /**
     * Caps the sample at 200 kept lines; skipped lines do not count toward the cap.
     */
    public static final int NUM_LINES_TO_PREDICT_DELIMITER = 200;

    public static StaticDelimiter detect(final List<String> rawLogLines) {
        int winner = -1;
        final long startTime = System.currentTimeMillis();
        try {
            final List<String> filteredLines = new ArrayList<>();
            int lineCount = 0;
            int filteredLineCount = 0;
            while ((lineCount < rawLogLines.size()) && (filteredLineCount < NUM_LINES_TO_PREDICT_DELIMITER)) {
                final String rawLogLine = rawLogLines.get(lineCount++);
                if(canDiscard(rawLogLine) || ListViewParser.isStackTrace(rawLogLine)){
                    continue;
                }
                filteredLines.add(rawLogLine);
                filteredLineCount++;
            }
            // One row per sampled line and one column per StaticDelimiterType in enum order, each
            // holding how often that token appears in the line.
            final int[][] delimiterMatrix = new int[filteredLines.size()][StaticDelimiterType.values().length];
            for(int line = 0; line < filteredLines.size(); line++){
                final String filteredLine = filteredLines.get(line);
                int col = 0;
                for(final StaticDelimiterType delimiterToTry: StaticDelimiterType.values()){
                    final int numOfTokens = StringUtils.countMatches(filteredLine, delimiterToTry.token());
                    delimiterMatrix[line][col++] = numOfTokens;
                }
            }
            final int[] delimiterMean = new int[StaticDelimiterType.values().length];
            final int[] delimiterMode = new int[StaticDelimiterType.values().length];
            final int[] deviateFromMode = new int[StaticDelimiterType.values().length];
            for(int col = 0; col < StaticDelimiterType.values().length; col++){
                int currentDelimiterTotalCount = 0;
                int validLineCount = 0;
                int delimiterCount[] = new int[filteredLines.size()];
                for(int line = 0; line < filteredLines.size(); line++){
                    final int currentValue = delimiterMatrix[line][col];
                    delimiterCount[line] = currentValue;
                    validLineCount++;
                    currentDelimiterTotalCount += currentValue;
                }
                // Integer division happens before Math.round, so the mean is truncated: 7 tokens
                // over 2 lines gives 3.
                delimiterMean[col] = validLineCount == 0? 0: Math.round(currentDelimiterTotalCount/validLineCount);
                delimiterMode[col] = mode(delimiterCount);
                deviateFromMode[col] = deviateFromMode(delimiterCount, delimiterMode[col],  validLineCount);
            }

            int max = delimiterMean[0];
            for(int counter = 0; counter < delimiterMean.length; counter++){
                // A type qualifies when at most 35% of lines deviate from its mode, its mean is
                // positive and its mode is at least 3. For example, 10 lines where 8 hold 4 tokens
                // and 2 hold 5 give mode 4, deviation 20 and mean 4. Among qualifiers, the highest
                // mean is kept.
                if(deviateFromMode[counter] <= 35 && delimiterMean[counter] >= max && delimiterMean[counter] > 0 && delimiterMode[counter] >= 3) {
                    //on ties the later delimiter wins
                    winner = counter;
                    max = delimiterMean[counter];
                }
            }
            // The mode, not the mean, is stored as the expected token count per line.
            return winner != -1? new StaticDelimiter(StaticDelimiterType.values()[winner], delimiterMode[winner]): null;
        } catch (Exception e) {
            s_logger.error("Failed to detect: " + ExceptionUtil.getDetails(e));
            return null;
        } finally {
            s_logger.info("StaticDelimiter analysis took (ms): " + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Only lines that StringUtil.isValid rejects are discarded here; stack-trace lines are
     * filtered separately in detect.
     */
    private static boolean canDiscard(final String rawLogLine) {
        if(!StringUtil.isValid(rawLogLine)){
            return Boolean.TRUE;
        }
        return false;
    }

    /**
     * Gives the percentage of lines whose count differs from the mode, truncated by integer
     * division: 3 of 8 lines gives 37. With no sampled lines validLineCount is 0, the division
     * throws, and detect's catch returns null.
     */
    private static int deviateFromMode(int[] values, int mode, int validLineCount) {
        int deviatedFromMode = 0;
        for (int i = 0; i < values.length; i++) {
            final int value = values[i];
            if (value != mode) {
                deviatedFromMode++;
            }
        }
        return Math.round(100 * deviatedFromMode / validLineCount);
    }

    /**
     * Zeros are never counted, and a value becomes the result only when its count exceeds the best
     * so far, which starts at 1, so it needs at least two occurrences. Ties go to the value that
     * reached the count first. {0,0,3,3,4} gives 3, and {5,6,7} gives 0, which detect rejects
     * through its mode >= 3 rule.
     */
    public static int mode(int[] array) {
        HashMap<Integer,Integer> hm = new HashMap<Integer,Integer>();
        int max  = 1;
        int mostFrequent = 0;

        for(int i = 0; i < array.length; i++) {

            if (hm.get(array[i]) != null) {

                int count = hm.get(array[i]);
                count = count + 1;
                hm.put(array[i], count);

                if(count > max) {
                    max  = count;
                    mostFrequent = array[i];
                }
            }

            else if (array[i] != 0) hm.put(array[i],1);
        }

        return mostFrequent;
    }
}
