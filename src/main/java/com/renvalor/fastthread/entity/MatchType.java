/*
 * Names the attributes a search word can hit, and tests whether a list of matches contains a given
 * type.
 */
package com.renvalor.fastthread.entity;

import java.util.List;

/**
 * The thread attribute a search word matched.
 */
public enum MatchType {
	STATE,
	STACKTRACE,
	PRIORITY,
	IDENTITY_ID,
	IDENTITY_NAME,
	IDENTITY_NATIVEID,
	IDENTITY_NATIVEID_DECIMAL,
	IDENTITY_ADDRESSSSPACE;

	/**
	 * True when one of the matches is of this type.
	 */
	public boolean isPresent(List<Match> matches) {
		// A null list counts as no match, and an empty list also returns false.
		if (matches == null) {
			return false;
		}
		for (Match match : matches) {
			if (match.getMatchType() == this) {
				return true;
			}
		}
		return false;
	}
}
