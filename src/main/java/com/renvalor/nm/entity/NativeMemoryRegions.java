/*
 * Carries one ReservedCommitted pair for each of a fixed set of memory regions, with a plain
 * getter and setter per field and no logic linking them. Nothing is derived here: totalMemory is
 * stored as given rather than summed from the other regions, so keeping it consistent is the
 * caller's job. Because of the class-level Jackson rule, a region left null is left out of the
 * JSON entirely, so a serialized instance lists only the regions that were set.
 */
package com.renvalor.nm.entity;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Jackson skips null-valued properties when writing this object, so a region whose setter was
 * never called, or was called with null, produces no key at all rather than a null entry; readers
 * of the JSON must treat an absent region as unset.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NativeMemoryRegions {
	/**
	 * Every field starts null, and totalMemory is not kept in step with the regions below when any
	 * of them change.
	 */
	private ReservedCommitted totalMemory;
	private ReservedCommitted javaHeap;
	private ReservedCommitted classSize;
	private ReservedCommitted thread;
	private ReservedCommitted code;
	private ReservedCommitted gc;
	private ReservedCommitted compiler;
	private ReservedCommitted internal;
	private ReservedCommitted symbol;
	private ReservedCommitted nmt;
	private ReservedCommitted arenaChunk;
	private ReservedCommitted gcCardSet;
	private ReservedCommitted sharedClassSpace;
	private ReservedCommitted tracing;
	private ReservedCommitted module;
	private ReservedCommitted safePoint;
	private ReservedCommitted synchronization;
	private ReservedCommitted serviceability;
	private ReservedCommitted metaspace;
	private ReservedCommitted stringDeDuplication;
	private ReservedCommitted unknown;
	private ReservedCommitted objMonitors;
	private ReservedCommitted pooledFreeChunks;
	private ReservedCommitted memoryTracking;
	private ReservedCommitted others;
	private ReservedCommitted arguments;
	private ReservedCommitted logging;
	private ReservedCommitted synchronizer;
	
	/**
	 * Getters return the stored ReservedCommitted itself, so editing the returned object also
	 * changes what this one holds.
	 */
	public ReservedCommitted getPooledFreeChunks() {
		return pooledFreeChunks;
	}
	/**
	 * Setters store the given reference as is; passing null hides that region from the JSON
	 * output.
	 */
	public void setPooledFreeChunks(ReservedCommitted pooledFreeChunks) {
		this.pooledFreeChunks = pooledFreeChunks;
	}
	public ReservedCommitted getMemoryTracking() {
		return memoryTracking;
	}
	public void setMemoryTracking(ReservedCommitted memoryTracking) {
		this.memoryTracking = memoryTracking;
	}
	public ReservedCommitted getOthers() {
		return others;
	}
	public void setOthers(ReservedCommitted others) {
		this.others = others;
	}
	public ReservedCommitted getUnknown() {
		return unknown;
	}
	public void setUnknown(ReservedCommitted unknown) {
		this.unknown = unknown;
	}
	public ReservedCommitted getObjMonitors() {
		return objMonitors;
	}
	public void setObjMonitors(ReservedCommitted objMonitors) {
		this.objMonitors = objMonitors;
	}
	public ReservedCommitted getGcCardSet() {
		return gcCardSet;
	}
	public void setGcCardSet(ReservedCommitted gcCardSet) {
		this.gcCardSet = gcCardSet;
	}
	public ReservedCommitted getSharedClassSpace() {
		return sharedClassSpace;
	}
	public void setSharedClassSpace(ReservedCommitted sharedClassSpace) {
		this.sharedClassSpace = sharedClassSpace;
	}
	public ReservedCommitted getTracing() {
		return tracing;
	}
	public void setTracing(ReservedCommitted tracing) {
		this.tracing = tracing;
	}
	public ReservedCommitted getModule() {
		return module;
	}
	public void setModule(ReservedCommitted module) {
		this.module = module;
	}
	public ReservedCommitted getSafePoint() {
		return safePoint;
	}
	public void setSafePoint(ReservedCommitted safePoint) {
		this.safePoint = safePoint;
	}
	public ReservedCommitted getSynchronization() {
		return synchronization;
	}
	public void setSynchronization(ReservedCommitted synchronization) {
		this.synchronization = synchronization;
	}
	public ReservedCommitted getServiceability() {
		return serviceability;
	}
	public void setServiceability(ReservedCommitted serviceability) {
		this.serviceability = serviceability;
	}
	public ReservedCommitted getMetaspace() {
		return metaspace;
	}
	public void setMetaspace(ReservedCommitted metaspace) {
		this.metaspace = metaspace;
	}
	public ReservedCommitted getStringDeDuplication() {
		return stringDeDuplication;
	}
	public void setStringDeDuplication(ReservedCommitted stringDeDuplication) {
		this.stringDeDuplication = stringDeDuplication;
	}
	
	public ReservedCommitted getJavaHeap() {
		return javaHeap;
	}
	public void setJavaHeap(ReservedCommitted javaHeap) {
		this.javaHeap = javaHeap;
	}
	public ReservedCommitted getClassSize() {
		return classSize;
	}
	public void setClassSize(ReservedCommitted classSize) {
		this.classSize = classSize;
	}
	public ReservedCommitted getThread() {
		return thread;
	}
	public void setThread(ReservedCommitted thread) {
		this.thread = thread;
	}
	public ReservedCommitted getCode() {
		return code;
	}
	public void setCode(ReservedCommitted code) {
		this.code = code;
	}
	/**
	 * Jackson takes property names from accessor names, so the JSON key for this region follows
	 * how getGC and setGC are spelled, not the field name gc.
	 */
	public ReservedCommitted getGC() {
		return gc;
	}
	public void setGC(ReservedCommitted gc) {
		this.gc = gc;
	}
	public ReservedCommitted getCompiler() {
		return compiler;
	}
	public void setCompiler(ReservedCommitted compiler) {
		this.compiler = compiler;
	}
	public ReservedCommitted getInternal() {
		return internal;
	}
	public void setInternal(ReservedCommitted internal) {
		this.internal = internal;
	}
	public ReservedCommitted getSymbol() {
		return symbol;
	}
	public void setSymbol(ReservedCommitted symbol) {
		this.symbol = symbol;
	}
	/**
	 * Same as the GC pair: the key for this region follows the getNMT and setNMT spelling rather
	 * than the field name nmt.
	 */
	public ReservedCommitted getNMT() {
		return nmt;
	}
	public void setNMT(ReservedCommitted nmt) {
		this.nmt = nmt;
	}
	public ReservedCommitted getArenaChunk() {
		return arenaChunk;
	}
	public void setArenaChunk(ReservedCommitted arenaChunk) {
		this.arenaChunk = arenaChunk;
	}
	/**
	 * Setting the total neither reads nor checks any per-region value, and changing a region later
	 * leaves it untouched.
	 */
	public ReservedCommitted getTotalMemory() {
		return totalMemory;
	}
	public void setTotalMemory(ReservedCommitted totalMemory) {
		this.totalMemory = totalMemory;
	}
	
	/**
	 * arguments, logging and synchronizer behave like every other region here: absent from the
	 * JSON until set to a non-null value.
	 */
	public ReservedCommitted getArguments() {
		return arguments;
	}
	public void setArguments(ReservedCommitted arguments) {
		this.arguments = arguments;
	}
	public ReservedCommitted getLogging() {
		return logging;
	}
	public void setLogging(ReservedCommitted logging) {
		this.logging = logging;
	}
	public ReservedCommitted getSynchronizer() {
		return synchronizer;
	}
	public void setSynchronizer(ReservedCommitted synchronizer) {
		this.synchronizer = synchronizer;
	}
	
}
