/*
 * Runs two requests in the background. The first goes to the stream address, whose icy-name and
 * icy-description headers become the STREAM item's title and description. The second fetches the
 * server's 7.html status page, reads it whole and parses it into metadata. The status address
 * keeps the stream's protocol, host and port and replaces the path.
 */
package com.galtetro.kamela;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's info: its name and description from the stream's icy-name and
 * icy-description headers, then the server's status from its SHOUTcast 7.html page.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String> {
    /**
     * A SHOUTcast v1 server answers 7.html with the stream itself unless the client looks like a
     * browser.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    public StreamTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected Void doInBackground(String... params) {
        // Title and description start empty, so a missing header leaves them empty.
        item = new AudioItem(params[0], "", "", AudioItem.Type.STREAM);
        try {
            // Only the headers are read; disconnecting ends the endless body.
            HttpURLConnection stream = open(params[0]);
            try {
                String name = stream.getHeaderField("icy-name");
                String description = stream.getHeaderField("icy-description");
                if (name != null) {
                    item.title = name;
                }
                if (description != null) {
                    item.description = description;
                }
            } finally {
                stream.disconnect();
            }

            URL url = new URL(params[0]);
            // getPort is -1 when the address names no port, and the URL constructor then leaves
            // the port out, so the default port is used.
            HttpURLConnection status = open(new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").toString());
            // Must be set before getInputStream, which sends the request.
            status.setRequestProperty("User-Agent", USER_AGENT);
            try (InputStream in = status.getInputStream()) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, n);
                }
                // The page is decoded only after the whole body is read, so multibyte characters
                // split across buffer reads stay intact.
                metadata = StreamMetadata.parse(page.toString("UTF-8"));
            } finally {
                status.disconnect();
            }
        } catch (IOException e) {
            // What was read so far stays; the metadata stays empty.
        }
        return null;
    }
}
