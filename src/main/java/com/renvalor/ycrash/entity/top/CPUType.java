/*
 * The constants are declared in the order top prints these fields on its CPU line.
 */
package com.renvalor.ycrash.entity.top;

/**
 * CPU time categories of top's "%Cpu(s):" line, named as top prints them.
 */
public enum CPUType {
	us, sy, ni, id, wa, hi, si, st;
}
