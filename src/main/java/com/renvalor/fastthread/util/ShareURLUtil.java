/*
 * Packs several report file paths into one string and back, and assembles full share links for
 * thread and heap reports from the request's own address. convertTo1LineFilePath and split undo
 * each other only while no path contains ";;". The metadata-based heap link carries the report
 * location encrypted and then Base64-encoded.
 */
package com.renvalor.fastthread.util;

import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.util.AESUtil;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StringUtil;
import com.renvalor.util.URLBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the links under which reports are shared. The files behind a multi-file report travel
 * in one parameter: their paths joined by DELIMITER.
 */
public class ShareURLUtil {

	public static final String DELIMITER = ";;";

	/**
	 * scheme://host[:port]/context of this application, as the request reached it.
	 */
	public static String urlPrefix(HttpServletRequest request) {
		return URLBuilder.urlPrefix(request);
	}

	/**
	 * Example: ["a/x.txt", "b/y.txt"] gives "a/x.txt;;b/y.txt"; an empty list gives an empty
	 * string and null stays null.
	 */
	public static String convertTo1LineFilePath(List<String> filePaths) {
		if (filePaths == null) {
			return null;
		}
		return String.join(DELIMITER, filePaths);
	}

	public static List<String> convertToS3FilePaths(String oneLineFilePath) {
		return split(oneLineFilePath);
	}

	public static List<String> convertToLocalFilePaths(String oneLineFilePath) {
		return split(oneLineFilePath);
	}

	/**
	 * Input that StringUtil.isValid rejects gives an empty, mutable list. Otherwise ";;", which
	 * holds no regex metacharacters, splits it, and String.split drops trailing empty pieces, so
	 * "a;;" gives ["a"].
	 */
	private static List<String> split(String oneLineFilePath) {
		if (!StringUtil.isValid(oneLineFilePath)) {
			return new ArrayList<>();
		}
		return new ArrayList<>(Arrays.asList(oneLineFilePath.split(DELIMITER)));
	}

	/**
	 * The heap report link for an already encoded path parameter p.
	 */
	public static String generateHeapHeroShareURL(HttpServletRequest request, String p) {
		return urlPrefix(request) + AppOffering.HEAP_REPORT_PAGE + "?p=" + p;
	}

	/**
	 * The heap report link for a heap dump's report folder (in the storage when one is configured,
	 * on local disk otherwise), encrypted as the report's data servlet (HDGetReportDataServlet)
	 * reads it; shareURLPrefix replaces the request's prefix when given.
	 */
	public static String generateHeapHeroShareURL(HttpServletRequest request, String shareURLPrefix, HDMetaData metaData) {
		// The path put into the link follows the storage switch: the S3 root when storage is
		// configured, the local root otherwise.
		String path = StorageConfigurations.isStorageConfigured() ? metaData.getS3StorageRootPath() : metaData.getLocalStorageRootPath();
		// A valid shareURLPrefix wins, so the link can point at an address other than the one this
		// request came in on.
		String prefix = StringUtil.isValid(shareURLPrefix) ? shareURLPrefix : urlPrefix(request);
		return prefix + AppOffering.HEAP_REPORT_PAGE + "?p=" + CodecUtil.base64Encode(AESUtil.encrypt(path, "AES_KEY_PLACEHOLDER"));
	}
}
