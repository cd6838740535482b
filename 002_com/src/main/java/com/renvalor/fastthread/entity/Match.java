package com.renvalor.fastthread.entity;

import java.util.regex.Pattern;

/**
 * A search word and the attribute of a thread it matched.
 */
public class Match {

	private String word;
	private MatchType matchType;
	private Pattern highlightRegex;

	public Match(String word, MatchType matchType) {
		this.word = word;
		this.matchType = matchType;
		if (word != null && !word.isEmpty()) {
			highlightRegex = Pattern.compile(Pattern.quote(word), Pattern.CASE_INSENSITIVE);
		}
	}

	public String getWord() {
		return word;
	}

	public MatchType getMatchType() {
		return matchType;
	}

	/**
	 * Finds the word, case-insensitively, in a stack line; null for an empty word.
	 */
	public Pattern getHighlightRegex() {
		return highlightRegex;
	}
}
