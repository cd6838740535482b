package com.renvalor.diamondgc.analyzer;

public class Java9G1GCStatsComputer {
}
