/*
 * Plain constants only, with UNABLE_DETERMINE alongside the five named states.
 */
package com.renvalor.fastthread.entity;

/**
 * States WebLogic writes into its execute thread names, e.g. "[ACTIVE] ExecuteThread: '1'...".
 */
public enum WeblogicThreadState {
	ACTIVE,
	STUCK,
	STANDBY,
	HOGGER,
	IDLE,
	UNABLE_DETERMINE
}
