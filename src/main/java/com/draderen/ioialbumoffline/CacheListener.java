/*
 * Holds only StatusListener, which AudioCacheMap.setStatus calls after it stores each new status.
 */
package com.draderen.ioialbumoffline;

/**
 * Implemented by the owner of the audio cache.
 */
interface CacheListener {
    /**
     * Hears every status change of a cache item.
     */
    interface StatusListener {
        void setStatus(String fileKey, CacheItem.Status status);
    }
}
