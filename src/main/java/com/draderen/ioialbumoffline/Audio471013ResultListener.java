/*
 * Carries one track's play outcome back to its Audio471013 screen. onResult hands the item and
 * result to handleAudioResult. onError only records the text that handleAudioResult shows for a
 * result that is not playing.
 */
package com.draderen.ioialbumoffline;

/**
 * Passes results on to the activity. Only codes -1 and -3 store the message in errorMessage; other
 * codes are dropped.
 */
final class Audio471013ResultListener implements DataListener
{
    final Audio471013 audio;

    final AudioItem item;
    
    Audio471013ResultListener(final Audio471013 audio, final AudioItem item) {
        this.audio = audio;
        this.item= item;
    }
    
    @Override
    public final void onResult(final AudioResult result) {
        this.audio.handleAudioResult(this.item, result);
    }
    
    @Override
    public final void onError(final String info, final int code) {
        switch (code) {
            case -3:
            case -1: {
                this.audio.errorMessage = info;
            }
        }
    }
}
