/*
 * Interns log level, thread and class name strings as dense integer IDs and maps the IDs back to
 * strings. Each element type has its own ConcurrentHashMap from string to ID, a list indexed by ID
 * for the reverse lookup, and a lock. getContentId reads the map without the lock and takes the
 * lock only to add a new string. getContent reads the list under the same lock.
 */
package io.cyrizo.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 
 * This class stores unique values of selected LogLineElements.
 * It allocates integer ID for unique entry.
 *
 */
public class LogDictionary {

	/**
	 * Position in this list is the ID. The list is not thread-safe, so reads take the same lock as
	 * appends.
	 */
	final List<String> logLevelReverse = new ArrayList<>(8);
	final Map<String, Integer> logLevelDict = new ConcurrentHashMap<>();
	private final ReentrantLock  logLevelLock = new ReentrantLock();

	final List<String> threadReverse = new ArrayList<>(256);
	final Map<String, Integer> threadDict = new ConcurrentHashMap<>();
	private final ReentrantLock  threadLock = new ReentrantLock();

	final List<String> classNameReverse = new ArrayList<>(256);
	final Map<String, Integer> classNameDict = new ConcurrentHashMap<>();
	private final ReentrantLock  classNameLock = new ReentrantLock();
	
	public String getContent(LogElementType elementType, int id) {
		switch(elementType) {
		case LOG_LEVEL:
			logLevelLock.lock();
			try {
				return safeGet(logLevelReverse, id);
			} finally {
				logLevelLock.unlock();
			}
		case THREAD:
			threadLock.lock();
			try {
				return safeGet(threadReverse, id);
			} finally {
				threadLock.unlock();
			}
		case CLASS_NAME:
			classNameLock.lock();
			try {
				return safeGet(classNameReverse, id);
			} finally {
				classNameLock.unlock();
			}
		// Any other element type resolves to an empty string, the same as an unknown ID.
		default:
			return "";
		}
	}
	
	private static String safeGet(List<String> list, int i) {
		// A negative ID, such as the -1 that getContentId returns for null, gives "".
		return i >= 0 && i < list.size() ? list.get(i) : "";		
	}
	
	public int getContentId(LogElementType elementType, final String rawContent) {
		if (rawContent == null) {
			// Null is never stored, so -1 stands for it.
			return -1;
		}
		switch (elementType) {
		case LOG_LEVEL: {
			final String key = rawContent;
			Integer id = logLevelDict.get(key);

			if (id != null) {
				return id;
			}

			logLevelLock.lock();

			try {
				// Checked again under the lock because another thread may have added the key after
				// the first lookup. Without this check, one string could get two IDs.
				id = logLevelDict.get(key);

				if (id != null) {
					return id;
				}

				// The next ID is the current size. For example, with "INFO" at 0 and "WARN" at 1,
				// "ERROR" gets 2.
				int newId = logLevelReverse.size();

				logLevelReverse.add(key);
				logLevelDict.put(key, newId);
				
				return newId;
			} finally {
				logLevelLock.unlock();
			}
		}

		case THREAD:
		{
			final String key = rawContent;
			Integer id = threadDict.get(key);

			if (id != null) {
				return id;
			}

			threadLock.lock();

			try {
				id = threadDict.get(key);

				if (id != null) {
					return id;
				}

				int newId = threadReverse.size();

				threadReverse.add(key);
				threadDict.put(key, newId);

				return newId;
			} finally {
				threadLock.unlock();
			}
		}
		case CLASS_NAME: {
			final String key = rawContent;
			Integer id = classNameDict.get(key);

			if (id != null) {
				return id;
			}

			classNameLock.lock();

			try {
				id = classNameDict.get(key);

				if (id != null) {
					return id;
				}

				int newId = classNameReverse.size();

				classNameReverse.add(key);
				classNameDict.put(key, newId);
				
				return newId;
			} finally {
				classNameLock.unlock();
			}
		}
		
		default:
			// Any other element type has no dictionary and gets -1.
			return -1;
		}
	}

}
