/*
 * Mutable holder pairing a token string with the match criteria to apply when comparing it; both
 * values are set in the constructor and can be replaced through setters.
 */
package io.cyrizo.entity;

import io.cyrizo.search.MatchCriteria;

public class TokenMatch {
	private String token;
	private MatchCriteria matchCriteria;
	
	public TokenMatch(String token, MatchCriteria matchCriteria) {
		super();
		this.token = token;
		this.matchCriteria = matchCriteria;
	}
	
	public String getToken() {
		return token;
	}
	
	public void setToken(String token) {
		this.token = token;
	}
	
	public MatchCriteria getMatchCriteria() {
		return matchCriteria;
	}
	
	public void setMatchCriteria(MatchCriteria matchCriteria) {
		this.matchCriteria = matchCriteria;
	}
}
