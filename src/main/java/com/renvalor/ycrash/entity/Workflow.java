/*
 * Two kinds of work whose stored data are kept apart.
 */
package com.renvalor.ycrash.entity;

/**
 * RCA incidents are stored under the ycrash root, M3 (monitoring) data under the ycrash-m3 root.
 */
public enum Workflow {
	RCA, M3;
}
