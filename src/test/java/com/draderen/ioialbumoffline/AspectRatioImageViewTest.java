/*
 * Inflates the album layout at 400x300 inside a frame, puts a 200x100 bitmap in the cover and
 * measures the frame. The test checks that the cover keeps the bitmap's 2:1 shape while fitting
 * inside both limits.
 */
package com.draderen.ioialbumoffline;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /** The album layout fits the cover inside the width and 0.4 of the album's height. */
    @Test
    public void fitsTheCoverInsideTheWidthAndAShareOfTheAlbum() {
        FrameLayout frame = new FrameLayout(AndroidHost.app());
        View album = LayoutInflater.from(AndroidHost.app()).inflate(R.layout.album, frame, false);
        album.setLayoutParams(new FrameLayout.LayoutParams(400, 300));
        frame.addView(album);
        AspectRatioImageView cover = album.findViewById(R.id.cover);
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        BitmapDrawable drawable = new BitmapDrawable(AndroidHost.app().getResources(), bitmap);
        // Setting the target density to the bitmap's own keeps the drawable's intrinsic size at
        // 200x100, instead of scaling it by the screen density.
        drawable.setTargetDensity(bitmap.getDensity());
        cover.setImageDrawable(drawable);

        // Measuring the frame measures the album, which in turn measures the cover inside it.
        frame.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));

        // available 400 x (300 * 0.4 = 120): the 200x100 drawable scales by min(2, 1.2)
        assertEquals(240, cover.getMeasuredWidth());
        assertEquals(120, cover.getMeasuredHeight());
    }
}
