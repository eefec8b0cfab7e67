/*
 * Renders text as a black-and-white barcode Bitmap using ZXing's MultiFormatWriter. Both methods
 * percent-encode the text, encode it at a fixed pixel size that depends on whether the format is
 * CODE_128, and copy the resulting bit matrix into an ARGB_8888 bitmap pixel by pixel. They differ
 * only in the sizes they pick and in whether an encoding failure is logged. Each returns null when
 * ZXing rejects the input.
 */
package app.coupon;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

public abstract class BarcodeBitmaps {
    /**
     * Sizes by format: CODE_128 gets a wide 1000 x 304 strip, and every other format gets a 450 x
     * 450 square. A WriterException returns null with nothing logged. A null type throws
     * NullPointerException at the equals call.
     */
    public static Bitmap createBarcodeBitmapSized(String contentsToEncode, BarcodeFormat type) {

        int barcodeWidth = 1000;
        int barcodeHeight = 304;

        if (!(type.equals(BarcodeFormat.CODE_128))) {
            barcodeWidth = 450;
            barcodeHeight = 450;
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        // The text is percent-encoded with Uri.encode before it is encoded, so a space is stored
        // in the barcode as %20 and a scanner reads back the encoded form.
        contentsToEncode = Uri.encode(contentsToEncode, "utf-8");
        try {
            BitMatrix result = writer.encode(contentsToEncode, type, barcodeWidth, barcodeHeight);

            int w = barcodeWidth;
            int h = barcodeHeight;
            int[] pixels = new int[w * h];
            // The matrix is copied row-major into one int array, with offset y * w marking the
            // start of row y. For example, module (x=5, y=2) in a 1000-wide code lands at index
            // 2005. Set modules become black and all others white.
            for (int y = 0; y < h; y++) {
                int offset = y * w;
                for (int x = 0; x < w; x++) {
                    pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }

            // ARGB_8888 uses four bytes per pixel, so a 1000 x 1000 code needs about 4 MB here,
            // plus an int array of the same size.
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (WriterException e) {
            return null;
        }
    }

    /**
     * Starts from a 1000 x 1000 square and cuts only the height to 300 for CODE_128. Unlike the
     * sized variant, an encoding failure prints its stack trace before null is returned.
     */
    public static Bitmap createBarcodeBitmap(String contentsToEncode, BarcodeFormat type) {

        int barcodeWidth = 1000;
        int barcodeHeight = 1000;

        if (type.equals(BarcodeFormat.CODE_128)) {
            barcodeHeight = 300;
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        contentsToEncode = Uri.encode(contentsToEncode, "utf-8");
        try {
            BitMatrix result = writer.encode(contentsToEncode, type, barcodeWidth, barcodeHeight);

            int w = barcodeWidth;
            int h = barcodeHeight;
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                int offset = y * w;
                for (int x = 0; x < w; x++) {
                    pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }
}
