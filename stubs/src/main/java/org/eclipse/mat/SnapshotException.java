/*
 * Stand-in for org.eclipse.mat.SnapshotException of the heap analysis library (not served on Maven Central): the checked exception of snapshot reading.
 */
package org.eclipse.mat;

public class SnapshotException extends Exception {

	private static final long serialVersionUID = 1L;

	public SnapshotException(String message) {
		super(message);
	}
}

