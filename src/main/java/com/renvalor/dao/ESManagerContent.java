/*
 * Stores and queries Content documents in an Elasticsearch index through
 * AWSElasticSearchConnector. Each public method builds a JSON body with Jackson or org.json, turns
 * it into a request with generateRequest and runs it with executeRequest. It then either checks
 * the status code or returns the response body. Document calls target the index chosen by
 * getIndexName, which switches to a separate test index in test mode, while createIndex and
 * deleteIndex take the index path from the caller. Failures are logged and returned as null, an
 * empty string or false rather than thrown.
 */
package com.renvalor.dao;

import com.amazonaws.Request;
import com.amazonaws.http.HttpMethodName;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renvalor.entity.AWSResponse;
import com.renvalor.entity.Content;
import com.renvalor.framework.connector.AWSElasticSearchConnector;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ESManagerContent implements ESManager<Content>{

	
	public static final Logger s_logger = 
			LogManager.getLogger(ESManagerContent.class);
	
	private static final String CONTENT_INDEX = "/content";
	
	public static final String TYPE_DOC = "/_doc";
	
	public static final String SEARCH = "/_search";
	
	public static final String PARAM_PRETTY = "?pretty=1";
	
	public static final String FILTER_PATH = "filter_path";
	
	public static final String FILTER = "hits.hits._source";
	
	@Override
	public String insert(Content t) {
		try {
	        s_logger.info("ES insert API invoked");
	        
	        ObjectMapper objectMapper = new ObjectMapper();
	        
	        // Jackson decides the field names of the stored document from Content's getters and
	        // annotations.
	        String json = objectMapper.writeValueAsString(t);
	        
	        if(!StringUtil.isValid(json))
	        	return null;
	        
	        String indexName = getIndexName();
	        
	        String url = indexName+TYPE_DOC;
	        	        
	        s_logger.info("ES JSON payload - "+ json + ", name - "+indexName + ", API URL - "+ url);
	        
	        Request request = AWSElasticSearchConnector.generateRequest(url, json, null, HttpMethodName.POST);
	        
	        AWSResponse response = AWSElasticSearchConnector.executeRequest(request);
	        
	        if(response == null)
	            return null;
	        
            // Both 201 and 200 count as success; any other status yields null, the same result as
            // an exception.
            if(response.getHttpResponse().getStatusCode() != 201
               &&
               response.getHttpResponse().getStatusCode() != 200) {
            	return null;
	        }
            
            s_logger.info("Successfully created new document in "+indexName+" index");
            
	        return response.getBody();
	        
		} catch (Exception e) {
			s_logger.error("Failed to insert data in ES - "+ ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	@Override
	public String search(int from, int size, List<Content> contents) {

		// Builds {"from":..,"size":..,"query":{"bool":{"should":[term clauses]}}}, so a document
		// matches when any one clause matches.
		JSONObject query = new JSONObject();
		
		JSONObject bool = new JSONObject();
		
		JSONObject should = new JSONObject();
		
		JSONArray array = new JSONArray();
		
		try {
	        s_logger.info("ES search API invoked");
	        
	        // If contents is empty, should stays empty, and Elasticsearch treats a bool query with
	        // no clauses as matching all documents.
	        createContentSearchQuery(contents, array);        
	        
	        query.put("from",from);
	        
	        query.put("size", size);
	        
	        should.put("should", array);
	        
	        bool.put("bool", should);
	        
	        query.put("query", bool);
	        
	        String indexName = getIndexName();
	        
	        String url = indexName+SEARCH;
	        
	        s_logger.info("ES search API query - "+ query);
	        
	        Request request = AWSElasticSearchConnector.generateRequest(url, query.toString(), null, HttpMethodName.POST);
	        
	        AWSResponse response = AWSElasticSearchConnector.executeRequest(request);
	        
	        s_logger.info("ES search API response - "+ response);
	
	        // A null response gives an empty string, while an exception gives null, so callers
	        // must handle both.
	        return response != null ? response.getBody() : "";
			
		} catch (Exception e) {
			s_logger.error("Failed to search data from ES using search API - "+ ExceptionUtil.getDetails(e));
			return null;
		}
	}
	

	@Override
	public String fuzzySearch(int from, int size,String searchText) {
		
		JSONObject mainQ = new JSONObject();
		
		JSONObject query = new JSONObject();
		
		JSONArray source = new JSONArray();
		
		JSONObject highlight = new JSONObject();
		
		try {	        
	                        	
	    	// The JSONObject argument picks the multi_match overload, which writes straight into
	    	// query.
	    	createContentFuzzySearchQuery( searchText, query);
	    	
	    	buildSourceArray(source);
	    	
	    	buildHighlight(highlight);
	    	
	        mainQ.put("from", from);
	        
	        mainQ.put("size", size);
	        
	        mainQ.put("query", query);
	        
	        // _source limits each hit to title, description and type, and highlight asks for
	        // marked fragments of title and description.
	        mainQ.put("_source", source);
	        
	        mainQ.put("highlight", highlight);

	        String indexName = getIndexName();
	        
	        String url = indexName+SEARCH;
	        
	        s_logger.info("ES fuzzy search query - "+mainQ);
	        
	        Request request = AWSElasticSearchConnector.generateRequest(url, mainQ.toString(), null, HttpMethodName.POST);
	        
	        AWSResponse response = AWSElasticSearchConnector.executeRequest(request);
	        
	        return response != null ? response.getBody() : "";
					
		} catch (Exception e) {
			s_logger.error("Failed to search text using fuzzy search - "+ ExceptionUtil.getBriefDetails(e));
			// Unlike search, an exception here returns an empty string, so a failure looks the
			// same as a null response.
			return "";
		}
		
	}
	
	@Override
	public boolean delete(String id) {		
		return false;
	}

	@Override
	public boolean update(Content t) {

		return false;
	}
	

	/**
	 * Adds one term clause for each non-blank id, title and description and each non-null type of
	 * every Content. Example: two contents, one with only a title and one with an id and a type,
	 * give three clauses.
	 */
	private void createContentSearchQuery(List<Content> contents,JSONArray array) {
		
		try {
			for(Content c:contents) {
								
				if(StringUtil.isValid(c.getId()))
					buildESSearchMatchStatement("_id", c.getId(), array);
				
				if(StringUtil.isValid(c.getTitle()))
					buildESSearchMatchStatement("title", c.getTitle(), array);
					
				if(StringUtil.isValid(c.getDescription()))
					buildESSearchMatchStatement("description", c.getDescription(), array);
				
				if(c.getType() != null)
					buildESSearchMatchStatement("type", c.getType(), array);
			}
						
		}catch(Exception e) {
			// Building stops here, but the exception is swallowed, so search still runs with
			// whatever clauses were added before it; a null list ends here with no clauses.
			s_logger.error("Failed to build the ES search query - "+ ExceptionUtil.getDetails(e));
		}
					
	}
	
	private void createContentFuzzySearchQuery(String searchText,JSONArray should){
	
		String fileds[] = {"title","description"};
		
		if(StringUtil.isValid(searchText)) {
			
			int i = 0;
			
			for(String field : fileds) {
				should.put(i,buildESFuzzySearchStatement(field, searchText));
				i++;
			}

		}


	}
	
	
	/**
	 * Produces a multi_match query over title and description with fuzziness AUTO, under which
	 * Elasticsearch allows more edits for longer terms.
	 */
	private void createContentFuzzySearchQuery(String searchText,JSONObject query){
		
		String fileds[] = {"title","description"};
		
		JSONObject multiMatch = new JSONObject();
		
		multiMatch.put("fields",fileds);
		
		multiMatch.put("query",searchText);
		
		multiMatch.put("fuzziness","AUTO");
		
		query.put("multi_match",multiMatch);
		
	}
	
	
	/**
	 * Fixed positions 0 to 2 give the _source list title, description, type.
	 */
	private void buildSourceArray(JSONArray source) {
		
		source.put(0, "title");
		
		source.put(1, "description");
		
		source.put(2, "type");
		
	}
	
	/**
	 * Empty per-field objects ask Elasticsearch for its default highlight settings on title and
	 * description.
	 */
	private void buildHighlight(JSONObject highlight) {
		
		JSONObject fields = new JSONObject();
		
		JSONObject title = new JSONObject();
		
		JSONObject description = new JSONObject();
		
		fields.put("title", title);
		
		fields.put("description", description);
		
		highlight.put("fields", fields);
		
	}
	/**
	 * Appends {"term":{field:value}}; a term query matches the exact indexed value without
	 * analysing it, e.g. field "type" and value X give {"term":{"type":X}}.
	 */
	private void buildESSearchMatchStatement(String field, Object value, JSONArray array) {
		
		JSONObject matchItem = new JSONObject();
		
		JSONObject matchTerms = new JSONObject();
		
		matchTerms.put(field,value);

		matchItem.put("term",matchTerms);
		
		array.put(matchItem);

	}
	
	/**
	 * Builds
	 * {"fuzzy":{field:{"value":value,"boost":1.0,"fuzziness":0,"prefix_length":0,"max_expansions":100}}};
	 * with fuzziness 0 no edits are allowed, so only exact terms match.
	 */
	private JSONObject buildESFuzzySearchStatement(String field, Object value) {
		
		JSONObject searchTerm = new JSONObject();
		
		JSONObject fuzzyBlock = new JSONObject();
		
		JSONObject fuzzy = new JSONObject();
		
		fuzzyBlock.put("value", value);
		
		fuzzyBlock.put("boost", 1.0);
		
		fuzzyBlock.put("fuzziness", 0);
		
		fuzzyBlock.put("prefix_length", 0);
		
		fuzzyBlock.put("max_expansions", 100);
					
		searchTerm.put(field, fuzzyBlock);
				
		fuzzy.put("fuzzy",searchTerm);

		return fuzzy;
	}
	

	/**
	 * index is used as the request path as given, not through getIndexName, so test mode does not
	 * rename it; a blank payload returns false without sending anything.
	 */
	public boolean createIndex(String index, String payload) {
		
		try {
			
			if(StringUtil.isValid(payload)) {
				
				Request request = AWSElasticSearchConnector.generateRequest(index, payload, null, HttpMethodName.PUT);
		        
		        AWSResponse response = AWSElasticSearchConnector.executeRequest(request);
				
		        if(response != null &&
	                   (response.getHttpResponse().getStatusCode() == 201
	                    ||
	                    response.getHttpResponse().getStatusCode() == 200)) {
	                
	            	s_logger.info("Successfully created "+index+" index");
	            	return Boolean.TRUE;
		        }
			} 
	        
		}catch(Exception e) {
			s_logger.error("Failed to create AWS ES index - "+ ExceptionUtil.getDetails(e));
		}
		
		return Boolean.FALSE;
	}

	
	public boolean deleteIndex(String index) {
		
		try {
			
			if(StringUtil.isValid(index)) {
		        // check that the index exists before deleting it
				Request indexExistRequest = AWSElasticSearchConnector.generateRequest(index, null, null, HttpMethodName.HEAD);				
		        AWSResponse indexExistResponse = AWSElasticSearchConnector.executeRequest(indexExistRequest);
				
		        // If the index does not exist, the HEAD check fails this test, so no DELETE is
		        // sent and false is returned.
		        if(indexExistResponse != null &&
		       (indexExistResponse.getHttpResponse().getStatusCode() == 201
		        ||
		        indexExistResponse.getHttpResponse().getStatusCode() == 200)) {
	        
				Request request = AWSElasticSearchConnector.generateRequest(index, null, null, HttpMethodName.DELETE);				
		        AWSResponse response = AWSElasticSearchConnector.executeRequest(request);
				
		        if(response != null &&
	                (response.getHttpResponse().getStatusCode() == 201
	                 ||
	                 response.getHttpResponse().getStatusCode() == 200)) {
	                
	            	s_logger.info("Successfully deleted "+index+" index");
	            	return Boolean.TRUE;
		           }
		        }
			} 
	        
		}catch(Exception e) {
			s_logger.error("Failed to delete AWS ES index - "+ ExceptionUtil.getDetails(e));
		}
		
		return Boolean.FALSE;
	}

	private static String getIndexName() {
		
		// In test mode every document call goes to "/content-test" instead of "/content", so test
		// runs use a separate index. The leading slash yields paths such as "/content/_search".
		return TContext.isTest()?CONTENT_INDEX+"-test":CONTENT_INDEX;

	}

}
