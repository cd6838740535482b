/*
 * Empty abstract base for column detectors that implement IColumnDetective.
 */
package io.cyrizo.detective;

public abstract class BaseDetective  implements IColumnDetective {

}
