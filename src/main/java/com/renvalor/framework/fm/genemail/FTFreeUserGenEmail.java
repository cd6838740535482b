/*
 * Builds the subject and HTML body of the three follow-up emails sent to free fastThread users
 * about an uploaded thread dump. content turns the report's comma-separated problem text into a
 * set of effects by substring-matching each token against the reasons attached to Pattern
 * constants, prints that set with ProblemPrinter, and then picks the subject wording and one of
 * three body builders by email step. Every body builder reads the same report fields, names the
 * user through GenEmailUtil and ends with an unsubscribe link built from the user id. A thrown
 * exception is logged and yields null instead of a pair.
 */
package com.renvalor.framework.fm.genemail;

import com.renvalor.entity.Pair;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.entity.UserReportDetail;
import com.renvalor.framework.fm.entity.FMEmailSequence;
import com.renvalor.framework.fm.entity.FMType;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.m3.M3ActionReasons;

import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FTFreeUserGenEmail implements GenEmail {

	public static final Logger s_logger = LogManager.getLogger(FTFreeUserGenEmail.class);

	/**
	 * Returns a (subject, body) pair, or null for a null report; a null step makes the switch
	 * throw, and the catch logs that before returning null.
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

			String sideEffects = userReport.getProblems();
			// Effects are derived from the text after addAndToLastToken, not from the raw problem
			// list.
			String sideEffectsText = GenEmailUtil.addAndToLastToken(sideEffects);

			Set<Pattern.Effect> effects = getEffectsFromPatterns(sideEffectsText);

			// Only the effects reach the subject and body, never the raw problem names, so a
			// problem whose token matches no Pattern reason is left out of the mail.
			String formattedSideEffects = ProblemPrinter.toString(effects);
			// The subject uses the trimmed file name, while each body builds its own file text
			// from the name and path.
			String subjectFileName = GenEmailUtil.trimmedSubjectFileName(fileName);

			// Subject and body based on email sequence
			switch (emailSequence) {
			case MIN_10:
				subject = "Your thread dump " + subjectFileName + " shows " + formattedSideEffects;
				body = generateFastThreadMin10EmailBody(userReport, formattedSideEffects);
				break;

			case DAY_1:
				subject = "Were you able to resolve " + formattedSideEffects + " in " + subjectFileName + "?";
				body = generateFastThreadDay1EmailBody(userReport, formattedSideEffects);
				break;

			case DAY_3:
				subject = "Need help with " + formattedSideEffects + " in " + subjectFileName + "?";
				body = generateFastThreadDay3EmailBody(userReport, formattedSideEffects);
				break;
			}

			// The three cases cover every constant, so subject and body are always set here; the
			// empty-string defaults would only show if a step were added to the enum without a
			// case.
			return new Pair<String, String>(subject, body);
		} catch (Exception e) {
			s_logger.error("Failed in generateFastThreadEmailContent(): " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Lowercases the whole text, splits it on commas, trims each token and adds the effect of
	 * every Pattern whose reason, lowercased, occurs inside the token; one token can match several
	 * patterns, and patterns with a null reason are skipped.
	 */
	private Set<Pattern.Effect> getEffectsFromPatterns(String sideEffectsText) {
		// The TreeSet drops repeated effects and keeps them in natural order, so two tokens that
		// map to the same effect yield it once.
		Set<Pattern.Effect> effects = new TreeSet<>();
		
		// Return an empty set if the input is null or empty
		if (sideEffectsText == null || sideEffectsText.isEmpty()) {
			return effects;
		}


		// Split sideEffectsText into individual tokens using comma as the delimiter
		String[] effectTokens = sideEffectsText.toLowerCase().split(",");

		// Loop through each token and check if it matches any reason in the Pattern enum
		for (String token : effectTokens) {
			token = token.trim(); // Remove leading/trailing whitespace

			// Search for any match in the Pattern enum
			for (Pattern pattern : Pattern.values()) {
				// The test is substring containment, not equality, so a token like 'x and y'
				// matches a reason 'y' as well as a reason 'x'.
				M3ActionReasons reason = pattern.getM3ActionReason();

				// Check if the reason is not null and if the token contains the reason
				if (reason != null && token.contains(reason.getReason().toLowerCase())) {
					effects.add(pattern.getEffect());
				}
			}
		}

		return effects;
	}

	/**
	 * First mail: greets the user, names the file, states the issue count together with the effect
	 * text, and links to the pricing page with an upgrade offer.
	 */
	private static String generateFastThreadMin10EmailBody(UserReportDetail userReport, String sideEffectsText) {
	    // Constants
	    final int userId = userReport.getUserId();
	    final int issueCount = userReport.getIssueCount();
	    
	    // Email-related variables
	    String userName = GenEmailUtil.extractUsername(userReport.getName(), userReport.getEmail());
	    String fileText = GenEmailUtil.buildFileNameText(userReport.getFileName(), userReport.getFilePath(), App.FAST_THREAD);
	    // Every body ends with GenEmailUtil.unsubscribe applied to this per-user URL.
	    String unsubscribeUrl = GenEmailUtil.unscribeURL(App.FAST_THREAD, userId);
	    
	    // Start building the email body
	    StringBuilder body = new StringBuilder();
	    body.append("Hello ").append(userName).append(",<br/><br/>")
	        .append("Based on the thread dump you uploaded ").append(fileText)
	        .append(", fastThread's Machine Learning algorithms detected ");

	    // Handle singular or plural issues dynamically
	    if (issueCount > 1) {
	        // An issueCount of 3 gives '<b>3 issues</b> ... including <b>effects</b>'; any count
	        // of 1 or less, 0 included, falls to the 'one issue' wording.
	        body.append("<b>").append(issueCount).append(" issues</b> in your application, including <b>")
	            .append(sideEffectsText).append("</b>.<br/><br/>");
	    } else {
	        body.append("one issue in your application: <b>").append(sideEffectsText).append("</b>.<br/><br/>");
	    }

	    // Upgrade offer, sign-off and unsubscribe link
	    body.append("To understand the root cause and access our expert recommendations for resolving these issues, ")
	        .append("you can consider <a target='_blank' href=")
	        .append("https://threadanalyzer.example/ft-pricing.jsp?up=upgrade")
	        .append(">upgrading your account</a>.")
	        .append(" To learn more about the benefits of upgrading, <a target='_blank' href='https://www.youtube.com/watch?v=pI_OzI7yDFA'>watch this video</a>.<br/><br/>")
	        .append("If you have any questions or need further assistance, feel free to reach out.<br/><br/>")
	        .append("Best regards,<br/><br/>")
	        .append("Sam Rivera | fastThread Architect<br/>")
	        .append(GenEmailUtil.unsubscribe(unsubscribeUrl));

	    return body.toString();
	}

	
	/**
	 * Day-one mail: always prints the raw issue count followed by 'problem(s)', so it needs no
	 * singular or plural branch, and offers the premium plan and a training course.
	 */
	private static String generateFastThreadDay1EmailBody(UserReportDetail userReport, String sideEffectsText) {
	    // Constants
	    final int userId = userReport.getUserId();
	    
	    // Email-related variables
	    int issueCount = userReport.getIssueCount();
	    String userName = GenEmailUtil.extractUsername(userReport.getName(), userReport.getEmail());
		String fileText = GenEmailUtil.buildFileNameText(userReport.getFileName(), userReport.getFilePath(), App.FAST_THREAD);

	    String unsubscribeUrl = GenEmailUtil.unscribeURL(App.FAST_THREAD, userId);

	    return "Hello " + userName + ",<br/><br/>" +
	           "In the " + fileText + " you uploaded yesterday, our fastThread Machine Learning algorithms detected " + issueCount + " problem(s) " +
	           "which can cause <b>" + sideEffectsText + "</b>. Were you able to resolve them? " +
	           "To help you further, here are some resources:<br/><br/>" +
	           "1. <b>See Detected Problems & Solutions:</b> Upgrade to our <a target='_blank' href='https://threadanalyzer.example/ft-pricing.jsp?up=upgrade'>PREMIUM Subscription</a> to view the exact issues our ML algorithms found and the tailored solutions to fix them.<br/><br/>" +
	           "2. <b>Enhance Your JVM Knowledge:</b> Purchase our <a target='_blank' href='https://perfacademy.example/java-performance-training'>JVM Performance Masterclass</a> (delivered by our founder) to sharpen your JVM troubleshooting skills and improve application stability.<br/><br/>" +
	           "If you have any questions or need further assistance, feel free to reach out.<br/><br/>" +
	           "Best Regards,<br/>" +
	           "Sam Rivera | fastThread Architect<br/><br/>" +
	           GenEmailUtil.unsubscribe(unsubscribeUrl);
	}
	
	/**
	 * Day-three mail: reminds the user of the effects found in the file, offers an upgrade and
	 * inserts GenEmailUtil's fastThread resources block.
	 */
	private static String generateFastThreadDay3EmailBody(UserReportDetail userReport, String sideEffectsText) {
	    // Email-related variables
	    String userName = GenEmailUtil.extractUsername(userReport.getName(), userReport.getEmail());
		String fileText = GenEmailUtil.buildFileNameText(userReport.getFileName(), userReport.getFilePath(), App.FAST_THREAD);

	    int userId = userReport.getUserId();
	    String unsubscribeUrl = GenEmailUtil.unscribeURL(App.FAST_THREAD, userId);
	    String resourcesSection = GenEmailUtil.resourcesContent(App.FAST_THREAD);

	    // Construct the email body
	    return "Hello " + userName + ",<br/><br/>" +
	           "We hope you've made progress in resolving the <b>" + sideEffectsText + "</b> identified in the thread dump " + fileText + ". " +
	           "If you're looking for more insights, consider <a target='_blank' href='https://threadanalyzer.example/ft-pricing.jsp?up=upgrade'>upgrading your plan</a>.<br/><br/>" +
	           resourcesSection + "<br/><br/>" +
	           "Thank you for choosing fastThread. Your success is important to us, and we're here to provide the resources you need.<br/><br/>" +
	           "Best Regards,<br/>" +
	           "Sam Rivera | fastThread Architect<br/><br/>" +
	           GenEmailUtil.unsubscribe(unsubscribeUrl);
	}


}
