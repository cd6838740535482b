/*
 * Carries the findings for one incident: nullable error counters for several sources,
 * problem-reason strings, a tags string, a hide flag, the IC, DC, JC and AC counts, CPU and memory
 * values, and an OS type. isAppError turns the counters into a single flag, and contains does a
 * substring match on the tags. Apart from these two methods the class only stores and returns what
 * it is given. The disk and df accessor pairs both read and write the same field.
 */
package com.renvalor.ycrash.entity.notes;

import com.renvalor.common.entity.OSType;

public class Notes {

	private Integer gcError;
	private Integer tdError;
	private Integer heapError;
	private Integer topError;
	/**
	 * Exposed through both getDiskError/setDiskError and getDfError/setDfError, so a value set
	 * through either pair is seen by both.
	 */
	private Integer dfError; // disk
	private Integer dmsegError;
	private Integer applogError;
	private Integer pingError;

	/**
	 * A primitive, so it defaults to false; isAppError does not consult it.
	 */
	private boolean hideIncident;
	
	private String gcProblemReasons;
	private String tdProblemReasons;
	private String topProblemReasons;
	private String applogProblemReasons;
	
	private String tags;
	
	private Integer IC;
	private Integer DC;
	private Integer JC;
	private Integer AC;
	private Float CPU;
	private Float memory;
	/**
	 * The field shares its name with its type, so in setOSType the bare name OSType on the left of
	 * the assignment refers to this field.
	 */
	private OSType OSType;

	public Notes() {
	}

	/**
	 * Only these three counters and the tags are set; every other counter stays null, which
	 * isAppError treats the same as zero.
	 */
	public Notes(Integer gcError, Integer tdError, Integer heapError, String tags) {
		this.gcError = gcError;
		this.tdError = tdError;
		this.heapError = heapError;
		this.tags = tags;
	}

	/**
	 * Checks the eight counters in a fixed order and returns true at the first one that is
	 * non-null and above zero. With gcError null, tdError 0 and pingError 2 the result is true;
	 * when all counters are null or at most 0 it is false. The Boolean constants are unboxed into
	 * the primitive return type.
	 */
	public boolean isAppError() {
		if (gcError != null && gcError > 0) {
			return Boolean.TRUE;
		}
		if (tdError != null && tdError > 0) {
			return Boolean.TRUE;
		}
		if (heapError != null && heapError > 0) {
			return Boolean.TRUE;
		}
		if (topError != null && topError > 0) {
			return Boolean.TRUE;
		}
		
		if (dfError != null && dfError > 0) {
			return Boolean.TRUE;
		}
		
		if (dmsegError != null && dmsegError > 0) {
			return Boolean.TRUE;
		}

		if (applogError != null && applogError > 0) {
			return Boolean.TRUE;
		}
		
		if (pingError != null && pingError > 0) {
			return Boolean.TRUE;
		}

		return Boolean.FALSE;
	}

	/**
	 * Only the stored tags are lowercased, so the argument must already be lowercase to match:
	 * with tags "GC,Heap", "gc" matches but "GC" does not. Null tags return false. A null argument
	 * makes String.contains throw a NullPointerException, which the empty catch swallows, so the
	 * method returns false.
	 */
	public boolean contains(String tag) {
		try {
			if (tags != null) {
				if (tags.toLowerCase().contains(tag)) {
					return Boolean.TRUE;
				}
			}
		} catch (Exception e) {
		}

		return Boolean.FALSE;
	}

	/**
	 * @return the gcError
	 */
	public Integer getGcError() {
		return gcError;
	}

	/**
	 * @param gcError
	 *            the gcError to set
	 */
	public void setGcError(Integer gcError) {
		this.gcError = gcError;
	}

	/**
	 * @return the tdError
	 */
	public Integer getTdError() {
		return tdError;
	}

	/**
	 * @param tdError
	 *            the tdError to set
	 */
	public void setTdError(Integer tdError) {
		this.tdError = tdError;
	}

	/**
	 * @return the heapError
	 */
	public Integer getHeapError() {
		return heapError;
	}

	/**
	 * @param heapError
	 *            the heapError to set
	 */
	public void setHeapError(Integer heapError) {
		this.heapError = heapError;
	}

	/**
	 * @return the tags
	 */
	public String getTags() {
		return tags;
	}

	/**
	 * @param tags
	 *            the tags to set
	 */
	public void setTags(String tags) {
		this.tags = tags;
	}

	/**
	 * @return the iC
	 */
	public Integer getIC() {
		return IC;
	}

	/**
	 * @param iC
	 *            the iC to set
	 */
	public void setIC(Integer iC) {
		IC = iC;
	}

	/**
	 * @return the jC
	 */
	public Integer getJC() {
		return JC;
	}

	/**
	 * @param jC
	 *            the jC to set
	 */
	public void setJC(Integer jC) {
		JC = jC;
	}

	/**
	 * @return the dC
	 */
	public Integer getDC() {
		return DC;
	}

	/**
	 * @param dC
	 *            the dC to set
	 */
	public void setDC(Integer dC) {
		DC = dC;
	}

	/**
	 * @return the aC
	 */
	public Integer getAC() {
		return AC;
	}

	/**
	 * @param aC
	 *            the aC to set
	 */
	public void setAC(Integer aC) {
		AC = aC;
	}

	/**
	 * @return the cPU
	 */
	public Float getCPU() {
		return CPU;
	}

	/**
	 * @param cPU
	 *            the cPU to set
	 */
	public void setCPU(Float cPU) {
		CPU = cPU;
	}

	/**
	 * @return the memory
	 */
	public Float getMemory() {
		return memory;
	}

	/**
	 * @param memory
	 *            the memory to set
	 */
	public void setMemory(Float memory) {
		this.memory = memory;
	}

	/**
	 * @return the oSType
	 */
	public OSType getOSType() {
		return OSType;
	}

	/**
	 * @param oSType
	 *            the oSType to set
	 */
	public void setOSType(OSType oSType) {
		OSType = oSType;
	}

	public boolean isHideIncident() {
		return hideIncident;
	}

	public void setHideIncident(boolean hideIncident) {
		this.hideIncident = hideIncident;
	}

	public Integer getTopError() {
		return topError;
	}

	public void setTopError(Integer topError) {
		this.topError = topError;
	}

	/**
	 * Alias of getDfError.
	 */
	public Integer getDiskError() {
		return dfError;
	}

	/**
	 * Alias of setDfError.
	 */
	public void setDiskError(Integer diskError) {
		this.dfError = diskError;
	}

	public Integer getDfError() {
		return dfError;
	}

	public void setDfError(Integer dfError) {
		this.dfError = dfError;
	}

	public Integer getDmsegError() {
		return dmsegError;
	}

	public void setDmsegError(Integer dmsegError) {
		this.dmsegError = dmsegError;
	}

	public Integer getApplogError() {
		return applogError;
	}

	public void setApplogError(Integer applogError) {
		this.applogError = applogError;
	}

	public Integer getPingError() {
		return pingError;
	}

	public void setPingError(Integer pingError) {
		this.pingError = pingError;
	}

	public String getGcProblemReasons() {
		return gcProblemReasons;
	}

	public void setGcProblemReasons(String gcProblemReasons) {
		this.gcProblemReasons = gcProblemReasons;
	}

	public String getTdProblemReasons() {
		return tdProblemReasons;
	}

	public void setTdProblemReasons(String tdProblemReasons) {
		this.tdProblemReasons = tdProblemReasons;
	}

	public String getTopProblemReasons() {
		return topProblemReasons;
	}

	public void setTopProblemReasons(String topProblemReasons) {
		this.topProblemReasons = topProblemReasons;
	}

	public String getApplogProblemReasons() {
		return applogProblemReasons;
	}

	public void setApplogProblemReasons(String applogProblemReasons) {
		this.applogProblemReasons = applogProblemReasons;
	}
	
}
