package com.renvalor.util;

import org.apache.logging.log4j.ThreadContext;

import com.renvalor.framework.servlet.TxnInitFilter;

/**
 * Base of UserErrorUtil: what error messages and pages share.
 */
public class BaseUserErrorUtil {

	/** The id under which the current request is logged (its transaction id), for the user to quote. */
	public static String getIncidentId() {
		return ThreadContext.get(TxnInitFilter.TXN_ID);
	}
}
