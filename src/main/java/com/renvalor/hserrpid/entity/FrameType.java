/*
 * Maps the one-letter code at the start of an hs_err problematic frame line to a frame kind, and
 * back.
 */
package com.renvalor.hserrpid.entity;

/**
 * Kind of the problematic frame of a JVM crash, given by the one-letter code that starts the frame
 * line of an hs_err file ("J=compiled Java code, j=interpreted, Vv=VM code, C=native code").
 */
public enum FrameType {
	COMPILED_JAVA_CODE("J"),
	INTERPRETED_JAVA_CODE("j"),
	VM_CODE("V"),
	VM_GENERATED_CODE_STUB("v"),
	NATIVE_CODE("C"),
	AOT_COMPILED_JAVA_CODE("A");

	private final String code;

	FrameType(String code) {
		this.code = code;
	}

	/**
	 * The type whose code starts the frame text, or null when the text starts with none of them.
	 */
	public static FrameType fromFrame(String frame) {
		if (frame == null || frame.isEmpty()) {
			return null;
		}
		// Only the first character is used and the comparison is case-sensitive, so "J 512 c2
		// Foo.bar()V" is COMPILED_JAVA_CODE and "j Foo.bar()V" is INTERPRETED_JAVA_CODE.
		String first = frame.substring(0, 1);
		for (FrameType type : values()) {
			if (type.code.equals(first)) {
				return type;
			}
		}
		return null;
	}
}
