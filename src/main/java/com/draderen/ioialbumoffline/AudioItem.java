/*
 * Immutable value with one track's title, URL path, description and type, built both from playlist
 * JSON and from an album's string arrays.
 */
package com.draderen.ioialbumoffline;

/**
 * One track of a playlist. The path is the track's URL, which is also its key in the audio cache.
 */
final class AudioItem {
    final String title;
    final String path;
    final String description;
    final String type;

    AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
