package com.renvalor.diamondgc.solution;

public class FrequentFullGCSolutionProvider {
}
