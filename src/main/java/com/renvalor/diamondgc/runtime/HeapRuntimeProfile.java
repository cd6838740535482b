/*
 * Holds a fixed, immutable set of text labels for each runtime: a display name and a title for its
 * arguments section. A static initializer builds each profile through the private Builder and
 * registers it in an EnumMap keyed by runtime. of() then maps the requested runtime onto a
 * registered key and returns that shared instance. A null or unlisted runtime falls back to the
 * JAVA profile, so callers get the JVM labels instead of an error.
 */
package com.renvalor.diamondgc.runtime;

import com.renvalor.framework.entity.Runtime;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

public final class HeapRuntimeProfile {

    /**
     * Filled only during class initialization and read-only afterwards. This declaration must stay
     * above the static block: static initializers run in textual order, and register() would
     * otherwise see a null map.
     */
    private static final Map<Runtime, HeapRuntimeProfile> PROFILES =
            new EnumMap<>(Runtime.class);

    private final Runtime runtime;
    private final String displayText;
    private final String runtimeArgumentsSectionTitleText;

    static {
        // Each profile is built and then registered; registering the same runtime twice would
        // silently replace the earlier profile.
        register(builder(Runtime.JAVA)
                .displayText("JVM")
                .runtimeArgumentsSectionTitleText("JVM Arguments")
                .build());

        register(builder(Runtime.DOT_NET)
                .displayText(".NET")
                .runtimeArgumentsSectionTitleText(".NET GC Arguments")
                .build());

        register(builder(Runtime.PYTHON)
                .displayText("Python")
                .runtimeArgumentsSectionTitleText("Python GC Arguments")
                .build());
    }

    private HeapRuntimeProfile(Builder b) {
        this.runtime = b.runtime;
        this.displayText = b.displayText;
        this.runtimeArgumentsSectionTitleText = b.runtimeArgumentsSectionTitleText;
    }

    /**
     * Returns the shared profile, not a copy. For example, DOT_NET yields ".NET" and ".NET GC
     * Arguments", while null or any constant not named in the switch yields the JAVA profile with
     * "JVM".
     */
    public static HeapRuntimeProfile of(Runtime runtimeType) {
        if (runtimeType == null) {
            return PROFILES.get(Runtime.JAVA);
        }

        Runtime runtime;

        switch (runtimeType) {
            case JAVA:
                runtime = Runtime.JAVA;
                break;

            case DOT_NET:
                runtime = Runtime.DOT_NET;
                break;

            case PYTHON:
                runtime = Runtime.PYTHON;
                break;

            default:
                runtime = Runtime.JAVA;
                break;
        }

        HeapRuntimeProfile p = PROFILES.get(runtime);

        // Reached only if the runtime chosen by the switch has no profile registered in the static
        // block.
        if (p == null) {
            throw new IllegalArgumentException(
                    "No profile registered for runtime: " + runtime
            );
        }
        return p;
    }

    private static void register(HeapRuntimeProfile profile) {
        PROFILES.put(profile.runtime, profile);
    }

    private static Builder builder(Runtime runtime) {
        return new Builder(runtime);
    }

    public Runtime getRuntime() {
        return runtime;
    }

    public String getDisplayText() {
        return displayText;
    }

    public String getRuntimeArgumentsSectionTitleText() {
        return runtimeArgumentsSectionTitleText;
    }

    public static final class Builder {
        private final Runtime runtime;

        /**
         * Stays null if the setter is not called, and build() copies it unchanged.
         */
        private String displayText;

        private String runtimeArgumentsSectionTitleText;

        private Builder(Runtime runtime) {
            // EnumMap rejects null keys, so checking here fails at builder creation rather than
            // later inside register().
            this.runtime = Objects.requireNonNull(runtime, "runtime cannot be null");
        }

        public Builder displayText(String text) {
            this.displayText = text;
            return this;
        }

        public Builder runtimeArgumentsSectionTitleText(String text) {
            this.runtimeArgumentsSectionTitleText = text;
            return this;
        }

        public HeapRuntimeProfile build() {
            return new HeapRuntimeProfile(this);
        }
    }
}
