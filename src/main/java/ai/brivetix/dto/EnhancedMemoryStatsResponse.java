/*
 * Reports memory statistics as one text field, with status and timestamp.
 */
package ai.brivetix.dto;

public class EnhancedMemoryStatsResponse {

	public boolean success;
	public String message;
	public String statsDetails;
	public long timestamp;
}
