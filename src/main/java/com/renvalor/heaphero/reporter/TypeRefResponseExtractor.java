/*
 * Turns one reference chain, picked from a stored heap report, into HTML fragments for a detail
 * page. validateRequest must run first: it reads the id and type request parameters, finds the
 * matching chain in the report's summaries map and keeps it in an instance field that the other
 * instance methods read. The build methods catch their own failures, log them and return an error
 * string or empty text instead of throwing. The static tree builders work only on the lists they
 * are given and need none of that state.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.heaphero.entity.ProblemType;
import com.renvalor.heaphero.entity.ReferenceChain;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.yccloud.entity.AppSettings;
import com.renvalor.yccloud.entity.AppSettingsProperty;
import com.renvalor.yccloud.util.AppSettingsUtil;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TypeRefResponseExtractor {

	protected static final Logger s_logger = LogManager.getLogger(TypeRefResponseExtractor.class);

	/**
	 * Set only by validateRequest; the other instance methods read it without a null check.
	 */
	private ReferenceChain referenceChain;

	public static final String UNREACHABLE_DISCLAIMER = "<b>DISCLAIMER: </b>Unreachable (garbage) objects are the ones which don't have active reference from any GC roots" 
			+ ". They are just 'free-floating' objects and not attached to anything. Thus it's hard to determine exact object tree of them. Thus HeapHero " 
			+ "uses special intelligence to figure out object tree. Thus 'Unreachable (garbage) objects' tree painted here is the best estimate and need not be accurate reflection.";

	public static final String TYPE = "type";

	/**
	 * Returns null when a chain was found and stored, otherwise an error string: a missing or
	 * blank id or type gives the session-expired message, and every lookup failure gives the
	 * generic one.
	 */
	public String validateRequest(HttpServletRequest request)  {
		try{
			String idString = request.getParameter("id");
			String problemTypeString = request.getParameter("type");

			if (!StringUtil.isValid(idString) || !StringUtil.isValid(problemTypeString)) {
				return HeapHTMLBuilders.ERR_SESSION_EXPIRED;
			}
			ProblemType problemType = null;
			try {
				// The id serves as a list index into the chains for that problem type, so an
				// out-of-range id, an unknown type or a missing report throws and the inner catch
				// turns it into the generic error without logging.
				Integer requestId = ResponseExtractor.getRequestId(request);
				problemType = ProblemType.fromText(problemTypeString);
				ReportResponse webResponse = ResponseExtractor.getWebResponse(request);
				Map<ProblemType, List<ReferenceChain>> problemSummaries = webResponse.summariesMap;
				List<ReferenceChain> summaries = problemSummaries.get(problemType);
				referenceChain = summaries.get(requestId);
				if (referenceChain != null) {
					return null;
				}
				return HeapHTMLBuilders.ERR_GENERIC;
			}catch (Exception e) {
				return HeapHTMLBuilders.ERR_GENERIC;
			}
		}catch (Exception e) {
			s_logger.error("Failed to isClassRefRequestValid(): " + ExceptionUtil.getDetails(e));
			return HeapHTMLBuilders.ERR_GENERIC;
		}
	}

	public String buildObjTitle() {
		try{
			// Joins type, size and the formatted percentage, giving the pattern "type size
			// (percent)".
			return referenceChain.objectType + " " + referenceChain.size + " (" + InefficientTypeHelper.displayWithPercent(referenceChain.percentage) + ")";
		}catch (Exception e) {
			s_logger.error("Failed to buildObjTitle(): " + ExceptionUtil.getDetails(e));
			return HeapHTMLBuilders.ERR_GENERIC;
		}
	}

	public boolean isActualDataPresent() {
		return referenceChain.actualData != null;
	}

	public String buildActualData(HttpServletRequest request) {
		try{
			StringBuilder builder = new StringBuilder();
			List<String[]> rows = referenceChain.actualData;
			// Masking applies only when this setting is switched on; otherwise maskPercentage
			// stays null and is passed on as null.
			AppSettingsProperty appSettingsProperty = AppSettings.MASK_DATA.get(request);
			Double maskPercentage = null;
			if(appSettingsProperty.getStatus()) {
				maskPercentage = AppSettingsUtil.getMaskpercentageValue(appSettingsProperty.getValue(), request);
			}

			// Starts at 1, so row 0 of actualData is never written to the table.
			for (int counter = 1; counter < rows.size(); counter++) {
				String[] elements = rows.get(counter);
				builder.append("<tr>");
				if(elements.length >= 2) {
					// Removes opening and closing font tags from the second element before masking
					// it; the masked value fills the first cell and elements[0] the second.
					String replacedelement = elements[1].replaceAll("<[/]?font[^>]*>", "");
					String maskVal = TextUtil.getMaskData("",replacedelement,request,maskPercentage );
					builder.append("<td>").append(maskVal).append("</td>").append("<td>").append(elements[0]).append("</td>");
				}
				else 
					builder.append("<td>").append(elements[0]).append("</td>").append("<td>").append("</td>");
				builder.append("</tr>");
			}
			return builder.toString();
		}catch (Exception e) {
			s_logger.error("Failed to build actual Data: " + ExceptionUtil.getDetails(e));
			// Returns empty text rather than an error message, so the table just has no rows.
			return "";
		}
	}


	public String buildObjTree() {
		try{
			// A chain with an unreachable root shows only the disclaimer and its child chains'
			// trees, never its own referenceTree.
			if (referenceChain.isRootUnreachable) { // Unreachable (garbage) objects are the ones which don't have active reference from any GC roots. They are just 'free-floating' objects and not attached to anything.  Thus it's hard to determine exact object tree of them. Thus HeapHero uses special intelligence to figure out object tree. Thus 'Unreachable (garbage) objects' tree painted here is the best estimate and need not be accurate reflection. 
				return new StringBuilder().append(UNREACHABLE_DISCLAIMER).append("<br/>").append(buildUnreachableObjTreeHTML(referenceChain.childRefChains)).toString();
			}else if (referenceChain.isChildUnreachable) {
				return buildObjTreeHTML(referenceChain.referenceTree)  + "<br/>" + buildUnreachableObjTreeHTML(referenceChain.childRefChains);
			}
			return buildObjTreeHTML(referenceChain.referenceTree);
		}catch (Exception e) {
			s_logger.error("Failed to buildObjTree(): " + ExceptionUtil.getDetails(e));
			return HeapHTMLBuilders.ERR_GENERIC;
		}
	}

	/**
	 * Each child tree is preceded by a line break; an empty list gives an empty string.
	 */
	public static String buildUnreachableObjTreeHTML(List<ReferenceChain> refChains) {
		StringBuilder childBuilder = new StringBuilder();
		for (ReferenceChain refChain : refChains) {
			childBuilder.append("<br/>").append(buildObjTreeHTML(refChain.referenceTree));
		}
		return childBuilder.toString();
	}

	public static String buildObjTreeHTML(List<String> elements) {
		try{
			StringBuilder childBuilder = new StringBuilder();
			childBuilder.append("<div class=\"tree\">");
			// Walks the list from last to first, opening one nested list item per element, so the
			// last element is the outermost node. For ["A","B","C"] the output nests C around B
			// around A, and the second loop closes the same three levels.
			for (int counter = elements.size() - 1; counter >= 0; counter--) {
				childBuilder.append("<ul>");
				childBuilder.append("<li>");
				childBuilder.append("<span class=\"span-tree\"><i class='fa fa-lg fa-cog' style='color:#FB4D2A;'></i>");
				childBuilder.append(" " + elements.get(counter) + "</span>");
			}
			for (int counter = elements.size() - 1; counter >= 0; counter--) {
				childBuilder.append("</li>").append("</ul>");
			}
			childBuilder.append("</div>");
			return childBuilder.toString();
		}catch (Exception e) {
			s_logger.error("Failed to build Object Tree HTML: " + ExceptionUtil.getDetails(e));
			return HeapHTMLBuilders.ERR_GENERIC;
		}
	}

}
