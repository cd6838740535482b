/*
 * Lists the known GC log parsers and pairs each with the timestamp format its logs use. It also
 * finds a parser type from a class name by matching names as substrings.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.util.StringUtil;

public enum GCParserType {
    AndroidGCLogParser(TimestampType.ANDROID),
    CompactFormatParser(TimestampType.COMPACT),
    G1GCParser(TimestampType.CLASSIC),
    GCLineParser(TimestampType.CLASSIC),
    HPGCParser(TimestampType.HP),
    IBMGCParser(TimestampType.IBM),
    IBMOldGCParser(TimestampType.IBM_OLD),
    Java9MultiLineCMSGCParser(TimestampType.UNIFIED),
    Java9MultiLineGCParser(TimestampType.UNIFIED),
    Java9SingleLineGCParser(TimestampType.UNIFIED),
    ShenandoahParser(TimestampType.UNIFIED),
    UniqueCMSParser(TimestampType.CLASSIC),
    ZGCParser(TimestampType.UNIFIED),
    ZingGCParser(TimestampType.CLASSIC),
    ZingGCUnifiedParser(TimestampType.UNIFIED),
    JStatParser(TimestampType.CLASSIC),
    NodeJSGCParser(TimestampType.NODE_JS),
    DotNetGCParser(TimestampType.DOTNET)
            ;

    /**
     * Enum constants are single shared instances, so setTimestampType changes this value for every
     * user in the JVM.
     */
    private TimestampType timestampType;

    GCParserType(TimestampType timestampType) {
        this.timestampType = timestampType;
    }

    public TimestampType getTimestampType() {
        return timestampType;
    }

    public void setTimestampType(TimestampType timestampType) {
        this.timestampType = timestampType;
    }


    /**
     * Returns the first constant, in declaration order, whose name appears anywhere in className,
     * so a fully qualified class name also matches. An invalid name, no match or any exception
     * gives null.
     */
    public static GCParserType getParserType( String className) {
        try {
            if (!StringUtil.isValid(className)) {
                return null;
            }
            for (GCParserType gcParserType : GCParserType.values()) {
                if (className.contains(gcParserType.name())) {
                    return gcParserType;
                }
            }
            return null;
        }
        catch (Exception e) {
            return (null);
        }
    }

}
