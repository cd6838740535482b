/*
 * Parses one task row of Unix top output column by column, with each helper taking the next token
 * from a shared StringTokenizer. Because every helper consumes the next token, callers must invoke
 * them in the order of the row's columns. parseCommand then drains whatever remains. Each helper
 * catches any exception, including running out of tokens, and returns a fallback (-1, 0 or null)
 * rather than failing the row.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.diamondgc.parser.GCLineParser;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.ycrash.entity.top.TaskType;

import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TopUnixTaskRowParser {

    private static final Logger s_logger = LogManager.getLogger(TopUnixTaskRowParser.class);

    /**
     * Yields -1 when no token remains or the token is not a whole number, such as "12ab".
     */
    protected static long parsePid(StringTokenizer tokenizer) {
        try {
            return Long.parseLong(tokenizer.nextToken());
        } catch (Exception e) {
            return -1;
        }
    }

    protected static String parseUser(StringTokenizer tokenizer) {
        try {
            return tokenizer.nextToken();
        } catch (Exception e) {
            return null;
        }
    }

    protected static String parsePriority(StringTokenizer tokenizer) {
        try {
            return tokenizer.nextToken();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The fallback of 0 cannot be told apart from a real nice value of zero.
     */
    protected static int parseNice(StringTokenizer tokenizer) {
        try {
            return Integer.parseInt(tokenizer.nextToken());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The size token is converted to bytes by BytesFormatter, and -1 marks a missing or unparsable
     * value; parseRes and parseShare work the same way.
     */
    protected static double parseVirtual(StringTokenizer tokenizer) {
        try {
            return BytesFormatter.convertToBytes(tokenizer.nextToken());
        } catch (Exception e) {
            return -1;
        }
    }

    protected static double parseRes(StringTokenizer tokenizer) {
        try {
            return BytesFormatter.convertToBytes(tokenizer.nextToken());
        } catch (Exception e) {
            return -1;
        }
    }

    protected static double parseShare(StringTokenizer tokenizer) {
        try {
            return BytesFormatter.convertToBytes(tokenizer.nextToken());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns null when fromCode throws or the tokenizer is exhausted.
     */
    protected static TaskType parseTaskType(StringTokenizer tokenizer) {
        try {
            return TaskType.fromCode(tokenizer.nextToken());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The percentage token is read through GCLineParser; -1 marks failure, as in parseMem.
     */
    protected static float parseCPU(StringTokenizer tokenizer) {
        try {
            return GCLineParser.getFloatValueOf(tokenizer.nextToken());
        } catch (Exception e) {
            return -1;
        }
    }

    protected static float parseMem(StringTokenizer tokenizer) {
        try {
            return GCLineParser.getFloatValueOf(tokenizer.nextToken());
        } catch (Exception e) {
            return -1;
        }
    }

    protected static String parseTime(StringTokenizer tokenizer) {
        try {
            return tokenizer.nextToken();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Joins every remaining token with single spaces, so "java  -jar app.jar" comes back as "java
     * -jar app.jar" and the original runs of whitespace are lost.
     */
    protected static StringBuilder parseCommand(StringTokenizer tokenizer) {
        try {
            boolean isFirstSegment = Boolean.TRUE;
            StringBuilder command = new StringBuilder();
            // With no tokens left, an empty builder is returned rather than null.
            while (tokenizer.hasMoreElements()) {
                if (!isFirstSegment) {
                    command.append(" ");
                }
                command.append(tokenizer.nextToken());
                isFirstSegment = Boolean.FALSE;
            }
            return command;
        } catch (Exception e) {
            return null;
        }
    }
}
