package com.renvalor.diamondgc.analyzer;

public class GCDurationAnalyzer {
}
