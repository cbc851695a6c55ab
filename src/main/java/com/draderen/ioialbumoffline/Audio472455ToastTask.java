/*
 * Runs on the UI thread when the background metadata read throws. It takes down the progress
 * dialog and reports the failure.
 */
package com.draderen.ioialbumoffline;

import android.widget.Toast;

/**
 * Dismisses dialog 3 first, then shows a long toast.
 */
final class Audio472455ToastTask implements Runnable
{
    final Audio472455 audio;

    Audio472455ToastTask(Audio472455 audio472455)
    {
        this.audio = audio472455;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
