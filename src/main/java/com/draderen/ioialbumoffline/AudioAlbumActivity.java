/*
 * Runs one album screen. onCreate registers for playlist and cache broadcasts, binds the cache and
 * player services, and asks the album's playlist service to load a saved playlist file. A
 * NOT_LOADED reply stores an empty playlist and requests an expansion from the album's resource
 * arrays; a LOADED or EXPANDED reply fills the cover, description and track list. Tapping a row
 * plays the cached file, or queues a download whose completion intent comes back here to play it.
 * A long press reads the cached file's tags on a worker thread while dialog 3 shows, then the
 * subclass helpers fill the details and show dialog 2.
 */
package com.draderen.ioialbumoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The album screen: the cover and the tracks of one album's playlist, with downloads for offline
 * listening, playing and track details. Each AudioNNNNNN names its playlist service, its
 * resources and its helper classes.
 */
abstract class AudioAlbumActivity extends Activity {
    /**
     * Extra key holding a track path. It is put on the download's completion intent and matched
     * against track paths in onNewIntent.
     */
    static final String EXTRA_PLAY = "com.example.ioialbumoffline.extra.PLAY";
    private static final String PLAYLIST_EXTRA = "com.example.ioialbumoffline.PlaylistManager.extra.";
    private static final String CACHE_BROADCAST = "com.example.ioialbumoffline.AudioCache.broadcast.";

    /**
     * Written by the subclass DataListener for codes -1 and -3 and shown by handleAudioResult when
     * a result is not playing. It keeps its last value across plays.
     */
    String errorMessage;
    /**
     * The details fields are written by the helper callbacks and read only by applyDetails, which
     * leaves null and empty ones out of the dialog.
     */
    String detailsTitle;
    String detailsArtist;
    String detailsAlbum;
    String detailsGenre;
    String detailsComment;
    String detailsPath;
    boolean detailsRequested;
    /**
     * Message of dialog 2, rebuilt by applyDetails. It starts empty, so onCreateDialog never gets
     * null.
     */
    private String detailsText = "";
    /**
     * Holds the thread started by showDetails; the helpers set it back to null through
     * onTrackInfoFinished.
     */
    private Thread trackInfoReader;

    private final String albumId;
    /**
     * Exactly four ids in the order files, titles, descriptions, track types; the expand request
     * reads them by index 0 to 3.
     */
    private final int[] trackArrays;
    private final int titleResId;
    private final int descriptionResId;
    /**
     * Both service references stay null until their bindings connect and become null again after a
     * disconnect, so every use checks them first.
     */
    private AudioCacheService cache;
    private AudioService player;
    /**
     * Created with the activity and empty until a playlist broadcast gives it tracks.
     */
    private final TrackAdapter adapter = new TrackAdapter();

    /**
     * @param trackArrays the ids of the album's files (track URLs), titles, descriptions and track
     *     types arrays
     */
    AudioAlbumActivity(String albumId, int[] trackArrays, int titleResId, int descriptionResId) {
        this.albumId = albumId;
        this.trackArrays = trackArrays;
        this.titleResId = titleResId;
        this.descriptionResId = descriptionResId;
    }

    abstract String actionPrefix();

    abstract Class<?> playlistService();

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /** Whether the playlist service is loading or expanding. */
    abstract boolean isLoading();

    abstract DataListener dataListener(AudioItem item);

    abstract TrackInfoCallback trackInfoCallback(AudioItem item);

    /** Shows the details of a track that has not been downloaded. */
    abstract Runnable detailsRunnable(AudioItem item);

    /** Reports that the track info could not be read. */
    abstract Runnable failureRunnable();

    /**
     * Example: albumId 471013 gives Audio471013.playlist. The load request and the expand request
     * use the same name, and the expand request also asks for a save after expanding.
     */
    private String playlistFilename() {
        return "Audio" + albumId + ".playlist";
    }

    /**
     * Example: albumId 471013 gives Audio471013.cache, the name the cache service is switched to
     * when it connects.
     */
    private String cacheFilename() {
        return "Audio" + albumId + ".cache";
    }

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only NOT_LOADED is tested by suffix. Any other action from the filter, LOADED or
            // EXPANDED, is taken to mean the manager's current playlist is ready.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                setCurrentPlaylist(new Playlist(albumId, getString(titleResId), getString(descriptionResId),
                        "android.resource://" + getPackageName() + "/drawable/cover_" + albumId, "", "",
                        Collections.<AudioItem>emptyList()));
                // The action is the album's prefix plus action.EXPAND, addressed to that album's
                // own playlist service class.
                Intent expand = new Intent(actionPrefix() + "action.EXPAND", null, context, playlistService());
                expand.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", trackArrays[0]);
                expand.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", trackArrays[1]);
                expand.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", trackArrays[2]);
                expand.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", trackArrays[3]);
                expand.putExtra(PLAYLIST_EXTRA + "FILENAME", playlistFilename());
                expand.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else {
                // The playlist is read back from the manager's static state, not from the intent,
                // and the description, track list and cover are all refreshed from it.
                Playlist playlist = getCurrentPlaylist();
                ((TextView) findViewById(R.id.description)).setText(playlist.description);
                // The adapter keeps a reference to the playlist's list, and the full rebind below
                // redraws every row from it.
                adapter.tracks = playlist.tracks;
                adapter.notifyDataSetChanged();
                // Glide loads the artwork from the URI; for the placeholder that is the bundled
                // drawable resource.
                Glide.with(AudioAlbumActivity.this).load(Uri.parse(playlist.artworkUrl))
                        .into((ImageView) findViewById(R.id.cover));
            }
        }
    };

    /**
     * Every cache broadcast ends in a full rebind, so each row's status text and button label are
     * recomputed from the cache; ERROR also shows a toast.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(CACHE_BROADCAST + "ERROR")) {
                // Prefers the error message extra and falls back to the file extra; an empty
                // string shows no toast.
                String message = intent.getStringExtra("com.example.ioialbumoffline.extra.ERROR_MESSAGE");
                if (message == null) {
                    message = intent.getStringExtra("com.example.ioialbumoffline.extra.FILE");
                }
                if (message.length() > 0) {
                    Toast.makeText(AudioAlbumActivity.this, message, Toast.LENGTH_LONG).show();
                }
            }
            adapter.notifyDataSetChanged();
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Must be set before rows query the cache, so the rebind comes after it. Until the
            // service connects, rows show READY with a Download button.
            cache.setCurrentCache(cacheFilename());
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Only play uses the player, and it waits until this is non-null.
            player = ((ServiceBinder<AudioService>) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            player = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(titleResId);
        setContentView(R.layout.album);
        RecyclerView tracks = (RecyclerView) findViewById(R.id.tracks);
        tracks.setLayoutManager(new LinearLayoutManager(this));
        tracks.setAdapter(adapter);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // Both receivers are registered before the load request at the end of onCreate, so the
        // service's reply is not missed.
        IntentFilter playlistFilter = new IntentFilter(actionPrefix() + "broadcast.PLAYLIST_LOADED");
        playlistFilter.addAction(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        playlistFilter.addAction(actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        // Broadcasts carrying the default category match only if the filter lists it too.
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter(CACHE_BROADCAST + "STATUS_CHANGE");
        cacheFilter.addAction(CACHE_BROADCAST + "DOWNLOADED");
        cacheFilter.addAction(CACHE_BROADCAST + "DELETED");
        cacheFilter.addAction(CACHE_BROADCAST + "ERROR");
        cacheFilter.addAction(CACHE_BROADCAST + "LOADED");
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

        // started as well as bound, so that downloads go on when no screen is bound
        startService(new Intent("com.example.ioialbumoffline.AudioCache.action.START", null, this, AudioCacheService.class));
        // BIND_AUTO_CREATE creates a service that is not yet running. Connections report
        // asynchronously, so cache and player are still null when onCreate returns.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        bindService(new Intent(this, AudioService.class), playerConnection, BIND_AUTO_CREATE);
        // The outcome arrives later through playlistReceiver as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        startService(createLoadIntent(playlistFilename()));
    }

    @Override
    protected void onDestroy() {
        // Stops a load or expansion that is still running when the screen goes away; the cancel
        // goes to the album's playlist service through startService.
        if (isLoading()) {
            startService(new Intent(actionPrefix() + "action.CANCEL", null, this, playlistService()));
        }
        // Undoes onCreate's registrations and bindings so neither receivers nor connections
        // outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        unbindService(playerConnection);
        super.onDestroy();
    }

    /**
     * The auto-play intent of a finished download brings its track back here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Every track whose path equals the extra is played. A missing extra gives null, which
        // equals no path, and tracks is empty until the playlist arrives, so in both cases nothing
        // plays.
        for (AudioItem item : adapter.tracks) {
            if (item.path.equals(intent.getStringExtra(EXTRA_PLAY))) {
                play(item);
            }
        }
    }

    /**
     * Plays a downloaded track; one that is not downloaded yet is downloaded and then played.
     */
    private void play(AudioItem item) {
        // Taps made before both services are bound are silently ignored.
        if (cache == null || player == null) {
            return;
        }
        if (cache.isDownloaded(item.path)) {
            player.play(cache.getCachedPath(item.path), dataListener(item));
        } else {
            // FLAG_ACTIVITY_SINGLE_TOP lets a screen already on top receive the intent in
            // onNewIntent instead of a new copy being created; the extra names the track to play.
            Intent intent = new Intent(this, getClass()).putExtra(EXTRA_PLAY, item.path)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The path's hash serves as request code, so each track gets its own PendingIntent.
            // With a shared code, FLAG_UPDATE_CURRENT would overwrite another track's path extra.
            cache.download(item.path, false, true, PendingIntent.getActivity(this, item.path.hashCode(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }

    void handleAudioResult(AudioItem item, AudioResult result) {
        // Example: a playing result for the title Intro shows the playing string formatted with
        // Intro; a non-playing result shows whatever errorMessage holds.
        Toast.makeText(this, result.playing ? getString(R.string.playing, item.title) : errorMessage,
                Toast.LENGTH_LONG).show();
    }

    /**
     * Dialog 3 shows while the track info is read from the downloaded file; the helpers then show
     * dialog 2 with the details.
     */
    private void showDetails(AudioItem item) {
        // Without a bound cache or a downloaded file, the helper fills only title and path and
        // shows dialog 2 at once, still on the UI thread.
        if (cache == null || !cache.isDownloaded(item.path)) {
            detailsRunnable(item).run();
            return;
        }
        // Path, callback and failure task are fixed before the thread starts; the thread only
        // reads these final copies.
        final String path = cache.getCachedPath(item.path);
        final TrackInfoCallback callback = trackInfoCallback(item);
        final Runnable failure = failureRunnable();
        // Dialog 3 is the progress message; both the callback and the failure task remove it.
        showDialog(3);
        trackInfoReader = new Thread() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    // Reading the file happens off the UI thread. extractMetadata returns null for
                    // a tag the file does not have.
                    retriever.setDataSource(path);
                    final TrackInfo info = new TrackInfo(
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                    // The callback changes fields and dialogs, so it is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTrackInfo(info);
                        }
                    });
                } catch (RuntimeException e) {
                    // Only a RuntimeException from the read reaches here, and the failure task
                    // then replaces dialog 3 with a toast.
                    runOnUiThread(failure);
                } finally {
                    try {
                        // Runs on both paths so the retriever is always released; its IOException
                        // is only printed.
                        retriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        trackInfoReader.start();
    }

    void onTrackInfoFinished() {
        // Called by every details helper before it shows dialog 2.
        trackInfoReader = null;
    }

    /**
     * Puts the details fields that have a value into the text of dialog 2.
     */
    void applyDetails() {
        // labels[i] labels values[i], so details_labels needs at least six entries in the order
        // title, artist, album, genre, comment, path.
        String[] labels = getResources().getStringArray(R.array.details_labels);
        String[] values = { detailsTitle, detailsArtist, detailsAlbum, detailsGenre, detailsComment, detailsPath };
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && values[i].length() > 0) {
                text.append(labels[i]).append(": ").append(values[i]).append('\n');
            }
        }
        // Example: title Intro, path /a.mp3 and everything else empty gives labels[0]: Intro, a
        // newline, then labels[5]: /a.mp3; trim drops the trailing newline.
        detailsText = text.toString().trim();
    }

    /**
     * Drops the last dialog 2, so that showDialog(2) builds it from the current details.
     */
    void prepareDetailsDialog() {
        // Managed dialogs are built once and then reused, so without this showDialog(2) would keep
        // showing the first track's text.
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called only when no dialog with this id exists yet; dialog 2 copies detailsText at
        // creation and does not follow later changes.
        if (id == 2) {
            return new AlertDialog.Builder(this).setMessage(detailsText).setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            // Has no buttons; the helper that handles the read result removes it.
            return new AlertDialog.Builder(this).setMessage(R.string.reading_track_info).create();
        }
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        /**
         * Replaced by the playlist's list when a playlist broadcast arrives.
         */
        List<AudioItem> tracks = Collections.emptyList();

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            holder.bind(tracks.get(position));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * A track's row: tapping it plays the track, a long press shows its details, and the button
     * downloads, cancels or deletes it.
     */
    private final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        private final TextView title;
        private final TextView status;
        private final Button action;
        /**
         * The track bound last. The click handlers act on it, so a recycled row acts on its new
         * track.
         */
        private AudioItem item;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.track_title);
            status = (TextView) view.findViewById(R.id.track_status);
            action = (Button) view.findViewById(R.id.track_action);
            // Row taps and button taps share onClick, which tells them apart by the view.
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            action.setOnClickListener(this);
        }

        void bind(AudioItem item) {
            this.item = item;
            title.setText(item.title);
            // With no cache bound, every row reads READY and offers Download. A downloaded file
            // overrides the item's status with DOWNLOADED.
            CacheItem.Status cacheStatus = (cache != null) ? cache.getCacheItem(item.path).status : CacheItem.Status.READY;
            boolean downloaded = cache != null && cache.isDownloaded(item.path);
            // cache_statuses is indexed by CacheItem.Status ordinal, so its entries must follow
            // the enum's declaration order.
            status.setText(getResources().getStringArray(R.array.cache_statuses)[
                    downloaded ? CacheItem.Status.DOWNLOADED.ordinal() : cacheStatus.ordinal()]);
            // The button reads Delete when downloaded, Cancel when QUEUED or DOWNLOADING, and
            // Download otherwise; onClick takes the same branches in the same order.
            action.setText(downloaded ? R.string.delete
                    : (cacheStatus == CacheItem.Status.QUEUED || cacheStatus == CacheItem.Status.DOWNLOADING)
                    ? R.string.cancel : R.string.download);
        }

        @Override
        public void onClick(View view) {
            if (view != action) {
                // A row tap plays the track; play itself waits for both services.
                play(item);
            } else if (cache == null) {
                // Button taps made before the cache binds are ignored.
                return;
            } else if (cache.isDownloaded(item.path)) {
                cache.deleteCache(item.path);
            } else if (cache.getCacheItem(item.path).status == CacheItem.Status.QUEUED
                    || cache.getCacheItem(item.path).status == CacheItem.Status.DOWNLOADING) {
                cache.cancelDownload(item.path);
            } else {
                // No broadcast is awaited here; the cache's STATUS_CHANGE or DOWNLOADED broadcast
                // triggers the rebind that updates the row.
                cache.download(item.path);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            showDetails(item);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }
}
