/*
 * Contract for storing and querying documents of type T in an Elasticsearch cluster. insert and
 * the two search methods return the raw JSON response body, while delete and update report success
 * as a boolean; ESManagerContent implements it for Content.
 */
package com.renvalor.dao;

import java.util.List;

public interface ESManager<T> {

	/**<p>
	 * Insert data to ES cluster
	 * </p>
	 * 
	 * @param t
	 * @return Json response of the API
	 */
	
	public String insert(T t); 

	
	/**<p>
	 * Search data from ES cluster
	 * </p>
	 * 
	 * @param from
	 * @param size
	 * @param exhibitors
	 * @return Json response of the API
	 */ 
	public String search(int from, int size, List<T> exhibitors); 
	
	/**<p>
	 * Search data from ES cluster
	 * </p>
	 * 
	 * @param from
	 * @param size
	 * @param query
	 * @return Json response of the API
	 */ 
	public String fuzzySearch(int from,int size,String query);
	
	/**<p>
	 * delete data from ES cluster
	 * </p>
	 * 
	 * @param id
	 * @return true if the data was deleted
	 */ 
	public boolean delete(String id);
	
	/**<p>
	 * update data in ES cluster
	 * </p>
	 * 
	 * @param t
	 * @return true if the data was updated
	 */ 
	public boolean update(T t);
		
}
