/*
 * Bound to one track of an Audio472459 screen when play starts it. It forwards results and keeps
 * selected error text on that screen.
 */
package com.draderen.ioialbumoffline;

final class Audio472459ResultListener implements DataListener
{
	final Audio472459 outer;
	final AudioItem item;
	
	Audio472459ResultListener(Audio472459 outerclass, AudioItem audioItem)
	{
		outer = outerclass;
		item = audioItem;
	}
	
    @Override
    public void onError(String message, int errorType)
    {
        // Only these two error types keep the message; every other type is ignored.
        if(errorType == -3 || errorType == -1)
        {
            // The message is only stored here; handleAudioResult shows it for a result that
            // reports not playing.
            outer.errorMessage = message;
            return;
        } else
        {
            return;
        }
    }

    @Override
    public void onResult(AudioResult result)
    {
        // The result is passed on together with the item this listener was created for.
        outer.handleAudioResult(item, result);
    }
}
