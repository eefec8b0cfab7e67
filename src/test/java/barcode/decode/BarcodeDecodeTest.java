/*
 * Tests the decode helpers without a camera. BlockThresholdBinarizer runs on synthetic half-dark
 * images of two sizes, and CharsetDetector.guessEncoding runs on text encoded in several charsets
 * and once with an explicit charset hint.
 */
package barcode.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;

public class BarcodeDecodeTest {

    /**
     * Builds a size-by-size image whose left half is dark and right half light; for size 48,
     * columns 0 to 23 are dark.
     */
    private static RGBLuminanceSource halfDark(int size) {
        int[] pixels = new int[size * size];
        for (int i = 0; i < pixels.length; i++) {
            // Pixels are stored row after row, so i % size is the column.
            pixels[i] = (i % size) < size / 2 ? 0xFF101010 : 0xFFF0F0F0;
        }
        return new RGBLuminanceSource(size, size, pixels);
    }

    @Test
    public void binarizesDarkHalfAsBlackInBlocksAndSmallImages() throws Exception {
        BitMatrix large = new BlockThresholdBinarizer(halfDark(48)).getBlackMatrix();
        // BitMatrix.get takes (x, y): column 23 is the last dark one and column 24 the first light
        // one, at both top and bottom.
        assertTrue(large.get(0, 0));
        assertTrue(large.get(23, 47));
        assertFalse(large.get(24, 0));
        assertFalse(large.get(47, 47));
        // createBinarizer makes a binarizer for another source; the 32-pixel image covers the
        // smaller size.
        BitMatrix small = new BlockThresholdBinarizer(halfDark(32)).createBinarizer(halfDark(32)).getBlackMatrix();
        assertTrue(small.get(0, 5));
        assertFalse(small.get(31, 5));
    }

    @Test
    public void guessesCharsetFromBytesOrHint() {
        assertEquals("UTF8", CharsetDetector.guessEncoding("h\u00e9llo w\u00f6rld".getBytes(StandardCharsets.UTF_8), null));
        assertEquals("ISO8859_1", CharsetDetector.guessEncoding("caf\u00e9".getBytes(StandardCharsets.ISO_8859_1), null));
        assertEquals("SJIS", CharsetDetector.guessEncoding("\u3053\u3093\u306b\u3061\u306f".getBytes(java.nio.charset.Charset.forName("Shift_JIS")), null));
        // A CHARACTER_SET hint is returned as given, whatever the bytes hold.
        assertEquals("UTF-16", CharsetDetector.guessEncoding(new byte[] {1, 2}, Collections.singletonMap(DecodeHintType.CHARACTER_SET, "UTF-16")));
    }
}
