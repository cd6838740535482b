/*
 * Lists the kinds of memory waste a reference chain can be reported for.
 */
package com.renvalor.heaphero.superpower.stats;

/**
 * Kinds of memory waste whose holders the reference chains show.
 */
public enum ProblemKind {
	DUP_STRINGS, DUP_OTHER_OBJECTS, DUP_PRIMITIVE_ARRAYS, BAD_COLLECTIONS, BAD_OBJ_ARRAYS, BAD_PRIMITIVE_ARRAYS, BOXED_NUMBERS
}
