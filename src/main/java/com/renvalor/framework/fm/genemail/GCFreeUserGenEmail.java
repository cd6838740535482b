/*
 * Builds the three follow-up emails for free GCeasy users about an uploaded GC log. content
 * reduces the report's comma-separated problem list to one primary problem, the known problem type
 * with the smallest priority above -1, and places that single text in the subject and in the body
 * for the given step. The first-step body also appends the fixed consequence sentence that
 * FMConsequence holds for that problem. Exceptions, including the one from a null problem list,
 * are logged and turn into a null result.
 */
package com.renvalor.framework.fm.genemail;

import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.entity.Pair;
import com.renvalor.framework.entity.UserReportDetail;
import com.renvalor.framework.fm.entity.FMConsequence;
import com.renvalor.framework.fm.entity.FMEmailSequence;
import com.renvalor.framework.fm.entity.FMType;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCFreeUserGenEmail implements GenEmail {

	public static final Logger s_logger = LogManager.getLogger(GCFreeUserGenEmail.class);

	/**
	 * Returns null for a null report; a null step or a null problem list throws inside the try and
	 * is logged, which also gives null.
	 */
	@Override
	public Pair<String, String> content(UserReportDetail userReport, FMEmailSequence emailSequence, FMType fmType) {
		try {
			if (userReport == null) {
				return null;
			}

			String fileName = userReport.getFileName();
			String subject = "";
			String body = "";

			// When no problem qualifies this is an empty string, and it is inserted as-is into the
			// subject and body.
			String primaryProblem = findPrimaryProblem(userReport.getProblems());

			// Generate subject and body based on the email sequence
			switch (emailSequence) {
			case MIN_10:
				// Only the MIN_10 subject trims the file name; the DAY_1 and DAY_3 subjects use it
				// unchanged.
				subject = generateMin10Subject(userReport.getFileName(), primaryProblem);
				body = generateImmediateEmailBody(userReport, primaryProblem);
				break;

			case DAY_1:
				subject = "Were you able to resolve " + primaryProblem + " in " + fileName + "?";
				body = generateDay1EmailBody(userReport, primaryProblem);
				break;

			case DAY_3:
				subject = "Need help to resolve " + primaryProblem + " in " + fileName + "?";
				body = generateDay3EmailBody(userReport, primaryProblem);
				break;
			}

			return new Pair<String, String>(subject, body);
		} catch (Exception e) {
			s_logger.error("Failed in generateFollowUpContent(): " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * The subject has the shape 'Your GC Log <trimmed name> shows <problem>'.
	 */
	private static String generateMin10Subject(String fileName, String primaryProblem) {
		String subject = "Your GC Log " + GenEmailUtil.trimmedSubjectFileName(fileName) + " shows " + primaryProblem;
		return subject;
	}
	
	/**
	 * First mail: lists the primary problem as a bullet, then a fixed 'and a few other issues'
	 * bullet whatever the real count, then the problem's consequence sentence and the upgrade
	 * link.
	 */
	private static String generateImmediateEmailBody(UserReportDetail userReport,
			String problem) {

		String email = userReport.getEmail();
		int userId = userReport.getUserId();
		String userName = GenEmailUtil.extractUsername(userReport.getName(), email);

		// This is empty when the problem text matches no FMConsequence label, for example when the
		// primary problem is empty, and then only a space comes before the upgrade sentence.
		String consequence = FMConsequence.getConsequenceByProblem(problem);
		String unsubscribeUrl = GenEmailUtil.unscribeURL(App.GC_EASY, userId);
		// buildFileNameText receives App.GC_EASY, unlike the fastThread builders, so the file text
		// is formed for this product.
		String fileText = GenEmailUtil.buildFileNameText(userReport.getFileName(), userReport.getFilePath(), App.GC_EASY);
		StringBuilder body = new StringBuilder();

		// Greeting and details of detected issue
		body.append("Hello ").append(userName).append(",<br/><br/>")
				.append("Based on the GC log file you uploaded ").append(fileText)
				.append(", GCeasy's Machine Learning algorithms detected:").append("<br/><br/>");

		// Mention the top issue and others detected
		body.append(" \u2022 ").append(problem).append("<br/>")
				.append(" \u2022 and a few other issues").append("<br/><br/>");

		// Describe the consequences
		body.append(consequence).append(" ");

		// Add a link for detailed recommendations
		body.append("For detailed recommendations on how to fix this issue, ")
				.append("you can consider <a target='_blank' href=")
				.append("https://gcanalyzer.example/pricing.jsp?up=upgrade>")
				.append("upgrading your account</a>.")
				.append("To learn more about the benefits of upgrading, <a target='_blank' href='https://youtu.be/CAlif1ngMRA'>watch this video</a>.<br/><br/>");

		// Closing statement
		body.append("Feel free to reach out if you'd like to ask any questions or need assistance!")
				.append("<br/><br/>")
				.append("Best regards,<br/>")
				.append("Sam Rivera | GCeasy Architect")
				.append("<br/><br/>")
				.append(GenEmailUtil.unsubscribe(unsubscribeUrl));

		return body.toString();
	}

	/**
	 * Day-one mail: names the primary problem in plain text, then offers the premium plan and a
	 * training course, and ends with the GCeasy unsubscribe link.
	 */
	private static String generateDay1EmailBody(UserReportDetail userReport, String problem) {

		String email = userReport.getEmail();
		int userId = userReport.getUserId();
		String userName = GenEmailUtil.extractUsername(userReport.getName(), email);

		String unsubscribeUrl = GenEmailUtil.unscribeURL(App.GC_EASY, userId);
		String fileText = GenEmailUtil.buildFileNameText(userReport.getFileName(), userReport.getFilePath(), App.GC_EASY);

		return "Hello " + userName + ",<br/><br/>" +
				"In the GC log file " + fileText + " you uploaded yesterday, " +
				"GCeasy ML algorithms detected " + problem + ". Were you able to resolve these issues? " +
				"To help you further, here are some resources:<br/><br/>" +
				"1. <b>See Detected Problems & Solutions:</b> Upgrade to our <a target='_blank' href='https://gcanalyzer.example/pricing.jsp?up=upgrade'>PREMIUM Subscription</a> to view the exact issues our ML algorithms found and the tailored solutions to fix them.<br/><br/>"
				+
				"2. <b>Enhance Your JVM Knowledge:</b> Purchase our <a target='_blank' href='https://perfacademy.example/java-performance-training'>JVM Performance Masterclass</a> (delivered by our founder) to sharpen your JVM troubleshooting skills and improve application stability.<br/><br/>"
				+
				"If you have any questions or need further assistance, feel free to reach out.<br/><br/>" +
				"Best Regards,<br/>" +
				"Sam Rivera | GCeasy Architect<br/><br/>" +
				GenEmailUtil.unsubscribe(unsubscribeUrl);
	}

	/**
	 * Day-three mail: mentions the primary problem in bold, offers an upgrade and inserts
	 * GenEmailUtil's GCeasy resources block.
	 */
	private static String generateDay3EmailBody(UserReportDetail userReport, String problem) {

		String email = userReport.getEmail();
		int userId = userReport.getUserId();
		String userName = GenEmailUtil.extractUsername(userReport.getName(), email);

		String unsubscribeUrl = GenEmailUtil.unscribeURL(App.GC_EASY, userId);
		String fileText = GenEmailUtil.buildFileNameText(userReport.getFileName(), userReport.getFilePath(), App.GC_EASY);
		String resourcesSection = GenEmailUtil.resourcesContent(App.GC_EASY);

		// Construct the email body
		return "Hello " + userName + ",<br/><br/>" +
				"We hope you've made progress in resolving the <b>" + problem + "</b> detected in the GC Log file "
				+ fileText + ". " +
				"If you're looking for more insights, consider <a target='_blank' href='https://gcanalyzer.example/pricing.jsp?up=upgrade'>upgrading your plan</a>.<br/><br/>"
				+
				resourcesSection + "<br/><br/>" +
				"Thank you for choosing GCeasy. Your success is important to us, and we're here to provide the resources you need.<br/><br/>"
				+
				"Best Regards,<br/>" +
				"Sam Rivera | GCeasy Architect<br/><br/>" +
				GenEmailUtil.unsubscribe(unsubscribeUrl);
	}

	/**
	 * Finds the primary problem based on priority from a comma-separated string of
	 * problem display texts.
	 * 
	 * @param problems A comma-separated string of GCProblemType display texts
	 * @return The display text of the primary problem, or an empty string if none
	 *         is found
	 */
	public static String findPrimaryProblem(String problems) {
		// problems must not be null, because split is called on it without a check. For example,
		// 'A, B, C' where A has priority 3, B has priority 1 and C is unknown to GCProblemType
		// gives B's display text, while C is only logged and skipped.
		s_logger.info("findPrimaryProblem invoked!");

		// Split string by comma
		List<String> problemList = Arrays.asList(problems.split(","));

		GCProblemType primaryProblem = null;

		for (String problem : problemList) {
			problem = problem.trim(); // Remove leading and trailing whitespace

			// Tokens are trimmed first so that comma-and-space lists still match; a null from
			// fromDisplayText is only logged, and that token is skipped.
			GCProblemType problemType = GCProblemType.fromDisplayText(problem);
			if (problemType == null) {
				s_logger.info("Unknown problem type: " + problem);
			} else {
				s_logger.info(
						"Found problem type: " + problemType.getDisplayText() + " with priority: " + problemType.getPriority());
			}

			// A priority of -1 or lower keeps a type out of the selection; among the rest the
			// smallest priority wins, and the strict less-than keeps the first of two equal
			// priorities.
			if (problemType != null && problemType.getPriority() > -1) {
				if (primaryProblem == null || problemType.getPriority() < primaryProblem.getPriority()) {
					primaryProblem = problemType;
				}
			}
		}

		if (primaryProblem == null) {
			s_logger.info("No primary problem found");
		} else {
			s_logger.info("Primary problem found: " + primaryProblem.getDisplayText());
		}

		// An empty string, not null, is returned when nothing qualifies, including when every
		// token is unknown.
		return (primaryProblem != null) ? primaryProblem.getDisplayText() : "";
	}

}
