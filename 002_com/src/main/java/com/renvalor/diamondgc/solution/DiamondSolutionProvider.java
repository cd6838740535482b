package com.renvalor.diamondgc.solution;

public abstract class DiamondSolutionProvider {
}
