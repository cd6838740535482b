/*
 * Two constants, with no fields or behaviour of their own.
 */
package com.renvalor.entity;

/**
 * What becomes of the local copy of an analysed file: kept (SAVE) or removed (DELETE).
 */
public enum LocalStoragePosition {
    SAVE, DELETE
}
