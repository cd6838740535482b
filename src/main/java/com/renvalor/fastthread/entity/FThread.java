/*
 * Models one thread taken from a thread dump: its identity strings, scheduling and resource
 * figures, state, stack trace, held and waiting locks, pattern matches and sampled CPU and memory
 * series. The add methods create the stack trace and the lists on first use, so each stays null
 * until something is added. Several derived values (uniqueId, external id, exclusive held locks,
 * current class and method, UI names) are computed on first read and then cached in fields. Call
 * the setters that feed these values before the first read, because a later setter call does not
 * refresh them. Equality and hashing use only name, priority, threadId, nativeId and state.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.util.MathUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.top.DataPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FThread
{
    // General attributes
    private String name = "NOT_SET";
    /**
     * Filled lazily by getUIName from ThreadUtil unless setUiName supplies it first.
     */
    private String uiName; // name that is shown in the UI
    private String priority;
    private String threadId;
    private String nativeId;
    private int osPriority;
    private double cpuTime;
    private double elapsedTime;
    private float allocatedMem;
    private int definedClasses;
    
    /**
     * Boxed, so it stays null until set; a null here is not the same as false, and unboxing it
     * throws NullPointerException.
     */
    private Boolean isVirtual;
    private String uniqueId; // non nullable identifier for a thread
    private String externalThreadId; // non nullable identifier for a thread
    private String nativeIdDecimal; // decimal form of nativeId
    private String addressSpace;

    // Thread life-cycle
    private ThreadState state;
    
    /**
     * Created by the first addStackTraceLine call when no StackTrace has been set.
     */
    private StackTrace stackTrace;
    
    // Locks held by this Thread
    private List<Lock> heldLocks;
    /**
     * Cache of heldLocks minus any lock also present in waitingLocks; built on the first
     * getExclusiveHeldLocks call and not rebuilt afterwards.
     */
    private List<Lock> exclusiveHeldLocks;
    
    // Lock this Thread is waiting for
    private List<Lock> waitingLocks;
    
    /**
     * These four fields cache ThreadUtil results; null means not yet computed, so a getter
     * recomputes while ThreadUtil keeps returning null.
     */
    private String currentClassName; 
    private String currentMethodName;
    private String uiCurrentMethodName;
    private String uiBlockingMethodName;
    
    private boolean isForcedFormatted;

    private Boolean isDaemon;

    private Boolean isJVMThread;
    private Boolean isMisleadingRunnableThread;
    
    /**
     * Null until addMatch runs, and reset to null by clearMatches rather than emptied.
     */
    private List<Match> matches;
    
    //
    // YC
    //
    private Float avgCpu;
    private List<DataPoint<Float>> cpuStats;
    private Float avgMemory;
    private List<DataPoint<Float>> memoryStats;

    public static final String DELIMITER = " - ";
    public static final String COLON = ":";
    /**
     * HEX_0, DEC_0 and HEX_FFF are the nativeId values that uniqueId treats as placeholders;
     * threadId is checked only against HEX_0.
     */
    public static final String HEX_0 = "0x0";
    public static final String DEC_0 = "0";
    public static final String HEX_FFF = "0xffffffff";
    /**
     * Joins threadId and nativeId in getExternalThreadId, so an external id splits back apart on
     * this token.
     */
    public static final String SPECIAL_DELIMITER = "-$-";
    public static final String SINGLE_QUOTE = "'";
    public static final String NO_QUOTE = "";

    
    
    public FThread()
    {
    }

    /**
     * The no-argument constructor leaves name as "NOT_SET"; this one can set it to null, which is
     * the only way getSmartName reaches its fallbacks.
     */
    public FThread(String name)
    {
        this.name = name;
    }

    /**
     * After this call getMatches returns null, so callers must handle null as well as an empty
     * list.
     */
    public void clearMatches() {
    	this.matches = null;
    }
    
    public void addMatch(Match match)
    {
    	if (this.matches == null)
    	{
    		this.matches = new ArrayList<Match>();
    	}
    	this.matches.add(match);
    }
    
    /**
     * Keeps nativeIdDecimal in step with nativeId through MathUtil; a later setNativeIdDecimal
     * call can override it, and an already cached uniqueId or external id is not refreshed.
     */
    public void setNativeId(String nativeId)
    {
        this.nativeId = nativeId;
        this.nativeIdDecimal = MathUtil.convertHexToDecimal(nativeId);
    }
    
    /**
     * Lines are appended in call order, so callers must feed frames top to bottom as they appear
     * in the dump.
     */
    public void addStackTraceLine(String line)
    {
        if (this.stackTrace == null)
        {
        	this.stackTrace = new StackTrace();
        }
        this.stackTrace.addLine(line);
    }

    /**
     * Duplicates are kept. A lock added after the first getExclusiveHeldLocks call shows up there
     * only when that cache is this same list, which happens when no waiting locks existed at
     * compute time.
     */
    public void addheldLock(Lock lock)
    {
        if (this.heldLocks == null)
        {
            this.heldLocks = new ArrayList<Lock>();
        }
        this.heldLocks.add(lock);
    }

    /**
     * A null argument is ignored; otherwise every element is appended, duplicates included.
     */
    public void addHeldLocks(List<Lock> heldLocks)
    {
        if (heldLocks == null)
        {
            return;
        }
        if (this.heldLocks == null)
        {
            this.heldLocks = new ArrayList<Lock>();
        }
        this.heldLocks.addAll(heldLocks);
    }
    
    public void addWaitingLock(Lock lock)
    {
        if (this.waitingLocks == null)
        {
            this.waitingLocks = new ArrayList<Lock>();
        }
        this.waitingLocks.add(lock);
    }
    
    
    @Override
    public String toString()
    {
        // Delegates to getSmartName, so logs and collections show the plain name in almost every
        // case.
        StringBuilder sb = new StringBuilder();
        sb.append(this.getSmartName());
        return sb.toString();
    }
    
    /**
     * Example output: "main - priority:5 - threadId:0x1 - nativeId:0x2 - addressSpace:null -
     * state:RUNNABLE", followed by the stack trace on new lines when one exists.
     */
    public String toVerboseString()
    {
    	StringBuilder sb = new StringBuilder();
        sb.append(this.name).append(DELIMITER).append("priority:").append(this.priority).append(DELIMITER);
        sb.append("threadId:").append(this.threadId).append(DELIMITER);
        sb.append("nativeId:").append(this.nativeId).append(DELIMITER);
        sb.append("addressSpace:").append(this.addressSpace).append(DELIMITER);
        sb.append("state:").append(this.state);
        if (this.stackTrace != null)
        {
            sb.append("\nstackTrace:\n").append(this.stackTrace);
        }
        
        return sb.toString();
    }
    
    /**
     * The result is cached on first call, so later identity setters do not change it. Example:
     * nativeId "0x0" and threadId "0x7f" gives "0x7f"; nativeId "0x0" with a null threadId gives
     * the name; nativeId "0x2b" gives "0x2b".
     */
    public String uniqueId()
    {
        if (this.uniqueId != null)
        {
            return this.uniqueId;
        }
        
        // placeholder native ids fall back to threadId, then to name
        if (this.nativeId == null || this.nativeId.equals(HEX_0) || this.nativeId.equals(DEC_0) || this.nativeId.equals(HEX_FFF))
        {
            if (this.threadId == null || this.threadId.equals(HEX_0))
            {
                this.uniqueId = this.name;
            }
            else
            {
                this.uniqueId = this.threadId;
            }
        }
        else
        {
            this.uniqueId = this.nativeId;
        }
        return this.uniqueId;
    }
    
    
    /**
     * Example: name "main", threadId "0x1", nativeId "0x2" gives "main - threadId:0x1 -
     * nativeId:0x2".
     */
    public String basicId()
    {
    	StringBuilder sb = new StringBuilder();
        sb.append(this.name).append(DELIMITER);
        sb.append("threadId").append(COLON).append(this.threadId).append(DELIMITER);
        sb.append("nativeId").append(COLON).append(this.nativeId);
        return sb.toString();
    }
    
    /**
     * Cached once built. Example: threadId "0x1a" and nativeId "0x2b" give "0x1a-$-0x2b"; a null
     * part is written as "null" by string concatenation.
     */
    public String getExternalThreadId()
    {
    	if (this.externalThreadId != null)
        {
            return this.externalThreadId;
        }
    	
    	this.externalThreadId = this.threadId+SPECIAL_DELIMITER+this.nativeId;
    	
    	return this.externalThreadId;
    }
    
    /**
     * A null id returns false instead of being compared with the cached external id.
     */
    public boolean isExternalIdMatch(String eThreadId)
    { 
    	if (eThreadId == null)
    	{
    		return Boolean.FALSE;
    	}
    	return this.getExternalThreadId().equals(eThreadId);
    }
    
    /**
     * Precedence is name, then "threadId-<id>", then "nativeId-<id>", then a fixed text. Because
     * name defaults to "NOT_SET", the later branches run only after a null name was set.
     */
    public String getSmartName()
    {
        if (name != null)
        {
            return this.name;
        }
        if (threadId != null)
        {
            return "threadId" + "-" + this.threadId;
        }
        if (nativeId != null)
        {
            return "nativeId" + "-" + this.nativeId;
        }
        return "unable to determine";
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getPriority()
    {
        return priority;
    }

    public void setPriority(String priority)
    {
        this.priority = priority;
    }

    /**
     * Returns threadId; the getter name differs from setThreadId.
     */
    public String getTId()
    {
        return threadId;
    }

    public void setThreadId(String threadId)
    {
        this.threadId = threadId;
    }

    public String getNativeId()
    {
        return nativeId;
    }

    public String getAddressSpace()
    {
        return addressSpace;
    }

    public void setAddressSpace(String addressSpace)
    {
        this.addressSpace = addressSpace;
    }

    public ThreadState getState()
    {
        return state;
    }

    public void setState(ThreadState state)
    {
        this.state = state;
    }

    public StackTrace getStackTrace()
    {
        return stackTrace;
    }

    public void setStackTrace(StackTrace stackTrace)
    {
        this.stackTrace = stackTrace;
    }

    /**
     * Returns null when no held locks exist, and in that case the computation repeats on every
     * call.
     */
    public List<Lock> getExclusiveHeldLocks()
    {
        if (this.exclusiveHeldLocks == null)
        {
            computeExclusiveHeldLocks();
        }
        return this.exclusiveHeldLocks;
    }

    /**
     * Example: held [A, B] and waiting [B] give [A]. Held [A] with no waiting list returns the
     * heldLocks list itself.
     */
    private void computeExclusiveHeldLocks()
    {
        if (this.heldLocks == null)
        {
            return;
        }
        if (this.waitingLocks == null)
        {
            // Shares the list rather than copying it, so later addheldLock calls also appear in
            // the cached result.
            this.exclusiveHeldLocks = this.heldLocks;
            return;
        }
        this.exclusiveHeldLocks = new ArrayList<Lock>();
        for (Lock held : this.heldLocks)
        {
            // contains relies on Lock.equals, which matches on the lockId string or on equal
            // decimal forms.
            if (!this.waitingLocks.contains(held))
            {
                this.exclusiveHeldLocks.add(held);
            }
        }
        
    }
    
    public List<Lock> getHeldLocks()
    {
        return heldLocks;
    }

    public void setHeldLocks(List<Lock> heldLocks)
    {
        this.heldLocks = heldLocks;
    }

    public List<Lock> getWaitingLocks()
    {
        return waitingLocks;
    }

    public void setWaitingLocks(List<Lock> waitingLocks)
    {
        this.waitingLocks = waitingLocks;
    }

    
    /**
     * Derived from this thread by ThreadUtil on first call and cached; a null result leads to
     * another computation on the next call.
     */
    public String getCurrentClassName()
    {
        if (this.currentClassName == null)
        {
            currentClassName = ThreadUtil.getCurrentClassName(this);
        }
        return currentClassName;
    }
    
    public String getCurrentMethodName()
    {
        if (this.currentMethodName == null)
        {
            currentMethodName = ThreadUtil.getCurrentMethodName(this);
        }
        return currentMethodName;
    }
    

    /**
     * setUICurrentMethodName can preset this value, and then ThreadUtil is never consulted.
     */
    public String getUICurrentMethodName()
    {
        if (this.uiCurrentMethodName == null)
        {
            uiCurrentMethodName = ThreadUtil.getUICurrentMethodName(this);
        }
        return uiCurrentMethodName;
    }

    public void setUICurrentMethodName(String uiCurrentMethodName)
    {
        this.uiCurrentMethodName = uiCurrentMethodName;
    }
    
    
    /**
     * Computed and cached in the same way; setUIBlockingMethodName overrides the cached value.
     */
    public String getUIBlockingMethodName()
    {
        if (this.uiBlockingMethodName == null)
        {
            uiBlockingMethodName = ThreadUtil.getUIBlockingMethodName(this);
        }
        return uiBlockingMethodName;
    }

    public void setUIBlockingMethodName(String uiBlockingMethodName)
    {
        this.uiBlockingMethodName = uiBlockingMethodName;
    }

    public void setCurrentMethodName(String currentMethodName)
    {
        this.currentMethodName = currentMethodName;
    }

    /**
     * Compares name, priority, threadId, nativeId and state; stack trace, locks, matches and
     * statistics are ignored, so two snapshots of one thread in the same state are equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        FThread t2 = (FThread) obj;
        if (this == obj)
        {
            return Boolean.TRUE;
        } else if (t2 == null)
        {
            return Boolean.FALSE;
        } 
        
        if (!StringUtil.isEquals(this.name, t2.getName()))
        {
            return Boolean.FALSE;
        }
        if (!StringUtil.isEquals(this.priority, t2.getPriority()))
        {
            return Boolean.FALSE;
        }
        if (!StringUtil.isEquals(this.threadId, t2.getTId()))
        {
            return Boolean.FALSE;
        }
        else if (!StringUtil.isEquals(this.nativeId, t2.getNativeId()))
        {
            return Boolean.FALSE;
        }
        else if (this.state != t2.getState())
        {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same five fields that equals compares, so equal threads share a hash.
        return Objects.hash(this.name, this.priority, this.threadId, this.nativeId, this.state);
    }

    public boolean isForcedFormatted() {
        return isForcedFormatted;
    }

    public void setForcedFormatted(boolean forcedFormatted) {
        isForcedFormatted = forcedFormatted;
    }

    public Boolean isDaemon() {
        return isDaemon;
    }

    public void setDaemon(Boolean daemon) {
        isDaemon = daemon;
    }

    public List<Match> getMatches() {
        return matches;
    }

    public void setMatches(List<Match> matches) {
        this.matches = matches;
    }

    public String getNativeIdDecimal() {
        return nativeIdDecimal;
    }

    public void setNativeIdDecimal(String nativeIdDecimal) {
        this.nativeIdDecimal = nativeIdDecimal;
    }

    public Float getAvgCPU() {
        return avgCpu;
    }

    public void setAvgCPU(Float avgCpu) {
        this.avgCpu = avgCpu;
    }

    public Float getAvgMemory() {
        return avgMemory;
    }

    public void setAvgMemory(Float avgMemory) {
        this.avgMemory = avgMemory;
    }

    public List<DataPoint<Float>> getCpuStats() {
        return cpuStats;
    }

    public void setCpuStats(List<DataPoint<Float>> cpuStats) {
        this.cpuStats = cpuStats;
    }

    public List<DataPoint<Float>> getMemoryStats() {
        return memoryStats;
    }

    public void setMemoryStats(List<DataPoint<Float>> memoryStats) {
        this.memoryStats = memoryStats;
    }

    public int getOsPriority() {
        return osPriority;
    }

    public void setOsPriority(int osPriority) {
        this.osPriority = osPriority;
    }

    public double getCpuTime() {
        return cpuTime;
    }

    public void setCpuTime(double cpuTime) {
        this.cpuTime = cpuTime;
    }

    public double getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(double elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public float getAllocatedMem() {
        return allocatedMem;
    }

    public void setAllocatedMem(float allocatedMem) {
        this.allocatedMem = allocatedMem;
    }

    public int getDefinedClasses() {
        return definedClasses;
    }

    public void setDefinedClasses(int definedClasses) {
        this.definedClasses = definedClasses;
    }

    public Boolean isVirtual() {
        return isVirtual;
    }

    public void setVirtual(Boolean aVirtual) {
        isVirtual = aVirtual;
    }

    public Boolean isJVMThread()
    {
        return this.isJVMThread;
    }

    /**
     * Returns the argument so the assignment can be used inside an expression.
     */
    public Boolean setIsJVMThread(Boolean isJVMThread)
    {
        this.isJVMThread = isJVMThread;
        return isJVMThread;
    }

    public Boolean isMisleadingRunnableThread()
    {
        return this.isMisleadingRunnableThread;
    }

    public Boolean setIsMisleadingRunnableThread(Boolean isMisleadingRunnableThread)
    {
        this.isMisleadingRunnableThread = isMisleadingRunnableThread;
        return isMisleadingRunnableThread;
    }
    
    /**
     * Built by ThreadUtil on first call unless setUiName supplied a value earlier.
     */
    public String getUIName()
    {
        if (this.uiName == null)
        {
            this.uiName = ThreadUtil.getUIThreadName(this);
        }
        return this.uiName;
    }

    public void setUiName(String uiName)
    {
        this.uiName = uiName;
    }
    
}
