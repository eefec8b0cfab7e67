/*
 * Turns a grayscale luminance image into a black-and-white BitMatrix by local thresholding over
 * 8x8-pixel blocks. getBlackMatrix has computeBlackPoints find one black point per block.
 * calculateThresholds then averages the 5x5 neighbourhood of those points around each block, and
 * fillBlock marks that block's pixels at or below the average. The result is cached per instance,
 * and images under 40 pixels in either dimension use the inherited global histogram method
 * instead.
 */
package barcode.decode;

import com.google.zxing.Binarizer;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;

public final class BlockThresholdBinarizer extends GlobalHistogramBinarizer {
  private BitMatrix blackMatrix;

  public BlockThresholdBinarizer(LuminanceSource source) {
    super(source);
  }

  private static int[][] computeBlackPoints(byte[] pixels, int subWidth, int subHeight, int width, int height) {
    // Blocks that would run past the right or bottom edge are shifted back to end at the edge; for
    // example, width 45 gives six block columns, and the last one starts at 37 rather than 40,
    // overlapping its neighbour.
    int maxYOffset = height - 8;
    int maxXOffset = width - 8;
    int[][] blackPoints = new int[subHeight][subWidth];
    for (int y = 0; y < subHeight; y++) {
      int yOffset = y << 3;
      if (yOffset > maxYOffset) yOffset = maxYOffset;
      for (int x = 0; x < subWidth; x++) {
        int xOffset = x << 3;
        if (xOffset > maxXOffset) xOffset = maxXOffset;
        int sum = 0;
        int min = 0xFF;
        int max = 0;
        // Once a block's range exceeds 24, only the sum is still needed, so the inner while adds
        // the remaining rows without min/max checks; yy reaches 8 there, and this loop's yy++ then
        // ends it.
        for (int yy = 0, offset = yOffset * width + xOffset; yy < 8; yy++, offset += width) {
          for (int xx = 0; xx < 8; xx++) {
            int pixel = pixels[offset + xx] & 0xFF;
            sum += pixel;
            if (pixel < min) min = pixel;
            if (pixel > max) max = pixel;
          }
          // short-circuit min/max tests once dynamic range is met
          if (max - min > 24) {
            // finish the rest of the rows quickly
            while (++yy < 8) {
              offset += width;
              for (int xx = 0; xx < 8; xx++) sum += pixels[offset + xx] & 0xFF;
            }
          }
        }

        // The default estimate is the average of the values in the block.
        int average = sum >> 6;
        // The sum >> 6 above divides by the block's 64 pixels. A range of 24 or less counts as a
        // flat block, so that average is replaced.
        if (max - min <= 24) {
          // Low variation within the block: use half the min for the block.
          average = min / 2;

          if (y > 0 && x > 0) {
            // Blocks that have neighbors compare their min to the weighted average of the
            // previously calculated black points above, to the left and diagonally.
            int averageNeighborBlackPoint = (blackPoints[y-1][x] + (2 * blackPoints[y][x-1]) + blackPoints[y-1][x-1]) / 4;
            // Example: neighbours of 100 above, 80 to the left and 60 diagonally give (100 + 160 +
            // 60) / 4 = 80, and a block minimum of 70 is below that, so the block takes 80.
            // First-row and first-column blocks skip this step.
            if (min < averageNeighborBlackPoint) {
              average = averageNeighborBlackPoint;
            }
          }
        }
        blackPoints[y][x] = average;
      }
    }
    return blackPoints;
  }

  private static void calculateThresholds(byte[] pixels, int subWidth, int subHeight, int width, int height,
      int[][] blackPoints, BitMatrix matrix) {
    int maxYOffset = height - 8;
    int maxXOffset = width - 8;
    for (int y = 0; y < subHeight; y++) {
      int yOffset = y << 3;
      if (yOffset > maxYOffset) yOffset = maxYOffset;
      // Clamping to 2..subHeight-3 keeps the 5x5 window inside the grid, so edge blocks reuse the
      // nearest full window; the 40-pixel minimum in getBlackMatrix guarantees at least five
      // blocks per side.
      int top = clamp(y, 2, subHeight - 3);
      for (int x = 0; x < subWidth; x++) {
        int xOffset = x << 3;
        if (xOffset > maxXOffset) xOffset = maxXOffset;
        int left = clamp(x, 2, subWidth - 3);
        int sum = 0;
        for (int z = -2; z <= 2; z++) {
          int[] blackRow = blackPoints[top + z];
          sum += blackRow[left - 2] + blackRow[left - 1] + blackRow[left] + blackRow[left + 1] + blackRow[left + 2];
        }
        // Integer division of the 25 black points rounds down.
        int average = sum / 25;
        fillBlock(pixels, xOffset, yOffset, average, width, matrix);
      }
    }
  }

  private static int clamp(int value, int min, int max) {
    if (value < min) {
      return min;
    }
    if (value > max) {
      return max;
    }
    return value;
  }

  private static void fillBlock(byte[] pixels, int xOffset, int yOffset, int threshold, int stride,
      BitMatrix matrix) {
    // Only sets bits and never clears them, so where edge blocks overlap, a pixel ends up black if
    // either block's threshold marks it.
    for (int y = 0, offset = yOffset * stride + xOffset; y < 8; y++, offset += stride) {
      for (int x = 0; x < 8; x++) {
        // Comparison needs to be <= so that black == 0 pixels are black even if the threshold is 0.
        if ((pixels[offset + x] & 0xFF) <= threshold) {
          matrix.set(xOffset + x, yOffset + y);
        }
      }
    }
  }

  @Override
  public Binarizer createBinarizer(LuminanceSource source) {
    // A fresh instance starts with an empty cache, so each source gets its own matrix.
    return new BlockThresholdBinarizer(source);
  }

  @Override
  public BitMatrix getBlackMatrix() throws NotFoundException {
    // Computed once and cached for later requests.
    if (blackMatrix != null) {
      return blackMatrix;
    }
    LuminanceSource source = getLuminanceSource();
    int width = source.getWidth();
    int height = source.getHeight();
    if (width >= 40 && height >= 40) {
      byte[] pixels = source.getMatrix();
      // Rounds up to whole blocks; for width 45, 45 >> 3 = 5 and 45 & 7 = 5, so subWidth becomes
      // 6.
      int subWidth = width >> 3;
      if ((width & 0x07) != 0) {
        subWidth++;
      }
      int subHeight = height >> 3;
      if ((height & 0x07) != 0) {
        subHeight++;
      }
      int[][] blackPoints = computeBlackPoints(pixels, subWidth, subHeight, width, height);

      BitMatrix newMatrix = new BitMatrix(width, height);
      calculateThresholds(pixels, subWidth, subHeight, width, height, blackPoints, newMatrix);
      blackMatrix = newMatrix;
    } else {
      // Images smaller than 40x40 use the superclass's result.
      blackMatrix = super.getBlackMatrix();
    }
    return blackMatrix;
  }

}
