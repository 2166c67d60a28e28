/*
 * Runs on a background thread. It opens the first descriptor handed in, has readTags fill a fresh
 * AudioItem from its stream, and leaves the result in the inherited item field.
 */
package com.galtetro.kamela;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of a track in the app's assets. The item it gives has an empty location, since
 * the descriptor carries no name.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... params) {
        item = new AudioItem();
        // Try-with-resources closes the stream also when reading the tags fails.
        try (InputStream in = params[0].createInputStream()) {
            readTags(in, item);
        } catch (IOException e) {
            // The item stays without info.
        }
        return null;
    }
}
