/*
 * Returns a user's related conversations as strings, with success flag and timestamp.
 */
package ai.brivetix.dto;

import java.util.List;

public class SemanticSearchResponse {
    public boolean success;
    public List<String> relatedConversations;
    public int userId;
    public long timestamp;
    public String message;
}
