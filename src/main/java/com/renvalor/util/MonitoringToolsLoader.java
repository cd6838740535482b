/*
 * Supplies the monitoring-tools configuration parsed from monitoring-tools.json. It reads the file
 * through FileUtil first and falls back to the configured S3 bucket. When neither source yields
 * usable JSON or anything throws, it returns defaults of port "8085", protocol "https" and null
 * for the remaining field. The parsed object is cached in a static field filled at class
 * initialization, and reset() clears it so that the next getMonitoringConfigData call reloads. The
 * getter helpers put defaults in place of null fields, and getConfigObject applies them to every
 * parsed object.
 */
package com.renvalor.util;

import com.google.gson.Gson;
import com.renvalor.entity.monitoringtool.MonitoringToolsConfigData;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MonitoringToolsLoader {
    private static final Logger s_logger = LogManager.getLogger(MonitoringToolsLoader.class);

    public static final String HTTPS = "https";
    public static final String YC_AGENT_PORT = "8085";

    public static final String MONITORING_INTEG_CONFIG = "monitoring-tools.json";

    /**
     * Built eagerly during class initialization, and it holds a non-null object until reset() sets
     * it to null.
     */
    private static MonitoringToolsConfigData monitoringToolsConfig = loadMonitoringToolsConfig();

    public static MonitoringToolsConfigData getMonitoringConfigData() {
        try {
            // A reload happens only after reset(), so edits to the JSON are not seen until then.
            if (monitoringToolsConfig == null) {
                s_logger.info("Loading fresh " + MONITORING_INTEG_CONFIG);
                monitoringToolsConfig = loadMonitoringToolsConfig();
            }
            return monitoringToolsConfig;
        } catch (Exception e) {
            s_logger.error("Failed to read " + MONITORING_INTEG_CONFIG + " config file - " + ExceptionUtil.getDetails(e));
            // Callers always receive a usable object and never an exception.
            return new MonitoringToolsConfigData(YC_AGENT_PORT, HTTPS, null);
        }
    }

    private static MonitoringToolsConfigData loadMonitoringToolsConfig() {
        try {
            String localJsonStr = loadFromLocalStorage();
            // Local content takes precedence, and remote storage is consulted only when the local
            // load returns something StringUtil.isValid rejects.
            if (StringUtil.isValid(localJsonStr)) {
                return getConfigObject(localJsonStr);
            }
            String remoteJsonStr = loadFromRemoteStorage();
            if (StringUtil.isValid(remoteJsonStr)) {
                return getConfigObject(remoteJsonStr);
            }
        } catch (Exception e) {
            s_logger.error("Failed to read " + MONITORING_INTEG_CONFIG + " config file from local/remote - " + ExceptionUtil.getDetails(e));
        }
        // Reached when both sources are empty or either load throws.
        return new MonitoringToolsConfigData(YC_AGENT_PORT, HTTPS, null);
    }

    private static MonitoringToolsConfigData getConfigObject(String jsonStr) {
        try {
            MonitoringToolsConfigData monitoringConfig = new Gson().fromJson(jsonStr,MonitoringToolsConfigData.class);
            // The port and protocol are normalized through the public getters, so JSON that omits
            // the port still yields "8085" and JSON that omits the protocol yields "https".
            monitoringConfig.setYcAgentPort(getAgentPort(monitoringConfig));
            monitoringConfig.setProtocol(getActionAPIProtocol(monitoringConfig));
            return monitoringConfig;
        } catch (Exception e) {
            s_logger.error("Failed to read the yc agent port from the json - " + ExceptionUtil.getDetails(e));
        }
        // Malformed JSON, or JSON that Gson parses to null (which makes the setter call throw),
        // ends here with the defaults.
        return new MonitoringToolsConfigData(YC_AGENT_PORT, HTTPS, null);
    }

    public static String getAgentPort(MonitoringToolsConfigData monitoringConfigData) {
        try {
            if(monitoringConfigData == null || monitoringConfigData.getYcAgentPort() == null) {
                return YC_AGENT_PORT;
            }
            return monitoringConfigData.getYcAgentPort();
        } catch(Exception e) {
            s_logger.error("Failed to get the yc agent port from " + MONITORING_INTEG_CONFIG + " - "  + ExceptionUtil.getDetails(e));
        }
        return YC_AGENT_PORT;
    }

    public static String getActionAPIProtocol(MonitoringToolsConfigData monitoringConfigData) {
        try {
            if (monitoringConfigData == null || monitoringConfigData.getProtocol() == null) {
                return HTTPS;
            }
            return monitoringConfigData.getProtocol();
        } catch (Exception e) {
            s_logger.error("Failed to get the protocol for action api from " + MONITORING_INTEG_CONFIG + " - " + ExceptionUtil.getDetails(e));
        }
        return HTTPS;
    }

    /**
     * An absent key becomes the empty string rather than null, and there is no default key.
     */
    public static String getAPIKey(MonitoringToolsConfigData monitoringConfigData) {
        try {
            if (monitoringConfigData == null || monitoringConfigData.getApiKey() == null) {
                return "";
            }
            return monitoringConfigData.getApiKey();
        } catch (Exception e) {
            s_logger.error("Failed to get the api key from " + MONITORING_INTEG_CONFIG + " - " + ExceptionUtil.getDetails(e));
        }
        return "";
    }

    private static String loadFromLocalStorage() {
        return FileUtil.loadPropertiesBF(MONITORING_INTEG_CONFIG);
    }

    private static String loadFromRemoteStorage() {
        try {
            // Without a storage configuration, returning null lets the caller drop through to the
            // defaults.
            if(!StorageConfigurations.isS3Configured()) {
                s_logger.info(MONITORING_INTEG_CONFIG + " will not be read from remote storage. Since no storage configuration is present.");
                return null;
            }
            InputStream iStream = S3Reader.getS3InputStream(StorageConfigurations.bucketName(), MONITORING_INTEG_CONFIG);
            // The whole object body is read as one UTF-8 string.
            return IOUtils.toString(iStream, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A remote read failure is logged only at info level, and the null result makes the
            // caller fall back to the defaults.
            s_logger.info("Failed to read " + MONITORING_INTEG_CONFIG + " from remote storage.");
            return null;
        }
    }

    /**
     * Clears the cache so that the next getMonitoringConfigData call loads from local or remote
     * storage again.
     */
    public static void reset() {
        monitoringToolsConfig = null;
    }
}
