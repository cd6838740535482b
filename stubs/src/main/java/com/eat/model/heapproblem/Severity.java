/*
 * Stand-in for the heap engine class com.eat.model.heapproblem.Severity (not served anywhere): its constants as the callers name them.
 */
package com.eat.model.heapproblem;

public enum Severity {
	DANGER, INFO, WARNING
}

