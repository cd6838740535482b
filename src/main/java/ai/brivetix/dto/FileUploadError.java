/*
 * Mutable holder for one file's upload failure: its name, code and message.
 */
package ai.brivetix.dto;

public final class FileUploadError {
    public String fileName;
    public String code;
    public String message;
}
