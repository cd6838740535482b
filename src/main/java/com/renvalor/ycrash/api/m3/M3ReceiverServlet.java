/*
 * Receiver servlet for the M3 workflow that reads payloads into memory and adds two parameters to
 * the GC child request built by the parent class.
 */
package com.renvalor.ycrash.api.m3;

import com.renvalor.framework.api.PayloadReaderOne;
import com.renvalor.framework.mock.MockHttpServletRequest;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.entity.Workflow;

import javax.servlet.http.HttpServletRequest;

@SuppressWarnings("serial")
public class M3ReceiverServlet extends YCReceiverServlet {
	
	public static final String PROCESS_ID = "pid";
	public static final String DELIMITER = "-";
	public static final String INTERNAL_INVOKER = "isInternalInvoker";
	public static final String MINUTES_10 = "5 min";
	
    @Override
    public Workflow getWorkflow() {
    	return Workflow.M3;
    }

	@Override
	protected PayloadReaderOne.Mode readMode(HttpServletRequest req) {
		return PayloadReaderOne.Mode.READ_TO_MEMORY;
	} 
	
	@Override
	public MockHttpServletRequest buildGCChildRequest(HttpServletRequest parentRequest) {
		MockHttpServletRequest childRequest = super.buildGCChildRequest(parentRequest);
		childRequest.setParameter("beforeEndTime", MINUTES_10);
		childRequest.setParameter(INTERNAL_INVOKER, "true");
		return childRequest;
	}
}
