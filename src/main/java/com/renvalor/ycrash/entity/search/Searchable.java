/*
 * Wraps one incident folder path with its optional metadata and notes, so a single word can be
 * tested against all of them at once.
 */
package com.renvalor.ycrash.entity.search;

import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.notes.Notes;

/**
 * An incident as the search sees it: its folder, metadata and notes. A word matches when the
 * folder path, app name, host name, process id or tags contain it (case-insensitive).
 */
public class Searchable {

	private String storagePath;
	private MetaData metaData;
	private Notes notes;

	public Searchable(String storagePath) {
		this.storagePath = storagePath;
	}

	public String getStoragePath() {
		return storagePath;
	}

	public MetaData getMetaData() {
		return metaData;
	}

	public void setMetaData(MetaData metaData) {
		this.metaData = metaData;
	}

	public Notes getNotes() {
		return notes;
	}

	public void setNotes(Notes notes) {
		this.notes = notes;
	}

	public boolean contains(String word) {
		if (word == null) {
			return false;
		}
		String lowerWord = word.toLowerCase();
		// String.valueOf turns a null path into the text "null", so the builder never starts from
		// a null reference.
		StringBuilder text = new StringBuilder(String.valueOf(storagePath));
		// Without metadata only the path and tags are searched. The fields are joined with spaces,
		// so app "ab" and host "cd" give "ab cd", which does not contain "bc".
		if (metaData != null) {
			text.append(' ').append(metaData.getAppName()).append(' ').append(metaData.getHostName()).append(' ')
					.append(metaData.getProcessId());
		}
		if (notes != null) {
			text.append(' ').append(notes.getTags());
		}
		// Both sides are lower-cased with the default locale before the substring test, so "APP"
		// matches "myapp".
		return text.toString().toLowerCase().contains(lowerWord);
	}
}
