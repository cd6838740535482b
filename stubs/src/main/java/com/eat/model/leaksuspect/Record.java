/*
 * Stand-in for the heap engine class com.eat.model.leaksuspect.Record (not served anywhere): one leak suspect.
 */
package com.eat.model.leaksuspect;

import java.util.ArrayList;
import java.util.List;

public class Record {

	private int id;
	private int index;
	private String name;
	private String desc;
	private List<CommonPath> commonPaths = new ArrayList<>();
	private List<ShortestPath> paths = new ArrayList<>();

	public int getId() {
		return id;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public List<CommonPath> getCommonPaths() {
		return commonPaths;
	}

	public void setCommonPaths(List<CommonPath> commonPaths) {
		this.commonPaths = commonPaths;
	}

	public List<ShortestPath> getPaths() {
		return paths;
	}

	public void setPaths(List<ShortestPath> paths) {
		this.paths = paths;
	}
}

