/*
 * Decides whether a block of log lines breaks any error rule, checking the global rules first and
 * then the rules listed for the named application. Each rule slides a window the size of its
 * pattern list over the lines and tests each line against the pattern in the same position. As a
 * side effect, the patterns of matched lines are collected into the caller's appLogReasons set.
 * For trending rules, a match also goes through a count store obtained from a factory, keyed by
 * the first three matched lines joined into one string.
 */
package io.cyrizo.errorrule;

import com.renvalor.util.ExceptionUtil;

import io.cyrizo.dao.logerrorcount.LogErrorCountDAO;
import io.cyrizo.dao.logerrorcount.LogErrorCountDAOFactory;
import io.cyrizo.entity.rule.ApplicationErrorRules;
import io.cyrizo.entity.rule.Capture360Data;
import io.cyrizo.entity.rule.LogErrorRule;
import io.cyrizo.search.MatchCriteria;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RuleBasedLogErrorFinder {

	private static final Logger s_logger = LogManager.getLogger(RuleBasedLogErrorFinder.class);
	
	/**
	 * Returns on the first rule that matches. Null global settings are skipped. When appSettings
	 * is null or has no entry whose name equals appName exactly, only the global rules apply.
	 */
	public static boolean isErrorsFound(List<String> logLines, Capture360Data capture360Rules, String appName, Set<String> appLogReasons) {
		if (capture360Rules.getGlobalSettings() != null &&
				checkRules(logLines, capture360Rules.getGlobalSettings(), appLogReasons)) {
			return Boolean.TRUE;
		}

		ApplicationErrorRules appRules = getAppRules(capture360Rules, appName);
		if (appRules != null && checkRules(logLines, appRules.getLogRules(), appLogReasons)) {
			return Boolean.TRUE;
		}

		return Boolean.FALSE;
	}

	private static boolean checkRules(List<String> logLines, List<LogErrorRule> rules, Set<String> appLogReasons) {
		for (LogErrorRule rule : rules) {
			if (isRuleMatch(logLines, rule, appLogReasons)) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	private static ApplicationErrorRules getAppRules(Capture360Data capture360Rules, String appName) {
		if (capture360Rules.getAppSettings() == null || capture360Rules.getAppSettings().size() == 0) {
			return null;
		}
		for (ApplicationErrorRules appRule : capture360Rules.getAppSettings()) {
			if (appName.equals(appRule.getAppName())) {
				return appRule;
			}
		}
		return null;
	}

	private static boolean isRuleMatch(List<String> logLines, LogErrorRule rule, Set<String> appLogReasons) {
		List<String> matchPatterns = rule.getMatchPatterns();
		MatchCriteria matchCriteria = rule.getMatchCriteria();

		// With 5 lines and 2 patterns, the windows start at 0, 1, 2 and 3. With more patterns than
		// lines, the loop never runs and the rule does not match. An empty pattern list matches at
		// the first window.
		for (int i = 0; i <= logLines.size() - matchPatterns.size(); i++) {
			List<String> logLinesToMatch = logLines.subList(i, i + matchPatterns.size());
			
			// Only the first matching window is acted on, because every path inside this branch
			// returns.
			if (isSubListMatch(logLinesToMatch, matchPatterns, matchCriteria, appLogReasons)) {
				// Check if the rule is trending
				if (rule.isTrendingRule()) {
					LogErrorCountDAO dao = LogErrorCountDAOFactory.getLogErrorCountDAO();
					
					insertLogErrorCount(dao, logLinesToMatch, rule);
					
					return isTrendingRuleMatch(dao, logLinesToMatch, rule) ? Boolean.TRUE :  Boolean.FALSE;
				} else {
					return Boolean.TRUE;
				}
			}
		}
		return Boolean.FALSE;
	}
	
	private static void insertLogErrorCount(LogErrorCountDAO dao, List<String> logLinesToMatch, LogErrorRule rule) {
		try {
			// TODO - Set the values for org, app and occurred time
			String org = null;
			String app = null;
			// Any exception from the store is logged and swallowed, so rule checking carries on.
			String singleLogLine = convertToSingleLine(logLinesToMatch);
			Date timeStamp = null;
			
			dao.insertIfNotExist(org, app, singleLogLine, timeStamp);
		} catch (Exception e) {
			s_logger.error("Failed in insertLogErrorCount: " + ExceptionUtil.getDetails(e));
		}
	}
	
	private static boolean isTrendingRuleMatch(LogErrorCountDAO dao, List<String> logLinesToMatch, LogErrorRule rule) {
		try {
			// TODO - not null check for org and app
			String org = null;
			String app = null;
			String singleLogLine = convertToSingleLine(logLinesToMatch);
			Date endTime = new Date();
			Date startTime = new Date(endTime.getTime());
			// Moves the start back by the rule's window, so a window of 0 seconds makes the start
			// and the end the same instant.
			startTime.setTime(startTime.getTime() - rule.getTimeWindowInSeconds() * 1000L);
			
			dao.selectCount(org, app, singleLogLine, startTime, endTime);
		} catch (Exception e) {
			s_logger.error("Failed in isTrendingRuleMatch: " + ExceptionUtil.getDetails(e));
		}
			
		return false;
	}
	
	/**
	 * This API will concatenate first 3 lines of log-line list for single line
	 * 
	 * @return result
	 */
	protected static String convertToSingleLine(List<String> logLinesToMatch) {
		// For ["a","b","c","d"] this yields "a-$-b-$-c-$-", and an empty list yields "".
		if(logLinesToMatch == null) {
			return null;
		}
		StringBuilder result = new StringBuilder();
		for(int i = 0; i < Math.min(logLinesToMatch.size(), 3); i++) {
			result.append(logLinesToMatch.get(i)).append("-$-");
		}
		return result.toString();
	}

	private static boolean isSubListMatch(List<String> subList, List<String> matchPatterns, MatchCriteria matchCriteria, Set<String> appLogReasons) {
		// A null criterion is treated as MatchCriteria.NONE.
		if(matchCriteria == null) {
			matchCriteria = MatchCriteria.NONE;
		}
		for (int i = 0; i < subList.size(); i++) {
			if (!MatchCriteria.isMatch(subList.get(i), matchPatterns.get(i), matchCriteria)) {
				return Boolean.FALSE;
			}
			// Each pattern is added as soon as its line matches, before the later lines are
			// checked. A window that fails further on therefore still leaves its earlier patterns
			// in the set.
			appLogReasons.add(matchPatterns.get(i));
		}
		return Boolean.TRUE;
	}
}
