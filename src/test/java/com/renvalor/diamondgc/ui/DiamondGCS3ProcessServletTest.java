/*
 * Checks that the direct-upload process servlet refuses a "key" that is a local file path. It must
 * answer the error page and put an error message in the session, without analysing the file.
 */
package com.renvalor.diamondgc.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The direct-upload process (/diamondGCS3Process) reads only objects the storage upload gave a key
 * for; a local path sent in "key" is refused before anything is read.
 */
class DiamondGCS3ProcessServletTest {

	@Test
	void keyThatIsNoStorageKeyIsRefused() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/diamondGCS3Process");
		// An absolute path to a real GC log on disk, which exists but is not a storage key.
		request.setParameter("key", GCReportJobTest.resource("g1-unified.log").toString());
		MockHttpServletResponse response = new MockHttpServletResponse();
		new DiamondGCS3ProcessServlet().doPost(request, response);
		// The error page path is written to the response body, not forwarded to.
		assertEquals("/gc-error.jsp", response.getContentAsString());
		assertEquals("No uploaded GC log found", request.getSession().getAttribute("error"));
	}
}
