/*
 * Mutable record whose fields are volatile, so a value set on one thread is seen by readers on
 * others. A new record is READY, with progress 0, not cached, and an empty filename.
 */
package com.draderen.ioialbumoffline;

/**
 * The cache's record of one URL: its download status and progress, whether its file has been
 * downloaded, and the file's name in the cache folder.
 */
final class CacheItem {
    enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    volatile Status status = Status.READY;
    volatile int progress;
    volatile boolean cached;
    volatile String filename = "";

    static CacheItem empty() {
        return new CacheItem();
    }
}
