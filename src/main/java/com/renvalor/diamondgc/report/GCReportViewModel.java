package com.renvalor.diamondgc.report;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.reporter.RecommendationHTMLBuilder;
import com.renvalor.diamondgc.runtime.GCRuntimeProfile;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * ViewModel for GC Report data.
 *
 * <p>Usage:</p>
 * <pre>
 * GCReportViewModel viewModel = GCReportViewModel.builder(runtimeProfile)
 *     .addChartData("freeMemoryValuesInPercentage", freeMemoryInPercent)
 *     .addStat("hasProblemsOnArchiving", false)
 *     .withRuntimeLabels()
 *     .build();
 * </pre>
 *
 * @see GCRuntimeProfile
 */
public final class GCReportViewModel {

    private final GCRuntimeProfile runtimeProfile;
    private final Map<String, Object> chartData;
    private final Map<String, Object> stats;
    private final Map<String, Object> labels;
    private final Map<String, SectionData> sections;
    private final Map<String, Boolean> featureFlags;
    private final boolean printerFriendly;
    private final boolean exportEnabled;
    private final GCAnalysisResult result;

    private GCReportViewModel(Builder builder) {
        // runtimeProfile is never null here because the Builder constructor rejects null. The
        // result, by contrast, may be left unset and then stays null.
        this.runtimeProfile = builder.runtimeProfile;
        // Each map is copied into a fresh LinkedHashMap before wrapping, so later Builder calls
        // cannot change a built view model, and iteration keeps the builder's insertion order.
        this.chartData = Collections.unmodifiableMap(new LinkedHashMap<>(builder.chartData));
        this.stats = Collections.unmodifiableMap(new LinkedHashMap<>(builder.stats));
        this.labels = Collections.unmodifiableMap(new LinkedHashMap<>(builder.labels));
        this.sections = Collections.unmodifiableMap(new LinkedHashMap<>(builder.sections));
        this.featureFlags = Collections.unmodifiableMap(new LinkedHashMap<>(builder.featureFlags));
        this.printerFriendly = builder.printerFriendly;
        this.exportEnabled = builder.exportEnabled;
        this.result = builder.result;
    }

    // ========================================
    // Core Getters
    // ========================================

    /**
     * Gets the runtime profile for this report
     *
     * @return GCRuntimeProfile
     */
    public GCRuntimeProfile getRuntimeProfile() {
        return runtimeProfile;
    }

    /**
     * Gets chart data map
     *
     * @return Immutable chart data map
     */
    public Map<String, Object> getChartData() {
        return chartData;
    }

    /**
     * Gets statistics map
     *
     * @return Immutable stats map
     */
    public Map<String, Object> getStats() {
        return stats;
    }

    /**
     * Gets labels map (runtime-specific labels)
     *
     * @return Immutable labels map
     */
    public Map<String, Object> getLabels() {
        return labels;
    }

    /**
     * Gets sections data map
     *
     * @return Immutable sections map
     */
    public Map<String, SectionData> getSections() {
        return sections;
    }

    /**
     * Gets feature flags map
     *
     * @return Immutable feature flags map
     */
    public Map<String, Boolean> getFeatureFlags() {
        return featureFlags;
    }

    /**
     * Checks if report is printer-friendly
     *
     * @return true if printer-friendly
     */
    public boolean isPrinterFriendly() {
        return printerFriendly;
    }

    /**
     * Checks if export is enabled
     *
     * @return true if export is enabled
     */
    public boolean isExportEnabled() {
        return exportEnabled;
    }

    /**
     * Gets the analysis result
     *
     * @return GCAnalysisResult or null
     */
    public GCAnalysisResult getResult() {
        return result;
    }

    // ========================================
    // Delegate methods to result
    // ========================================

    /**
     * Gets the original filename (delegates to result)
     *
     * @return Original filename or null
     */
    public String getOrignalFileName() {
        // All five delegates return null instead of throwing when no result was set, so callers
        // must handle null from each of them.
        return result != null ? result.getOrignalFileName() : null;
    }

    /**
     * Gets the archived file path (delegates to result)
     *
     * @return Archived file path or null
     */
    public String getArchivedfilePath() {
        return result != null ? result.getArchivedfilePath() : null;
    }

    /**
     * Gets JVM heap stats (delegates to result)
     *
     * @return JVMHeapStats or null
     */
    public JVMHeapStats getJVMHeapStats() {
        return result != null ? result.getJVMHeapStats() : null;
    }

    /**
     * Gets GC log (delegates to result)
     *
     * @return GCLog or null
     */
    public GCLog getGcLog() {
        return result != null ? result.getGcLog() : null;
    }

    /**
     * Gets GC problems (delegates to result)
     *
     * @return List of GCProblemType or null
     */
    public List<GCProblemType> getGCProblems() {
        return result != null ? result.getGCProblems() : null;
    }

    // ========================================
    // Convenience methods
    // ========================================

    /**
     * Gets the premium report heading based on problem count
     *
     * @return Heading text
     */
    public String getPremiumHeading() {
        // The heading depends on the problem count. A null or empty list gives "Recommendations",
        // one problem gives "Problem detected", and three give "3 problems detected".
        List<GCProblemType> problems = getGCProblems();
        if (problems != null && problems.size() == 1) {
            return "Problem detected";
        } else if (problems != null && problems.size() > 1) {
            return problems.size() + " " + "problems detected";
        } else {
            return "Recommendations";
        }
    }

    /**
     * Gets the premium report message based on problem count
     *
     * @return Message text
     */
    public String getPremiumMessage() {
        // This uses the same three-way split as getPremiumHeading. The one- and many-problem texts
        // contain an HTML span element, so escaping the text on output would show the tag
        // literally.
        List<GCProblemType> problems = getGCProblems();
        if (problems != null && problems.size() == 1) {
            return "Our Machine Learning algorithms have identified <span class='font-extrabold'>" +
                   "memory problems</span>. To see the problems and recommended solutions become our paid subscriber.";
        } else if (problems != null && problems.size() > 1) {
            return "Our Machine Learning algorithms have identified <span class='font-extrabold'>" +
                   problems.size() + " " + "memory problems</span>. To see the problems and recommended solutions become our paid subscriber.";
        } else {
            return "Our Machine Learning algorithms have identified memory optimization recommendations. " +
                   "To see those recommendations become our paid subscriber.";
        }
    }

    // ========================================
    // Keyed accessors
    // ========================================

    /**
     * Gets chart data by key
     *
     * @param key Chart data key
     * @return Value cast to the caller's expected type
     */
    @SuppressWarnings("unchecked")
    public <T> T getChartData(String key) {
        // The cast is unchecked, so a wrong expected type fails with ClassCastException at the
        // caller's assignment, not here. A missing key yields null.
        return (T) chartData.get(key);
    }

    /**
     * Gets stat by key
     *
     * @param key Stat key
     * @return Value cast to the caller's expected type
     */
    @SuppressWarnings("unchecked")
    public <T> T getStat(String key) {
        return (T) stats.get(key);
    }

    /**
     * Gets label by key
     *
     * @param key Label key
     * @return String label or null
     */
    public String getLabel(String key) {
        // Labels are stored as Object, so any non-String value is rendered via toString(). A
        // missing key and a key mapped to null both give null.
        Object label = labels.get(key);
        return label != null ? label.toString() : null;
    }

    /**
     * Gets section data by section ID
     *
     * @param sectionId Section identifier
     * @return SectionData or null if not found
     */
    public SectionData getSectionData(String sectionId) {
        return sections.get(sectionId);
    }

    /**
     * Checks if a feature flag is enabled
     *
     * @param feature Feature name
     * @return true if feature is enabled
     */
    public boolean isFeatureEnabled(String feature) {
        // A missing flag counts as disabled. Use getFeatureFlag when absence should mean something
        // else.
        Boolean enabled = featureFlags.get(feature);
        return enabled != null && enabled;
    }

    /**
     * Gets a feature flag value
     *
     * @param feature Feature name
     * @param defaultValue Default if not set
     * @return Feature flag value or default
     */
    public boolean getFeatureFlag(String feature, boolean defaultValue) {
        // Unlike isFeatureEnabled, absence falls back to the caller's default, so a flag set to
        // false and a flag never set can be told apart.
        Boolean value = featureFlags.get(feature);
        return value != null ? value : defaultValue;
    }

    /**
     * Checks if section should be displayed (based on visibility and data)
     *
     * @param sectionId Section identifier
     * @return true if section is visible and has data
     */
    public boolean shouldDisplaySection(String sectionId) {
        // All three conditions must hold. A registered section that is hidden, or visible but
        // built with hasData false, is not displayed. hasData is the flag given at construction,
        // not a check of the map.
        SectionData section = sections.get(sectionId);
        return section != null && section.isVisible() && section.hasData();
    }

    // ========================================
    // Runtime-specific label helpers
    // ========================================

    public String getYoungGenLabel() {
        // These helpers return null when withRuntimeLabels was not called. For metaspace, permGen
        // and tenuring they also return null when the profile supplied no label.
        return getLabel("youngGen");
    }

    public String getOldGenLabel() {
        return getLabel("oldGen");
    }

    public String getFullGcLabel() {
        return getLabel("fullGc");
    }

    public String getMinorGcLabel() {
        return getLabel("minorGc");
    }

    public String getHeapLabel() {
        return getLabel("heap");
    }

    public String getMetaspaceLabel() {
        return getLabel("metaspace");
    }

    public String getPermGenLabel() {
        return getLabel("permGen");
    }

    public String getTenuringLabel() {
        return getLabel("tenuring");
    }

    // ========================================
    // Feature flag helpers
    // ========================================

    public boolean isSupportsMetaspace() {
        // These read flags set through setFeatureFlag and are not derived from the runtime
        // profile. A builder that never sets them yields false.
        return isFeatureEnabled("supportsMetaspace");
    }

    public boolean isSupportsTenuring() {
        return isFeatureEnabled("supportsTenuring");
    }

    public boolean isSupportsPermGen() {
        return isFeatureEnabled("supportsPermGen");
    }

    public boolean isSupportsSafePoints() {
        return isFeatureEnabled("supportsSafePoints");
    }

    public boolean isSupportsG1Phases() {
        return isFeatureEnabled("supportsG1Phases");
    }

    public boolean isHappyFace() {
        // This behaves like isFeatureEnabled("isHappyFace"). Only hasHappyFaceValue below
        // distinguishes "set to false" from "never set".
        Boolean value = featureFlags.get("isHappyFace");
        return value != null && value;
    }

    public boolean hasHappyFaceValue() {
        return featureFlags.containsKey("isHappyFace");
    }

    public boolean hasRecommendations() {
        return isFeatureEnabled("hasRecommendations");
    }

    /**
     * Gets GC cause recommendations as HTML.
     *
     * @return GC cause recommendation content as HTML, or empty string without a result
     */
    public String getGCCauseRecommendationsHTML() {
        // Without a result no recommendations are read and an empty string is returned, so
        // templates can output this without a null check.
        if (result == null) return "";
        return RecommendationHTMLBuilder.getContent(result.getGCCauseRecommendations());
    }

    /**
     * Gets JVM heap size recommendations as HTML.
     *
     * @return Heap size recommendation content as HTML, or empty string without a result
     */
    public String getJvmHeapSizeRecommendationsHTML() {
        if (result == null) return "";
        return RecommendationHTMLBuilder.getContent(result.getJvmHeapSizeRecommendations());
    }

    public boolean isYCrashReport() {
        return isFeatureEnabled("isYCrashReport");
    }

    // ========================================
    // Visibility Helpers
    // ========================================

    /**
     * Checks if show happy face UI (happy face AND not YCrash report)
     *
     * @return true if should show happy face UI
     */
    public boolean shouldShowHappyFaceUI() {
        // The happy face is hidden whenever isYCrashReport is set, even if isHappyFace is true.
        return isHappyFace() && !isYCrashReport();
    }

    /**
     * Checks if show errors and recommendations section: either the happy face flag
     * was set to false, or recommendations are flagged as present.
     *
     * @return true if should show errors and recommendations
     */
    public boolean shouldShowErrorsAndRecommendations() {
        // && binds tighter than ||, so this reads as (flag present and false) or
        // hasRecommendations. A report that never set isHappyFace shows this section only when
        // hasRecommendations is set.
        return hasHappyFaceValue() && !isHappyFace() || hasRecommendations();
    }

    // ========================================
    // Value formatters
    // ========================================

    /**
     * Gets chart data as string
     *
     * @param key Chart data key
     * @return String representation or empty string
     */
    public String getChartDataString(String key) {
        // A missing key and a null value both give "", so a template never prints the text "null".
        Object value = chartData.get(key);
        if (value == null) {
            return "";
        }
        return value.toString();
    }

    /**
     * Gets stat as string
     *
     * @param key Stat key
     * @return String representation or empty string
     */
    public String getStatString(String key) {
        Object value = stats.get(key);
        if (value == null) {
            return "";
        }
        return value.toString();
    }

    /**
     * Creates a new builder
     *
     * @param runtimeProfile Runtime profile
     * @return Builder
     */
    public static Builder builder(GCRuntimeProfile runtimeProfile) {
        return new Builder(runtimeProfile);
    }

    /**
     * Builder for GCReportViewModel
     */
    public static final class Builder {
        private final GCRuntimeProfile runtimeProfile;
        private final Map<String, Object> chartData = new LinkedHashMap<>();
        private final Map<String, Object> stats = new LinkedHashMap<>();
        private final Map<String, Object> labels = new LinkedHashMap<>();
        private final Map<String, SectionData> sections = new LinkedHashMap<>();
        private final Map<String, Boolean> featureFlags = new LinkedHashMap<>();
        private boolean printerFriendly;
        private boolean exportEnabled;
        private GCAnalysisResult result;

        public Builder(GCRuntimeProfile runtimeProfile) {
            // The profile is required up front because withRuntimeLabels dereferences it, and the
            // built model hands it out unchecked.
            this.runtimeProfile = Objects.requireNonNull(runtimeProfile, "runtimeProfile cannot be null");
        }

        public Builder addChartData(String key, Object value) {
            // put overwrites. Adding the same key twice keeps the last value but the first
            // insertion position.
            chartData.put(key, value);
            return this;
        }

        public Builder addStat(String key, Object value) {
            stats.put(key, value);
            return this;
        }

        public Builder addLabel(String key, String label) {
            labels.put(key, label);
            return this;
        }

        public Builder addSection(String sectionId, SectionData sectionData) {
            sections.put(sectionId, sectionData);
            return this;
        }

        /**
         * Sets a feature flag
         */
        public Builder setFeatureFlag(String feature, boolean enabled) {
            featureFlags.put(feature, enabled);
            return this;
        }

        /**
         * Adds runtime-specific labels automatically from GCRuntimeProfile
         */
        public Builder withRuntimeLabels() {
            // The six base labels are added even if the profile returns null for them. The three
            // optional labels are skipped when null, so their keys stay absent. Labels added
            // earlier with the same keys are overwritten, while labels added afterwards override
            // the profile's.
            addLabel("runtime", runtimeProfile.getDisplayText());
            addLabel("youngGen", runtimeProfile.getYoungGenLabel());
            addLabel("oldGen", runtimeProfile.getOldGenLabel());
            addLabel("fullGc", runtimeProfile.getFullGcLabel());
            addLabel("minorGc", runtimeProfile.getMinorGcLabel());
            addLabel("heap", runtimeProfile.getHeapLabel());

            if (runtimeProfile.getMetaspaceLabel() != null) {
                addLabel("metaspace", runtimeProfile.getMetaspaceLabel());
            }
            if (runtimeProfile.getPermGenLabel() != null) {
                addLabel("permGen", runtimeProfile.getPermGenLabel());
            }
            if (runtimeProfile.getTenuringLabel() != null) {
                addLabel("tenuring", runtimeProfile.getTenuringLabel());
            }
            return this;
        }

        public Builder printerFriendly(boolean printerFriendly) {
            this.printerFriendly = printerFriendly;
            return this;
        }

        public Builder exportEnabled(boolean exportEnabled) {
            this.exportEnabled = exportEnabled;
            return this;
        }

        public Builder result(GCAnalysisResult result) {
            this.result = result;
            return this;
        }

        public GCReportViewModel build() {
            return new GCReportViewModel(this);
        }
    }

    /**
     * Section data wrapper
     */
    public static final class SectionData {
        private final String sectionId;
        private final Map<String, Object> data;
        private final boolean visible;
        private final boolean hasData;

        public SectionData(String sectionId, Map<String, Object> data,
                          boolean visible, boolean hasData) {
            this.sectionId = sectionId;
            // Null data becomes an empty map, so get and the typed getters never need a null check
            // on the map.
            this.data = data != null
                ? Collections.unmodifiableMap(new LinkedHashMap<>(data))
                : Collections.emptyMap();
            this.visible = visible;
            // hasData is stored as given and not checked against data. Only the visible factory
            // derives it.
            this.hasData = hasData;
        }

        public String getSectionId() {
            return sectionId;
        }

        public Map<String, Object> getData() {
            return data;
        }

        public boolean isVisible() {
            return visible;
        }

        public boolean hasData() {
            return hasData;
        }

        /**
         * Convenience getter for section-specific data
         */
        @SuppressWarnings("unchecked")
        public <T> T get(String key) {
            return (T) data.get(key);
        }

        /**
         * Convenience getter for String values
         */
        public String getString(String key, String defaultValue) {
            Object value = data.get(key);
            // String.valueOf turns any non-null value into text, so only absence yields the
            // default.
            return value != null ? String.valueOf(value) : defaultValue;
        }

        /**
         * Convenience getter for Boolean values
         */
        public Boolean getBoolean(String key, Boolean defaultValue) {
            Object value = data.get(key);
            if (value == null) return defaultValue;
            if (value instanceof Boolean) return (Boolean) value;
            // A String is parsed with Boolean.parseBoolean, so "TRUE" gives true and "yes" gives
            // false rather than the default. Any other type falls back to the default.
            if (value instanceof String) return Boolean.parseBoolean((String) value);
            return defaultValue;
        }

        /**
         * Convenience getter for Float values
         */
        public Float getFloat(String key, Float defaultValue) {
            Object value = data.get(key);
            if (value == null) return defaultValue;
            if (value instanceof Float) return (Float) value;
            // Other Numbers are narrowed. A Double 2.5 stays 2.5, but a large Long can lose
            // low-order digits to float precision.
            if (value instanceof Number) return ((Number) value).floatValue();
            return defaultValue;
        }

        /**
         * Convenience getter for Integer values
         */
        public Integer getInteger(String key, Integer defaultValue) {
            Object value = data.get(key);
            if (value == null) return defaultValue;
            if (value instanceof Integer) return (Integer) value;
            // Other Numbers are narrowed. A Double 2.9 gives 2, and a Long 4294967297 (2^32 + 1)
            // gives 1 because intValue keeps only the low 32 bits.
            if (value instanceof Number) return ((Number) value).intValue();
            return defaultValue;
        }

        /**
         * Convenience getter for Long values
         */
        public Long getLong(String key, Long defaultValue) {
            Object value = data.get(key);
            if (value == null) return defaultValue;
            if (value instanceof Long) return (Long) value;
            // A Double 2.9 gives 2. A non-numeric value such as the String "5" is not parsed and
            // returns the default.
            if (value instanceof Number) return ((Number) value).longValue();
            return defaultValue;
        }

        // ========================================
        // Factory Methods for Common Sections
        // ========================================

        /**
         * Creates empty section data
         */
        public static SectionData empty(String sectionId) {
            // This gives the same result as hidden(): an invisible section with an empty data map
            // and hasData false.
            return new SectionData(sectionId, null, false, false);
        }

        /**
         * Creates visible section with data
         */
        public static SectionData visible(String sectionId, Map<String, Object> data) {
            // hasData is derived here. A null or empty map gives false, so shouldDisplaySection
            // rejects the section even though visible is true.
            return new SectionData(sectionId, data, true, data != null && !data.isEmpty());
        }

        /**
         * Creates hidden section (won't be displayed)
         */
        public static SectionData hidden(String sectionId) {
            return new SectionData(sectionId, null, false, false);
        }
    }
}
