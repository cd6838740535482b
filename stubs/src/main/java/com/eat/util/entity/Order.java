/*
 * Stand-in for the heap engine class com.eat.util.entity.Order (not served anywhere): its constants as the callers name them.
 */
package com.eat.util.entity;

public enum Order {
	ASC, DESC
}

