package com.renvalor.diamondgc.parser;

public class CompactFormatParser {
}
