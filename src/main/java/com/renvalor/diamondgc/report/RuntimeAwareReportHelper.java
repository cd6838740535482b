package com.renvalor.diamondgc.report;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.parser.GCParserType;
import com.renvalor.diamondgc.reporter.HTMLBuilders;
import com.renvalor.diamondgc.runtime.GCRuntimeProfile;
import com.renvalor.framework.entity.Runtime;

import javax.servlet.http.HttpServletRequest;

/**
 * Helper class for building runtime-aware GCReportViewModel instances from servlets.
 *
 * <p>Usage in servlets:</p>
 * <pre>
 * GCReportViewModel viewModel = RuntimeAwareReportHelper.buildViewModel(result, hbs, request);
 * </pre>
 *
 * @see GCReportViewModel
 * @see GCRuntimeProfile
 */
public class RuntimeAwareReportHelper {

    /**
     * Build a complete GCReportViewModel from GCAnalysisResult.
     *
     * @param result Analysis result from interactor
     * @param hbs HTMLBuilders for rendering components
     * @param request HttpServletRequest
     * @return GCReportViewModel ready for JSP
     */
    public static GCReportViewModel buildViewModel(GCAnalysisResult result,
                                                    HTMLBuilders hbs,
                                                    HttpServletRequest request) {
        // Detect runtime from analysis result
        Runtime runtime = determineRuntime(result);

        // Create runtime profile based on detected runtime
        GCRuntimeProfile runtimeProfile = GCRuntimeProfile.of(runtime);

        // Build ViewModel with all data
        return new GCReportViewModelBuilder()
            .withAnalysisResult(result)
            .withHTMLBuilders(hbs)
            .withRequest(request)
            .withRuntimeProfile(runtimeProfile)
            .build();
    }

    /**
     * Determines runtime from GC analysis result.
     *
     * <p>Detection logic (in order of precedence):
     * 1. Check if runtime is explicitly set in result
     * 2. Check runtimeType field
     * 3. Check parser type name
     * 4. Default to JAVA</p>
     *
     * @param result Analysis result
     * @return Runtime enum (never null)
     */
    public static Runtime determineRuntime(GCAnalysisResult result) {
        // Check explicit runtime field first
        Runtime runtime = result.getRuntime();
        // Reaching this check means result was non-null; a null result throws NullPointerException
        // at getRuntime.
        if (runtime != null) {
            return runtime;
        }

        // runtimeType is consulted only when the explicit runtime is null, so when both are set
        // the explicit one wins.
        runtime = result.getRuntimeType();
        if (runtime != null) {
            return runtime;
        }

        // Check parser type to determine runtime
        if (result.getGcLog() != null && result.getGcLog().getParserType() != null) {
            GCParserType parserType = result.getGcLog().getParserType();
            // Matching is on the enum constant name as text. Renaming a constant makes that parser
            // fall through to the JAVA default.
            String parserName = parserType.name();

            // Any other parser type, a missing log, or a missing parser type reaches the final
            // return, so this method never returns null.
            if (parserName.equals("DotNetGCParser")) {
                return Runtime.DOT_NET;
            } else if (parserName.equals("NodeJSGCParser")) {
                // Node.js logs are reported as JAVA
                return Runtime.JAVA;
            }
        }

        // Default to JAVA
        return Runtime.JAVA;
    }

    /**
     * Get the runtime-specific label for a generation type.
     *
     * @param profile The runtime profile
     * @param generationType Generation type (young, old, heap, etc.)
     * @return The appropriate label for that generation, or the input if unknown
     */
    public static String getGenerationLabel(GCRuntimeProfile profile, String generationType) {
        // Matching is case-insensitive, so "YoungGen" matches "younggen". A null generationType
        // throws NullPointerException.
        switch (generationType.toLowerCase()) {
            case "young":
            case "younggen":
                return profile.getYoungGenLabel();

            case "old":
            case "oldgen":
                return profile.getOldGenLabel();

            case "fullgc":
                return profile.getFullGcLabel();

            case "minorgc":
                return profile.getMinorGcLabel();

            case "heap":
                return profile.getHeapLabel();

            // This returns whatever the profile gives, including null, unlike the default branch,
            // which echoes the input.
            case "metaspace":
                return profile.getMetaspaceLabel();

            case "permgen":
                return profile.getPermGenLabel();

            case "tenuring":
                return profile.getTenuringLabel();

            // Unknown types are returned unchanged, so the caller still gets the text it passed
            // in.
            default:
                return generationType;
        }
    }

    /**
     * Check if a feature is supported for a given runtime.
     *
     * <p>Convenience method for section visibility checks.</p>
     *
     * @param sectionId Section identifier (e.g., "metaspace", "tenuring-summary")
     * @param profile The runtime profile
     * @return true if the feature should be displayed
     */
    public static boolean shouldDisplaySection(String sectionId, GCRuntimeProfile profile) {
        // Only the listed ids are gated, and any other id, including a misspelled one, is shown. A
        // null sectionId throws NullPointerException.
        switch (sectionId.toLowerCase()) {
            case "metaspace":
            case "metaspace-memory-leak":
                return profile.supportsMetaspace();

            case "permgen":
                return profile.supportsPermGen();

            case "tenuring":
            case "tenuring-summary":
                return profile.supportsTenuring();

            case "safepoint":
            case "safe-point":
                return profile.supportsSafePoints();

            case "g1-phases":
            case "gc-phases":
                return profile.supportsG1Phases();

            case "string-dedup":
                return profile.supportsStringDedup();

            default:
                return true; // Default: show section
        }
    }
}
