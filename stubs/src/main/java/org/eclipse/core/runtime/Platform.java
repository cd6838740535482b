/*
 * Stand-in for org.eclipse.core.runtime.Platform as the heap engine's build of it has it: only
 * initfakeOsgi(), which readies the engine outside an OSGi container. The public jar lacks it.
 */
package org.eclipse.core.runtime;

public class Platform {

	public static void initfakeOsgi() {
		// the stand-in engine needs no OSGi set-up
	}
}
