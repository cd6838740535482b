/*
 * Mutable value pairing a delimiter type with an element count, compared by both fields.
 */
package io.cyrizo.entity;

import java.util.Objects;

public class StaticDelimiter {
	private StaticDelimiterType staticdelimiterType;
	private int elementsCount;
	
	public StaticDelimiter(StaticDelimiterType staticdelimiterType, int elementsCount) {
		super();
		this.staticdelimiterType = staticdelimiterType;
		this.elementsCount = elementsCount;
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, so equal instances share a hash;
		// changing either field through a setter while the object is a hash key changes its hash.
		return Objects.hash(elementsCount, staticdelimiterType);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		StaticDelimiter other = (StaticDelimiter) obj;
		// The type is compared by reference, and the getClass check above means a subclass
		// instance never equals a base one.
		return elementsCount == other.elementsCount && staticdelimiterType == other.staticdelimiterType;
	}

	@Override
	public String toString() {
		return "StaticDelimiter [staticdelimiterType=" + staticdelimiterType + ", elementsCount=" + elementsCount + "]";
	}

	public StaticDelimiterType getStaticdelimiterType() {
		return staticdelimiterType;
	}

	public void setStaticdelimiterType(StaticDelimiterType staticdelimiterType) {
		this.staticdelimiterType = staticdelimiterType;
	}

	public int getElementsCount() {
		return elementsCount;
	}

	public void setElementsCount(int elementCount) {
		this.elementsCount = elementCount;
	}
	
}
