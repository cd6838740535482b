package com.renvalor.diamondgc.util;

public class GCEasyS3FormBuilder {
}
