package com.galtetro.kamela;

/**
 * SKELETON: a SHOUTcast server's 7.html line (completed under issue 4).
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();
    int streamStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String songTitle = "";

    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
