/*
 * Supplies help paragraphs for the process report, covering both the summary sections and the
 * per-process columns. Each constant builds its text from string literals joined with +, stores it
 * through the constructor and exposes it via getHelpText. Several texts carry HTML line breaks and
 * anchors, so the UI must render them as markup. Because + inserts nothing between pieces, each
 * piece ends with its own space or <br> so that words from adjacent literals do not run together.
 */
package com.renvalor.ycrash.ui.helptext;

public enum HelpTextReportProcess {
	
	/**
	 * For example, the first piece ends in "device. " and the second starts with "Processes",
	 * which yields "device. Processes". Dropping that trailing space would give
	 * "device.Processes".
	 */
	TOTAL_PROCESSES("This section displays the total number of processes currently running on the device. "
			+ "Processes are programs that are currently in execution and are responsible for carrying out various tasks on the device. "
			+ "The number of processes running can give an indication of the device's current workload and resource utilization"),
	UP_TIME("This section displays the amount of time that the device has been running since its last reboot or startup. "
			+ "The uptime can give an indication of the device's overall stability and reliability, as well as how long it has been since the device was last rebooted"),
	USERS("This section displays the number of users currently logged in to the device. "
			+ "Users are individual accounts that can access and use the device, each with their own set of permissions and privileges. "
			+ "Knowing the number of users logged in can help with resource planning and monitoring, as well as identifying potential security issues"),
	/**
	 * The states list is laid out with <br> tags, and the double <br><br> puts a blank line before
	 * and after the numbered list when rendered as HTML.
	 */
	PROCESS_TYPES("This section displays the number of processes in each of the following states:<br><br>"
			+ "1) Running and Runnable<br>"
			+ "2) Interruptable Sleep<br>"
			+ "3) Uninterruptable Sleep<br>"
			+ "4) Stopped<br>"
			+ "5) Zombie<br><br>"
			+ "Processes can be in one of these states at any given time, indicating their current status and level of activity. "
			+ "This graph provides a visual representation of the number of processes in each state and can help with identifying potential "
			+ "performance issues or resource bottlenecks."
			+ "<a href=\"https://blog.vendor.example/2021/01/05/what-are-the-process-states-in-unix-linux\" class=\"hyperlink underline\" target=\"-blank\"> More Details? </a>"),
	MEMORY_SWAP("This section displays the current state of memory and swap usage. It shows the free and used space, which can help with identifying potential performance issues or resource limitations."),
	/**
	 * The prose promises eight metrics and the list that follows numbers exactly eight, so adding
	 * or removing a metric means changing both the count in this sentence and the numbering.
	 */
	CPU("The CPU% section displays the CPU consumption of your Unix/Linux operating system. This section measures 8 different metrics to provide detailed information on CPU usage. The metrics include:<br>"
			+ "1. User CPU time - The amount of time spent executing user processes.<br>"
			+ "2. System CPU time - The amount of time spent executing kernel processes.<br>"
			+ "3. Nice CPU time - The amount of time spent executing processes with a lower priority.<br>"
			+ "4. Idle CPU time - The amount of time the CPU is not being used.<br>"
			+ "5. Waiting CPU time - The amount of time spent waiting for I/O operations to complete.<br>"
			+ "6. Hardware Interrupt CPU time - The amount of time spent handling hardware interrupts.<br>"
			+ "7. Software Interrupt CPU time - The amount of time spent handling software interrupts.<br>"
			+ "8. Stolen CPU time - The amount of time the CPU is unavailable due to virtualization.<br>"
			+ "By monitoring these metrics, you can determine which processes are consuming the most CPU cycles, and optimize your system accordingly."
			+ "<a href=\"https://blog.vendor.example/2020/12/16/different-cpu-times-unix-linux-top\" class=\"hyperlink underline\" target=\"-blank\"> More Details? </a>\""
			),
	PROCESS_BY_USER("This section displays number of processes launched by each user on the device. "
			+ "This helps you identify which users are consuming the most system resources and detect any unauthorized processes running on the device."),
	/**
	 * Paragraph breaks here come from <br><br> at the ends of pieces, while the closing anchor is
	 * appended directly after the last sentence with no space before it.
	 */
	LOAD_AVERAGE("The 'Load Average' section displays a metric that has been in existence since the 1970s to indicate whether the system is under heavy, average, or low load. This metric is useful in "
			+ "determining whether the system's load is on an increasing or decreasing trend.<br><br>"
			+ "The load average represents the average number of processes that are either in a runnable or uninterruptable state. A high load average can indicate that the system is experiencing "
			+ "heavy traffic or that there are too many processes running simultaneously. A low load average, on the other hand, indicates that the system is running fewer processes than it can handle.<br><br>"
			+ "By monitoring the load average, you can identify whether the system is under heavy load and take appropriate measures to optimize system performance. This information can be useful for "
			+ "capacity planning and resource allocation, as it can help you understand how the system is utilizing its resources."
			+ "<a href=\"https://blog.vendor.example/2020/12/23/what-is-load-average/\" class=\"hyperlink underline\" target=\"-blank\">More details </a>"),
	/**
	 * The <br> after the first sentence puts the rest on a new line, and the remaining sentences
	 * are kept apart by trailing spaces.
	 */
	PROCESS("The 'Processes' section provides detailed information about each process running on the device, including its process ID, CPU and memory consumption, owner, command line arguments, and other relevant details.<br>"
			+ "By monitoring the processes, you can identify which processes are consuming the most CPU and memory resources, which can help you optimize system performance and prevent system overload. "
			+ "You can also use this information to identify any unauthorized processes running on the device or troubleshoot any issues related to specific processes."),
	PROCESS_ID("A positive integer assigned by the operating system to uniquely identify a process. The process ID (PID) is an important parameter used for system monitoring and resource management. "
			+ "By identifying a process using its PID, you can troubleshoot issues, terminate or restart the process, and monitor resource consumption."),
	CPU_TIME("The total CPU time consumed by the process since it started, displayed in hours:minutes:seconds:milliseconds format. "
			+ "This metric indicates how much CPU time a process has used, and can be useful for identifying processes that are consuming too much CPU time or causing performance issues. "
			+ "By monitoring the CPU time of individual processes, you can optimize resource allocation and improve the overall performance of the system"),
	/**
	 * USER also exists in HelpTextReportKernel, and CPU also exists in HelpTextReportResources.
	 * Each constant is scoped to its own enum, so references must qualify it by type, for example
	 * HelpTextReportProcess.USER.
	 */
	USER("This is the \"effective\" username (which maps to a user ID) of the user who started the process. In Linux, each process is associated with a real user ID and an effective user ID. "
			+ "The effective user ID allows a process to act on behalf of another user, which can be useful for executing privileged actions without granting the user full administrative privileges. "
			+ "By monitoring the user associated with each process, you can identify which users are running which processes and enforce user-based resource allocation policies"),
	COMMAND("This field displays the full command used to start the process. It provides additional context about the process and can help identify the specific task or program being executed"),
	/**
	 * CPU_UTILIZATION and MEMORY_UTILIZATION share the same two-sentence shape and differ only in
	 * the resource named, so a wording change usually applies to both.
	 */
	CPU_UTILIZATION("This field displays the percentage of CPU consumed by the process when the incident was reported. "
			+ "It helps you identify processes that may be consuming excessive CPU resources and affecting system performance"),
	MEMORY_UTILIZATION("This field displays the percentage of memory consumed by the process when the incident was reported. "
			+ "It helps you identify processes that may be consuming excessive memory resources and affecting system performance")
	;
	
	/**
	 * Holds the fully joined text; the field is private with no setter, so it stays as built when
	 * the enum initialized.
	 */
	private String helpText;
	
	/**
	 * Receives the already concatenated string; the constructor itself adds no spacing or markup.
	 */
	private HelpTextReportProcess(String helpText) {
		this.helpText = helpText;
	}

	/**
	 * Returns the HTML-bearing text unchanged, so any escaping decision belongs to the caller.
	 */
	public String getHelpText() {
		return helpText;
	}	
}
