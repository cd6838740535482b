/*
 * Plain four-state enum with no fields or methods of its own.
 */
package com.renvalor.heaphero.entity;

/**
 * Where the upload of a heap dump file to remote storage stands.
 */
public enum UploadPosition {
	STARTED, COMPLETED, FAILED, NOT_NEEDED
}
