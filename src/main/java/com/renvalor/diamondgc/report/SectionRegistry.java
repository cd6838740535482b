/*
 * Holds the report's fixed, ordered catalogue of fourteen section definitions, each pairing a
 * section id with title and help message keys, a JSP include path and a visibility predicate. The
 * list is built once when the class initializes and is not changed afterwards. Its declaration
 * order is the order callers receive from all(). Each definition's isVisible takes a
 * GCRuntimeProfile to decide whether the section applies. As declared, only cpu-stats is limited,
 * to the Java runtime, and every other entry uses Visibility.always(). The private constructor
 * blocks instantiation, so all access goes through the static accessor.
 */
package com.renvalor.diamondgc.report;

import com.renvalor.diamondgc.report.SectionDefinition.Visibility;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registry of all GC report sections.
 *
 * <p>All sections are declaratively configured here; to add a new section,
 * add a SectionDefinition to the SECTIONS list below.</p>
 *
 * <p><strong>Example section definition:</strong></p>
 * <pre>
 * SectionDefinition.builder("heap-usage")
 *     .titleKey("gc.section.heap.title")
 *     .helpTextKey("gc.section.heap.description")
 *     .jspIncludePath("section-heap-usage.jsp")
 *     .visibility(Visibility.always())
 *     .build()
 * </pre>
 *
 * @see SectionDefinition
 */
public class SectionRegistry {

    /**
     * Complete list of all report sections in display order.
     *
     * <p>Runtime-specific visibility is controlled via predicates.</p>
     *
     * <p><strong>Section ID naming convention:</strong> kebab-case, e.g.
     * "heap-usage", "gc-causes", "consecutive-full-gc".</p>
     *
     * <p><strong>Title key naming convention:</strong> "gc.section.{camelCaseName}.title",
     * e.g. "gc.section.heap.title", "gc.section.cpuStats.title".</p>
     */
    private static final List<SectionDefinition> SECTIONS = Arrays.asList(

        // ============================================================
        // Foundation Sections (7 sections)
        // ============================================================

        SectionDefinition.builder("heap-usage")
            .titleKey("gc.section.heap.title")
            .helpTextKey("gc.section.heap.description")
            .jspIncludePath("section-heap-usage.jsp")
            .visibility(Visibility.always())
            .build(),

        SectionDefinition.builder("kpi")
            .titleKey("gc.section.kpi.title")
            .helpTextKey("gc.section.kpi.description")
            .jspIncludePath("section-kpi.jsp")
            .visibility(Visibility.always())
            .build(),

        SectionDefinition.builder("gc-statistics")
            .titleKey("gc.section.stats.title")
            .helpTextKey("gc.section.stats.description")
            .jspIncludePath("gc-statistics-new.jsp")
            .visibility(Visibility.always())
            .build(),

        SectionDefinition.builder("object-stats")
            .titleKey("gc.section.objectStats.title")
            .helpTextKey("gc.section.objectStats.description")
            .jspIncludePath("section-object-stats-new.jsp")
            .visibility(Visibility.always())
            .build(),

        SectionDefinition.builder("cpu-stats")
            .titleKey("gc.section.cpuStats.title")
            .helpTextKey("gc.section.cpuStats.description")
            .jspIncludePath("section-cpu-stats-new.jsp")
            .visibility(Visibility.javaOnly())
            .build(),

        SectionDefinition.builder("runtime-arguments")
            .titleKey("gc.section.runtimeArguments.title")
            .helpTextKey("gc.section.runtimeArguments.description")
            .jspIncludePath("section-runtime-arguments-new.jsp")
            .visibility(Visibility.always())
            .build(),

        SectionDefinition.builder("gc-causes")
            .titleKey("gc.section.gcCauses.title")
            .helpTextKey("gc.section.gcCauses.description")
            .jspIncludePath("section-gc-causes-new.jsp")
            .visibility(Visibility.always())
            .build(),

        // ============================================================
        // Optional Sections (6 sections)
        // ============================================================

        SectionDefinition.builder("tenuring-summary")
            .titleKey("gc.section.tenuringSummary.title")
            .helpTextKey("gc.section.tenuringSummary.description")
            .jspIncludePath("section-tenuring-summary-new.jsp")
            .visibility(Visibility.always())
            .build(),

        SectionDefinition.builder("string-dedup")
            .titleKey("gc.section.stringDedup.title")
            .helpTextKey("gc.section.stringDedup.description")
            .jspIncludePath("section-string-dedup-new.jsp")
            .visibility(Visibility.always())
            .build(),

        SectionDefinition.builder("allocation-stall")
            .titleKey("gc.section.allocationStall.title")
            .helpTextKey("gc.section.allocationStall.description")
            .jspIncludePath("section-allocation-stall-new.jsp")
            .visibility(Visibility.always())
            .build(),

        SectionDefinition.builder("memory-leak")
            .titleKey("gc.section.memoryLeak.title")
            .helpTextKey("gc.section.memoryLeak.description")
            .jspIncludePath("section-memory-leak-new.jsp")
            .visibility(Visibility.always())
            .build(),

        SectionDefinition.builder("consecutive-full-gc")
            .titleKey("gc.section.consecutiveFullGC.title")
            .helpTextKey("gc.section.consecutiveFullGC.description")
            .jspIncludePath("section-consecutive-full-gc-new.jsp")
            .visibility(Visibility.always())
            .build(),

        SectionDefinition.builder("long-pause")
            .titleKey("gc.section.longPause.title")
            .helpTextKey("gc.section.longPause.description")
            .jspIncludePath("section-long-pause-new.jsp")
            .visibility(Visibility.always())
            .build(),

        // ============================================================
        // Advanced Sections (1 section)
        // ============================================================

        SectionDefinition.builder("safe-point-duration")
            .titleKey("gc.section.safePointDuration.title")
            .helpTextKey("gc.section.safePointDuration.description")
            .jspIncludePath("section-safe-point-duration-new.jsp")
            .visibility(Visibility.always())
            .build()
    );

    // Private constructor - prevent instantiation
    private SectionRegistry() {}

    /**
     * Returns an unmodifiable view of all section definitions.
     *
     * @return Unmodifiable list of section definitions
     */
    public static List<SectionDefinition> all() {
        // Arrays.asList gives a fixed-size list whose set() would still write through to the
        // shared backing array, so the wrapper stops callers from replacing, adding or removing
        // entries. Each call returns a new lightweight view over the same list, so sections come
        // back in declaration order. SectionDefinition has only final fields and no setters, so
        // the shared definitions cannot be altered through the returned elements either.
        return Collections.unmodifiableList(SECTIONS);
    }
}
