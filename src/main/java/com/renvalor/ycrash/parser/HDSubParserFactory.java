/*
 * Returns the Java parser when any line equals exactly "GC.class_histogram:" or "GC.heap_info:",
 * and also when the check throws (for example, on a null list); otherwise it returns the .NET
 * parser.
 */
package com.renvalor.ycrash.parser;

import java.util.List;

public class HDSubParserFactory {

    public static HDSubParser chooseHDSubParser(List<String> hdSubLines) {
        try {
            if (hdSubLines.contains("GC.class_histogram:") || hdSubLines.contains("GC.heap_info:")) {
                return new HDSubJavaParser();
            }
        } catch (Exception e) {
            return new HDSubJavaParser();
        }
        return new HDSubDotNetParser();
    }
}
