/*
 * Carries only the new title text; nothing else identifies the target.
 */
package ai.brivetix.dto;

public class UpdateTitleRequest {
    public String title;
}
