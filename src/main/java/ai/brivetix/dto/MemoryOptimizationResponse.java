/*
 * Reports a memory optimization result as text, with status and timestamp.
 */
package ai.brivetix.dto;

public class MemoryOptimizationResponse {
    public boolean success;
    public String message;
    public String optimizationDetails;
    public long timestamp;
}
