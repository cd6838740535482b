/*
 * Holds one int setting, fThreadLength, for each runtime, using the same registry pattern. A
 * static initializer builds each profile through the private Builder into an EnumMap, and of()
 * returns the shared instance for a runtime. A null or unlisted runtime resolves to the JAVA
 * profile, whose value is 5.
 */
package com.renvalor.diamondgc.runtime;

import com.renvalor.framework.entity.Runtime;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

public final class ThreadRuntimeProfile {

    /**
     * Must be declared before the static block, since static initializers run in textual order. It
     * is populated only during class initialization.
     */
    private static final Map<Runtime, ThreadRuntimeProfile> PROFILES =
            new EnumMap<>(Runtime.class);

    private final Runtime runtime;
    private final int fThreadLength;

    static {
        // JAVA and PYTHON both use 5, while DOT_NET uses 1.
        register(builder(Runtime.JAVA)
                .fThreadLength(5)
                .build());
        register(builder(Runtime.DOT_NET)
                .fThreadLength(1)
                .build());

        register(builder(Runtime.PYTHON)
                .fThreadLength(5)
                .build());
    }

    private ThreadRuntimeProfile(Builder b) {
        this.runtime = b.runtime;
        this.fThreadLength = b.fThreadLength;
    }

    /**
     * Example: PYTHON returns a profile with 5 and DOT_NET one with 1. Null, or any constant not
     * named in the switch, returns the JAVA profile with 5.
     */
    public static ThreadRuntimeProfile of(Runtime runtimeType) {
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

        ThreadRuntimeProfile p = PROFILES.get(runtime);

        // Reached only if the runtime chosen by the switch has no profile registered in the static
        // block.
        if (p == null) {
            throw new IllegalArgumentException(
                    "No profile registered for runtime: " + runtime
            );
        }
        return p;
    }

    private static void register(ThreadRuntimeProfile profile) {
        PROFILES.put(profile.runtime, profile);
    }

    private static Builder builder(Runtime runtime) {
        return new Builder(runtime);
    }

    public Runtime getRuntime() {
        return runtime;
    }

    public int getFThreadLength() {
        return fThreadLength;
    }

    public static final class Builder {
        private final Runtime runtime;
        /**
         * Defaults to 0 if the setter is never called before build().
         */
        private int fThreadLength;

        private Builder(Runtime runtime) {
            // EnumMap rejects null keys, so this check fails early at builder creation.
            this.runtime = Objects.requireNonNull(runtime, "runtime cannot be null");
        }

        public Builder fThreadLength(int fThreadLength) {
            this.fThreadLength = fThreadLength;
            return this;
        }

        public ThreadRuntimeProfile build() {
            return new ThreadRuntimeProfile(this);
        }
    }
}
