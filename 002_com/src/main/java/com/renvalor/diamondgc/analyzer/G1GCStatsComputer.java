package com.renvalor.diamondgc.analyzer;

public class G1GCStatsComputer {
}
