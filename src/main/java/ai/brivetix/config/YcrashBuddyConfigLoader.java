/*
 * Builds one YCrashBuddyConfig from its defaults, reads brivetix-config.json through FileUtil,
 * parses it with Gson into ConfigDto and copies over only the keys that are present. A blank API
 * key is then filled from LLM_API_KEY, and the result goes through ConfigurationValidator:
 * ERROR-level issues abort the load, while lesser ones are only logged. Every failure leaves
 * readBriveTixConfigFile as an IllegalStateException, and no config is cached between calls.
 */
package ai.brivetix.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static utility that builds one YCrashBuddyConfig from defaults, the brivetix-config.json resource
 * and the environment. The private constructor blocks instantiation.
 */
public class YcrashBuddyConfigLoader {
    protected static final Logger s_logger = LogManager.getLogger(YcrashBuddyConfigLoader.class);

    private static final String DEFAULT_RESOURCE_NAME = "brivetix-config.json";
    /**
     * serializeNulls affects only output. When parsing, a key missing from the file and a key set
     * to null both leave the DTO field null.
     */
    private static final Gson gson = new GsonBuilder().serializeNulls().create();

    private YcrashBuddyConfigLoader() { }

    /**
     * Each call rereads the file and returns a new instance. The catch also receives the
     * IllegalStateExceptions thrown inside the try, so each is logged and rethrown as a new
     * IllegalStateException that carries the same message and no cause.
     */
    public static YCrashBuddyConfig readBriveTixConfigFile() {
        YCrashBuddyConfig config = new YCrashBuddyConfig();
        try {
            // Try classpath resource
            ConfigDto dto = readDtoFromPreferredSource();

            // Null here covers a missing resource, a read error and JSON that fails to parse,
            // because those helpers log the problem and return null instead of throwing.
            if (dto == null) {
                throw new IllegalStateException(DEFAULT_RESOURCE_NAME + " file not found");
            }

            // The file is copied first so that a key in the file takes precedence. The environment
            // is consulted only when the file left the key null or whitespace-only, as with
            // "llmApiKey": "  ".
            applyDto(dto, config);

            // Environment variable support for sensitive secrets
            if (config.getLlmApiKey() == null || config.getLlmApiKey().trim().isEmpty()) {
                String env = System.getenv("LLM_API_KEY");
                if (StringUtil.isValid(env)) {
                    config.setLlmApiKey(env.trim());
                    s_logger.info("llmApiKey loaded from environment variable LLM_API_KEY");
                }
            }

            // Validate configuration using the ConfigurationValidator utility
            ConfigurationValidator.ValidationResult vr = ConfigurationValidator.validateConfiguration(config);
            // Validation runs after the environment lookup, so the validator sees a key taken from
            // LLM_API_KEY. Only the ERROR level aborts; a result that is invalid at a lower level
            // has its summary logged and the config is still returned.
            if (!vr.isValid()) {
                if (ConfigurationValidator.ValidationLevel.ERROR == vr.getLevel()) {
                    List<ConfigurationValidator.ValidationIssue> issues = vr
                            .getIssuesByLevel(ConfigurationValidator.ValidationLevel.ERROR);
                    // With two issues the message reads "Invalid configuration found in
                    // brivetix-config.json:\n - A\n - B".
                    String errorMessage = issues.stream().map(ConfigurationValidator.ValidationIssue::toString)
                            .collect(Collectors.joining("\n - ",
                                    "Invalid configuration found in " + DEFAULT_RESOURCE_NAME + ":\n - ", ""));
                    throw new IllegalStateException(errorMessage);
                } else {
                    s_logger.info(vr.getSummary()); // Log summary if only warnings/info issues
                }
            }

            return config;

        } catch (Exception e) {
            s_logger.error("Failed to read the " + DEFAULT_RESOURCE_NAME + " file - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException(e.getMessage());
        }
    }

    private static ConfigDto readDtoFromPreferredSource() {
        // try-with-resources closes the stream. A null stream falls through to return null, which
        // the caller turns into the not-found exception.
        try (InputStream is = FileUtil.getInputStream(DEFAULT_RESOURCE_NAME)) {
            if (is != null) {
                return parseDto(readAll(is));
            }
        } catch (IOException e) {
            s_logger.error("Failed to read buddy-config.json from classpath - " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    private static ConfigDto readDtoFromFile(File file) {
        if (file == null || !file.exists() || !file.isFile()) return null;
        try (InputStream in = new FileInputStream(file)) {
            return parseDto(readAll(in));
        } catch (IOException e) {
            s_logger.error("Failed to read buddy-config.json from " + file.getAbsolutePath() + ". Due to - " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Every byte is collected before decoding as UTF-8, so a multi-byte character split across two
     * 8192-byte reads still decodes correctly. The caller opens and closes the input stream.
     */
    private static String readAll(InputStream in) throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int r;
            while ((r = in.read(buf)) != -1) baos.write(buf, 0, r);
            return baos.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Gson reports malformed JSON, and a type mismatch such as text in a numeric field, as
     * JsonSyntaxException. This method logs it and returns null, which the caller treats like a
     * missing resource.
     */
    private static ConfigDto parseDto(String json) {
        try {
            return gson.fromJson(json, ConfigDto.class);
        } catch (JsonSyntaxException e) {
            s_logger.error("Invalid JSON in buddy-config.json - " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Each field is copied only when non-null, so keys absent from the JSON keep the bean's
     * defaults. For {"llmModelName":"m","chunkSize":500} only those two settings change and
     * llmProvider stays gemini. Values are copied as given, with no range checks.
     */
    private static void applyDto(ConfigDto dto, YCrashBuddyConfig cfg) {
        if (dto.llmProvider != null) cfg.setLlmProvider(dto.llmProvider);

        if (dto.llmApiKey != null) cfg.setLlmApiKey(dto.llmApiKey);

        if (dto.llmModelName != null) cfg.setLlmModelName(dto.llmModelName);

        if (dto.llmEmbeddingModelName != null) cfg.setLlmEmbeddingModelName(dto.llmEmbeddingModelName);

        if (dto.llmStreamingEnabled != null) cfg.setLlmStreamingEnabled(dto.llmStreamingEnabled);

        if (dto.llmStreamingFormat != null) cfg.setLlmStreamingFormat(dto.llmStreamingFormat);

        if (dto.llmMaxRetries != null) cfg.setLlmMaxRetries(dto.llmMaxRetries);

        if (dto.llmTimeoutMs != null) cfg.setLlmTimeoutMs(dto.llmTimeoutMs);

        if (dto.memoryMaxMessages != null) cfg.setMemoryMaxMessages(dto.memoryMaxMessages);

        if (dto.memoryStrategy != null) cfg.setMemoryStrategy(dto.memoryStrategy);

        if (dto.enhancedMemoryEnabled != null) cfg.setEnhancedMemoryEnabled(dto.enhancedMemoryEnabled);

        if (dto.smartContextEnabled != null) cfg.setSmartContextEnabled(dto.smartContextEnabled);

        if (dto.advancedSummaryEnabled != null) cfg.setAdvancedSummaryEnabled(dto.advancedSummaryEnabled);

        if (dto.advancedCompressionEnabled != null) cfg.setAdvancedCompressionEnabled(dto.advancedCompressionEnabled);

        if (dto.autoOptimizeEnabled != null) cfg.setAutoOptimizeEnabled(dto.autoOptimizeEnabled);

        if (dto.optimizationIntervalMinutes != null) cfg.setOptimizationIntervalMinutes(dto.optimizationIntervalMinutes);

        if (dto.similarityThreshold != null) cfg.setSimilarityThreshold(dto.similarityThreshold);

        if (dto.maxContextDocuments != null) cfg.setMaxContextDocuments(dto.maxContextDocuments);

        if (dto.chunkSize != null) cfg.setChunkSize(dto.chunkSize);

        if (dto.chunkOverlap != null) cfg.setChunkOverlap(dto.chunkOverlap);

        if (dto.analysisTimeoutMs != null) cfg.setAnalysisTimeoutMs(dto.analysisTimeoutMs);

        if (dto.fileUploadMaxBytes != null) cfg.setFileUploadMaxBytes(dto.fileUploadMaxBytes);
        if (dto.llmBaseUrl != null) cfg.setLlmBaseUrl(dto.llmBaseUrl);
        if (dto.openaiApiKey != null) cfg.setOpenaiApiKey(dto.openaiApiKey);
        if (dto.maxAllowedTokens != null) cfg.setMaxAllowedTokens(dto.maxAllowedTokens);

    }

    /**
     * DTO class for JSON deserialization
     */
    private static final class ConfigDto {
        /**
         * Field names must match the JSON keys exactly, because Gson maps them by name. Boxed
         * types let a missing key stay null instead of becoming 0 or false, and null is what
         * applyDto tests for.
         */
        String llmProvider;
        String llmApiKey;
        String llmModelName;
        String llmEmbeddingModelName;
        Boolean llmStreamingEnabled;
        String llmStreamingFormat;
        Integer llmMaxRetries;
        Long llmTimeoutMs;
        Integer memoryMaxMessages;
        String memoryStrategy;
        Boolean enhancedMemoryEnabled;
        Boolean smartContextEnabled;
        Boolean advancedSummaryEnabled;
        Boolean advancedCompressionEnabled;
        Boolean autoOptimizeEnabled;
        Integer optimizationIntervalMinutes;
        Double similarityThreshold;
        Integer maxContextDocuments;
        Integer chunkSize;
        Integer chunkOverlap;
        Integer analysisTimeoutMs;
        Long fileUploadMaxBytes;
        String llmBaseUrl;
        String openaiApiKey;
        Long maxAllowedTokens;
    }

}
