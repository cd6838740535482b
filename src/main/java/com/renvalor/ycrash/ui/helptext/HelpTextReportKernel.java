/*
 * Maps each kernel report section to a fixed explanatory paragraph that the UI can show as help
 * text. Each constant passes its text to the constructor once, when the enum class initializes,
 * and getHelpText hands the same string back on every call. The constant names act as lookup keys
 * through name() and valueOf. The text can change freely, but renaming a constant breaks any
 * lookup that still uses the old name.
 */
package com.renvalor.ycrash.ui.helptext;

/**
 * values() returns the constants in declaration order, so moving a line here changes both their
 * iteration order and their ordinal numbers.
 */
public enum HelpTextReportKernel {
	/**
	 * Unlike some entries in the sibling help enums, every text in this enum is plain prose with
	 * no HTML markup.
	 */
	KERNEL_ERROR_WARNINGS("Shows any recent errors and warnings that have occurred in the device's kernel. This information can be useful for diagnosing issues with the device's operating system"),
	ABI_PARAMETERS("Displays set of execution domains and personalities that are implemented in the Linux kernel. The domains are user-space and kernel-space, and personalities are used to distinguish between different types of user-space programs, such as 32-bit and 64-bit programs. The ABI parameter provides a way to specify the execution domain and personality for a given binary, allowing it to be executed in the correct environment."),
	CRYPTO_PARAMETERS("Refers to the cryptographic interfaces related kernel parameters. These parameters define the cryptographic algorithms, keys, and other settings used by the kernel for encryption, decryption, authentication, and other security-related operations. These settings can be modified to enhance the security of the system or to optimize the performance of cryptographic operations. Examples of CRYPTO parameters include the size of encryption keys, the choice of cryptographic algorithms, and the configuration of cryptographic hardware acceleration"),
	DEBUG_PARAMETERS("Configures various debugging options in the kernel, such as enabling/disabling kernel debugging messages, setting the log level for kernel messages, configuring kernel debugging tools, etc. These options are typically used by developers or system administrators to diagnose and troubleshoot issues in the kernel or related software"),
	DEVICE_PARAMETERS("Includes kernel parameters related to device drivers and hardware devices"),
	FS_PARAMETERS("Includes kernel parameters related to file systems and storage devices"),
	KERNEL_PARAMETER("Includes global kernel-specific parameters that affect the entire system, such as system timers, scheduler behavior, memory management, and more. These parameters can be configured to fine-tune the performance and behavior of the kernel for specific workloads or use cases"),
	SUNRPC_PARAMETER("Used by network file systems (NFS) to communicate between the client and the server. Therefore, SUNRPC parameters are related to the configuration of the NFS protocol in the kernel"),
	USER("A feature in Linux that provides isolation and separation of user and group IDs between different processes and containers. Therefore, User Namespace-related kernel parameters are related to this feature and govern its behavior. These parameters control the mapping of user and group IDs between the host and user namespace, the enforcement of namespace restrictions, and the handling of capabilities and permissions within the namespace"),
	VM_PARAMETER("Includes memory, buffer, and cache-related kernel parameters. These parameters determine how the Linux kernel manages and uses system memory.(OR) The Kernel Report provides information about various kernel parameters and recent errors and warnings that have occurred in the kernel. The parameters are categorized based on their functionality, such as device, file system, network, memory, debugging etc."),
	NETWORK_PARAMETER("Displays network-related kernel parameters. These parameters can affect various aspects of network functionality, such as network protocols, routing, and firewall settings. Some examples of network-related kernel parameters include net.ipv4.tcp_syncookies, which enables or disables the use of TCP syncookies, and net.ipv4.ip_forward, which enables or disables IP forwarding between network interfaces");
	;
	/**
	 * Assigned only in the constructor and never reassigned here, since the field is private and
	 * no setter exists, so each constant's text stays fixed for the life of the program.
	 */
	private String helpText;
	
	/**
	 * Enum constructors can only be invoked by the constant declarations above, and each constant
	 * supplies exactly one string literal.
	 */
	private HelpTextReportKernel(String helpText) {
		this.helpText = helpText;
	}

	/**
	 * Returns the stored reference with no copying or formatting; it is never null, because every
	 * constant passes a literal.
	 */
	public String getHelpText() {
		return helpText;
	}	
}
