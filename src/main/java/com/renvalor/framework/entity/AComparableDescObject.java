/*
 * Pairs an object with a Float key so that sorting puts the largest value first. For example,
 * values 3, 7 and 5 sort as 7, 5, 3.
 */
package com.renvalor.framework.entity;

/**
 * An object with the Float value it sorts by (descending).
 */
public class AComparableDescObject<T> implements Comparable<AComparableDescObject<T>> {
    private final T object;
    private final Float value;

    public AComparableDescObject(T object, Float value) {
        this.object = object;
        this.value = value;
    }

    public T getObject() { return object; }
    public Float getValue() { return value; }

    @Override
    public int compareTo(AComparableDescObject<T> other) {
        // The arguments are swapped to reverse the order. A null value on either side throws
        // NullPointerException on unboxing.
        return Float.compare(other.value, value);
    }
}
