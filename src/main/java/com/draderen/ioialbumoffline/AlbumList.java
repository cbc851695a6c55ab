/*
 * Shows the album titles from the album_titles string array in a plain list. Tapping a row starts
 * the album screen class stored at the same position in ALBUMS.
 */
package com.draderen.ioialbumoffline;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the six albums and opens the chosen one.
 */
public class AlbumList extends ListActivity {
    /**
     * Entry i must be the screen for row i of album_titles. Position 0 opens Audio471013 and
     * position 5 opens Audio472461, so the array must keep six entries in the same order.
     */
    private static final Class<?>[] ALBUMS = { Audio471013.class, Audio472452.class, Audio472455.class,
            Audio472457.class, Audio472459.class, Audio472461.class };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1,
                getResources().getTextArray(R.array.album_titles)));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // A position past the end of ALBUMS would throw, so the title array must not be longer
        // than ALBUMS.
        startActivity(new Intent(this, ALBUMS[position]));
    }
}
