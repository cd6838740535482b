/*
 * Mutable upload outcome holding stored-file references plus general and per-file errors; each
 * list starts empty rather than null.
 */
package ai.brivetix.dto;

import java.util.ArrayList;
import java.util.List;

public final class FileUploadResult {
    public List<FileReference> fileRefs = new ArrayList<>();
    public List<String> errors = new ArrayList<>();
    public List<FileUploadError> fileErrors = new ArrayList<>();
}
