package com.brilarix.csht.util;

import java.io.UnsupportedEncodingException;

/**
 * Builds ESC/POS command bytes. Each method returns null for arguments the printer cannot take.
 */
public class PrinterCommand {

    /**
     * ESC @: resets the printer to its defaults.
     */
    public static byte[] POS_Set_PrtInit() {
        return new byte[]{0x1B, 0x40};
    }

    /**
     * LF: prints the buffer and feeds one line.
     */
    public static byte[] POS_Set_LF() {
        return new byte[]{0x0A};
    }

    /**
     * ESC J n: prints the buffer and feeds n dots (0-255).
     */
    public static byte[] POS_Set_PrtAndFeedPaper(int feed) {
        if (feed < 0 || feed > 255) return null;
        return new byte[]{0x1B, 0x4A, (byte) feed};
    }

    /**
     * GS V 66 n: feeds n dots (0-255), then cuts.
     */
    public static byte[] POS_Set_Cut(int cut) {
        if (cut < 0 || cut > 255) return null;
        return new byte[]{0x1D, 0x56, 0x42, (byte) cut};
    }

    /**
     * ESC t codepage, GS ! size, ESC M font, then the text in the given encoding. widthTimes and
     * heightTimes are the extra magnification, 0 (normal) to 7; fontType is 0 (A) or 1 (B).
     */
    public static byte[] POS_Print_Text(String text, String encoding, int codepage,
                                        int widthTimes, int heightTimes, int fontType) {
        if (text == null || codepage < 0 || codepage > 255 || widthTimes < 0 || widthTimes > 7
                || heightTimes < 0 || heightTimes > 7 || fontType < 0 || fontType > 1) {
            return null;
        }
        byte[] data;
        try {
            data = text.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        byte[] head = new byte[]{
                0x1B, 0x74, (byte) codepage,
                0x1D, 0x21, (byte) ((widthTimes << 4) | heightTimes),
                0x1B, 0x4D, (byte) fontType};
        byte[] out = new byte[head.length + data.length];
        System.arraycopy(head, 0, out, 0, head.length);
        System.arraycopy(data, 0, out, head.length, data.length);
        return out;
    }
}
