/*
 * Decides whether a block of log lines matches configured error rules, checking global rules first
 * and then the named application's rules. Each rule is a pattern list that must match consecutive
 * lines, tried at every start position, and matched patterns are added to the caller's
 * appLogReasons set.
 */
package io.cyrizo.errorrule;

import io.cyrizo.entity.rule.ApplicationErrorRules;
import io.cyrizo.entity.rule.Capture360Data;
import io.cyrizo.entity.rule.LogErrorRule;
import io.cyrizo.search.MatchCriteria;

import java.util.List;
import java.util.Set;

public class ErrorRuleEngine
{
	public static boolean isErrorsFound(List<String> logLines, Capture360Data capture360Rules, String appName, Set<String> appLogReasons)
	{
		// A global match returns true without looking up or checking the application's rules.
		if (capture360Rules.getGlobalSettings() != null &&
			checkRules(logLines, capture360Rules.getGlobalSettings(), appLogReasons))
		{
			return Boolean.TRUE;
		}

		ApplicationErrorRules appRules = getAppRules(capture360Rules, appName);

		if (appRules != null &&
			checkRules(logLines, appRules.getLogRules(), appLogReasons))
		{
			return Boolean.TRUE;
		}

		return Boolean.FALSE;
	}

	private static boolean checkRules(List<String> logLines, List<LogErrorRule> rules, Set<String> appLogReasons)
	{
		for (LogErrorRule rule : rules)
		{
			if (isRuleMatch(logLines, rule.getMatchPatterns(), rule.getMatchCriteria(), appLogReasons))
			{
				return Boolean.TRUE;
			}
		}

		return Boolean.FALSE;
	}

	private static ApplicationErrorRules getAppRules(Capture360Data capture360Rules, String appName)
	{
		if (capture360Rules.getAppSettings() != null &&
			capture360Rules.getAppSettings().size() != 0)
		{
			for (ApplicationErrorRules appRule : capture360Rules.getAppSettings())
			{
				// Names compare case-sensitively and the first entry with a matching name is used.
				if (appName.equals(appRule.getAppName()))
				{
					return appRule;
				}
			}

			return null;
		}

		return null;
	}

	private static boolean isRuleMatch(List<String> logLines,
			                           List<String> matchPatterns,
			                           MatchCriteria matchCriteria,
			                           Set<String> appLogReasons)
	{
		// Slides a window the size of the pattern list over the lines, e.g. 5 lines and 2 patterns
		// give starts 0 to 3; more patterns than lines makes the bound negative so nothing
		// matches, while an empty pattern list matches at start 0.
		for (int i = 0; i <= logLines.size() - matchPatterns.size(); i++)
		{
			if (isSubListMatch(logLines.subList(i, i + matchPatterns.size()), matchPatterns, matchCriteria, appLogReasons))
			{
				return Boolean.TRUE;
			}
		}

		return Boolean.FALSE;
	}

	private static boolean isSubListMatch(List<String> subList,
										  List<String> matchPatterns,
										  MatchCriteria matchCriteria,
										  Set<String> appLogReasons)
	{
		if (matchCriteria == null)
		{
			matchCriteria = MatchCriteria.NONE; // make it default
		}

		for (int i = 0; i < subList.size(); i++)
		{
			if (!MatchCriteria.isMatch(subList.get(i), matchPatterns.get(i), matchCriteria))
			{
				return Boolean.FALSE;
			}

			// Each pattern is recorded as soon as its line matches, before the rest of the window
			// is checked, so a window that later fails still leaves its earlier patterns in the
			// set.
			appLogReasons.add(matchPatterns.get(i));
		}

		return Boolean.TRUE;
	}
}
