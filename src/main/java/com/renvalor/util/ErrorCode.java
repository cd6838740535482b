/*
 * Plain constants without fields; the constant's name itself is the err value.
 */
package com.renvalor.util;

/**
 * Error codes passed to the index pages ("?err=") when an upload brings no file.
 */
public enum ErrorCode {
	NO_GC,
	NO_THREADDUMP
}
