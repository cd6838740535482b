/*
 * Builds the follow-up email for paid fastThread users, which is produced only for the DAY_1 step.
 * Unlike the free-user mail, it puts the report's problem text in the body directly instead of
 * mapping it to effects. The body points the user back to the report's recommendations and to the
 * shared resources block.
 */
package com.renvalor.framework.fm.genemail;

import com.renvalor.entity.Pair;
import com.renvalor.framework.entity.UserReportDetail;
import com.renvalor.framework.fm.entity.FMEmailSequence;
import com.renvalor.framework.fm.entity.FMType;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FTPaidUserGenEmail implements GenEmail {

	public static final Logger s_logger = LogManager.getLogger(FTPaidUserGenEmail.class);
	
	/**
	 * Returns null for a null report and for MIN_10 and DAY_3; a null step or any exception while
	 * building also ends in null, through the catch.
	 */
	@Override
	public Pair<String, String> content(UserReportDetail userReport, FMEmailSequence emailSequence, FMType fmType) {
		try {
			if (userReport == null) {
				return null;
			}
			String fileName = userReport.getFileName();

			switch (emailSequence) {
			case DAY_1:
				// The subject holds the full file name, not the trimmed name used in the free-user
				// subjects.
				String subject = "Tips to Fix Issues in Your Thread Dump " + fileName;

				String body = generateDay1EmailBody(userReport);
				return new Pair<String, String>(subject, body);
			}
			
			return null;
		} catch (Exception e) {
			s_logger.error("Failed in generateFollowUpContent(): " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * The body shows the problem list, after addAndToLastToken, in bold, then a numbered list that
	 * reuses fileText as the report name and whose second item is GenEmailUtil's fastThread
	 * resources block.
	 */
	private static String generateDay1EmailBody(UserReportDetail userReport) {
		final int userId = userReport.getUserId();
	    String userName = GenEmailUtil.extractUsername(userReport.getName(), userReport.getEmail());
		String fileText = GenEmailUtil.buildFileNameText(userReport.getFileName(), userReport.getFilePath(), App.FAST_THREAD);

		String unsubscribeUrl = GenEmailUtil.unscribeURL(App.FAST_THREAD, userId);

		String sideEffects = userReport.getProblems();
		String sideEffectsText = GenEmailUtil.addAndToLastToken(sideEffects);

		return new StringBuilder()

				.append("Hello " + userName + ",<br/><br/>")
				.append("In the " + fileText + " you uploaded yesterday, our fastThread  Machine Learning algorithms detected <b>"
						+ sideEffectsText + "</b>. Were you able to resolve them? ")
				.append("To help you further, here are some resources:<br/><br/>")
				.append("1. <b>Review the Recommendations:</b> ")
				.append("If you haven't implemented the recommendations yet, review the analysis of <b>").append(fileText).append("</b> report</a> and apply the suggested optimizations to improve your application's performance.<br/><br/>")
				.append("2. ")
				.append(GenEmailUtil.resourcesContent(App.FAST_THREAD)).append("<br/><br/>")
                .append("If you have any questions or need further assistance, feel free to reach out.<br/><br/>")
                .append("Best Regards,<br/>")
                .append("Sam Rivera | FastThread Architect<br/><br/>")
				.append(GenEmailUtil.unsubscribe(unsubscribeUrl)).toString();
	}

}
