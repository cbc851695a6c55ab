/*
 * Drives every album screen under Robolectric against a local track server that serves the stubs
 * folder. Each test opens screens, waits for their track list and cover, and then downloads,
 * plays, inspects and deletes tracks through the rows' click handlers. The AudioCacheService kept
 * from setUp answers questions about cached paths. AndroidHost delivers started services and runs
 * the main looper inside waitFor, so every asynchronous step is checked by polling a condition.
 * Player and metadata behaviour comes from Robolectric shadows, which must be registered for a
 * path before the screen touches that path.
 */
package com.draderen.ioialbumoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;

import trackhost.TrackHost;

@RunWith(RobolectricTestRunner.class)
public class AlbumScreenTest {
    private HttpServer host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Listens on the fixed TrackHost.PORT rather than a free port, so tearDown has to stop it
        // before the next test can take the same port.
        host = TrackHost.start(TrackHost.PORT, new File("stubs/tracks"));
        // Both services are made bindable before any screen is built, and the cache instance is
        // kept so tests can look up downloaded paths.
        cache = AndroidHost.bindable(AudioCacheService.class);
        AndroidHost.bindable(AudioService.class);
    }

    @After
    public void tearDown() throws Exception {
        AndroidHost.reset();
        host.stop(0);
    }

    /** Opens a screen and waits for its tracks and cover. */
    static <T extends Activity> ActivityController<T> open(ActivityController<T> controller) throws Exception {
        // setup runs the lifecycle through resume, so the screen binds its services here. The
        // tracks and cover then arrive asynchronously, and waitFor polls for them while it
        // delivers service starts.
        controller.setup();
        RecyclerView tracks = controller.get().findViewById(R.id.tracks);
        ImageView cover = controller.get().findViewById(R.id.cover);
        AndroidHost.waitFor(() -> tracks.getAdapter().getItemCount() > 0 && cover.getDrawable() != null);
        return controller;
    }

    /** The rows of the track list, laid out. */
    static View row(Activity activity, int position) {
        // The decor is measured and laid out at 480x800 on every call so the RecyclerView has a
        // bound holder for the position even after its adapter changed. If a position has no
        // holder, the last line throws a NullPointerException.
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        RecyclerView tracks = activity.findViewById(R.id.tracks);
        return tracks.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity activity, int position, int id) {
        return ((TextView) row(activity, position).findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty string stands for no dialog showing, so callers can poll with startsWith or
        // equals.
        return dialog.isShowing() ? shadowOf((AlertDialog) dialog).getMessage().toString() : "";
    }

    @Test
    public void eachScreenListsDownloadsPlaysAndDetailsItsTracks() throws Exception {
        // Listed in the same order as R.array.album_titles, because the title check below indexes
        // that array by each screen's position in this list.
        List<Class<? extends AudioAlbumActivity>> screens = List.of(Audio471013.class, Audio472452.class,
                Audio472455.class, Audio472457.class, Audio472459.class, Audio472461.class);
        for (Class<? extends AudioAlbumActivity> screen : screens) {
            ActivityController<? extends AudioAlbumActivity> first = open(Robolectric.buildActivity(screen));
            AudioAlbumActivity activity = first.get();
            // Drops the five-letter "Audio" prefix, so Audio471013 gives 471013, which then names
            // the playlist file the first open must have written.
            String id = screen.getSimpleName().substring(5);
            assertTrue(activity.getFileStreamPath("Audio" + id + ".playlist").exists());
            // The first open fetches and saves the playlist, so the stored status ends at SAVED.
            // The reopen below reads the saved file instead and reports FRESH.
            assertEquals("SAVED", status(activity));
            assertEquals(activity.getResources().getStringArray(R.array.album_titles)[screens.indexOf(screen)], activity.getTitle());
            // The first screen is destroyed before the reopen, so the second is a new activity
            // that has to find the saved playlist.
            first.pause().stop().destroy();

            ActivityController<? extends AudioAlbumActivity> second = open(Robolectric.buildActivity(screen));
            activity = second.get();
            assertEquals("FRESH", status(activity));
            // An effectively final copy for the lambdas, needed because activity is reassigned
            // inside the loop.
            AudioAlbumActivity screenActivity = activity;
            String title = text(activity, 0, R.id.track_title);
            // A track's path is its URL, and the cache uses that URL as the key for getCachedPath.
            String url = activity.getCurrentPlaylist().tracks.get(0).path;
            assertEquals(activity.getString(R.string.download), text(activity, 0, R.id.track_action));

            // On a row that is not downloaded, the action button downloads. Once the download
            // finishes, the button reads Delete and the status reads Downloaded.
            row(activity, 0).findViewById(R.id.track_action).performClick();
            AndroidHost.waitFor(() -> text(screenActivity, 0, R.id.track_action).equals(screenActivity.getString(R.string.delete)));
            assertEquals("Downloaded", text(activity, 0, R.id.track_status));
            String path = cache.getCachedPath(url);

            // ShadowMediaPlayer plays only sources it has media info for, here 1000 ms long with
            // no preparation delay. This registration must therefore come before the click that
            // plays the cached file.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
            row(activity, 0).performClick();
            AndroidHost.waitFor(() -> toastShown(screenActivity.getString(R.string.playing, title)));

            // The metadata shadows are keyed by the cached file path, which is where the
            // long-click details read artist, album and genre from.
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
            row(activity, 0).performLongClick();
            AndroidHost.waitFor(() -> dialogMessage().startsWith("Title"));
            // The details of a downloaded track take one "Label: value" line each, and the URL
            // comes last as the Path.
            assertEquals("Title: " + title + "\nArtist: The Artist\nAlbum: The Album\nGenre: Ambient\nPath: " + url, dialogMessage());
            ShadowDialog.getLatestDialog().dismiss();

            // A second press of the action button deletes the track: the button reverts to
            // Download and the cached file disappears from disk.
            row(activity, 0).findViewById(R.id.track_action).performClick();
            AndroidHost.waitFor(() -> text(screenActivity, 0, R.id.track_action).equals(screenActivity.getString(R.string.download)));
            assertFalse(new File(path).exists());
            second.pause().stop().destroy();
        }
    }

    @Test
    public void autoPlaysAfterADownloadReportsWhatFailsAndShowsSavedDownloadsAfterARestart() throws Exception {
        ActivityController<Audio471013> controller = open(Robolectric.buildActivity(Audio471013.class));
        Audio471013 activity = controller.get();
        // The second track is used for the auto-play case, and the first track for the player
        // failure.
        AudioItem item = activity.getCurrentPlaylist().tracks.get(1);

        // not downloaded: the details show title and path only
        row(activity, 1).performLongClick();
        assertEquals("Title: " + item.title + "\nPath: " + item.path, dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // tapping it downloads it, and the auto-play intent brings it back to be played
        row(activity, 1).performClick();
        // A click on a row that is not downloaded starts its download. When it finishes, the app
        // starts an activity intent. The test registers media info for the new file and then
        // delivers that intent back through newIntent.
        AndroidHost.waitFor(() -> shadowOf(AndroidHost.app()).peekNextStartedActivity() != null);
        String path = cache.getCachedPath(item.path);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller.newIntent(shadowOf(AndroidHost.app()).getNextStartedActivity());
        AndroidHost.waitFor(() -> toastShown(activity.getString(R.string.playing, item.title)));

        // a track the player cannot open: the kept error message is shown
        row(activity, 0).findViewById(R.id.track_action).performClick();
        AndroidHost.waitFor(() -> cache.isDownloaded(activity.getCurrentPlaylist().tracks.get(0).path));
        row(activity, 0).performClick();
        String failed = cache.getCachedPath(activity.getCurrentPlaylist().tracks.get(0).path);
        AndroidHost.waitFor(() -> toastShown(activity.getString(R.string.unable_to_open, failed)));

        // a track whose info cannot be read
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
        row(activity, 1).performLongClick();
        AndroidHost.waitFor(() -> toastShown(activity.getString(R.string.unable_to_get_track_info)));

        // the app ends with the cache saved; on the next start the list shows before the cache file is read
        List<Intent> saved = AndroidHost.record("com.example.ioialbumoffline.AudioCache.broadcast.SAVED");
        AndroidHost.start(new Intent("com.example.ioialbumoffline.AudioCache.action.SAVE_CACHE", null, activity, AudioCacheService.class));
        AndroidHost.waitFor(() -> !saved.isEmpty());
        controller.pause().stop().destroy();
        // reset ends the services and drops the broadcast and image singletons, much like the end
        // of a process. Registering null for the cache name then keeps the restarted service from
        // reusing the map held in memory.
        AndroidHost.reset();
        AudioCacheService.registerCacheMap("Audio471013.cache", null);
        AndroidHost.bindable(AudioCacheService.class);
        AndroidHost.bindable(AudioService.class);
        Audio471013 restarted = Robolectric.buildActivity(Audio471013.class).setup().get();
        // Every start request of the new screen is taken off Robolectric's queue. All except the
        // AudioCacheLoader ones are re-issued first, so the list can be checked while the cache
        // file is still unread. The loader intents are re-issued after that.
        List<Intent> started = shadowOf(AndroidHost.app()).getAllStartedServices();
        shadowOf(AndroidHost.app()).clearStartedServices();
        started.stream().filter(intent -> !intent.getComponent().getClassName().endsWith("AudioCacheLoader"))
                .forEach(AndroidHost.app()::startService);
        RecyclerView tracks = restarted.findViewById(R.id.tracks);
        AndroidHost.waitFor(() -> tracks.getAdapter().getItemCount() > 0);
        // Until the loader runs, the track downloaded before the restart still shows Download.
        assertEquals(activity.getString(R.string.download), text(restarted, 1, R.id.track_action));
        started.stream().filter(intent -> intent.getComponent().getClassName().endsWith("AudioCacheLoader"))
                .forEach(AndroidHost.app()::startService);
        // Once the loader intents are delivered, the saved download shows Delete and Downloaded
        // again.
        AndroidHost.waitFor(() -> text(restarted, 1, R.id.track_action).equals(restarted.getString(R.string.delete)));
        assertEquals("Downloaded", text(restarted, 1, R.id.track_status));
    }

    @Test
    public void leavingWhileTheServiceLoadsCancelsIt() throws Exception {
        // The status is forced to EXPANDING in the preferences named after the service's prefix.
        // The start requests recorded during setup are then cleared, so the next started service
        // can only come from leaving the screen.
        ActivityController<Audio472452> controller = Robolectric.buildActivity(Audio472452.class).setup();
        controller.get().getSharedPreferences("com.example.ioialbumoffline.Audio472452.PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDING").commit();
        shadowOf(AndroidHost.app()).clearStartedServices();

        // Leaving the screen while its service is expanding must start that service with its
        // CANCEL action.
        controller.pause().stop().destroy();
        assertEquals(Audio472452_PlaylistManager.getActionPrefix() + "action.CANCEL",
                shadowOf(AndroidHost.app()).getNextStartedService().getAction());
    }

    /** The playlist service's last status, as it stores it. */
    private static String status(AudioAlbumActivity activity) {
        // Drops the last character of the action prefix, the separator placed before "action.", to
        // get the preferences name the service writes STATUS to.
        String prefix = activity.actionPrefix();
        return activity.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", "");
    }

    private static boolean toastShown(String toast) {
        // Compares against the latest toast only, so an earlier matching toast no longer counts
        // once another toast has appeared.
        return toast.equals(ShadowToast.getTextOfLatestToast());
    }
}
