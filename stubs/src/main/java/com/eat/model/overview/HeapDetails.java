/*
 * Stand-in for the heap engine class com.eat.model.overview.HeapDetails (not served anywhere): the overview figures of a heap dump.
 */
package com.eat.model.overview;

public class HeapDetails {

	private long usedHeapSize;
	private long numberOfObjects;
	private int numberOfClasses;
	private int numberOfClassLoaders;
	private int numberOfGCRoots;
	private int identifierSize;

	public HeapDetails() {
	}

	public HeapDetails(long usedHeapSize, long numberOfObjects, int numberOfClasses, int numberOfClassLoaders, int numberOfGCRoots,
			int identifierSize) {
		this.usedHeapSize = usedHeapSize;
		this.numberOfObjects = numberOfObjects;
		this.numberOfClasses = numberOfClasses;
		this.numberOfClassLoaders = numberOfClassLoaders;
		this.numberOfGCRoots = numberOfGCRoots;
		this.identifierSize = identifierSize;
	}

	public long getUsedHeapSize() {
		return usedHeapSize;
	}

	public long getNumberOfObjects() {
		return numberOfObjects;
	}

	public int getNumberOfClasses() {
		return numberOfClasses;
	}

	public int getNumberOfClassLoaders() {
		return numberOfClassLoaders;
	}

	public int getNumberOfGCRoots() {
		return numberOfGCRoots;
	}

	public int getIdentifierSize() {
		return identifierSize;
	}
}

