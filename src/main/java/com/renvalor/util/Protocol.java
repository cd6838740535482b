/*
 * Lists agent protocols; each prints as its lower-case name, e.g. HTTPS as "https".
 */
package com.renvalor.util;

/**
 * Protocols a remote agent may be reached on; toString() gives the lower-case scheme.
 */
public enum Protocol {
	HTTP, HTTPS;

	@Override
	public String toString() {
		return name().toLowerCase();
	}
}
