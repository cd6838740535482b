package com.renvalor.diamondgc.entity;

/**
 * One constant per timestamp layout of a supported GC log format.
 */
public enum TimestampType {
    CLASSIC,     // The classic JVM style
    ANDROID,    // The Android JVM style
    IBM,          // IBM JVM style
    IBM_OLD,           // IBM Old Style
    HP,       // HP Old Style
	COMPACT,	// The Compact style
	UNIFIED,	// Unified GC log
	NODE_JS,		// NodeJS
	DOTNET		// .NET event trace, ISO-8601 with offset
}
