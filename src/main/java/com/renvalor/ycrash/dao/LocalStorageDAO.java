/*
 * Keeps a subclass's records as one JSON array of UniversalObject in a single file that StoreMan
 * resolves for the request. Subclasses supply the file path and the conversions between their
 * business type and UniversalObject. Every write reads the whole array through selectAllObjects,
 * changes it in memory and rewrites the whole file through deleteAllInsertNewObjects. Record ids
 * are assigned on insert.
 */
package com.renvalor.ycrash.dao;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.dao.transformer.NotificationRuleTransformer;
import com.renvalor.ycrash.entity.NotificationRule;
import com.renvalor.ycrash.entity.UniversalObject;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class LocalStorageDAO<T> {
    private static final Logger s_logger = LogManager.getLogger(LocalStorageDAO.class);

	/**
	 * Called several times within one operation, so it must return the same path for the same
	 * request.
	 */
	abstract public String getStoragePath(HttpServletRequest request);
	
	protected abstract List<T> transformToBusinessObjects(List<UniversalObject> universalObjects);
	
	protected abstract UniversalObject transformToUniversalObject(T businessObject);
	
	
	public void insert(T businessObject, HttpServletRequest request) {
		if(businessObject == null) return;
		
		UniversalObject uo = transformToUniversalObject(businessObject);
		
		List<UniversalObject> allRecords = selectAllObjects(request);
		
		// The new id is the last record's id plus one, not the largest id. For ids 1, 2, 5 the new
		// record gets 6, and an empty file gives 1. After the last record is deleted, its id is
		// handed out again: with ids 1, 2, 3, deleting 3 makes the next insert get 3.
		int newRecordId = 1;
		if(allRecords.size() > 0) {
			int lastRecordIndex = allRecords.size() - 1;
			newRecordId = allRecords.get(lastRecordIndex).getId();
			newRecordId += 1; // append this business object at the last array
		} 
		uo.setId(newRecordId);
		
		// add current uo
		allRecords.add(uo);
		
		// local storage
		String newContent = new Gson().toJson(allRecords);
		// The whole array is written as the only line, which is why the read methods parse only
		// the first element.
		StoreMan.getInstance(request).create(getStoragePath(request), Arrays.asList(newContent));
	}
	
	
	/***
	 * 
	 * @param id - Id of the record to delete
	 * @return true is success, otherwise false.
	 */
	public boolean delete(Integer id, HttpServletRequest request) {
		// Only the first record with a matching id is removed. If no id matches, the file is
		// rewritten unchanged and true is still returned. A read failure thrown by
		// selectAllObjects is caught here and turned into false.
		try {
			List<UniversalObject> allRecords = selectAllObjects(request);

			Iterator<UniversalObject> iterator = allRecords.iterator();
			while(iterator.hasNext()) {
				UniversalObject uo = iterator.next();
				if(uo.getId().equals(id)) {
					iterator.remove();
					break;
				}
			}
			
			deleteAllInsertNewObjects(allRecords, request);
			return Boolean.TRUE;
		} catch(Exception e) {
			s_logger.error("Failed to delete(): " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	
	/**
	 * The stored record is matched by the id of the transformed object and merged in place through
	 * UniversalObject.update. If no id matches, the file is rewritten unchanged. Exceptions from
	 * selectAllObjects are not caught here, so they reach the caller.
	 */
	public void update(T businessObject, HttpServletRequest request) {
		if(businessObject == null) return;
		
		// transform to UniversalObject
		UniversalObject uo = transformToUniversalObject(businessObject);
		
		// get all records
		List<UniversalObject> allRecords = selectAllObjects(request);
		
		Iterator<UniversalObject> iterator = allRecords.iterator();
		while(iterator.hasNext()) {
			UniversalObject dbUObject = iterator.next();
			if(dbUObject.getId().equals(uo.getId())) {
				// update record on disk
				dbUObject.update(uo);
				break;
			}
		}
		
		deleteAllInsertNewObjects(allRecords, request);
	}
	
	/**
	 * Relies on T being NotificationRule, because the cast to T is unchecked. An id of 0 is
	 * skipped. For an id with no record, selectById returns null, and setStatus is then called on
	 * null.
	 */
	public void updateStatus(int id, String isActive, HttpServletRequest request) {
		if(id == 0) return;
		
		NotificationRule object = selectById(id, request);
		object.setStatus(isActive);
		update((T) object, request);
	}
	
	
	protected List<UniversalObject> selectAllObjects(HttpServletRequest request) {
		try {
			// A missing file or unparsable content gives an empty mutable list, so insert() can
			// append to the result. A file that exists but can't be read throws, so that no write
			// replaces its records with an empty list.
			List<String> fileContent = null;
			try {
				fileContent = StoreMan.getInstance(request).read(getStoragePath(request));
			} catch (Exception e) {
				// file doesn't exist || not able to read data from disk. 
			}
			// Only after a failed read does the existence check separate a missing file, which
			// gives an empty list, from an unreadable one, which throws.
			if(fileContent == null && StoreMan.getInstance(request).doesFileExist(getStoragePath(request))) {
				throw new UncheckedIOException(new IOException("Failed to read " + getStoragePath(request)));
			}

			if(fileContent !=null) {			
				Gson gson = new Gson();
				// After deleteAll the first line is an empty string, and Gson returns null for it,
				// so the null check below falls through to an empty list.
				List<UniversalObject> allRecords = gson.fromJson(fileContent.get(0),  new TypeToken<List<UniversalObject>>(){}.getType());
				if(allRecords != null) {
					return allRecords;
				}
			}

		} catch (UncheckedIOException e) {
			throw e;
		} catch (Exception e) {
			s_logger.error("Failed to selectAll(): " + ExceptionUtil.getDetails(e));
		}
		return new ArrayList<>(1);
	}
	
	/**
	 * Unlike selectAllObjects, this method swallows a failed read of an existing file and returns
	 * an empty list. It checks that the file exists before reading it.
	 */
	public List<T> selectAll(HttpServletRequest request) {
		try {
			List<String> fileContent = null;
			try {
			    StoreMan storeMan = StoreMan.getInstance(request);
                String filePath = getStoragePath(request);
                boolean isFileExists = storeMan.doesFileExist(filePath);
			    if (isFileExists) {
			        fileContent = storeMan.read(filePath);
			    }
			} catch (Exception e) {
				// file doesn't exist || not able to read data from disk. 
			}

			if(fileContent !=null) {			
				Gson gson = new Gson();
				List<UniversalObject> allRecords = gson.fromJson(fileContent.get(0),  new TypeToken<List<UniversalObject>>(){}.getType());
				if(allRecords != null) {
					return transformToBusinessObjects(allRecords);
				}
			}

		} catch (Exception e) {
			s_logger.error("Failed to selectAll(): " + ExceptionUtil.getDetails(e));
		}
		return new ArrayList<>(1);
	}
	
	
	/**
	 * Always converts with NotificationRuleTransformer, whatever T is, and returns null when no
	 * record has the id.
	 */
	public NotificationRule selectById(int id, HttpServletRequest request) {
		
		List<UniversalObject> allRecords = selectAllObjects(request);
		
		Iterator<UniversalObject> iterator = allRecords.iterator();
		while(iterator.hasNext()) {
			UniversalObject dbUObject = iterator.next();
			if(dbUObject.getId().equals(id)) {
				return NotificationRuleTransformer.transformToNotification(dbUObject);
			}
		}
		return null;
	}
	
	
	/**
	 * Keeps the file but replaces its content with one empty line, which readers treat as no
	 * records.
	 */
	public boolean deleteAll(HttpServletRequest request) {	
		// local storage
		StoreMan.getInstance(request).create(getStoragePath(request), Arrays.asList(""));

		return Boolean.TRUE;
	}
	
	
	/**
	 * Removes the file itself. Afterwards selectAllObjects finds no file and returns an empty
	 * list, and the next insert starts again at id 1.
	 */
	public boolean deleteStorage(HttpServletRequest request) {	
		StoreMan.getInstance(request).delete(getStoragePath(request));
		return Boolean.TRUE;
	}
	
	
	
	/**
	 * The file is written twice: first emptied through deleteAll, then filled with the full array.
	 * A null list leaves the file untouched, while an empty list writes "[]".
	 */
	protected void deleteAllInsertNewObjects(List<UniversalObject> uos, HttpServletRequest request) {
		if(uos == null) return;

		deleteAll(request);
		
		// update file content with new records
		String newContent = new Gson().toJson(uos);
		StoreMan.getInstance(request).create(getStoragePath(request), Arrays.asList(newContent));
	}
	


}
