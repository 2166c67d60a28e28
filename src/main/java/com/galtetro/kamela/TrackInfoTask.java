package com.galtetro.kamela;

import android.os.AsyncTask;

/**
 * SKELETON: reads a track's info in the background (completed under issue 4).
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Void> {

    public interface Callback {
        void onAudioInfoReady(AudioItem item, StreamMetadata metadata);
    }

    protected final Callback callback;

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }
}
