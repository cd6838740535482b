/*
 * Keeps string responses in a concurrent map keyed by string, each stamped with its insertion
 * time, and treats an entry as gone once it is older than the TTL. Reads drop an expired entry at
 * once, while one background thread sweeps all expired entries every minute. Writes at capacity
 * first remove the entry with the earliest timestamp. Hit, miss and eviction counters feed
 * getStats, and shutdown must be called to stop the sweeper thread.
 */
package ai.brivetix.cache;

import com.renvalor.util.ExceptionUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResponseCache {
    
    private static final Logger logger = LogManager.getLogger(ResponseCache.class);
    
    private static final int DEFAULT_MAX_SIZE = 1000;
    /**
     * Five minutes: 5 × 60 × 1000 = 300000 ms.
     */
    private static final long DEFAULT_TTL_MS = 5 * 60 * 1000; 
    /**
     * The sweeper's first run and its period both use this one-minute interval.
     */
    private static final long CLEANUP_INTERVAL_MS = 60 * 1000; 
    
    private final Map<String, CacheEntry> cache;
    private final int maxSize;
    private final long ttlMs;
    private final ScheduledExecutorService cleanupExecutor;
    
    /**
     * These counters accumulate for the cache's whole life, and clear does not reset them.
     */
    private long hits = 0;
    private long misses = 0;
    private long evictions = 0;
    
    public ResponseCache() {
        this(DEFAULT_MAX_SIZE, DEFAULT_TTL_MS);
    }
    
    /**
     * The sweeper starts during construction, so every instance owns a live thread until shutdown
     * is called. Because isExpired uses a strict greater-than, a ttlMs of 0 expires an entry once
     * one millisecond has passed.
     */
    public ResponseCache(int maxSize, long ttlMs) {
        this.maxSize = maxSize;
        this.ttlMs = ttlMs;
        this.cache = new ConcurrentHashMap<>();
        this.cleanupExecutor = Executors.newSingleThreadScheduledExecutor();
        
        startCleanupTask();
        logger.info("ResponseCache initialized with maxSize=" + maxSize + ", ttlMs=" + ttlMs);
    }
    
    /**
     * Returns null for an absent key, an expired key and a stored null value alike, so callers
     * cannot tell these apart. An expired entry found here counts as one miss and one eviction.
     */
    public String get(String key) {
        CacheEntry entry = cache.get(key);
        if (entry != null) {
            if (isExpired(entry)) {
                cache.remove(key);
                evictions++;
                misses++;
                logger.info("Cache miss (expired): " + key);
                return null;
            }
            
            hits++;
            logger.info("Cache hit: " + key);
            return entry.value;
        }
        
        misses++;
        logger.info("Cache miss (not found): " + key);
        return null;
    }
    
    /**
     * Eviction happens only when the map already holds maxSize entries, and it removes at most one
     * entry per put. The victim has the earliest insertion time, not the least recent read,
     * because get never refreshes a timestamp.
     */
    public void put(String key, String value) {
        if (cache.size() >= maxSize) {
            String oldestKey = findOldestKey();
            if (oldestKey != null) {
                cache.remove(oldestKey);
                evictions++;
                logger.info("Cache eviction: " + oldestKey);
            }
        }
        
        // Putting an existing key replaces its entry and resets its age to now.
        CacheEntry entry = new CacheEntry(value, System.currentTimeMillis());
        cache.put(key, entry);
        
        logger.info("Cache put: " + key + " (size: " + cache.size() + ")");
    }
    
    public void remove(String key) {
        CacheEntry removed = cache.remove(key);
        if (removed != null) {
            logger.info("Cache remove: " + key);
        }
    }
    
    public void clear() {
        int size = cache.size();
        cache.clear();
        logger.info("Cache cleared: " + size + " entries removed");
    }
    
    /**
     * The snapshot is built from separate reads, and the hit rate is 0.0 before any lookup.
     */
    public CacheStats getStats() {
        return new CacheStats(
            cache.size(),
            maxSize,
            hits,
            misses,
            evictions,
            calculateHitRate()
        );
    }
    
    /**
     * Example: with a TTL of 300000, an entry stored at t=1000 is still live at t=301000, where
     * the difference equals the TTL, and is expired at t=301001.
     */
    private boolean isExpired(CacheEntry entry) {
        return (System.currentTimeMillis() - entry.timestamp) > ttlMs;
    }
    
    /**
     * Scans every entry, so each put at capacity costs time linear in the size. On a tie the first
     * key seen in iteration order is kept, and the result is null only for an empty map.
     */
    private String findOldestKey() {
        String oldestKey = null;
        long oldestTime = Long.MAX_VALUE;
        
        for (Map.Entry<String, CacheEntry> entry : cache.entrySet()) {
            if (entry.getValue().timestamp < oldestTime) {
                oldestTime = entry.getValue().timestamp;
                oldestKey = entry.getKey();
            }
        }
        
        return oldestKey;
    }
    
    /**
     * The catch keeps the schedule alive, because scheduleAtFixedRate cancels all later runs once
     * a task throws.
     */
    private void startCleanupTask() {
        cleanupExecutor.scheduleAtFixedRate(() -> {
            try {
                cleanupExpiredEntries();
            } catch (Exception e) {
                logger.error("Error during cache cleanup - " + ExceptionUtil.getDetails(e));
            }
        }, CLEANUP_INTERVAL_MS, CLEANUP_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }
    
    private void cleanupExpiredEntries() {
        int removed = 0;
        // Removing entries during this loop is allowed, since ConcurrentHashMap iterators are
        // weakly consistent and never throw ConcurrentModificationException.
        for (Map.Entry<String, CacheEntry> entry : cache.entrySet()) {
            if (isExpired(entry.getValue())) {
                cache.remove(entry.getKey());
                removed++;
            }
        }
        
        if (removed > 0) {
            evictions += removed;
            logger.info("Cache cleanup: " + removed + " expired entries removed");
        }
    }
    
    /**
     * Waits up to five seconds for a running sweep before forcing an interrupt, and restores the
     * interrupt flag if that wait is itself interrupted. The map is left intact, so get and put
     * still work afterward, but nothing expires in the background.
     */
    public void shutdown() {
        try {
            cleanupExecutor.shutdown();
            if (!cleanupExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                cleanupExecutor.shutdownNow();
            }
            logger.info("ResponseCache shutdown completed");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.error("WARNING: Cache shutdown interrupted - " + ExceptionUtil.getDetails(e));
        }
    }
    
    /**
     * Example: 3 hits and 1 miss give 3 / 4 = 0.75.
     */
    private double calculateHitRate() {
        long total = hits + misses;
        return total > 0 ? (double) hits / total : 0.0;
    }
    
    /**
     * Holds a value with the time put stored it, and reads never refresh that time.
     */
    private static class CacheEntry {
        final String value;
        final long timestamp;
        
        CacheEntry(String value, long timestamp) {
            this.value = value;
            this.timestamp = timestamp;
        }
    }
    
    public static class CacheStats {
        public final int currentSize;
        public final int maxSize;
        public final long hits;
        public final long misses;
        public final long evictions;
        public final double hitRate;
        
        public CacheStats(int currentSize, int maxSize, long hits, long misses, long evictions, double hitRate) {
            this.currentSize = currentSize;
            this.maxSize = maxSize;
            this.hits = hits;
            this.misses = misses;
            this.evictions = evictions;
            this.hitRate = hitRate;
        }
        
        @Override
        public String toString() {
            // hitRate is a fraction, so it is multiplied by 100 for display, and 0.75 prints as
            // 75.00%.
            return String.format("CacheStats{size=%d/%d, hits=%d, misses=%d, evictions=%d, hitRate=%.2f%%}",
                currentSize, maxSize, hits, misses, evictions, hitRate * 100);
        }
    }
}
