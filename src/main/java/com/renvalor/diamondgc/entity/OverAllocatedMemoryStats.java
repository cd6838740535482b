/*
 * Records the outcome of an over-allocation check on memory use. It holds a bottom memory average,
 * the over-allocation verdict, flags for short duration, few events and other memory problems,
 * whether memory can be reduced, a median, and a reducible percentage range. A static helper reads
 * the reduce flag from a GCAnalysisResult.
 */
package com.renvalor.diamondgc.entity;

public class OverAllocatedMemoryStats
{
    private long bottomMemoryAvg;
    private Boolean isMemoryOverAllocated;
    
    // Short Duration
    private Boolean isShortDuration;
    
    // Less GC Events
    private Boolean isLessEvents;
    
    // Other Memory Problems
    private Boolean otherMemoryProblems;
    
    /**
     * Unlike the other Boolean flags, which start null, canReduceMem starts as FALSE, so
     * getCanReduceMem has a value before any setter runs.
     */
    private Boolean canReduceMem = Boolean.FALSE;
    
    private long allMemoryMedian;
    
    /**
     * Both bounds are 0.0 until set and are stored exactly as given; the class does not check them
     * against each other or against the memory figures.
     */
    private double reducibleLowerPercent;
    private double reducibleUpperPercent;
    
    public OverAllocatedMemoryStats(long  bottomAvgMemory, Boolean isMemoryOverAllocated,
                                    Boolean isShortDuration, Boolean isLessEvents,
                                    Boolean otherMemoryProblems)
    {
        this.bottomMemoryAvg = bottomAvgMemory;
        this.isMemoryOverAllocated = isMemoryOverAllocated;
        this.isShortDuration = isShortDuration;
        this.isLessEvents = isLessEvents;
        this.otherMemoryProblems = otherMemoryProblems;
    }
    
    /**
     * Delegates to the full constructor with bottomMemoryAvg set to -1.
     */
    public OverAllocatedMemoryStats(Boolean isMemoryOverAllocated, Boolean isShortDuration, Boolean isLessEvents,
                                    Boolean otherMemoryProblems)
    {
        this(-1, isMemoryOverAllocated, isShortDuration, isLessEvents, otherMemoryProblems);
    }

    public Boolean isMemoryOverAllocated()
    {
        return isMemoryOverAllocated;
    }

    /**
     * Answers from canReduceMem, not from the isMemoryOverAllocated field. It returns false when
     * the result holds no stats. It also returns false when any exception occurs, for example a
     * null result, or canReduceMem set to null, which throws when it is unboxed in the &&
     * expression.
     */
    public static boolean isMemoryOverAllocated(GCAnalysisResult result)
    {
        try
        {
            return result.getOverAllocatedMemoryStats() != null && result.getOverAllocatedMemoryStats().getCanReduceMem();
        }
        catch (Exception e)
        {
            return Boolean.FALSE;
        }
    }
    
    public void setIsMemoryOverAllocated(Boolean isMemoryOverAllocated)
    {
        this.isMemoryOverAllocated = isMemoryOverAllocated;
    }

    public Boolean getIsShortDuration()
    {
        return isShortDuration;
    }

    public void setIsShortDuration(Boolean isShortDuration)
    {
        this.isShortDuration = isShortDuration;
    }

    public Boolean getIsLessEvents()
    {
        return isLessEvents;
    }

    public void setIsLessEvents(Boolean isLessEvents)
    {
        this.isLessEvents = isLessEvents;
    }

    public long getBottomMemoryAvg()
    {
        return bottomMemoryAvg;
    }

    public void setBottomMemoryAvg(long bottomMemoryAvg)
    {
        this.bottomMemoryAvg = bottomMemoryAvg;
    }

    public Boolean getOtherMemoryProblems()
    {
        return otherMemoryProblems;
    }

    public void setOtherMemoryProblems(Boolean otherMemoryProblems)
    {
        this.otherMemoryProblems = otherMemoryProblems;
    }
    
    public Boolean getCanReduceMem()
    {
        return canReduceMem;
    }

    public void setCanReduceMem(Boolean canReduceMem)
    {
        this.canReduceMem = canReduceMem;
    }

    public long getAllMemoryMedian()
    {
        return allMemoryMedian;
    }

    /**
     * Writes the same allMemoryMedian field as setAllMemoryMedian, so whichever of the two runs
     * last decides what getAllMemoryMedian returns.
     */
    public void setAllMemoryAverage(long memoryAvg)
    {
        this.allMemoryMedian = memoryAvg;
    }

    public void setAllMemoryMedian(long allMemoryMedian)
    {
        this.allMemoryMedian = allMemoryMedian;
    }

    public void setReducibleLowerPercent(double reducibleLowerPercent)
    {
        this.reducibleLowerPercent = reducibleLowerPercent;
    }

    public void setReducibleUpperPercent(double reducibleUpperPercent)
    {
        this.reducibleUpperPercent = reducibleUpperPercent;
    }

    public double getReducibleLowerPercent()
    {
        return reducibleLowerPercent;
    }


    public double getReducibleUpperPercent()
    {
        return reducibleUpperPercent;
    }
}
