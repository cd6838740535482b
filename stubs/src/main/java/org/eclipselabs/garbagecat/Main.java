package org.eclipselabs.garbagecat;

/**
 * Stand-in for the entry point of the external garbagecat GC log pre-processor, which is not
 * served by Maven Central. Only the member the project calls
 * (DiamondGCParserOrchestrator.preProcess, itself not called) is here; it pre-processes nothing,
 * so preProcess finds no ".pp" file and reports that pre-processing failed.
 */
public class Main {

	public static void main(String[] args) {
		// Always throws, where garbagecat's main analyses the GC log it is given.
		throw new UnsupportedOperationException("garbagecat pre-processor is not available");
	}
}
