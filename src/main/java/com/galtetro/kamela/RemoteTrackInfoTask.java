/*
 * Opens a remote file over HTTP in the background and reads its ID3 tags into a new FILE item,
 * which the base task passes to its callback.
 */
package com.galtetro.kamela;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Reads the tags at the start of a remote file, fetching only as much of it as the tag takes.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {
    public RemoteTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected Void doInBackground(String... params) {
        // The item exists before any request, so a failed one still reports it.
        item = new AudioItem(params[0], "", "", AudioItem.Type.FILE);
        try {
            HttpURLConnection connection = open(params[0]);
            try {
                readTags(connection.getInputStream(), item);
            } finally {
                // Disconnecting in finally releases the connection even when the tag read throws.
                connection.disconnect();
            }
        } catch (IOException e) {
            // The item keeps only its location.
        }
        return null;
    }
}
