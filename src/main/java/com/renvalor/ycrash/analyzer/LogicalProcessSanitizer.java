/*
 * Replaces file-system paths inside a command line with a fixed placeholder, using one precompiled
 * pattern; main runs it on a sample JVM launch command and prints the result.
 */
package com.renvalor.ycrash.analyzer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogicalProcessSanitizer {

    /**
     * Matches a drive-letter path or a slash-rooted path; since spaces are allowed, the greedy
     * match backtracks to the last spot followed by a quote, semicolon, whitespace or end, so the
     * quoted java.exe path stops before its closing quote.
     */
    private static final Pattern PATH_PATTERN = Pattern.compile(
        "(?:[A-Za-z]:\\\\[A-Za-z0-9 ._\\\\-]+|/[A-Za-z0-9 ._\\-/]+)(?=[\";\\s]|$)"
    );

    public static String sanitizeCommand(String input) 
    {
    	if(input == null || input.isEmpty())
    	{
    		return input;
    	}
    	
        Matcher matcher = PATH_PATTERN.matcher(input);
        StringBuffer sanitized = new StringBuffer();

        while(matcher.find()) 
        {
            // The placeholder holds no dollar sign or backslash, so it is inserted literally.
            matcher.appendReplacement(sanitized, "<SANITIZED_PATH>");
        }
        // Without this, the text after the last path would be dropped.
        matcher.appendTail(sanitized);

        return sanitized.toString();
    }

    public static void main(String[] args) 
    {
    	String userString = "\"C:\\Program Files\\Java\\jdk-17\\bin\\java.exe\" -Xms2g -Xmx4g -Xss40m -Duser.language=en -Duser.country=en_US -DhprofStrictnessWarning=true -DlogDir=D:\\git_workspace\\acme-main\\acme\\dist\\enterprise\\yc-3_1_3 -DuploadDir=D:\\ee-uploads -DonlyTroubleshootingReport=true -Dapp=yc -Xdebug -Xrunjdwp:server=y,transport=dt_socket,address=8000,suspend=n -jar webapp-runner.jar -AconnectionTimeout=3600000 --secure-error-report-valve --access-log --port 8090 yc.war";
    	
    	String sanitizeCommand = sanitizeCommand(userString);
    	
    	System.out.println("sanitizeCommand: " + sanitizeCommand);
    }
}
