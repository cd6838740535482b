/*
 * Redacts personal data in text by running each constant's regular expressions in declaration
 * order and replacing every match with the constant's name in braces. Each pattern that changes
 * the text logs a warning. The static detect chains all constants, so later patterns see text
 * already redacted by earlier ones.
 */
package io.cyrizo.piidetective;

import com.renvalor.util.ExceptionUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum PIIDetective {
    CREDIT_DEBIT_NUMBER("\\b(?:\\d[ -]*?){13,16}\\b"),
    EMAIL_ADDRESS("(?<![\\w./-])[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}(?![\\w.])"),
    PHONE_NUMBER("\\+(?!0)\\d{1,3}[\\s.\\-]?[\\d\\s.\\-()]{6,14}\\d", "(?<!\\d)(\\([2-9]\\d{2}\\)|[2-9]\\d{2})[\\s.\\-]?\\d{3}[\\s.\\-]?\\d{4}(?!\\d)"),
    PASSWORD("(?i)\\b(password|passwd|pwd)\\s*[=:]\\s*\\S+"),
    IP_ADDRESS("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b"),
    IP_ADDRESS_V6("\\b([0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}\\b"),
    SSN("\\b(?!000|666|999)\\d{3}[- ](?!00)\\d{2}[- ](?!0000)\\d{4}\\b"),
    PASSPORT_NUMBER("\\b[A-PR-WY][0-9]{7}\\b");

    private static final Logger s_logger = LogManager.getLogger(PIIDetective.class);

    private Pattern[] patterns;
    private String redactText;

    private PIIDetective(String... regexs) {
        if (regexs != null) {
            patterns = new Pattern[regexs.length];
            int counter = 0;
            for (String regex : regexs) {
                patterns[counter++] = Pattern.compile(regex);
            }
        }
        // The replacement tag, for example "{SSN}".
        this.redactText = "{" + name() + "}";
    }

    public String detectRedact(String value) {
        try {
            for (Pattern pattern : patterns) {
                // quoteReplacement makes the tag literal, so no part of it is read as a group
                // reference.
                final String redacted = pattern.matcher(value).replaceAll(Matcher.quoteReplacement(redactText));
                // The log records only the type and tag, never the matched text.
                if (!value.equals(redacted)) {
                    s_logger.warn("[PII DETECTED] type={} redactedAs={}", name(), redactText);
                    value = redacted;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to detectRedact: " + ExceptionUtil.getDetails(e));
        }
        return value;
    }

    public static String detect(String originalValue) {
        // A null input returns null without running any pattern.
        if (originalValue == null) return null;
        String currentValue = originalValue;
        for (PIIDetective pii : PIIDetective.values()) {
            currentValue = pii.detectRedact(currentValue);
        }
        return currentValue;
    }

}
