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

