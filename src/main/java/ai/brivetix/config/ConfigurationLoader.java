package ai.brivetix.config;

import com.renvalor.util.ExceptionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static configuration lookup in a fixed order: the classpath properties file, then an environment
 * variable, then the caller's default. The file is read once when the class is initialized and
 * again on reloadProperties().
 */
@Deprecated
public class ConfigurationLoader {
    private static final Logger logger = LogManager.getLogger(ConfigurationLoader.class);

    private static final String PROPERTIES_FILE = "application.properties";
    /**
     * Replaced with a new object on every load rather than updated in place.
     */
    private static Properties properties;

    static {
        loadProperties();
    }

    /**
     * Loads configuration from application.properties file
     */
    private static void loadProperties() {
        // A fresh, empty Properties is installed before reading. If the file is missing, or on
        // reload, no earlier keys survive, and lookups fall through to environment variables.
        properties = new Properties();
        
        try (InputStream inputStream = ConfigurationLoader.class.getClassLoader()
                .getResourceAsStream(PROPERTIES_FILE)) {

            if (inputStream != null) {
                properties.load(inputStream);
                logger.info("Configuration loaded from application.properties");
            } else {
                logger.info("application.properties file not found, using environment variables only");
            }
        } catch (IOException e) {
            logger.error("Error loading application.properties, using environment variables only - " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Gets a configuration property with fallback to environment variable
     * 
     * @param propertyName The property name in application.properties
     * @param envVarName   The environment variable name
     * @param defaultValue Default value if neither property nor env var is found
     * @return The configuration value
     */
    public static String getProperty(String propertyName, String envVarName, String defaultValue) {
        // First try properties file
        String value = properties.getProperty(propertyName);
        // A blank or whitespace-only value counts as absent and falls through to the next source.
        // A value that is found is returned trimmed.
        if (value != null && !value.trim().isEmpty()) {
            // Configured values may be secrets such as API keys, so they are not logged
            logger.info("Configuration loaded from properties file: " + propertyName + " = ****");
            return value.trim();
        }

        // Then try environment variable
        value = System.getenv(envVarName);
        if (value != null && !value.trim().isEmpty()) {
            logger.info("Configuration loaded from environment variable: " + envVarName + " = ****");
            return value.trim();
        }

        // Finally use default value
        logger.info("Using default value for: " + propertyName + " = " + ((defaultValue)));
        return defaultValue;
    }

    /**
     * Gets a configuration property with fallback to environment variable
     * 
     * @param propertyName The property name in application.properties
     * @param envVarName   The environment variable name
     * @return The configuration value or null if not found
     */
    public static String getProperty(String propertyName, String envVarName) {
        // With a null default, this returns null when neither source has a non-blank value.
        return getProperty(propertyName, envVarName, null);
    }

    /**
     * Gets a boolean configuration property
     * 
     * @param propertyName The property name in application.properties
     * @param envVarName   The environment variable name
     * @param defaultValue Default value if neither property nor env var is found
     * @return The configuration value as boolean
     */
    public static boolean getBooleanProperty(String propertyName, String envVarName, boolean defaultValue) {
        // Only "true", ignoring case, parses as true. Any other configured text, including a
        // misspelling, yields false rather than the default.
        String value = getProperty(propertyName, envVarName, String.valueOf(defaultValue));
        return Boolean.parseBoolean(value);
    }

    /**
     * Gets an integer configuration property
     * 
     * @param propertyName The property name in application.properties
     * @param envVarName   The environment variable name
     * @param defaultValue Default value if neither property nor env var is found
     * @return The configuration value as integer
     */
    public static int getIntProperty(String propertyName, String envVarName, int defaultValue) {
        // A non-numeric or out-of-range value is logged and replaced by defaultValue instead of
        // throwing. Example: "abc" or "3000000000" returns defaultValue.
        String value = getProperty(propertyName, envVarName, String.valueOf(defaultValue));
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            logger.error("Invalid integer value for " + propertyName + ": " + (value) + ", using default: "
                    + defaultValue + " , due to " + ExceptionUtil.getDetails(e));
            return defaultValue;
        }
    }

    /**
     * Gets a long configuration property
     * 
     * @param propertyName The property name in application.properties
     * @param envVarName   The environment variable name
     * @param defaultValue Default value if neither property nor env var is found
     * @return The configuration value as long
     */
    public static long getLongProperty(String propertyName, String envVarName, long defaultValue) {
        String value = getProperty(propertyName, envVarName, String.valueOf(defaultValue));
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            logger.error("Invalid long value for " + propertyName + ": " + (value) + ", using default: "
                    + defaultValue + ", due to " + ExceptionUtil.getDetails(e));
            return defaultValue;
        }
    }

    /**
     * Gets a double configuration property
     * 
     * @param propertyName The property name in application.properties
     * @param envVarName   The environment variable name
     * @param defaultValue Default value if neither property nor env var is found
     * @return The configuration value as double
     */
    public static double getDoubleProperty(String propertyName, String envVarName, double defaultValue) {
        String value = getProperty(propertyName, envVarName, String.valueOf(defaultValue));
        try {
            // Double.parseDouble also accepts forms such as "1e3", "NaN" and "Infinity", so these
            // pass through unchanged.
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            logger.error("Invalid double value for " + propertyName + ": " + (value) + ", using default: "
                    + defaultValue + ", due to " + ExceptionUtil.getDetails(e));
            return defaultValue;
        }
    }

    /**
     * Reloads properties from file
     */
    public static void reloadProperties() {
        // Swaps in a new property set. Values that callers have already read are not updated.
        loadProperties();
    }

    /**
     * Gets all loaded properties
     * 
     * @return New Properties object backed by the loaded properties as defaults
     */
    public static Properties getAllProperties() {
        // The loaded properties become the defaults of the returned object. getProperty and
        // stringPropertyNames see them, but size() and entrySet() start empty. Changes to the
        // returned object do not reach the loader.
        return new Properties(properties);
    }
}
