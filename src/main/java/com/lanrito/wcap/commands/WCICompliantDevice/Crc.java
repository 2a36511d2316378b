/*
 * Computes a 16-bit CRC over a byte range. It starts from 0xFFFF and feeds each byte through a
 * 16-entry table four bits at a time, low nibble first.
 */
package com.lanrito.wcap.commands.WCICompliantDevice;

public class Crc {

    private static final int[] CRC16_Lookup_4 = {0X0000, 0XCC01, 0XD801, 0X1400, 
        0XF001, 0X3C00, 0X2800, 0XE401,
        0XA001, 0X6C00, 0X7800, 0XB401, 
        0X5000, 0X9C01, 0X8801, 0X4400 };

    private static int CRC16_Update4Bits(int crc, int val) {
        // Only the low four bits of crc ^ val index the table, so the sign extension that
        // buffer[i] >> 4 gives negative bytes has no effect.
        return ((crc >> 4) ^ CRC16_Lookup_4[((crc ^ val) & 0x0F)]);
    }

    public static short ComputeCRC16(byte[] buffer) {
        return ComputeCRC16(buffer, 0, buffer.length);
    }

    public static short ComputeCRC16(byte[] buffer, int offset, int len) {
        int crc = 0XFFFF;

        for (int i = offset; i < offset + len; i++) {
            crc = CRC16_Update4Bits(crc, buffer[i] & 0x0f);
            crc = CRC16_Update4Bits(crc, buffer[i] >> 4); 
        }

        return (short)crc;
    }
}
