package com.renvalor.diamondgc.parser;

public enum ZingGCLogType {
}
