/*
 * Outcome of an operation: success, nothing found, or a fault.
 */
package com.renvalor.ycrash.entity;

public enum ResultType {
	SUCCESS, NO_DATA, FAULT;
}
