/*
 * Guesses the text encoding of raw barcode bytes and returns "UTF8", "SJIS", "ISO8859_1" or the
 * platform default name. A CHARACTER_SET hint wins outright. Otherwise a single pass tracks
 * whether the bytes could still be valid UTF-8, ISO-8859-1 or Shift_JIS, plus counts used to break
 * ties. The checks after the loop then choose in a fixed order of preference.
 */
package barcode.decode;

import com.google.zxing.DecodeHintType;

import java.nio.charset.Charset;
import java.util.Map;

public abstract class CharsetDetector {
    private static final String defaultCharset = Charset.defaultCharset().name();
    /**
     * True when the default charset's name equals SJIS or EUC_JP, ignoring case; it lets Shift_JIS
     * win on validity alone.
     */
    private static final boolean isJapaneseCharset = "SJIS"
            .equalsIgnoreCase(defaultCharset)
            || "EUC_JP"
                    .equalsIgnoreCase(defaultCharset);

    public static String guessEncoding(byte[] bytes, Map hints) {
        if (hints != null) {
            DecodeHintType characterSetECI = DecodeHintType.CHARACTER_SET;
            if (hints.containsKey(characterSetECI)) {
                // The hint's toString is returned as it is, without any check that it names a
                // known charset.
                return hints.get(characterSetECI).toString();
            }
        }
        int length = bytes.length;
        boolean canBeISO88591 = true;
        boolean canBeShiftJIS = true;
        boolean canBeUTF8 = true;
        int utf8BytesLeft = 0;
        int utf2BytesChars = 0;
        int utf3BytesChars = 0;
        int utf4BytesChars = 0;
        int doubleBytesLeft = 0;
        int maybeSingleByteKatakanaCount = 0;
        int maxSingleByteKatakanaLen = 0;
        int maxDoubleByteLen = 0;
        int curSingleByteKatakanaLen = 0;
        int curDoubleByteLen = 0;
        int suspiciousISO88591Count = 0;
        // Requires more than three bytes, so three bytes holding only the marker do not count as
        // having one.
        boolean hasBOM = length > 3 && bytes[0] == (byte) 0xEF && bytes[1] == (byte) 0xBB && bytes[2] == (byte) 0xBF;
        // The loop stops early once all three encodings are ruled out.
        for (int i = 0; i < length && (canBeISO88591 || canBeShiftJIS || canBeUTF8); i++) {
            int value = bytes[i] & 0xFF;
            // UTF-8 stuff
            if (canBeUTF8) {
                // A lead byte 110xxxxx owes one continuation byte, 1110xxxx two and 11110xxx
                // three. A 10xxxxxx lead, an 11111xxx byte, or an ASCII byte where a continuation
                // is owed rules UTF-8 out. For C3 A9, C3 owes one byte and counts a two-byte
                // character, and A9 pays it.
                if (utf8BytesLeft > 0) {
                    if ((value & 0x80) == 0) {
                        canBeUTF8 = false;
                    } else {
                        utf8BytesLeft--;
                    }
                } else if ((value & 0x80) != 0) {
                    if ((value & 0x40) == 0) {
                        canBeUTF8 = false;
                    } else {
                        utf8BytesLeft++;
                        if ((value & 0x20) == 0) {
                            utf2BytesChars++;
                        } else {
                            utf8BytesLeft++;
                            if ((value & 0x10) == 0) {
                                utf3BytesChars++;
                            } else {
                                utf8BytesLeft++;
                                if ((value & 0x08) == 0) {
                                    utf4BytesChars++;
                                } else {
                                    canBeUTF8 = false;
                                }
                            }
                        }
                    }
                }
            }
            // ISO-8859-1 stuff
            if (canBeISO88591) {
                // Bytes 0x80–0x9F are control codes, not printable ISO-8859-1. Bytes 0xA0–0xBF,
                // 0xD7 and 0xF7 are legal but counted as suspicious for the later one-in-ten test.
                if (value > 0x7F && value < 0xA0) {
                    canBeISO88591 = false;
                } else if (value > 0x9F && (value < 0xC0 || value == 0xD7 || value == 0xF7)) {
                    suspiciousISO88591Count++;
                }
            }
            // Shift_JIS stuff
            if (canBeShiftJIS) {
                // A trail byte must lie in 0x40–0xFC and must not be 0x7F; its continue skips the
                // katakana reset at the end, which the lead byte has already done.
                if (doubleBytesLeft > 0) {
                    // 40 to 7E; 80 to FC
                    if (value < 0x40 || value == 0x7F || value > 0xFC) {
                        canBeShiftJIS = false;
                    } else {
                        doubleBytesLeft--;
                        continue;
                    }
                } else if (value == 0x80 || value == 0xA0 || value > 0xEF) {
                    // no bytes at 0x80, 0xA0 or > 0xEF
                    canBeShiftJIS = false;
                } else if (value > 0xA0 && value < 0xE0) {
                    // Bytes 0xA1–0xDF are single-byte half-width katakana; each extends the
                    // current katakana run and ends any double-byte run.
                    maybeSingleByteKatakanaCount++;
                    curSingleByteKatakanaLen++;
                    if (curSingleByteKatakanaLen > maxSingleByteKatakanaLen) {
                        maxSingleByteKatakanaLen = curSingleByteKatakanaLen;
                    }
                    curDoubleByteLen = 0;
                    continue;
                } else if (value > 0x7F) {
                    // Bytes 0x81–0x9F and 0xE0–0xEF start a two-byte character and extend the
                    // current double-byte run.
                    doubleBytesLeft++;
                    curDoubleByteLen++;
                    if (curDoubleByteLen > maxDoubleByteLen) {
                        maxDoubleByteLen = curDoubleByteLen;
                    }
                } else
                    curDoubleByteLen = 0;
                curSingleByteKatakanaLen = 0;
            }
        }

        // Input that ends in the middle of a character still owes bytes, which rules that encoding
        // out.
        if (canBeUTF8) {
            // still okay if it finds all resolved bytes
            canBeUTF8 = utf8BytesLeft <= 0;
        }
        if (canBeShiftJIS) {
            // still okay if it finds all resolved bytes
            canBeShiftJIS = doubleBytesLeft <= 0;
        }
        // UTF-8 is chosen here only with a marker or at least one multi-byte character; non-empty
        // pure ASCII falls through and ends as ISO8859_1.
        if (canBeUTF8) {
            if (hasBOM || (utf2BytesChars + utf3BytesChars + utf4BytesChars > 0)) {
                return "UTF8";
            }
        }
        // Shift_JIS needs a run of three or more katakana or double-byte characters, unless the
        // default charset is Japanese.
        if (canBeShiftJIS) {
            if (isJapaneseCharset
                    || (maxSingleByteKatakanaLen >= 3 || maxDoubleByteLen >= 3)) {
                return "SJIS";
            }
        }
        if (canBeISO88591 && canBeShiftJIS) {
            // A single run of exactly two katakana, or suspicious bytes making up at least a tenth
            // of the input, tips a tie to Shift_JIS; for example, 2 suspicious bytes in 20 gives
            // 20 >= 20. An empty array also returns SJIS, since 0 >= 0.
            if ((maxSingleByteKatakanaLen == 2 && maybeSingleByteKatakanaCount == 2)
                    || (suspiciousISO88591Count * 10 >= length)) {
                return "SJIS";
            }
            return "ISO8859_1";
        } else if (canBeISO88591) {
            return "ISO8859_1";
        } else if (canBeShiftJIS) {
            return "SJIS";
        } else if (canBeUTF8) {
            return "UTF8";
        } else {
            // Reached only when all three candidates were ruled out.
            return defaultCharset;
        }
    }
}
