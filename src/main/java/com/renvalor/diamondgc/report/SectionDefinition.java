package com.renvalor.diamondgc.report;

import com.renvalor.diamondgc.runtime.GCRuntimeProfile;
import com.renvalor.framework.entity.Runtime;

import java.util.function.Predicate;

/**
 * Immutable configuration for a single GC report section.
 *
 * <p>Sections are declaratively configured in {@link SectionRegistry} and
 * decide their own visibility based on the current runtime.</p>
 *
 * <p><strong>Example usage:</strong></p>
 * <pre>
 * SectionDefinition section = SectionDefinition.builder("tenuring-summary")
 *     .titleKey("gc.section.tenuringSummary.title")
 *     .jspIncludePath("section-tenuring-summary-new.jsp")
 *     .visibility(SectionDefinition.Visibility.supportsTenuring())
 *     .build();
 *
 * if (section.isVisible(runtimeProfile)) {
 *     // Render section
 * }
 * </pre>
 *
 * @see SectionRegistry
 * @see GCRuntimeProfile
 */
public final class SectionDefinition {

    private final String sectionId;
    private final String titleKey;
    private final String helpTextKey;
    private final String descriptionKey;
    private final Predicate<GCRuntimeProfile> visibilityPredicate;
    private final String jspIncludePath;

    /**
     * Private constructor - use builder() instead
     */
    private SectionDefinition(Builder builder) {
        // Fields are copied from the builder once, so changing the builder after build does not
        // affect this instance.
        this.sectionId = builder.sectionId;
        this.titleKey = builder.titleKey;
        this.helpTextKey = builder.helpTextKey;
        this.descriptionKey = builder.descriptionKey;
        this.visibilityPredicate = builder.visibilityPredicate;
        this.jspIncludePath = builder.jspIncludePath;
    }

    /**
     * Gets the unique section identifier
     *
     * @return Section ID (e.g., "heap-usage", "tenuring-summary")
     */
    public String getSectionId() {
        return sectionId;
    }

    /**
     * Gets the message key for section title (e.g., "gc.section.tenuringSummary.title")
     *
     * @return Title message key
     */
    public String getTitleKey() {
        return titleKey;
    }

    /**
     * Gets the message key for help text (optional, can be null)
     *
     * @return Help text message key or null
     */
    public String getHelpTextKey() {
        return helpTextKey;
    }

    /**
     * Gets the message key for description (optional, can be null)
     *
     * @return Description message key or null
     */
    public String getDescriptionKey() {
        return descriptionKey;
    }

    /**
     * Gets the JSP include path for this section
     *
     * @return JSP file path
     */
    public String getJspIncludePath() {
        return jspIncludePath;
    }

    /**
     * Determines if this section should be visible for the given runtime profile
     *
     * @param profile Runtime profile
     * @return true if section should be displayed
     */
    public boolean isVisible(GCRuntimeProfile profile) {
        // A null predicate means always visible. The profile is passed through unchecked, so
        // predicates that dereference it, such as javaOnly, throw on a null profile.
        return visibilityPredicate == null || visibilityPredicate.test(profile);
    }

    /**
     * Creates a new builder for SectionDefinition
     *
     * @param sectionId Unique section identifier
     * @return Builder instance
     */
    public static Builder builder(String sectionId) {
        return new Builder(sectionId);
    }

    /**
     * Builder for SectionDefinition (Fluent API)
     */
    public static final class Builder {
        private final String sectionId;
        private String titleKey;
        private String helpTextKey;
        private String descriptionKey;
        private Predicate<GCRuntimeProfile> visibilityPredicate;
        private String jspIncludePath;

        private Builder(String sectionId) {
            // sectionId is not checked for null, and nothing here enforces that ids are unique.
            this.sectionId = sectionId;
        }

        /**
         * Sets the title message key
         *
         * @param key Message key (e.g., "gc.section.tenuringSummary.title")
         * @return Builder instance
         */
        public Builder titleKey(String key) {
            this.titleKey = key;
            return this;
        }

        /**
         * Sets the help text message key (optional)
         *
         * @param key Message key
         * @return Builder instance
         */
        public Builder helpTextKey(String key) {
            this.helpTextKey = key;
            return this;
        }

        /**
         * Sets the description message key (optional)
         *
         * @param key Message key
         * @return Builder instance
         */
        public Builder descriptionKey(String key) {
            this.descriptionKey = key;
            return this;
        }

        /**
         * Sets the visibility predicate (when to show this section)
         *
         * <p>Use Visibility.* helper methods for common conditions:</p>
         * <ul>
         *   <li>Visibility.javaOnly()</li>
         *   <li>Visibility.dotNetOnly()</li>
         *   <li>Visibility.supportsTenuring()</li>
         *   <li>Visibility.supportsMetaspace()</li>
         *   <li>Visibility.always()</li>
         * </ul>
         *
         * <p>Defaults to always visible if not set.</p>
         *
         * @param predicate Visibility condition
         * @return Builder instance
         */
        public Builder visibility(Predicate<GCRuntimeProfile> predicate) {
            // Passing null restores the always-visible default.
            this.visibilityPredicate = predicate;
            return this;
        }

        /**
         * Sets the JSP include path
         *
         * @param path Relative path to JSP file (e.g., "section-tenuring-summary-new.jsp")
         * @return Builder instance
         */
        public Builder jspIncludePath(String path) {
            this.jspIncludePath = path;
            return this;
        }

        /**
         * Builds the immutable SectionDefinition instance
         *
         * @return SectionDefinition
         */
        public SectionDefinition build() {
            // build does not validate, so titleKey and jspIncludePath may still be null in the
            // result.
            return new SectionDefinition(this);
        }
    }

    /**
     * Common visibility predicates for sections
     */
    public static class Visibility {

        /**
         * Shows section always (no conditions)
         */
        public static Predicate<GCRuntimeProfile> always() {
            // This is equivalent to leaving visibility unset.
            return p -> true;
        }

        /**
         * Shows section only for Java runtime
         */
        public static Predicate<GCRuntimeProfile> javaOnly() {
            // Enum constants are compared by identity, so every other runtime, including DOT_NET,
            // is hidden.
            return p -> p.getRuntime() == Runtime.JAVA;
        }

        /**
         * Shows section only for .NET runtime
         */
        public static Predicate<GCRuntimeProfile> dotNetOnly() {
            return p -> p.getRuntime() == Runtime.DOT_NET;
        }

        /**
         * Shows section only if runtime supports Metaspace
         */
        public static Predicate<GCRuntimeProfile> supportsMetaspace() {
            // The method reference is evaluated at test time, so visibility follows whichever
            // profile is passed to isVisible rather than one captured when the section was built.
            return GCRuntimeProfile::supportsMetaspace;
        }

        /**
         * Shows section only if runtime supports Tenuring Summary
         */
        public static Predicate<GCRuntimeProfile> supportsTenuring() {
            return GCRuntimeProfile::supportsTenuring;
        }

        /**
         * Shows section only if runtime supports PermGen
         */
        public static Predicate<GCRuntimeProfile> supportsPermGen() {
            return GCRuntimeProfile::supportsPermGen;
        }

        /**
         * Shows section only if runtime supports Safe Points
         */
        public static Predicate<GCRuntimeProfile> supportsSafePoints() {
            return GCRuntimeProfile::supportsSafePoints;
        }

        /**
         * Shows section only if runtime supports G1 Phases
         */
        public static Predicate<GCRuntimeProfile> supportsG1Phases() {
            return GCRuntimeProfile::supportsG1Phases;
        }
    }
}
