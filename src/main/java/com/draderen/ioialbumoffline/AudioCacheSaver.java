/*
 * Saves a registered cache map to its app file while running in the foreground, and reports the
 * outcome in a local broadcast. onCreate calls startForeground before any intent is handled, using
 * the notification that foregroundNotification builds; AudioCacheUpdater uses the same
 * notification. onHandleIntent then looks the map up through AudioCacheService.getCacheMap, writes
 * it with AudioCacheMap.write, and broadcasts an action ending in SAVED or ERROR.
 */
package com.draderen.ioialbumoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered for FILENAME to the app file of that name, and answers SAVED or
 * ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a cache service that is started with startForegroundService.
     */
    static Notification foregroundNotification(Context context) {
        // Uses the notification channel id audio_cache for both cache services that call this
        // method.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance; a service started with startForegroundService has to
        // call startForeground soon after it starts.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.ioialbumoffline.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        try {
            // A missing map is turned into an IOException so that it takes the same ERROR path as
            // a failed write.
            if (cacheMap == null) {
                throw new IOException("No cache map for " + filename);
            }
            cacheMap.write(getFileStreamPath(filename));
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.ioialbumoffline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.ioialbumoffline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
