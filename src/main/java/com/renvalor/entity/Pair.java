/*
 * Mutable two-value holder with public fields; toString prints both as (el0, el1), and null values
 * print as null.
 */
package com.renvalor.entity;

public class Pair<A, B> {
    public A el0;
    public B el1;

    public Pair() {
    }

    public Pair(A el0, B el1) {
        this.el0 = el0;
        this.el1 = el1;
    }

    @Override
    public String toString() {
        return "(" + el0 + ", " + el1 + ")";
    }
}
