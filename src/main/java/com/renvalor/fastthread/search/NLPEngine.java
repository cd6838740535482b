/*
 * Turns a search string into the phrases to look for: regex, whole-word and case-sensitive
 * criteria get the text unsplit, otherwise a quoted phrase is kept whole and the rest is split
 * into words with "a" and "at" dropped.
 */
package com.renvalor.fastthread.search;

import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.StringUtil;

import io.cyrizo.search.MatchCriteria;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class NLPEngine {
	public static final String DOUBLE_QUOTE = "\"";
	public static final int DOUBLE_QUOTE_LEN = DOUBLE_QUOTE.length();
	
	public static List<String> process(String searchString, MatchCriteria matchCriteria) {
		if (!StringUtil.isValid(searchString)) {
			return null;
		}
		List<String> phrases = new ArrayList<String>();
		if (matchCriteria == MatchCriteria.REGEX || matchCriteria == MatchCriteria.WHOLE_WORD || matchCriteria == MatchCriteria.CASE_SENSITIVE) {
			phrases.add(searchString);
			return phrases;
		}
		
		String doubleQuoteStart = ParserUtil.plough(searchString, DOUBLE_QUOTE, DOUBLE_QUOTE_LEN);
		if (doubleQuoteStart != null) {
			String doubleQuoteText = ParserUtil.ploughBeforeLastIndex(doubleQuoteStart, DOUBLE_QUOTE, DOUBLE_QUOTE_LEN);
			if (doubleQuoteText != null) {
				phrases.add(doubleQuoteText);
				// For the input "lock held" with its quotes (length 11), the phrase lock held has
				// length 9 and 9 + 2 = 11, so the quotes spanned the whole input and nothing is
				// left to split.
				if (searchString.length() == doubleQuoteText.length() + 2) {
					return phrases;
				}
				// Removes the quoted phrase with its quotes so its words are not added again as
				// single tokens.
				searchString = searchString.replace(DOUBLE_QUOTE + doubleQuoteText + DOUBLE_QUOTE, "");
			}
		}
		
		// The quote character is a delimiter too, so an unpaired quote never ends up inside a
		// word.
		String delimiters = " \t\n\r\f,;?!\""; 
		StringTokenizer tokenizer = new StringTokenizer(searchString, delimiters);
		String token = null;
		String lowerCaseToken = null;
		while (tokenizer.hasMoreTokens()) {
			token = tokenizer.nextToken();
			lowerCaseToken = token.toLowerCase();
			// The check is on the lower-cased token, so "A" and "AT" are skipped as well.
			if (lowerCaseToken.equals("a") || lowerCaseToken.equals("at")) {
				continue;
			} else {
				phrases.add(token);
			}
		}
		
		// Returns null rather than an empty list when every token was skipped.
		return phrases.size() > 0 ? phrases : null;
	}
}
