/*
 * Pairs an object with a Long key for ascending sorts. For example, values 30, 10 and 20 sort as
 * 10, 20, 30.
 */
package com.renvalor.framework.entity;

/**
 * An object with the Long value it sorts by (ascending).
 */
public class AComparableObjectLong<T> implements Comparable<AComparableObjectLong<T>> {
    private final T object;
    private final Long value;

    public AComparableObjectLong(T object, Long value) {
        this.object = object;
        this.value = value;
    }

    public T getObject() { return object; }
    public Long getValue() { return value; }

    @Override
    public int compareTo(AComparableObjectLong<T> other) {
        // Long.compare avoids the overflow that subtracting the two values could cause. A null
        // value throws NullPointerException on unboxing.
        return Long.compare(value, other.value);
    }
}
