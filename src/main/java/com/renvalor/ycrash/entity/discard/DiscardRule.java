/*
 * Describes one discard rule: a match pattern, optionally paired with either a MatchCriteria or a
 * matching String. Each constructor sets the pattern plus at most one of those two, so the other
 * stays null.
 */
package com.renvalor.ycrash.entity.discard;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.cyrizo.search.MatchCriteria;

public class DiscardRule{

	private String matchPattern;
	/**
	 * NON_NULL makes Jackson omit matchCriteria from its output when it is null.
	 * discardRuleMatchingString has no such annotation and follows the mapper's own inclusion
	 * setting.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private MatchCriteria matchCriteria;
	private String discardRuleMatchingString;

	public DiscardRule(String matchPattern) {
		this.matchPattern=matchPattern;
	}

	public DiscardRule(String matchPattern, String discardRuleMatchingString) {
		this.matchPattern=matchPattern;
		this.discardRuleMatchingString=discardRuleMatchingString;
	}

	public DiscardRule(String matchPattern, MatchCriteria matchCriteria) {
		this.matchPattern=matchPattern;
		this.matchCriteria=matchCriteria;
	}

	public MatchCriteria getMatchCriteria() {
		return matchCriteria;
	}
	public void setMatchCriteria(MatchCriteria matchCriteria) {
		this.matchCriteria = matchCriteria;
	}
	public String getMatchPattern() {
		return matchPattern;
	}
	public void setMatchPattern(String matchPattern) {
		this.matchPattern = matchPattern;
	}

	public String getDiscardRuleMatchingString() {
		return discardRuleMatchingString;
	}

	public void setDiscardRuleMatchingString(String discardRuleMatchingString) {
		this.discardRuleMatchingString = discardRuleMatchingString;
	}
}
