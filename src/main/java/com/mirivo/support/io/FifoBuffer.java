package com.mirivo.support.io;

/**
 * Synchronized FI-FO pseudo buffer. This class implements an first-in first-out buffer which
 * allows efficient byte parsing. It uses an cyclic buffer for implementation. 
 */
public class FifoBuffer {
	private int mHead;
	private int mSize;
	private byte mBuf[];
	
	/**
	 * This constructor creates a new instance of FifoBuffer class with the specified capacity. 
	 * @param capacity Buffer capacity
	 */
	public FifoBuffer(int capacity) { 
		if (capacity < 1) {
			throw new IllegalArgumentException("Invalid capacity");
		}
		mBuf = new byte[capacity];
		empty();
	}
	
	/**
	 * Empty the buffer.
	 */
	synchronized public void empty() {
		mHead = 0;
		mSize = 0;
	}

	/**
	 * Returns true if buffer is empty otherwise returns false.
	 * @return True if buffer is empty otherwise false
	 */
	synchronized public boolean isEmpty() {
		return mSize == 0;
	}
	
	/**
	 * Append byte to the end of buffer. If the buffer is full, the oldest byte is dropped.
	 * @param value One byte for inserting into buffer
	 */
	synchronized public void push(int value) {
		// When full, pulling advances the head so the new byte overwrites the oldest one instead
		// of growing the buffer.
		if (mSize == mBuf.length) {
			pull();
		}
		// The write slot wraps past the array end; with capacity 4, head 3 and size 2 the new byte
		// goes to index 1.
		mBuf[(mHead + mSize) % mBuf.length] = (byte) value;
		mSize++;
	}
	
	/**
	 * Read next byte from the buffer. If buffer is empty returns -1.
	 * @return Next unsigned byte from buffer.
	 */
	synchronized public int pull() {
		int result = -1;
		if (!isEmpty()) {
			// Masking keeps results in 0..255, so -1 can only mean the buffer was empty.
			result = mBuf[mHead] & 0xFF;
			mHead = (mHead + 1) % mBuf.length;
			mSize--;
		}
		return result;
	}
}
