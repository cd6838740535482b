/*
 * Catalogues GC cause types, each pairing a display label with the substrings that identify it in
 * a log line, a description, and optional tuning advice with a separate G1 variant. Constants
 * built with a parent argument record that parent and, while the enum is being constructed,
 * register themselves in a static parent-to-children map. findWithInLine scans
 * PostParser.failureMap for the first key contained in a line, then prefers a direct child of the
 * matched type whose own text also appears. findByExactMatch and lineantValueOf do direct lookups
 * by map key and by constant name. A parent must be declared before its children, because
 * constants are constructed in declaration order.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.diamondgc.parser.GCLineParser;
import com.renvalor.diamondgc.parser.PostParser;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum GCCauseType {
    /**
     * Built with the description-plus-solution constructor, so it has no parent and is not entered
     * into parentChildMap; the same holds for every constant here except
     * FULL_GC_ALLOCATION_FAILURE and EVACUATION_FAILURE.
     */
    CONCURRENT_MODE_FAILURE ("Concurrent Mode Failure",
            new String[]{"concurrent mode failure"},
            "The CMS collector uses one or more garbage collector threads that run simultaneously with the application threads with the goal " +
                    "of completing the collection of the old generation before it becomes full. CMS collector does most of its tracing and sweeping " +
                    "work with the application threads still running, so only brief pauses are seen by the application threads. However, if the CMS " +
                    "collector is unable to finish reclaiming the unreachable objects before the old generation fills up, or if an allocation cannot " +
                    "be satisfied with the available free space blocks in the old generation, then the application is paused and the collection is " +
                    "completed. The inability to complete a collection concurrently is referred to as concurrent mode failure and indicates the need " +
                    "to adjust the CMS collector parameters. Concurrent mode failure typically triggers Full GC.",
            "The concurrent mode failure can either be avoided by increasing the old generation size or initiating the CMS collection at a lesser " +
                    "heap occupancy by setting 'CMSInitiatingOccupancyFraction' to a lower value and setting " +
                    "'UseCMSInitiatingOccupancyOnly' to true. CMSInitiatingOccupancyFraction should be chosen carefuly, setting it to a low value " +
                    "will result in too frequent CMS collections."),

    /**
     * Shares its solution text word for word with EXPLICIT_GC_REQUEST.
     */
    CONCURRENT_MODE_INTERRUPTED ("Concurrent Mode Interrupted", new String[]{"concurrent mode interrupted"},
            "This GC event is triggered for 2 reasons. 1: When concurrent collection is interrupted by an " +
                    "explicit garbage collection API call (i.e. System.gc()). 2: External diagnostic/monitoring tools " +
                    "like jmap, jcmd, jinfo is used to trigger garbage collection.",
            "Here are the potential solutions to address this problem:<br/>" +
                    "1. You will have to disable explicit garabage collection trigger. If System.gc() calls are issued from the application, it can be disabled by passing System property: '-XX:+DisableExplicitGC'.<br/>" +
                    "2. If any external diagnostic tool is used to trigger garbage collection, then it should be avoided."),

    /**
     * Parent of FULL_GC_ALLOCATION_FAILURE, registered by that child's constructor; built with the
     * three-argument constructor, so both getSolution variants return null for it.
     */
    ALLOCATION_FAILURE ("Allocation Failure", new String[]{"Allocation Failure", "Allocation request failed", "allocation request failed"},
            "Allocation Failure happens when there "
                    + "isn't enough free space to create new objects in Young generation. Allocation "
                    + "failures triggers Young GC. On Linux, the JVM can trigger a GC if the kernel "
                    + "notifies there isn't much memory left via mem_notify."),

    /**
     * Uses the six-argument constructor with solution null, so advice exists only through
     * g1GCSolution: getSolution(gcLog) returns it for a G1 log and null for any other log. Its
     * texts are tried as child texts whenever findWithInLine matches ALLOCATION_FAILURE.
     */
    FULL_GC_ALLOCATION_FAILURE ("Full GC - Allocation Failure", new String[] {"Full GC (Allocation Failure)", "Full (Allocation Failure)"},
            "Full GC - Allocation failures happen for two reasons: <br/>"
                    + "1. Application is creating too many objects that can't be reclaimed quickly enough.<br/>"
                    + "2. When heap is fragmented, direct allocations in the Old generation may fail even when there is a lot of free space.",
            GCCauseType.ALLOCATION_FAILURE, null,
            "Here are the potential solutions to address this problem:<br/>" +
                    "1. Increase the number of concurrent marking threads by setting '-XX:ConcGCThreads' value. Increasing the concurrent marking threads will make garbage collection run fast.<br/>" +
                    "2. Force G1 to start marking phase earlier. This can be achieved by lowering '-XX:InitiatingHeapOccupancyPercent' value. Default value is 45. It means the G1 GC marking phase will begin only when heap usage reaches 45%. By lowering the value, the G1 GC marking phase will get triggered earlier so that Full GC can be avoided.<br/>" +
                    "3. Even though there is enough space in a heap, a Full GC can also occur due to lack of a contiguous set of space. This can happen because of a lot of humongous objects present in the memory. A potential solution to solve this problem is to increase the heap region size by using the option '-XX:G1HeapRegionSize' to decrease the amount of memory wasted by humongous objects."),

    /**
     * Both casings are listed because String.contains is case sensitive; the same applies to the
     * two texts of GC_TIME_ABOVE_ALLOCATION_RATE.
     */
    PROMOTION_FAILURE ("Promotion Failure", new String[]{"promotion failed", "Promotion failed"}, "Promotion Failure happens when there is no continuous memory space to promote larger "
            + "object, even though total free memory is large enough. This problem is called as "
            + "heap fragmentation. Promotion Failure typically triggers Full GC."),

    /**
     * Empty description, and the three-argument constructor leaves solution null as well.
     */
    HEAP_EXPANSION_OPERATION_FAILED ("Heap Expansion Failure", new String[]{"heap expansion operation failed"}, ""),

    HEAP_INSPECTION_INITIATED_GC ("Heap Inspection Initiated GC", new String[]{"Heap Inspection Initiated GC"},
            "This GC happens when heap inspection operation was triggered. Example if you use jmap tool "
                    + "(i.e. jmap -histo:live <pid>) or JMC or JVisualVM or any other tool to inspect heap "
                    + "then this type of GC will be triggered.", "Capturing Heap dumps is an intrusive operation. It should be done only "
                    + "if it's absolutely necessary. Try to minimize heap dump capturing events."),

    HEAP_DUMP_INITIATED_GC ("Heap Dump Initiated GC", new String[]{"Heap Dump Initiated GC", "Heap Dump"},
            "It's indicating that heap dumps are explicitly captured on your application through monitoring tools or command line tools like jcmd, jmap, profilers. Before capturing heap dump, full GC gets triggered. " ,
            "Capturing Heap dumps is an intrusive operation. It should be done only if it's absolutely necessary. Try to minimize heap dump capturing events."),

    SCAVENGE_FAILED ("Scavenge Failure", new String[]{"scavenge failed"}, ""),

    /**
     * The first text is a prefix of the second, so any line holding 'System.gc()' already matches
     * 'System.gc('.
     */
    SYSTEM_GC ("System.gc() call", new String[]{"System.gc(", "System.gc()"},
            "It looks like 'System.gc()' or 'Runtime.getRuntime().gc()' API is explicitly invoked from your application or 3rd libraries used in your application. Explicit System.gc() call can degenerate GC performance.",
            "Unless there are good reasons, it's highly recommended to remove this call from your application." +
                    "<a href='./gc-recommendations/system-gc.jsp' style=\"font-weight:bold;\" target='_blank'><u>Here are the potential solutions</u></a> to fix this problem"),

    /**
     * Parent of EVACUATION_FAILURE: a line matched to this type is returned as EVACUATION_FAILURE
     * when it also holds 'to-space exhausted', 'evacuation failure' or 'to-space overflow'.
     */
    G1_EVACUATION_PAUSE ("G1 Evacuation Pause", new String[]{"G1 Evacuation Pause"},
            "This GC is triggered when copying live objects from one set of regions to another set of "
                    + "regions. When Young generation regions are only copied then Young GC is triggered. When both Young + "
                    + "Tenured regions are copied, Mixed GC is triggered.",
            "1. Evacuation failure might happen because of over tuning. So eliminate all the memory related properties and keep only min and max heap and a realistic pause time goal (i.e. Use only -Xms, -Xmx and a pause time goal -XX:MaxGCPauseMillis). " +
                    "Remove any additional heap sizing such as -Xmn, -XX:NewSize, -XX:MaxNewSize, -XX:SurvivorRatio, etc.<br/><br/>" +
                    "2. If the problem still persists then increase JVM heap size (i.e. -Xmx).<br/><br/>" +
                    "3. If you can't increase the heap size and if you notice that the marking cycle is not starting early enough to reclaim the old generation then reduce -XX:InitiatingHeapOccupancyPercent. The default value is 45%. " +
                    "Reducing the value will start the marking cycle earlier. On the other hand, if the marking cycle is starting early and not reclaiming, increase the -XX:InitiatingHeapOccupancyPercent threshold above the default value.<br/><br/>" +
                    "4. You can also increase the value of the '-XX:ConcGCThreads' argument to increase the number of parallel marking threads. Increasing the concurrent marking threads will make garbage collection run fast.<br/><br/>" +
                    "5. Increase the value of the '-XX:G1ReservePercent' argument. Default value is 10%. It means the G1 garbage collector will try to keep 10% of memory free always. When you try to increase this value, GC will be triggered earlier, preventing the Evacuation pauses. Note: G1 GC caps this value at 50%."
            ),

    GCLOCKER_INITIATED_GC ("GCLocker Initiated GC", new String[]{"GCLocker Initiated GC"},
            "GC is triggered when a JNI critical region was "
                    + "released. A JNI critical region arises when native code uses the JNI GetPrimitiveArrayCritical() or "
                    + "GetStringCritical() functions to obtain a reference to an array or string in the Java heap. The reference "
                    + "is held until the native code calls the corresponding release function. The time between the get and "
                    + "release is called a JNI critical section, and during that time the Java VM cannot reach a state that "
                    + "allows garbage collection to occur. GC is blocked when any thread is in the JNI Critical region. If GC was requested during that period, that GC is invoked after all the threads exits from the JNI critical region."),

    G1_HUMONGOUS_ALLOCATION ("G1 Humongous Allocation", new String[] {"G1 Humongous Allocation", "concurrent humongous allocation"},
            "Humongous allocations are allocations that are larger than 50% of the region size in G1. Frequent humongous allocations can cause couple of performance issues:<br/>" +
                    "1. If the regions contain humongous objects, space between the last humongous object in the region and the end of the region will be unused. If there are multiple such humongous objects, this unused space can cause the heap to become fragmented.<br/>" +
                    "2. Until Java 1.8u40 reclamation of humongous regions were only done during full GC events. Where as in the newer JVMs, clearing humongous objects are done in cleanup phase",
            "You can increase the G1 region size so that allocations would not exceed 50% limit. By default region size is calculated during startup based on the heap size. It can be overriden by specifying '-XX:G1HeapRegionSize' property. Region size must be between 1 and 32 megabytes and has to be a power of two. Note: Increasing region size is sensitive change as it will reduce the number of regions. So before increasing new region size, do thorough testing."
    ),

    G1_COMPACTION("G1 Compaction Pause", new String[]{"G1 Compaction Pause"}, "When memory is heavily fragmented, G1 compaction pause gets executed to compact the fragmented memory"),
    GC_TIME_ABOVE_ALLOCATION_RATE("Allocation Rate", new String[]{"allocation rate", "Allocation Rate" }, "Average GC time is above the time for allocation rate to deplete free headroom"),
    EXPLICIT_GC_REQUEST("Explicit GC request", new String[]{"Explicit GC request"}, "Explicit GC requested through Diagnostic Command",
            "Here are the potential solutions to address this problem:<br/>" +
                    "1. You will have to disable explicit garabage collection trigger. If System.gc() calls are issued from the application, it can be disabled by passing System property: '-XX:+DisableExplicitGC'.<br/>" +
                    "2. If any external diagnostic tool is used to trigger garbage collection, then it should be avoided."),
    FREE_MEMORY_BELOW_THRESHOLD("Free memory below min threshold", new String[] {"is below minimum threshold", "is below initial threshold"}, "Amount of free memory is below the minimum threshold, thus GC is triggered to recover free memory"),
    GC_TIME_INTERNVAL("GC Time Interval", new String[]{"is larger than guaranteed interval"}, "Time since last GC is larger than guaranteed interval, thus GC is triggered"),
    PROACTIVE("Proactive", new String[]{"Proactive"}, "Indicates GC events are proactively triggered. It is used to handle cases where the allocation rate is low"),
    /**
     * This constant and the next two carry empty descriptions and no solution.
     */
    WARM_UP("Warmup", new String[]{"Warmup"},""),
    HIGH_USAGE("High Usage", new String[]{"High Usage"},""),
    ALLOCATION_STALL ("Allocation Stall", new String[]{"Allocation Stall"},""),
    /**
     * Must stay after G1_EVACUATION_PAUSE, since constants are created in declaration order and
     * the parent has to exist when this constructor registers under it. Its advice goes through
     * the five-argument constructor into solution, so getSolution(gcLog) returns it for every log
     * type.
     */
    EVACUATION_FAILURE("Evacuation Failure", new String[]{"to-space exhausted", "evacuation failure", "to-space overflow"},
            "When there are no more free regions to promote to the old generation or to copy to the survivor space, and the heap cannot expand since it is already at its maximum, an evacuation failure occurs. For G1 GC, an evacuation failure is very expensive",
            G1_EVACUATION_PAUSE,
            "1. Evacuation failure might happen because of over tuning. So eliminate all the memory related properties and keep only min and max heap and a realistic pause time goal (i.e. Use only -Xms, -Xmx and a pause time goal -XX:MaxGCPauseMillis). " +
                    "Remove any additional heap sizing such as -Xmn, -XX:NewSize, -XX:MaxNewSize, -XX:SurvivorRatio, etc.<br/><br/>" +
                    "2. If the problem still persists then increase JVM heap size (i.e. -Xmx).<br/><br/>" +
                    "3. If you can't increase the heap size and if you notice that the marking cycle is not starting early enough to reclaim the old generation then reduce -XX:InitiatingHeapOccupancyPercent. The default value is 45%. " +
                    "Reducing the value will start the marking cycle earlier. On the other hand, if the marking cycle is starting early and not reclaiming, increase the -XX:InitiatingHeapOccupancyPercent threshold above the default value.<br/><br/>" +
                    "4. You can also increase the value of the '-XX:ConcGCThreads' argument to increase the number of parallel marking threads. Increasing the concurrent marking threads will make garbage collection run fast.<br/><br/>" +
                    "5. Increase the value of the '-XX:G1ReservePercent' argument. Default value is 10%. It means the G1 garbage collector will try to keep 10% of memory free always. When you try to increase this value, GC will be triggered earlier, preventing the Evacuation pauses. Note: G1 GC caps this value at 50%."
            ),
    METADATA_GC_THRESHOLD("Metadata GC Threshold", new String[]{"Metadata GC Threshold"},
            "This type of GC event is triggered under two circumstances:<br/> 1. Configured metaspace size is too small than the actual requirement<br/> 2. There is a classloader leak (very unlikely, but possible)",
            "You may consider setting '-XX:MaxMetaspaceSize' to a higher value. If this property is not present already please configure it. Setting these arguments to a higher value will reduce 'Metadata GC Threshold' frequency. " +
                    "If you still continue to see 'Metadata GC Threshold' event reported, then you need to inspect metaspace contents. Learn how to inspect metaspace contents from " +
                    "<a href='https://blog.example/2022/07/29/inspect-the-contents-of-the-java-metaspace-region/' target='_blank' style=\"font-weight:bold;\"> this article.</a>"),

    PERM_GEN_FULL ("Permanent Generation Full", new String[]{"Permanent Generation Full"},
            "GC is triggered when Perm Gen got filled up and JVM wants to create new objects in this space.",
            "If this GC repeatedly happens, increase the permgen size in your application "
                    + "with the command line option '-XX:MaxPermSize'."),

    ERGONOMICS ("Ergonomics", new String[]{"Ergonomics"},
            "GC ergonomics tries to grow or shrink the heap dynamically to meet a specified goal such as minimum pause time and/or throughput.",
            "You can pass '-XX:-UseAdaptiveSizePolicy' argument. It will disable JVM from dynamically adjusting the sizes of the young generation and old generation at runtime based on workload characteristics. Additionally it will also disable the garbage collector from trying to meet default GC throughput goals. It will minimize the number of Ergonomics GC events that are getting triggered."),

    LAST_DITCH_COLLECTION ("Last ditch collection", new String[]{"Last ditch collection"},
            "When JVM is unable to allocate memory for something that should be stored in a metaspace, it first runs a GC. It will result in 'Metadata GC Threshold' GC. If this GC couldn't free up the space, then attempt is made to expand metaspace. If still free space couldn't be created then a GC is triggered with reason 'Last ditch collection'. If still there isn't sufficient free space then OutOfMemoryError is thrown.",
            "You can consider increasing the metaspace size (i.e. '-XX:MaxMetaspaceSize') in your application. In several cases, it will help to reduce 'Last ditch collection' GC events");

    /**
     * Human-readable label, distinct from the constant name that lineantValueOf matches.
     */
    private String displayText;
    private String description;
    /**
     * Null for constants built without a solution argument, such as ALLOCATION_FAILURE, and for
     * FULL_GC_ALLOCATION_FAILURE, which passes null explicitly.
     */
    private String solution;
    /**
     * Set only by the six-argument constructor; getSolution(gcLog) prefers it on G1 logs whenever
     * it is non-null.
     */
    private String g1GCSolution;
    /**
     * Substrings looked for in log lines; findWithInLine reads them only for child types, in array
     * order.
     */
    private String[] actualErrorTexts;
    /**
     * Set only when a non-null parent reaches initParentType, and null for every other constant.
     */
    private GCCauseType parentFailure;
    /**
     * Keyed by parent, each value listing children in registration order. It has no initializer
     * because enum constants are constructed before static field initializers run, so an
     * initializer here would replace the map already filled during construction; addParentChildMap
     * creates it lazily instead.
     */
    private static Map<GCCauseType, List<GCCauseType>> parentChildMap;
    /**
     * Used only to report exceptions caught in findWithInLine; it is initialized after all
     * constants, so constructors cannot use it.
     */
    private static final Logger s_logger = LogManager.getLogger(GCCauseType.class);

    /**
     * Called only from the constructors that take a parent argument, while the enum is being
     * built. Whichever branch runs, the constant is then added to parentChildMap, under a null key
     * when parentFailure is null.
     */
    private void initParentType (GCCauseType parentFailure, GCCauseType childFailure, String[] texts) {
        //Construct parent-child chain (i.e. gcFullAllocFailure -> gcAllocFailure)
        if (parentFailure == null) {
            // this is a parent type. Whenever we see error texts of this type, we need to search all (parent + child) types
            for (String text : texts) {
                GCLineParser.addGlobalErrorTexts(text);
            }
        } else {
            // this is a child type. Whenever we see error texts of this type, we need to pick parent type instead
            this.parentFailure = parentFailure;
        }

        // Register parent-> child map
        addParentChildMap (parentFailure, childFailure);
    }

    /**
     * Base constructor that every other constructor chains to; it sets only label, texts and
     * description, leaving solution, g1GCSolution and parentFailure null.
     */
    GCCauseType (String displayText, String[] texts, String description) {
        this.displayText = displayText;
        this.actualErrorTexts = texts;
        this.description = description;
    }

    GCCauseType (String displayText, String[] texts, String description, String solution) {
        this (displayText, texts, description);
        this.solution = solution;
    }

    /**
     * Registers the new constant as a child of parentFailure once the base fields are set, passing
     * this as the child.
     */
    GCCauseType (String displayText, String[] texts, String description, GCCauseType parentFailure) {
        this (displayText, texts, description);
        initParentType(parentFailure, this, texts);
    }

    /**
     * Chains through the solution constructor first, so solution is stored before initParentType
     * registers the constant.
     */
    GCCauseType (String displayText, String[] texts, String description, GCCauseType parentFailure, String solution) {
        this (displayText, texts, description, solution);
        initParentType(parentFailure, this, texts);
    }

    /**
     * Sets g1GCSolution last, after the parent registration done by the five-argument constructor;
     * FULL_GC_ALLOCATION_FAILURE is built this way with solution null.
     */
    GCCauseType(String displayText, String[] texts, String description, GCCauseType parentFailure, String solution, String g1GCSolution) {
        this (displayText, texts, description, parentFailure, solution);
        this.g1GCSolution = g1GCSolution;
    }

    /**
     * Returns the stored array itself; findWithInLine reads it when testing child types.
     */
    public String[] getActualErrorTexts() {
        return actualErrorTexts;
    }

    public String getDisplayText() {
        return displayText;
    }

    public String getDescription() {
        return description;
    }

    public GCCauseType getParentFailure() {
        return parentFailure;
    }

    public String getSolution() {
        return solution;
    }

    public String getG1GCSolution() {
        return g1GCSolution;
    }

    /**
     * Example: for FULL_GC_ALLOCATION_FAILURE a G1 log yields g1GCSolution and any other log
     * yields null; for EVACUATION_FAILURE, whose g1GCSolution is null, both cases return solution.
     * A null gcLog throws NullPointerException at isG1GCLog.
     */
    public String getSolution (GCLog gcLog) {
        if (gcLog.isG1GCLog() && g1GCSolution != null)
            return g1GCSolution;
        else
            return solution;
    }

    // Registers a child type under its parent type.
    // Child types are only checked once their parent type was matched, which avoids checking every child type during each match.
    public static void addParentChildMap (GCCauseType parent, GCCauseType child) {
        // Created on the first registration, which happens during enum construction.
        if (parentChildMap == null) {
            parentChildMap = new HashMap<GCCauseType, List<GCCauseType>>();
        }

        // HashMap accepts a null key, so constants registered without a parent collect under null.
        List<GCCauseType> children = parentChildMap.get(parent);
        if (children == null) {
            children = new ArrayList<GCCauseType>();
            parentChildMap.put (parent, children);
        }
        // Appends in call order, which during construction is declaration order; findWithInLine
        // tries children in this order.
        children.add(child);
    }

    // valueOf() throws an exception when the value is not found in the enum.
    // This safe variant returns null instead.
    public static GCCauseType lineantValueOf(String token) {
        // Matches the constant name, not display or log text: 'SYSTEM_GC' gives SYSTEM_GC, while
        // 'System.gc()' gives null. Only IllegalArgumentException is caught, so a null token still
        // throws NullPointerException from valueOf.
        try {
            return GCCauseType.valueOf(token);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // Get failure type. Returns failureType on when an exact match was found. Otherwise null.
    public static GCCauseType findByExactMatch (String token) {
        // Whole-key lookup in PostParser.failureMap, so a token that merely contains a key returns
        // null; tokens rejected by StringUtil.isValid return null without any lookup.
        return StringUtil.isValid(token)? PostParser.failureMap.get (token):null;
    }

    // Find failure type. The gc failure cause can be parent or the child type of the enum.
    public static GCCauseType findWithInLine (String currentLine) {
        // An exception in the scan, such as the NullPointerException a null currentLine causes
        // once the map has a key, is logged and ends in a null return.
        try {
            // The first key found in the line ends the search, so when several keys occur the
            // result depends on the iteration order of failureMap.
            for (String text : PostParser.failureMap.keySet()) {
                if (currentLine.contains(text)) {
                    GCCauseType gcCauseType = PostParser.failureMap.get(text);

                    // Check whether any of the direct child types of the matched type appear in the line.
                    List<GCCauseType> chilGCCauseTypes = parentChildMap.get(gcCauseType);
                    if (chilGCCauseTypes == null) return gcCauseType;       // This is not a parent. Return without further looking into child types.

                    // Example: if 'Allocation Failure' matched and maps to ALLOCATION_FAILURE, its
                    // child FULL_GC_ALLOCATION_FAILURE is checked, and a line containing 'Full GC
                    // (Allocation Failure)' returns that child. Only direct children are tested,
                    // not their own children.
                    for (GCCauseType childGCCauseType : chilGCCauseTypes) {

                        // Find if this line got any of the child types associated with parent
                        String[] errorTexts = childGCCauseType.getActualErrorTexts();
                        for (String errorText : errorTexts) {
                            // The first child in registration order with any text in the line is
                            // returned, even if a later child would also match.
                            if (currentLine.contains(errorText)) {
                                return childGCCauseType;
                            }
                        }
                    }

                    // None of the child types matched. Return parent type.
                    return gcCauseType;


                }
            }
        } catch (Exception e) {
            // ExceptionUtil.getDetails formats the exception for the log entry, and control then
            // falls through to the null return.
            s_logger.error("Failed to findGCCauseType: " + currentLine + ", because: " + ExceptionUtil.getDetails(e));
        }
        // Reached when no key occurs in the line, when failureMap is empty, or after a caught
        // exception.
        return null;
    }

}
