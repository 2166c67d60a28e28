/*
 * Checks that StreamMetadata.parse rejects three bad status lines: one with only six fields, one
 * whose second field is not a number, and one without body tags.
 */
package com.galtetro.kamela;

import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * The rule the live stream's info rests on: a 7.html status line that is short or malformed
 * gives no metadata.
 */
public class TrackInfoRulesTest {
    @Test
    public void shortOrMalformedStatusLinesGiveNone() {
        for (String bad : new String[]{"<body>3,1,5,32,2,128</body>", "<body>3,on,5,32,2,128,Song</body>", "3,1,5,32,2,128,Song"}) {
            // assertSame needs the very instance returned by empty(), not just an equal one; the
            // bad line becomes the failure message.
            assertSame(bad, StreamMetadata.empty(), StreamMetadata.parse(bad));
        }
    }
}
