package io.cyrizo.detective;

/**
 * The result is typed Object, so callers cast it to the expected column type.
 */
public interface IColumnDetective {
	/**
	 * Checks the given input is a column or not.
	 * If it is a column, then the appropriate column object is returned.
	 * If it is not a match, then null is returned.
	 */
	Object detect(String input);
}
