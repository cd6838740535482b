/*
 * Fixed set of two sort directions, ascending and descending.
 */
package io.cyrizo.entity;

public enum SortType {
	ASCENDING,
	DESCENDING;
}
