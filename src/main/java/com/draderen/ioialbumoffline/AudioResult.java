/*
 * Immutable flag for DataListener.onResult: true once playback starts, false after a failure.
 */
package com.draderen.ioialbumoffline;

/**
 * The outcome of a play request.
 */
final class AudioResult {
    final boolean playing;

    AudioResult(boolean playing) {
        this.playing = playing;
    }
}
