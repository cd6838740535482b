/*
 * Builds the log-error detection settings that the rule finder checks log lines against.
 * Enterprise installs read a JSON settings file, then cache the result in static fields. Cloud
 * installs rebuild the rules from database rows for an API key on every call. Both paths append
 * the built-in resident rules to the global rule list and then drop duplicates, keeping the first
 * occurrence. The load methods log failures instead of throwing them.
 */
package io.cyrizo.errorrule;

import com.google.gson.Gson;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StorageReader;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.yccloud.dao.YcLogErrorSettingsDAO;
import com.renvalor.yccloud.entity.YcLogErrorSettings;
import com.renvalor.ycrash.json.LoadJsonFile;

import io.cyrizo.entity.ResidentLogError;
import io.cyrizo.entity.rule.ApplicationErrorRules;
import io.cyrizo.entity.rule.Capture360Data;
import io.cyrizo.entity.rule.LogErrorRule;
import io.cyrizo.entity.rule.LogErrorSettings;
import io.cyrizo.search.MatchCriteria;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogErrorRuleSettings {
    
    private static final Logger s_logger = LogManager.getLogger(LogErrorRuleSettings.class);
    
    public static final String LOG_ERROR_DETECTION_JSON = "log-error-settings.json";
    /**
     * Cache filled only at the end of a successful loadSettingsForEE build. Later enterprise calls
     * return it without reloading once isIntComplete is also true.
     */
    public static LogErrorSettings s_logErrorSettings;
    
    /**
     * Any Gson exception, such as malformed JSON, is logged and turns into a null return, so
     * callers must handle null.
     */
    public static LogErrorSettings parse(String json) {
        LogErrorSettings s = null;
        try {
            s = new Gson().fromJson(json, LogErrorSettings.class);
        } catch (Exception e) {
            s_logger.error("Failed to parse LogErrorSettings: " + ExceptionUtil.getDetails(e));
        }
        return s;
    }
    
   
    /**
     * Produces one rule per ResidentLogError constant, in enum order, using the two-argument
     * constructor, so these rules carry no count or time window of their own.
     */
    public static List<LogErrorRule> getResidentLogErrors() {
        List<LogErrorRule> logErrorRules = new ArrayList<>();
        for (ResidentLogError error : ResidentLogError.values()) {
            MatchCriteria criteria = error.getMatchCriteria();
            // Each resident rule holds a single pattern, so it is matched against one log line at
            // a time.
            logErrorRules.add(new LogErrorRule(Arrays.asList(error.getMatchPattern()), criteria));
        }
        return logErrorRules;
    }
    
    public static LogErrorSettings loadSettings(String apiKey) {
        // The API key is only used on the cloud path. The enterprise path ignores it and relies on
        // its static cache.
        return (AppOffering.isEnterprise())? loadSettingsForEE() : loadSettingsForCloud(apiKey);
    }
    
    /**
     * Set in the finally block of loadSettingsForEE, even when loading failed. After that, every
     * call returns s_logErrorSettings without reloading once it has been set.
     */
    public static Boolean isIntComplete = false;
    /**
     * Holds the settings read from the JSON file. loadJsonFIleLogErrorSettings fills it on first
     * use and keeps trying on later calls while the read yields null.
     */
    public static LogErrorSettings s_logErrorSettingsJson;
    
    public static LogErrorSettings loadSettingsForCloud(String apiKey) {
        LogErrorSettings logErrorSettings = new LogErrorSettings();

        try {

            // Every stored rule row for this API key. Each row becomes one LogErrorRule below.
            List<YcLogErrorSettings> yclogError = YcLogErrorSettingsDAO.selectAllByApiKey(apiKey);

            if (yclogError == null || yclogError.isEmpty()) {
                residentLogErrors(logErrorSettings);
            }

            Capture360Data capture360Data = new Capture360Data();
            List<LogErrorRule> globalSettings = new ArrayList<>();
            List<ApplicationErrorRules> appSettings = new ArrayList<>();

            for (YcLogErrorSettings settings : yclogError) {
                try {
                    // valueOf throws for a name that is not a MatchCriteria constant. The inner
                    // catch then skips only this row, and the other rows are still processed.
                    MatchCriteria criteria = MatchCriteria.valueOf(settings.getMatchCriteria());
                    String pattern = settings.getMatchPattern();
                    // Multi-line patterns are stored in one column, joined by the literal
                    // "splitProblems". For example, "ErrorAsplitProblemsErrorB" becomes ["ErrorA",
                    // "ErrorB"], a rule that needs two consecutive matching lines.
                    List<String> patterns = Arrays.asList(pattern.split("splitProblems"));
                    String timeWindow = settings.getTimeWindow();
                    int count = settings.getCount();

                    LogErrorRule logErrorRule = new LogErrorRule(patterns, criteria, count, timeWindow);

                    String appName = settings.getAppName();
                    // Rows that name an app go into that app's rule set. Rows with no valid app
                    // name become global rules.
                    if (StringUtil.isValid(appName)) {
                        ApplicationErrorRules existingAppRules = null;
                        // Linear search by exact app name. Several rows for one app therefore
                        // share a single ApplicationErrorRules entry and keep their row order.
                        for (ApplicationErrorRules appRule : appSettings) {
                            if (appRule.getAppName().equals(appName)) {
                                existingAppRules = appRule;
                                break;
                            }
                        }
                        if (existingAppRules != null) {
                            existingAppRules.getLogRules().add(logErrorRule);
                        } else {
                            List<LogErrorRule> appSettingsErrorRule = new ArrayList<>();
                            appSettingsErrorRule.add(logErrorRule);
                            ApplicationErrorRules applicationErrorRules = new ApplicationErrorRules(appName,
                                    appSettingsErrorRule);
                            appSettings.add(applicationErrorRules);
                        }
                    } else {
                        globalSettings.add(logErrorRule);
                    }
                } catch (Exception e) {
                    s_logger.info("Failed to add into the settings loadSettingsForCloud() " + ExceptionUtil.getDetails(e));
                }

            }

            capture360Data.setGlobalSettings(globalSettings);
            capture360Data.setAppSettings(appSettings);
            logErrorSettings.setCapture360Data(capture360Data);
            // Resident rules are appended after the database global rules, so a stored rule equal
            // to a resident one keeps its earlier position.
            residentLogErrors(logErrorSettings);

        } catch (Exception e) {
            // On an outer failure, the caller still gets the settings object built so far, which
            // may have no capture data set.
            s_logger.info("Failed to load the log error settings in ycrash cloud: " + ExceptionUtil.getBriefDetails(e));
        }
        return logErrorSettings;
    }


	/**
	 * Shared merge step for the cloud path. It creates Capture360Data or the global list when they
	 * are missing, appends the resident rules and removes duplicates.
	 */
	private static void residentLogErrors(LogErrorSettings logErrorSettings) {
		Capture360Data capture360Data = logErrorSettings.getCapture360Data();
        List<LogErrorRule> residentLogErrors = getResidentLogErrors();
        if (capture360Data == null) {
            capture360Data = new Capture360Data();
            capture360Data.setGlobalSettings(residentLogErrors);
        } else if (capture360Data.getGlobalSettings() == null) {
            capture360Data.setGlobalSettings(residentLogErrors);
        } else {
            capture360Data.getGlobalSettings().addAll(residentLogErrors);
        }
		
		List<LogErrorRule> globalSettings = capture360Data.getGlobalSettings();
		// LinkedHashSet keeps the first of any equal rules and keeps insertion order. This relies
		// on LogErrorRule's equals and hashCode.
		Set<LogErrorRule> removeDuplicates = new LinkedHashSet<>(globalSettings);
		globalSettings = new ArrayList<>(removeDuplicates);

		capture360Data.setGlobalSettings(globalSettings);
        logErrorSettings.setCapture360Data(capture360Data);
	}
    
    /**
     * Reads the settings file by its fixed name through FileUtil.
     */
    private static String loadFromLocalStorage() {
        return FileUtil.loadPropertiesBF(LOG_ERROR_DETECTION_JSON);
    }
    
    /**
     * Returns null when remote storage is not configured or when reading fails. Otherwise the
     * whole object is read from the configured bucket as UTF-8 text.
     */
    public static String loadFromRemoteStorage(String settingsFileName) {
        try {
            if ( StorageConfigurations.isStorageConfigured() == false) {
                return null;
            }
            StorageReader reader = StorageUtil.getReader();
            InputStream iStream = reader.getStorageInputStream(StorageConfigurations.bucketName(), settingsFileName);
            return IOUtils.toString(iStream, StandardCharsets.UTF_8);
        }catch (Exception e) {
            s_logger.info("Failed to read " + settingsFileName + " from remote storage." + ExceptionUtil.getDetails(e));
            return null;
        }
    }
    
    public static LogErrorSettings loadSettingsForEE() {
        
        LogErrorSettings logErrorSettings = new LogErrorSettings();
        try {
            // Both checks are needed: after a failed load isIntComplete is true while the cache is
            // still null, and this falls through to another load.
            if (isIntComplete && s_logErrorSettings != null) {
                s_logger.info("Log Error Settings cache : " + s_logErrorSettings.getCapture360Data().getGlobalSettings());
                return s_logErrorSettings;
            }
            // The JSON result is cached by loadJsonFIleLogErrorSettings, so a reload after a
            // failure does not read the file again once it has loaded.
            logErrorSettings = loadJsonFIleLogErrorSettings();
            if (logErrorSettings == null) {
                logErrorSettings = new LogErrorSettings();
            }

            // Same merge as residentLogErrors: missing containers are created, and resident rules
            // are appended after the file's global rules.
            Capture360Data capture360Data = logErrorSettings.getCapture360Data();
            List<LogErrorRule> residentLogErrors = getResidentLogErrors();
            s_logger.info("Resident Log Errors :" + residentLogErrors.size());
            if (capture360Data == null) {
                capture360Data = new Capture360Data();
                capture360Data.setGlobalSettings(residentLogErrors);
            } else if (capture360Data.getGlobalSettings() == null) {
                capture360Data.setGlobalSettings(residentLogErrors);
            } else {
                capture360Data.getGlobalSettings().addAll(residentLogErrors);
            }

            List<LogErrorRule> globalSettings = capture360Data.getGlobalSettings();

            // Removes rules that appear in both the JSON file and the resident set, keeping the
            // first copy.
            Set<LogErrorRule> removeDuplicates = new LinkedHashSet<>(globalSettings);
            globalSettings = new ArrayList<>(removeDuplicates);

            capture360Data.setGlobalSettings(globalSettings);
            logErrorSettings.setCapture360Data(capture360Data);
            // Publishes the merged result only when every step above succeeded. An exception
            // leaves the cache as it was.
            s_logErrorSettings = logErrorSettings;
        } catch (Exception e) {
            s_logger.info("Failed to get log error setting rules. " + ExceptionUtil.getDetails(e));
        } finally {
            // Runs even after a failure. A failed load is retried while s_logErrorSettings is null.
            isIntComplete = true;
        }
        // Logs and returns the local result. After an exception, this is whatever logErrorSettings
        // held when the failure happened.
        s_logger.info("Log Error Settings: " + logErrorSettings.getCapture360Data().getGlobalSettings());
        return logErrorSettings;
    }

    /**
     * Lazy load with no reset. Once a non-null result is cached, changes to the file are not seen
     * until the static field is cleared.
     */
    public static LogErrorSettings loadJsonFIleLogErrorSettings(){
    	if(s_logErrorSettingsJson == null){
    		s_logErrorSettingsJson = LoadJsonFile.loadSettings(LOG_ERROR_DETECTION_JSON, LogErrorSettings.class);
    	}
    	return s_logErrorSettingsJson;
    }
}
