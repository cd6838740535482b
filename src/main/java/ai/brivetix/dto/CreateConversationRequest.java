/*
 * Asks for a new conversation for a user with a title.
 */
package ai.brivetix.dto;

public class CreateConversationRequest {
    public int userId;
    public String title;
}
