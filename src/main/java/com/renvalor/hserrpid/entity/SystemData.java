/*
 * Holds the operating system, memory, CPU and VM info that the parser reads from the SYSTEM
 * section, each as the text after its label.
 */
package com.renvalor.hserrpid.entity;

/**
 * The SYSTEM section of an hs_err file: operating system, memory, CPU and VM info lines.
 */
public class SystemData {

	/**
	 * Either the text after "OS:" or a name taken from the os-release lines that follow it.
	 */
	private String os;
	private String memory;
	private String cpu;
	private String vmInfo;

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getMemory() {
		return memory;
	}

	public void setMemory(String memory) {
		this.memory = memory;
	}

	public String getCpu() {
		return cpu;
	}

	public void setCpu(String cpu) {
		this.cpu = cpu;
	}

	public String getVmInfo() {
		return vmInfo;
	}

	public void setVmInfo(String vmInfo) {
		this.vmInfo = vmInfo;
	}
}
