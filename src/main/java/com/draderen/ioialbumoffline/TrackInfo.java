/*
 * Holds three immutable metadata strings, artist, album and genre, which the constructor sets
 * once.
 */
package com.draderen.ioialbumoffline;

/**
 * Metadata read from a downloaded track.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
