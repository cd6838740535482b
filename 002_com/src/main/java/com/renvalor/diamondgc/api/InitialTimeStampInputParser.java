package com.renvalor.diamondgc.api;

public class InitialTimeStampInputParser {
}
