package com.galtetro.kamela;

/**
 * SKELETON (completed under issue 4).
 */
public class AssetTrackInfoTask extends TrackInfoTask<android.content.res.AssetFileDescriptor> {
    public AssetTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected Void doInBackground(android.content.res.AssetFileDescriptor... params) {
        return null;
    }
}
