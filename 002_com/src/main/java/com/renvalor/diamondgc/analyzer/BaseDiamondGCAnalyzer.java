package com.renvalor.diamondgc.analyzer;

public abstract class BaseDiamondGCAnalyzer {
}
