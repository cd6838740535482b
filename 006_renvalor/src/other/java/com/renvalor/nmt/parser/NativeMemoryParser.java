/*
 * Declares no members, so an instance has no state or behavior.
 */
package com.renvalor.nmt.parser;

public class NativeMemoryParser {

}
