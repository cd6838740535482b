/*
 * Answers a hosts query by reading a JSON payload under "hosts" that holds a startDate and an
 * endDate, and by checking that both are ISO local dates. It asks StoreMan for the storage folders
 * of the org's default OU within that range and gathers every line of each attendance registry
 * file found there. The distinct lines go back as a JSON string: {"hostsResult":{"hosts":[...]}}
 * when any were read, otherwise {"hostsResult":"No Hosts Found!"}.
 */
package com.renvalor.ycrash.api;

import com.renvalor.entity.Org;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.api.PayloadReaderOne;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.storage.StoreMan;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class YCHostsAPIServlet extends BaseAPIServlet {
	private static final String HOSTS = "hosts";
	private static final String HOSTS_RESULT = "hostsResult";
	private static final String ERROR_MESSAGE = "No Hosts Found!";

	protected Object analyze(String filePath, String fileName, List<String> dumpLines, HttpServletRequest request,
			AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits)
			throws Exception {
		Org org = CloudUtil.getOrg(request);
		StoreMan storeMan = StoreMan.getInstance(request);

		// The payload comes from YCSearchAPIServlet.getJSONPayload, which joins all dump lines
		// into one object. If the "hosts" key or either date key is absent, org.json throws here,
		// before validation runs.
		JSONObject payload = (JSONObject) YCSearchAPIServlet.getJSONPayload(dumpLines).get(HOSTS);
		String startDate = payload.getString("startDate");
		String endDate = payload.getString("endDate");
		// Validation runs before any storage access, so a bad date ends the request with its own
		// message.
		validateInputs(startDate, endDate);

		List<String> filePaths = storeMan.getFilePaths(
				storeMan.rootDir() + storeMan.getStorageHandler().separator() + storeMan.defaultOU(org), startDate,
				endDate);
		List<String> attendanceFiles = new ArrayList<>();
		for (String storagePath : filePaths) {
			// Folders in the range that do not exist are skipped rather than treated as errors.
			if (!storeMan.getStorageHandler().doesFolderExist(storagePath))
				continue;
			attendanceFiles.addAll(storeMan.filterFilesByPrefix(storagePath, "-attendance-registry.txt"));
		}
		// The HashSet drops host lines repeated across registry files, and its iteration order
		// fixes the order of the output array.
		Set<String> hosts = new HashSet<>();
		for (String attendanceFile : attendanceFiles) {
			hosts.addAll(storeMan.read(attendanceFile));
		}

		JSONObject hostsResult = new JSONObject();
		if (hosts == null || hosts.isEmpty())
			return hostsResult.put(HOSTS_RESULT, ERROR_MESSAGE).toString();

		JSONArray hostsArray = new JSONArray(hosts);
		hostsResult.put(HOSTS_RESULT, new JSONObject().put(HOSTS, hostsArray));

		return hostsResult.toString();
	}

	/**
	 * Missing values are reported first, with one combined message when both are missing. Only
	 * after that is each value parsed with LocalDate.parse. A year, month and day of four, two and
	 * two digits joined by dashes passes, while slashes or single-digit months throw the format
	 * message.
	 */
	public static void validateInputs(String startDate, String endDate) throws Exception {
		if (!StringUtil.isValid(startDate) && !StringUtil.isValid(endDate)) {
			throw new Exception("Start and end dates are missing! Please enter the dates.");
		} else if (!StringUtil.isValid(startDate)) {
			throw new Exception("Start date is missing! Please enter start date.");
		} else if (!StringUtil.isValid(endDate)) {
			throw new Exception("End date is missing! Please enter end date.");
		}

		try {
			LocalDate.parse(startDate);
		} catch (Exception e) {
			throw new Exception("Unsupported start date format! Please enter the yyyy-MM-dd in this format");
		}

		try {
			LocalDate.parse(endDate);
		} catch (Exception e) {
			throw new Exception("Unsupported end date format! Please enter the yyyy-MM-dd in this format");
		}
	}

	@Override
	public String getDefaultBucketName(Org org) {
		return null;
	}

	/**
	 * analyze receives the body as a list of lines, so the whole payload is read into memory
	 * first.
	 */
	protected PayloadReaderOne.Mode readMode(HttpServletRequest request) {
		return PayloadReaderOne.Mode.READ_TO_MEMORY;
	}

	@Override
	public boolean canUploadToS3() {
		return Boolean.FALSE;
	}

	public String getXMLRootElement() {
		return null;
	}

}
