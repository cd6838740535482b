package com.renvalor.nm.entity;

/**
 * Declares no state, so an instance carries nothing beyond its identity.
 */
public class NativeMemoryAnalysisResult {
}
