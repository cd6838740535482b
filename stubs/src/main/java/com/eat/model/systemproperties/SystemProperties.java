/*
 * Stand-in for the heap engine class com.eat.model.systemproperties.SystemProperties (not served anywhere): the system properties found in a heap dump.
 */
package com.eat.model.systemproperties;

import java.util.HashMap;
import java.util.Map;

public class SystemProperties {

	private Map<String, String> properties = new HashMap<>();

	public Map<String, String> getProperties() {
		return properties;
	}
}

