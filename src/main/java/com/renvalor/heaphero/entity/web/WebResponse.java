/*
 * Adds to the report the wall-clock time at which the object was made.
 */
package com.renvalor.heaphero.entity.web;

/**
 * The performance report of one heap dump as kept in the session (hdJsonResponse) and saved as
 * JSON, with the time it was built (WebResponseUtil.timestampExpired).
 */
public class WebResponse extends ReportResponse {

	/**
	 * Milliseconds since the epoch, set at construction; Gson saves it with the rest of the
	 * report.
	 */
	public long timestamp = System.currentTimeMillis();
}
