package io.cyrizo.parser;

import io.cyrizo.entity.CyriZo;

import java.time.LocalDateTime;
import java.util.List;

/**
 * init supplies the raw lines and CyriZo that parse and the single-line queries use.
 */
public interface ILogParser {
    void parse ();
    void init (List<String> rawLog, CyriZo cyriZo);
    LocalDateTime getTimeStamp(String rawLogLine);
    boolean isNewLogStatement(String rawLogLine, String prevLogLine);
    ILogParser copy();
}
