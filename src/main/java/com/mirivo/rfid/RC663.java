/*
 * Splits a byte stream from a card reader chip into packets and runs the request/reply exchange
 * with it. Each packet has a four-byte header (channel, command or status, big-endian data length)
 * followed by its data. onDataReceived appends incoming bytes to one shared buffer. Event packets
 * (EVENT_BIT set in byte 0) are taken from the front and decoded into cards on new threads, while
 * readPacket polls the same buffer for the reply to the request that transmit just wrote. Every
 * access to the buffer is guarded by locking mPacketBuffer itself.
 */
package com.mirivo.rfid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RC663 extends RFID {
	private static final int IO_TIMEOUT = 1000; // Is set to 1 second

	/**
	 * Requests carry the command in byte 1 and replies carry a status there. Bytes 2 and 3 give
	 * the data length, high byte first.
	 */
	private static final int PACKET_HEADER_SIZE = 4;
	/**
	 * The buffer holds one header plus at most this many data bytes, and onDataReceived drops
	 * anything beyond that capacity.
	 */
	private static final int PACKET_DATA_MAX_SIZE = 256;
	/**
	 * Set in byte 0 for packets the reader sends on its own, which are routed to processCardEvent
	 * instead of readPacket.
	 */
	private static final int EVENT_BIT = 0x80;

	private static final int RC663_MAIN_INIT = 0x0010;
	private static final int RC663_COMMAND_CLOSE = 0x01;
	private static final int RC663_COMMAND_TRANSCEIVE = 0x02;
	private static final int RC663_COMMAND_RESUME = 0x03;
	private static final int RC663_COMMAND_SET_DETECTION_PARAMS = 0x0B;

	public static final int CHANNEL_MAIN = 0;
	public static final int CHANNEL_ISO1443A = 1;
	public static final int CHANNEL_ISO1443B = 2;
	public static final int CHANNEL_ISO15693 = 3;
	public static final int CHANNEL_FELICA = 4;
	public static final int CHANNEL_STSRI = 5;

	/**
	 * Bit flags ORed into the mask that enable() sends as two bytes. PICOPASS_ISO15 (0x100) is the
	 * only flag that lands in the high byte.
	 */
	public static final int CARD_SUPPORT_TYPE_A = 0x01;
	public static final int CARD_SUPPORT_TYPE_B = 0x02;
	public static final int CARD_SUPPORT_NFC = 0x08;
	public static final int CARD_SUPPORT_FELICA = 0x04;
	public static final int CARD_SUPPORT_JEWEL = 0x10;
	public static final int CARD_SUPPORT_ISO15 = 0x20;
	public static final int CARD_SUPPORT_STSRI = 0x40;
	public static final int CARD_SUPPORT_PICOPASS_ISO14 = 0x80;
	public static final int CARD_SUPPORT_PICOPASS_ISO15 = 0x100;

	/**
	 * Holds received bytes not yet consumed, always starting at index 0. It is also the lock
	 * object shared by onDataReceived and readPacket.
	 */
	private byte[] mPacketBuffer;
	private int mPacketLength;
	/**
	 * With the default of -1 every bit is set, so enable() sends 0xFF 0xFF.
	 */
	private int mSupportedCards;

	private CardListener mCardListener;

	public interface CardListener {
		void onCardDetect(ContactlessCard card);
	}

	public RC663(InputStream in, OutputStream out) {
		this(in, out, -1);
	}

	public RC663(InputStream in, OutputStream out, int cardSupport) {
		super(in, out);

		mSupportedCards = cardSupport;
		mPacketBuffer = new byte[PACKET_HEADER_SIZE + PACKET_DATA_MAX_SIZE];
	}

	/**
	 * Returns the full size of the first packet only once all of it has arrived, and 0 otherwise.
	 * For example, header bytes 2 and 3 = 0x00 0x05 gives 9, but 0 is returned while fewer than 9
	 * bytes are buffered.
	 */
	private int getPacketLength() {
		if (mPacketLength >= PACKET_HEADER_SIZE) {
			int dataLen = ((mPacketBuffer[2] & 0x00FF) << 8) | (mPacketBuffer[3] & 0x00FF);
			int allLen = PACKET_HEADER_SIZE + dataLen;

			if (mPacketLength >= allLen) {
				return allLen;
			}
		}

		return 0;
	}

	/**
	 * Returns null when no complete packet is buffered, because packetLen 0 gives dataLen -4. A
	 * complete packet with no data gives an empty array. With shift true, the packet is removed
	 * and the remaining bytes move to the front.
	 */
	private byte[] getPacketData(boolean shift) {
		int packetLen = getPacketLength();
		int dataLen = packetLen - PACKET_HEADER_SIZE;
		if (dataLen >= 0) {
			byte[] data = new byte[dataLen];
			System.arraycopy(mPacketBuffer, PACKET_HEADER_SIZE, data, 0, dataLen);

			if (shift) {
				mPacketLength -= packetLen;
				System.arraycopy(mPacketBuffer, packetLen, mPacketBuffer, 0, mPacketLength);
			}

			return data;
		}

		return null;
	}

	private void processCardEvent() {
		// Only event packets are consumed here, each one at the front. Replies stay in the buffer
		// for readPacket.
		while (getPacketLength() > 0 && (mPacketBuffer[0] & EVENT_BIT) != 0) {
			// Initialize card and rise event on success.
			final int channel = (mPacketBuffer[1] & 0x000000FF);
			// The channel was read from byte 1 first because this shift moves the next packet over
			// the front of the buffer.
			final byte[] data = getPacketData(true);

			// Initialize cards in another thread. Don't block the execution in this thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The card is reported only if initialize() succeeded. On any other outcome
					// the reader gets a resume command, and an IOException from that is dropped.
					ContactlessCard card = initCard(channel, data);
					if (card != null) {
						raiseOnCardDetected(card);
					} else {
						try {
							resume();
						} catch (IOException ex) {
							// Do nothing
						}
					}
				}
			}).start();
		}
	}

	@Override
	protected void onDataReceived(byte[] data, int length) {
		// Runs with the buffer lock held, so it cannot interleave with readPacket's consumption.
		// For example, with 258 of 260 bytes filled, only 2 of 10 new bytes are kept.
		synchronized (mPacketBuffer) {
			// Copy data to packet buffer
			length = Math.min(length, mPacketBuffer.length - mPacketLength);

			System.arraycopy(data, 0, mPacketBuffer, mPacketLength, length);
			mPacketLength += length;

			processCardEvent();
		}
	}

	/**
	 * This is called on the worker thread started in processCardEvent, not on the thread that
	 * delivered the data.
	 */
	private void raiseOnCardDetected(ContactlessCard card) {
		if (mCardListener != null) {
			mCardListener.onCardDetect(card);
		}
	}

	/**
	 * Polls every 10 ms until a complete non-event packet is at the front. It stops with an
	 * IOException when IO_TIMEOUT elapses or getLastError() reports an error.
	 */
	private byte[] readPacket() throws IOException {
		long timeout = System.currentTimeMillis() + IO_TIMEOUT;

		while (getLastError() == null) {
			synchronized (mPacketBuffer) {
				// Events ahead of the reply, or behind it, are handled and never taken as the reply.
				processCardEvent();
				if (getPacketLength() > 0) {
					// Byte 1 is taken as a signed byte and negated, so 0x00 means success and 0xFA
					// yields status 6. It must be read before getPacketData shifts the buffer.
					int status = -mPacketBuffer[1];
					byte[] data = getPacketData(true);
					processCardEvent();

					// A failing reply has already been removed from the buffer, so it is not seen
					// again on the next request.
					if (status != 0) {
						throw new RFIDException(status);
					} else {
						return data;
					}
				}
			}

			// The deadline is checked only after an unsuccessful poll, so the actual wait can
			// exceed IO_TIMEOUT by one sleep.
			if (timeout < System.currentTimeMillis()) {
				throw new IOException("Read packet timeout");
			}

			try {
				// An interrupt is swallowed and polling continues until the reply arrives or the
				// deadline passes.
				Thread.sleep(10);
			} catch (InterruptedException ex) {
				// Do nothing
			}
		}

		throw new IOException(getLastError());
	}

	/**
	 * Synchronized on this object, so callers and event worker threads send one request and
	 * collect its reply in turn. Replies are matched to requests only by this ordering.
	 */
	private synchronized byte[] transmit(byte[] data) throws IOException {
		writeBlock(data, 0, data.length);
		return readPacket();
	}

	/**
	 * Example: channel 0, command 0x10 and 4 data bytes give the header 00 10 00 04.
	 */
	private synchronized byte[] transmit(int channel, int command, byte[] data) throws IOException, RFIDException {
		byte[] request = new byte[PACKET_HEADER_SIZE + data.length];
		request[0] = (byte) channel;
		request[1] = (byte) command;
		request[2] = (byte) (data.length >> 8);
		request[3] = (byte) (data.length);

		System.arraycopy(data, 0, request, PACKET_HEADER_SIZE, data.length);

		return transmit(request);
	}

	private byte[] transmit(int channel, int command) throws IOException, RFIDException {
		return transmit(channel, command, new byte[0]);
	}

	/**
	 * For FeliCa, a reply shorter than 9 bytes raises RFIDException(-6), and the first byte is
	 * stripped otherwise. A 10-byte reply therefore returns 9 bytes.
	 */
	public byte[] transmitCard(int channel, byte[] data) throws IOException, RFIDException {
		byte[] res = transmit(channel, RC663_COMMAND_TRANSCEIVE, data);
		if (channel == CHANNEL_FELICA) {
			if (res.length < 9) {
				throw new RFIDException(-6);
			}

			byte[] response = new byte[res.length - 1];
			System.arraycopy(res, 1, response, 0, response.length);
			res = response;
		}

		return res;
	}

	/**
	 * Sends only the first length bytes of data. A length larger than data.length makes arraycopy
	 * throw.
	 */
	public byte[] transmitCard(int channel, byte[] data, int length) throws IOException, RFIDException {
		byte[] buffer = new byte[length];
		System.arraycopy(data, 0, buffer, 0, length);
		return transmitCard(channel, buffer);
	}

	/**
	 * Decodes the event data by channel. For type A, bytes 0-1 are ATQA (high byte first), byte 2
	 * is SAK and the rest is the UID, so 7 bytes give a 4-byte UID. For ISO15693, byte 1 is DSFID
	 * and the UID starts at byte 2. FeliCa takes 8 UID bytes from offset 2, and STSRI takes the
	 * first 8. Type B and unknown channels build no card. An IOException from initialize() yields
	 * null.
	 */
	private ContactlessCard initCard(int channel, byte[] data) {
		boolean ret = false;
		ContactlessCard card = null;

		try {
			if (channel == CHANNEL_ISO1443A) {
				card = new ISO14443Card(this);
				card.channel = channel;
				card.atqa = (short) (((data[0] & 0x000000FF) << 8) | (data[1] & 0x000000FF));
				card.sak = (short) (data[2] & 0x000000FF);
				card.uid = new byte[data.length - 3];
				System.arraycopy(data, 3, card.uid, 0, card.uid.length);
				ret = card.initialize();

			} else if (channel == CHANNEL_ISO1443B) {

			} else if (channel == CHANNEL_ISO15693) {
				card = new ISO15693Card(this);
				card.channel = channel;
				card.type = 8;
				card.dsfid = data[1];
				card.uid = new byte[data.length - 2];
				System.arraycopy(data, 2, card.uid, 0, card.uid.length);
				ret = card.initialize();

			} else if (channel == CHANNEL_FELICA) {
				card = new FeliCaCard(this);
				card.channel = channel;
				card.type = 11;
				card.uid = new byte[8];
				System.arraycopy(data, 2, card.uid, 0, card.uid.length);
				ret = card.initialize();

			} else if (channel == CHANNEL_STSRI) {
				card = new STSRICard(this);
				card.channel = channel;
				card.type = 12;
				card.uid = new byte[8];
				System.arraycopy(data, 0, card.uid, 0, card.uid.length);
				ret = card.initialize();
			}

		} catch (IOException e) {
			// Do nothing
		}

		return ret ? card : null;
	}

	public void setCardListener(CardListener listener) {
		mCardListener = listener;
	}

	/**
	 * Sends the card mask high byte first, then 0x00 0xC8. For example, TYPE_A|ISO15 = 0x21 sends
	 * 00 21 00 C8.
	 */
	public void enable() throws RFIDException, IOException {
		int cardsSup = mSupportedCards;
		byte[] data = new byte[] { (byte) (cardsSup >> 8), (byte) cardsSup, 0x00, (byte) 0xC8 };

		transmit(CHANNEL_MAIN, RC663_MAIN_INIT, data);
	}

	public void disable() throws RFIDException, IOException {
		transmit(CHANNEL_MAIN, RC663_COMMAND_CLOSE);
	}

	/**
	 * The event worker also sends this when a detected card fails to initialize.
	 */
	public void resume() throws RFIDException, IOException {
		transmit(CHANNEL_MAIN, RC663_COMMAND_RESUME);
	}

	/**
	 * Packs the periods as 0x04, then type B (2 bytes), type A (1), ISO15 (1), FeliCa (2) and
	 * STSRI (2), which is not the parameter order. One-byte fields keep only the low 8 bits, so
	 * 300 becomes 0x2C.
	 */
	public void setPollingParams(int i1443aPeriod, int i14443bPeriod, int iso15Period, int felicaPeriod, int stSRIPeriod) throws RFIDException, IOException {
		// @formatter:off
		byte[] data = new byte[] {
				0x04,
				(byte) (i14443bPeriod >> 8), (byte) i14443bPeriod,
				(byte) i1443aPeriod,
				(byte) iso15Period,
				(byte) (felicaPeriod >> 8), (byte) felicaPeriod,
				(byte) (stSRIPeriod >> 8), (byte) (stSRIPeriod)
				};
		// @formatter:on

		transmit(CHANNEL_MAIN, RC663_COMMAND_SET_DETECTION_PARAMS, data);
	}
}
