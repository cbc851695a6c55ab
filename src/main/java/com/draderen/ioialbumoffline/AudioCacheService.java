/*
 * Keeps the current audio cache map, a keyed record of audio downloads and their cached files, and
 * coordinates the helper services that download, load, save and update it. Requests arrive as
 * onStartCommand actions or as direct calls through the binder, such as download, deleteCache and
 * setCurrentCache. Helper results come back as local broadcasts to four inner receivers, which
 * onCreate registers and onDestroy unregisters. Those receivers update the map and rebroadcast
 * AudioCache events to the app. A static registry holds maps by cache filename, timestamps decide
 * whether a save is due, and a count of active downloads keeps the service in the foreground until
 * it drops to zero.
 */
package com.draderen.ioialbumoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener {
    /**
     * Static, so entries outlive a service instance. Keyed by cache filename and created lazily by
     * the first registerCacheMap call, so it is null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file whose map is currentMap; "" means no file is selected yet. Download
     * and cancel requests carry it, and FileDownloaderReceiver compares it against each
     * broadcast's filename.
     */
    private String currentFilename;
    /**
     * Name of the load in progress. loadCache refuses a second load of the same name until a
     * LOADED, CANCELLED, ERROR or FILE_NOT_FOUND result clears it. It is null from the constructor
     * until onCreate registers the loader receiver.
     */
    private String loadingFilename;
    /**
     * Name of the save in progress. startSave skips a repeat save of this name, and
     * AudioCacheSaverReceiver ignores results for any other name.
     */
    private String pendingSaveFilename;
    /**
     * A load to run once the pending save reports back. Each saver result clears it after passing
     * it to loadCache, and loadCache clears it when it starts that same name.
     */
    private String queuedFilename = "";
    /**
     * hasChanged compares these two. lastChangeTime moves on every status change and every
     * completed load. lastSaveTime takes the start time of the last successful save.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /** When the save in progress started; SAVED makes it lastSaveTime. */
    private long pendingSaveTime;
    /**
     * Set in onCreate. Every broadcast this service sends or receives goes through it, including
     * those sent from statusListener.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onCreate
     * registers only null ones, and onDestroy unregisters them and nulls them again.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Keys whose downloads are in flight. Created lazily and reset to null when the last key is
     * removed, so null means none are pending.
     */
    private Set<String> pendingDownloads;
    /**
     * One count per download that download() starts. Completion events decrement it, it is
     * clamped at 0, and reaching 0 saves and drops the foreground notification.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update only changes the text and the bar.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * When non-null, it receives every status change after statusListener has broadcast it.
     */
    private CacheListener.StatusListener listener;
    /**
     * Stores the flag "notfound_" plus the filename in the private "AudioCacheService"
     * preferences, written asynchronously by apply. loadFromCache reads this flag and never starts
     * a merge load for a flagged name. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String cacheFilename) {
        if (cacheFilename != null && cacheFilename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheFilename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A null map removes the entry instead of storing it. Null or empty filenames are ignored
     * entirely.
     */
    public static void registerCacheMap(String cacheFilename, AudioCacheMap audioCacheMap) {
        if (cacheFilename != null && cacheFilename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (audioCacheMap != null) {
                    cacheMaps.put(cacheFilename, audioCacheMap);
                } else {
                    cacheMaps.remove(cacheFilename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name or while the registry has not yet been created.
     */
    public static AudioCacheMap getCacheMap(String cacheFilename) {
        if (cacheFilename != null && cacheFilename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(cacheFilename);
        }
        return null;
    }

    /**
     * Saves currentMap under currentFilename only when something changed after the last save
     * started. saveCache does nothing while currentFilename is empty.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            saveCache(currentFilename);
        }
    }
    /**
     * The map that every lookup, status change and new download goes through. The constructor
     * creates it, and selectCache or a merge load can replace it. It is null after onDestroy, and
     * each accessor below tolerates that.
     */
    AudioCacheMap currentMap;
    /**
     * Delete listener attached to each map that becomes current. It turns the map's delete results
     * into DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener mapListener;
    /**
     * These three forward to currentMap and do nothing once it is null.
     */
    public void setProgress(String fileKey, int progress) {
        if (currentMap != null) currentMap.setProgress(fileKey, progress);
    }
    public void setStatus(String fileKey, CacheItem.Status status) {
        if (currentMap != null) currentMap.setStatus(fileKey, status);
    }
    public void setCacheFlag(String fileKey, boolean canBeCached) {
        if (currentMap != null) currentMap.setCacheFlag(fileKey, canBeCached);
    }

    /**
     * Attached to each map that becomes current. Each call bumps lastChangeTime, so the next
     * saveIfChanged writes the map.
     */
    private CacheListener.StatusListener statusListener;

    /**
     * Handles results from AudioCacheUpdater, which is started for downloads that belong to a
     * cache file other than the current one. Only keys in pendingDownloads reduce activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.ioialbumoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.ioialbumoffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.example.ioialbumoffline.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.example.ioialbumoffline.extra.AUTOPLAY", false);
                    // The auto-play PendingIntent fires before any bookkeeping. A cancelled
                    // PendingIntent is silently skipped.
                    if (autoPlay) {
                        PendingIntent audioAutoPlay = intent.getParcelableExtra("com.example.ioialbumoffline.extra.AUTOPLAY_INTENT");
                        if (audioAutoPlay != null) {
                            try {
                                audioAutoPlay.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // A key that is not pending was never counted here. Decrementing for it would
                    // lower the count on behalf of another download.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                // Resetting to null keeps the rule that null means nothing is
                                // pending.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        // The count is clamped so extra completion events cannot push it below
                        // zero. For example, with one download active this event takes it from 1
                        // to 0, saves if needed and removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.example.ioialbumoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.ioialbumoffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.ioialbumoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.ioialbumoffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. An event counts as this cache's when its
     * AUDIO_CACHE_FILENAME equals currentFilename, or when currentMap already reports the key as
     * downloaded. Events outside both are dropped, except for the DOWNLOADED hand-off to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.example.ioialbumoffline.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra never matches, so such events depend only on
            // currentMap.isDownloaded.
            boolean isCurrentFile = filename != null && filename.equals(currentFilename);
            if ("com.example.ioialbumoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.ioialbumoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentMap.isDownloaded(fromUri))) {
                    String toPath = intent.getStringExtra("com.example.ioialbumoffline.extra.TO_PATH");
                    currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Marking the key pending lets later completion events for it take the path
                    // that updates the count.
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.example.ioialbumoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.ioialbumoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The cache flag is set before the status changes to DOWNLOADED.
                    if (isCurrentFile || currentMap.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.ioialbumoffline.extra.TO_PATH");
                        currentMap.setCacheFlag(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.example.ioialbumoffline.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent audioAutoPlay = intent.getParcelableExtra("com.example.ioialbumoffline.extra.AUTOPLAY_INTENT");
                            if (audioAutoPlay != null) {
                                try {
                                    audioAutoPlay.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Computed before the key is removed from pendingDownloads. Afterwards
                        // isPendingDownload would return false and the count would never drop.
                        boolean showCompletion = isCurrentFile || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Sent even for events that are not counted, so listeners hear every
                        // completion this cache accepts.
                        broadcastDownloaded(fromUri, toPath);
                        if (showCompletion) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is passed to AudioCacheUpdater as
                    // SET_DOWNLOADED. This also runs when the block above handled the event
                    // because the current map held the key.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("com.example.ioialbumoffline.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updater = new Intent("com.example.ioialbumoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // The downloader's extras are copied first, so the explicit filename,
                            // key and path put afterwards override any values of the same name.
                            if (intent != null) updater.putExtras(intent.getExtras());
                            updater.putExtra("com.example.ioialbumoffline.extra.AUDIO_CACHE_FILENAME", filename);
                            updater.putExtra("com.example.ioialbumoffline.extra.KEY", fromUri);
                            updater.putExtra("com.example.ioialbumoffline.extra.PATH", toPath);
                            // Started with startForegroundService, as Android 8 and later restrict
                            // starting services from the background.
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            } else if ("com.example.ioialbumoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.ioialbumoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentMap.isDownloaded(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.example.ioialbumoffline.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.example.ioialbumoffline.extra.TOTAL_BYTES", 0L);
                    String name = intent.getStringExtra("com.example.ioialbumoffline.extra.TO_PATH");
                    if (name == null) name = "";
                    else {
                        int sep_pos = name.lastIndexOf('/');
                        if (sep_pos < 0) sep_pos = name.lastIndexOf('\\');
                        if (sep_pos >= 0) name = name.substring(sep_pos + 1);
                    }
                    Notification notify = getNotificationBuilder().setContentText(name).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // Uses the same id as the foreground notification that download() starts, so
                    // each update replaces it in place.
                    notificationManager.notify(R.id.audio_download_notification, notify);
                }
            } else if ("com.example.ioialbumoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.ioialbumoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentMap.isDownloaded(fromUri))) {
                    currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    boolean showCompletion = isCurrentFile || isPendingDownload(fromUri);
                    if (showCompletion) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.ioialbumoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.ioialbumoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentMap.isDownloaded(fromUri))) {
                    currentMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.example.ioialbumoffline.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorFor(errorMessage);
                    } else
                        broadcastError();
                    boolean showCompletion = isCurrentFile || isPendingDownload(fromUri);
                    if (showCompletion) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for pendingSaveFilename, so results from an earlier save that was
     * superseded are ignored. Every accepted result frees the save slot and starts any queued
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.ioialbumoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.ioialbumoffline.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    // The save's start time is used, not the current time. A change made while the
                    // save ran is newer than this, so hasChanged stays true and the map is saved
                    // again later.
                    lastSaveTime = pendingSaveTime;
                    broadcastSaved(filename);
                    // Clearing the name lets startSave accept the same file again.
                    pendingSaveFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.example.ioialbumoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.ioialbumoffline.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    broadcastCancelled(filename);
                    pendingSaveFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.example.ioialbumoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.ioialbumoffline.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    broadcastError();
                    pendingSaveFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. A plain load from loadCache replaces or refreshes the current
     * map. A load from loadFromCache, flagged MERGE_AND_DELETE, folds another cache file into the
     * current map and then removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.ioialbumoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.ioialbumoffline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.ioialbumoffline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // A merge load of the current file into itself is ignored.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap oldAudioCacheMap = getCacheMap(filename);
                            if (oldAudioCacheMap != null) {
                                oldAudioCacheMap.deleteListener = mapListener;
                                oldAudioCacheMap.statusListener = statusListener;
                                // The loaded map absorbs currentMap's entries and becomes current.
                                // It is registered under currentFilename, so later saves write the
                                // merged result to the current file.
                                if (oldAudioCacheMap != currentMap && currentMap != null) {
                                    oldAudioCacheMap.merge(currentMap);
                                }
                                currentMap = oldAudioCacheMap;
                                registerCacheMap(currentFilename, currentMap);
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete result is not used. The name is marked not found
                                    // whether or not the deletion succeeds.
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.Callback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                // After this, loadFromCache never asks for this name again.
                                markNotFound(AudioCacheService.this, filename);
                                // drop the merged cache file's map from the registry
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                // Bumping the change time makes hasChanged true, so the merged map
                                // gets saved.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A result for a file that is no longer current is ignored. selectCache
                        // merges the current map into the map registered under that name.
                        if (filename.equals(currentFilename)) {
                            selectCache(filename, true);
                            if (filename.equals(queuedFilename)) queuedFilename = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared only after selectCache runs. If the registry lacks the map,
                            // selectCache calls loadCache, which sees this name still loading and
                            // does not start a second load.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.example.ioialbumoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.ioialbumoffline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.example.ioialbumoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.ioialbumoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.ioialbumoffline.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.ioialbumoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.ioialbumoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.ioialbumoffline.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * loadingFilename and pendingSaveFilename stay null until onCreate registers their receivers.
     * The map created here has its statusListener attached only in onCreate.
     */
    public AudioCacheService() {
        currentFilename = "";
        loadingFilename = pendingSaveFilename = null;
        lastSaveTime = lastChangeTime = 0L;
        notificationManager = null;
        notificationBuilder = null;
        // A successful delete broadcasts DELETED with the key and path. A failed one broadcasts an
        // error whose message names the path.
        mapListener = new AudioCacheMap.DeleteListener() {
            @Override
            public void onDeleteResult(String fromUri, String toPath, boolean deleted) {
                if (deleted) {
                    broadcastDeleted(fromUri, toPath);
                } else {
                    broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
                }
            }
        };
        currentMap = new AudioCacheMap(mapListener);
        // Each status change bumps lastChangeTime, broadcasts the enum name and key as
        // STATUS_CHANGE, and then notifies the external listener.
        statusListener = new CacheListener.StatusListener() {
            @Override
            public void setStatus(String fileKey, CacheItem.Status status) {
                lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.example.ioialbumoffline.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.example.ioialbumoffline.extra.STATUS", status.name());
                intent.putExtra("com.example.ioialbumoffline.extra.FILE", fileKey);
                localBroadcastManager.sendBroadcast(intent);
                if (listener != null) {
                    listener.setStatus(fileKey, status);
                }
            }
        };
    }


    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel;
            notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The EMPTY sentinel is replaced so that status changes never go to the shared empty map.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(mapListener);
        }
        currentMap.statusListener = statusListener;
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.ioialbumoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.ioialbumoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.ioialbumoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.ioialbumoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.ioialbumoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.ioialbumoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.ioialbumoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.ioialbumoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // From here on, comparisons against the pending save name see "" rather than null.
                pendingSaveFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.ioialbumoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.ioialbumoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.ioialbumoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.ioialbumoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.ioialbumoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.ioialbumoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.ioialbumoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentMap != null) {
            // The map may stay in the static registry, so its listeners are detached to stop it
            // calling back into a destroyed service.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.example.ioialbumoffline.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.example.ioialbumoffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.ioialbumoffline.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache file.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.ioialbumoffline.extra.ONLY_IF_CHANGED", false);
                // With ONLY_IF_CHANGED, the save is skipped unless a change is newer than the last
                // save. Without it, the save always starts.
                if (!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.ioialbumoffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.ioialbumoffline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if (action.equals("com.example.ioialbumoffline.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.example.ioialbumoffline.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.ioialbumoffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.ioialbumoffline.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.example.ioialbumoffline.extra.AUTOPLAY", false);
            PendingIntent audioAutoPlay = intent.getParcelableExtra("com.example.ioialbumoffline.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoPlay, audioAutoPlay);
        } else if (action.equals("com.example.ioialbumoffline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.ioialbumoffline.extra.FROM_URI");
            deleteCache(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Always saves currentMap, under whatever filename is given.
     */
    private void saveCache(String filename) {
        startSave(filename, currentMap);
    }
    /**
     * A second save of the name already pending is skipped. A save of a different name replaces
     * pendingSaveFilename, so the earlier save's result will be ignored.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(pendingSaveFilename)) {
            Intent saver = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The map is placed in the static registry under this filename before the saver
            // service is started.
            registerCacheMap(filename, cacheMap);
            saver.putExtra("com.example.ioialbumoffline.extra.FILENAME", filename);
            pendingSaveFilename = filename;
            // This start time becomes lastSaveTime only when SAVED arrives.
            pendingSaveTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(AudioCacheService.this, saver);
        }
    }
    /**
     * If the registry has a map for the name, it is reused, given this service's listeners, and
     * optionally merged with the outgoing map. Otherwise a fresh empty map becomes current, is
     * registered, and a load is started to fill it. Either way currentFilename is set last.
     */
    private void selectCache(String filename, boolean merge) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            currentMap = new AudioCacheMap(mapListener);
            currentMap.statusListener = statusListener;
            registerCacheMap(filename, currentMap);
            loadCache(filename);
        } else {
            cacheMap.deleteListener = mapListener;
            cacheMap.statusListener = statusListener;
            if (merge && currentMap != null && cacheMap != currentMap) {
                cacheMap.merge(currentMap);
            }
            currentMap = cacheMap;
        }
        currentFilename = filename;
    }
    /**
     * Starts AudioCacheLoader unless this name is already loading. The loader runs as a plain
     * started service, not a foreground one.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loader.putExtra("com.example.ioialbumoffline.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loader);
            if (filename.equals(queuedFilename)) queuedFilename = "";
        }
    }
    /**
     * Example: a change at 1000 and a save started at 1200 give false. Another change at 1300
     * gives true.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Built once, on the "audio_cache" channel. setOnlyAlertOnce keeps progress updates from
     * alerting again, and setOngoing keeps the notification from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    private Set<String> getPendingDownloads() {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
        return pendingDownloads;
    }
    private void addPendingDownload(String key) {
        getPendingDownloads().add(key);
    }
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }
    /**
     * Downloads without overwrite or auto-play.
     */
    public boolean download(String fromUri) {
        return download(fromUri, false, false, null);
    }
    /**
     * A key that is already pending returns true without counting it again. For a download that
     * is started the count is incremented and the foreground notification started.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // The pending check comes before everything else, so a repeat request neither counts again
        // nor restarts the download.
        if (isPendingDownload(fromUri)) return true;
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            // A download starts when overwrite is asked for, the key is not cached, or its cached
            // file is gone from disk.
            if (overwrite || !currentMap.isInCache(fromUri) || !new File(currentMap.getCachedPath(fromUri)).exists()) {
                // Without a network, nothing is counted or shown and the call returns false.
                if (!NetworkChecker.isAvailable()) {
                    return false;
                }
                Notification notification = getNotificationBuilder().setContentText("").build();
                // The count rises before startForeground. Each counted download later lowers it
                // once, through a receiver's completion path.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                currentMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                File dir = new File(currentMap.getDirectory());
                dir.mkdirs();
                // The generated filename is recorded before getCachedPath is read, so the
                // downloader receives the new target path.
                String name = currentMap.createFilename(fromUri);
                currentMap.setFilename(fromUri, name);
                Intent downloader = new Intent(AudioCacheService.this, FileDownloader.class);
                downloader.putExtra("com.example.ioialbumoffline.extra.FROM_URI", fromUri);
                downloader.putExtra("com.example.ioialbumoffline.extra.TO_PATH", currentMap.getCachedPath(fromUri));
                downloader.putExtra("com.example.ioialbumoffline.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.example.ioialbumoffline.extra.AUTOPLAY", autoPlay);
                // Tagging the request with currentFilename lets FileDownloaderReceiver tell
                // whether a later event belongs to the cache that is current then.
                downloader.putExtra("com.example.ioialbumoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloader.putExtra("com.example.ioialbumoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null)
                    downloader.putExtra("com.example.ioialbumoffline.extra.AUTOPLAY_INTENT", autoPlayIntent);
                downloader.putExtra("com.example.ioialbumoffline.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloader.putStringArrayListExtra("com.example.ioialbumoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloader);
                // The key becomes pending only after the downloader has been started.
                addPendingDownload(fromUri);
            } else {
                // An already cached file is only marked READY and announced with ALREADY_IN_CACHE.
                // Nothing is counted, and the call still returns true.
                currentMap.setStatus(fromUri, CacheItem.Status.READY);
                Intent intent = new Intent();
                intent.setAction("com.example.ioialbumoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.example.ioialbumoffline.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.ioialbumoffline.extra.TO_PATH", currentMap.getCachedPath(fromUri));
                localBroadcastManager.sendBroadcast(intent);
            }
            return true;
        }
        // Returns false only when there is no map or the key is null or empty.
        return false;
    }
    /**
     * Sends CANCEL to FileDownloader only while the item is QUEUED or DOWNLOADING. Status and
     * count changes happen later in FileDownloaderReceiver.
     */
    public void cancelDownload(String fromUri) {
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = currentMap.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent downloader = new Intent("com.example.ioialbumoffline.FileDownloader.action.CANCEL", null, AudioCacheService.this.getApplicationContext(), FileDownloader.class);
                downloader.putExtra("com.example.ioialbumoffline.extra.FROM_URI", fromUri);
                downloader.putExtra("com.example.ioialbumoffline.extra.TIMESTAMP", System.currentTimeMillis());
                downloader.putExtra("com.example.ioialbumoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                AudioCacheService.this.startService(downloader);
            }
        }
    }
    /**
     * Returns false when there is no map or key, no network, or the key is not cached. Returns
     * true when the path is empty, when the file is already gone, or once an asynchronous delete
     * has started.
     */
    public boolean deleteCache(final String fromUri) {
        if (currentMap == null || fromUri == null || fromUri.length() <= 0 || !NetworkChecker.isAvailable()) {
            return false;
        }
        if (!currentMap.isInCache(fromUri)) return false; // we didn't cache the URI
        final String path = currentMap.getCachedPath(fromUri);
        // A cached key with an empty path returns true without changing any state.
        if (path == null || path.length() <= 0) {
            return true;
        }
        File file = new File(path);
        if (file.exists()) {
            // Runs when the deletion finishes. On success the item is no longer flagged as cached
            // and returns to READY; on failure an error naming the path is broadcast.
            FileDeleter deleter = new FileDeleter(new FileDeleter.Callback() {
                @Override
                public void onComplete(boolean success) {
                    if (success) {
                        currentMap.setCacheFlag(fromUri, false);
                        currentMap.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastDeleted(fromUri, path);
                    } else {
                        broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });
            deleter.execute(path);
        } else {
            currentMap.setCacheFlag(fromUri, false);
            currentMap.setStatus(fromUri, CacheItem.Status.READY);
        }
        return true;
    }

    /**
     * Falls back to CacheItem.empty() when no map is current.
     */
    public CacheItem getCacheItem(String fromUri) {
        if (currentMap != null) {
            return currentMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public boolean isDownloaded(String fromUri) {
        if (currentMap != null) {
            return currentMap.isDownloaded(fromUri);
        }
        return false;
    }

    public boolean isInCache(String fromUri) {
        if (currentMap != null) {
            return currentMap.isInCache(fromUri);
        }
        return false;
    }
    /**
     * Falls back to "" when no map is current.
     */
    public String getCachedPath(String fromUri) {
        if (currentMap != null) {
            return currentMap.getCachedPath(fromUri);
        }
        return "";
    }
    /**
     * Expects a non-null filename and ignores an empty one. Switching from a named file first
     * registers and saves the old map under the old name, then selects the new file without
     * merging. Switching from an unnamed map merges its entries into the selected file's map. For
     * example, downloads made while currentFilename is "" are folded into the map of "a" by
     * setCurrentCache("a").
     */
    public void setCurrentCache(String filename) {
        if (filename.length() > 0) {
            if (currentMap != null) {
                if (filename.equals(currentFilename)) return; // already the current cache
                if (currentFilename != null && currentFilename.length() > 0) {
                    registerCacheMap(currentFilename, currentMap);
                    saveCache(currentFilename);
                    selectCache(filename, false);
                    return;
                }
                selectCache(filename, true);
            } else {
                selectCache(filename, false);
            }
        }
    }

    /**
     * Starts a MERGE_AND_DELETE load unless the name is flagged not found or is the current file.
     * AudioCacheLoaderReceiver then merges that file into the current map.
     */
    public void loadFromCache(String filename) {
        if (filename.length() > 0) {
            boolean notfound = false;
            if (filename != null && filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notfound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notfound && !filename.equals(currentFilename)) {
                Intent loader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loader.putExtra("com.example.ioialbumoffline.extra.FILENAME", filename);
                loader.putExtra("com.example.ioialbumoffline.extra.MERGE_AND_DELETE", true);
                startService(loader);
            }
        }
    }
    /**
     * Each broadcast adds CATEGORY_DEFAULT, the category this service's own filters also require.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.ioialbumoffline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ioialbumoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.ioialbumoffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.ioialbumoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ioialbumoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.ioialbumoffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.ioialbumoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ioialbumoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.ioialbumoffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Generic error: FILE is empty and no message is attached.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.ioialbumoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ioialbumoffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Puts the given name in FILE, with no message.
     */
    private void broadcastErrorFor(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.ioialbumoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ioialbumoffline.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Carries both the key in FILE and a readable ERROR_MESSAGE.
     */
    final void broadcastErrorFor(String fileKey, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.ioialbumoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ioialbumoffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.ioialbumoffline.extra.FILE", fileKey);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.ioialbumoffline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ioialbumoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.ioialbumoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ioialbumoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.ioialbumoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ioialbumoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

}
