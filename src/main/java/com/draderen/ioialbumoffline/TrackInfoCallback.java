/*
 * Hands a TrackInfo to a listener through a single callback method.
 */
package com.draderen.ioialbumoffline;

interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
