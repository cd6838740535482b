/*
 * Accepts an incident retention period in days as a GET or POST parameter and answers with a JSON
 * message describing it. It then saves the period for the caller's organization and asks
 * DeleteIncidentMan to delete older incidents. On dashboard instances the setting goes to the
 * database through YCAdminIncidentDeleteDAO. Otherwise it is written as one JSON line to a
 * per-organization file through StoreMan. A separate static reader, getDeleteFrequency, loads a
 * configured period from a local properties resource, or failing that from remote storage.
 */
package com.renvalor.ycrash.ui.delete;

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
import com.renvalor.ycrash.orchestrator.delete.DeleteIncidentMan;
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

public class AutoDeleteIncidentsServlet extends HttpServlet {
	
	private static final Logger s_logger = LogManager.getLogger(AutoDeleteIncidentsServlet.class);
	
	/**
	 * Serves both as the request parameter name and as the key read from the auto-delete
	 * configuration JSON, so both sides depend on this one string.
	 */
	public static final String DELETE_FREQUENCY = "incidentRetentionPeriodInDays";
	public static final String AUTO_DELETE_FREQUENCY_LOCATION = "auto-delete-frequency.json";
		
	@Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        doProcess(request, response);
    }
	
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
    	// A missing or invalid parameter gets a prompt message and stops before any storage or
    	// deletion happens.
    	if(!StringUtil.isValid(deleteFrequency)) {
    		result.put("result", "Please select delete frequency");
    		response.getWriter().write(result.toString());
    		return;
    	}
    	
    	try {
    		// A non-numeric value throws here and is only logged by the catch below, so the client
    		// receives an empty body with the JSON content type already set.
    		int selectedFrequency = Integer.parseInt(deleteFrequency);
    		StoreMan storeMan = StoreMan.getInstance(request);
    		Org org = CloudUtil.getOrg(request);
    		
    		// Zero means keep everything; for example, 90 yields "All the reports which are more
    		// than 3 months old will be deleted".
    		String message = selectedFrequency == 0 ? "None of the incidents will be deleted" 
    				: ("All the reports which are more than " + getSelectedDurationName(selectedFrequency) + " old will be deleted");
    		result.put("result", message);
    		// The response is written before the setting is saved and deletion runs, so failures
    		// in the steps below are only logged and never reach the client.
    		response.getWriter().write(result.toString());
    		
    		if (CloudUtil.isDashboardInstance()) {
    			YCAdminIncidentDeleteDAO adminDAO = new YCAdminIncidentDeleteDAO();
    			YCAdminIncidentDelete deleteRecord = adminDAO.selectByOrgId(org.getOrgId());
    	    	// Each organization has one record: the first save inserts it with the current
    	    	// user and timestamp and marks it active, and later saves only change the
    	    	// frequency.
    	    	if (deleteRecord == null) {
    	    		adminDAO.insert(org.getOrgId(), selectedFrequency, org.getUserOrg().getUserId(), BundleUploadServlet.getTimeStamp(), true);
    	    	} else {
    	    		adminDAO.updateDeleteFrequencyByorgId(selectedFrequency, org.getOrgId());
    	    	}
    		} else {
    			// Builds the path root/defaultOU/entity/yc-admin-incident-delete.txt, using the
    			// store's own separator between the parts.
    			String storageDir = storeMan.rootDir() + storeMan.separator() + storeMan.defaultOU(org) + storeMan.separator() + 
    					"entity" + storeMan.separator() + "yc-admin-incident-delete.txt";
    			JSONObject obj = new JSONObject();
    			obj.put("delete_frequency", selectedFrequency);
    			obj.put("when_configured", BundleUploadServlet.getTimeStamp());
    			obj.put("is_active", true);

    			// When the file already exists, it is first written with a single empty string and
    			// then written again with the new JSON record.
    			if (storeMan.doesFileExist(storageDir)) {
    				storeMan.create(storageDir, Arrays.asList(""));
    			}
    			storeMan.create(storageDir, Arrays.asList(obj.toString()));
    		}
    		
    		StringBuilder incidentsDir = new StringBuilder();
    		
    		// Runs for every accepted value, including 0, and receives a StringBuilder that starts
    		// empty.
    		DeleteIncidentMan.deleteIncidentsByFrequency(org, storeMan, incidentsDir, request.getScheme(), selectedFrequency);
    	} catch (Exception e) {
    		s_logger.error(ExceptionUtil.getDetails(e));
    	}
    }
    
    private String getSelectedDurationName(int frequency) {
    	// Only the preset periods have names; any other day count, such as 14, yields "None".
    	switch(frequency) {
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
    
    private static String loadFromRemoteStorage() {
    	try {
    		// Without a storage configuration this returns null, so the caller reports no
    		// frequency.
    		if(!StorageConfigurations.isStorageConfigured()) {
    			s_logger.info(AUTO_DELETE_FREQUENCY_LOCATION + " will not be read from remote storage. Since no storage configuration is present.");
    			return null;
    		}
			StorageReader reader = StorageUtil.getReader();
    		// Reads the same file name from the configured bucket and decodes it as UTF-8.
    		InputStream iStream = reader.getStorageInputStream(StorageConfigurations.bucketName(), AUTO_DELETE_FREQUENCY_LOCATION);
			return IOUtils.toString(iStream, StandardCharsets.UTF_8);
    	} catch (Exception e) {
    		s_logger.error("Failed to read " + AUTO_DELETE_FREQUENCY_LOCATION + " from remote storage.");
    		return null;
    	}
    }
    
    /*
     * Reads AUTO_DELETE_FREQUENCY_LOCATION in the following order
     * 1. Check in local storage
     * 2. If not found locally, fetch from remote storage
     */ 
    public static String getDeleteFrequency() {
    	// If the local content exists but is not valid JSON or lacks the key, the parse throws and
    	// the catch returns null, so remote storage is not tried in that case.
    	try {
    		String localDeleteFreqJson = loadFromLocalStorage();
    		if (localDeleteFreqJson != null) {
    			JSONObject obj = new JSONObject(localDeleteFreqJson);
        		return obj.getString(DELETE_FREQUENCY);
    		}
    		
    		// null, need to load from remote storage
    		String remoteDeleteFreqJson = loadFromRemoteStorage();
    		if (remoteDeleteFreqJson == null) {
    			return null;
    		}
    		
    		JSONObject obj = new JSONObject(remoteDeleteFreqJson);
    		return obj.getString(DELETE_FREQUENCY);
    	} catch (Exception e) {
    		s_logger.error("Failed to get delete frequency from the storage.");
    		return null;
    	}
    }
}
