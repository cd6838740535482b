/*
 * Carries one user's chat message as two public, mutable fields.
 */
package ai.brivetix.dto;

public class ChatRequest {
    public int userId;
    public String message;
}
