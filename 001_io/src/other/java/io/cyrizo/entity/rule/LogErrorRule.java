/*
 * Describes one log-error rule: a list of patterns matched against consecutive log lines under a
 * match criterion, plus an optional count and time window. A count above zero marks the rule as
 * trending. The window length in seconds is derived lazily from the time-window text.
 */
package io.cyrizo.entity.rule;

import com.renvalor.util.StringUtil;

import io.cyrizo.search.MatchCriteria;

import java.util.List;
import java.util.Objects;

public class LogErrorRule {
	private List<String> matchPatterns;
	private MatchCriteria matchCriteria;
	private int count;
	private String timeWindow;
	/**
	 * -1 stands for "not computed yet", and getTimeWindowInSeconds fills it on the first call.
	 */
	private long timeWindowInSeconds = -1;
	
	public LogErrorRule() {
	}
	
	public LogErrorRule(List<String> matchPatterns, MatchCriteria matchCriteria) {
		super();
		this.matchPatterns = matchPatterns;
		this.matchCriteria = matchCriteria;
	}

	public long getTimeWindowInSeconds() {
		if(timeWindowInSeconds == -1) {
			timeWindowInSeconds = computeTimeWindowInSeconds();
		}
		return timeWindowInSeconds;
	}
	
	private long computeTimeWindowInSeconds() {
		// A blank or missing time window gives a window of 0 seconds.
		if(!StringUtil.isValid(timeWindow)) {
			return 0;
		} 
		//TODO implement this logic for time-window computation
		return -1;
	}

	public boolean isTrendingRule() {
		return this.count > 0;
	}
	
	public List<String> getMatchPatterns() {
		return matchPatterns;
	}

	public void setMatchPatterns(List<String> matchPatterns) {
		this.matchPatterns = matchPatterns;
	}

	public MatchCriteria getMatchCriteria() {
		return matchCriteria;
	}

	public void setMatchCriteria(MatchCriteria matchCriteria) {
		this.matchCriteria = matchCriteria;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getTimeWindow() {
		return timeWindow;
	}

	public void setTimeWindow(String timeWindow) {
		this.timeWindow = timeWindow;
	}

	/**
	 * The cached seconds value is left out of hashCode and equals because it is derived from
	 * timeWindow.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(count, matchCriteria, matchPatterns, timeWindow);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LogErrorRule other = (LogErrorRule) obj;
		// matchCriteria is compared by reference, while the patterns and the window text use value
		// equality.
		return count == other.count && matchCriteria == other.matchCriteria
				&& Objects.equals(matchPatterns, other.matchPatterns) && Objects.equals(timeWindow, other.timeWindow);
	}
}
