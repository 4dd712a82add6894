/*
 * Folds each byte into a running 16-bit CRC that starts at 0, using the parity of the mixed byte
 * to decide the 0xc001 feedback; empty input returns 0.
 */
package com.evraren.mobile.sdk.data.c;

/**
 * Compact table-less 16-bit CRC implementation.
 */
public final class CrcCalculator {

    /**
     * Entry n holds the parity of n's four bits, so XORing the entries for the two nibbles gives
     * the parity of the whole byte.
     */
    private static final int[] BIT_TABLE = {0, 1, 1, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0, 1, 1, 0};

    public static int calculate(final byte[] data) {
        int crc = 0;
        for (int nCnt = data.length, i = 0; i < nCnt; i++) {
            int tmp = (data[i] ^ (crc & 0xff)) & 0xff;
            crc = (crc & 0xffff) >>> 8;
            if ((BIT_TABLE[tmp & 0xf] ^ BIT_TABLE[tmp >>> 4]) == 1) {
                crc = crc ^ 0xc001;
            }
            crc = crc ^ (tmp << 6) ^ (tmp << 7);
        }
        return crc;
    }

}
