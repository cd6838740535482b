package ai.brivetix.dto;

/**
 * Response class for chat endpoints.
 */
public class ChatResponse {

	/**
	 * Unset fields keep Java defaults: false, null and 0 respectively.
	 */
	public boolean success;
	public String response;
	public int userId;
	public long timestamp;
}
