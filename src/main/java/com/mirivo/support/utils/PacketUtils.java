package com.mirivo.support.utils;

/**
 * Common protocol utilities.
 */
public class PacketUtils {

	/**
	 * Return extracted data from buffer.
	 * 
	 * @param buffer
	 *            Packet buffer
	 * @param pos
	 *            Number of leading bytes to skip
	 * @param offset
	 *            Number of trailing bytes to skip
	 * @return Extracted data
	 */
	public static final byte[] extractData(byte[] buffer, int pos, int offset) {
		// Copies the bytes between the skipped head and tail; a 10 byte packet with pos 2 and
		// offset 1 yields the 7 bytes at indices 2..8. If pos plus offset exceeds the length,
		// array creation throws.
		byte[] data = new byte[buffer.length - (pos + offset)];
		System.arraycopy(buffer, pos, data, 0, data.length);
		return data;
	}

	/**
	 * Return 8 bit command only.
	 * 
	 * @param buffer
	 *            Packet buffer
	 * @return Unsigned value of the first byte
	 */
	public static final int extractCommand(byte[] buffer) {
		return buffer[0] & 0xFF;
	}

	/**
	 * CRC is calculated form package, ignoring the last byte. Returns crc.
	 * 
	 * @param buffer
	 *            Packet buffer
	 * @return XOR of the bytes
	 */
	public static final int calculateCrc(byte[] buffer) {
		// The last byte is left out because it holds the checksum itself.
		return calculateCrc(buffer, 1);
	}

	/**
	 * Calculate crc for buffer. Last bytes in buffer are ignored byte offset.
	 * 
	 * @param buffer
	 *            Packet buffer
	 * @param offset
	 *            Number of trailing bytes to ignore
	 * @return XOR of the bytes
	 */
	public static final int calculateCrc(byte[] buffer, int offset) {
		int crc = 0;
		for (int i = 0; i < buffer.length - offset; i++) {
			// Masking keeps each term, and so the result, within 0..255.
			crc ^= buffer[i] & 0xFF;
		}
		return crc;
	}
}
