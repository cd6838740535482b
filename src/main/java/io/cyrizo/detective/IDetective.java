/*
 * Contract for detectors mapping one field's text to a detected result.
 */
package io.cyrizo.detective;

public interface IDetective {
	Object detect(String fieldText);
}
