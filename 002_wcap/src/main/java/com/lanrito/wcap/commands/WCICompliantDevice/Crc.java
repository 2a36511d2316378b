package com.lanrito.wcap.commands.WCICompliantDevice;

public class Crc {
    private static final int[] CRC16_Lookup_4;

    private static int CRC16_Update4Bits(int crc, int val) {
        int nTblVal = CRC16_Lookup_4[(val ^ crc) & 0x0F];
        return (crc >> 4) ^ nTblVal;
    }

    public static short ComputeCRC16(final byte[] buffer) {
        return ComputeCRC16(buffer, 0, buffer.length);
    }

    public static short ComputeCRC16(final byte[] buffer, int offset, int len) {
        int crc = 0xFFFF;
        int val;
        for (int i = offset; i < (offset + len); i++) {
            val = buffer[i] & 0xF;
            crc = CRC16_Update4Bits(crc, val);
            val = (buffer[i]) >> 4;
            crc = CRC16_Update4Bits(crc, val);
        }
        return (short) crc;
    }

    static {
        CRC16_Lookup_4 = new int[16];
        CRC16_Lookup_4[1] = 52225;
        CRC16_Lookup_4[2] = 55297;
        CRC16_Lookup_4[3] = 5120;
        CRC16_Lookup_4[4] = 61441;
        CRC16_Lookup_4[5] = 15360;
        CRC16_Lookup_4[6] = 10240;
        CRC16_Lookup_4[7] = 58369;
        CRC16_Lookup_4[8] = 40961;
        CRC16_Lookup_4[9] = 27648;
        CRC16_Lookup_4[10] = 30720;
        CRC16_Lookup_4[11] = 46081;
        CRC16_Lookup_4[12] = 20480;
        CRC16_Lookup_4[13] = 39937;
        CRC16_Lookup_4[14] = 34817;
        CRC16_Lookup_4[15] = 17408;
    }
}
