/*
 * Serves the contents of configuration files as JSON strings for a settings page, keyed by file
 * name. A static registry maps each key to a loader and is filled only by the static initializer.
 * getSettings looks up the loader, runs it and passes the result to buildJson. JSON entries go
 * through getJsonSettings, which falls back to the raw file text with a warning prefix when
 * loading yields nothing. XML entries go through getXmlSettings, which merges local and remote
 * properties and falls back to raw text in the same way.
 */
package com.renvalor.ycrash.EE.settings;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.common.base.Supplier;
import com.renvalor.framework.servlet.YcrashSettingsEEServlet;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StorageReader;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.ThresholdLoader;
import com.renvalor.ycrash.api.AdminAccessFilter;
import com.renvalor.ycrash.json.LoadJsonFile;
import com.renvalor.ycrash.ui.delete.AutoDeleteIncidentsServlet;
import com.renvalor.ycrash.util.DiscardRuleSettings;
import com.renvalor.ycrash.util.LogDiscardSettingsLoader;

import io.cyrizo.errorrule.LogErrorRuleSettings;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class EESettings {
    /**
     * Insertion-ordered, so getSettingsTypes lists keys in the order they are registered below;
     * each value is a Guava Supplier that runs again on every request, so nothing is cached
     * between calls.
     */
    private static final Map<String, Supplier<Object>> settingsLoaders = new LinkedHashMap<>();
    /**
     * Logs under the servlet class's name rather than this class's name, so messages from here
     * appear in that servlet's log category.
     */
    private static final Logger s_logger = LogManager.getLogger(YcrashSettingsEEServlet.class);
    public static final String LOG_ERROR = "log-error-settings.json";
    public static final String AUTO_DELETE = "auto-delete-settings.json";
    public static final String DISCARD = "discard-settings.json";
    public static final String THRESHOLD = "threshold-settings.json";
    public static final String ADMIN_ACCESS = "admin-access-settings.json";
    public static final String GOOGLE_STORAGE = "storage-gcs.json";
    /**
     * Not a file name: this key's loader returns the launch properties directly, with no
     * invalid-content fallback.
     */
    public static final String LAUNCH_SETTINGS = "Launch Settings";
    public static final String DISCARD_SETTINGS_APP = "discard-settings-log.json";
    static {
        // Runs once when the class is initialized, so the registry is complete before any instance
        // method can read it.
        jsonAndXMLSettings();
    }
    private static void jsonAndXMLSettings(){
        // A failure here is only logged, leaving the registry with whatever entries were added
        // before the exception.
        try {
            // Make sure that to add new files in the settingsLoader, make entries in EESettingsDescription as well
            settingsLoaders.put(ADMIN_ACCESS, () -> getJsonSettings(AdminAccessFilter::getAdminAccessSettingsData,ADMIN_ACCESS));
            settingsLoaders.put(AUTO_DELETE, () -> getJsonSettings(AutoDeleteIncidentsServlet::getAutoDeleteSettingsData,AUTO_DELETE));
            settingsLoaders.put(DISCARD, () -> getJsonSettings(DiscardRuleSettings::loadSettings,DISCARD));
            settingsLoaders.put(DISCARD_SETTINGS_APP, () -> getJsonSettings(LogDiscardSettingsLoader::loadSettings,DISCARD_SETTINGS_APP));
            settingsLoaders.put("h2-connector.xml", () -> getXmlSettings("h2-connector.xml"));
            settingsLoaders.put("key-registry.xml", () -> getXmlSettings("key-registry.xml"));
            // Unlike the other entries this one is not wrapped, so a null from listOfProperties
            // makes getSettings return null with no warning text.
            settingsLoaders.put(LAUNCH_SETTINGS, () -> YcrashSettingsEEServlet.listOfProperties());
            settingsLoaders.put(LOG_ERROR, () -> getJsonSettings(LogErrorRuleSettings::loadJsonFIleLogErrorSettings,LOG_ERROR));
            settingsLoaders.put("mail.xml", () -> getXmlSettings("mail.xml"));
            settingsLoaders.put("mssql-connector.xml", () -> getXmlSettings("mssql-connector.xml"));
            // Chosen once at class load: in test mode the "saml.xml" key serves saml-test.xml
            // instead, while the key seen by callers stays the same.
            String samlFile = !TContext.isTest() ?  "saml.xml" : "saml-test.xml";
            settingsLoaders.put("saml.xml", () -> getXmlSettings(samlFile));
            settingsLoaders.put("storage.xml", () -> getXmlSettings("storage.xml"));
            settingsLoaders.put(GOOGLE_STORAGE, () -> getJsonSettings(FileUtil::loadGCSStorageProperties,GOOGLE_STORAGE));
            settingsLoaders.put(THRESHOLD, () -> getJsonSettings(ThresholdLoader::loadThresholdSettingsFromJSON,THRESHOLD));

        } catch (Exception e) {
            s_logger.error("Failed in jsonAndXMLSettings" + ExceptionUtil.getBriefDetails(e));
        }
    }
    // Main method to retrieve the settings
    public String getSettings(String type, HttpServletRequest request) {
        Supplier<Object> loader = settingsLoaders.get(type); // Get the appropriate loader function based on the command type
        // An unregistered type yields null rather than an error, so callers get null both for an
        // unknown type and for a loader with no content.
        if (loader == null) {
            return null;
        }
        Object settings = loader.get(); // Execute the loader to get the settings
        if (settings == null) {
            return null;
        }

        return buildJson(settings, type); // Convert the settings to a JSON string for the front end
    }

    private String buildJson(Object settings, String type) {
        try {
            // A JSONObject is printed by its own toString(4), indented by four spaces, instead of
            // by Jackson.
            if (settings instanceof JSONObject) {
                return  ((JSONObject) settings).toString(4);
            } else {
                // Everything else is written by Jackson, including the warning strings from
                // getJsonSettings and the XML text from getXmlSettings. A String therefore comes
                // out as a quoted JSON string literal with its newlines escaped.
                ObjectWriter objectMapper = new ObjectMapper().writerWithDefaultPrettyPrinter();
                return objectMapper.writeValueAsString(settings);
            }
        } catch (JsonProcessingException e) {
            s_logger.error("Failed in : " + type + " : " + ExceptionUtil.getBriefDetails(e));
            return null;
        }
    }
    /**
     * A null from the loader is treated as an unparseable or absent file. The raw text is fetched
     * and returned behind a warning header, so the user can see the faulty content. If that text
     * fails StringUtil.isValid, the result is null.
     */
    public static Object getJsonSettings(Supplier<Object> settingsLoader, String jsonFilePath) {
        Object settings = settingsLoader.get();
        if (settings == null) {
            String invalidJson = LoadJsonFile.loadLocalRemoteStorage(jsonFilePath);
            if (!StringUtil.isValid(invalidJson)) {
                return null;
            }
            return "Warning: Invalid JSON Format\n" + invalidJson;
        }
        return settings;
    }

    public Set<String> getSettingsTypes() {
        // Returns the map's live key view in registration order, not a copy.
        return settingsLoaders.keySet();
    }
    /**
     * The text it produces is regenerated from the merged properties, not the file's original
     * content, so comments and formatting in the source file do not carry over.
     */
    public static Object getXmlSettings(String xmlFile) {
        try {
            Properties properties = loadXMLFile(xmlFile);
            // Return invalid XML file content
            if (properties == null || properties.isEmpty()) {
                // loadXMLFile never returns null, so this branch runs when neither source supplied
                // an entry. That includes a well-formed but empty file, which is then also shown
                // with the invalid-format warning.
                return loadXmlFileInvalid(xmlFile);
            }
            // Create a ByteArrayOutputStream to hold the XML content
            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                // Store properties to the ByteArrayOutputStream in XML format
                properties.storeToXML(outputStream, null);

                // Convert the ByteArrayOutputStream to a String
                return outputStream.toString();
            } catch (Exception e) {
                // After this error, control falls through to the final return null.
                s_logger.error("Error reading While File is valid: " + ExceptionUtil.getBriefDetails(e));
            }
        } catch (IOException e) {
            s_logger.error("Error reading XML file: " + ExceptionUtil.getBriefDetails(e));
            return null;
        }
        return null;
    }
    // Invalid syntax for xml file
    private static String loadXmlFileInvalid(String xmlFile) throws IOException {
        // Read xmlFile from Storage And Local Storage
        Boolean isStorageConfigured = Boolean.TRUE;
        // The flag starts TRUE and is set FALSE only just before the storage text is returned. The
        // local read below therefore runs when storage is not configured or when the storage read
        // threw. When storage is configured but returns null contents, the method returns null
        // without trying local files.
        try {
            if (StorageConfigurations.isStorageConfigured()) {
                StorageReader reader = StorageUtil.getReader();
                List<String> storageFileContents = reader.readStorageFileContents(StorageConfigurations.bucketName(), xmlFile);
                if (storageFileContents == null) {
                    return null;
                }
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("Warning: Invalid XML Format\n");
                for (String xmlContent : storageFileContents) {
                    stringBuilder.append(xmlContent + "\n");
                }
                isStorageConfigured = Boolean.FALSE;
                return stringBuilder.toString();
            }
        } catch (Exception e) {
            isStorageConfigured = Boolean.TRUE;
        }
        // Read xmlFile from local storage
        if (isStorageConfigured) {
            // Every occurrence of "current" in the upload path is removed. For example,
            // /data/upload/current becomes /data/upload/, giving /data/upload//mail.xml once the
            // separator and name are added.
            String uploadDir = FileUtil.getUploadDir().replace("current", "");
            String xmlFilepathUploadDir = uploadDir + File.separator + xmlFile;
            File file = new File(xmlFilepathUploadDir);
            // Falls back to the bare file name, resolved against the working directory, when the
            // file is not in the upload parent directory.
            String xml = file.exists() ? xmlFilepathUploadDir : xmlFile;
            if (new File(xml).exists()) {
                StringBuilder stringBuilder = new StringBuilder();
                try (BufferedReader br = new BufferedReader(new FileReader(xml))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        stringBuilder.append(line + "\n");
                    }
                } catch (IOException e) {
                    // A read error is only logged; whatever text was read so far is still returned
                    // below with the warning header.
                    s_logger.error("Error reading loadXmlFileInvalid in localstorage: " + ExceptionUtil.getBriefDetails(e));
                }
                String invalid = "Warning: Invalid XML Format\n";
                return invalid + stringBuilder.toString();
            }
        }
        return null;
    }
    private static Properties loadFromRemoteStorage(String xmlFile) {
        try {
            if (!StorageConfigurations.isStorageConfigured()) {
                s_logger.info(xmlFile + " will not be read from remote storage. Since no storage configuration is present.");
                return null;
            }
            StorageReader reader = StorageUtil.getReader();
            InputStream iStream = reader.getStorageInputStream(StorageConfigurations.bucketName(), xmlFile);
            // Parsing reads the stream returned by FileUtil.decryptingConfigurationFile rather
            // than the raw storage stream.
            iStream= FileUtil.decryptingConfigurationFile(xmlFile, iStream);
            Properties remoteKeyRegistry = new Properties();
            remoteKeyRegistry.loadFromXML(iStream);
            return remoteKeyRegistry;
        }catch(Exception e){
            // Any failure, including a missing file or malformed XML, is logged at info level and
            // reported as null, which loadXMLFile treats as having no remote entries.
            s_logger.info("Failed to read " + xmlFile + " from remote storage.");
            return null;

        }
    }
    private static Properties loadXMLFile(String xmlFile) {
        s_logger.info(xmlFile + " initialization started");

        Properties properties = new Properties();

        // Entries from remote storage override those from local storage
        Properties local = loadFromLocalStorage(xmlFile);
        if (local != null) {
            s_logger.info(xmlFile + "loaded from local storage");
            properties.putAll(local);
        }

        // Example: local timeout=10 and remote timeout=30 leave timeout=30, while a key present
        // only locally keeps its local value.
        Properties remote = loadFromRemoteStorage(xmlFile);
        if (remote != null) {
            s_logger.info(xmlFile + " loaded from remote storage");
            properties.putAll(remote);
        }
        // Returns an empty Properties, never null, when both sources give nothing.
        return properties;
    }
    private static Properties loadFromLocalStorage(String xmlFIle) {
        return FileUtil.loadProperties(xmlFIle);
    }

}
