/*
 * Holds the counters and song title parsed from a SHOUTcast status page. parse builds a new
 * instance per page and returns the shared EMPTY instance on any malformed input, so callers can
 * test for missing data by identity.
 */
package com.galtetro.kamela;

import java.util.Locale;

/**
 * A SHOUTcast v1 server's status, read from its 7.html page, whose body holds one line:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();
    int streamStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    /**
     * Starts empty rather than null, so getSongTitle on EMPTY returns a string.
     */
    private String songTitle = "";

    /**
     * The one instance that stands for no metadata; callers compare with it by reference.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a 7.html page. The song title is everything after the sixth comma, so it may contain
     * commas. A page without a body, a line of fewer than seven fields or a count that is not a
     * number gives empty().
     */
    public static StreamMetadata parse(String html) {
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // Searching from start finds the closing tag after the opening one; when start is -1,
        // indexOf searches from 0 and the check below still rejects the page.
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return EMPTY;
        }
        // start + 6 skips the six characters of <body>, and the limit of 7 keeps later commas in
        // the title: "5,1,9,100,7,128,A, B" gives the title "A, B".
        String[] fields = html.substring(start + 6, end).split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        // The title is kept as it is, not trimmed like the counts.
        metadata.songTitle = fields[6];
        return metadata;
    }
}
