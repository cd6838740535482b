/*
 * Enumerates exactly three runtime kinds, one constant for each named platform.
 */
package com.renvalor.framework.entity;

public enum RuntimeType {
    JAVA,
    DOT_NET,
    PYTHON
}
