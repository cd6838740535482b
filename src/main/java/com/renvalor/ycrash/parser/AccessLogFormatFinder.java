/*
 * Works out which of four fixed access-log layouts a log uses by splitting each of its leading
 * lines with AccessLogParser2.splitToTokens and testing the tokens against each layout's
 * AccessLogElement array. A layout matches a line when the token count equals the array length and
 * every element's isValid accepts the token in the same position. The first line that matches any
 * layout decides the result, and AccessLogParser2 then applies that layout to every line of the
 * log. Null means none of the first ten lines matched.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.accesslog.AccessLogElement;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AccessLogFormatFinder
{
    private static final Logger s_logger = LogManager.getLogger(AccessLogFormatFinder.class);
    
    /**
     * Only this many leading lines are tried, so a log whose first ten lines all fail to match is
     * reported as unrecognised even if later lines would match.
     */
    public static final int MAX_LINES = 10;
    
    /**
     * Returns one of the static layout arrays below, or null. An empty list runs no iterations and
     * yields null; AccessLogParser2.parse rejects null and empty lists before calling here.
     */
    public static AccessLogElement[] find(List<String> content)
    {
        // Check the first lines and return the first known format that one of them matches
        int logLineCount = Math.min(content.size(), MAX_LINES);
        
        for (int counter = 0; counter < logLineCount; counter++)
        {
            String logLine = content.get(counter);
            // A line that StringUtil rejects yields null tokens, which isFormatValid treats as no
            // match, so the loop moves on to the next line.
            List<String> tokens = AccessLogParser2.splitToTokens(logLine);
            
            // The layouts need 7, 8, 9 and 2 tokens, so the count check lets at most one of them
            // pass for a given line; the order of these tests does not change the outcome.
            if (isFormatValid(COMMON_LOG_FORMAT, logLine, tokens))
            {
                s_logger.info("Log confirms to common log format: " + AccessLogFormatFinder.COMMON_LOG_FORMAT);
                return AccessLogFormatFinder.COMMON_LOG_FORMAT;
            }
            else if (isFormatValid(COMMON_LOG_FORMAT_VIRTUAL_HOST, logLine, tokens))
            {
                s_logger.info("Log confirms to common log format with virtual host: " + AccessLogFormatFinder.COMMON_LOG_FORMAT_VIRTUAL_HOST);
                return AccessLogFormatFinder.COMMON_LOG_FORMAT_VIRTUAL_HOST;
            }
            else if (isFormatValid(COMBINED_LOG_FORMAT, logLine, tokens))
            {
                s_logger.info("Log confirms to combined log format: " + AccessLogFormatFinder.COMBINED_LOG_FORMAT);
                return AccessLogFormatFinder.COMBINED_LOG_FORMAT;
            }
            else if (isFormatValid(REFERER_LOG_FORMAT, logLine, tokens))
            {
                s_logger.info("Log confirms to combined log format: " + AccessLogFormatFinder.REFERER_LOG_FORMAT);
                return AccessLogFormatFinder.REFERER_LOG_FORMAT;
            }
        }
        
        return null;
    }    

    /**
     * Seven positions, such as host, ident, user, bracketed timestamp, quoted request line, status
     * and size; a line must split into exactly seven tokens to match.
     */
    public static final AccessLogElement[] COMMON_LOG_FORMAT = buildCommonLogFormat();
    
    // %h %l %u %t "%r" %>s %b
    private static AccessLogElement[] buildCommonLogFormat()
    {
        return new AccessLogElement[]
            {
                AccessLogElement.REMOTE_HOST,
                    AccessLogElement.REMOTE_LOG_NAME,
                    AccessLogElement.REMOTE_USER,
                    AccessLogElement.REQUEST_TIMESTAMP,
                    AccessLogElement.REQUEST_FIRST_LINE,
                    AccessLogElement.STATUS_CODE,
                    AccessLogElement.RESPONSE_SIZE_IN_BYTES,
            };
    }
    
    // %v %h %l %u %t "%r" %>s %b
    public static final AccessLogElement[] COMMON_LOG_FORMAT_VIRTUAL_HOST = buildCLF_VirtualHost();
    
    /**
     * The common layout with the virtual host in front, so a line needs eight tokens.
     */
    private static AccessLogElement[] buildCLF_VirtualHost()
    {
        return new AccessLogElement[]
            {
                AccessLogElement.VIRTUAL_HOST,
                    AccessLogElement.REMOTE_HOST,
                    AccessLogElement.REMOTE_LOG_NAME,
                    AccessLogElement.REMOTE_USER,
                    AccessLogElement.REQUEST_TIMESTAMP,
                    AccessLogElement.REQUEST_FIRST_LINE,
                    AccessLogElement.STATUS_CODE,
                    AccessLogElement.RESPONSE_SIZE_IN_BYTES,
            };
    }
    
    // %h %l %u %t "%r" %>s %b 
    // "%{Referer}i" "%{User-Agent}i"
    public static final AccessLogElement[] COMBINED_LOG_FORMAT = buildCombinedLogFormat();
    
    /**
     * The common layout followed by referer and user agent, nine tokens in all.
     */
    private static AccessLogElement[] buildCombinedLogFormat()
    {
        return new AccessLogElement[] 
            {
                AccessLogElement.REMOTE_HOST,
                    AccessLogElement.REMOTE_LOG_NAME,
                    AccessLogElement.REMOTE_USER,
                    AccessLogElement.REQUEST_TIMESTAMP,
                    AccessLogElement.REQUEST_FIRST_LINE,
                    AccessLogElement.STATUS_CODE,
                    AccessLogElement.RESPONSE_SIZE_IN_BYTES, 
                    AccessLogElement.REFERER,
                    AccessLogElement.USER_AGENT,
            };
    }
    
    // %{Referer}i -> %U
    public static final AccessLogElement[] REFERER_LOG_FORMAT = buildRefererLogFormat();
    
    /**
     * Two tokens: splitToTokens drops the standalone "->" between them, so a line such as x -> /b
     * splits into "x" and "/b".
     */
    private static AccessLogElement[] buildRefererLogFormat()
    {
        return new AccessLogElement[]
            {
                AccessLogElement.REFERER,
                    AccessLogElement.REQUESTED_URL_PATH,
            };
    }
    
    /**
     * Tests tokens against elements position by position and returns false at the first mismatch.
     * Null elements, null or empty tokens and a count mismatch each return false before any
     * element is tested.
     */
    protected static boolean isFormatValid(AccessLogElement[] accessLogElements, String logLine, List<String> tokens)
    {
        try
        {
            if (accessLogElements == null)
            {
                s_logger.info("accessLogElements are not valid");
                return Boolean.FALSE;
            }
            
            if ((tokens == null || tokens.size() == 0))
            {
                s_logger.info("logLine is not valid");
                return Boolean.FALSE;
            }
            
            // This check keeps tokens.get(counter) in range inside the loop below.
            if (tokens.size() != accessLogElements.length)
            {
                s_logger.info(tokens.size() + " tokens are present in the log line, whereas " + accessLogElements.length + " tokens are expected");
                return Boolean.FALSE;
            }
            
            // Check each element
            int counter = 0;
            
            for (AccessLogElement accessLogElement: accessLogElements)
            {
                String token = tokens.get(counter++);
                
                if (accessLogElement.isValid(token) == false)
                {
                    s_logger.info(accessLogElement + " didn't match: " + token);
                    return Boolean.FALSE;
                }
            }
            
            return Boolean.TRUE;
        }
        catch (Exception e)
        {
            // An exception from any isValid call is logged and counts as no match, so detection
            // moves on instead of failing.
            s_logger.error("Failed to handle: " + accessLogElements + ", " + logLine + ", " + ExceptionUtil.getDetails(e));
        }
        
        return Boolean.FALSE;
    }
}
