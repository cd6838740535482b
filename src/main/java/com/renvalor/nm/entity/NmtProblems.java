/*
 * Holds the fixed display text for native memory findings: every constant passes a heading, an
 * HTML statement, icon markup and a tooltip to the one constructor, which stores them in four
 * private fields. Callers read that text back only through the four getters. No method here looks
 * at a measurement or picks a constant, so the code that uses this enum decides which finding
 * applies. All the strings are set once, while the enum class initializes, and no method shown
 * changes them afterwards.
 */
package com.renvalor.nm.entity;

/**
 * One constant per finding about a native memory region, in three kinds. *_WARNING covers
 * committed memory below 50% of reserved, *_ERROR covers committed memory above 90% of reserved,
 * and *_TREND covers steady growth. Each of the 24 regions has exactly one constant of each kind,
 * giving 72 constants. A new region needs all three added to keep that shape. Declaration order
 * fixes ordinal(), compareTo() and the order of values(), EnumSet and EnumMap. Inserting a
 * constant in the middle shifts the ordinal of every constant after it. Renaming a constant
 * changes name() and breaks valueOf() for the old name.
 */
public enum NmtProblems {

    /**
     * The headings of JAVA_HEAP_WARNING, GC_ERROR, THREAD_WARNING, CLASSSIZE_ERROR,
     * INTERNAL_WARNING, GC_CARDSET_ERROR, TRACING_WARNING, MODULE_ERROR, SAFEPOINT_ERROR,
     * SYNCHRONIZATION_WARNING, SERVICEABILITY_ERROR, METASPACE_ERROR, OBJECTMONITOR_ERROR and
     * POOLED_FREE_CHUNKS_WARNING begin with U+200B, the zero-width space. It does not show on
     * screen, but it counts in length() and equals(). A heading compared with typed text will not
     * match unless the leading character is included. Neither trim() nor strip() removes it,
     * because it is above U+0020 and Java does not treat it as whitespace. In a plain String sort
     * these headings come after every heading that starts with an ASCII letter. Keep or drop the
     * prefix on purpose when editing a heading, since removing it changes the string value even
     * though the visible text stays the same.
     */
    JAVA_HEAP_WARNING("\u200bjava heap warning","<b>Heap:</b>The committed memory for the Java Heap is less than 50% of the reserved memory. This indicates that a significant portion of the reserved heap space is not being utilized. This underutilization may suggest inefficient memory allocation and could impact performance. It is recommended to review the heap settings and usage to optimize memory utilization.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * The 90% figure in the *_ERROR statements is plain text. Nothing in this enum computes or
     * checks it. For example, 950 MB committed of 1000 MB reserved is 95%, which matches this
     * wording. Exactly 900 MB, or 90%, does not match, because the text says "exceeding". If the
     * threshold that selects these constants changes, every *_ERROR statement must be edited by
     * hand to match.
     */
    JAVA_HEAP_ERROR("Memory Under Allocated Java Heap Region","The committed (i.e. used) memory in the Heap region is high, exceeding 90% of its reserved (i.e. allocated) capacity. This overutilization may lead to performance degradation, inefficient resource management, and potential system instability. Investigate whether any memory leak is happening in this region. If there are no memory leaks, then consider increasing the Heap size.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * The 50% figure in the *_WARNING statements is also only text. For example, 400 MB committed
     * of 1000 MB reserved is 40%, which matches. Exactly 500 MB, or 50%, does not, because the
     * text says "less than". A ratio from 50% to 90% inclusive matches neither the warning wording
     * nor the error wording.
     */
    GC_WARNING("GC warning","<b>GC:</b>The committed memory for the GC (Garbage Collector) region is less than 50% of the reserved memory. This suggests that a substantial portion of the memory reserved for garbage collection is not being fully utilized. This underutilization may indicate inefficiencies in garbage collection processes or configuration. It is recommended to review the garbage collector settings and memory allocation to ensure optimal performance and resource usage.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * Within the GC pair only the error carries the leading U+200B, so the prefix can differ by
     * kind inside one region. This heading's length() is 33, one invisible U+200B plus the 32
     * visible characters of "Memory Under Allocated GC Region", so a length check against the
     * visible text is off by one.
     */
    GC_ERROR("\u200bMemory Under Allocated GC Region","The committed (i.e. used) memory in the GC region is high, exceeding 90% of its reserved (i.e. allocated) capacity. This overutilization may lead to performance degradation, inefficient resource management, and potential system instability. Investigate whether any memory leak is happening in this region. If there are no memory leaks, then consider increasing the GC size.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * CODE_WARNING has ordinal 4 and CODE_ERROR has 5, while CODE_TREND sits at 57. Through
     * ordinal 47 every warning has an even ordinal and its error has the next odd one, so a
     * warning's ordinal plus one reaches its error. Adding a constant inside that run without its
     * sibling breaks that step for every pair after it.
     */
    CODE_WARNING("Code warning","<b>Code:</b>The committed memory for the Code region is less than 50% of the reserved memory. This indicates that a large portion of the reserved space for code storage is not being utilized. Such underutilization may lead to inefficiencies in memory allocation for compiled code and could impact the performance of the JVM. It is advisable to review code cache settings and usage to optimize memory efficiency","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * valueOf("CODE_ERROR") returns this constant because valueOf matches the exact,
     * case-sensitive constant name and never the heading. valueOf("Memory Under Allocated Code
     * Region") throws IllegalArgumentException. A lookup by visible heading has to scan values()
     * and compare getProblemHeading().
     */
    CODE_ERROR("Memory Under Allocated Code Region","The committed (i.e. used) memory in the Code region is high, exceeding 90% of its reserved (i.e. allocated) capacity. This overutilization may lead to performance degradation, inefficient resource management, and potential system instability. Investigate whether any memory leak is happening in this region. If there are no memory leaks, then consider increasing the Code size.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * Only three warning headings capitalise Warning: this one, INTERNAL_WARNING and
     * SYNCHRONIZATION_WARNING, and all three also start with U+200B. The rest use a lower-case
     * "warning". equals() treats the two spellings as different, so a heading rebuilt as a region
     * name plus " warning" will not reproduce these three.
     */
    THREAD_WARNING("\u200bThread Warning","<b>Thread:</b>The committed memory for the Thread region is less than 50% of the reserved memory. This indicates that a significant portion of the reserved space for thread management is not being utilized. This underutilization may suggest inefficiencies in thread-related memory allocation or configuration. It is recommended to review thread settings and usage to ensure optimal memory management and to avoid potential performance issues.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * Every *_ERROR heading follows "Memory Under Allocated <region> Region", and every error
     * statement ends with "consider increasing the <region> size." or a close variant. Only the
     * region word changes between them, and here it is Thread in both strings.
     */
    THREAD_ERROR("Memory Under Allocated Thread Region","The committed (i.e. used) memory in the Thread region is high, exceeding 90% of its reserved (i.e. allocated) capacity. This overutilization may lead to performance degradation, inefficient resource management, and potential system instability. Investigate whether any memory leak is happening in this region. If there are no memory leaks, then consider increasing the Thread size.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * This constant has ordinal 8. Its heading says "Class size", its statement label says "Class
     * Size", and the body of its statement says "Class region". That is three spellings of one
     * region inside a single constant, each in its own literal.
     */
    CLASSSIZE_WARNING("Class size warning","<b>Class Size:</b>The committed memory for the Class region is less than 50% of the reserved memory. This indicates that a large portion of the reserved space for class data is not being utilized. This underutilization may suggest inefficiencies in class-related memory allocation and could impact overall performance. It is advisable to review the class space settings and usage to improve memory efficiency.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * The heading starts with a zero-width space. The statement is a separate literal, so editing
     * the heading leaves the statement unchanged.
     */
    CLASSSIZE_ERROR("\u200bMemory Under Allocated Class Size Region","The committed (i.e. used) memory in the Class Size region is high, exceeding 90% of its reserved (i.e. allocated) capacity. This overutilization may lead to performance degradation, inefficient resource management, and potential system instability. Investigate whether any memory leak is happening in this region. If there are no memory leaks, then consider increasing the Class Size.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * This constant has ordinal 10, its error sibling has 11 and COMPILER_TREND has 52. An EnumMap
     * keyed by this enum iterates in declaration order, so it visits the compiler pair between the
     * class size pair and the internal pair, and the compiler trend much later.
     */
    COMPILER_WARNING("Compiler warning","<b>Compiler:</b>The committed memory for the Compiler region is less than 50% of the reserved memory. This suggests that a significant portion of the memory reserved for the compiler is not being utilized. Such underutilization may indicate inefficiencies in memory allocation for compilation processes, potentially leading to wasted resources. It is recommended to review the compiler settings and memory allocation to optimize performance and resource usage","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * A constant carries text only; nothing in this enum holds the committed or reserved figures
     * that the statement talks about. Two findings of the same kind for the same region are
     * therefore the same constant and cannot be told apart here.
     */
    COMPILER_ERROR("Memory Under Allocated Compiler Region","The committed (i.e. used) memory in the Compiler region is high, exceeding 90% of its reserved (i.e. allocated) capacity. This overutilization may lead to performance degradation, inefficient resource management, and potential system instability. Investigate whether any memory leak is happening in this region. If there are no memory leaks, then consider increasing the Compiler size.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * This constant has ordinal 12, and INTERNAL_ERROR has 13. Its heading has the U+200B prefix
     * and the error heading does not.
     */
    INTERNAL_WARNING("\u200bInternal Warning","<b>Internal:</b>The committed memory for the Internal region is less than 50% of the reserved memory. This indicates that a large portion of the memory reserved for internal JVM operations is not being fully utilized. Such underutilization may suggest inefficiencies in internal processes or misallocated resources. It is advisable to review internal memory usage and settings to ensure efficient memory management and avoid potential performance issues.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * compareTo() places this constant after INTERNAL_WARNING because 13 is greater than 12. A
     * String sort of the two headings does the opposite: 'M' (U+004D) is below U+200B, so the
     * error heading comes first. A sort by constant and a sort by heading therefore disagree for
     * this pair.
     */
    INTERNAL_ERROR("Memory Under Allocated Internal Region","The committed (i.e. used) memory in the Internal region is high, exceeding 90% of its reserved (i.e. allocated) capacity. This overutilization may lead to performance degradation, inefficient resource management, and potential system instability. Investigate whether any memory leak is happening in this region. If there are no memory leaks, then consider increasing the Internal size.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * "Symbol warning", with no prefix and a lower-case w, is the most common heading form among
     * the warnings. toString() is not overridden, so printing this constant shows
     * "SYMBOL_WARNING", its name(), and never the heading.
     */
    SYMBOL_WARNING("Symbol warning","<b>Symbol:</b>The committed memory for the Symbol region is less than 50% of the reserved memory. This suggests that a significant portion of the memory reserved for storing symbols is not being utilized. Such underutilization may indicate inefficiencies in symbol management or memory allocation, potentially leading to wasted resources. It is recommended to review the symbol memory usage and configuration to optimize performance and resource efficiency.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * Equality between constants is identity. SYMBOL_ERROR == SYMBOL_ERROR is true, and no two
     * distinct constants are ever equal, even if their four strings were edited to match. Keys in
     * a Set or Map stay separate for that reason.
     */
    SYMBOL_ERROR("Memory Under Allocated Symbol Region","The committed (i.e. used) memory in the Symbol region is high, exceeding 90% of its reserved (i.e. allocated) capacity. This overutilization may lead to performance degradation, inefficient resource management, and potential system instability. Investigate whether any memory leak is happening in this region. If there are no memory leaks, then consider increasing the Symbol size.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * NMT_WARNING and the NMT_ERROR on the next line are separate constants even though no blank
     * line divides them. Their statements spell out Native Memory Tracking in full, while their
     * headings use the short form NMT.
     */
    NMT_WARNING("NMT warning","<b>NMT:</b>The committed memory for the Native Memory Tracking (NMT) region is less than 50% of the reserved memory. This suggests that a significant portion of the memory reserved for tracking native memory usage is not being utilized. Such underutilization may indicate inefficiencies in memory tracking processes or misallocated resources. It is advisable to review the NMT configuration and usage to ensure efficient memory management and avoid potential performance issues.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),
    /**
     * This constant has ordinal 17, right after NMT_WARNING at 16, and NMT_TREND at 55 completes
     * the region. A case-sensitive contains("NMT") over all headings matches exactly these three.
     * None of the MEMORY_TRACKING headings contains that substring.
     */
    NMT_ERROR("Memory Under Allocated NMT Region","The committed (i.e. used) memory in the Native Memory Tracking region is high, exceeding 90% of its reserved (i.e. allocated) capacity. This overutilization may lead to performance degradation, inefficient resource management, and potential system instability. Investigate whether any memory leak is happening in this region. If there are no memory leaks, then consider increasing the Native Memory Tracking size.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * The heading and the label write ArenaChunk as one camel-case word, and the body writes
     * "Arena Chunk" with a space. The error and trend headings write "Arenachunk". A
     * case-sensitive contains("ArenaChunk") over headings therefore finds only this warning.
     */
    ARENACHUNK_WARNING("ArenaChunk warning","<b>ArenaChunk:</b>The committed memory for the Arena Chunk region is less than 50% of the reserved memory. This indicates that a substantial portion of the memory reserved for arena chunk allocations is not being utilized. Such underutilization may suggest inefficiencies in memory allocation within arenas, potentially leading to wasted resources. It is recommended to review arena chunk memory usage and allocation strategies to optimize performance and resource efficiency.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * Every other error statement reads "committed (i.e. used) memory in the ... region". This one
     * reads "committed (i.e. used) Arenachunk in the Arenachunk region", so a search for the
     * shared phrase "memory in the" over error statements skips this constant.
     */
    ARENACHUNK_ERROR("Memory Under Allocated Arenachunk Region","The committed (i.e. used) Arenachunk in the Arenachunk region is high, exceeding 90% of its reserved (i.e. allocated) capacity. This overutilization may lead to performance degradation, inefficient resource management, and potential system instability. Investigate whether any memory leak is happening in this region. If there are no memory leaks, then consider increasing the Arenachunk size.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * The heading says "Gc card set warning", while the label in the statement says "GC Card Set".
     * Headings and statement labels are independent literals, and renaming one never updates the
     * other.
     */
    GC_CARDSET_WARNING("Gc card set warning","<b>GC Card Set:</b>The committed memory for the GCCardSet region is less than 50% of the reserved memory. This suggests that a significant portion of the memory reserved for GC card tables is not being utilized. Such underutilization may indicate inefficiencies in the garbage collection process, specifically in the management of card tables. It is advisable to review the GC card set configuration and memory usage to ensure optimal performance and resource utilization.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * This constant has ordinal 21, and its heading starts with U+200B while GC_CARDSET_WARNING at
     * 20 does not. Its heading and statement write the region as the single word GCCardSet, the
     * trend heading writes "GC Card Set" and the warning heading writes "Gc card set". No single
     * case-sensitive spelling finds all three headings.
     */
    GC_CARDSET_ERROR("\u200bMemory Under Allocated GCCardSet Region","The committed (i.e. used) memory in the GCCardSet region is high, exceeding 90% of its reserved (i.e. allocated) capacity. This overutilization may lead to performance degradation, inefficient resource management, and potential system instability. Investigate whether any memory leak is happening in this region. If there are no memory leaks, then consider increasing the GCCardSet size.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * This constant has ordinal 22. The statement label and the trend heading use "Shared Class
     * Space", while this statement's body and the error heading use "Shared class space". A
     * case-sensitive match has to pick the form used by each kind.
     */
    SHARED_CLASS_SPACE_WARNING("Shared class space warning","<b>Shared Class Space:</b>The committed memory for the Shared class space region is less than 50% of the reserved memory. This indicates that a large portion of the memory reserved for sharing class data across JVM instances is not being utilized. Such underutilization may suggest inefficiencies in how class data is loaded or shared, potentially leading to wasted resources. It is recommended to review the usage and configuration of shared class space to optimize memory efficiency and improve overall system performance.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * The trend sibling SHARED_CLASS_SPACE_TREND has ordinal 70, 47 positions after this error at
     * 23. CODE_ERROR at 5 and CODE_TREND at 57 are 52 apart, so no fixed offset leads from an
     * error to its trend.
     */
    SHARED_CLASS_SPACE_ERROR("Memory Under Allocated Shared class space Region","The committed (i.e. used) memory in the Shared class space region is high, exceeding 90% of its reserved (i.e. allocated) capacity. This overutilization may lead to performance degradation, inefficient resource management, and potential system instability. Investigate whether any memory leak is happening in this region. If there are no memory leaks, then consider increasing the Shared class space size.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * Fourteen headings start with U+200B: six warnings and eight errors, and no trend. No region
     * has the prefix on both its warning and its error. Each of those fourteen regions has exactly
     * one prefixed heading, and the other ten regions have none.
     */
    TRACING_WARNING("\u200bTracing warning","<b>Tracing:</b>The committed memory for the Tracing region is less than 50% of the reserved memory. This suggests that a significant portion of the memory reserved for tracing and logging operations is not being utilized. Such underutilization may indicate inefficiencies in the tracing configuration or a potential misallocation of resources. It is recommended to review the tracing settings and memory usage to ensure effective utilization and optimize performance.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * This error statement names only the Tracing region. The description of what the region holds
     * ("tracing and logging operations") appears only in the warning statement, because the error
     * statements share one template.
     */
    TRACING_ERROR("Memory Under Allocated Tracing Region","The committed (i.e. used) memory in the Tracing region is high, exceeding 90% of its reserved (i.e. allocated) capacity. This overutilization may lead to performance degradation, inefficient resource management, and potential system instability. Investigate whether any memory leak is happening in this region. If there are no memory leaks, then consider increasing the Tracing size.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * This constant has ordinal 26 and no prefix, but MODULE_ERROR has one. A filter such as
     * heading.startsWith("Memory Under Allocated") misses MODULE_ERROR and the seven other
     * prefixed errors, because their first character is U+200B and not 'M'.
     */
    MODULE_WARNING("Module warning","<b>Module:</b>The committed memory for the Module region is less than 50% of the reserved memory. This indicates that a large portion of the memory reserved for module-related data is not being fully utilized. Such underutilization may suggest inefficiencies in module management or configuration, potentially leading to wasted resources. It is advisable to review the module memory settings and usage to optimize memory efficiency and overall system performance.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * charAt(0) of this heading is U+200B and charAt(1) is 'M'. substring(1) gives the visible
     * text that a startsWith or equals check on the error pattern expects.
     */
    MODULE_ERROR("\u200bMemory Under Allocated Module Region","The committed (i.e. used) memory in the Module region is high, exceeding 90% of its reserved (i.e. allocated) capacity. This overutilization may lead to performance degradation, inefficient resource management, and potential system instability. Investigate whether any memory leak is happening in this region. If there are no memory leaks, then consider increasing the Module size.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * The heading writes Safepoint as one word, the statement label writes "Safe Point" as two,
     * and the body returns to "Safepoint region". The constant has ordinal 28, its error has 29
     * and its trend has 61.
     */
    SAFEPOINT_WARNING("Safepoint warning","<b>Safe Point:</b>The committed memory for the Safepoint region is less than 50% of the reserved memory. This suggests that a significant portion of the memory reserved for safepoint operations is not being utilized. Such underutilization may indicate inefficiencies in the safepoint mechanism or potential misconfiguration. It is recommended to review the safepoint settings and memory usage to ensure optimal resource utilization and performance.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * Here the error carries U+200B and the warning does not. A String sort of this pair's
     * headings puts "Safepoint warning" ('S', U+0053) first, the same as ordinal order. For the
     * internal pair the two orders disagree.
     */
    SAFEPOINT_ERROR("\u200bMemory Under Allocated Safepoint Region","The committed (i.e. used) memory in the Safepoint region is high, exceeding 90% of its reserved (i.e. allocated) capacity. This overutilization may lead to performance degradation, inefficient resource management, and potential system instability. Investigate whether any memory leak is happening in this region. If there are no memory leaks, then consider increasing the Safepoint size.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * This constant has ordinal 30. length() of its heading is 24: 23 visible characters in
     * "Synchronization Warning" plus the leading U+200B.
     */
    SYNCHRONIZATION_WARNING("\u200bSynchronization Warning","<b>Synchronization:</b>The committed memory for the Synchronization region is less than 50% of the reserved memory. This indicates that a significant portion of the memory reserved for synchronization operations is not being utilized. Such underutilization may suggest inefficiencies in synchronization resource management or configuration. It is advisable to review the synchronization memory settings and usage to optimize performance and resource allocation.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * In this pair the warning carries the prefix and the error does not. Code that strips one
     * leading U+200B before comparing handles every pair the same way. Code that compares raw
     * strings must know which side of each pair has the prefix.
     */
    SYNCHRONIZATION_ERROR("Memory Under Allocated Synchronization Region","The committed (i.e. used) memory in the Synchronization region is high, exceeding 90% of its reserved (i.e. allocated) capacity. This overutilization may lead to performance degradation, inefficient resource management, and potential system instability. Investigate whether any memory leak is happening in this region. If there are no memory leaks, then consider increasing the Synchronization size.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * The phrase "is less than 50% of the reserved memory" appears in 23 of the 24 warning
     * statements. The rest of each statement varies by region, as with "such as diagnostics and
     * monitoring" here.
     */
    SERVICEABILITY_WARNING("Serviceability warning","<b>Serviceability:</b>The committed memory for the Serviceability region is less than 50% of the reserved memory. This suggests that a significant portion of the memory reserved for serviceability features, such as diagnostics and monitoring, is not being utilized. Such underutilization may indicate inefficiencies in the allocation of serviceability resources or potential misconfiguration. It is recommended to review the serviceability settings and memory usage to ensure optimal performance and efficient resource management.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * This constant has ordinal 33 and a prefixed heading. Serviceability is spelled the same in
     * all three of its headings, so a case-sensitive contains("Serviceability") over headings
     * returns exactly this region's warning, error and trend.
     */
    SERVICEABILITY_ERROR("\u200bMemory Under Allocated Serviceability Region","The committed (i.e. used) memory in the Serviceability region is high, exceeding 90% of its reserved (i.e. allocated) capacity. This overutilization may lead to performance degradation, inefficient resource management, and potential system instability. Investigate whether any memory leak is happening in this region. If there are no memory leaks, then consider increasing the Serviceability size.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * This constant has ordinal 34, its error has 35 and its trend has 64. As with Serviceability,
     * "Metaspace" is spelled the same in all three headings, so contains("Metaspace") over
     * headings finds exactly this region's three constants.
     */
    METASPACE_WARNING("Metaspace warning","<b>Metaspace:</b>The committed memory for the Metaspace region is less than 50% of the reserved memory. This indicates that a large portion of the memory reserved for storing class metadata and related structures is not being utilized. Such underutilization may suggest inefficiencies in memory allocation for metadata management or potential misconfiguration. It is advisable to review Metaspace settings and usage to optimize memory efficiency and improve overall system performance.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * The visible heading "Memory Under Allocated Metaspace Region" has 39 characters, and
     * length() returns 40 because of the leading U+200B.
     */
    METASPACE_ERROR("\u200bMemory Under Allocated Metaspace Region","The committed (i.e. used) memory in the Metaspace region is high, exceeding 90% of its reserved (i.e. allocated) capacity. This overutilization may lead to performance degradation, inefficient resource management, and potential system instability. Investigate whether any memory leak is happening in this region. If there are no memory leaks, then consider increasing the Metaspace size.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * UNKNOWN_* constants are ordinary constants and not a fallback. No method in this enum maps
     * unrecognised input to them, so any default choice has to be made by the code that picks a
     * constant.
     */
    UNKNOWN_WARNING("Unknown warning","<b>Unknown:</b> The committed memory for the Unknown region is less than 50% of the reserved memory. This indicates that a significant portion of the memory reserved for unspecified or unidentified purposes is not being utilized. Such underutilization may suggest inefficiencies or potential issues in memory allocation and tracking. It is recommended to investigate the usage and management of this memory to ensure optimal performance and resource efficiency.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * This constant has ordinal 37, and UNKNOWN_TREND follows 30 positions later at 67.
     * valueOf("unknown_error") throws IllegalArgumentException because valueOf matches the exact
     * upper-case name.
     */
    UNKNOWN_ERROR("Memory Under Allocated Unknown Region","The committed (i.e. used) memory in the Unknown region is high, exceeding 90% of its reserved (i.e. allocated) capacity. This overutilization may lead to performance degradation, inefficient resource management, and potential system instability. Investigate whether any memory leak is happening in this region. If there are no memory leaks, then consider increasing the Unknown size.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * The heading says only "Object warning", while the statement label and the error heading say
     * "Object Monitors". The visible text of each must be edited separately.
     */
    OBJECTMONITOR_WARNING("Object warning","<b>Object Monitors:</b>The committed memory for the Object Monitors region is less than 50% of the reserved memory. This indicates that a large portion of the memory reserved for object synchronization and monitoring is not being utilized. Such underutilization may suggest inefficiencies in how object monitors are managed or allocated. It is advisable to review the settings and usage of object monitors to optimize memory management and improve overall system performance.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * This constant has ordinal 39 and a prefixed heading, and its trend is OBJECT_MONITORS_TREND
     * at 66. A case-sensitive contains("Object Monitors") over headings matches this error and
     * that trend, but not the warning.
     */
    OBJECTMONITOR_ERROR("\u200bMemory Under Allocated Object Monitors Region","The committed (i.e. used) memory in the Object Monitors region is high, exceeding 90% of its reserved (i.e. allocated) capacity. This overutilization may lead to performance degradation, inefficient resource management, and potential system instability. Investigate whether any memory leak is happening in this region. If there are no memory leaks, then consider increasing the Object Monitors size.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * Unlike every other *_WARNING statement, this one names no 50% threshold and gives no advice.
     * It only describes the region, so text that expects a shared warning sentence will not find
     * it here.
     */
    OTHERS_WARNING("Others warning","<b>Others:</b>This region is for miscellaneous memory allocations that don’t fit into other categories. The committed memory shows how much is currently in use.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * The heading and statement say "Other" in the singular, and the warning heading and label say
     * "Others". contains("Other") over headings still matches the warning, this error and
     * OTHER_TREND, since "Others" contains "Other".
     */
    OTHERS_ERROR("Memory Under Allocated Other Region","The committed (i.e. used) memory in the Other region is high, exceeding 90% of its reserved (i.e. allocated) capacity. This overutilization may lead to performance degradation, inefficient resource management, and potential system instability. Investigate whether any memory leak is happening in this region. If there are no memory leaks, then consider increasing the Other size.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * The heading writes "Free chunks" with a lower-case c, while the label and body write "Free
     * Chunks". A case-sensitive contains("Pooled Free Chunks") over headings matches the error and
     * the trend but not this prefixed warning.
     */
    POOLED_FREE_CHUNKS_WARNING("\u200bPooled Free chunks warning","<b>Pooled Free Chunks:</b>The committed memory for the Pooled Free Chunks region is less than 50% of the reserved memory. This indicates that a significant portion of the memory reserved for pooled free chunks is not being utilized. Such underutilization may suggest inefficiencies in the allocation or management of pooled memory resources. It is advisable to review the configuration and usage of pooled free chunks to optimize memory utilization and improve overall system performance.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * This constant has ordinal 43, directly after its warning at 42.
     * EnumSet.range(POOLED_FREE_CHUNKS_WARNING, POOLED_FREE_CHUNKS_ERROR) holds exactly this pair.
     * A range that reaches the trend at 69 would take in every constant in between.
     */
    POOLED_FREE_CHUNKS_ERROR("Memory Under Allocated Pooled Free Chunks Region","The committed (i.e. used) memory in the Pooled Free Chunks region is high, exceeding 90% of its reserved (i.e. allocated) capacity. This overutilization may lead to performance degradation, inefficient resource management, and potential system instability. Investigate whether any memory leak is happening in this region. If there are no memory leaks, then consider increasing the Pooled Free Chunks size.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * MEMORY_TRACKING_* and NMT_* are separate constants with separate headings. Choosing one
     * never implies the other, and a lookup by region name has to keep them apart.
     */
    MEMORY_TRACKING_WARNING("Memory Tracking warning","<b>Memory Tracking:</b>The committed memory for the Memory Tracking region is less than 50% of the reserved memory. This indicates that a substantial portion of the memory reserved for tracking native memory usage is not being utilized. Such underutilization may suggest inefficiencies in the memory tracking process or potential misconfiguration. It is recommended to review the memory tracking settings and usage to ensure effective memory management and to optimize resource utilization.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * Neither this heading nor this statement contains "NMT" or "Native Memory Tracking". A text
     * search for either form skips this error and returns NMT_* constants only.
     */
    MEMORY_TRACKING_ERROR("Memory Under Allocated Memory Tracking Region","The committed (i.e. used) memory in the Memory Tracking region is high, exceeding 90% of its reserved (i.e. allocated) capacity. This overutilization may lead to performance degradation, inefficient resource management, and potential system instability. Investigate whether any memory leak is happening in this region. If there are no memory leaks, then consider increasing the Memory Tracking size.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * The heading writes "String deduplication" with a lower-case d. The label, the body, the
     * error heading and the trend heading all write "String Deduplication".
     */
    STRING_DEDUPLICATION_WARNING("String deduplication warning","<b>String Deduplication:</b>The committed memory for the String Deduplication region is less than 50% of the reserved memory. This suggests that a significant portion of the memory reserved for string deduplication is not being utilized. Such underutilization may indicate inefficiencies in the deduplication process or potential misconfiguration. It is recommended to review the string deduplication settings and usage to ensure optimal memory management and resource efficiency.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * This constant has ordinal 47 and is the last of the warning and error block, so
     * JAVA_HEAP_TREND at 48 opens the trends. name().endsWith("_TREND") tells trends apart from
     * warnings and errors without relying on position. It holds for all 24 trends and for no other
     * constant.
     */
    STRING_DEDUPLICATION_ERROR("Memory Under Allocated String Deduplication Region","The committed (i.e. used) memory in the String Deduplication region is high, exceeding 90% of its reserved (i.e. allocated) capacity. This overutilization may lead to performance degradation, inefficient resource management, and potential system instability. Investigate whether any memory leak is happening in this region. If there are no memory leaks, then consider increasing the String Deduplication size.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * The *_TREND constants start here and list regions in a different order from the warning and
     * error pairs above. For example, CODE_TREND comes after ARENACHUNK_TREND here, while
     * CODE_WARNING comes right after GC_ERROR. Code that pairs constants by position in values()
     * will pair the wrong regions. The trend statements name no percentage and, unlike the
     * warnings, have no <b> label prefix.
     */
    JAVA_HEAP_TREND("Persistent Growth in Heap Utilization","Data in the Heap is consistently increasing, indicating a potential trend towards overutilization. This persistent growth may be because of the increase in traffic volume or memory leak. Investigate Heap utilization.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * This constant has ordinal 49, second in the trend block, while CLASSSIZE_* sit at 8 and 9.
     * The heading writes "Class Size", as in the warning label, while this statement writes "Class
     * size" twice.
     */
    CLASS_SIZE_TREND("Persistent Growth in Class Size Utilization","Data in the Class size is consistently increasing, indicating a potential trend towards overutilization. This persistent growth may be because of the increase in traffic volume or memory leak. Investigate Class size utilization.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * Every trend heading reads "Persistent Growth in <region> Utilization", with two exceptions
     * further down. Every trend statement begins "Data in the <region> is consistently
     * increasing". Only the region word changes from one trend to the next.
     */
    THREAD_TREND("Persistent Growth in Thread Utilization","Data in the Thread is consistently increasing, indicating a potential trend towards overutilization. This persistent growth may be because of the increase in traffic volume or memory leak. Investigate Thread utilization.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * This constant has ordinal 51. The statement ends "Investigate GC utilization." with a
     * lower-case u, while the heading ends with a capital U. Every trend follows that same split.
     */
    GC_TREND("Persistent Growth in GC Utilization","Data in the GC is consistently increasing, indicating a potential trend towards overutilization. This persistent growth may be because of the increase in traffic volume or memory leak. Investigate GC utilization.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * This constant has ordinal 52. Every trend statement names the same two possible causes,
     * traffic volume and a memory leak. No field records which cause applies, so the text is the
     * same whatever the cause.
     */
    COMPILER_TREND("Persistent Growth in Compiler Utilization","Data in the Compiler is consistently increasing, indicating a potential trend towards overutilization. This persistent growth may be because of the increase in traffic volume or memory leak. Investigate Compiler utilization.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * This constant has ordinal 53, and INTERNAL_WARNING at 12 and INTERNAL_ERROR at 13 complete
     * the region. EnumSet.of(INTERNAL_TREND, INTERNAL_WARNING, INTERNAL_ERROR) iterates warning,
     * error, trend, because EnumSet follows ordinals and not argument order.
     */
    INTERNAL_TREND("Persistent Growth in Internal Utilization","Data in the Internal is consistently increasing, indicating a potential trend towards overutilization. This persistent growth may be because of the increase in traffic volume or memory leak. Investigate Internal utilization.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * The heading has 39 characters. The fixed parts "Persistent Growth in " (21) and "
     * Utilization" (12) add 33 to the region word, so a region word of n characters gives 33 + n:
     * Symbol has 6, which gives 39.
     */
    SYMBOL_TREND("Persistent Growth in Symbol Utilization","Data in the Symbol is consistently increasing, indicating a potential trend towards overutilization. This persistent growth may be because of the increase in traffic volume or memory leak. Investigate Symbol utilization.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * This constant has ordinal 55. With n = 3 for NMT, the heading length is 33 + 3 = 36.
     */
    NMT_TREND("Persistent Growth in NMT Utilization","Data in the Native Memory Tracking is consistently increasing, indicating a potential trend towards overutilization. This persistent growth may be because of the increase in traffic volume or memory leak. Investigate Native Memory Tracking utilization.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * This constant has ordinal 56, so its place in the trend block is 56 - 48 = 8.
     * ARENACHUNK_WARNING at ordinal 18 is pair 18 / 2 = 9, so a trend's index in its block does
     * not equal its region's pair index.
     */
    ARENACHUNK_TREND("Persistent Growth in Arenachunk Utilization","Data in the Arenachunk is consistently increasing, indicating a potential trend towards overutilization. This persistent growth may be because of the increase in traffic volume or memory leak. Investigate Arenachunk utilization.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * This constant has ordinal 57, index 9 in the trend block, while CODE_WARNING at ordinal 4 is
     * pair index 2. Mapping between the blocks needs the names and not arithmetic on ordinals.
     */
    CODE_TREND("Persistent Growth in Code Utilization","Data in the Code is consistently increasing, indicating a potential trend towards overutilization. This persistent growth may be because of the increase in traffic volume or memory leak. Investigate Code utilization.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * The name prefix does not match the warning and error pair for this region. The pair is
     * GC_CARDSET_*, while this constant is GCCARDSET_TREND. The same mismatch exists for
     * CLASSSIZE_* and CLASS_SIZE_TREND, OBJECTMONITOR_* and OBJECT_MONITORS_TREND, OTHERS_* and
     * OTHER_TREND, and POOLED_FREE_CHUNKS_* and POOLED_FREECHUNKS_TREND. Swapping the suffix of
     * one constant's name to reach its sibling only works for the other regions. A valueOf() call
     * built that way throws IllegalArgumentException for these five.
     */
    GCCARDSET_TREND("Persistent Growth in GC Card Set Utilization","Data in the GC card set is consistently increasing, indicating a potential trend towards overutilization. This persistent growth may be because of the increase in traffic volume or memory leak. Investigate GC card set utilization.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * This constant has ordinal 59. TRACING_TREND through METASPACE_TREND, six trends, keep the
     * relative order of their warning pairs. Before and after that run the two orders differ.
     */
    TRACING_TREND("Persistent Growth in Tracing Utilization","Data in the Tracing is consistently increasing, indicating a potential trend towards overutilization. This persistent growth may be because of the increase in traffic volume or memory leak. Investigate Tracing utilization.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * This constant has ordinal 60. With n = 6 for Module, the heading length is 33 + 6 = 39.
     */
    MODULE_TREND("Persistent Growth in Module Utilization","Data in the Module is consistently increasing, indicating a potential trend towards overutilization. This persistent growth may be because of the increase in traffic volume or memory leak. Investigate Module utilization.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * This constant has ordinal 61. Its heading writes Safepoint as one word, as the warning
     * heading does, so the two-word "Safe Point" appears only in the warning's statement label.
     */
    SAFEPOINT_TREND("Persistent Growth in Safepoint Utilization","Data in the Safepoint is consistently increasing, indicating a potential trend towards overutilization. This persistent growth may be because of the increase in traffic volume or memory leak. Investigate Safepoint utilization.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * This constant has ordinal 62. No trend heading has the U+200B prefix, so this heading's
     * length is exactly 33 + 15 = 48.
     */
    SYNCHRONIZATION_TREND("Persistent Growth in Synchronization Utilization","Data in the Synchronization is consistently increasing, indicating a potential trend towards overutilization. This persistent growth may be because of the increase in traffic volume or memory leak. Investigate Synchronization utilization.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * This constant has ordinal 63, 30 after SERVICEABILITY_ERROR at 33. It is the third heading
     * that contains "Serviceability".
     */
    SERVICEABILITY_TREND("Persistent Growth in Serviceability Utilization","Data in the Serviceability is consistently increasing, indicating a potential trend towards overutilization. This persistent growth may be because of the increase in traffic volume or memory leak. Investigate Serviceability utilization.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * This constant has ordinal 64 and is the last of the run that follows the warning pairs'
     * order. The next trend, STRING_DEDUPLICATION_TREND, belongs to the last pair, at ordinals 46
     * and 47.
     */
    METASPACE_TREND("Persistent Growth in Metaspace Utilization","Data in the Metaspace is consistently increasing, indicating a potential trend towards overutilization. This persistent growth may be because of the increase in traffic volume or memory leak. Investigate Metaspace utilization.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * This constant has ordinal 65. "String Deduplication" has 20 characters, so the heading has
     * 33 + 20 = 53.
     */
    STRING_DEDUPLICATION_TREND("Persistent Growth in String Deduplication Utilization","Data in the String Deduplication is consistently increasing, indicating a potential trend towards overutilization. This persistent growth may be because of the increase in traffic volume or memory leak. Investigate String Deduplication utilization.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * This constant has ordinal 66. Its heading and statement use "Object Monitors" as two words,
     * as OBJECTMONITOR_ERROR's heading does, while the constant name writes OBJECT_MONITORS with
     * an underscore and a final S.
     */
    OBJECT_MONITORS_TREND("Persistent Growth in Object Monitors Utilization","Data in the Object Monitors is consistently increasing, indicating a potential trend towards overutilization. This persistent growth may be because of the increase in traffic volume or memory leak. Investigate Object Monitors utilization.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * This constant has ordinal 67. With n = 7 for Unknown, the heading length is 33 + 7 = 40.
     */
    UNKNOWN_TREND("Persistent Growth in Unknown Utilization","Data in the Unknown is consistently increasing, indicating a potential trend towards overutilization. This persistent growth may be because of the increase in traffic volume or memory leak. Investigate Unknown utilization.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * This constant has ordinal 68. The heading uses Other, as OTHERS_ERROR does, and with n = 5
     * it has 38 characters.
     */
    OTHER_TREND("Persistent Growth in Other Utilization","Data in the Other is consistently increasing, indicating a potential trend towards overutilization. This persistent growth may be because of the increase in traffic volume or memory leak. Investigate Other utilization.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * This heading and the next one are the only trend headings that end in "Utilizationn". A
     * search that expects the common "Utilization" ending as the last word finds a different
     * string here.
     */
    POOLED_FREECHUNKS_TREND("Persistent Growth in Pooled Free Chunks Utilizationn","Data in the Pooled Free Chunks is consistently increasing, indicating a potential trend towards overutilization. This persistent growth may be because of the increase in traffic volume or memory leak. Investigate Pooled Free Chunks utilization.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * This constant has ordinal 70. The extra n makes the heading 33 + 18 + 1 = 52 characters
     * instead of the 51 the shared pattern gives, and heading.endsWith("Utilization") returns
     * false.
     */
    SHARED_CLASS_SPACE_TREND("Persistent Growth in Shared Class Space Utilizationn","Data in the Shared Class Space is consistently increasing, indicating a potential trend towards overutilization. This persistent growth may be because of the increase in traffic volume or memory leak. Investigate Shared Class Space utilization.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience."),

    /**
     * This constant has ordinal 71 and is the last one, so values().length is 72 and values()[71]
     * returns it. The semicolon after its arguments ends the constant list, so a constant appended
     * after it needs that semicolon moved.
     */
    MEMORY_TRACKING_TREND("Persistent Growth in Memory Tracking Utilization","Data in the Memory Tracking is consistently increasing, indicating a potential trend towards overutilization. This persistent growth may be because of the increase in traffic volume or memory leak. Investigate Memory Tracking utilization.","<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;"
            ,"Indicates whether application is spending too much time on Garbage Collection. If application spends too much time on GC, it's throughput will suffer. It will result in poor user experience.");


    /**
     * The fields are not final, but nothing in this file assigns them after the constructor. Each
     * constant is a single shared instance, so adding a setter would change the text seen by every
     * caller of that constant, in every thread.
     */
    private String problemHeading;

    /**
     * Most statements carry inline HTML, such as a <b>Label:</b> prefix on the warnings, so the
     * same rule applies: inserted as text, the tags show literally. UNKNOWN_WARNING has a space
     * after </b>, while the other warnings do not.
     */
    private String problemStatement;

    /**
     * Every constant passes the same icon markup: an <i> element with the fa-compress class, an
     * inline grey colour, and a trailing &nbsp; entity. The string holds HTML, so the element only
     * appears where the string is inserted as markup; inserted as text, the tags show literally.
     * The trailing &nbsp; keeps whatever follows it one non-breaking space away from the icon.
     */
    private String icon;

    /**
     * Every constant passes the same tooltip string, so changing the text for one region means
     * editing only that constant's argument. Changing it for all regions means editing all 72.
     */
    private String tooltip;
    /**
     * All four parameters are Strings, so swapping two arguments in a constant still compiles.
     * Every constant must pass them in this order: heading, statement, icon markup, then tooltip.
     * The only visible sign of a swap is the wrong text appearing in the wrong place.
     */
    NmtProblems(String problemHeading, String problemStatement,String icon, String tooltip) {
        // The constructor runs once per constant, in declaration order, while the enum class
        // initializes. It checks no argument, so a null passed by a constant would be stored and
        // then returned by the getter.
        this.problemHeading = problemHeading;
        // The statement is stored as given, HTML included. No escaping or trimming happens here or
        // in getProblemStatement().
        this.problemStatement = problemStatement;
        // Every constant passes an identical literal. Equal string literals are interned, so the
        // icon field of all 72 constants refers to one String object.
        this.icon=icon;
        // The tooltip literal is also the same for every constant and is interned, so getTooltip()
        // returns the same object whichever constant it is called on.
        this.tooltip=tooltip;
    }

    /**
     * Returns the heading as passed to the constructor, including any leading zero-width space. It
     * is never null for the constants declared here, since each passes a literal.
     */
    public String getProblemHeading() {
        // The method returns the stored reference itself. String is immutable, so a caller cannot
        // change the heading through the returned value.
        return problemHeading;
    }

    /**
     * Returns the statement as passed, including its HTML. It is never null for the declared
     * constants.
     */
    public String getProblemStatement() {
        // length() of the result counts the tag characters too. For example, "<b>GC:</b>" adds 10
        // characters to GC_WARNING's statement before its first visible word.
        return problemStatement;
    }
    /**
     * Returns the tooltip as passed. It holds plain text with no markup.
     */
    public String getTooltip() {
        // The tooltip is the same for every constant, so getTooltip().equals(...) is true between
        // any two constants, and a caller cannot tell constants apart by tooltip.
        return tooltip;
    }
    /**
     * Returns the icon markup as passed, including the trailing &nbsp; entity.
     */
    public String getIcon() {
        // The value is identical for every constant. The getters here list tooltip before icon,
        // while the constructor takes icon third and tooltip last, so the getter order does not
        // show the argument order.
        return icon;
    }

}
