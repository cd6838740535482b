/*
 * Decides whether a batch of log lines trips any capture rule, checking the global rules and then
 * the rules for the named app. A rule matches when consecutive lines fit its patterns in order. A
 * plain rule matches on its first hit. A trending rule stores each hit through the log-error DAO,
 * then counts the stored hits inside the rule's time window and matches once that count reaches
 * the rule's threshold. As a side effect, matched pattern texts or resident tags are collected
 * into appLogReasons.
 */
package io.cyrizo.errorrule;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.applog.LogError;

import io.cyrizo.dao.logerror.LogErrorDAO;
import io.cyrizo.dao.logerror.LogErrorDAOFactory;
import io.cyrizo.entity.ResidentLogError;
import io.cyrizo.entity.rule.ApplicationErrorRules;
import io.cyrizo.entity.rule.Capture360Data;
import io.cyrizo.entity.rule.LogErrorRule;
import io.cyrizo.parser.ILogParser;
import io.cyrizo.search.MatchCriteria;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RuleBasedLogErrorFinder {
	
	private static final Logger s_logger = LogManager.getLogger(RuleBasedLogErrorFinder.class);
	
	public static boolean isErrorsFound(int orgId, List<String> logLines, Capture360Data capture360Rules, String orgName, String appName, String logFileName, Set<String> appLogReasons) {
		// One shell per call, so every trending rule in this call reuses a single parser built
		// from these log lines.
		LogParserShell logParserShell = new LogParserShell();
		boolean globalMatch = false;
		if(capture360Rules.getGlobalSettings() != null) {
			globalMatch = checkRules(orgId, logLines, capture360Rules.getGlobalSettings(), orgName, appName, logFileName, appLogReasons, logParserShell);
    	}
		
        boolean appMatch = false;
        // App rules are checked even when a global rule already matched, so appLogReasons can gain
        // reasons from both rule sets.
        ApplicationErrorRules appRules = getAppRules(capture360Rules, appName);
        if (appRules != null) {
            appMatch = checkRules(orgId, logLines, appRules.getLogRules(), orgName, appName, logFileName, appLogReasons, logParserShell);
        }
        
        return globalMatch || appMatch;
		
	}
	
	private static boolean checkRules(int orgId, List<String> logLines, List<LogErrorRule> rules, String orgName, String appName, String logFileName, Set<String> appLogReasons, LogParserShell logParserShell) {
		// Stops at the first matching rule, so later rules in the list are not evaluated and add
		// no reasons.
		for( LogErrorRule rule :rules ) {
			if(isRuleMatch(orgId, logLines, rule, orgName, appName, logFileName, appLogReasons, logParserShell)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the first app-settings entry whose name equals appName exactly. It returns null for
	 * an invalid app name or when there are no app settings.
	 */
	private static ApplicationErrorRules getAppRules(Capture360Data capture360Rules, String appName) {
        if (!StringUtil.isValid(appName)) {
            return null;
        }
        ApplicationErrorRules appErrorRules;
        if (capture360Rules.getAppSettings() == null || capture360Rules.getAppSettings().size() == 0) {
            return null;
        }
        for (ApplicationErrorRules errorRules : capture360Rules.getAppSettings()) {
            try {
                if (appName.equals(errorRules.getAppName())) {
                    appErrorRules = errorRules;
                } else {
                    continue;
                }
                return appErrorRules;
            } catch (Exception e) {
                s_logger.error("Failed to get the app name in the application settings:" + ExceptionUtil.getBriefDetails(e));
            }
        }
        return null;
    }
	
	
	private static boolean isRuleMatch(int orgId, List<String> logLines, LogErrorRule rule, String orgName, String appName, String logFileName, Set<String> appLogReasons, LogParserShell logParserShell) {
		List<String> matchPatterns = rule.getMatchPatterns();
		MatchCriteria matchCriteria = rule.getMatchCriteria();
	
		// Store matching LogErrors in a list
		List<LogError> matchingLogErrors = new ArrayList<>();

		// Sliding window as long as the pattern list. For example, 5 lines and 2 patterns give
		// windows starting at 0 through 3. With more patterns than lines, no window is tried.
		for (int i = 0; i <= logLines.size() - matchPatterns.size(); i++) {
			List<String> logLinesToMatch = logLines.subList(i, i + matchPatterns.size());

			if (isSubListMatch(logLinesToMatch, matchPatterns, matchCriteria, appLogReasons)) {
				// A non-trending rule needs only one matching window, so it returns at once and
				// skips the DAO entirely.
				if(!rule.isTrendingRule()) {
					return true;
				}

				// If it's a trending rule, create a LogError object and add it to the
				// matchingLogErrors list
				LogError logError = insertLogError(orgId, logParserShell, logLines, logLinesToMatch, rule, orgName, appName, logFileName);
				matchingLogErrors.add(logError);
			}
		}

		// Reverse the order of matchingLogErrors to start validation from the last item
		Collections.reverse(matchingLogErrors);

		// Check for trending rule match for each LogError object in the matchingLogErrors list
		for (LogError logError : matchingLogErrors) {
			if (isTrendingRuleMatch(rule, logError)) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Stores one hit, timestamped from the first line of the window. It returns null when no
	 * parser is available, when that line has no parsable timestamp, or on any exception.
	 */
	private static LogError insertLogError(int orgId, LogParserShell logParserShell, List<String> logLines, List<String> logLinesToMatch, LogErrorRule rule, String orgName, String appName, String logFileName) {
		try {
			ILogParser logParser = logParserShell.getCachedLogParser(logLines);
			if(logParser == null) {
				return null;
			}
			LogErrorDAO dao = LogErrorDAOFactory.getLogErrorDAO();

			LocalDateTime occuranceTime = logParser.getTimeStamp(logLinesToMatch.get(0));
			if(occuranceTime == null) {
				return null;
			}

			// The pattern and the matched lines are both flattened with convertToSingleLine, so
			// the stored pattern matches the pattern later used in selectCount.
			String matchPattern = convertToSingleLine(rule.getMatchPatterns());
			String singleLogLine = convertToSingleLine(logLinesToMatch);

			LogError logError = new LogError(orgId, orgName, appName, logFileName, matchPattern, singleLogLine, occuranceTime);
			dao.insertIfNotExist(logError);

			return logError;
		} catch (Exception e) {
			s_logger.error("Failed in insertLogErrorCount: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	private static boolean isTrendingRuleMatch(LogErrorRule rule, LogError logError) {
		try {
			LogErrorDAO dao = LogErrorDAOFactory.getLogErrorDAO();
			s_logger.info("Dao Factory is:" + dao.getClass().getName());
			// The count covers the time window ending at this hit. For example, a hit at 10:05:00
			// with a 300-second window scans from 10:00:00. If 3 hits are stored there and the
			// rule count is 3, the rule matches.
			LocalDateTime scanStartTime = logError.getOccurredAt().minusSeconds(rule.getTimeWindowInSeconds());

			int actualOccuranceCount = dao.selectCount(logError.getOrg(), logError.getApp(), logError.getLogFile(), logError.getMatchPattern(), scanStartTime, logError.getOccurredAt());
			s_logger.info("Completed selected count in isTrendingRuleMatch");
			return actualOccuranceCount >= rule.getCount();
		} catch (Exception e) {
			s_logger.error("Failed in isTrendingRuleMatch: " + ExceptionUtil.getDetails(e));
			return false;
		}
	}

	/**
	 * Joins at most the first 5 lines with "-$-". For example, ["a","b"] becomes "a-$-b", a 7-line
	 * list keeps only its first five lines, and an empty list gives "".
	 */
	protected static String convertToSingleLine(List<String> logLinesToMatch) {
		if(logLinesToMatch == null) {
			return null;
		}
		final int MAX_LINES = 5;
		final String NEW_LINE_SEPARATOR = "-$-";
		StringBuilder result = new StringBuilder();
		int size = Math.min(logLinesToMatch.size(), MAX_LINES);
		for (int i = 0; i < size; i++) {
			result.append(logLinesToMatch.get(i));
			if (i < size - 1) {
				result.append(NEW_LINE_SEPARATOR);
			}
		}
		return result.toString();
	}
	
	
	/**
	 * Line i of the window must match pattern i under the criteria. A null criteria is treated as
	 * NONE.
	 */
	private static boolean isSubListMatch(List<String> subList, List<String> matchPatterns, MatchCriteria matchCriteria, Set<String> appLogReasons) {
        if (matchCriteria == null) {
            matchCriteria = MatchCriteria.NONE;
        }
        for (int i = 0; i < subList.size(); i++) {
            if (!MatchCriteria.isMatch(subList.get(i), matchPatterns.get(i), matchCriteria)) {
                return false;
            } else {
                String tag = null;
                String pattern = matchPatterns.get(i);
                // A pattern that is exactly a resident pattern is reported by that resident
                // error's tag instead of its raw text.
                for (ResidentLogError e : ResidentLogError.values()) {
                    if (e.getMatchPattern().equals(pattern)) {
                        tag = e.getTag();
                        break;
                    }
                }
                // A reason is added as soon as its line matches, before later lines are checked. A
                // window that fails on a later line therefore still leaves the earlier reasons in
                // the set.
                appLogReasons.add(StringUtil.isValid(tag) ? tag : pattern);
            }
        }
        return true;
    }

}
