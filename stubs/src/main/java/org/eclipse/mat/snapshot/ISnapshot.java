/*
 * Stand-in for org.eclipse.mat.snapshot.ISnapshot of the heap analysis library (not served on Maven Central): the handle of an opened heap dump; callers call no member on it.
 */
package org.eclipse.mat.snapshot;

/**
 * Declares no members, unlike Eclipse MAT's ISnapshot.
 */
public interface ISnapshot {
}

