/*
 * Returns a user's conversations as plain strings, with success flag and timestamp.
 */
package ai.brivetix.dto;

import java.util.List;

public class ConversationsListResponse {
    public boolean success;
    public List<String> conversations;
    public int userId;
    public long timestamp;
    public String message;
}
