/*
 * Enumerates problem categories, each with a display label, and maps free-text problem
 * descriptions onto them. getActionReason picks a constant by finding fixed phrases in the
 * description and falls back to TOP; contains reports whether any label appears inside a tag
 * string.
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
	STUCK_THREADS("Threads Stuck"),
	BLOCKED_THREADS("BLOCKED Threads"),
	RECRUSIVE_THREADS("Recrusive Threads"),
	WAITING_THREADS("Waiting Threads"),
	THREADS_LOOPING("Threads Looping"),
	THREADS_PAUSED("Threads Paused"),
	DEAD_LOCK("Deadlock"),
	CPU_UTILIZATION("CPU Spike"),
	Log_ERROR("Log Error"),
	MEMORY_UTILIZATION("High Memory Consumption"),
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

	private String reason;

	M3ActionReasons(String reason)
	{
		this.reason = reason;
	}

	public String getReason() 
	{
		return this.reason;
	}

	/**
	 * Each constant is one shared instance, so a new label is seen by every caller and changes
	 * what contains() matches.
	 */
	public void setReason(String reason) 
	{
		this.reason = reason;
	}

	/**
	 * Phrases are checked in a fixed order and the first hit wins, so a description holding both
	 * the 10% and the 5% free-memory phrases yields MEMORY_WARNING. Most phrases end with a period
	 * and a space, so text that stops right after the period does not match. Only twelve constants
	 * besides TOP can come out of this method.
	 */
	public static M3ActionReasons getActionReason(String problemDescription)
	{
		try
		{
			if(problemDescription.contains("CPU usage is greater than "))
			{
				return CPU_UTILIZATION;
			}
			if(problemDescription.contains("Memory usage is greater than "))
			{
				return MEMORY_UTILIZATION;
			}
			if(problemDescription.contains("System(sys) time is very high. "))
			{
				return SYSTEM_TIME;
			}
			if(problemDescription.contains("Waiting(wa) time is very high. "))
			{
				return WAITING_TIME;
			}
			if(problemDescription.contains("Stolen (st) CPU time is very high. "))
			{
				return STOLEN_CPU_TIME;
			}
			if(problemDescription.contains("Software Interrupts(si) time is very high. "))
			{
				return SOFTWARE_INTERRUPT;
			}
			if(problemDescription.contains("Hardware Interrupts(hi) time is very high. "))
			{
				return HARDWARE_INTERRUPT;
			}
			if(problemDescription.contains("Nice(ni) value is very high. "))
			{
				return NICE;
			}
			if(problemDescription.contains("System(sys) time is greater than User(us) time. "))
			{
				return SYS_GREATERTHAN_USER_TIME;
			}
			if(problemDescription.contains("Free memory is less than 10% of total memory. "))
			{
				return MEMORY_WARNING;
			}
			if(problemDescription.contains("Free memory is less than 5% of total memory. "))
			{
				return MEMORY_DANGER;
			}
			if(problemDescription.contains("Used swap memory is more than 10% of total memory. "))
			{
				return SWAP_MEMORY;
			}
		}
		catch (Exception e) {
		}

		// Reached when no phrase matches, or when a null description throws inside the try and the
		// exception is swallowed.
		return TOP;
	}

	/**
	 * Matches labels, not constant names: "Long GC Pause; Deadlock" returns true. Null tags throw
	 * inside the try and give false.
	 */
	public static boolean contains(String tags)
	{
		try
		{
			for (M3ActionReasons reason : M3ActionReasons.values())
			{
				if(tags.contains(reason.getReason()))
				{
					return Boolean.TRUE;
				}
			}
		}
		catch (Exception e) {
		}

		return Boolean.FALSE;
	}
}
