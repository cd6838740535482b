/*
 * Holds the help text for the storage report's file system, mount point and usage columns. Each
 * constant stores one plain-text string through the constructor, and getHelpText returns it
 * unchanged.
 */
package com.renvalor.ycrash.ui.helptext;

public enum HelpTextReportStorage {
	FILE_SYSTEM("A \"File System\" refers to each drive name on the device, which can be physical hard drives, partitioned drives, virtual, or temporary drives"),
	MOUNTED_ON("The 'Mounted On' column displays the directory in the file system where the corresponding file system is mounted. "
			+ "It represents the location in the directory tree where the file system is available for users to access its contents"),
	USED("Displays the % of the disk space that is used and free on the file system")
	;
	private String helpText;
	
	private HelpTextReportStorage(String helpText) {
		this.helpText = helpText;
	}

	public String getHelpText() {
		return helpText;
	}
}
