/*
 * Describes one conversation, its owner, title and creation time, plus a success flag.
 */
package ai.brivetix.dto;

import java.time.LocalDateTime;

public class ConversationResponse {
    public boolean success;
    public String message;
    public int conversationId;
    public int userId;
    public String title;
    public LocalDateTime createdAt;
}
