/*
 * Enumerates three display states for a button, SHOW, HIDE and DISABLED, with no fields or
 * behaviour.
 */
package com.renvalor.diamondgc.entity;

public enum ButtonDisplayFormat {
    SHOW,
    HIDE,
    DISABLED
}
