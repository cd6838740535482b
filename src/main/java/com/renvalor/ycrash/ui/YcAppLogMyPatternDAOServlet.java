/*
 * Handles create, read, update and delete requests for an organisation's log patterns, chosen by
 * the "type" parameter, and answers each with a JSON Response. doGet and doPost both hand off to
 * doProcess. doProcess resolves the org id, calls the pattern DAO, reloads the org's full pattern
 * list into CacheYcAppLogMyPattern and, in its finally block, writes the Response. The static
 * getOrgId is also used by YcAppLogMyPatternServlet, which reads the same cache.
 */
package com.renvalor.ycrash.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.entity.Org;
import com.renvalor.entity.Response;
import com.renvalor.framework.cache.CacheYcAppLogMyPattern;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.api.m3.M3FinServlet;

import io.cyrizo.entity.YCAppLogMyPattern;
import io.cyrizo.mypatterndao.YCAppLogMyPatternDAO;
import io.cyrizo.mypatterndao.YCAppLogMyPatternDAOFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YcAppLogMyPatternDAOServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(YcAppLogMyPatternDAOServlet.class);
    /**
     * Request parameter names; INSERT, UPDATE, DELETE and READ are the accepted values of the
     * "type" parameter.
     */
    public static final String PATTERN = "pattern";
    public static final String NEW_PATTERN = "newPattern";
    public static final String TYPE = "type";
    public static final String INSERT = "insert";
    public static final String UPDATE = "update";
    public static final String DELETE = "delete";
    public static final String READ = "read";
    public static final String STATUS = "status";
    public static final String FAILED_MSG = "Sorry! Failed to insert applogmypattern data";
    public static final String DUPLICATE_MSG = "Duplicate Patterns are not allowed";
   

  

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	// Exceptions escaping doProcess are only logged, not rethrown; one example is a failure in
    	// getOrgId before the writer is opened.
    	try {
    	doProcess(request, response);
    	} catch (Exception e) {
			s_logger.error("Failed authentication: " + ExceptionUtil.getDetails((e)));
		}
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	try {
    	doProcess(request, response);
    	} catch (Exception e) {
			s_logger.error("Failed authentication: " + ExceptionUtil.getDetails((e)));
		}
    }

    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        String type = request.getParameter(TYPE);
        response.setContentType("application/json; charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        // Resolved before the try block, so a failure here leaves the method without writing any
        // Response.
        int orgId = getOrgId(request);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        Response res = new Response();
        YCAppLogMyPatternDAO ycAppLogMyPattern = YCAppLogMyPatternDAOFactory.getappLogMyPatternDAO();
        // The date pattern applies to date fields in the READ listing as well as in the Response.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();

        try {
       	 boolean isInsertion = Boolean.TRUE;
            // A null type throws here and the catch answers with FAILED_MSG. An unrecognised type
            // matches no case, so the Response goes out without any case setting its status or
            // message.
            switch (type) {
            case INSERT:
            	String pattern = request.getParameter(PATTERN);
            	String apiKey = YCReceiverServlet.getAPIKey(request);
					List<YCAppLogMyPattern> allrecords = ycAppLogMyPattern.selectAll(orgId);
					// With a null list the pattern is inserted without a duplicate check and no
					// status is set.
					if(allrecords==null){
						ycAppLogMyPattern.insert(orgId, pattern, apiKey);
					}else{
					for (YCAppLogMyPattern applogPattern : allrecords) {
						// Exact, case-sensitive match: with "Timeout" stored, "timeout" is still
						// inserted.
						if (applogPattern.getPattern().equals(pattern)) {
							res.setStatus(Boolean.FALSE);
							isInsertion = Boolean.FALSE;
							res.setMessage(DUPLICATE_MSG);
							break;
						}
 					}
					if(isInsertion){
						ycAppLogMyPattern.insert(orgId, pattern, apiKey);
						res.setStatus(Boolean.TRUE);
					}
					}
            
                break;
            case READ:
            	List<YCAppLogMyPattern> selectAll = ycAppLogMyPattern.selectAll(orgId);
            	// An empty list gives a false status and no message; a null list throws and ends
            	// in FAILED_MSG.
            	if(selectAll.size()==0){
            		res.setStatus(Boolean.FALSE);
            		break;
            	}
            	// The list is serialised into the message field, so clients receive JSON nested
            	// inside a string.
            	String json = gson.toJson(selectAll);
            	res.setMessage(json);
            	res.setStatus(Boolean.TRUE);
                break;
            case UPDATE:
            	 String newPattern = request.getParameter(NEW_PATTERN);
            	 String oldPattern = request.getParameter(PATTERN);
            	 int update = ycAppLogMyPattern.update(orgId, newPattern, oldPattern);
            	 // Only exactly one affected row counts as success; 0 rows, for example from an
            	 // unknown old pattern, gives false.
            	 Boolean updateStatus = update==1 ? Boolean.TRUE : Boolean.FALSE;
                 res.setStatus(updateStatus);
                break;
            case DELETE: 
            	String deletePattern = request.getParameter(PATTERN);
            	 int delete = ycAppLogMyPattern.delete(orgId, deletePattern);
            	 Boolean status = delete==1 ? Boolean.TRUE : Boolean.FALSE;
                 res.setStatus(status);
                break;
            }
            // Runs after every case that did not throw, including READ and a rejected duplicate,
            // so the cache is reloaded from the stored rows after each such request.
            CacheYcAppLogMyPattern.getInstance().put(orgId, ycAppLogMyPattern.selectAll(orgId));
        } catch (Exception e) {
			s_logger.error("Failed authentication: " + ExceptionUtil.getDetails((e)));
            res.setStatus(Boolean.FALSE);
            res.setMessage(FAILED_MSG);
        } finally {
            // Written in finally, so a failed operation still gets a Response body once the writer
            // is open.
            out.print(gson.toJson(res));
            out.flush();
        }

    }

    public static int getOrgId(HttpServletRequest request) {
    	Org org = M3FinServlet.getOrgFromRequest(request);
        // Read as (isEnterprise && org == null) ? 0 : org.getOrgId(). In enterprise mode a missing
        // org maps to 0; outside it, a missing org throws NullPointerException.
        int orgId = AppOffering.isEnterprise() && org==null ? 0 : org.getOrgId();
        return orgId; 
    }
}
