/*
 * Two plain constants, APP and DEVICE, with no fields or behaviour.
 */
package com.renvalor.fastthread.entity;

/**
 * Whether a finding concerns the application or the device it runs on.
 */
public enum ProblemScope {
	APP,
	DEVICE
}
