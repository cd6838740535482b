/*
 * Renders recommendation lists as HTML bullet lists for the report. Callers first ask
 * isRecommendationsPresent whether the GC-cause or heap-size list has entries, then call
 * getContent once for each list.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.common.entity.Recommendation;
import com.renvalor.diamondgc.entity.GCAnalysisResult;

import java.util.List;

/**
 * The recommendations of a report as an HTML list: each problem statement, followed by its
 * solution unless the statement is self-contained.
 */
public class RecommendationHTMLBuilder {

	public static boolean isRecommendationsPresent(GCAnalysisResult result) {
		// A null result, or two lists that are each null or empty, gives false, so the section can
		// be left out of the page.
		return result != null && (notEmpty(result.getGCCauseRecommendations()) || notEmpty(result.getJvmHeapSizeRecommendations()));
	}

	private static boolean notEmpty(List<Recommendation> recommendations) {
		return recommendations != null && !recommendations.isEmpty();
	}

	/**
	 * "" when there are none.
	 */
	public static String getContent(List<Recommendation> recommendations) {
		if (!notEmpty(recommendations)) {
			return "";
		}
		StringBuilder builder = new StringBuilder("<ul>");
		for (Recommendation recommendation : recommendations) {
			builder.append("<li>").append(recommendation.getProblemStatement());
			// A solution goes on a new line only when one exists and the statement does not
			// already carry it.
			if (!recommendation.isSelfContained() && recommendation.getSolution() != null) {
				builder.append(HTMLGCReporter.newLine()).append(recommendation.getSolution());
			}
			builder.append("</li>");
		}
		return builder.append("</ul>").toString();
	}
}
