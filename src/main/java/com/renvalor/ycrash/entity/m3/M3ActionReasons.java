/*
 * Lists the problem kinds a report can flag, each with a readable label, and offers two lookups
 * over them. getActionReason maps a free-text problem description onto a constant by phrase
 * matching. contains checks whether a tag string mentions any constant's label. Both lookups
 * swallow any exception, so they fall back to TOP or false instead of throwing.
 */
package com.renvalor.ycrash.entity.m3;

public enum M3ActionReasons {

	GC("GC Problems"),
	LONG_GC_PAUSE("Long GC Pause"),
	POOR_GC_THROUGHPUT("Poor GC Throughput"),
	MEMORY_LEAK("Memory Leak"),
	CONSECUTIVE_FULL_GC("Consecutive Full GC"),
	ALLOCATION_STALL("Allocation Stall"),
	THREAD_DUMP("Thread Problems"),
	STUCK_THREADS("Unresponsive Threads"),
	BACKEND_SLOWDOWN("Backend Slowdown"),
	BLOCKED_THREADS("Threads Blocked"),
	RECRUSIVE_THREADS("Recursive Threads"),
	WAITING_THREADS("Waiting Threads"),
	SOCKET_THREADS("Socket Threads"),
	RUNNABLE_THREADS("Runnable Threads"),
	THREADS_LOOPING("Looping Threads"),
	THREADS_PAUSED("Paused Threads"), 
	IDLE_THREADS("Idle Threads"), 
	DEAD_LOCK("Deadlock"),
	SEVERAL_GC_THREADS("Several GC Threads"),
	LENGTHY_THREADS("Threads with Deep Call Stacks"),
	JVM_THREAD_STUCK("JVM Threads Stuck"),
	EXCEPTION_IN_THREADS("Threads Encountering Exceptions"),
	THREAD_LEVEL_CPU_UTILIZATION("Threads High CPU Consumption"),
	Log_ERROR("Log Error"),
	SYSTEM_CPU_UTILIZATION("System High CPU Consumption"),
	APP_CPU_UTILIZATION("App High CPU Consumption"),
	MEMORY_UTILIZATION("High Memory Consumption"),
	SYSTEM_MEMORY_UTILIZATION("System High Memory Consumption"),
	SYSTEM_TIME("System time is very high"),
	WAITING_TIME("Waiting time is very high"),
	STOLEN_CPU_TIME("Stolen CPU time is high"),
	SOFTWARE_INTERRUPT("Software Interrupt is high"),
	HARDWARE_INTERRUPT("Hardware Interrupt is high"),
	NICE("Nice value is high"),
	SYS_GREATERTHAN_USER_TIME("System time is > user time"),
	MEMORY_WARNING("Free memory is less than 10%"),
	MEMORY_DANGER("Free memory is less than 5%"),
	SWAP_MEMORY("Used SWAP more than 10%"),
	TOP("Top unknown reason");

	
/**
 * Each constant is one shared instance and this field is not final, so setReason changes the label
 * for every user of that constant, and contains then matches the new text.
 */
private String reason;

	
	M3ActionReasons(String reason){
		this.reason = reason;
	}
	
	public String getReason(){
		return reason;
	}
	
	public void setReason(String reason){
		this.reason = reason;
	}
	
	/**
	 * Tests the phrases in the written order and returns on the first hit. A description
	 * containing both "CPU usage is greater than " and "Memory usage is greater than " therefore
	 * gives SYSTEM_CPU_UTILIZATION. Matching is a case-sensitive substring search that includes
	 * any trailing ". ", so "System(sys) time is very high." at the very end of the text, with no
	 * space after it, falls through to TOP. Only twelve constants plus TOP can be returned here.
	 */
	public static M3ActionReasons getActionReason(String problemDescription) {
        try {
	        if ( problemDescription.contains("CPU usage is greater than ")) {
	    		return SYSTEM_CPU_UTILIZATION;
			}
	        if ( problemDescription.contains("Memory usage is greater than ")) {
	        	return MEMORY_UTILIZATION;
			}
	        if ( problemDescription.contains("System(sys) time is very high. ")) {
	        	return SYSTEM_TIME;
			}
	        if ( problemDescription.contains("Waiting(wa) time is very high. ")) {
				return WAITING_TIME;
			}
	        if ( problemDescription.contains("Stolen (st) CPU time is very high. ")) {
	    		return STOLEN_CPU_TIME;
			}
	        if ( problemDescription.contains("Software Interrupts(si) time is very high. ")) {
				return SOFTWARE_INTERRUPT;
			}
	        if ( problemDescription.contains("Hardware Interrupts(hi) time is very high. ")) {
	    		return HARDWARE_INTERRUPT;
			}
	        if ( problemDescription.contains("Nice(ni) value is very high. ")) {
	    		return NICE;
			}
	        if ( problemDescription.contains("System(sys) time is greater than User(us) time. ")) {
	    		return SYS_GREATERTHAN_USER_TIME;
			}
	        if ( problemDescription.contains("Free memory is less than 10% of total memory. ")) {
            		return MEMORY_WARNING;
        	}
		if ( problemDescription.contains("Free memory is less than 5% of total memory. ")) {
            		return MEMORY_DANGER;
        	}
		if ( problemDescription.contains("Used swap memory is more than 10% of total memory. ")) {
            		return SWAP_MEMORY;
        	}	
        } catch ( Exception ex ) {
            // a missing description falls back to TOP
        }
		return TOP;
    }
	
	
	/**
	 * Walks the constants in declaration order and returns true at the first label found as a
	 * case-sensitive substring of tags. For example, "Long GC Pause seen" skips "GC Problems",
	 * which is not present, and matches "Long GC Pause". A label inside a longer phrase also
	 * counts as a match.
	 */
	public static boolean contains(String tags){
		try {
			for (M3ActionReasons actionReason : M3ActionReasons.values()){
				if (tags.contains(actionReason.getReason())){
					return true;
				}
			}
		} catch ( Exception ex ) {
            // missing tags count as no match
        }
		return false;
	}
	
}
