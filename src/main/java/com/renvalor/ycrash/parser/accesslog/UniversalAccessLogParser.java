/*
 * Maps access-log lines to AccessLogLine2 fields by position, using a format made of Apache-style
 * %x tokens, NGINX-style $name tokens or %name% tokens. The constructor splits the format into
 * tokens once. parse splits each log line at spaces, keeping quoted and bracketed sections whole,
 * then pairs the i-th format token with the i-th log token. parseContents reads an optional
 * source-name first line, runs parse over the remaining lines and collects the results in an
 * AccessLog2.
 */
package com.renvalor.ycrash.parser.accesslog;

import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.accesslog.AccessLog2;
import com.renvalor.ycrash.entity.accesslog.AccessLogLine2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UniversalAccessLogParser {

	private static final Logger s_logger = LogManager.getLogger(UniversalAccessLogParser.class);
	/**
	 * Normalized format tokens in log-field order; each entry consumes exactly one log token in
	 * parse, including the "delimiters" placeholder for literal format words.
	 */
	private final List<String> formatTokens;
	
	public UniversalAccessLogParser(String format) {
        this.formatTokens = tokenizeFormat(format);
    }
	
	// An optional first line "accessLogSource:<name>" names the log source (e.g. Apache)
	public AccessLog2 parseContents(List<String> contents) {
		
		try {
			if(contents == null || contents.size() == 0) {
				s_logger.info("Access log contents are empty!");
				return null;
			}
			
			Iterator<String> iterator = contents.iterator();
			// The source name is only extracted when the first line starts with "accessLogSource".
			// That line is then removed from the caller's list, so the list must support removal,
			// and the text between the first and second colon becomes the name. Otherwise the
			// first line is kept, parsed as a log line, and also passed on unchanged as the source
			// value.
			String accessLogSource = iterator.next();
			if(accessLogSource.startsWith("accessLogSource")) {
				accessLogSource = accessLogSource.split(":")[1].trim();
				iterator.remove();
			}
			
			AccessLog2 accessLog = new AccessLog2();
			// A line that fails to parse throws out of this loop, so the catch below returns null
			// for the whole log instead of skipping that line.
			for(String logLine : contents) {
				accessLog.addLogLine(parse(logLine, accessLogSource));
			}
			
			return accessLog;
		}
		catch(Exception e) {
			s_logger.error("Failed to parse the access log content: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	public AccessLogLine2 parse(String logLine, String accessLogSource) {
        List<String> logTokens = tokenizeLogLine(logLine);
        if (logTokens.size() < formatTokens.size()) {
            throw new IllegalArgumentException("Log line does not match format.");
        }

        AccessLogLine2 accessLogLine = new AccessLogLine2();
        int logIndex = 0;
        for (String token : formatTokens) {
            String value = logTokens.get(logIndex++);
            switch (token) {
			case "%h":
			case "$remote_addr":
			case "%client.name%":
				accessLogLine.setLocalIPAddress(value);
				break;
			case "%h:%p":
				// The value is split at every colon, and only the first two pieces are used as
				// host and port.
				String[] hostPort = value.split(":");
				accessLogLine.setRemoteHost(hostPort[0]);
				accessLogLine.setRemotePort(Integer.parseInt(hostPort[1]));
				break;
			case "%l":
				accessLogLine.setRemoteLog(value);
				break;
			case "%u":
			case "$remote_user":
			case "%auth-user-name%":
				accessLogLine.setRemoteUser(value);
				break;

			case "%t":
			case "[%t]":
			case "%datetime%":
			case "[$time_local]":
				accessLogLine.setRequestTimestamp(stripBrackets(value));
				break;

			case "%r":
			case "&quot;%r&quot;":
			case "%request%":
			case "\"$request\"":
				accessLogLine.setFirstRequestLine(stripQuotes(value));
				break;

			case "%>s":
			case "%s":
			case "%status%":
			case "$status":
				accessLogLine.setStatusCode(value);
				break;

			case "%b":
			case "%bytes%":
			case "$body_bytes_sent":
				// "-" marks an absent value; the field is then left unset, as in the time and port
				// cases below.
				if (!value.equals("-")) {
					accessLogLine.setResponseSizeInBytes(Long.parseLong(value));
				}
                break;

			case "%O":
                accessLogLine.setPreciseObjectSize(value);
                break;

			case "%time-taken%":
			case "$request_time":
                if (!value.equals("-")) {
					accessLogLine.setResponseTime((float) TimeUnitType
							.normalizeToMilliSeconds(Float.parseFloat(value), TimeUnitType.SECOND));
				}
                break;

			case "%{ms}T":
                if (!value.equals("-")) {
					accessLogLine.setResponseTime(Float.parseFloat(value));
				}
                break;

			case "%{s}T":
			case "%T":
                if (!value.equals("-")) {
					accessLogLine.setResponseTime((float) TimeUnitType
							.normalizeToMilliSeconds(Float.parseFloat(value), TimeUnitType.SECOND));
				}
                break;

			case "%{us}T":
			case "%D":
                if (!value.equals("-")) {
					// Here the value is treated as microseconds when the format also has %>s or
					// %O, or when the source equals Apache in any case; otherwise it is stored
					// as-is as milliseconds.
					if (formatTokens.contains("%>s") || formatTokens.contains("%O")
							|| accessLogSource.equalsIgnoreCase("Apache")) {
						accessLogLine.setResponseTime((float) TimeUnitType
								.normalizeToMilliSeconds(Float.parseFloat(value), TimeUnitType.MICROSECOND));
					} else {
						accessLogLine.setResponseTime(Float.valueOf(value));
					}
				}
                break;

			case "%v":
                accessLogLine.setVirtualHost(value);
                break;

			case "%p":
                if (!value.equals("-")) {
					accessLogLine.setRemotePort(Integer.parseInt(value));
				}
				break;

			// NGINX specific tokens
			case "\"$http_referer\"":
                // The value is stored as tokenized, with surrounding quotes included, unlike the
                // %{Referer}i case, which strips them.
                accessLogLine.setReferer(value);
				break;
				
			case "\"$http_user_agent\"":
                accessLogLine.setUserAgent(value);
				break;
				
			case "\"$http_x_forwarded_for\"":
                // X-Forwarded-For is ignored for this token
				break;

			// Literal format words consume one log token without setting a field.
			case "delimiters":
				break;

			default:
			if (token.startsWith("%{") && token.endsWith("}i")) {
				// Request header name, upper-cased for matching
				String headerName = token.substring(2, token.length() - 2).toUpperCase();
				switch (headerName) {
					case "REFERER":
						accessLogLine.setReferer(stripQuotes(value));
						break;

					case "USER-AGENT":
						accessLogLine.setUserAgent(value);
						break;

					case "X-FORWARDED-FOR":
						accessLogLine.setxForwarded(value);
						break;
						
					default:
						break;
				}
			}
		}
	}
		return accessLogLine;
    }

    private List<String> tokenizeFormat(String format) {
        // Tokenize the format string
        List<String> tokens = new ArrayList<>();
        StringTokenizer tokenizer = new StringTokenizer(format, " ", false);
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
       		// A quoted token such as "%r" keeps the text from the first % up to the last quote,
       		// giving %r. If no quote follows the %, nothing is added, and every later format token
       		// pairs with a log token one position earlier.
       		if (token.contains("\"%")) {
				int start = token.indexOf("%");
				int end = token.lastIndexOf("\"");
				if (start >= 0 && end > start) {
					tokens.add(token.substring(start, end));
				}
			} else if (token.contains("%{") && token.contains("}i")) {
				tokens.add(token.substring(token.indexOf("%{"), token.indexOf("}i") + 2));
			} else if (token.contains("%")) {
				tokens.add(token);
			} else if (token.contains("$")){
				tokens.add(token);
			} else {
                // Words with neither % nor $, such as a literal dash, become the "delimiters"
                // placeholder so that positions stay aligned with the log line.
                tokens.add("delimiters");
            }
        }
        return tokens;
    }

    private List<String> tokenizeLogLine(String line) {
        // Split on spaces, keeping quoted and bracketed sections together
        List<String> tokens = new ArrayList<>();
        boolean inQuotes = false;
        boolean inBrackets = false;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // Quote and bracket characters stay in the token and are removed later by stripQuotes
            // and stripBrackets. Quotes toggle on and off, while brackets do not nest, so the
            // first ] ends a bracketed section.
            if (c == '"') {
                inQuotes = !inQuotes;
                sb.append(c);
            } else if (c == '[') {
                inBrackets = true;
                sb.append(c);
            } else if (c == ']') {
                inBrackets = false;
                sb.append(c);
            } else if (c == ' ' && !inQuotes && !inBrackets) {
                // Runs of spaces produce no empty tokens because an empty buffer is never flushed.
                if (sb.length() > 0) {
                    tokens.add(sb.toString());
                    sb.setLength(0);
                }
            } else {
                sb.append(c);
            }
        }
        if (sb.length() > 0) {
            tokens.add(sb.toString());
        }
        return tokens;
    }
    
    private String stripQuotes(String s) {
        if (s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    private String stripBrackets(String s) {
        if (s.startsWith("[") && s.endsWith("]")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }
}
