package com.renvalor.diamondgc.util;

public interface IJSONDataFormatter {
}
