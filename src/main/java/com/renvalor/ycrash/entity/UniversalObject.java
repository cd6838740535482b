/*
 * Generic storage record: an id plus a positional list of strings and a keyed map of strings, each
 * created on first add; the getters return null instead of throwing when the collection or entry
 * is absent.
 */
package com.renvalor.ycrash.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UniversalObject {

	private Integer id;
	private List<String> listValues;
	private Map<String, String> mapValues;
	
	/**
	 * Replaces the list and map references but keeps this object's id.
	 */
	public void update(UniversalObject newObject) {
		this.listValues = newObject.listValues;
		this.mapValues = newObject.mapValues;
	}
	
	public void addListValue(String listValue) {
		if(listValues == null) {
			listValues = new ArrayList<>();
		}
		listValues.add(listValue);
	}
	public void addListValue(int index, String listValue) {
		if(listValues == null) {
			listValues = new ArrayList<>();
		}
		// Inserts and shifts later items; the index must not exceed the current size, so callers
		// add 0, 1, 2 in order.
		listValues.add(index, listValue);
	}
	public String getListValue(int index) {
		try {
			return listValues.get(index);
		}catch(Exception e) {
			return null;
		}
	}
	public void addMapValue(String key, String value) {
		if(mapValues == null) {
			// A HashMap keeps no order, whereas setMapValues keeps whatever map type it is given.
			mapValues = new HashMap<>();
		}
		mapValues.put(key, value);
	}
	public String getMapValue(String key) {
		try {
			return mapValues.get(key);
		}catch(Exception e) {
			return null;
		}
	}
	
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public List<String> getListValues() {
		return listValues;
	}

	public void setListValues(List<String> listValues) {
		this.listValues = listValues;
	}

	public Map<String, String> getMapValues() {
		return mapValues;
	}

	public void setMapValues(Map<String, String> mapValues) {
		this.mapValues = mapValues;
	}
}
