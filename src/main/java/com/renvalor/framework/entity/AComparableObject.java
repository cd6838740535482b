/*
 * Pairs an object with a Float key for ascending sorts. For example, values 3, 7 and 5 sort as 3,
 * 5, 7.
 */
package com.renvalor.framework.entity;

/**
 * An object with the Float value it sorts by (ascending).
 */
public class AComparableObject<T> implements Comparable<AComparableObject<T>> {
    private final T object;
    private final Float value;

    public AComparableObject(T object, Float value) {
        this.object = object;
        this.value = value;
    }

    public T getObject() { return object; }
    public Float getValue() { return value; }

    @Override
    public int compareTo(AComparableObject<T> other) {
        // Float.compare puts NaN above every number and -0.0 below 0.0. A null value throws
        // NullPointerException on unboxing.
        return Float.compare(value, other.value);
    }
}
