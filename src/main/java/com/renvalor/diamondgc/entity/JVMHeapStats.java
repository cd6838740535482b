/*
 * Holds heap-size and GC statistics for one analysed log as a mutable bag of fields. It keeps
 * current and peak sizes per memory area, created and promoted object totals, a GCStats instance,
 * and per-subtype, per-phase, Android-event and allocation-stall breakdowns. Callers fill it
 * through setters or through the static build factory. build sets only the eleven size fields, and
 * toString and equals use those same fields. factoryObjectString turns the current values back
 * into Java source text that rebuilds and checks this object, and it reads the GC metrics from
 * gcStats, so gcStats must not be null when it runs.
 */
package com.renvalor.diamondgc.entity;

import java.util.List;
import java.util.Map;

public class JVMHeapStats
{
    /**
     * Size fields start as boxed zero rather than null, so a freshly constructed object returns 0
     * from every size getter.
     */
    private Long youngGenSize = new Long(0L);
    private Long oldGenSize = new Long(0L);
    private Long permGenSize = new Long(0L);
    private Long humongousGenSize = new Long(0L);
    private Long metaSpaceSize = new Long(0L);
    private Long overallSize = new Long(0L);
    
    /**
     * Peak counterparts of the sizes above; no method here derives a peak from its current value,
     * so callers set both themselves.
     */
    private Long peakYoungGenSize = new Long(0L);
    private Long peakOldGenSize = new Long(0L);
    private Long peakHumongousGenSize = new Long(0L);
    private Long peakPermGenSize = new Long(0L);
    private Long peakMetaSpaceSize = new Long(0L);
    private Long peakOverallSize = new Long(0L);
    
    /**
     * totalPromotedObjectsSize is not set by build and is not used by toString, equals or
     * factoryObjectString.
     */
    private Long totalCreatedObjectsSize = new Long(0L);
    private Long totalPromotedObjectsSize = new Long(0L);
    /**
     * gcStats is the only nested stats object created here; cpuTimeStats, the maps,
     * totalGCSubTypeStats and the allocation-stall fields stay null until their setters run.
     */
    private GCStats gcStats = new GCStats();
    private CPUTimeStats cpuTimeStats;
    
    private Map<GCEventSubType, GCSubTypeStats> gcSubTypesStats;
    private GCSubTypeStats totalGCSubTypeStats;
    
    /**
     * The wildcard key type accepts a map keyed by any GCPhase subtype, but through this type
     * entries can only be read, not put with a real key.
     */
    private Map<? extends GCPhase, GCTimeStats> phasesStats;
    
    private Map<String, GCTimeStats> androidEventsStats;
    
    private GCTimeStats allocationStallStats;
    private List<AllocationStallThread> allocationStallThreads;
    
    
    /**
     * Lists the eleven size fields in the same order build takes them; the humongous sizes, the
     * promoted total and all nested stats are left out.
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("youngGenSize: " + youngGenSize).append(", oldGenSize: " + oldGenSize).append(", permGenSize: " + permGenSize)
               .append(", metaSpaceSize: " + metaSpaceSize).append(", overallSize: " + overallSize)
               .append(", peakYoungGenSize: " + peakYoungGenSize).append (", peakOldGenSize: " + peakOldGenSize)
               .append(", peakPermGenSize: " + peakPermGenSize).append(", peakMetaSpaceSize: " + peakMetaSpaceSize)
               .append(", peakOverallSize: " + peakOverallSize)
               .append(", totalCreatedObjectsSize: " + totalCreatedObjectsSize);
        return builder.toString();
    }
    
    
    /**
     * Emits Java source text, starting with a JVMHeapStats.build statement that holds the current
     * sizes. Each size except the last is written after a (long) cast so the literal autoboxes to
     * the Long that build expects, and totalCreatedObjectsSize goes through a new Long from a
     * quoted string. With youngGenSize 512, for example, the text begins build((long)512.
     */
    public String factoryObjectString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("JVMHeapStats expectedHeapStats = JVMHeapStats.build((long)" + youngGenSize).append(", (long)" + oldGenSize).append(", (long)" + permGenSize)
               .append(", (long)" + metaSpaceSize).append(", (long)" + overallSize)
               .append(", (long)" + peakYoungGenSize).append (", (long)" + peakOldGenSize)
               .append(", (long)" + peakPermGenSize).append(", (long)" + peakMetaSpaceSize)
               .append(", (long)" + peakOverallSize)
               .append(", new Long(\"" + totalCreatedObjectsSize + "\")").append(");\n");
        
        // The emitted lines refer to a variable named result and to doAssert helper methods, so
        // they only compile where both exist.
        builder.append("GCStats actualGCStats = result.getJVMHeapStats().getGCStats();\n");
        // Each doAssert line passes cumulative, average, minimum and maximum time as float, then
        // the count, in that order; the three lines cover all GCs, full GCs and young GCs.
        builder.append("doAssertGCMetrics(actualGCStats, (float)" + gcStats.getGcCumulativeTime() + ", (float)" + gcStats.getGcAvgTime() + ", (float)" + gcStats.getGCMinTime() +
                ", (float)" + gcStats.getGCMaxTime() + ", " + gcStats.getGcCount() + ");\n");
        builder.append("doAssertFullGCMetrics(actualGCStats, (float)" + gcStats.getFullGCCumulativeTime() + ", (float)" + gcStats.getFullGCAvgTime() + ", (float)" + gcStats.getFullGCMinTime() +
                ", (float)" + gcStats.getFullGCMaxTime() + ", " + gcStats.getFullGCCount() + ");\n");
        builder.append("doAssertYoungGCMetrics(actualGCStats, (float)" + gcStats.getYoungGCCumulativeTime() + ", (float)" + gcStats.getYoungGCAvgTime() + ", (float)" + gcStats.getYoungGCMinTime() +
                ", (float)" + gcStats.getYoungGCMaxTime() + ", " + gcStats.getYoungGCCount() + ");\n");
        return builder.toString();
    }
    
    /**
     * Only the eleven size fields that build sets take part, so objects that differ only in
     * gcStats, humongous sizes, the promoted total or the maps are equal; a null argument gives
     * false.
     */
    @Override
    public boolean equals(Object object)
    {
        if (object == null)
        {
            return Boolean.FALSE;
        }
        
        JVMHeapStats obj = (JVMHeapStats) object;
        return obj.youngGenSize.equals(youngGenSize) &&
               obj.oldGenSize.equals(oldGenSize) &&
               obj.permGenSize.equals(permGenSize) &&
               obj.metaSpaceSize.equals(metaSpaceSize) &&
               obj.overallSize.equals(overallSize) &&
               obj.peakYoungGenSize.equals(peakYoungGenSize) &&
               obj.peakOldGenSize.equals(peakOldGenSize) &&
               obj.peakPermGenSize.equals(peakPermGenSize) &&
               obj.peakMetaSpaceSize.equals(peakMetaSpaceSize) &&
               obj.peakOverallSize.equals(peakOverallSize) &&
               obj.totalCreatedObjectsSize.equals(totalCreatedObjectsSize);
    }
    
    
    /**
     * All eleven parameters are Long and positional, so two swapped arguments still compile; the
     * order matches toString and the text factoryObjectString writes. Every field not listed keeps
     * its default: zero for the humongous and promoted sizes, a new GCStats, and null for the
     * rest.
     */
    public static JVMHeapStats build(Long youngGenSize, Long oldGenSize, Long permGenSize, Long metaSpaceSize, Long overallSize,
                                     Long peakYoungGenSize, Long peakOldGenSize, Long peakPermGenSize, Long peakMetaSpaceSize,
                                     Long peakOverallSize, Long totalCreatedObjectsSize)
    {
        JVMHeapStats obj = new JVMHeapStats();
        obj.youngGenSize = youngGenSize;
        obj.oldGenSize = oldGenSize;
        obj.permGenSize = permGenSize;
        obj.metaSpaceSize = metaSpaceSize;
        obj.overallSize = overallSize;
        
        obj.peakYoungGenSize = peakYoungGenSize;
        obj.peakOldGenSize = peakOldGenSize;
        obj.peakPermGenSize = peakPermGenSize;
        obj.peakMetaSpaceSize = peakMetaSpaceSize;
        obj.peakOverallSize = peakOverallSize;
        
        obj.totalCreatedObjectsSize = totalCreatedObjectsSize;
        return obj;
    }
    
    
    public Long getYoungGenSize()
    {
        return youngGenSize;
    }
    
    public void setYoungGenSize(Long youngGenSize)
    {
        this.youngGenSize = youngGenSize;
    }
    
    public Long getOldGenSize()
    {
        return oldGenSize;
    }
    
    public void setOldGenSize(Long oldGenSize)
    {
        this.oldGenSize = oldGenSize;
    }
    
    public Long getPermGenSize()
    {
        return permGenSize;
    }
    
    public void setPermGenSize(Long permGenSize)
    {
        this.permGenSize = permGenSize;
    }
    
    public Long getMetaSpaceSize()
    {
        return metaSpaceSize;
    }
    
    public void setMetaSpaceSize(Long metaSpaceSize)
    {
        this.metaSpaceSize = metaSpaceSize;
    }
    
    public Long getOverallSize()
    {
        return overallSize;
    }
    
    public void setOverallSize(Long overallSize)
    {
        this.overallSize = overallSize;
    }
    
    public Long getPeakYoungGenSize()
    {
        return peakYoungGenSize;
    }
    
    public void setPeakYoungGenSize(Long peakYoungGenSize)
    {
        this.peakYoungGenSize = peakYoungGenSize;
    }
    
    public Long getPeakOldGenSize()
    {
        return peakOldGenSize;
    }
    
    public void setPeakOldGenSize(Long peakOldGenSize)
    {
        this.peakOldGenSize = peakOldGenSize;
    }

    public Long getPeakPermGenSize()
    {
        return peakPermGenSize;
    }
    
    public void setPeakPermGenSize(Long peakPermGenSize)
    {
        this.peakPermGenSize = peakPermGenSize;
    }
    
    public Long getPeakMetaSpaceSize()
    {
        return peakMetaSpaceSize;
    }
    
    public void setPeakMetaSpaceSize(Long peakMetaSpaceSize)
    {
        this.peakMetaSpaceSize = peakMetaSpaceSize;
    }

    public Long getPeakOverallSize()
    {
        return peakOverallSize;
    }
    
    public void setPeakOverallSize(Long peakOverallSize)
    {
        this.peakOverallSize = peakOverallSize;
    }

    
    public Long getTotalCreatedObjectsSize()
    {
        return totalCreatedObjectsSize;
    }
    
    public void setTotalCreatedObjectsSize(Long totalCreatedObjectsSize)
    {
        this.totalCreatedObjectsSize = totalCreatedObjectsSize;
    }
    
    /**
     * Returns the held GCStats instance itself, so changes made through it show up in this object.
     */
    public GCStats getGCStats()
    {
        return gcStats;
    }
    
    /**
     * After a null is stored here, factoryObjectString throws when it reads the GC metrics.
     */
    public void setGCStats(GCStats gcStats)
    {
        this.gcStats = gcStats;
    }

    public Long getTotalPromotedObjectsSize()
    {
        return totalPromotedObjectsSize;
    }

    public void setTotalPromotedObjectsSize(Long totalPromotedObjectsSize)
    {
        this.totalPromotedObjectsSize = totalPromotedObjectsSize;
    }

    public Map<GCEventSubType, GCSubTypeStats> getGcSubTypesStats()
    {
        return gcSubTypesStats;
    }

    public void setGcSubTypesStats(Map<GCEventSubType, GCSubTypeStats> gcSubTypesStats)
    {
        this.gcSubTypesStats = gcSubTypesStats;
    }

    
    public GCSubTypeStats getTotalGCSubTypeStats()
    {
        return totalGCSubTypeStats;
    }

    public void setTotalGCSubTypeStats(GCSubTypeStats totalGCSubTypeStats)
    {
        this.totalGCSubTypeStats = totalGCSubTypeStats;
    }
    
    public Map<String, GCTimeStats> getAndroidEventsStats()
    {
        return androidEventsStats;
    }

    public void setAndroidEventsStats(Map<String, GCTimeStats> androidEventsStats)
    {
        this.androidEventsStats = androidEventsStats;
    }

    public Long getHumongousGenSize()
    {
        return humongousGenSize;
    }

    public void setHumongousGenSize(Long humongousGenSize)
    {
        this.humongousGenSize = humongousGenSize;
    }
    
    public Long getPeakHumongousGenSize()
    {
        return peakHumongousGenSize;
    }

    public void setPeakHumongousGenSize(Long peakHumongousGenSize)
    {
        this.peakHumongousGenSize = peakHumongousGenSize;
    }

    public Map<? extends GCPhase, GCTimeStats> getPhasesStats()
    {
        return phasesStats;
    }

    public void setPhasesStats(Map<? extends GCPhase, GCTimeStats> phasesStats)
    {
        this.phasesStats = phasesStats;
    }
    
    public GCTimeStats getAllocationStallStats()
    {
        return allocationStallStats;
    }

    public void setAllocationStallStats(GCTimeStats allocationStallStats)
    {
        this.allocationStallStats = allocationStallStats;
    }

    public CPUTimeStats getCpuTimeStats()
    {
        return cpuTimeStats;
    }
    
    public void setCpuTimeStats(CPUTimeStats cpuTimeStats)
    {
        this.cpuTimeStats = cpuTimeStats;
    }

    public List<AllocationStallThread> getAllocationStallThreads()
    {
        return allocationStallThreads;
    }

    public void setAllocationStallThreads(List<AllocationStallThread> allocationStallThreads)
    {
        this.allocationStallThreads = allocationStallThreads;
    }
    
}
