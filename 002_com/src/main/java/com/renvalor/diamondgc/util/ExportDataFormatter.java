package com.renvalor.diamondgc.util;

public class ExportDataFormatter {
}
