/*
 * Asks to optimize a user's memory using a strategy named by text.
 */
package ai.brivetix.dto;

public class MemoryOptimizationRequest {
    public int userId;
    public String strategy;
}
