/*
 * Holds the settings for the LLM chat system as a mutable bean: each field starts at a built-in
 * default and is overwritten through its setter, which the loader does for the keys it finds in
 * the JSON file. Beyond plain getters and setters, llmBaseUrlOr normalizes the base URL and
 * getConfigSummary gives a short log line. equals and hashCode compare whole instances by their
 * Gson JSON form, so every field, secrets included, takes part in equality.
 */
package ai.brivetix.config;

/**
 * Configuration class for briveTix LLM chat system.
 * Contains all configurable values for LLM providers, streaming, and memory management.
 */
public class YCrashBuddyConfig {
    
    // LLM Provider Configuration
    private String llmProvider = "gemini";
    /**
     * No default: stays null until set from the file or, when the file leaves it blank, from the
     * LLM_API_KEY environment variable by the loader.
     */
    private String llmApiKey;
    private String llmModelName = "gemini-2.0-flash";
    private String llmEmbeddingModelName = "text-embedding-004";
    
    // Streaming Configuration
    private boolean llmStreamingEnabled = true;
    private String llmStreamingFormat = "chunked";

    // LLM chat parameters
    private int llmMaxRetries = 3;          // LLM general call configuration
    private long llmTimeoutMs = 30000;                       // LLM general call configuration (e.g., 30s)
    
    // Memory Configuration
    private int memoryMaxMessages = 50;
    private String memoryStrategy = "hybrid";
    
    // Enhanced Memory Features
    private boolean enhancedMemoryEnabled = true;
    private boolean smartContextEnabled = true;
    private boolean advancedSummaryEnabled = true;
    private boolean advancedCompressionEnabled = true;
    private boolean autoOptimizeEnabled = true;
    private int optimizationIntervalMinutes = 60;
    private double similarityThreshold = 0.7;
    private int maxContextDocuments = 8;
    
    // Document Processing Configuration
    private int chunkSize = 1000;
    private int chunkOverlap = 200;

    // AI analysis configuration (timeouts)
    private int analysisTimeoutMs = 30000;                    // e.g., 30s for heavy analysis paths

    // File upload configuration
    private long fileUploadMaxBytes = 1_000_000;
    
    // Base URL of the LLM provider's API (null: the provider's public host); OpenAI key and token cap
    private String llmBaseUrl;
    private String openaiApiKey;
    /**
     * Primitive, so it reads 0 until setMaxAllowedTokens is called; the loader calls it only when
     * the file has the key.
     */
    private long maxAllowedTokens;

    public String getLlmBaseUrl() { return llmBaseUrl; }
    public void setLlmBaseUrl(String llmBaseUrl) { this.llmBaseUrl = llmBaseUrl; }

    /** The base URL to use: the configured one without a trailing slash, else the provider's default. */
    public String llmBaseUrlOr(String providerDefault) {
        // Trimming comes first and then every trailing slash is removed, so " base/// " becomes
        // "base". A null, empty or whitespace-only value returns providerDefault unchanged, and
        // the stored field itself is never modified.
        return llmBaseUrl == null || llmBaseUrl.trim().isEmpty() ? providerDefault : llmBaseUrl.trim().replaceAll("/+$", "");
    }

    public String getOpenaiApiKey() { return openaiApiKey; }
    public void setOpenaiApiKey(String openaiApiKey) { this.openaiApiKey = openaiApiKey; }

    public long getMaxAllowedTokens() { return maxAllowedTokens; }
    public void setMaxAllowedTokens(long maxAllowedTokens) { this.maxAllowedTokens = maxAllowedTokens; }

    // Getters and Setters
    public String getLlmProvider() { return llmProvider; }
    public void setLlmProvider(String llmProvider) { this.llmProvider = llmProvider; }
    
    public String getLlmApiKey() { return llmApiKey; }
    public void setLlmApiKey(String llmApiKey) { this.llmApiKey = llmApiKey; }
    
    public String getLlmModelName() { return llmModelName; }
    public void setLlmModelName(String llmModelName) { this.llmModelName = llmModelName; }
    
    public String getLlmEmbeddingModelName() { return llmEmbeddingModelName; }
    public void setLlmEmbeddingModelName(String llmEmbeddingModelName) { this.llmEmbeddingModelName = llmEmbeddingModelName; }
    
    public boolean isLlmStreamingEnabled() { return llmStreamingEnabled; }
    public void setLlmStreamingEnabled(boolean llmStreamingEnabled) { this.llmStreamingEnabled = llmStreamingEnabled; }
    
    public String getLlmStreamingFormat() { return llmStreamingFormat; }
    public void setLlmStreamingFormat(String llmStreamingFormat) { this.llmStreamingFormat = llmStreamingFormat; }

    public int getLlmMaxRetries() { return llmMaxRetries; }
    public void setLlmMaxRetries(int llmMaxRetries) { this.llmMaxRetries = llmMaxRetries; }

    public long getLlmTimeoutMs() { return llmTimeoutMs; }
    public void setLlmTimeoutMs(long llmTimeoutMs) { this.llmTimeoutMs = llmTimeoutMs; }
    
    public int getMemoryMaxMessages() { return memoryMaxMessages; }
    public void setMemoryMaxMessages(int memoryMaxMessages) { this.memoryMaxMessages = memoryMaxMessages; }
    
    public String getMemoryStrategy() { return memoryStrategy; }
    public void setMemoryStrategy(String memoryStrategy) { this.memoryStrategy = memoryStrategy; }
    
    public boolean isEnhancedMemoryEnabled() { return enhancedMemoryEnabled; }
    public void setEnhancedMemoryEnabled(boolean enhancedMemoryEnabled) { this.enhancedMemoryEnabled = enhancedMemoryEnabled; }
    
    public boolean isSmartContextEnabled() { return smartContextEnabled; }
    public void setSmartContextEnabled(boolean smartContextEnabled) { this.smartContextEnabled = smartContextEnabled; }
    
    public boolean isAdvancedSummaryEnabled() { return advancedSummaryEnabled; }
    public void setAdvancedSummaryEnabled(boolean advancedSummaryEnabled) { this.advancedSummaryEnabled = advancedSummaryEnabled; }
    
    public boolean isAdvancedCompressionEnabled() { return advancedCompressionEnabled; }
    public void setAdvancedCompressionEnabled(boolean advancedCompressionEnabled) { this.advancedCompressionEnabled = advancedCompressionEnabled; }
    
    public boolean isAutoOptimizeEnabled() { return autoOptimizeEnabled; }
    public void setAutoOptimizeEnabled(boolean autoOptimizeEnabled) { this.autoOptimizeEnabled = autoOptimizeEnabled; }
    
    public int getOptimizationIntervalMinutes() { return optimizationIntervalMinutes; }
    public void setOptimizationIntervalMinutes(int optimizationIntervalMinutes) { this.optimizationIntervalMinutes = optimizationIntervalMinutes; }
    
    public double getSimilarityThreshold() { return similarityThreshold; }
    public void setSimilarityThreshold(double similarityThreshold) { this.similarityThreshold = similarityThreshold; }
    
    public int getMaxContextDocuments() { return maxContextDocuments; }
    public void setMaxContextDocuments(int maxContextDocuments) { this.maxContextDocuments = maxContextDocuments; }
    
    public int getChunkSize() { return chunkSize; }
    public void setChunkSize(int chunkSize) { this.chunkSize = chunkSize; }
    
    public int getChunkOverlap() { return chunkOverlap; }
    public void setChunkOverlap(int chunkOverlap) { this.chunkOverlap = chunkOverlap; }

    public int getAnalysisTimeoutMs() { return analysisTimeoutMs; }
    public void setAnalysisTimeoutMs(int analysisTimeoutMs) { this.analysisTimeoutMs = analysisTimeoutMs; }

    /**
     * The default of 1_000_000 is a decimal million bytes, 48,576 short of 1 MiB (1,048,576).
     */
    public long getFileUploadMaxBytes() { return fileUploadMaxBytes; }
    public void setFileUploadMaxBytes(long fileUploadMaxBytes) { this.fileUploadMaxBytes = fileUploadMaxBytes; }
    
    // Security configuration
    private String securityAllowlistedDomains;
    /**
     * These use boxed types with no initializer, so each stays null until its setter runs, unlike
     * the primitive settings above, which always hold a default. Callers must handle null, for
     * example before unboxing getSecurityMaxPromptLength into an int.
     */
    private Boolean securityRequireAuthorizationHint;
    private Integer securityMaxPromptLength;
    private Double securityRiskScoreThreshold;
    private String securityRegexDangerousCode;
    private String securityRegexExploitLanguage;
    private String securityRegexRiskyTools;
    
    public String getSecurityAllowlistedDomains() { return securityAllowlistedDomains; }
    public void setSecurityAllowlistedDomains(String securityAllowlistedDomains) { this.securityAllowlistedDomains = securityAllowlistedDomains; }
    
    public Boolean getSecurityRequireAuthorizationHint() { return securityRequireAuthorizationHint; }
    public void setSecurityRequireAuthorizationHint(Boolean securityRequireAuthorizationHint) { this.securityRequireAuthorizationHint = securityRequireAuthorizationHint; }
    
    public Integer getSecurityMaxPromptLength() { return securityMaxPromptLength; }
    public void setSecurityMaxPromptLength(Integer securityMaxPromptLength) { this.securityMaxPromptLength = securityMaxPromptLength; }
    
    public Double getSecurityRiskScoreThreshold() { return securityRiskScoreThreshold; }
    public void setSecurityRiskScoreThreshold(Double securityRiskScoreThreshold) { this.securityRiskScoreThreshold = securityRiskScoreThreshold; }
    
    public String getSecurityRegexDangerousCode() { return securityRegexDangerousCode; }
    public void setSecurityRegexDangerousCode(String securityRegexDangerousCode) { this.securityRegexDangerousCode = securityRegexDangerousCode; }
    
    public String getSecurityRegexExploitLanguage() { return securityRegexExploitLanguage; }
    public void setSecurityRegexExploitLanguage(String securityRegexExploitLanguage) { this.securityRegexExploitLanguage = securityRegexExploitLanguage; }
    
    public String getSecurityRegexRiskyTools() { return securityRegexRiskyTools; }
    public void setSecurityRegexRiskyTools(String securityRegexRiskyTools) { this.securityRegexRiskyTools = securityRegexRiskyTools; }
    
    /**
     * Get configuration as a formatted string for logging
     */
    public String getConfigSummary() {
        // With the defaults this yields YCrashBuddyConfig{provider=gemini, model=gemini-2.0-flash,
        // memory=hybrid, streaming=true}. No key, base URL or security setting appears in it.
        return String.format(
            "YCrashBuddyConfig{provider=%s, model=%s, memory=%s, streaming=%s}",
            llmProvider, llmModelName, memoryStrategy, llmStreamingEnabled
        );
    }

    /**
     * Two configurations are equal when every setting is, so the service factory built for one is
     * reused for a configuration loaded again from the same file.
     */
    @Override
    public boolean equals(Object o) {
        // Serializes both objects with a fresh default Gson and compares the strings. Default Gson
        // drops null fields, so a field that is null on both sides matches. A difference in any
        // field, including the API keys, makes the configurations unequal.
        return this == o || (o instanceof YCrashBuddyConfig
                && new com.google.gson.Gson().toJson(this).equals(new com.google.gson.Gson().toJson(o)));
    }

    @Override
    public int hashCode() {
        // Hashes the same JSON string that equals compares, so equal configurations always get
        // equal hash codes. A setter call after the object is stored as a hash key changes its
        // hash.
        return new com.google.gson.Gson().toJson(this).hashCode();
    }
}
