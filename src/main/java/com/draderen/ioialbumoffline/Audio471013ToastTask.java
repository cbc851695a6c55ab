/*
 * Runs on the UI thread when reading a downloaded track's metadata throws. It replaces the
 * progress dialog with an error message.
 */
package com.draderen.ioialbumoffline;

import android.widget.Toast;

final class Audio471013ToastTask implements Runnable
{
    final Audio471013 audio;
    
    Audio471013ToastTask(final Audio471013 audio) {
        this.audio = audio;
    }
    
    /**
     * Removes dialog 3 and shows a long toast.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
