package com.mirivo.support.utils;

import java.util.Vector;

/**
 * Common string utilities.
 */
public class StringUtils {

	/**
	 * Return padded string from left to given length.
	 * 
	 * @param string
	 *            Original string
	 * @param length
	 *            Max length
	 * @param padChar
	 *            Pad character
	 * @return Padded string
	 */
	public static final String padLeft(String string, int length, char padChar) {
		StringBuffer padded = new StringBuffer(string);
		// A string already at or over length is returned unchanged, never truncated.
		while (padded.length() < length) {
			padded.insert(0, padChar);
		}
		return padded.toString();
	}

	/**
	 * Return padded string from right to given length.
	 * 
	 * @param string
	 *            Original string
	 * @param length
	 *            Max length
	 * @param padChar
	 *            Pad character
	 * @return Padded string
	 */
	public static final String padRight(String string, int length, char padChar) {
		StringBuffer padded = new StringBuffer(string);
		while (padded.length() < length) {
			padded.append(padChar);
		}
		return padded.toString();
	}

	/**
	 * Convert the java string to bytes using ANSI encoding. If code page
	 * 1251 is given, convert unicode to codepage 1251 (Cyrillic).
	 * 
	 * @param string
	 *            Source string
	 * @param data
	 *            Destination buffer
	 * @param offset
	 *            Offset in destination buffer
	 * @param codePage
	 *            Code page
	 */
	public static final void toAnsi(String string, byte[] data, int offset, int codePage) {
		if (string != null) {
			for (int i = 0; i < string.length(); i++) {
				char ch = string.charAt(i);
				// The caller must leave room for string.length() bytes from offset. The low byte
				// of the char is written first and stays when no code page entry matches.
				data[offset + i] = (byte) ch;
				if (ch >= 0x80) {
					if (codePage == 1251) {
						for (int j = 0; j < Constants.CP_1251.length; j += 2) {
							// CP_1251 holds pairs, char at even index and byte value at the
							// following odd index.
							if (Constants.CP_1251[j] == ch) {
								data[offset + i] = (byte) Constants.CP_1251[j + 1];
								break;
							}
						}
					} else {
						data[offset + i] = (byte) ch;
					}
				}
			}
		}
	}

	/**
	 * Convert the byte array to java string using ANSI encoding. If code page
	 * 1251 is given, convert codepage 1251 (Cyrillic) to unicode.
	 * 
	 * @param data
	 *            Source buffer
	 * @param offset
	 *            Offset in source buffer
	 * @param length
	 *            Number of bytes to convert
	 * @param codePage
	 *            Code page
	 * @return Converted string
	 */
	public static final String toUnicode(byte[] data, int offset, int length, int codePage) {
		StringBuffer sb = new StringBuffer(length);
		for (int i = 0; i < length; i++) {
			char ch = (char) (data[offset + i] & 0xFF);
			if (ch < 0x80) {
				sb.append(ch);
			} else {
				if (codePage == 1251) {
					for (int j = 0; j < Constants.CP_1251.length; j += 2) {
						// Reverse lookup on the same pairs; a byte with no entry is dropped, so
						// the result can be shorter than length.
						if (Constants.CP_1251[j + 1] == ch) {
							sb.append((char) Constants.CP_1251[j]);
							break;
						}
					}
				} else {
					sb.append(ch);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Split the input string into substring. Substring are divided by delimiter.
	 * 
	 * @param inString
	 *            String to divide
	 * @param delimiter
	 *            Divider string
	 * 
	 * @return String Array
	 */
	public static final String[] split(String inString, String[] delimiter) {
		String retAr[] = null;
		try {
			Vector<String> list = new Vector<String>();
			int indexB, indexA = 0, d, index, dLen = 0;
			while (indexA < inString.length()) {
				indexB = -1;
				for (d = 0; d < delimiter.length; d++) {
					index = inString.indexOf(delimiter[d], indexA);
					// The earliest match among all delimiters wins, and its length decides how far
					// to skip.
					if ((index != -1) && ((indexB == -1) || (index < indexB))) {
						indexB = index;
						dLen = delimiter[d].length();
					}
				}
				if (indexB == -1) {
					indexB = inString.length();
				}

				// A delimiter as the very last char ends the split without an empty trailing item,
				// so "a,," with "," gives only "a".
				if ((indexA == indexB) && (indexA == inString.length() - 1)) {
					break;
				}

				if (indexB != -1) {
					list.addElement(new String(inString.substring(indexA, indexB)));

					indexA = indexB + dLen;
				}
			}
			retAr = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				retAr[i] = list.elementAt(i);
			}
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		return retAr;
	}
	
	/**
	 * Converts double number to string with given precision. 
	 * @param n Double number
	 * @param digits Precision
	 * @return Formated string
	 */
	public static final String formatNumber(double n, int digits)
	{
		StringBuffer sb = new StringBuffer();
		// The sign is written first and the magnitude formatted, so -2.35 with 1 digit gives "-2.4".
		if (n < 0) {
			sb.append('-');
			n = -n;
		}
		if (digits > 0) {
			int whole = (int)n;
			n -= whole;
			for (int i = 0; i < digits; i++) {
				n *= 10;
			}
			// The digit after the kept ones decides rounding; for 2.346 with 2 digits, 34.6
			// becomes 35, giving "2.35".
			n = ((n * 10) % 10) >= 5 ? n + 1 : n;
			String nstr = Integer.toString((int)n);
			// A fraction that rounds up to a whole one carries into the integer part; 2.996 with
			// 2 digits gives "3.00".
			if (nstr.length() > digits) {
				whole++;
				nstr = nstr.substring(1);
			}
			sb.append(whole);
			sb.append('.');
			// Restores leading zeros of the fraction; 2.05 gives 5, written as "05".
			if (nstr.length() < digits) {
				for (int i = 0; i < digits - nstr.length(); i++) {
					sb.append('0');
				}
			}
			sb.append(nstr);
		} else {
			// With no decimals, the first fractional digit rounds to an integer, so 2.7 gives "3".
			sb.append((int)((n * 10) % 10 >= 5 ? n + 1 : n));
			
		}
		return sb.toString();
	}
}
