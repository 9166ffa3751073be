/*
 * Drives a reader device over a pair of byte streams using a framed request/reply protocol, and
 * exposes smart card, MIFARE, touch screen and barcode functions through inner classes that all
 * send through the shared executeCmd path. Each request is a 4-byte header (command code, a zero
 * byte, a 16-bit big-endian payload length) followed by the payload, written to the output stream.
 * A background thread started in the constructor reads frames: frames flagged STATUS_AUTO go to
 * listeners, and all others go into a single shared buffer that response polls. executeCmd is
 * synchronized on the reader, so only one command is in flight per instance, and it keeps the
 * status bytes of the last reply in fields. Once mLastError is set, by close or by a read failure,
 * the reader loop stops and the connection listener is notified.
 */
package com.mirivo.api.universalreader;

import com.mirivo.api.smartcard.AnswerToReset;
import com.mirivo.api.smartcard.ResponseAPDU;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Instances own the two streams passed in and one reader thread; inner reader objects hold no
 * state of their own, so their commands are all serialized by this outer instance's lock.
 */
public final class UniversalReader {
	
	/**
	 * Values of status byte 2 on an error reply; executeCmd passes that byte unchanged to
	 * UniversalReaderException.
	 */
	public static final int ERROR_0K			= 0;
	public static final int ERROR_INVALID		= 1;
	public static final int ERROR_NOTPERMITTED	= 2;
	public static final int ERROR_CARD			= 3;
	public static final int ERROR_SYNTAX		= 4;
	public static final int ERROR_NORESPONCE	= 5;
	public static final int ERROR_NODATA		= 6;	
	
	public static final int ERROR_BARCODE			= 16;
	public static final int ERROR_BARCODE_NODATA	= 17;
	public static final int ERROR_BARCODE_INVALID	= 18;
	public static final int ERROR_BARCODE_NOTPRESENT= 19;
	
	/**
	 * checkMifareStatus passes the reply's first byte as a signed byte, so a reply byte 0xFF
	 * arrives as -1 and 0xF6 as -10, which lines up with these negative values.
	 */
	public static final int ERROR_MIFARE_TIMEOUT		= -1;
	public static final int ERROR_MIFARE_COLLISION		= -2;
	public static final int ERROR_MIFARE_PARITY			= -3;
	public static final int ERROR_MIFARE_FRAME			= -4;
	public static final int ERROR_MIFARE_CRC			= -5;
	public static final int ERROR_MIFARE_FIFO			= -6;
	public static final int ERROR_MIFARE_EEPROM			= -7;
	public static final int ERROR_MIFARE_KEY			= -8;
	public static final int ERROR_MIFARE_GENERIC		= -9;
	public static final int ERROR_MIFARE_AUTHENTICATION	= -10;
	public static final int ERROR_MIFARE_CODE			= -11;
	public static final int ERROR_MIFARE_BIT			= -12;
	public static final int ERROR_MIFARE_ACCESS			= -13;
	public static final int ERROR_MIFARE_VALUE			= -14;
		
	
	/**
	 * Bit flags combined in the 32-bit value getCapabilities returns; test one with (caps &
	 * CAPABILITY_SMARTCARD) != 0.
	 */
	public static final int CAPABILITY_DEBUG		= 0x00000001;
	public static final int CAPABILITY_SMARTCARD	= 0x00000002;
	public static final int CAPABILITY_BARCODE		= 0x00000004;
	public static final int CAPABILITY_TOUCHSCREEN	= 0x00000008;
	public static final int CAPABILITY_GSM			= 0x00000010;
	public static final int CAPABILITY_MIFARE		= 0x00000020;
	public static final int CAPABILITY_BUTTON		= 0x00000040;
	public static final int CAPABILITY_LCD2X16		= 0x00000080;
	public static final int CAPABILITY_FIRMWARE		= 0x00000100;
	public static final int CAPABILITY_MAGNETIC		= 0x00000200;
	public static final int CAPABILITY_EV15			= 0x00000400;
	
	/**
	 * Sent by setButton as the second payload byte of a COMMAND_POWER request.
	 */
	public static final int BUTTON_MODE_NONE 	= 0;
	public static final int BUTTON_MODE_BARCODE = 1;
	public static final int BUTTON_MODE_STATUS 	= 2;
	
	/**
	 * Command codes go into header byte 0 of a request.
	 */
	private static final int COMMAND_IDENTIFICATION 	= 0x01;
	private static final int COMMAND_POWER 				= 0x02;
	private static final int COMMAND_SMARTCARD_AVAILABLE= 0x03;
	private static final int COMMAND_GET_STATUS 		= 0x05;
	
	private static final int COMMAND_SMARTCARD_SELECT 	= 0x06;
	
	private static final int COMMAND_TOUCHSCREEN_GETCOORDS 		= 0x31;
	
	private static final int COMMAND_BARCODE_READ 				= 0x21;	
	
	private static final int COMMAND_SMARTCARD_APDU_OUT 		= 0x11;
	private static final int COMMAND_SMARTCARD_APDU_IN 			= 0x12;
	private static final int COMMAND_SMARTCARD_RESET 			= 0x10;
	private static final int COMMAND_SMARTCARD_C_APDU			= 0x13;
	
	private static final int COMMAND_MIFARE 					= 0x39;
	
	private static final int COMMAND_CAPABILITIES 			= 0xFE;

	/**
	 * Header: byte 0 is the command (status byte 1 in replies), byte 1 is zero in requests (status
	 * byte 2 in replies), and bytes 2-3 hold the payload length. request rejects payloads over
	 * 2044 bytes, and the reader thread ends on incoming frames over 2048 bytes.
	 */
	private static final int PACKET_HEADER_SIZE 	= 4;
	private static final int PACKET_MAX_SIZE 		= 2048;

	/**
	 * Timeouts in milliseconds; response polls every 10 ms until the limit passes. Barcode reads
	 * get the longer limit.
	 */
	private static final int IO_TIME 				= 5000;
	private static final int BARCODE_IO_TIME 		= 6000;
	
	/**
	 * Bits of status byte 1 in replies: ERROR means status byte 2 holds an error code, AUTO marks
	 * unsolicited event frames, and MULTIFRAME means more payload follows in the next frame.
	 */
	private static final int STATUS_ERROR			= 0x01;
	private static final int STATUS_PRESSED 		= 0x02;
	private static final int STATUS_AUTO			= 0x04;
	private static final int STATUS_MULTIFRAME 		= 0x08;
	
	/**
	 * Static, so setDebug affects every instance; when set, every frame written or read is printed
	 * in hex.
	 */
	private static boolean sDebug = false;
	
	private InputStream mBaseInputStream;
	private OutputStream mBaseOutputStream;
	
	/**
	 * Set by close or by the reader thread on an IOException; once non-null, the reader loop and
	 * its multi-frame wait both stop.
	 */
	private IOException mLastError;
	
	private CardListener mCardListener;

	private ConnectionListener mConnListener;
	
	private ButtonListener mButtonListener;
	
	private BarcodeListener mBarcodeListener;
	
	/**
	 * Status bytes of the reply most recently taken by response; executeCmd reads them for error
	 * checking, and isButtonPressed(false) reads them as-is.
	 */
	private int mLastStatusByte1;
	private int mLastStatusByte2;
	
	/**
	 * One-frame mailbox between the reader thread and response, header included. A length of 0
	 * means empty, and the length is volatile so the polling loops see updates without taking the
	 * lock.
	 */
	private byte[] mDataBuffer;
	private volatile int mDataBufferLength;
	
	/**
	 * Each event is delivered on a newly started thread, so callbacks can run concurrently and in
	 * any order.
	 */
	public static interface BarcodeListener{
		public void onReadBarcode(int type, byte[] barcode);
		
	}
	
	public static interface ConnectionListener{
		public void onDisconnect();
		
	}

	/**
	 * processEvent calls onReadCard only when status byte 2 equals 0x82, and always passes false.
	 */
	public static interface CardListener{
		/**
		 * The method will be called when magnetic card is swiped.
		 * @param encrypted is true for encrypted card.
		 */
		public void onReadCard(boolean encrypted);
		
	}

	/**
	 * Receives the STATUS_PRESSED bit of an event frame that has no payload.
	 */
	public static interface ButtonListener{
		/**
		 * The method will be called when button state is changed.
		 * @param state if true, the button is pressed.
		 */
		public void OnButtonStateChanged(boolean state);
	}	
	
	public final class SmartCardReader {
		private SmartCardReader(){
		
		}
		
		/**
		 * 1 on, 0 off
		 * 
		 */
		public void setPower(boolean powerOn) throws IOException, UniversalReaderException{
			// COMMAND_POWER also carries device-level subcommands in the outer class (turnOff,
			// setAutoOff, setButton, playSound, displayText, getSerialNumber), told apart by their
			// first payload byte; this call sends a single byte.
			byte[] buf;
			if (powerOn)
				buf = new byte[] {1};
			else
				buf = new byte[] {0};
			
			executeCmd(COMMAND_POWER, buf);
		}
		
		/**
			* Reset card in the reader.
		 * @return Answer To Reset.
		 * @throws IOException
		 * @throws UniversalReaderException 
		 */
		public AnswerToReset reset() throws IOException, UniversalReaderException{
			// The reply payload, without its header, is passed whole to AnswerToReset.
			byte[] buf = executeCmd(COMMAND_SMARTCARD_RESET);
			
			return new AnswerToReset(buf);
		}
		
		/**
		 * Write APDU command to smart card.
		 * @param cla Class of command.
		 * @param ins Instructions of command.
		 * @param p1 Parameter 1 of command.
		 * @param p2 Parametet 2 of command.
		 * @param data Data.
		 * @return Response APDU.
		 * @throws IOException
		 * @throws UniversalReaderException
		 */
		public ResponseAPDU write(final int cla, final int ins, final int p1, final int p2, byte[] data) throws IOException, UniversalReaderException{
			// Null data is treated as empty, so the length byte is 0. Example: cla 0x00, ins 0xA4,
			// p1 4, p2 0 with two data bytes gives 00 A4 04 00 02 d0 d1. The length byte keeps
			// only the low 8 bits of data.length.
			int datalen = (data != null) ? data.length : 0;
			
			byte[] buf = new byte[5 + datalen];
			buf[0] = (byte) (cla & 0xff);
			buf[1] = (byte) (ins & 0xff);
			buf[2] = (byte) (p1 & 0xff);
			buf[3] = (byte) (p2 & 0xff);
			buf[4] = (byte) (datalen & 0xff);

			if (datalen > 0) {
				for (int i = 0; i < datalen; i++)
					buf[5 + i] = data[i];
			}
			
			buf = executeCmd(COMMAND_SMARTCARD_APDU_OUT, buf);
			
			return new ResponseAPDU(buf);
		}
		
		/**
		 * The caller builds the whole command, and it is sent unchanged under APDU_OUT.
		 */
		public ResponseAPDU write(final byte[] command) throws IOException, UniversalReaderException{
			if (command == null)
				throw new NullPointerException("The data is null.");	
			
			byte[] buf = executeCmd(COMMAND_SMARTCARD_APDU_OUT, command);
		
			return new ResponseAPDU(buf);		
		}
		
		/**
		 * Read APDU from smart card.
		 * @param cla Class of command.
		 * @param ins Instructions of command.
		 * @param p1 Parameter 1 of command.
		 * @param p2 Parametet 2 of command.
		 * @param lc The length of data.
		 * @return Response APDU.
		 * @throws IOException
		 * @throws UniversalReaderException
		 */
		public ResponseAPDU read(final int cla, final int ins, final int p1, final int p2, int lc) throws IOException, UniversalReaderException{			
			// The fifth byte is lc and no data bytes follow it, unlike write.
			final byte[] command = new byte[] {(byte) (cla & 0xff), (byte) (ins & 0xff), (byte) (p1 & 0xff), (byte) (p2 & 0xff), (byte) (lc & 0xff)}; 
			final byte[] buf = executeCmd(COMMAND_SMARTCARD_APDU_IN, command);
			
			return new ResponseAPDU(buf);
		}	
	
		public ResponseAPDU read(final byte[] command) throws IOException, UniversalReaderException{
			if (command == null)
				throw new NullPointerException("The data is null.");	
	
			final byte[] buf = executeCmd(COMMAND_SMARTCARD_APDU_IN, command);
		
			return new ResponseAPDU(buf);
		}	
			
		public ResponseAPDU transmit(int cla, int ins, int p1, int p2, byte[] data) throws IOException, UniversalReaderException{
			// -1 marks "no data". Null data gives a 4-byte command CLA INS P1 P2, while an empty
			// array gives 5 bytes ending in a length byte of 0.
			int datalen = -1;
			if (data != null){
				datalen = data.length;
			}
			// Without data the length byte is omitted
			byte[] buf = new byte[5 + datalen];
			buf[0] = (byte) (cla & 0xff);
			buf[1] = (byte) (ins & 0xff);
			buf[2] = (byte) (p1 & 0xff);
			buf[3] = (byte) (p2 & 0xff);

			if (datalen > -1) {
				buf[4] = (byte) (datalen & 0xff);
				for (int i = 0; i < datalen; i++)
					buf[5 + i] = data[i];
			}
			
			// Uses the C_APDU command code rather than the separate in/out codes used by read and
			// write.
			buf = executeCmd(COMMAND_SMARTCARD_C_APDU, buf);
			
			return new ResponseAPDU(buf);
			
		}
		
		public ResponseAPDU transmit(final byte[] command) throws IOException, UniversalReaderException{
			if (command == null)
				throw new NullPointerException("The data is null.");	
			
			byte[] buf = executeCmd(COMMAND_SMARTCARD_C_APDU, command);
		
			return new ResponseAPDU(buf);		
		}	
		
		/**
		 * Check if the smart card present in the reader.
		 * @return true for smart card present.
		 * @throws IOException
		 * @throws UniversalReaderException
		 */
		public boolean isCardPresent() throws IOException, UniversalReaderException{			
			byte[] buf = executeCmd(COMMAND_SMARTCARD_AVAILABLE);
	
			// Only the first reply byte is tested, and any nonzero value counts as present.
			return buf[0] != 0;
		}
		
		public void select(int slot) throws IOException, UniversalReaderException{
			// Only the low 8 bits of slot are sent.
			byte[] buf = new byte[] {(byte) (slot & 0xff)};
			executeCmd(COMMAND_SMARTCARD_SELECT, buf);
		}		
	}

	/**
	 * Every operation uses COMMAND_MIFARE. The first payload byte selects the subcommand, and the
	 * first reply byte is a status that checkMifareStatus turns into an exception when nonzero.
	 */
	public final class MifareReader {

		private MifareReader(){
		}
		
		public void setPower(boolean powerOn) throws IOException, UniversalReaderException{			
			// Subcommand 0 with an on/off second byte; unlike the others, its reply status is not
			// checked.
			byte[] buf = powerOn ? new byte[] {0, 1} : new byte[] {0, 0};			
			 
			executeCmd(COMMAND_MIFARE, buf);
		}
	
		private void checkMifareStatus(byte code) throws UniversalReaderException{
			if (code != 0)
				throw new UniversalReaderException(code);
		}
	
		public void config() throws IOException, UniversalReaderException{
			byte[] buf = new byte[] {1};
			byte[] result = executeCmd(COMMAND_MIFARE, buf);
			
			checkMifareStatus(result[0]);
		}
			
		public int request(boolean all) throws IOException, UniversalReaderException {
			byte[] buf = new byte[] {2, (byte) (all ? 1 : 0)};
			byte[] result = executeCmd(COMMAND_MIFARE, buf);
			
			checkMifareStatus(result[0]);
			
			// Reply bytes 1-2 form a big-endian 16-bit value; for example, 0x00 0x04 gives 4.
			return ((result[1] & 0xff) << 8) + (result[2] & 0xff);
		}
		
		public int anticollision() throws IOException, UniversalReaderException {
			byte[] buf = new byte[] {3};
			buf = executeCmd(COMMAND_MIFARE, buf);
			
			checkMifareStatus(buf[0]);
			
			// Reply bytes 1-4 form a big-endian int; for example, 12 34 56 78 gives 0x12345678,
			// and a first byte of 0x80 or higher gives a negative value.
			return ((buf[1] & 0xff) << 24) + ((buf[2] & 0xff) << 16) + ((buf[3] & 0xff) << 8) + (buf[4] & 0xff);
		}

		public int select(int sn) throws IOException, UniversalReaderException {
			byte[] buf = new byte[] {};
			buf = executeCmd(COMMAND_MIFARE, buf);
			
			checkMifareStatus(buf[0]);
			
			return buf[1] & 0xff;
		}
		
		public void authenticate(int sn, int block, int type, byte[] key) throws IOException, UniversalReaderException {
			if (key == null)
				throw new NullPointerException("The key is null");
			if (key.length != 6)
				throw new IllegalArgumentException("The key.length is invalid");
			
			// 13 bytes: subcommand 5, the 6 key bytes, the key type, the serial number as 4
			// big-endian bytes, and the block number. Each (byte) cast keeps only the low 8 bits
			// of the shifted value.
			byte[] buf = new byte[] {5, key[0], key[1], key[2], key[3], key[4], key[5], (byte) (type & 0xff),
									(byte) (sn >> 24), (byte) (sn >> 16), (byte) (sn >> 8), (byte) (sn & 0xff),
									(byte) (block & 0xff) };
			
			byte[] result = executeCmd(COMMAND_MIFARE, buf);
			
			checkMifareStatus(result[0]);
		}
		
		public byte[] read(int block) throws IOException, UniversalReaderException {
			byte[] buf = new byte[] {6, (byte) (block & 0xff) };

			buf = executeCmd(COMMAND_MIFARE, buf);

			checkMifareStatus(buf[0]);

			// Strips the status byte; the returned array is one byte shorter than the reply
			// payload.
			byte[] tbuf = new byte[buf.length - 1];
			System.arraycopy(buf, 1, tbuf, 0, tbuf.length);
			
			return tbuf;
		}
		
		public void write(int block, byte[] data) throws IOException, UniversalReaderException {
			if (data == null)
				throw new NullPointerException("The data is null");
			if (data.length != 16)
				throw new IllegalArgumentException("The data.length is invalid");
			
			// 18 bytes are the subcommand, the block number and the 16 data bytes.
			byte[] buf = new byte[18];
			buf[0] = 7;
			buf[1] = (byte) (block & 0xff);

			System.arraycopy(data, 0, buf, 2, data.length);
			
			byte[] result = executeCmd(COMMAND_MIFARE, buf);

			checkMifareStatus(result[0]);
		}
		
		public void write(int block, int data) throws IOException, UniversalReaderException{
			byte[] buf = new byte[] {};

			byte[] result = executeCmd(COMMAND_MIFARE, buf);

			checkMifareStatus(result[0]);
		}
		
		public void increment(int src, int dst, int value) throws IOException, UniversalReaderException{
			byte[] buf = new byte[] {};

			byte[] result = executeCmd(COMMAND_MIFARE, buf);

			checkMifareStatus(result[0]);
		}
		
		public void decrement(int src, int dst, int value) throws IOException, UniversalReaderException{
			byte[] buf = new byte[] {};

			byte[] result = executeCmd(COMMAND_MIFARE, buf);

			checkMifareStatus(result[0]);
		}
		
		public void restore(int src, int dst, int value) throws IOException, UniversalReaderException{
			byte[] buf = new byte[] {};

			byte[] result = executeCmd(COMMAND_MIFARE, buf);

			checkMifareStatus(result[0]);
		}
		
		public void halt() throws IOException, UniversalReaderException{
			byte[] buf = new byte[] {9};

			byte[] result = executeCmd(COMMAND_MIFARE, buf);

			checkMifareStatus(result[0]);
		}

		public int getSerialNumber() throws IOException, UniversalReaderException {
			byte[] buf = new byte[] {10};
			buf = executeCmd(COMMAND_MIFARE, buf);
			
			checkMifareStatus(buf[0]);
			
			// Decoded the same way as anticollision, from subcommand 10's reply.
			return ((buf[1] & 0xff) << 24) + ((buf[2] & 0xff) << 16) + ((buf[3] & 0xff) << 8) + (buf[4] & 0xff);
		}

		public void writeEeprom(int address, byte[] data) throws IOException, UniversalReaderException {
			if (data == null)
				throw new NullPointerException("The data is null");
			if (data.length < 1 || data.length > 255)
				throw new IllegalArgumentException("The data.length is invalid");
			
			// The address goes big-endian into bytes 1-2, so 0x0123 becomes 01 23. The length
			// check above keeps the payload between 4 and 258 bytes.
			byte[] buf = new byte[3 + data.length];
			buf[0] = 11;
			buf[1] = (byte) (address >> 8);
			buf[2] = (byte) (address & 0xff);
			
			System.arraycopy(data, 0, buf, 3, data.length);
			
			byte[] result = executeCmd(COMMAND_MIFARE, buf);

			checkMifareStatus(result[0]);
		}

		public byte[] readEeprom(int address, int length) throws IOException, UniversalReaderException {
			byte[] buf = new byte[] {};

			buf = executeCmd(COMMAND_MIFARE, buf);

			checkMifareStatus(buf[0]);

			byte[] tbuf = new byte[buf.length - 1];
			System.arraycopy(buf, 1, tbuf, 0, tbuf.length);
			
			return tbuf;
		}
		
		public void loadKey(int selector, byte[] key) throws IOException, UniversalReaderException {
			if (key == null)
				throw new NullPointerException("The key is null");
			if (key.length != 6)
				throw new IllegalArgumentException("The key.length is invalid");
			
			// 8 bytes: subcommand 13, the key selector, and the 6 key bytes.
			byte[] buf = new byte[] {13, (byte) (selector & 0xff), key[0], key[1], key[2], key[3], key[4], key[5]};
			
			byte[] result = executeCmd(COMMAND_MIFARE, buf);

			checkMifareStatus(result[0]);			
		}

		public void authenticate(int sn, int block, int type, int selector) throws IOException, UniversalReaderException {
			byte[] buf = new byte[] {};

			byte[] result = executeCmd(COMMAND_MIFARE, buf);

			checkMifareStatus(result[0]);
		}
		
	}
	
	public final class TouchScreen {
		
		private TouchScreen(){
			
		}
		
		public TouchEvent[] getEvents() throws IOException, UniversalReaderException {
			byte[] buf = executeCmd(COMMAND_TOUCHSCREEN_GETCOORDS);
			
			// An empty reply yields null rather than an empty array, so callers must check for it.
			return buf.length == 0 ? null : TouchEvent.obtainArray(buf);
		}
		
	}
	
	public final class BarcodeReader 
	{
		private BarcodeReader(){
			
		}
		
		public String read() throws IOException, UniversalReaderException{
			// Empty payload, with the longer barcode timeout.
			byte[] buf = executeCmd(COMMAND_BARCODE_READ, new byte[0], BARCODE_IO_TIME);
			// The bytes are decoded with the platform default charset.
			return new String(buf);
		}
	
	

	}
	
	/**
	 * The reader thread starts right away, so events can arrive before any listener is set;
	 * listeners set later only see later events.
	 */
	public UniversalReader(InputStream is, OutputStream os) {
		if (is == null) 
			throw new NullPointerException("The in is null.");
		if (os == null) 
			throw new NullPointerException("The out is null.");
		
		mBaseInputStream = is;
		mBaseOutputStream = os;
		
		mDataBuffer = new byte[PACKET_MAX_SIZE];
		
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// A local buffer accumulates bytes across reads, and count is the number of valid
				// bytes held from offset 0.
				byte[] buf = new byte[PACKET_MAX_SIZE];
				int count = 0;
				try {
					while (mLastError == null) {
						count += read(buf, count, buf.length - count);
						// Every complete packet of the chunk is handled before the next read
						while (count >= PACKET_HEADER_SIZE) {
							// Example: a header of 00 00 00 05 gives len 5 and dlen 9, so nothing
							// is handled until 9 bytes are buffered.
							int len = ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
							int dlen = len + PACKET_HEADER_SIZE;
							// A frame larger than the buffer could never be completed, so the loop
							// ends by throwing.
							if (dlen > buf.length)
								throw new IOException("Invalid packet size");
							if (count >= dlen) {							
								// Event frames go only to listeners and never touch mDataBuffer,
								// so an event arriving mid-command does not disturb the pending
								// reply.
								if ((buf[0] & STATUS_AUTO) != 0) {
									processEvent(buf, dlen);
								} else {
									// The next frame waits until the caller has taken a multi-frame one
									while (mDataBufferLength > 0 && (mDataBuffer[0] & STATUS_MULTIFRAME) != 0 && mLastError == null) {
										try {
											Thread.sleep(10);
										} catch (InterruptedException e) {
										}
									}
									// The copy happens under the lock so response never reads a
									// half-written frame.
									synchronized(mDataBuffer) {
										System.arraycopy(buf, 0, mDataBuffer, 0, dlen);
										mDataBufferLength = dlen;
									}
								}
								
								// Shifts leftover bytes to the front; for example, count 12 with
								// dlen 9 moves 3 bytes to positions 0..2.
								count -= dlen;
								System.arraycopy(buf, dlen, buf, 0, count);
							} else {
								break;
							}
						}
						
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
						}
					}
				} catch (IOException e) {
					// Keeps the first error, so the error set by close is not replaced by the
					// stream failure that closing causes.
					if (mLastError == null) 
						mLastError = e;
				} finally {
					// The disconnect listener fires on every exit from the loop, including after
					// close.
					raiseDisconnect();
				}
			}
		});
		
		t.start();
	}
	
	/**
	 * Sets the error before closing so both loops stop. Being synchronized, it waits for a command
	 * in progress to return or time out, and errors from closing the streams are ignored.
	 */
	public synchronized void close() {
		mLastError = new IOException("The object is closed");
		
		try {
			if (mBaseInputStream != null)
				mBaseInputStream.close();
		} catch (IOException e) {
		}
		
		try {
			if (mBaseOutputStream != null)
				mBaseOutputStream.close();
		} catch (IOException e) {
		}
	}	
	
	public static void setDebug(boolean enable) {
		sDebug = enable;
	}
	
	private static final String byteArrayToHexString(byte[] buf, int off, int len) {
		final char NIBBLE_TO_HEX_CHAR[] = {
				'0', '1', '2', '3',
				'4', '5', '6', '7',
				'8', '9', 'A', 'B',
				'C', 'D', 'E', 'F'
		};
	
		// Three characters per byte: two hex digits and a space. For example, {0x0A, 0xFF} gives
		// "0A FF ", and the & 0x0F masks out the sign extension of negative bytes.
		char[] c = new char[len * 3];
		int l = 0;
	
		for (int i = 0; i < len; i++) {
			c[l++] = NIBBLE_TO_HEX_CHAR[(buf[off + i] >> 4) & 0x0F];
			c[l++] = NIBBLE_TO_HEX_CHAR[(buf[off + i] >> 0) & 0x0F];
			c[l++] = ' ';
		}
	
		return new String(c, 0, l);
	}
	
	private void debug(String msg){
		if (sDebug) {
			System.out.println(msg);
		}
	}
	
	private void debug(String msg, byte[] buf, int off, int len) {
		if (sDebug) {
			// The byte count is appended in parentheses after the hex dump.
			debug(msg + byteArrayToHexString(buf, off, len) + "(" + len + ")");
		}
	}
	
	private void write(byte[] b, int off, int len) throws IOException{
		mBaseOutputStream.write(b, off, len);
		// Flushes so each request leaves immediately instead of sitting in a buffered stream.
		mBaseOutputStream.flush();
		debug("<UniversalReader> >> ", b, off, len);
	}
	
	private int read(byte[] b, int off, int len) throws IOException {
		int count = mBaseInputStream.read(b, off, len);
		// End of stream becomes an IOException, which ends the reader thread and triggers the
		// disconnect notification.
		if (count == -1)
			throw new IOException("The end of the stream is reached");
	
		if (count > 0) {
			debug("<UniversalReader> << ", b, off, count);
		}
	
		return count;
	}
	
	private void raiseReadBarcode(final int type, final byte[] barcode){
		// The listener is copied to a local so a concurrent setter cannot change it between the
		// null check and the call. This pattern is shared by all four raise methods.
		final BarcodeListener l = mBarcodeListener;
		Thread t;
		if (l != null)
			t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					l.onReadBarcode(type, barcode);
				}
			});
		else
			return;
		
		t.start();
	}

	private void raiseReadCard(final boolean encrypted){
		final CardListener l = mCardListener;
		Thread t;
		if (l != null)
			t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					l.onReadCard(encrypted);
				}
			});
		else
			return;
		
		t.start();
	}
	
	private void raiseButtonStateChanged(final boolean state){
		final ButtonListener l = mButtonListener;
		Thread t;
		if (l != null)
			t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					l.OnButtonStateChanged(state);
				}
			});
		else
			return;
		
		t.start();
	}
	
	private void raiseDisconnect(){
		final ConnectionListener l = mConnListener;
		Thread t;
		if (l != null)
			t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					l.onDisconnect();
				}
			});
		else
			return;
		
		t.start();
	}
	
	private void processEvent(byte[] buf, int len){
		// Status byte 2 selects the event kind; other values are ignored.
		int status1 = buf[0] & 0xff;
		int status2 = buf[1] & 0xff;
		switch(status2){
		case 0:
			// An event with payload carries a barcode, without payload a button state
			if (len > PACKET_HEADER_SIZE) {
				int type = buf[4] & 0xff;
				// The first payload byte is the barcode type and the rest is the barcode. For
				// example, len 12 gives 8 payload bytes: a type byte plus 7 barcode bytes.
				byte[] barcode = new byte[len - PACKET_HEADER_SIZE - 1];
				System.arraycopy(buf, 5, barcode, 0, barcode.length);
				raiseReadBarcode(type, barcode);
				break;
			}
			raiseButtonStateChanged((status1 & STATUS_PRESSED) != 0);
			break;
		case 0x82:
			raiseReadCard(false);
			break;
		}
	}

	/**
	 * Drops any stale reply so response cannot return a frame left over from an earlier command.
	 */
	private void clear(){
		synchronized(mDataBuffer){
			mDataBufferLength = 0;
		}
	}
	
	private void request(int cmd, byte[] data) throws IOException {
		// data must be non-null. The length is written big-endian, so 300 bytes gives 01 2C in
		// bytes 2-3.
		byte[] buf = new byte[data.length + PACKET_HEADER_SIZE];
		
		if (data.length > (PACKET_MAX_SIZE - PACKET_HEADER_SIZE))
			throw new IllegalArgumentException("Invalid packet size");
		
		buf[0] = (byte) cmd;
		buf[1] = 0;
		buf[2] = (byte) (data.length >> 8);
		buf[3] = (byte) (data.length);
		System.arraycopy(data, 0, buf, PACKET_HEADER_SIZE, data.length);
		
		write(buf, 0, buf.length);		
	}
	
	/**
	 * Appends the payload of each frame and returns once a frame without STATUS_MULTIFRAME is
	 * taken. The timeout counts from the first call, not per frame.
	 */
	private byte[] response(int timeout) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(PACKET_MAX_SIZE);
		long expireAt = System.currentTimeMillis() + timeout;
		
		do {
			if (mDataBufferLength > 0) {
				synchronized(mDataBuffer) {
					mLastStatusByte1 = mDataBuffer[0] & 0xff;
					mLastStatusByte2 = mDataBuffer[1] & 0xff;
					out.write(mDataBuffer, PACKET_HEADER_SIZE, (mDataBufferLength - PACKET_HEADER_SIZE));
					
					// Emptying the mailbox releases the reader thread if it is waiting to deliver
					// the next frame of a multi-frame reply.
					mDataBufferLength = 0;					
					
					if ((mLastStatusByte1 & STATUS_MULTIFRAME) == 0)
						return out.toByteArray();
				}
				// More frames follow
				continue;
			}
			
			if (expireAt < System.currentTimeMillis())
				throw new IOException("Timeout");
			
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		} while (true);		
	}
	
	/**
	 * clear must come before request, because clearing afterwards could discard a reply that had
	 * already arrived. The lock ensures the status fields read afterwards belong to this command.
	 * On STATUS_ERROR, the payload is discarded and status byte 2 becomes the exception code.
	 */
	synchronized private byte[] executeCmd(int command, byte[] data, int timeout) throws IOException, UniversalReaderException {
		clear();
		request(command, data);
		byte[] response = response(timeout);
		
		if ((mLastStatusByte1 & STATUS_ERROR) != 0)
			throw new UniversalReaderException(mLastStatusByte2);
		
		return response;
	}
	
	synchronized private byte[] executeCmd(int command, byte[] data) throws IOException, UniversalReaderException {
		return executeCmd(command, data, IO_TIME);
	}
	
	synchronized private byte[] executeCmd(int command) throws IOException, UniversalReaderException {
		return executeCmd(command, new byte[0]);
	}
	
	public void setBarcodeListener(BarcodeListener listener){
		mBarcodeListener = listener;
	}
	
	public void setCardListener(CardListener listener){
		mCardListener = listener;
	}
	
	public void setButtonListener(ButtonListener listener){
		mButtonListener = listener;
	}
	
	public void setConnectionListener(ConnectionListener listener){
		mConnListener = listener;
	}
	
	public void enableMagneticCardReader(boolean enable)throws IOException, UniversalReaderException{
		executeCmd(73, new byte[] {});
	}

	public void enableMagneticCardReaderEvents(boolean enable)throws IOException, UniversalReaderException{
		executeCmd(73, new byte[] {});
	}

	public void setButton(int mode) throws IOException, UniversalReaderException {
		// Subcommand 8 of COMMAND_POWER, with a BUTTON_MODE_ value as the second byte.
		byte[] buf = {8, (byte) mode};

		executeCmd(COMMAND_POWER, buf);
	}
	
	/**
	 * 
	 * @param track the track number
	 * @return track data
	 * @throws IOException
	 * @throws UniversalReaderException
	 */
	public byte[] readTrackData(int track) throws IOException, UniversalReaderException{
		// Sent under command code 73 with subcommand 3 and the track number; the reply payload is
		// returned unchanged.
		byte[] buf = {3, (byte) track};
		
		return executeCmd(73, buf);
	}
	
	public String getIdentification() throws IOException, UniversalReaderException{		
		byte[] buf = executeCmd(COMMAND_IDENTIFICATION);
		
		// Drops the last two payload bytes and decodes the rest with the platform default charset.
		return new String(buf, 0, buf.length - 2);
	}

	public boolean isButtonPressed() throws IOException, UniversalReaderException {
		return isButtonPressed(true);
	}
	
	/**
	 * With forceUpdate false, the bit comes from whatever reply was taken last, which may belong
	 * to any command; true sends GET_STATUS first.
	 */
	public boolean isButtonPressed(boolean forceUpdate) throws IOException, UniversalReaderException {	
		
		if (forceUpdate)
			executeCmd(COMMAND_GET_STATUS);
		
		return (mLastStatusByte1 & STATUS_PRESSED) != 0;		
	}
	
	public void turnOff() throws IOException, UniversalReaderException {
		byte[] buf = {3};

		executeCmd(COMMAND_POWER, buf);
	}
	
	public void setAutoOff(int time) throws IOException, UniversalReaderException {
		// The time is sent as 16 big-endian bits, so 300 gives 04 01 2C.
		byte[] buf = {4, (byte) (time >> 8), (byte) (time)};

		executeCmd(COMMAND_POWER, buf);
	}
	
	public void playSound(int freq, int duration) throws IOException, UniversalReaderException {		
		// Byte 1 stays zero. Frequency and duration go big-endian into bytes 2-3 and 4-5, so freq
		// 1000 gives 03 E8.
		byte[] buf = new byte[6];
		buf[0] = 9;
		buf[2] = (byte) (freq >> 8);
		buf[3] = (byte) (freq);
		buf[4] = (byte) (duration >> 8);
		buf[5] = (byte) (duration);
		
		executeCmd(COMMAND_POWER, buf);
	}
	
	public void displayText(String line1, String line2) throws IOException, UniversalReaderException {
		byte[] l1 = line1.getBytes();
		byte[] l2 = line2.getBytes();
		
		// 33 bytes are subcommand 10 plus two 16-byte lines. Shorter lines are padded with zero
		// bytes and longer ones are cut at 16 bytes, measured in encoded bytes of the default
		// charset.
		byte[] buf = new byte[33];
		buf[0] = 10;
		
		for (int i = 0; (i < 16) && (i < l1.length); ++i)
			buf[1 + i] = l1[i];
		for (int i = 0; (i < 16) && (i < l2.length); ++i)
			buf[1 + 16 + i] = l2[i];

		executeCmd(COMMAND_POWER, buf);
	}
	

	public String getSerialNumber() throws IOException, UniversalReaderException {
		byte[] buf = new byte[] {12};
		buf = executeCmd(COMMAND_POWER, buf);
		
		StringBuffer sb = new StringBuffer(16);	
		
		// Copies bytes until the first zero, or the whole payload if there is none, each cast
		// directly to a char.
		for (int i = 0; i < buf.length; ++i) {
			if (buf[i] == 0)
				break;
			sb.append((char) buf[i]);
		}
		
		return sb.toString();
	}
	
	public int getCapabilities() throws IOException, UniversalReaderException {
		final byte[] buf = executeCmd(COMMAND_CAPABILITIES, new byte[] {});
		
		// Four big-endian bytes form the CAPABILITY_ flags; for example, 00 00 00 26 means
		// SMARTCARD, BARCODE and MIFARE (0x02 + 0x04 + 0x20).
		return ((buf[0] & 0xff) << 24) | ((buf[1] & 0xff) << 16) | ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
	}
	
	/**
	 * Each call returns a new object, but all of them send through this instance and its lock.
	 */
	public BarcodeReader getBarcodeReader(){
		return new BarcodeReader();
	}
	
	public SmartCardReader getSmartCardReader(){
		return new SmartCardReader();	
	}
	
	public TouchScreen getTouchScreen(){
		return new TouchScreen();
	}
	
	public MifareReader getMifareReader() {
		return new MifareReader();
	}
}
