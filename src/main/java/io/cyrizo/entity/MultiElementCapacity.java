package io.cyrizo.entity;

/**
 * Per-thread capacity hint used when building the elements of a {@link MultiElementLogLine}.  
 */
public final class MultiElementCapacity {

    private MultiElementCapacity() {
    } 
    
    /**
     * The value is per thread, and 0 means no hint. Reused pool threads keep the last value, so
     * clear it after use.
     */
    private static final ThreadLocal<Integer> ELEMENT_CAP_HINT = ThreadLocal.withInitial( () -> 0 );
    
    /**
     * Sets element capacity hint for the current thread
     * 
     * @param cap
     */
    public static void setElementCapacityHint(final int cap) {
        ELEMENT_CAP_HINT.set( cap );
    }
    
    public static int getElementCapacityHint() {
        return ELEMENT_CAP_HINT.get();
    }
    
    public static void clear() {
        ELEMENT_CAP_HINT.set( 0 );
    }
}
