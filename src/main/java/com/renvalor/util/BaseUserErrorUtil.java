/*
 * getIncidentId reads the per-thread log4j ThreadContext, so it gives null on any thread where no
 * txnId has been put, such as work done outside a request.
 */
package com.renvalor.util;

import org.apache.logging.log4j.ThreadContext;

/**
 * Base of UserErrorUtil: what error messages and pages share.
 */
public class BaseUserErrorUtil {

	/** The log4j ThreadContext key under which TxnInitFilter keeps the request's transaction id. */
	public static final String TXN_ID = "txnId";

	/** The id under which the current request is logged (its transaction id), for the user to quote. */
	public static String getIncidentId() {
		return ThreadContext.get(TXN_ID);
	}
}
