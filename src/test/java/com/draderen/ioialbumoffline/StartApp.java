/*
 * Registers the two services as bindable before any activity is built, then sets up AlbumList and
 * prints its title and list items. The album screen's class is not fixed here: it is resolved from
 * the Intent the launcher starts when its first item is clicked, and it is built with that Intent
 * through AlbumScreenTest.open. Both screens are drawn to PNG files under target.
 */
package com.draderen.ioialbumoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: runs the app's launcher under Robolectric, prints and renders what it shows, chooses
 * the first album and does the same for its screen (README: Start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @After
    public void tearDown() throws Exception {
        AndroidHost.reset();
    }

    /**
     * Measures the decor view at exactly 480 by 800 and lays it out at that size before drawing,
     * because an unmeasured view has no size to draw into. The bitmap matches that size. PNG is
     * lossless, so the quality of 100 has no effect. The target folder must already exist, or
     * FileOutputStream throws.
     */
    private static void render(Activity activity, String file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(screen written to " + file + ")");
    }

    @Test
    public void start() throws Exception {
        // Both services are registered before the launcher is built and set up, so they are ready
        // before any activity code runs.
        AndroidHost.bindable(AudioCacheService.class);
        AndroidHost.bindable(AudioService.class);
        AlbumList launcher = Robolectric.buildActivity(AlbumList.class).setup().get();
        ListView albums = launcher.getListView();
        System.out.println(launcher.getTitle());
        for (int i = 0; i < albums.getCount(); i++) {
            System.out.println("  " + albums.getItemAtPosition(i));
        }
        render(launcher, "target/launcher.png");

        System.out.println("choosing " + albums.getItemAtPosition(0));
        // Clicks position 0 with no view and id 0. The launcher's click handler is expected to
        // start the album screen, and the shadow records that start.
        albums.performItemClick(null, 0, 0);
        // If the click started nothing, getNextStartedActivity gives null, and the next line fails
        // with a NullPointerException.
        Intent chosen = shadowOf(launcher).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(chosen.getComponent().getClassName());
        Activity album = AlbumScreenTest.open(Robolectric.buildActivity(screen, chosen)).get();
        RecyclerView tracks = album.findViewById(R.id.tracks);
        System.out.println(album.getTitle() + ": " + ((TextView) album.findViewById(R.id.description)).getText());
        for (int i = 0; i < tracks.getAdapter().getItemCount(); i++) {
            // AlbumScreenTest.row supplies the view of row i, so its title and action text can be
            // read.
            View row = AlbumScreenTest.row(album, i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.track_title)).getText() + "  ["
                    + ((TextView) row.findViewById(R.id.track_action)).getText() + "]");
        }
        render(album, "target/album.png");
    }
}
