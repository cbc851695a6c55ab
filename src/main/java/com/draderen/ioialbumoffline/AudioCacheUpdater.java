/*
 * Marks one URL as downloaded in a cache file and saves that file, running in the foreground as
 * AudioCacheSaver does. It prefers the map AudioCacheService holds for that file name, so the
 * change also shows in that live map. Without a registered map it reads the file, or starts empty
 * when the file does not exist. Intents with any other action are dropped with no broadcast.
 */
package com.draderen.ioialbumoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file's) and saves that file. It answers SAVED, or ERROR, with the
 * extras it was sent (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.example.ioialbumoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.example.ioialbumoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.ioialbumoffline.extra.KEY");
        String path = intent.getStringExtra("com.example.ioialbumoffline.extra.PATH");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            // A map built here is not registered, so it serves only this one write.
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(null);
                if (file.exists()) {
                    cacheMap.read(file);
                }
            }
            // Only the last path segment is stored, because getCachedPath joins the name with the
            // cache folder again.
            cacheMap.setFilename(key, new File(path).getName());
            cacheMap.setCacheFlag(key, true);
            // setStatus also notifies the map's statusListener when the registered map has one.
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            cacheMap.write(file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.ioialbumoffline.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All incoming extras are copied, which lets receivers match the reply to their request by
        // KEY.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
