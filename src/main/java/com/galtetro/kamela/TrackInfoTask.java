package com.galtetro.kamela;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads a track's own info in the background. A subclass fills item, and metadata for a live
 * stream, in doInBackground; the callback gets both on the main thread unless the task was
 * cancelled.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Void> {

    public interface Callback {
        void onAudioInfoReady(AudioItem item, StreamMetadata metadata);
    }

    /**
     * The charsets of ID3v2 text encodings 0 to 3.
     */
    private static final Charset[] CHARSETS = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
            StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};

    protected final Callback callback;
    protected AudioItem item;
    protected StreamMetadata metadata = StreamMetadata.empty();

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Void result) {
        callback.onAudioInfoReady(item, metadata);
    }

    /**
     * A GET of the address that gives up after 10 s without an answer.
     */
    static HttpURLConnection open(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        return connection;
    }

    /**
     * Copies an ID3v2.3 or v2.4 tag at the start of the file into the item: TIT2 title, COMM
     * description. A file without such a tag leaves the item as it is.
     */
    static void readTags(InputStream in, AudioItem item) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[10];
        data.readFully(header);
        int version = header[3];
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || (version != 3 && version != 4)) {
            return;
        }
        byte[] tag = new byte[syncsafe(header, 6)];
        data.readFully(tag);
        int pos = 0;
        while (pos + 10 <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
            // v2.4 frame sizes are syncsafe like the tag's, v2.3 ones plain 32-bit numbers.
            int size = version == 4 ? syncsafe(tag, pos + 4)
                    : (tag[pos + 4] & 0xff) << 24 | (tag[pos + 5] & 0xff) << 16 | (tag[pos + 6] & 0xff) << 8 | tag[pos + 7] & 0xff;
            pos += 10;
            if (size < 1 || pos + size > tag.length) {
                return;
            }
            if (id.equals("TIT2")) {
                item.title = text(tag, pos, size, false);
            } else if (id.equals("COMM")) {
                item.description = text(tag, pos, size, true);
            }
            pos += size;
        }
    }

    private static int syncsafe(byte[] b, int offset) {
        return (b[offset] & 0x7f) << 21 | (b[offset + 1] & 0x7f) << 14 | (b[offset + 2] & 0x7f) << 7 | b[offset + 3] & 0x7f;
    }

    /**
     * A frame's first text, up to its terminator. A text frame is its encoding byte then the
     * text; a comment is its encoding byte, a language code, a short description, its terminator
     * and then the text. In UTF-16 each string has its own byte order mark, dropped here.
     */
    private static String text(byte[] frame, int start, int size, boolean comment) {
        int skip = comment ? 4 : 1;
        String[] strings = new String(frame, start + skip, size - skip, CHARSETS[frame[start] & 3]).split("\u0000", -1);
        return strings[comment && strings.length > 1 ? 1 : 0].replace("\uFEFF", "");
    }
}
