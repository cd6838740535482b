/*
 * Mutable record of the storage decisions for one analysis. For each of five file kinds it holds a
 * RemoteStoragePosition and a LocalStoragePosition, all given to the constructor. For the dump and
 * the leak suspects it also holds an UploadPosition, which is set later through setters. Every
 * field has a setter, so any decision can change after construction. The class does no checking:
 * whatever positions are passed in, including null, are stored as given.
 */
package com.renvalor.heaphero.entity;

import com.renvalor.entity.LocalStoragePosition;
import com.renvalor.entity.RemoteStoragePosition;

/**
 * For each file of a heap dump analysis (the dump, the index files, the leak suspects, the report
 * JSON and the metadata): whether it goes to remote storage and whether it stays on local disk,
 * plus how the uploads of the dump and of the leak suspects went.
 */
public class HDFilesStorageStatus {

	/**
	 * The five remote fields follow one file order: dump, index, leak suspect, report JSON,
	 * metadata. The local fields repeat that order, and the constructor takes its arguments in the
	 * same sequence.
	 */
	private RemoteStoragePosition storeHDFileRemotely;
	private RemoteStoragePosition storeIndexRemotely;
	private RemoteStoragePosition storeLeakSuspectRemotely;
	private RemoteStoragePosition storeHDJSONRemotely;
	private RemoteStoragePosition storeHDMetaDataRemotely;
	/**
	 * Local decisions use the separate LocalStoragePosition type, so the compiler rejects a remote
	 * value placed in a local slot, or the reverse.
	 */
	private LocalStoragePosition storeHDFileLocally;
	private LocalStoragePosition storeIndexLocally;
	private LocalStoragePosition storeLeakSuspectLocally;
	private LocalStoragePosition storeHDJSONLocally;
	private LocalStoragePosition storeHDMetaDataLocally;
	/**
	 * The upload states are not constructor arguments. They stay null until
	 * setHDFileStoredRemotely or setLeakSuspectStoredRemotely runs, and only these two file kinds
	 * have one.
	 */
	private UploadPosition hdFileStoredRemotely;
	private UploadPosition leakSuspectStoredRemotely;

	/**
	 * Takes ten arguments in two runs of five same-typed values, so swapping two values within a
	 * run still compiles. Keep the remote run first and the file order within each run.
	 */
	public HDFilesStorageStatus(RemoteStoragePosition storeHDFileRemotely, RemoteStoragePosition storeIndexRemotely, RemoteStoragePosition storeLeakSuspectRemotely, RemoteStoragePosition storeHDJSONRemotely, RemoteStoragePosition storeHDMetaDataRemotely,
			LocalStoragePosition storeHDFileLocally, LocalStoragePosition storeIndexLocally, LocalStoragePosition storeLeakSuspectLocally, LocalStoragePosition storeHDJSONLocally, LocalStoragePosition storeHDMetaDataLocally) {
		this.storeHDFileRemotely = storeHDFileRemotely;
		this.storeIndexRemotely = storeIndexRemotely;
		this.storeLeakSuspectRemotely = storeLeakSuspectRemotely;
		this.storeHDJSONRemotely = storeHDJSONRemotely;
		this.storeHDMetaDataRemotely = storeHDMetaDataRemotely;
		this.storeHDFileLocally = storeHDFileLocally;
		this.storeIndexLocally = storeIndexLocally;
		this.storeLeakSuspectLocally = storeLeakSuspectLocally;
		this.storeHDJSONLocally = storeHDJSONLocally;
		this.storeHDMetaDataLocally = storeHDMetaDataLocally;
	}

	/**
	 * The accessors come in remote/local pairs per file kind, in the same file order as the
	 * fields.
	 */
	public RemoteStoragePosition getStoreHDFileRemotely() {
		return storeHDFileRemotely;
	}

	public void setStoreHDFileRemotely(RemoteStoragePosition storeHDFileRemotely) {
		this.storeHDFileRemotely = storeHDFileRemotely;
	}

	public LocalStoragePosition getStoreHDFileLocally() {
		return storeHDFileLocally;
	}

	public void setStoreHDFileLocally(LocalStoragePosition storeHDFileLocally) {
		this.storeHDFileLocally = storeHDFileLocally;
	}

	public RemoteStoragePosition getStoreIndexRemotely() {
		return storeIndexRemotely;
	}

	public void setStoreIndexRemotely(RemoteStoragePosition storeIndexRemotely) {
		this.storeIndexRemotely = storeIndexRemotely;
	}

	public LocalStoragePosition getStoreIndexLocally() {
		return storeIndexLocally;
	}

	public void setStoreIndexLocally(LocalStoragePosition storeIndexLocally) {
		this.storeIndexLocally = storeIndexLocally;
	}

	public RemoteStoragePosition getStoreLeakSuspectRemotely() {
		return storeLeakSuspectRemotely;
	}

	public void setStoreLeakSuspectRemotely(RemoteStoragePosition storeLeakSuspectRemotely) {
		this.storeLeakSuspectRemotely = storeLeakSuspectRemotely;
	}

	public LocalStoragePosition getStoreLeakSuspectLocally() {
		return storeLeakSuspectLocally;
	}

	public void setStoreLeakSuspectLocally(LocalStoragePosition storeLeakSuspectLocally) {
		this.storeLeakSuspectLocally = storeLeakSuspectLocally;
	}

	public RemoteStoragePosition getStoreHDJSONRemotely() {
		return storeHDJSONRemotely;
	}

	public void setStoreHDJSONRemotely(RemoteStoragePosition storeHDJSONRemotely) {
		this.storeHDJSONRemotely = storeHDJSONRemotely;
	}

	public LocalStoragePosition getStoreHDJSONLocally() {
		return storeHDJSONLocally;
	}

	public void setStoreHDJSONLocally(LocalStoragePosition storeHDJSONLocally) {
		this.storeHDJSONLocally = storeHDJSONLocally;
	}

	public RemoteStoragePosition getStoreHDMetaDataRemotely() {
		return storeHDMetaDataRemotely;
	}

	public void setStoreHDMetaDataRemotely(RemoteStoragePosition storeHDMetaDataRemotely) {
		this.storeHDMetaDataRemotely = storeHDMetaDataRemotely;
	}

	public LocalStoragePosition getStoreHDMetaDataLocally() {
		return storeHDMetaDataLocally;
	}

	public void setStoreHDMetaDataLocally(LocalStoragePosition storeHDMetaDataLocally) {
		this.storeHDMetaDataLocally = storeHDMetaDataLocally;
	}

	/**
	 * These accessors spell HD in capitals, unlike the field hdFileStoredRemotely; callers use
	 * these method names.
	 */
	public UploadPosition getHDFileStoredRemotely() {
		return hdFileStoredRemotely;
	}

	public void setHDFileStoredRemotely(UploadPosition hdFileStoredRemotely) {
		this.hdFileStoredRemotely = hdFileStoredRemotely;
	}

	public UploadPosition getLeakSuspectStoredRemotely() {
		return leakSuspectStoredRemotely;
	}

	public void setLeakSuspectStoredRemotely(UploadPosition leakSuspectStoredRemotely) {
		this.leakSuspectStoredRemotely = leakSuspectStoredRemotely;
	}
}
