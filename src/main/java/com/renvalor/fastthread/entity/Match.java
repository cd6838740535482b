/*
 * Ties a search word to the attribute it matched. On first request it builds a case-insensitive
 * pattern that finds the word in text.
 */
package com.renvalor.fastthread.entity;

import java.util.regex.Pattern;

/**
 * A search word and the attribute of a thread it matched. The highlight regex is kept as text
 * (that is what the thread-details JSON shows); its compiled form is not serialized.
 */
public class Match {

	private String word;
	private MatchType matchType;
	private String highlightRegex;
	private transient Pattern compiledHighlightRegex;

	public Match(String word, MatchType matchType) {
		this.word = word;
		this.matchType = matchType;
		if (word != null && !word.isEmpty()) {
			// Quoting makes every regex metacharacter literal, so the word "a.b" matches only that
			// text and not "axb".
			highlightRegex = Pattern.quote(word);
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
		// Compiled once and then cached. When the object is rebuilt from serialized form, the
		// transient field is null again and is recompiled here from the kept text.
		if (compiledHighlightRegex == null && highlightRegex != null) {
			compiledHighlightRegex = Pattern.compile(highlightRegex, Pattern.CASE_INSENSITIVE);
		}
		return compiledHighlightRegex;
	}
}
