package com.renvalor.diamondgc.reporter;

public class ApplicationWaitingHTMLBuilder {
}
