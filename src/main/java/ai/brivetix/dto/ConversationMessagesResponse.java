/*
 * Reports one conversation's messages, with a success flag, status text and a timestamp.
 */
package ai.brivetix.dto;

import ai.brivetix.memory.ChatMemory;

import java.util.List;

public class ConversationMessagesResponse {
    public boolean success;
    public String message;
    public int conversationId;
    public List<ChatMemory.ChatMessage> messages;
    public long timestamp;
}
