/*
 * Holds the limit as a float, so fractional milliseconds are kept. When unset it is 0.
 */
package com.renvalor.entity;

/**
 * A user's own GC pause-time limit in ms; 0 or less means the configured one applies.
 */
public class GCThreshold {
    private float pauseTimeLimit;

    public float getPauseTimeLimit() { return pauseTimeLimit; }
    public void setPauseTimeLimit(float pauseTimeLimit) { this.pauseTimeLimit = pauseTimeLimit; }
}
