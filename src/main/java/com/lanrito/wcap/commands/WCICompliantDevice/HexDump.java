package com.lanrito.wcap.commands.WCICompliantDevice;

/**
 * Conversions between bytes and hex text for the IR frames.
 */
public class HexDump {
	
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Turns a string of hex digit pairs, such as "00063D", into its bytes.
	 */
	public static byte[] hexStringToByteArray(String s) {
		// An odd trailing digit is ignored. A non-hex pair throws NumberFormatException.
		byte[] data = new byte[s.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}
	
	/**
	 * Two upper-case hex digits per byte, no separators.
	 */
	public static String toHexString(byte[] array) {
		StringBuilder sb = new StringBuilder();
		for (byte b : array) {
			// Masking with 0x0F removes the sign extension of negative bytes. Example: (byte)0xF3
			// becomes "F3".
			sb.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
		}
		return sb.toString();
	}
	
	/**
	 * Text for the log: the bytes from offset, 16 to a line, each line led by its offset.
	 */
	public static String dumpHexString(byte[] array, int offset, int length) {
		StringBuilder sb = new StringBuilder();
		// Example: 20 bytes give a "0000:" line of 16 bytes and a "0010:" line of 4. Offsets are
		// relative to the offset argument.
		for (int i = offset; i < offset + length; i += 16) {
			int end = Math.min(i + 16, offset + length);
			byte[] line = new byte[end - i];
			System.arraycopy(array, i, line, 0, line.length);
			sb.append(String.format("%04X: ", i - offset)).append(toHexString(line).replaceAll("(..)", "$1 ").trim()).append("\n");
		}
		return sb.toString();
	}
}
