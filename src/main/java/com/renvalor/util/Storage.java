/*
 * Lists the storage backends for uploaded files, each with the lower-case type string returned by
 * getStorageType.
 */
package com.renvalor.util;

/**
 * Where uploaded files are kept; held in the session attribute "storage".
 */
public enum Storage {
	LOCAL_DISK("local-disk"), S3("s3"), GCS("gcs");

	private final String storageType;

	Storage(String storageType) {
		this.storageType = storageType;
	}

	public String getStorageType() {
		return storageType;
	}
}
