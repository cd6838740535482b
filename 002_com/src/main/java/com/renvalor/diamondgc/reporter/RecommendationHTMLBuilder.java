package com.renvalor.diamondgc.reporter;

public class RecommendationHTMLBuilder {
}
