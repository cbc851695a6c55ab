/*
 * Runs each album's playlist service under Robolectric by starting it with Intents, then checks
 * the broadcasts it sends back in the order they arrive. Album holds what one album's screen uses
 * to reach its service: the action prefix, the service class, a load-intent factory, accessors for
 * the current playlist, and its array resources. listen must run before a service is started so
 * that the recorder catches every broadcast. next then takes one broadcast at a time and turns it
 * into a short string that the tests compare.
 */
package com.draderen.ioialbumoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistServiceTest {
    /**
     * Every extra this test reads or writes is this prefix plus a name such as STATUS or FILENAME,
     * so it must match the keys the managers use.
     */
    private static final String EXTRA = "com.example.ioialbumoffline.PlaylistManager.extra.";
    /**
     * Holds the recorder list returned by AndroidHost.record and is replaced on each listen call;
     * next removes from its head, so it works as a queue in arrival order.
     */
    private List<Intent> broadcasts;

    /** One album's playlist service, as its screen reaches it. */
    private static final class Album {
        final String id;
        final String prefix;
        final Class<?> service;
        final Function<String, Intent> loadIntent;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;
        /**
         * The order is fixed: index 0 is files, 1 titles, 2 descriptions and 3 track types,
         * matching the expand extras and the checks below.
         */
        final int[] arrays;

        Album(String id, String prefix, Class<?> service, Function<String, Intent> loadIntent,
              Consumer<Playlist> setCurrent, Supplier<Playlist> current, int... arrays) {
            this.id = id;
            this.prefix = prefix;
            this.service = service;
            this.loadIntent = loadIntent;
            this.setCurrent = setCurrent;
            this.current = current;
            this.arrays = arrays;
        }
    }

    /**
     * Builds a fresh list on each call, so the lambdas capture the context that AndroidHost.app
     * gives at that moment. Album 472459 takes its prefix from getPrefix, while the others use
     * getActionPrefix. The cancel test relies on index 5 being 472461.
     */
    private static List<Album> albums() {
        Context app = AndroidHost.app();
        return List.of(
                new Album("471013", Audio471013_PlaylistManager.getActionPrefix(), Audio471013_PlaylistManager.class,
                        f -> Audio471013_PlaylistManager.createLoadIntent(app, f), Audio471013_PlaylistManager::setCurrentPlaylist,
                        Audio471013_PlaylistManager::getCurrentPlaylist, R.array.files_471013, R.array.titles_471013,
                        R.array.descriptions_471013, R.array.track_types_471013),
                new Album("472452", Audio472452_PlaylistManager.getActionPrefix(), Audio472452_PlaylistManager.class,
                        f -> Audio472452_PlaylistManager.createLoadIntent(app, f), Audio472452_PlaylistManager::setCurrentPlaylist,
                        Audio472452_PlaylistManager::getCurrentPlaylist, R.array.files_472452, R.array.titles_472452,
                        R.array.descriptions_472452, R.array.track_types_472452),
                new Album("472455", Audio472455_PlaylistManager.getActionPrefix(), Audio472455_PlaylistManager.class,
                        f -> Audio472455_PlaylistManager.createLoadIntent(app, f), Audio472455_PlaylistManager::setCurrentPlaylist,
                        Audio472455_PlaylistManager::getCurrentPlaylist, R.array.files_472455, R.array.titles_472455,
                        R.array.descriptions_472455, R.array.track_types_472455),
                new Album("472457", Audio472457_PlaylistManager.getActionPrefix(), Audio472457_PlaylistManager.class,
                        f -> Audio472457_PlaylistManager.createLoadIntent(app, f), Audio472457_PlaylistManager::setCurrentPlaylist,
                        Audio472457_PlaylistManager::getCurrentPlaylist, R.array.files_472457, R.array.titles_472457,
                        R.array.descriptions_472457, R.array.track_types_472457),
                new Album("472459", Audio472459_PlaylistManager.getPrefix(), Audio472459_PlaylistManager.class,
                        f -> Audio472459_PlaylistManager.createLoadIntent(app, f), Audio472459_PlaylistManager::setCurrentPlaylist,
                        Audio472459_PlaylistManager::getCurrentPlaylist, R.array.files_472459, R.array.titles_472459,
                        R.array.descriptions_472459, R.array.track_types_472459),
                new Album("472461", Audio472461_PlaylistManager.getActionPrefix(), Audio472461_PlaylistManager.class,
                        f -> Audio472461_PlaylistManager.createLoadIntent(app, f), Audio472461_PlaylistManager::setCurrentPlaylist,
                        Audio472461_PlaylistManager::getCurrentPlaylist, R.array.files_472461, R.array.titles_472461,
                        R.array.descriptions_472461, R.array.track_types_472461));
    }

    @After
    public void tearDown() throws Exception {
        AndroidHost.reset();
    }

    /**
     * Registers five actions, each built as prefix + "broadcast." + name; for a prefix P this
     * gives "Pbroadcast.PLAYLIST_LOADED". It must run before AndroidHost.start, or the first
     * broadcast can be missed.
     */
    private void listen(Album album) {
        List<String> actions = new ArrayList<>();
        for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            actions.add(album.prefix + "broadcast." + action);
        }
        broadcasts = AndroidHost.record(actions.toArray(new String[0]));
    }

    /** Waits for the next broadcast and returns what it says: its action's last part and status. */
    private String next(Album album) throws Exception {
        AndroidHost.waitFor(() -> !broadcasts.isEmpty());
        Intent intent = broadcasts.remove(0);
        String status = intent.getStringExtra(EXTRA + "STATUS");
        // Strips prefix + "broadcast." from the action and appends the STATUS extra if there is
        // one. "Pbroadcast.PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND" gives "PLAYLIST_NOT_LOADED
        // NOT_FOUND", while an expand with no status gives just "PLAYLIST_EXPANDED".
        return intent.getAction().substring((album.prefix + "broadcast.").length()) + (status != null ? " " + status : "");
    }

    /**
     * Keeps the order of the tracks, so comparing the result with the file array checks order as
     * well as content.
     */
    private static List<String> paths(Playlist playlist) {
        List<String> paths = new ArrayList<>();
        for (AudioItem item : playlist.tracks) {
            paths.add(item.path);
        }
        return paths;
    }

    @Test
    public void eachServiceExpandsSavesAndLoadsItsAlbum() throws Exception {
        for (Album album : albums()) {
            listen(album);
            // Each album gets its own file name, so one album's save cannot satisfy another
            // album's load.
            String filename = "Audio" + album.id + ".playlist";
            AndroidHost.start(album.loadIntent.apply(filename));
            // Nothing has been saved yet, so the first load must report NOT_FOUND. The album id is
            // the assertion message, which names the album that failed.
            assertEquals(album.id, "PLAYLIST_NOT_LOADED NOT_FOUND", next(album));

            // Starts from a playlist with no tracks, so every track checked later must have come
            // from the expand. The description "About" must survive the expand, as checked below.
            album.setCurrent.accept(new Playlist(album.id, "Title", "About", "cover", "", "", Collections.<AudioItem>emptyList()));
            Intent expand = new Intent(album.prefix + "action.EXPAND", null, AndroidHost.app(), album.service);
            // With SAVE_AFTER_EXPANDING set, the service is expected to broadcast
            // PLAYLIST_EXPANDED and then PLAYLIST_SAVED, in that order, as the next two assertions
            // require.
            expand.putExtra(EXTRA + "FILES_RES_ID", album.arrays[0]).putExtra(EXTRA + "TITLES_RES_ID", album.arrays[1])
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", album.arrays[2]).putExtra(EXTRA + "TRACK_TYPES_RES_ID", album.arrays[3])
                    .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            AndroidHost.start(expand);
            assertEquals("PLAYLIST_EXPANDED", next(album));
            assertEquals("PLAYLIST_SAVED", next(album));
            Playlist expanded = album.current.get();
            List<String> files = List.of(AndroidHost.app().getResources().getStringArray(album.arrays[0]));
            assertEquals(files, paths(expanded));
            // Compares the third title, so each album's arrays must hold at least three entries.
            assertEquals(AndroidHost.app().getResources().getStringArray(album.arrays[1])[2], expanded.tracks.get(2).title);
            assertEquals("About", expanded.description);

            // Clears the current playlist, so that the title and paths checked after this load can
            // only have come from the saved file.
            album.setCurrent.accept(null);
            AndroidHost.start(album.loadIntent.apply(filename));
            assertEquals("PLAYLIST_LOADED", next(album));
            assertEquals(files, paths(album.current.get()));
            assertEquals("Title", album.current.get().title);

            // Sleeping 5 ms makes the file older than the 1 ms MAX_AGE_MILLISECS passed next, so
            // the load must be refused as STALE.
            Thread.sleep(5);
            AndroidHost.start(album.loadIntent.apply(filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
            assertEquals("PLAYLIST_NOT_LOADED STALE", next(album));
        }
    }

    /** A playlist file that is not a playlist ends the load as ERROR_LOADING, not as a load still running. */
    @Test
    public void eachServiceReportsAnUnreadablePlaylistFileAsAnError() throws Exception {
        // Writes one bad file before the loop, and all six albums load that same file.
        try (java.io.OutputStream out = AndroidHost.app().openFileOutput("bad.playlist", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        for (Album album : albums()) {
            listen(album);
            AndroidHost.start(album.loadIntent.apply("bad.playlist"));
            assertEquals(album.id, "PLAYLIST_NOT_LOADED ERROR_LOADING", next(album));
        }
    }

    /** A cancel that reaches a load in progress (of a long playlist) ends it as CANCELLED_LOADING. */
    @Test
    public void cancelDuringALoadEndsInCancelledLoading() throws Exception {
        // 50000 tracks make the load long enough for the CANCEL Intent, started right after it, to
        // reach the load while it is still running.
        List<AudioItem> tracks = new ArrayList<>();
        for (int i = 0; i < 50000; i++) {
            tracks.add(new AudioItem("Track " + i, "http://localhost/" + i + ".wav", "", "audio"));
        }
        new Playlist.PlaylistLoader(new Playlist("long", "Long", "", "", "", "", tracks)).save(AndroidHost.app(), "long.playlist");
        // Index 5 is album 472461, the same manager whose stored status is read at the end.
        Album album = albums().get(5);
        listen(album);

        AndroidHost.start(album.loadIntent.apply("long.playlist"));
        AndroidHost.start(new Intent(album.prefix + "action.CANCEL", null, AndroidHost.app(), album.service));

        // A cancel is expected to come back as an ERROR broadcast carrying CANCELLED_LOADING, not
        // as PLAYLIST_NOT_LOADED.
        assertEquals("ERROR CANCELLED_LOADING", next(album));
        // Besides the broadcast, the cancelled status must also be readable afterwards through
        // readStatus.
        assertTrue(Audio472461_PlaylistManager.readStatus(AndroidHost.app()) == PlaylistStatus.CANCELLED_LOADING);
    }
}
