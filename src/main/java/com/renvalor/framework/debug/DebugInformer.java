/*
 * Gathers a diagnostic snapshot of the running JVM and host from platform MBeans, system
 * properties, storage settings, SAML state, the version file, the host name and the license, and
 * returns it serialized as JSON by Gson. buildDebugInfo is the entry point: it either hands back
 * the string stored by the previous call or runs computeDebugInfo, which fills one DebugInfo
 * through a fixed series of build steps. Cache state lives in public static fields shared by every
 * caller, and reset clears it. Each build step catches its own exceptions and only logs them, so
 * one failing section never stops the sections after it.
 */
package com.renvalor.framework.debug;

import com.google.gson.Gson;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.framework.entity.ClassLoading;
import com.renvalor.framework.entity.Compilation;
import com.renvalor.framework.entity.DebugInfo;
import com.renvalor.framework.entity.Memory;
import com.renvalor.framework.entity.MemoryPool;
import com.renvalor.framework.entity.MemoryStats;
import com.renvalor.framework.entity.MetaSpace;
import com.renvalor.framework.entity.OperatingSystem;
import com.renvalor.framework.entity.PSEdenSpace;
import com.renvalor.framework.entity.PSOldGen;
import com.renvalor.framework.entity.PSSurvivorSpace;
import com.renvalor.framework.entity.Saml;
import com.renvalor.framework.entity.Storage;
import com.renvalor.framework.entity.Threading;
import com.renvalor.framework.servlet.SAMLFilter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StringUtil;
import com.websina.license.LicenseManager;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.Properties;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeDataSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class DebugInformer {

    private static final Logger s_logger = LogManager.getLogger(DebugInformer.class);
    /**
     * Platform MBean server, looked up on first use by getMBeanServer and kept for every later
     * attribute read.
     */
    private static MBeanServer s_mbs;
    public static final String ERROR_MSG = "<h2 class =\"txt-center p-t-200 font-26\">IllegalAccessError!This feature is only supported for Enterprise Edition.</h2>";

    /**
     * Cache state read and written by buildDebugInfo and cleared by reset; it is static, so all
     * callers share one cached result.
     */
    public static boolean isDebugInfoComputed = Boolean.FALSE;
    /**
     * Records which mode the cached string was built for; computeDebugInfo reads this field rather
     * than taking a parameter, so it must be set before that call.
     */
    public static boolean isOnlyVersion = Boolean.FALSE;
    public static String jsonDebugInfo;
    /**
     * Epoch milliseconds at which the cached string was last rebuilt; reset puts it back to 0.
     */
    public static long lastAccessTime;
    /**
     * Cache lifetime in milliseconds, compared against currentTime - lastAccessTime.
     */
    public static final int MAX_TIME_LIMIT = 15_000;
    public static final String VERSION_LOCATION = "version.txt";


    /**
     * ON_ constants are JMX ObjectName strings, AT_ constants are attribute names read from those
     * beans, and CD_ constants are keys inside the CompositeData of a memory usage value.
     */
    public static final String ON_MEMORY = "java.lang:type=Memory";
    public static final String AT_HEAP_MEMORY_USAGE = "HeapMemoryUsage";
    public static final String AT_NON_HEAP_MEMORY_USAGE = "NonHeapMemoryUsage";
    public static final String AT_FREE_HEAP_MEMORY = "FreeHeapMemory";
    public static final String AT_FREE_NON_HEAP_MEMORY = "FreeNonHeapMemory";
    public static final String AT_HEAP_MEMORY_USAGEPERCENT = "HeapMemoryUsagePercent";
    public static final String AT_OBJECT_PENDING_FINALIZATIONCOUNT = "ObjectPendingFinalizationCount";
    public static final String CD_INIT = "init";
    public static final String CD_COMMITTED = "committed";
    public static final String CD_USED = "used";
    public static final String CD_MAX = "max";

    public static final String ON_OS = "java.lang:type=OperatingSystem";
    public static final String AT_NAME = "Name";
    public static final String AT_AVAILABLE_PROCESSORS = "AvailableProcessors";
    public static final String AT_ARCH = "Arch";
    public static final String AT_COMMITTED_VIRTUAL_MEMORY_SIZE = "CommittedVirtualMemorySize";
    public static final String AT_FREE_PHYSCICAL_MEMORY_SIZE = "FreePhysicalMemorySize";
    public static final String AT_FREE_SWAP_SIZE = "FreeSwapSpaceSize";
    public static final String AT_PHYSICAL_MEMORY_USAGE_PERCENT = "PhysicalMemoryUsagePercent";
    public static final String AT_PROCESS_CPU_LOAD = "ProcessCpuLoad";
    public static final String AT_PROCESS_CPU_TIME = "ProcessCpuTime";
    public static final String AT_SYSTEM_CPU_LOAD = "SystemCpuLoad";
    public static final String AT_SYSTEM_LOAD_AVERAGE = "SystemLoadAverage";
    public static final String AT_TOTAL_PHYSICAL_MEMORY_SIZE = "TotalPhysicalMemorySize";
    public static final String AT_TOTAL_SWAP_SPACE_SIZE = "TotalSwapSpaceSize";
    public static final String AT_USED_PHYSICAL_MEMORY_SIZE = "UsedPhysicalMemorySize";
    public static final String AT_USED_SWAP_SPACE_SIZE = "UsedSwapSpaceSize";
    public static final String AT_VERSION = "Version";


    public static final String ON_CLASS_LOADING = "java.lang:type=ClassLoading";
    public static final String AT_LOADED_CLASS_COUNT = "LoadedClassCount";
    public static final String AT_TOTAL_LOADED_CLASS_COUNT = "TotalLoadedClassCount";
    public static final String AT_UN_LOADED_CLASS_COUNT = "UnLoadedClassCount";
    /**
     * Shared by the Memory and ClassLoading sections, just as AT_NAME is shared by the OS and
     * Compilation sections.
     */
    public static final String AT_VERBOSE = "Verbose";


    public static final String ON_COMPILATION = "java.lang:type=Compilation";
    public static final String AT_COMPILATION_TIME_MONITORING_SUPPORTED = "CompilationTimeMonitoringSupported";
    public static final String AT_TOTAL_COMPILATION_TIME = "TotalCompilationTime";

    public static final String ON_THREADING = "java.lang:type=Threading";
    public static final String AT_CURRENT_THREAD_CPU_TIME = "CurrentThreadCpuTime";
    public static final String AT_CURRENT_THREAD_CPU_TIME_SUPPORTED = "CurrentThreadCpuTimeSupported";
    public static final String AT_CURRENT_THREAD_USER_TIME = "CurrentThreadUserTime";
    public static final String AT_DAEMON_THREAD_COUNT = "DaemonThreadCount";
    public static final String AT_DEAD_LOCKED_THREAD_COUNT = "DeadlockedThreadCount";
    public static final String AT_MONITORED_DEADLOCKED_THREAD_COUNT = "MonitoredDeadlockedThreadCount";
    public static final String AT_OBJECT_MONITOR_USAGE_SUPPORTED = "ObjectMonitorUsageSupported";
    public static final String AT_PEAK_THREAD_COUNT = "PeakThreadCount";
    public static final String AT_SYNCHRONIZER_USAGE_SUPPORTED = "SynchronizerUsageSupported";
    public static final String AT_THREAD_ALLOCATED_MEMORY_ENABLED = "ThreadAllocatedMemoryEnabled";
    public static final String AT_THREAD_ALLOCATED_MEMORY_SUPPORTED = "ThreadAllocatedMemorySupported";
    public static final String AT_THREAD_CONTENTION_MONITORING_ENABLED = "ThreadContentionMonitoringEnabled";
    public static final String AT_THREAD_CONTENTION_MONITORING_SUPPORTED = "ThreadContentionMonitoringSupported";
    public static final String AT_THREAD_COUNT = "ThreadCount";
    public static final String AT_THREAD_CPU_TIME_ENABLED = "ThreadCpuTimeEnabled";
    public static final String AT_THREAD_CPU_TIME_SUPPORTED = "ThreadCpuTimeSupported";
    public static final String AT_TOTAL_STARTED_THREAD_COUNT = "TotalStartedThreadCount";


    /**
     * These pool names are the ones the platform registers for the parallel collector; under
     * another collector the beans are absent and the lookups in buildMemoryPoolInfo throw.
     */
    public static final String ON_MEMORYPOOL_METASPACE = "java.lang:type=MemoryPool,name=Metaspace";
    public static final String ON_MEMORYPOOL_PSEDENSPACE = "java.lang:type=MemoryPool,name=PS Eden Space";
    public static final String ON_MEMORYPOOL_PSOLDGEN = "java.lang:type=MemoryPool,name=PS Old Gen";
    public static final String ON_MEMORYPOOL_PSSURVIVORSPACE = "java.lang:type=MemoryPool,name=PS Survivor Space";
    public static final String AT_USAGE = "Usage";
    /**
     * Not MBean attributes but the labels buildStorageInfo writes as the storage type.
     */
    public static final String AT_REMOTE = "remote";
    public static final String AT_LOCAL = "local";
    /**
     * Version string parsed from the version file, cached after the first successful read until
     * resetVersionInfo clears it.
     */
    private static String s_versionInfo;
    /**
     * Returned by getVersionInfo when the version file cannot be read or parsed.
     */
    public static final String NA = "n/a";

    /**
     * Returns the cached JSON when all three hold: less than MAX_TIME_LIMIT ms since the last
     * rebuild, a rebuild has happened, and the stored mode equals onlyVersion. Example: rebuilt at
     * 100000, called at 110000 in the same mode gives 10000 < 15000 and a cache hit; called at
     * 115000 gives 15000, which is not less, so it rebuilds. The cache check compares only age,
     * the computed flag and onlyVersion.
     */
    public static String buildDebugInfo(boolean isJSON, boolean onlyVersion) {
        //Build the debug all the time, if isDebugInfoComputed flag set to false.
        boolean shouldReCalculate = Boolean.TRUE;
        long currentTime = System.currentTimeMillis();
        //cache debug info for the max limit of 15 seconds.
        if ((currentTime - lastAccessTime) < MAX_TIME_LIMIT && isDebugInfoComputed && (isOnlyVersion == onlyVersion)) {
            shouldReCalculate = Boolean.FALSE; //debug info computed already and hasn't expired > 15 seconds
        }
        if (shouldReCalculate) {
            // Must precede computeDebugInfo, which branches on this static field and not on the
            // onlyVersion argument.
            isOnlyVersion = onlyVersion;
            isDebugInfoComputed = Boolean.TRUE;
            // Stamped before the computation starts, so the 15 second window counts from the start
            // of the rebuild, not its end.
            lastAccessTime = System.currentTimeMillis();
            jsonDebugInfo = computeDebugInfo(isJSON);
        }
        return jsonDebugInfo;
    }

    public static void reset() {
        isOnlyVersion = Boolean.FALSE;
        isDebugInfoComputed = Boolean.FALSE;
        lastAccessTime = 0;
        jsonDebugInfo = null;
    }

    /**
     * In version-only mode just the version is set before serializing; otherwise every section
     * builder runs in this order on the same DebugInfo. Gson by default leaves out null fields, so
     * a section that failed before being attached, or a value never set, is simply absent from the
     * JSON.
     */
    public static String computeDebugInfo(boolean isJSON) {
        DebugInfo debugInfo = new DebugInfo();
        if (isOnlyVersion) {
            getVersionInfo(debugInfo);
            return new Gson().toJson(debugInfo);
        }

        buildMemoryInfo(debugInfo);
        buildOSInfo(debugInfo);
        buildClassLoadingInfo(debugInfo);
        buildCompilationInfo(debugInfo);
        buildThreadingInfo(debugInfo);
        buildMemoryPoolInfo(debugInfo);
        buildStorageInfo(debugInfo);
        buildSamlInfo(debugInfo);
        buildSystemPropertiesInfo(debugInfo, isJSON);
        getVersionInfo(debugInfo);
        buildHostNameInfo(debugInfo);
        buildLicenseInfo(debugInfo);

        return new Gson().toJson(debugInfo);

    }

    /**
     * Lazily fetches and keeps the platform MBean server; ManagementFactory returns the same
     * server on repeat calls, so this only saves the lookup.
     */
    private static MBeanServer getMBeanServer() {
        if (s_mbs != null) {
            return s_mbs;
        }
        s_mbs = ManagementFactory.getPlatformMBeanServer();
        return s_mbs;
    }

    /**
     * Reads one attribute and stringifies it; any exception, such as an attribute this JVM's bean
     * does not expose, yields null instead of propagating. An attribute whose value is null
     * becomes the four-letter string "null" through String.valueOf(Object).
     */
    private static String getAttribute(ObjectName on, String attributeName) {
        try {
            return String.valueOf(getMBeanServer().getAttribute(on, attributeName));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Converts the init, committed, used and max entries of a memory usage CompositeData into byte
     * strings via BytesFormatter. Any failure, such as a null cds or a missing key causing a
     * NullPointerException on unboxing, makes the whole result null rather than a partly filled
     * MemoryStats.
     */
    private static MemoryStats getMemoryUsageAttributes(CompositeDataSupport cds) {
        try {
            MemoryStats memoryStats = new MemoryStats();

            memoryStats.setInit(BytesFormatter.toStringInputInBytes(((Long) cds.get(CD_INIT)).longValue()));
            memoryStats.setCommitted(BytesFormatter.toStringInputInBytes(((Long) cds.get(CD_COMMITTED)).longValue()));
            memoryStats.setUsed(BytesFormatter.toStringInputInBytes(((Long) cds.get(CD_USED)).longValue()));
            memoryStats.setMax(BytesFormatter.toStringInputInBytes(((Long) cds.get(CD_MAX)).longValue()));
            return memoryStats;
        } catch (Exception e) {
            return null;
        }
    }

    private static void buildMemoryInfo(DebugInfo debugInfo) {
        try {
            MBeanServer mbs = getMBeanServer();

            Memory memory = new Memory();
            // Attached before it is filled, so if a later read throws, the partly populated Memory
            // still appears in the output.
            debugInfo.setMemory(memory);

            ObjectName on = ObjectName.getInstance(ON_MEMORY);

            // Unlike getAttribute, this direct read throws when the bean or attribute is missing,
            // sending control to the catch and leaving every later Memory field unset.
            CompositeDataSupport cds = (CompositeDataSupport) mbs.getAttribute(on, AT_HEAP_MEMORY_USAGE);

            MemoryStats heapMemoryUsage = getMemoryUsageAttributes(cds);
            memory.setHeapMemoryUsage(heapMemoryUsage);

            CompositeDataSupport cdsNonHeap = (CompositeDataSupport) mbs.getAttribute(on, AT_NON_HEAP_MEMORY_USAGE);

            MemoryStats nonheapMemoryUsage = getMemoryUsageAttributes(cdsNonHeap);
            memory.setNonHeapMemoryUsage(nonheapMemoryUsage);

            // These go through getAttribute, so attributes not exposed by the bean end up as null
            // instead of aborting the section.
            memory.setFreeHeapMemory(getAttribute(on, AT_FREE_HEAP_MEMORY));
            memory.setFreeNonHeapMemory(getAttribute(on, AT_FREE_NON_HEAP_MEMORY));
            memory.setHeapMemoryUsagePercent(getAttribute(on, AT_HEAP_MEMORY_USAGEPERCENT));
            memory.setObjectPendingFinalizationCount(getAttribute(on, AT_OBJECT_PENDING_FINALIZATIONCOUNT));
            memory.setVerbose(getAttribute(on, AT_VERBOSE));
        } catch (Exception e) {
            s_logger.info("Failed to build memory info - " + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * The OS bean's byte-size attributes are parsed as long and formatted, each in its own try so
     * one unparseable value does not block the rest; load, percent and CPU-time values are stored
     * as the raw strings getAttribute returns.
     */
    private static void buildOSInfo(DebugInfo debugInfo) {
        try {


            OperatingSystem os = new OperatingSystem();
            debugInfo.setOs(os);

            ObjectName on = ObjectName.getInstance(ON_OS);

            os.setVersion(getAttribute(on, AT_VERSION));
            os.setName(getAttribute(on, AT_NAME));
            os.setAvailableProcessors(getAttribute(on, AT_AVAILABLE_PROCESSORS));
            os.setArch(getAttribute(on, AT_ARCH));
            String committedVirtualMem = getAttribute(on, AT_COMMITTED_VIRTUAL_MEMORY_SIZE);
            // Skips values StringUtil.isValid rejects; a value that passes but is not numeric,
            // such as the string "null" from a null attribute, makes Long.parseLong throw and is
            // logged as an error for this field only.
            if (StringUtil.isValid(committedVirtualMem)) {
                try {
                    os.setCommittedVirtualMemorySize(BytesFormatter.toStringInputInBytes(Long.parseLong(committedVirtualMem)));
                } catch (Exception e) {
                    s_logger.error("Failed to calculate committed virtual memory size - " + ExceptionUtil.getBriefDetails(e));
                }
            }
            String freePhysicalMem = getAttribute(on, AT_FREE_PHYSCICAL_MEMORY_SIZE);
            if (StringUtil.isValid(freePhysicalMem)) {
                try {
                    os.setFreePhysicalMemorySize(BytesFormatter.toStringInputInBytes(Long.parseLong(freePhysicalMem)));
                } catch (Exception e) {
                    s_logger.error("Failed to calculate free physical memory size - " + ExceptionUtil.getBriefDetails(e));
                }
            }
            String freeSwapSpaceSize = getAttribute(on, AT_FREE_SWAP_SIZE);
            if (StringUtil.isValid(freeSwapSpaceSize)) {
                try {
                    os.setFreeSwapSpaceSize(BytesFormatter.toStringInputInBytes(Long.parseLong(freeSwapSpaceSize)));
                } catch (Exception e) {
                    s_logger.error("Failed to calculate free swap space size - " + ExceptionUtil.getBriefDetails(e));
                }
            }
            // Stored unformatted; these are ratios or times, not byte counts, so BytesFormatter is
            // not applied.
            os.setPhysicalMemoryUsagePercent(getAttribute(on, AT_PHYSICAL_MEMORY_USAGE_PERCENT));
            os.setProcessCpuLoad(getAttribute(on, AT_PROCESS_CPU_LOAD));
            os.setProcessCpuTime(getAttribute(on, AT_PROCESS_CPU_TIME));
            os.setSystemCpuLoad(getAttribute(on, AT_SYSTEM_CPU_LOAD));
            os.setSystemLoadAverage(getAttribute(on, AT_SYSTEM_LOAD_AVERAGE));
            String totalPhysicalMem = getAttribute(on, AT_TOTAL_PHYSICAL_MEMORY_SIZE);
            if (StringUtil.isValid(totalPhysicalMem)) {
                try {
                    os.setTotalPhysicalMemorySize(BytesFormatter.toStringInputInBytes(Long.parseLong(totalPhysicalMem)));
                } catch (Exception e) {
                    s_logger.error("Failed to calculate total physical memory size - " + ExceptionUtil.getBriefDetails(e));
                }
            }
            String totalSwapSpaceSize = getAttribute(on, AT_TOTAL_SWAP_SPACE_SIZE);
            if (StringUtil.isValid(totalSwapSpaceSize)) {
                try {
                    os.setTotalSwapSpaceSize(BytesFormatter.toStringInputInBytes(Long.parseLong(totalSwapSpaceSize)));
                } catch (Exception e) {
                    s_logger.error("Failed to calculate total swap space - " + ExceptionUtil.getBriefDetails(e));
                }
            }

            String usedPhysicalMem = getAttribute(on, AT_USED_PHYSICAL_MEMORY_SIZE);
            if (StringUtil.isValid(usedPhysicalMem)) {
                try {
                    os.setUsedPhysicalMemorySize(BytesFormatter.toStringInputInBytes(Long.parseLong(usedPhysicalMem)));
                } catch (Exception e) {
                    s_logger.error("Failed to calculate used physical memory size - " + ExceptionUtil.getBriefDetails(e));
                }
            }
            String usedSwapSpaceSize = getAttribute(on, AT_USED_SWAP_SPACE_SIZE);
            if (StringUtil.isValid(usedSwapSpaceSize)) {
                try {
                    os.setUsedSwapSpaceSize(BytesFormatter.toStringInputInBytes(Long.parseLong(usedSwapSpaceSize)));
                } catch (Exception e) {
                    s_logger.error("Failed to calculate used swap space - " + ExceptionUtil.getBriefDetails(e));
                }
            }
        } catch (Exception e) {
            s_logger.info("Failed to build operating system info - " + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Reads class loading counters one attribute at a time; a missing attribute simply stores null
     * for that field.
     */
    private static void buildClassLoadingInfo(DebugInfo debugInfo) {
        try {
            ClassLoading cl = new ClassLoading();
            debugInfo.setClassloading(cl);

            ObjectName on = ObjectName.getInstance(ON_CLASS_LOADING);

            cl.setLoadedClassCount(getAttribute(on, AT_LOADED_CLASS_COUNT));
            cl.setTotalLoadedClassCount(getAttribute(on, AT_TOTAL_LOADED_CLASS_COUNT));
            cl.setUnLoadedClassCount(getAttribute(on, AT_UN_LOADED_CLASS_COUNT));
            cl.setVerbose(getAttribute(on, AT_VERBOSE));
        } catch (Exception e) {
            s_logger.info("Failed to build Class loading info - " + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Copies the JIT compiler bean's support flag, name and accumulated compilation time as
     * strings.
     */
    private static void buildCompilationInfo(DebugInfo debugInfo) {
        try {
            Compilation compl = new Compilation();
            debugInfo.setCompilation(compl);

            ObjectName on = ObjectName.getInstance(ON_COMPILATION);

            compl.setCompilationTimeMonitoringSupported(getAttribute(on, AT_COMPILATION_TIME_MONITORING_SUPPORTED));
            compl.setName(getAttribute(on, AT_NAME));
            compl.setTotalCompilationTime(getAttribute(on, AT_TOTAL_COMPILATION_TIME));
        } catch (Exception e) {
            s_logger.info("Failed to build Compilation info - " + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Each field is a separate getAttribute call, so the counts are read at slightly different
     * instants and need not agree with each other, for example ThreadCount against
     * DaemonThreadCount.
     */
    private static void buildThreadingInfo(DebugInfo debugInfo) {
        try {
            Threading th = new Threading();
            debugInfo.setThreading(th);

            ObjectName on = ObjectName.getInstance(ON_THREADING);

            th.setCurrentThreadCpuTime(getAttribute(on, AT_CURRENT_THREAD_CPU_TIME));
            th.setCurrentThreadCpuTimeSupported(getAttribute(on, AT_CURRENT_THREAD_CPU_TIME_SUPPORTED));
            th.setCurrentThreadUserTime(getAttribute(on, AT_CURRENT_THREAD_USER_TIME));
            th.setDaemonThreadCount(getAttribute(on, AT_DAEMON_THREAD_COUNT));
            th.setDeadlockedThreadCount(getAttribute(on, AT_DEAD_LOCKED_THREAD_COUNT));
            th.setMonitoredDeadlockedThreadCount(getAttribute(on, AT_MONITORED_DEADLOCKED_THREAD_COUNT));
            th.setObjectMonitorUsageSupported(getAttribute(on, AT_OBJECT_MONITOR_USAGE_SUPPORTED));
            th.setPeakThreadCount(getAttribute(on, AT_PEAK_THREAD_COUNT));
            th.setSynchronizerUsageSupported(getAttribute(on, AT_SYNCHRONIZER_USAGE_SUPPORTED));
            th.setThreadAllocatedMemoryEnabled(getAttribute(on, AT_THREAD_ALLOCATED_MEMORY_ENABLED));
            th.setThreadAllocatedMemorySupported(getAttribute(on, AT_THREAD_ALLOCATED_MEMORY_SUPPORTED));
            th.setThreadContentionMonitoringEnabled(getAttribute(on, AT_THREAD_CONTENTION_MONITORING_ENABLED));
            th.setThreadContentionMonitoringSupported(getAttribute(on, AT_THREAD_CONTENTION_MONITORING_SUPPORTED));
            th.setThreadCount(getAttribute(on, AT_THREAD_COUNT));
            th.setThreadCpuTimeEnabled(getAttribute(on, AT_THREAD_CPU_TIME_ENABLED));
            th.setThreadCpuTimeSupported(getAttribute(on, AT_THREAD_CPU_TIME_SUPPORTED));
            th.setTotalStartedThreadCount(getAttribute(on, AT_TOTAL_STARTED_THREAD_COUNT));
        } catch (Exception e) {
            s_logger.info("Failed to build Threading info - " + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * All four pool objects are attached before any usage is read, so missing pool beans leave
     * empty pool entries in the output rather than none.
     */
    private static void buildMemoryPoolInfo(DebugInfo debugInfo) {
        try {
            MBeanServer mbs = getMBeanServer();

            MemoryPool memoryPool = new MemoryPool();
            debugInfo.setMemoryPool(memoryPool);

            MetaSpace metaSpace = new MetaSpace();
            memoryPool.setMetaSpace(metaSpace);

            PSEdenSpace psEdenSpace = new PSEdenSpace();
            memoryPool.setPsEdenSpace(psEdenSpace);

            PSOldGen psOldGen = new PSOldGen();
            memoryPool.setPsOldGen(psOldGen);

            PSSurvivorSpace psSurvivorSpace = new PSSurvivorSpace();
            memoryPool.setPsSurvivorSpace(psSurvivorSpace);

            ObjectName onMeta = ObjectName.getInstance(ON_MEMORYPOOL_METASPACE);
            ObjectName onPsEden = ObjectName.getInstance(ON_MEMORYPOOL_PSEDENSPACE);
            ObjectName onPsOld = ObjectName.getInstance(ON_MEMORYPOOL_PSOLDGEN);
            ObjectName onPsSurvivor = ObjectName.getInstance(ON_MEMORYPOOL_PSSURVIVORSPACE);

            // Metaspace is read first; if a parallel-collector pool bean is absent, its
            // getAttribute throws and the catch skips that pool and every pool after it, while
            // Metaspace keeps its usage.
            CompositeDataSupport cds = (CompositeDataSupport) mbs.getAttribute(onMeta, AT_USAGE);

            MemoryStats metaUsage = getMemoryUsageAttributes(cds);
            metaSpace.setUsage(metaUsage);

            CompositeDataSupport cdsPsEden = (CompositeDataSupport) mbs.getAttribute(onPsEden, AT_USAGE);

            MemoryStats psEdenUsage = getMemoryUsageAttributes(cdsPsEden);
            psEdenSpace.setUsage(psEdenUsage);

            CompositeDataSupport cdsPsOld = (CompositeDataSupport) mbs.getAttribute(onPsOld, AT_USAGE);

            MemoryStats psOldUsage = getMemoryUsageAttributes(cdsPsOld);
            psOldGen.setUsage(psOldUsage);

            CompositeDataSupport cdsPsSurvivor = (CompositeDataSupport) mbs.getAttribute(onPsSurvivor, AT_USAGE);

            MemoryStats psSurviorUsage = getMemoryUsageAttributes(cdsPsSurvivor);
            psSurvivorSpace.setUsage(psSurviorUsage);
        } catch (Exception e) {
            s_logger.info("Failed to build memory pool info - " + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Records where storage lives; when S3 is configured, GCS is not checked, so S3 settings win
     * if both are set, and the type falls back to local only when neither is configured.
     */
    private static void buildStorageInfo(DebugInfo debugInfo) {
        try {
            Storage st = new Storage();
            debugInfo.setStorage(st);

            if (StorageConfigurations.isS3Configured()) {
                st.setEndPointURL(StorageConfigurations.endPointURL());
                st.setRegion(StorageConfigurations.region());
                st.setType(AT_REMOTE);
            } else if (StorageConfigurations.isGCSConfigured()) {
                st.setType(AT_REMOTE);
                st.setGcsType(StorageConfigurations.getGCSType());
                st.setGcsProjectId(StorageConfigurations.getGCSProjectId());
                st.setGcsAccountId(StorageConfigurations.getGCSAccountId());
            } else {
                st.setType(AT_LOCAL);
            }
        } catch (Exception e) {
            s_logger.info("Failed to build Storage info - " + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * The SAML flag is stored as the string "true" or "false" from String.valueOf(boolean).
     */
    private static void buildSamlInfo(DebugInfo debugInfo) {
        try {
            Saml sl = new Saml();
            debugInfo.setSaml(sl);

            sl.setIsEnabled(String.valueOf(SAMLFilter.isSAMLEnabled()));
        } catch (Exception e) {
            s_logger.info("Failed to build Saml info - " + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * stringPropertyNames takes a snapshot of the keys whose key and value are both strings.
     * line.separator is skipped, matched ignoring case. Keys and values have double quotes
     * escaped; values are also backslash-doubled when isJSON is false. The map is attached only
     * after the loop, so an exception on any property drops the whole section.
     */
    private static void buildSystemPropertiesInfo(DebugInfo debugInfo, boolean isJSON) {
        try {
            JSONObject systemProps = new JSONObject();

            Properties systemProperties = System.getProperties();
            Set<String> keys = systemProperties.stringPropertyNames();
            String value;
            for (String key : keys) {
                if ("line.separator".equalsIgnoreCase(key)) {
                    continue;
                }
                value = systemProperties.getProperty(key);
                // Only for the non-JSON output, doubling each backslash first so the quote
                // escaping that follows is not itself doubled. Example: C:\tmp becomes C:\\tmp
                // here, and a"b then becomes a\"b in getEscapedStr.
                if (!isJSON) {
                    value = value.replace("\\", "\\\\");
                }
                systemProps.put(getEscapedStr(key), getEscapedStr(value));
            }

            debugInfo.setSystemProperties(systemProps);
        } catch (Exception e) {
            s_logger.info("Failed to build System properties info - " + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Serves the cached version when present. Otherwise it loads the version file, splits it on
     * ':' and keeps the trimmed second piece, so "key : value" gives "value" and "a:b:c" gives
     * "b". Text with no colon makes arr[1] throw; that is caught, "n/a" is returned, the version
     * is not set on debugInfo and s_versionInfo stays null, so the next call reads the file again.
     */
    public static String getVersionInfo(DebugInfo debugInfo) {
        try {
            if (s_versionInfo != null) {
                debugInfo.setVersion(s_versionInfo);
                return s_versionInfo;
            }

            String versionData = FileUtil.loadVersionFile();
            String[] arr = versionData.split(":");
            s_versionInfo = arr[1].trim();
            debugInfo.setVersion(s_versionInfo);
            return s_versionInfo;

        } catch (Exception e) {
            s_logger.info("Failed to build Version info - " + ExceptionUtil.getBriefDetails(e));
            return NA;
        }
    }

    /**
     * Clears only the version cache, so the next getVersionInfo call rereads the version file; the
     * debug info cache is cleared by reset instead.
     */
    protected static void resetVersionInfo() {
        s_versionInfo = null;
    }

    /**
     * getLocalHost throws when the local host name cannot be resolved to an address; the host name
     * is then left unset and only an info line is logged.
     */
    private static void buildHostNameInfo(DebugInfo debugInfo) {
        try {
            debugInfo.setHostName(InetAddress.getLocalHost().getHostName());
        } catch (Exception e) {
            s_logger.info("Failed to build Host Name info - " + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Reads the "Expiration" feature from the LicenseManager instance and stores it as the license
     * expiration.
     */
    private static void buildLicenseInfo(DebugInfo debugInfo) {
        try {
            LicenseManager license = LicenseManager.getInstance();
            debugInfo.setLicenseExpirationDate(license.getFeature("Expiration"));
        } catch (Exception e) {
            s_logger.info("Failed to build license info - " + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Uses a regex replace in which the replacement "\\\\\"" is the text \\\" in which \\ yields
     * one literal backslash and \" yields a quote, so each double quote gains one preceding
     * backslash: a"b becomes a\"b. Backslashes already in the input are left alone, and a null
     * argument throws a NullPointerException.
     */
    public static String getEscapedStr(String str) {
        return str.replaceAll("\"", "\\\\\"");
    }
}
