/*
 * Each constant carries a hyphenated code, which serves as the reference chain type parameter and
 * builds the path of its recommendation page.
 */
package com.renvalor.heaphero.entity;

/**
 * Kinds of memory waste the performance report shows. The code is the "type" parameter of the
 * reference chain page; the recommendation location is the page under heap-recommendations/.
 */
public enum ProblemType {
	DUPLICATE_STRINGS("duplicate-strings"),
	DUPLICATE_OBJECTS("duplicate-objects"),
	DUPLICATE_PRIMITIVE_ARRAYS("duplicate-primitive-arrays"),
	INEFFICIENT_COLLECTIONS("inefficient-collections"),
	INEFFICIENT_OBJ_ARRAYS("inefficient-object-arrays"),
	INEFFICIENT_PRIMITIVE_ARRAYS("inefficient-primitive-arrays"),
	BOXED_NUMBERS("boxed-numbers"),
	WAITING_FINALIZATION("objects-waiting-finalization");

	private final String code;

	ProblemType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	/**
	 * For example, BOXED_NUMBERS gives heap-recommendations/boxed-numbers.jsp.
	 */
	public String getRecommendationLocation() {
		return "heap-recommendations/" + code + ".jsp";
	}

	/**
	 * The type whose code (or constant name) is the text, or null.
	 */
	public static ProblemType fromText(String text) {
		// Matching ignores case and accepts either form, so "boxed-numbers", "BOXED_NUMBERS" and
		// "boxed_numbers" all return BOXED_NUMBERS. A null text matches no constant, so null is
		// returned.
		for (ProblemType type : values()) {
			if (type.code.equalsIgnoreCase(text) || type.name().equalsIgnoreCase(text)) {
				return type;
			}
		}
		return null;
	}
}
