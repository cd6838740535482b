/*
 * Provides the help text for the resource graphs and the user-session count, with each constant
 * carrying one string returned by getHelpText. The texts are plain prose with no HTML. Several of
 * them explain what individual chart lines such as Si, So, Bi, Bo, R and B report.
 */
package com.renvalor.ycrash.ui.helptext;

public enum HelpTextReportResources {
	/**
	 * valueOf matches constant names exactly, case included, and throws IllegalArgumentException
	 * for any other string, so lookups must use the spellings declared here.
	 */
	CPU("Graph of CPU utilization on the device"),
	MEMORY("This graph displays the memory utilization on the device. The \"Total\" line indicates the total amount of "
			+ "memory available on the device, while the \"Used\" line shows the amount of memory that is currently being utilized"),
	SWAP("The 'Si' and 'So' lines on this graph show the rate at which memory is being swapped between the device's physical memory "
			+ "and its disk storage. 'Si' reports the amount of memory that is moved from disk to physical memory per second, "
			+ "while 'So' reports the amount of memory that is moved from physical memory to disk per second"),
	I0("The 'IO' graph shows the input/output (I/O) activity on this device. "
			+ "The 'Bi' line represents the number of blocks read, or \"blocks in\", from a disk per second. "
			+ "The 'Bo' line represents the number of blocks sent, or \"blocks out\", to a disk per second."),
	SYSTEM_INLINE("\"In\" line reports the number of system interrupts per second, including interrupts from "
			+ "system clock. Interrupts occur when hardware or software signals the CPU that it requires attention or action"),
	SYSTEM_CSlINE("The \"Cs\" line reports the number of context switches that the system makes in order to process all tasks. "
			+ "A context switch is the process of storing and restoring the state (context) of a CPU in order to allow multiple processes to share a single CPU."),
	PROC_R_lINE("The 'R' line shows the total number of processes that are currently in the \"run queue\" and are waiting for access to the CPU. "
			+ "This means that the processes are ready to be executed but are waiting for the CPU to become available. "
			+ "A high number on this line indicates that the system is under heavy load and may be experiencing performance issues."),
	PROC_B_LINE("The \"B\" line shows the total number of processes in an uninterruptible sleep state, "
			+ "which means they are waiting for a specific event (such as I/O operations) to complete before they can resume execution. "
			+ "These processes cannot be scheduled for CPU time until the event they are waiting for occurs, "
			+ "so a high number of processes in this state can indicate a potential bottleneck in the system."),
	/**
	 * The point that a desktop login plus a terminal counts as two sessions is part of the text
	 * only; this enum computes no session count.
	 */
	USERS("This section shows the number of active user sessions on the device, including sessions made on a TTY (through the command line or a desktop environment) "
			+ "or a PTY (terminal emulator window or over SSH). It's important to note that if you log in to a Linux system through a desktop environment and then start a terminal emulator, "
			+ "there will be two active sessions")
	;
	/**
	 * Written once by the constructor; the field is private and has no setter, so each constant's
	 * text is fixed.
	 */
	private String helpText;
	
	private HelpTextReportResources(String helpText) 
	{
		this.helpText= helpText;
	}
	
	/**
	 * Hands back the stored string as is.
	 */
	public String getHelpText()
	{
		return helpText;
	}
}
