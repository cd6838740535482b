/*
 * Catalogs the analysis patterns. Each constant carries a Type saying which kind of input it
 * applies to, an Effect category, an M3ActionReasons reason and a reference url string, which may
 * be empty. getAllPatterns filters the constants by Type and keeps declaration order, so
 * reordering the constants changes the order callers receive. The getters expose effect, reason
 * and url per constant.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.ycrash.entity.m3.M3ActionReasons;

import java.util.ArrayList;
import java.util.List;

public enum Pattern
{
    //
    // Single-dump
    //
    PORTFOLIO (Type.SINGLE_DUMP, Pattern.Effect.NONE, M3ActionReasons.THREAD_DUMP, ""),
    EXECUTION_STATS (Type.SINGLE_DUMP, Pattern.Effect.NONE, M3ActionReasons.THREAD_DUMP, ""),
    THREAD_POOLS_SIZE (Type.SINGLE_DUMP, Pattern.Effect.NONE, M3ActionReasons.IDLE_THREADS, ""),
    CALL_TREE (Type.SINGLE_DUMP, Pattern.Effect.NONE, M3ActionReasons.THREAD_DUMP, ""),
    /**
     * The three RSI variants share one url and differ only in effect and reason: UNRESPONSIVE for
     * stuck threads or backend slowdown, and CPU for thread-level CPU use.
     */
    RSI (Type.SINGLE_DUMP, Pattern.Effect.UNRESPONSIVE, M3ActionReasons.STUCK_THREADS, "https://blog.example/2016/02/22/thread-dump-analysis-pattern-repetitive-strain-injury-rsi/"),
    RSI_BACKEND_SLOWDOWN (Type.SINGLE_DUMP, Pattern.Effect.UNRESPONSIVE, M3ActionReasons.BACKEND_SLOWDOWN,"https://blog.example/2016/02/22/thread-dump-analysis-pattern-repetitive-strain-injury-rsi/"),
    RSI_CPU (Type.SINGLE_DUMP, Pattern.Effect.CPU, M3ActionReasons.THREAD_LEVEL_CPU_UTILIZATION, "https://blog.example/2016/02/22/thread-dump-analysis-pattern-repetitive-strain-injury-rsi/"),
    ALL_ROADS_TO_ROME (Type.SINGLE_DUMP, Pattern.Effect.UNRESPONSIVE, M3ActionReasons.STUCK_THREADS, "https://blog.example/2016/02/01/thread-dump-analysis-pattern-all-roads-lead-to-rome/"),
    ATHLETE (Type.SINGLE_DUMP, Pattern.Effect.CPU, M3ActionReasons.THREAD_LEVEL_CPU_UTILIZATION, "https://blog.example/2016/06/23/really-running/"),
    TRAFFIC_JAM (Type.SINGLE_DUMP, Pattern.Effect.UNRESPONSIVE, M3ActionReasons.BLOCKED_THREADS, "https://blog.example/2016/03/07/thread-dump-analysis-pattern-ripple-effect/"),
    SEVERAL_SCAVENGERS(Type.SINGLE_DUMP, Effect.UNRESPONSIVE, M3ActionReasons.SEVERAL_GC_THREADS, "https://blog.example/2015/09/02/thread-dump-analysis-pattern-several-scavengers/"),
    LENGTHY_THREADS(Type.SINGLE_DUMP, Effect.UNRESPONSIVE, M3ActionReasons.LENGTHY_THREADS, "https://blog.example/2018/09/24/stackoverflowerror/"),
    CIRCULAR_DEADLOCK(Type.SINGLE_DUMP, Effect.UNRESPONSIVE, M3ActionReasons.DEAD_LOCK, "https://blog.example/2016/05/18/circular-deadlock/"),
    DEADLOCK(Type.SINGLE_DUMP, Effect.UNRESPONSIVE, M3ActionReasons.DEAD_LOCK, "https://blog.example/2016/04/25/deadlock/"),
    LEPRECHAUN_TRAP(Type.SINGLE_DUMP, Effect.MEMORY, M3ActionReasons.JVM_THREAD_STUCK, "https://blog.example/2015/11/20/thread-dump-analysis-pattern-leprechaun-trap/"),
    NOMAD_FINALIZER(Type.SINGLE_DUMP, Effect.MEMORY, M3ActionReasons.THREAD_DUMP, ""),
    WEBLOGIC_STUCK_THREADS(Type.SINGLE_DUMP, Effect.UNRESPONSIVE, M3ActionReasons.STUCK_THREADS, ""),
    TOP_DATA(Type.SINGLE_DUMP, Effect.CPU, M3ActionReasons.THREAD_LEVEL_CPU_UTILIZATION, "https://blog.example/2018/12/13/how-to-troubleshoot-cpu-problems/"),
    EXCEPTION(Type.SINGLE_DUMP, Effect.UNRESPONSIVE, M3ActionReasons.EXCEPTION_IN_THREADS, "https://blog.example/2020/06/10/threads-throwing-exception/"),

    //
    // Multiple dumps
    //
    THREAD_MILL(Type.MULTIPLE_DUMP, Effect.CPU, M3ActionReasons.THREADS_LOOPING, "https://blog.example/2016/03/16/thread-dump-analysis-pattern-thread-mill/"),
    /**
     * CONTINUED_WAITING and CONTINUED_TIMED_WAITING have an empty url, so getUrl returns "" rather
     * than null for them.
     */
    CONTINUED_WAITING(Type.MULTIPLE_DUMP, Effect.UNRESPONSIVE, M3ActionReasons.STUCK_THREADS, ""),
    CONTINUED_TIMED_WAITING(Type.MULTIPLE_DUMP, Effect.UNRESPONSIVE, M3ActionReasons.STUCK_THREADS, ""),
    ATHEROSCLEROSIS(Type.MULTIPLE_DUMP, Effect.UNRESPONSIVE, M3ActionReasons.STUCK_THREADS, "https://blog.example/2016/03/21/thread-dump-analysis-pattern-atherosclerosis/"),
    ADDITIVES(Type.MULTIPLE_DUMP, Effect.UNRESPONSIVE, M3ActionReasons.STUCK_THREADS, "https://blog.example/2016/01/14/thread-dump-analysis-pattern-additives/"),
    /**
     * Reuses THREAD_MILL's url while mapping to its own THREADS_PAUSED reason.
     */
    THREADS_PAUSED(Type.MULTIPLE_DUMP, Effect.CPU, M3ActionReasons.THREADS_PAUSED, "https://blog.example/2016/03/16/thread-dump-analysis-pattern-thread-mill/"),

    //
    // Heap Hero integration
    //
    MEMORY_LEAK(Type.HEAP_HERO, Effect.MEMORY, M3ActionReasons.MEMORY_LEAK, ""),

    //
    // YC integration
    //
    DISK_USAGE(Type.YCRASH, Effect.UNRESPONSIVE, ""),
    /**
     * The YCRASH constants use the three-argument constructor, so each has a null m3ActionReason
     * and an empty url.
     */
    CPU_USAGE(Type.YCRASH, Effect.UNRESPONSIVE, ""),
    MEMORY_USAGE(Type.YCRASH, Effect.UNRESPONSIVE, ""),
    THREAD(Type.YCRASH, Effect.UNRESPONSIVE, ""),
    GC(Type.YCRASH, Effect.UNRESPONSIVE, ""),
    HEAP(Type.YCRASH, Effect.UNRESPONSIVE, ""),
    SYS_TIME(Type.YCRASH, Effect.UNRESPONSIVE, ""),
    US_TIME(Type.YCRASH, Effect.UNRESPONSIVE, ""),
    HI_TIME(Type.YCRASH, Effect.UNRESPONSIVE, ""),
    SI_TIME(Type.YCRASH, Effect.UNRESPONSIVE, ""),
    ST_TIME(Type.YCRASH, Effect.UNRESPONSIVE, ""),
    WA_TIME(Type.YCRASH, Effect.UNRESPONSIVE, ""),
    NI_VALUE(Type.YCRASH, Effect.UNRESPONSIVE, ""),
    MEM_WARN(Type.YCRASH, Effect.UNRESPONSIVE, ""),
    MEM_DANGER(Type.YCRASH, Effect.UNRESPONSIVE, ""),
    SWAP_WARN(Type.YCRASH, Effect.UNRESPONSIVE, ""),
    APP_LOG_DANGER(Type.YCRASH, Effect.UNRESPONSIVE, ""),
    PING_WARN(Type.YCRASH, Effect.UNRESPONSIVE, "");
    
    /**
     * Used only as the filter key in getAllPatterns within this enum.
     */
    public static enum Type
    {
        SINGLE_DUMP,
        MULTIPLE_DUMP,
        HEAP_HERO,
        YCRASH;
    }

    /**
     * The category of impact a pattern is filed under.
     */
    public static enum Effect
    {
        MEMORY, 
        
        UNRESPONSIVE, 
        
        CPU, 

        CRASH, 

        NONE;
    }
    
    /**
     * The type field is set by every constructor and read only by getAllPatterns.
     */
    private Type type;
    private Effect effect;
    private M3ActionReasons m3ActionReason;
    
    private String url;
    
    
    /**
     * Leaves effect, m3ActionReason and url null.
     */
    private Pattern(Type applicable)
    {
        this.type = applicable;
    }

    /**
     * Delegates with a null reason, so getM3ActionReason returns null for constants built this
     * way.
     */
    private Pattern(Type applicable, Effect effect, String url)
    {
    	this(applicable,effect,null,url);
    }
    private Pattern(Type applicable, Effect effect, M3ActionReasons m3ActionReason, String url)
    {
    	this.type = applicable;
    	this.effect = effect;
    	this.m3ActionReason = m3ActionReason;
    	this.url = url;
    }
    
    /**
     * Scans values() on each call and returns a fresh list the caller may modify. Example:
     * HEAP_HERO yields [MEMORY_LEAK]; a null type matches nothing and yields an empty list.
     */
    public static List<Pattern> getAllPatterns(Type type)
    {
        List<Pattern> all = new ArrayList<Pattern>();
        for (Pattern lc : Pattern.values())
        {
            if (lc.type == type)
            {
                all.add(lc);
            }
        }
        return all;
    }

	public Effect getEffect() {
		return effect;
	}

	/**
	 * May be null, as it is for every YCRASH constant.
	 */
	public M3ActionReasons getM3ActionReason() {
		return m3ActionReason;
	}

	public String getUrl() {
		return url;
	}
    
    
}
