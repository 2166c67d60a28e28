package com.galtetro.kamela;

/**
 * SKELETON (completed under issue 4).
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {
    public RemoteTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected Void doInBackground(String... params) {
        return null;
    }
}
