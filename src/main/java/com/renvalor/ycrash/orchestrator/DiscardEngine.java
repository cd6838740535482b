/*
 * Decides whether an error statement may be shown or should be discarded under the configured
 * discard rules. Rules for the named app are tried first, then the global rules, and the first
 * rule whose pattern matches the HTML-stripped statement hides it. When a reason set is supplied,
 * each hidden statement is recorded with its severity and the matching rule keeps the string it
 * matched.
 */
package com.renvalor.ycrash.orchestrator;

import com.renvalor.framework.entity.Severity;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.HideErrorsInRCAReport;
import com.renvalor.ycrash.entity.discard.DiscardAppSettings;
import com.renvalor.ycrash.entity.discard.DiscardRule;
import com.renvalor.ycrash.entity.discard.DiscardSettings;

import io.cyrizo.search.MatchCriteria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.Jsoup;

public class DiscardEngine {
	private static final Logger s_logger = LogManager.getLogger(DiscardEngine.class);

	/**
	 * Returns true if any statement is displayable; because of the short-circuit ||, statements
	 * after the first displayable one are never evaluated, so they are not recorded in
	 * discardReason or discardedIssues.
	 */
	public static boolean canDisplayAtleastOneError(List<String> errorStatements, DiscardSettings hideErrorRules, String appName, Set<String> discardReason, Severity severity, HashMap<String, Severity> discardedIssues){
		if(errorStatements == null || errorStatements.size() == 0){
			return Boolean.FALSE;
		}

		boolean canDisplayAtleastOneError = Boolean.FALSE;
		for(String errorStatement : errorStatements){
			canDisplayAtleastOneError = canDisplayAtleastOneError || canDisplayError(errorStatement, hideErrorRules, appName, discardReason, severity, discardedIssues);
		}
		return canDisplayAtleastOneError;
	}

	/**
	 * Checks visibility without recording any discard reason.
	 */
	public static boolean canDisplayError(String errorStatement, DiscardSettings hideErrorRules, String appName){
		return canDisplayError(errorStatement, hideErrorRules, appName, null, null, null);
	}

	/**
	 * Missing rules or an exception mean show, and an invalid statement means hide.
	 * discardedIssues must be non-null whenever discardReason is, or the put throws and the catch
	 * returns true.
	 */
	public static boolean canDisplayError(String errorStatement, DiscardSettings hideErrorRules, String appName, Set<String> discardReason, Severity severity, HashMap<String, Severity> discardedIssues){
		// default return value
		boolean retValue = Boolean.TRUE;

		try {
			if(hideErrorRules == null){
				// if the rules missing then show error
				retValue = Boolean.TRUE;
				return retValue;
			}

			if(!StringUtil.isValid(errorStatement)){
				retValue = Boolean.FALSE;
				return retValue;
			}

			String errorStatementWithOutHTML = Jsoup.parse(errorStatement).text();
			List<DiscardRule> appPatterns = getMatchingAppRules(hideErrorRules.getAppSettings(), appName);
			List<DiscardRule> globalSettings = hideErrorRules.getGlobalSettings();

			List<DiscardRule> combinedPatterns = new ArrayList<>();
			if(appPatterns != null){
				combinedPatterns.addAll(appPatterns);
			}

			if(globalSettings != null) {
				combinedPatterns.addAll(globalSettings);
			}

			for(DiscardRule pattern : combinedPatterns){
				String matchingString;
				// A rule with an invalid pattern ends the check at once as displayable, so rules
				// after it are never tried.
				if(!StringUtil.isValid(pattern.getMatchPattern())){
					retValue = Boolean.TRUE;
					return retValue;
				}

				MatchCriteria matchCriteria = pattern.getMatchCriteria() != null? pattern.getMatchCriteria() : MatchCriteria.NONE;

				// With no match criteria the pattern is first passed through
				// HideErrorsInRCAReport.hideProblemStatements; any other criteria use the raw
				// pattern.
				if(matchCriteria == MatchCriteria.NONE){
					matchingString = HideErrorsInRCAReport.hideProblemStatements(pattern.getMatchPattern());
				}
				else {
					matchingString = pattern.getMatchPattern();
				}

				// the error statement may contain HTML elements, so it is compared with its HTML stripped
				if(MatchCriteria.isMatch(errorStatementWithOutHTML, matchingString, matchCriteria)){
					if(discardReason != null) {
						discardReason.add(errorStatement);
						discardedIssues.put(errorStatement, severity);
						// This writes onto the rule object itself, so the string matched last
						// stays on it after the call.
						pattern.setDiscardRuleMatchingString(matchingString);
					}

					retValue = Boolean.FALSE;
					return retValue;
				}
			}
		}
		catch(Exception e){
			retValue = Boolean.TRUE;
			s_logger.error("Failed to hideError: " + ExceptionUtil.getDetails(e));
		}

		return retValue;
	}

	/**
	 * Case-insensitive lookup against either the app name or the log name; the first setting that
	 * matches wins, and null means there are no app-specific rules.
	 */
	private static List<DiscardRule> getMatchingAppRules(List<DiscardAppSettings> appSettings, String appName){
		try{
			if(appSettings == null || appSettings.isEmpty() || appName == null){
				return null;
			}

			for(DiscardAppSettings appSetting : appSettings){
				String appSettingAppname = appSetting.getAppName();
				if(StringUtil.isValid(appSettingAppname) && appSettingAppname.toLowerCase().equals(appName.toLowerCase())){
					return appSetting.getPatterns();
				}

				String logName = appSetting.getLogName();
				if(StringUtil.isValid(logName) && logName.toLowerCase().equals(appName.toLowerCase())){
					return appSetting.getPatterns();
				}
			}
		}
		catch(Exception e){
			s_logger.error("Failed to match app discard issues: " + ExceptionUtil.getDetails(e));
		}

		return null;
	}
}
