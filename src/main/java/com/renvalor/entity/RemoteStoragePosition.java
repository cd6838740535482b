/*
 * Two constants with no fields, used as a yes-or-no choice.
 */
package com.renvalor.entity;

/**
 * Whether an analysed file is copied to remote storage (UPLOAD) or not (NO_UPLOAD).
 */
public enum RemoteStoragePosition {
    UPLOAD, NO_UPLOAD
}
