/*
 * Response bean that extends BaseJSONResponse; it is filled by setters, read back through getters
 * and computes nothing. The totals are text except threadCount, which is a nullable Integer. Each
 * waste category has its own summary object: the three duplicate categories share
 * DuplicatesSummary and the three inefficient ones share InefficientSummary. Any field that is
 * never set stays null.
 */
package com.renvalor.heaphero.api.pojo;

import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.framework.api.pojo.Problem;
import java.util.List;

/**
 * The JSON (or XML) answer of the heap dump API: overall figures, problems, large objects and the summary of each kind of memory waste. The inefficient summaries are read through getInefficienct* as their callers spell them.
 */
public class HeapHeroJSONResponse extends BaseJSONResponse {

	private String totalSize;
	private String classCount;
	private String objectCount;
	/**
	 * Unlike the other totals, kept as a number rather than as preformatted text, so null means it
	 * was never set.
	 */
	private Integer threadCount;
	private String wastedMemoryPercentage;
	/**
	 * Framework Problem entries. setProblems and setProblem both replace this same list, so either
	 * may be used.
	 */
	private List<Problem> problems;
	/**
	 * Large objects use ObjectType, which adds a problem column to the name, size and share.
	 */
	private List<ObjectType> largeObjects;
	/**
	 * The three duplicate summaries share one type; only the field that holds each one tells
	 * strings, objects and primitive arrays apart.
	 */
	private DuplicatesSummary duplicateStringsSummary;
	private DuplicatesSummary duplicateObjectsSummary;
	private DuplicatesSummary duplicatePrimitveArraysSummary;
	private BoxedNumbersSummary boxedNumbersSummary;
	private ObjectsHeaderSummary objectsHeaderSummary;
	private ObjectsWaitingFinalization objectsWaitingFinalization;
	/**
	 * The getters of the three inefficient summaries are spelled getInefficienct*, while their
	 * setters use setInefficient*. A caller pairing a getter with a setter must use both
	 * spellings.
	 */
	private InefficientSummary inefficientCollectionsSummary;
	private InefficientSummary inefficientObjectArraysSummary;
	private InefficientSummary inefficientPrimitiveArraysSummary;

	public String getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(String totalSize) {
		this.totalSize = totalSize;
	}

	public String getClassCount() {
		return classCount;
	}

	public void setClassCount(String classCount) {
		this.classCount = classCount;
	}

	public String getObjectCount() {
		return objectCount;
	}

	public void setObjectCount(String objectCount) {
		this.objectCount = objectCount;
	}

	public Integer getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(Integer threadCount) {
		this.threadCount = threadCount;
	}

	public String getWastedMemoryPercentage() {
		return wastedMemoryPercentage;
	}

	public void setWastedMemoryPercentage(String wastedMemoryPercentage) {
		this.wastedMemoryPercentage = wastedMemoryPercentage;
	}

	public List<Problem> getProblems() {
		return problems;
	}

	public void setProblems(List<Problem> problems) {
		this.problems = problems;
	}

	public List<ObjectType> getLargeObjects() {
		return largeObjects;
	}

	public void setLargeObjects(List<ObjectType> largeObjects) {
		this.largeObjects = largeObjects;
	}

	public DuplicatesSummary getDuplicateStringsSummary() {
		return duplicateStringsSummary;
	}

	public void setDuplicateStringsSummary(DuplicatesSummary duplicateStringsSummary) {
		this.duplicateStringsSummary = duplicateStringsSummary;
	}

	public DuplicatesSummary getDuplicateObjectsSummary() {
		return duplicateObjectsSummary;
	}

	public void setDuplicateObjectsSummary(DuplicatesSummary duplicateObjectsSummary) {
		this.duplicateObjectsSummary = duplicateObjectsSummary;
	}

	public DuplicatesSummary getDuplicatePrimitveArraysSummary() {
		return duplicatePrimitveArraysSummary;
	}

	public void setDuplicatePrimitveArraysSummary(DuplicatesSummary duplicatePrimitveArraysSummary) {
		this.duplicatePrimitveArraysSummary = duplicatePrimitveArraysSummary;
	}

	public BoxedNumbersSummary getBoxedNumbersSummary() {
		return boxedNumbersSummary;
	}

	public void setBoxedNumbersSummary(BoxedNumbersSummary boxedNumbersSummary) {
		this.boxedNumbersSummary = boxedNumbersSummary;
	}

	public ObjectsHeaderSummary getObjectsHeaderSummary() {
		return objectsHeaderSummary;
	}

	public void setObjectsHeaderSummary(ObjectsHeaderSummary objectsHeaderSummary) {
		this.objectsHeaderSummary = objectsHeaderSummary;
	}

	public ObjectsWaitingFinalization getObjectsWaitingFinalization() {
		return objectsWaitingFinalization;
	}

	public void setObjectsWaitingFinalization(ObjectsWaitingFinalization objectsWaitingFinalization) {
		this.objectsWaitingFinalization = objectsWaitingFinalization;
	}

	/**
	 * Writes the same problems field as setProblems, and the list is stored as given, not copied.
	 */
	public void setProblem(List<Problem> problems) {
		this.problems = problems;
	}

	/**
	 * Returns what setInefficientCollectionsSummary stored.
	 */
	public InefficientSummary getInefficienctCollectionsSummary() {
		return inefficientCollectionsSummary;
	}

	public void setInefficientCollectionsSummary(InefficientSummary inefficientCollectionsSummary) {
		this.inefficientCollectionsSummary = inefficientCollectionsSummary;
	}

	public InefficientSummary getInefficienctObjectArraysSummary() {
		return inefficientObjectArraysSummary;
	}

	public void setInefficientObjectArraysSummary(InefficientSummary inefficientObjectArraysSummary) {
		this.inefficientObjectArraysSummary = inefficientObjectArraysSummary;
	}

	/**
	 * A second setter for the object arrays summary, spelled like its getter. It and
	 * setInefficientObjectArraysSummary store into the same field, and the collections and
	 * primitive arrays summaries have no such extra setter.
	 */
	public void setInefficienctObjectArraysSummary(InefficientSummary inefficientObjectArraysSummary) {
		this.inefficientObjectArraysSummary = inefficientObjectArraysSummary;
	}

	public InefficientSummary getInefficienctPrimitiveArraysSummary() {
		return inefficientPrimitiveArraysSummary;
	}

	public void setInefficientPrimitiveArraysSummary(InefficientSummary inefficientPrimitiveArraysSummary) {
		this.inefficientPrimitiveArraysSummary = inefficientPrimitiveArraysSummary;
	}
}
