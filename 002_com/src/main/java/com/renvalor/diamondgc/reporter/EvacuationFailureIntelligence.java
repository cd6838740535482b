package com.renvalor.diamondgc.reporter;

public class EvacuationFailureIntelligence {
}
