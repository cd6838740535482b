/*
 * Maps a failed heap dump analysis, given as an ErrorHandler value, to an ordered list of
 * troubleshooting hints, and can wrap those hints with the error message into an HTML fragment.
 * The enum constants hold the hint text. getRecommendation picks which constants apply from the
 * error kind plus the file name, content encoding and web flag in HDMetaData. Every hint passes
 * through getRcommendation, which strips the HTML unless the metadata marks a web request.
 * buildRecommendations forces that web flag on before asking for the list, so its output keeps the
 * markup.
 */
package com.renvalor.heaphero.entity;

import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum ErrorRecommendation {

	/**
	 * Each constant's text is HTML, so non-web callers get a plain-text version through
	 * getRcommendation.
	 */
	INVALID_HEAPDUMP_FILE("<strong>Invalid Heap Dump File:</strong> Please ensure that the file you are attempting to analyze is a valid heap dump file. It's common for engineers to accidentally upload thread dump or core dump files instead of heap dump files. Additionally, please check that the heap dump file is not corrupted or incomplete, which can happen during creation or transfer between devices. To generate a heap dump file, please refer to the options provided <a class=\"font-color-primary font-bold font-underline\" href=\"https://blog.heaphero.io/2017/10/13/how-to-capture-java-heap-dumps-7-options/\" target=\"_blank\">here</a>."),
	ANDROID_HEAPDUMP_FILE("<strong>Android Heap Dump File:</strong> If you have captured a heap dump from the Android app then try converting it to standard HPROF format. You can use <strong>hprof-conv</strong> tool that is located in <strong>AndroidSDK/tools/hprof-conv</strong>. The <strong>hprof-conv</strong> might be located under <strong>AndroidSDK/platform-tools/</strong> in some bundles."),
	UNSUPPORTED_JVM("<strong>Unsupported JVM version:</strong> It is possible that the tool doesn't support the profiling agent that is used to generate heap dump. To generate a heap dump file, please refer to the options provided <a class=\"font-color-primary font-bold font-underline\" href=\"https://blog.heaphero.io/2017/10/13/how-to-capture-java-heap-dumps-7-options/\" target=\"_blank\">here</a>."),
	HEAPDUMP_FILE_EXTENSION("<strong>Heap dump File Extension:</strong> Check the file extension of the heap dump file you are trying to analyze. If it's standard HPROF format, it should have the extension <strong>.hprof</strong>. If it does not, you may need to rename the file with the correct extension. Here are some extensions that we support: .hprof, .bin, .out"),
	INVALID_IBM_HEAPDUMP_FILE("<strong>Invalid IBM Heap Dump File:</strong> If you have captured a heap dump file from IBM JVMs then make sure the file has the extension <strong>.phd</strong>. If it does not, you may need to rename the file with the <strong>.phd</strong> extension."),
	UNSUPPORTED_DOUBLE_COMPRESSION("<strong>Unsupported or Double Compression:</strong> If you are uploading compressed heap dump files such as .zip, .gz, .tar etc..., please ensure that the file is not compressed with nested folders. Additionally, make sure that the heap dump file has not been compressed more than once, as we don't support multi-compression formats."),
	/**
	 * This hint is offered only in the ERROR_OPENING_HEAPDUMP branch, and only when
	 * AppOffering.isEnterprise() is true.
	 */
	INCREASE_MEMORY("<strong>Increase Memory:</strong> If you are using our Enterprise Edition, make sure sufficient memory is allocated to the tool. Try changing the value of the -Xmx argument in launch-yc-server.sh to a minimum of 2x your heap dump file size. For example, if your heap dump file size is 10 GB then you will need to configure minimum -Xmx20g.");

	private static final Logger s_logger = LogManager.getLogger(ErrorRecommendation.class);

	/**
	 * Set once by the constructor with no setter here, so each constant's text is fixed for the
	 * life of the enum.
	 */
	private String recommendation;

	ErrorRecommendation(String rec) {
		this.recommendation = rec;
	}

	public String getRecommendation() {
		return this.recommendation;
	}

	/**
	 * A null metadata keeps the HTML, because only a non-null metadata whose isWebRequest() is
	 * false triggers TextUtil.removeHTML.
	 */
	private static String getRcommendation(String rec, HDMetaData metadata) {
		if (metadata != null && !metadata.isWebRequest()) {
			return TextUtil.removeHTML(rec);
		} else {
			return rec;
		}
	}

	/**
	 * Builds a new list on each call in the order the hints are added; error kinds with no case
	 * fall to the default branch and get an empty list. A null errorHandler makes the switch throw
	 * a NullPointerException.
	 */
	public static List<String> getRecommendation(ErrorHandler errorHandler, HDMetaData metadata) {

		List<String> recommendations = new ArrayList<>();

		switch (errorHandler) {
			case UNKNOWN_HPROF_VERSION:
			case INVALID_HPROF_HEADER:
			case UNABLE_TO_READ:
			case INVALID_HEAP_DUMP:

				recommendations.add(getRcommendation(INVALID_HEAPDUMP_FILE.getRecommendation(), metadata));
				recommendations.add(getRcommendation(ANDROID_HEAPDUMP_FILE.getRecommendation(), metadata));
				recommendations.add(getRcommendation(UNSUPPORTED_JVM.getRecommendation(), metadata));
				break;
			
			case NOT_HPROF_VERSION:
			case NOT_HPROF_VERSION_CHANGED_EXTN_PHD:
			case HEAPDUMP_NOT_FOUND:

				recommendations.add(getRcommendation(INVALID_HEAPDUMP_FILE.getRecommendation(), metadata));
				
				// With null metadata the name is null, so both extension checks below fail and
				// both the file-extension hint and the .phd hint are added.
				String fileName = (metadata != null) ? metadata.getHDFileName() : null;
				// The suffix test is case-sensitive, so "dump.HPROF" still gets the extension
				// hint, while "dump.hprof" does not, assuming StringUtil.isValid accepts it.
				if (!isHPROFFile(fileName)) {
					recommendations.add(getRcommendation(ErrorRecommendation.HEAPDUMP_FILE_EXTENSION.getRecommendation(), metadata));
				}

				if (!isPHDFile(fileName)) {
					recommendations.add(getRcommendation(ErrorRecommendation.INVALID_IBM_HEAPDUMP_FILE.getRecommendation(), metadata));
				}

				// Any non-null content encoding counts as compressed input; the value itself is
				// not inspected.
				if (metadata != null && metadata.getContentEncoding() != null) {
					recommendations.add(getRcommendation(UNSUPPORTED_DOUBLE_COMPRESSION.getRecommendation(), metadata));
				}
				
				break;

			case ERROR_PARSING_JAVACORE:
			case NOT_JAVACORE:
				
				recommendations.add(getRcommendation(INVALID_HEAPDUMP_FILE.getRecommendation(), metadata));
				recommendations.add(getRcommendation(ANDROID_HEAPDUMP_FILE.getRecommendation(), metadata));
				break;

			case ERROR_OPENING_HEAPDUMP:

				// Example: enterprise offering, name "dump.hprof", encoding set, giving
				// INVALID_HEAPDUMP_FILE, INCREASE_MEMORY, UNSUPPORTED_DOUBLE_COMPRESSION, then
				// INVALID_IBM_HEAPDUMP_FILE, four hints with no file-extension hint.
				recommendations.add(getRcommendation(INVALID_HEAPDUMP_FILE.getRecommendation(), metadata));

				if (AppOffering.isEnterprise()) {
					recommendations.add(getRcommendation(INCREASE_MEMORY.getRecommendation(), metadata));
				}

				if (metadata != null && metadata.getContentEncoding() != null) {
					recommendations.add(getRcommendation(UNSUPPORTED_DOUBLE_COMPRESSION.getRecommendation(), metadata));
				}

				String fName = (metadata != null) ? metadata.getHDFileName() : null;
				if (!isHPROFFile(fName)) {
					recommendations.add(getRcommendation(HEAPDUMP_FILE_EXTENSION.getRecommendation(), metadata));
				}

				if (!isPHDFile(fName)) {
					recommendations.add(getRcommendation(INVALID_IBM_HEAPDUMP_FILE.getRecommendation(), metadata));
				}
				break;

			case ERROR_PARSING_ANDROID_DUMP:

				recommendations.add(getRcommendation(ANDROID_HEAPDUMP_FILE.getRecommendation(), metadata));
				recommendations.add(getRcommendation(INVALID_HEAPDUMP_FILE.getRecommendation(), metadata));

				if (metadata != null && metadata.getContentEncoding() != null) {
					recommendations.add(getRcommendation(UNSUPPORTED_DOUBLE_COMPRESSION.getRecommendation(), metadata));
				}
				break;

			case ERROR_PARSING_IBM_DUMP:
			case ERROR_PARSING_PHD_DUMP:
			case BAD_HEADER:
			case BAD_HEADER_NEW:

				// In this branch the .phd rename hint comes before the generic invalid-file hint,
				// so the first hint shown is the one specific to this format.
				String name = (metadata != null) ? metadata.getHDFileName() : null;
				if (!isPHDFile(name)) {
					recommendations.add(getRcommendation(INVALID_IBM_HEAPDUMP_FILE.getRecommendation(), metadata));
				}

				recommendations.add(getRcommendation(INVALID_HEAPDUMP_FILE.getRecommendation(), metadata));

				if (metadata != null && metadata.getContentEncoding() != null) {
					recommendations.add(getRcommendation(UNSUPPORTED_DOUBLE_COMPRESSION.getRecommendation(), metadata));
				}
				break;

			default:
				break;
		}
		return recommendations;
	}

	/**
	 * Returns null instead of throwing when anything fails. A null metadata, for example, throws
	 * at setWebRequest, and that exception is logged and swallowed here.
	 */
	public static String buildRecommendations(HDMetaData metadata, ErrorHandler error) {
		try {

			// This must run before getRecommendation so the hints keep their HTML. It also changes
			// the caller's metadata object, and the flag stays true after this returns.
			metadata.setWebRequest(true);
			List<String> recommendations = ErrorRecommendation.getRecommendation(error, metadata);
			StringBuilder sb = new StringBuilder();
			sb.append("<p class=\"desc\">").append(error.getMessage()).append("</p>")
					.append("<ul class=\"list-group list-group-flush numbered-list desc\">");

			// Each hint becomes one list item, so an empty list still yields the message paragraph
			// followed by an empty ul element.
			for (String r : recommendations) {
				sb.append("<li class=\"numbered-item\">").append(r).append("</li>");
			}
			sb.append("</ul>");
			return sb.toString();

		} catch (Exception e) {
			s_logger.error("Failed to build HTML content for message and recommendations - " + ExceptionUtil.getDetails(e));
			return null;
		}

	}

	/**
	 * A null name or one that StringUtil.isValid rejects counts as not matching, which makes
	 * callers add the hint.
	 */
	private static boolean isHPROFFile(String fileName) {
		if (StringUtil.isValid(fileName) && fileName.endsWith(".hprof")) {
			return true;
		}
		return false;
	}

	private static boolean isPHDFile(String fileName) {
		if (StringUtil.isValid(fileName) && fileName.endsWith(".phd")) {
			return true;
		}
		return false;
	}
}
