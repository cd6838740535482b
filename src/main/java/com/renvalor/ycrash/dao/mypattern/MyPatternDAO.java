/*
 * Contract for saving, changing, listing and removing a user's stack patterns; every call receives
 * the current HTTP request alongside its other arguments.
 */
package com.renvalor.ycrash.dao.mypattern;

import com.renvalor.fastthread.entity.FTMyPattern;
import com.renvalor.fastthread.entity.StackPattern;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The user's own thread dump patterns: in the local storage (MyPatternLSDAO) or the database
 * (MyPatternDBDAO).
 */
public interface MyPatternDAO {

	int insert(String patternName, String stackLines, HttpServletRequest request);

	int update(String oldPattern, String patternName, String stackLines, HttpServletRequest request);

	List<FTMyPattern> selectAll(HttpServletRequest request);

	FTMyPattern selectByUserId(String pattern, HttpServletRequest request);

	int deleteMyPattern(HttpServletRequest request, String pattern);

	/**
	 * Returns the patterns as StackPattern objects rather than as the FTMyPattern records that
	 * selectAll and selectByUserId give.
	 */
	List<StackPattern> stackPatterns(HttpServletRequest request);
}
