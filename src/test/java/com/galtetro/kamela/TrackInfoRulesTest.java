package com.galtetro.kamela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;

import org.junit.Test;

/**
 * The rules the track info rests on: the 7.html status line and the ID3v2 tag reader.
 */
public class TrackInfoRulesTest {
    @Test
    public void statusLineGivesItsFieldsOrNone() {
        StreamMetadata m = StreamMetadata.parse("<HTML><BODY>3,1,5,32,2,128,Song, with commas</BODY></HTML>");
        assertEquals("3 1 5 32 2 128 Song, with commas", m.currentListeners + " " + m.streamStatus + " " + m.peakListeners
                + " " + m.maxListeners + " " + m.uniqueListeners + " " + m.bitrate + " " + m.getSongTitle());
        for (String bad : new String[]{"<body>3,1,5,32,2,128</body>", "<body>3,on,5,32,2,128,Song</body>", "3,1,5,32,2,128,Song"}) {
            assertSame(bad, StreamMetadata.empty(), StreamMetadata.parse(bad));
        }
    }

    @Test
    public void tagReaderDecodesV24FramesInEveryEncoding() throws Exception {
        // A comment longer than 127 bytes, whose syncsafe size differs from a plain one.
        String notes = String.join("", Collections.nCopies(30, "Notes"));
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frame(frames, "COMM", 1, "eng", "\uFEFF\0\uFEFF" + notes + "\0", "UTF-16BE");
        frame(frames, "TIT2", 2, "", "Título", "UTF-16BE");
        frame(frames, "TPE1", 3, "", "Añil\0", "UTF-8");
        frame(frames, "TALB", 1, "", "\uFEFFÁlbum", "UTF-16LE");
        frame(frames, "TDRC", 0, "", "2025", "ISO-8859-1");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(new byte[]{'I', 'D', '3', 4, 0, 0});
        file.write(size(frames.size() + 20));
        frames.writeTo(file);
        file.write(new byte[30]);
        AudioItem item = new AudioItem();
        TrackInfoTask.readTags(new ByteArrayInputStream(file.toByteArray()), item);
        assertEquals("Título|Añil|Álbum|2025|" + notes,
                item.title + "|" + item.artist + "|" + item.album + "|" + item.year + "|" + item.description);
    }

    private static void frame(ByteArrayOutputStream out, String id, int encoding, String language, String text,
            String charset) throws Exception {
        byte[] body = text.getBytes(charset);
        out.write(id.getBytes("ISO-8859-1"));
        out.write(size(1 + language.length() + body.length));
        out.write(new byte[]{0, 0, (byte) encoding});
        out.write(language.getBytes("ISO-8859-1"));
        out.write(body);
    }

    private static byte[] size(int n) {
        return new byte[]{(byte) (n >> 21 & 127), (byte) (n >> 14 & 127), (byte) (n >> 7 & 127), (byte) (n & 127)};
    }
}
