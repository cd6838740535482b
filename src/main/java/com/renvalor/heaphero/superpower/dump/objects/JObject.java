/*
 * Renders a heap object as report text, choosing one of three shapes by the instance's runtime
 * type. Primitive arrays list their values, object arrays show only their length, and all other
 * objects list their field names and values. Values and fields are capped at MAX_SHOWN_VALUES.
 */
package com.renvalor.heaphero.superpower.dump.objects;

import java.util.List;

import org.netbeans.lib.profiler.heap.FieldValue;
import org.netbeans.lib.profiler.heap.Instance;
import org.netbeans.lib.profiler.heap.ObjectArrayInstance;
import org.netbeans.lib.profiler.heap.PrimitiveArrayInstance;

/**
 * An object of the heap dump.
 */
public class JObject {

	private static final int MAX_SHOWN_VALUES = 20;

	public final Instance instance;

	public JObject(Instance instance) {
		this.instance = instance;
	}

	/**
	 * The object as the report shows it: "int[3]{1, 2, 3}", or "Class{field=value, ...}"; arrays
	 * and field lists longer than 20 end in "...".
	 */
	public String valueAsString() {
		String className = instance.getJavaClass().getName();
		if (instance instanceof PrimitiveArrayInstance) {
			List<Object> values = ((PrimitiveArrayInstance) instance).getValues();
			return arrayText(className, values);
		}
		if (instance instanceof ObjectArrayInstance) {
			// Object arrays get no element list, only a length: "java.lang.Object[]" with 5 slots
			// becomes "java.lang.Object[5]".
			return className.replace("[]", "[" + ((ObjectArrayInstance) instance).getLength() + "]");
		}
		StringBuilder b = new StringBuilder(className).append('{');
		List<FieldValue> fields = instance.getFieldValues();
		for (int i = 0; i < fields.size() && i < MAX_SHOWN_VALUES; i++) {
			if (i > 0) {
				b.append(", ");
			}
			b.append(fields.get(i).getField().getName()).append('=').append(fields.get(i).getValue());
		}
		// The test is strictly greater-than, so exactly 20 fields print all 20 with no ellipsis,
		// while 21 fields print 20 followed by ", ...".
		if (fields.size() > MAX_SHOWN_VALUES) {
			b.append(", ...");
		}
		return b.append('}').toString();
	}

	private static String arrayText(String className, List<Object> values) {
		StringBuilder b = new StringBuilder(className.replace("[]", "[" + values.size() + "]")).append('{');
		for (int i = 0; i < values.size() && i < MAX_SHOWN_VALUES; i++) {
			if (i > 0) {
				b.append(", ");
			}
			b.append(values.get(i));
		}
		if (values.size() > MAX_SHOWN_VALUES) {
			b.append(", ...");
		}
		return b.append('}').toString();
	}
}
