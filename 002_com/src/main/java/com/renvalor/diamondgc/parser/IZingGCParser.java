package com.renvalor.diamondgc.parser;

public interface IZingGCParser {
}
