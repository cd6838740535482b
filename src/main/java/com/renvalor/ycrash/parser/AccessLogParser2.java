/*
 * Turns a list of raw access-log lines into an AccessLog2. The layout is detected once from the
 * leading lines by AccessLogFormatFinder; then each line is split into tokens, and every
 * AccessLogElement, in layout order, writes the token at its position into a new AccessLogLine2.
 * splitToTokens is shared with the format finder, so a change to it alters detection and parsing
 * together. Lines that cannot be split or mapped are skipped, while an undetected layout or an
 * unexpected exception gives null.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.accesslog.AccessLog2;
import com.renvalor.ycrash.entity.accesslog.AccessLogElement;
import com.renvalor.ycrash.entity.accesslog.AccessLogLine2;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AccessLogParser2
{
    private static final Logger s_logger = LogManager.getLogger(AccessLogParser2.class);
    
    /**
     * Separator in the referer layout; addToken drops any token equal to it.
     */
    public static final String ARROW_MARK = "->";
    
    /**
     * Returns null for a null or empty list, an undetected layout or an exception; otherwise every
     * line that maps is added in input order.
     */
    public static AccessLog2 parse(List<String> content)
    {
        try
        {
            if (content == null || content.size() == 0)
            {
                s_logger.info("Access log contents are empty!");
                return null;
            }
            
            // At most ten leading lines decide the layout, but it is applied to all lines; a line
            // in another layout is mapped by this one anyway, or skipped when mapping throws.
            AccessLogElement[] accessLogElements = AccessLogFormatFinder.find(content);
            
            if (accessLogElements == null)
            {
                s_logger.info("Unable to detect access log format! Access Log will not be parsed");
                return null;
            }
            
            AccessLog2 accessLog = new AccessLog2();
            
            for (String rawLogLine: content)
            {
                AccessLogLine2 parsedLogLine = parseLogLine(rawLogLine, accessLogElements);
                
                if (parsedLogLine == null)
                {
                    continue;
                }
                
                accessLog.addLogLine(parsedLogLine);
            }
            
            return accessLog;
        }
        catch (Exception e)
        {
            s_logger.error("Failed to parse access log: " + ExceptionUtil.getDetails(e));
        }
        
        return null;
    }

    /**
     * Tokens are matched to elements purely by position with no count check. Extra tokens are
     * ignored, and fewer tokens than elements make rawTokens.get throw, which is logged and
     * returns null so the caller skips the line.
     */
    public static AccessLogLine2 parseLogLine(String rawLogLine, AccessLogElement[] accessLogElements)
    {
        try
        {
            List<String> rawTokens = splitToTokens(rawLogLine);
            
            if (rawTokens == null)
            {
                return null;
            }
            
            int counter = 0;
            AccessLogLine2 accessLogLine = new AccessLogLine2();
            
            for (AccessLogElement accessLogElement: accessLogElements)
            {
                accessLogElement.setContent(accessLogLine, rawTokens.get(counter++));
            }
            
            return accessLogLine;
        }
        catch (Exception e)
        {
            s_logger.error("Failed to map log line: " + ExceptionUtil.getDetails(e));
        }
        
        return null;
    }
    
    /**
     * Various scenarios in which space has to be treated as part of the token
     */
    public static List<String> splitToTokens(String logLine)
    {
        // A line that StringUtil.isValid rejects gives null rather than an empty list.
        if (!StringUtil.isValid(logLine))
        {
            return null;
        }
        
        try
        {
            List<String> tokens = new ArrayList<>();
            int startPointer = 0;
            int pointer = -1;
            int logLineLength = logLine.length();
            boolean isSpecialWord = Boolean.FALSE;
            
            // Scans one character at a time. A double quote or '[' opens a field in which spaces
            // do not split, the next double quote or ']' closes it, and outside such a field a
            // space ends the current token. Trace: host - - [t z] "GET / x" 200 12 gives seven
            // tokens, with the timestamp and request stripped of their brackets and quotes.
            while (++pointer < logLineLength)
            {
                if ((isSpecialWord == false && logLine.charAt(pointer) == '"') || logLine.charAt(pointer) == '[')
                {
                    isSpecialWord = Boolean.TRUE;
                    // Starting one past the mark keeps the opening quote or bracket out of the
                    // token.
                    startPointer = pointer + 1;
                }
                else if ((isSpecialWord == true && logLine.charAt(pointer) == '"') || logLine.charAt(pointer) == ']')
                {
                    isSpecialWord = Boolean.FALSE;
                    // The end index of substring is exclusive, so the closing mark is left out of
                    // the token.
                    addToken(tokens, logLine, startPointer, pointer);
                    startPointer = pointer + 1;
                }
                else if (isSpecialWord == false && logLine.charAt(pointer) == ' ')
                {
                    addToken(tokens, logLine, startPointer, pointer);
                    // The start is set on the space itself, not after it, so that space leads the
                    // next substring; the trim in addToken removes it.
                    startPointer = pointer;
                }
            }
            
            // add the last word
            if (pointer <= logLineLength)
            {
                // The loop ends with pointer equal to the length, so this adds the text after the
                // last separator; an unclosed quote or bracket leaves the rest of the line as one
                // token.
                addToken(tokens, logLine, startPointer, pointer);
            }
            
            return tokens;
        }
        catch (Exception e)
        {
            s_logger.error("Failed to split in to tokens: " + ExceptionUtil.getDetails(e));
        }
        
        return null;
    }

    /**
     * Adds the trimmed text between the two positions unless it is empty, whitespace only or the
     * arrow. Two separators in a row, such as a closing bracket followed by a space, give an empty
     * substring that is dropped here.
     */
    private static void addToken(List<String> tokens, String logLine, int startPointer, int endPointer)
    {
        try
        { 
            String token = logLine.substring(startPointer, endPointer);
            
            if (!StringUtil.isValid(token))
            {
                return;
            }
            
            String trimmedToken = token.trim();
            
            if (!StringUtil.isValid(trimmedToken))
            {
                return;
            }
            
            // The arrow is only a separator, not a token
            if (ARROW_MARK.equals(trimmedToken))
            {
                return;
            }
            
            tokens.add(trimmedToken);
        }
        catch (Exception e)
        {
            // A failure is logged and only this token is lost; splitting goes on.
            s_logger.error("Failed to addToken: " + ExceptionUtil.getDetails(e));
        }
    }
}
