/*
 * Reads one cache file into a fresh AudioCacheMap on the IntentService worker thread, one intent
 * at a time, and passes that map to AudioCacheService.registerCacheMap. It reports the outcome in
 * a local broadcast whose action ends in the result word. The FILENAME extra goes back in the
 * reply, and the MERGE_AND_DELETE flag is echoed unchanged, or false when it was absent.
 */
package com.draderen.ioialbumoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new cache map, registers it under that name, and answers
 * LOADED, FILE_NOT_FOUND or ERROR with the FILENAME and MERGE_AND_DELETE it was sent.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.ioialbumoffline.extra.FILENAME");
        // Stays LOADED unless a catch below replaces it, so the map is registered only when read
        // returns without throwing.
        String result = "LOADED";
        try {
            AudioCacheMap cacheMap = new AudioCacheMap(null);
            cacheMap.read(getFileStreamPath(filename));
            AudioCacheService.registerCacheMap(filename, cacheMap);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.ioialbumoffline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.ioialbumoffline.extra.FILENAME", filename);
        broadcast.putExtra("com.example.ioialbumoffline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.ioialbumoffline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
