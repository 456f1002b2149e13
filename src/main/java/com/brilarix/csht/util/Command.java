package com.brilarix.csht.util;

/**
 * Fixed ESC/POS commands sent as they are.
 */
public class Command {

    // ESC a 1: centre
    public static final byte[] ESC_Align_MD = new byte[]{0x1B, 0x61, 0x01};
    // ESC a 0: left
    public static final byte[] ESC_Align_LF = new byte[]{0x1B, 0x61, 0x00};
}
