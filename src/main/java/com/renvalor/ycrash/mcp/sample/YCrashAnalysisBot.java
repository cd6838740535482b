/*
 * Declares a LangChain4j AI service contract. The system message steers the model to call the
 * yCrash analyze tools with a file path and to report only what the tools return. chat sends one
 * user message and returns the reply text.
 */
package com.renvalor.ycrash.mcp.sample;

import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.UserMessage;

public interface YCrashAnalysisBot {

    /**
     * The "\\\\" in source puts two backslash characters into the prompt text.
     */
    @SystemMessage({
            "You help analyze JVM thread dumps, GC logs, and heap dumps using yCrash tools.",
            "Provide exactly one of filePath, textContent, or location for analysis tools.",
            "If the user mentions an absolute file path (for example /Users/... or C:\\\\...), "
                    + "call the correct analyze* tool and pass that path as filePath (and leave textContent/location empty).",
            "If the user says 'located at <path>' or similar wording, you must still pass filePath=<path>.",
            "Summarize webReport and graphURL from responses. Do not invent analysis results."
    })
    String chat(@UserMessage String message);
}
