/*
 * Recognises log-level words in text and maps levels to highlight kinds. Each constant holds
 * tokens with a match rule; the constructor splits one-character tokens from longer ones, and
 * getLevel tries only the one-character list for one-character text and only the longer list
 * otherwise, returning the first level in declaration order that matches. findHighlight prefers
 * the line's parsed level and otherwise looks the trimmed, lower-cased text up in a table built
 * from the FATAL, SEVERE, ERROR and WARN tokens.
 */
package io.cyrizo.entity;

import com.renvalor.util.StringUtil;

import io.cyrizo.search.MatchCriteria;
import io.cyrizo.util.CyriZoUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum LogLevel {
  /**
   * Declaration order is the search order in getLevel, so when text matches tokens of two levels
   * the earlier constant wins.
   */
  ASSERT(new TokenMatch("A", MatchCriteria.CASE_SENSITIVE)), VERBOSE(new TokenMatch("V", MatchCriteria.CASE_SENSITIVE)),
  NOTICE(new TokenMatch("notice", MatchCriteria.FULL_MATCH_CASE_INSENSITIVE)),
  INFO(new TokenMatch("info", MatchCriteria.FULL_MATCH_CASE_INSENSITIVE),
      new TokenMatch("INF", MatchCriteria.FULL_MATCH_CASE_INSENSITIVE),
      new TokenMatch("I", MatchCriteria.CASE_SENSITIVE)),
  DEBUG(new TokenMatch("debug", MatchCriteria.FULL_MATCH_CASE_INSENSITIVE),
      new TokenMatch("DBG", MatchCriteria.FULL_MATCH_CASE_INSENSITIVE),
      new TokenMatch("D", MatchCriteria.CASE_SENSITIVE)),
  FINE(new TokenMatch("fine", MatchCriteria.FULL_MATCH_CASE_INSENSITIVE)),
  TRACE(new TokenMatch("trace", MatchCriteria.FULL_MATCH_CASE_INSENSITIVE)),
  ALL(new TokenMatch("all", MatchCriteria.FULL_MATCH_CASE_INSENSITIVE)),
  FATAL(new TokenMatch("fatal", MatchCriteria.WHOLE_WORD)),
  ERROR(new TokenMatch("error", MatchCriteria.FULL_MATCH_CASE_INSENSITIVE),
      new TokenMatch("ERR", MatchCriteria.CASE_SENSITIVE),
      new TokenMatch("E", MatchCriteria.CASE_SENSITIVE)),
  SEVERE(new TokenMatch("severe", MatchCriteria.FULL_MATCH_CASE_INSENSITIVE)),
  WARN(new TokenMatch("warn", MatchCriteria.FULL_MATCH_CASE_INSENSITIVE),
      new TokenMatch("WRN", MatchCriteria.FULL_MATCH_CASE_INSENSITIVE),
      new TokenMatch("warning", MatchCriteria.FULL_MATCH_CASE_INSENSITIVE),
      new TokenMatch("W", MatchCriteria.CASE_SENSITIVE));

  private static final Logger s_logger = LogManager.getLogger(LogLevel.class);

  private List<TokenMatch> matchTokens;
  /**
   * Filled only for ASSERT, VERBOSE, INFO, DEBUG, ERROR and WARN; ASSERT and VERBOSE have no
   * longer tokens, so they can only match one-character text.
   */
  private List<TokenMatch> singleMatchTokens;
  /**
   * Enum constants are initialised before other static fields, so the constants read by
   * initHighlightTokens already exist here.
   */
  private static Map<String, Highlight> HIGHLIGHT_TOKENS = initHighlightTokens();

  private LogLevel(TokenMatch... matchTokens) {
    this.matchTokens = new ArrayList<>(matchTokens.length);
    this.singleMatchTokens = new ArrayList<>(1);

    // single-character tokens are kept apart, they are only tried against single-character text
    for (TokenMatch matchToken : matchTokens) {
      // Length alone picks the list: "ERR" goes to matchTokens and "E" to singleMatchTokens.
      if (matchToken.getToken().length() == 1) {
        this.singleMatchTokens.add(matchToken);
      } else {
        this.matchTokens.add(matchToken);
      }
    }
  }

  /**
   * Only the longer tokens are entered, so a lone letter such as "E" gets no highlight from text;
   * SEVERE's tokens map to FATAL, the same as FATAL's own.
   */
  private static Map<String, Highlight> initHighlightTokens() {
    Map<String, Highlight> highlightTokens = new ConcurrentHashMap<>();
    for (TokenMatch tokenMatch : LogLevel.FATAL.matchTokens) {
      highlightTokens.put(tokenMatch.getToken(), Highlight.FATAL);
    }
    for (TokenMatch tokenMatch : LogLevel.SEVERE.matchTokens) {
      highlightTokens.put(tokenMatch.getToken(), Highlight.FATAL);
    }
    for (TokenMatch tokenMatch : LogLevel.ERROR.matchTokens) {
      highlightTokens.put(tokenMatch.getToken(), Highlight.ERROR);
    }
    for (TokenMatch tokenMatch : LogLevel.WARN.matchTokens) {
      highlightTokens.put(tokenMatch.getToken(), Highlight.WARNING);
    }

    return highlightTokens;
  }

  /**
   * logLine must be non-null, since its level is read first; a null level or any level other than
   * FATAL, SEVERE, ERROR and WARN falls through to the text lookup, e.g. level INFO with text "
   * Warn " gives WARNING.
   */
  public static Highlight findHighlight(MultiElementLogLine logLine, String text) {
    LogLevel logLevel = logLine.getLogLevel();
    if (logLevel != null) {
      switch (logLevel) {
      case FATAL:
      case SEVERE:
        return Highlight.FATAL;
      case ERROR:
        return Highlight.ERROR;
      case WARN:
        return Highlight.WARNING;
      default:
        // nothing to be done here
        break;
      }
    }
    if (!StringUtil.isValid(text)) {
      return null;
    }
    text = text.trim();
    text = text.toLowerCase();

    Highlight highlight = HIGHLIGHT_TOKENS.get(text);

    if (highlight != null) {
      return highlight;
    }
    return null;
  }

  /**
   * Only FATAL and SEVERE count as serious; null and every other level give false.
   */
  public static boolean isSerious(LogLevel logLevel) {
    return logLevel == LogLevel.FATAL || logLevel == LogLevel.SEVERE;
  }

  public static LogLevel getLevel(String text) {
    if (!StringUtil.isValid(text)) {
      return null;
    }

    text = CyriZoUtil.stripBrackets(text);

    text = text.trim();
    // Length is measured after trimming, so spaces around a single letter do not push it into the
    // longer-token list.
    int textLength = text.length();
    for (LogLevel logLevel : LogLevel.values()) {
      if (textLength == 1) {
        for (TokenMatch matchToken : logLevel.singleMatchTokens) {
          if (MatchCriteria.isMatch(text, matchToken.getToken(), matchToken.getMatchCriteria())) {
            return logLevel;
          }
        }
      } else {
        for (TokenMatch matchToken : logLevel.matchTokens) {
          if (MatchCriteria.isMatch(text, matchToken.getToken(), matchToken.getMatchCriteria())) {
            return logLevel;
          }
        }
      }
    }
    // Reached when no level matches, including a single character outside A, V, I, D, E and W
    // under their match rules.
    return null;
  }
}
