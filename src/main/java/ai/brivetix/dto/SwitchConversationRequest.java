/*
 * Carries only the user id for a conversation switch request.
 */
package ai.brivetix.dto;

public class SwitchConversationRequest {
    public int userId;
}
