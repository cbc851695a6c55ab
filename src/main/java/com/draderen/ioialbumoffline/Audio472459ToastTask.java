/*
 * Runs on the UI thread when reading the cached file's tags throws. It reports the failure as a
 * toast.
 */
package com.draderen.ioialbumoffline;

import android.widget.Toast;

final class Audio472459ToastTask implements Runnable
{
	final Audio472459 outer;
	
	Audio472459ToastTask(Audio472459 outerclass )
	{
		outer = outerclass;
	}
	
    @Override
    public void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is removed first so the message is not hidden behind it.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
