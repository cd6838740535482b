/*
 * Records how long an org keeps its incidents and reads back the shared auto-delete settings. A
 * GET or POST carries an integer day count, which is echoed to the caller as a JSON message. The
 * count is then stored either as a per-org database record on dashboard instances or as a JSON
 * entry in the org's storage area. The static readers look for the settings file on the local file
 * system first and fall back to the configured remote bucket. They return null when neither source
 * yields usable JSON.
 */
package com.renvalor.ycrash.ui.delete;

import com.google.gson.Gson;
import com.renvalor.entity.Org;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StorageReader;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.BundleUploadServlet;
import com.renvalor.ycrash.dao.delete.YCAdminIncidentDeleteDAO;
import com.renvalor.ycrash.entity.delete.YCAdminIncidentDelete;
import com.renvalor.ycrash.orchestrator.delete.AutoDeleteFrequencyData;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * This servlet will update your incident delete frequency.
 *
 */
public class AutoDeleteIncidentsServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(AutoDeleteIncidentsServlet.class);

	/**
	 * Serves both as the request parameter read by doProcess and as the JSON key read from the
	 * settings file by getDeleteFrequency.
	 */
	public static final String DELETE_FREQUENCY = "incidentRetentionPeriodInDays";
	/**
	 * Used both as the local file name and as the object key inside the remote bucket, so both
	 * sources are looked up under the same name.
	 */
	public static final String AUTO_DELETE_FREQUENCY_LOCATION = "auto-delete-settings.json";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws java.io.IOException, ServletException {
		doProcess(request, response);
	}

	/**
	 * Handles the HTTP <code>POST</code> method.
	 *
	 * @param request servlet request
	 * @param response servlet response
	 * @throws ServletException if a servlet-specific error occurs
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		String deleteFrequency = request.getParameter(DELETE_FREQUENCY);
		response.setContentType("application/json");
		JSONObject result = new JSONObject();

		// A missing or invalid value gets a prompt message, and nothing is stored.
		if (!StringUtil.isValid(deleteFrequency)) {
			result.put("result", "Please select delete frequency");
			response.getWriter().write(result.toString());
			return;
		}

		try {

			// A non-numeric value throws here, and the catch below only logs it, so the reply has
			// no body. Zero means that no incidents are deleted.
			int selectedFrequency = Integer.parseInt(deleteFrequency);
			StoreMan storeMan = StoreMan.getInstance(request);
			Org org = CloudUtil.getOrg(request);
			// For example, 30 gives "All the reports which are more than 1 month old will be
			// deleted".
			String message = selectedFrequency == 0 ?
					"None of the incidents will be deleted" :
					"All the reports which are more than " + getSelectedDurationName(selectedFrequency)
							+ " old will be deleted";

			result.put("result", message);
			// The reply is written before the setting is stored, so a failure while storing is
			// only logged and does not change what the caller has already received.
			response.getWriter().write(result.toString());

			if (CloudUtil.isDashboardInstance()) {
				YCAdminIncidentDeleteDAO adminDAO = new YCAdminIncidentDeleteDAO();
				// If the org has no record, a new active one is inserted with the user and the
				// timestamp. Otherwise only the frequency of the existing record is changed.
				YCAdminIncidentDelete deleteRecord = adminDAO.selectByOrgId(org.getOrgId());
				if (deleteRecord == null) {
					adminDAO.insert(org.getOrgId(), selectedFrequency, org.getUserOrg().getUserId(),
							BundleUploadServlet.getTimeStamp(), true);
				} else {
					adminDAO.updateDeleteFrequencyByorgId(selectedFrequency, org.getOrgId());
				}

			} else {
				// With a separator of "/", this path is
				// rootDir/defaultOU/entity/yc-admin-incident-delete.txt under the org's default
				// OU.
				String storageDir = storeMan.rootDir() + storeMan.separator() + storeMan.defaultOU(org) + storeMan
						.separator() + "entity" + storeMan.separator() + "yc-admin-incident-delete.txt";

				JSONObject obj = new JSONObject();

				// The entry holds the day count, when it was set and an active flag, which are the
				// same values the DAO receives on dashboard instances.
				obj.put("delete_frequency", selectedFrequency);
				obj.put("when_configured", BundleUploadServlet.getTimeStamp());
				obj.put("is_active", true);

				if (storeMan.doesFileExist(storageDir)) {
					storeMan.create(storageDir, Arrays.asList(""));
				}
				storeMan.create(storageDir, Arrays.asList(obj.toString()));
			}

			new StringBuilder();

		} catch (Exception e) {
			s_logger.error(ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Maps the supported day counts to readable names. Any other value, such as 14, yields "None".
	 */
	private String getSelectedDurationName(int frequency) {
		switch (frequency) {
		case 7:
			return "1 week";
		case 30:
			return "1 month";
		case 90:
			return "3 months";
		case 180:
			return "6 months";
		case 365:
			return "1 year";
		default:
			return "None";
		}
	}

	private static String loadFromLocalStorage() {
		return FileUtil.loadPropertiesBF(AUTO_DELETE_FREQUENCY_LOCATION);
	}

	/**
	 * Returns null without reading when no storage is configured, and also returns null after
	 * logging when the bucket read fails.
	 */
	private static String loadFromRemoteStorage() {
		try {
			if (StorageConfigurations.isStorageConfigured() == false) {
				s_logger.info(
						"auto-delete-frequency.json will not be read from remote storage. Since no storage configuration is present.");
				return null;
			}
			StorageReader reader = StorageUtil.getReader();
			InputStream iStream = reader.getStorageInputStream(StorageConfigurations.bucketName(),
					AUTO_DELETE_FREQUENCY_LOCATION);
			return IOUtils.toString(iStream, StandardCharsets.UTF_8);

		} catch (Exception e) {
			s_logger.error("Failed to read auto-delete-frequency.json from remote storage.");
		}
		return null;
	}

	/**
	 * Returns the retention value as a string from the first source that yields JSON, checking
	 * local before remote. Once local JSON is found, the remote copy is not consulted. A parse
	 * error or a missing key in the local file therefore ends in null rather than in a remote
	 * attempt.
	 */
	public static String getDeleteFrequency() {
		try {
			s_logger.info("Trying to read auto-delete-frequency.json from local storage...");
			String localDeleteFreqJson = loadFromLocalStorage();
			if (localDeleteFreqJson != null) {
				s_logger.info("Found auto-delete-frequency.json in local storage...");
				JSONObject obj = new JSONObject(localDeleteFreqJson);
				return obj.getString(DELETE_FREQUENCY);
			}

			s_logger.info("Failed to read auto-delete-frequency.json in local storage...");
			s_logger.info("Trying to read auto-delete-frequency.json from remote storage...");
			String remoteDeleteFreqJson = loadFromRemoteStorage();
			
			if (remoteDeleteFreqJson != null) {
				s_logger.info("Found auto-delete-frequency.json in remote storage...");
				JSONObject obj = new JSONObject(remoteDeleteFreqJson);
				return obj.getString(DELETE_FREQUENCY);
			}
			
			s_logger.info("Failed to read auto-delete-frequency.json in remote storage...");

		} catch (Exception e) {
			s_logger.error("Failed to get delete frequency from the storage.");
		}
		return null;
	}

	/**
	 * This API will return data responsible for automatic incident deletion.
	 * 
	 * First it will check in local storage then it will check in remote. It will
	 * return null if no settings found.
	 * 
	 * @return AutoDeleteFrequencyData
	 */
	public static AutoDeleteFrequencyData getAutoFreqData() {
		AutoDeleteFrequencyData data = null;
		try {
			s_logger.info("Trying to read " + AUTO_DELETE_FREQUENCY_LOCATION + " from local storage...");
			String jsonStr = loadFromLocalStorage();
			if (jsonStr == null) {
				s_logger.info("Failed to read " + AUTO_DELETE_FREQUENCY_LOCATION + " in local storage...");
				s_logger.info("Trying to read " + AUTO_DELETE_FREQUENCY_LOCATION + " from remote storage...");
				jsonStr = loadFromRemoteStorage();
				if (jsonStr == null) {
					s_logger.info("Failed to read " + AUTO_DELETE_FREQUENCY_LOCATION + " in remote storage...");
					return data;
				}
			}
			s_logger.info("Found " + AUTO_DELETE_FREQUENCY_LOCATION + " file...");
			// Unlike getDeleteFrequency, this maps the whole JSON document onto the data object
			// rather than reading a single key. Malformed JSON throws, is logged below, and leaves
			// null.
			data = new Gson().fromJson(jsonStr, AutoDeleteFrequencyData.class);
			return data;
		} catch (Exception e) {
			s_logger.error("Failed to ready " + AUTO_DELETE_FREQUENCY_LOCATION + " file - " + ExceptionUtil.getDetails(e));
		}
		return data;
	}
}
