/*
 * Bound to one track when play starts it. The stored text is what handleAudioResult shows whenever
 * a result reports the track is not playing.
 */
package com.draderen.ioialbumoffline;

/**
 * Passes fetch results for one item back to the activity.
 */
final class Audio472455ResultListener implements DataListener
{
    final Audio472455 audio;
    final AudioItem item;

    Audio472455ResultListener(Audio472455 audio472455, AudioItem audioitem)
    {
        this.audio = audio472455;
        this.item = audioitem;
    }

    @Override
    public final void onResult(AudioResult audioresult)
    {
        this.audio.handleAudioResult(item, audioresult);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 store the message. All other codes are ignored.
        switch(code)
        {
        // These cases return without writing errorMessage, so a message stored earlier stays in
        // place and may be shown for a later failure.
        case -4: 
        case -2: 
        default:
            return;

        case -3: 
        case -1: 
            this.audio.errorMessage = message;
            return;
        }
    }
}
