/*
 * Checks the launcher end to end under Robolectric. The album list shows six entries, and a click
 * on one starts an intent for its album screen. That screen is then built from the intent and must
 * show the chosen album's tracks and title. AndroidHost supplies the service bindings before the
 * test and resets its static state afterwards.
 */
package com.draderen.ioialbumoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlbumListTest {
    @After
    public void tearDown() throws Exception {
        AndroidHost.reset();
    }

    @Test
    public void listsTheSixAlbumsAndOpensTheChosenOne() throws Exception {
        // Both services must be bindable before the activity is built, because a screen binds its
        // services during setup.
        AndroidHost.bindable(AudioCacheService.class);
        AndroidHost.bindable(AudioService.class);
        AlbumList launcher = Robolectric.buildActivity(AlbumList.class).setup().get();
        ListView albums = launcher.getListView();
        assertEquals(6, albums.getCount());
        assertEquals("River Songs", albums.getItemAtPosition(3).toString());

        // Position 3 is the fourth entry, the same one whose title is checked above.
        albums.performItemClick(null, 3, 3);
        Intent chosen = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio472457.class.getName(), chosen.getComponent().getClassName());
        // The intent is run through AlbumScreenTest.open so the test waits until the
        // asynchronously loaded tracks and cover are present.
        Audio472457 album = AlbumScreenTest.open(Robolectric.buildActivity(Audio472457.class, chosen)).get();
        assertEquals(3, ((RecyclerView) album.findViewById(R.id.tracks)).getAdapter().getItemCount());
        assertEquals("River Songs", album.getTitle());
    }
}
