/*
 * Lists the operating system kinds the program distinguishes as enum constants.
 */
package com.renvalor.common.entity;

public enum OSType {
	LINUX,
	WINDOWS,
	NEW_WINDOWS,
	GO,
	MAC;
}
