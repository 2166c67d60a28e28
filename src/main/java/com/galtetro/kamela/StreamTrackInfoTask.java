package com.galtetro.kamela;

/**
 * SKELETON (completed under issue 4).
 */
public class StreamTrackInfoTask extends TrackInfoTask<String> {
    public StreamTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected Void doInBackground(String... params) {
        return null;
    }
}
