/*
 * Lazily creates one log parser per shell instance, chosen and initialized from the log lines
 * given on the first call. Later calls return that same parser, whatever lines they pass.
 */
package io.cyrizo.errorrule;

import io.cyrizo.entity.CyriZo;
import io.cyrizo.parser.ILogParser;
import io.cyrizo.parser.LogParserFactory;

import java.util.List;

public class LogParserShell {
    private ILogParser logParser;
    private boolean isLogParserInitialized;

    public ILogParser getCachedLogParser(List<String> logLines) {
        // The flag is set only after init returns, so a failed init is attempted again on the next
        // call.
        if (!isLogParserInitialized) {
            initLogParser(logLines);
        }
        return logParser;
    }

    private void initLogParser(List<String> logLines) {
        this.logParser = LogParserFactory.find(logLines);
        this.logParser.init(logLines, new CyriZo());
        this.isLogParserInitialized = true;
    }
}
