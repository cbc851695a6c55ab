/*
 * Callback pair that AudioService calls for one play request: onError, if there is an error, and
 * then onResult.
 */
package com.draderen.ioialbumoffline;

/**
 * Hears back from AudioService for one play request. Codes -1 (the track cannot be opened) and -3
 * (the player failed) come before the failed result.
 */
interface DataListener {
    void onResult(AudioResult result);

    void onError(String message, int code);
}
