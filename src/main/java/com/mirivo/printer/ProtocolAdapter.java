/*
 * Multiplexes several logical device channels over one pair of byte streams, using packets with a
 * 4-byte header. A background reader thread copies all input into a shared 4096-byte buffer.
 * readPacket parses framed replies out of that buffer, while the raw input stream hands the same
 * bytes out unparsed. Each Channel call sends one packet and waits for the matching reply while
 * holding the adapter's lock. Unsolicited event packets and printer status bits become listener
 * callbacks, each run on a new thread. The constructor probes once for protocol support, and
 * getChannel refuses to work without it.
 */
package com.mirivo.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ProtocolAdapter {

    /**
     * Zero-length payload for header-only packets such as open, close, status and data requests.
     */
    private final static byte[] EMPTY = new byte[0];
    /**
     * Channel used to receive and send data to the printer interface. 
     */
    public final static int CHANNEL_PRINTER = 0x01;
    /**
     * Channel used to receive and send data to the RFID interface.
     */
    public final static int CHANNEL_RFID = 0x0D;
    /**
     * Channel used to receive and send data to the EMSR interface.
     */
    public final static int CHANNEL_EMSR = 0x0F;
    /**
     * Channel used to receive and send data to the built-in universal reader.
     */
    public final static int CHANNEL_UNIVERSAL_READER = 0x10;
    
    /**
     * Largest payload per outgoing packet: the 2048-byte packet size less the 4-byte header, so
     * 2044 bytes.
     */
    private final static int DATA_SIZE = 2048-4;
    private final static int PACKET_SIZE = 2048;
    /**
     * Passed to consume to discard up to 2048 buffered bytes in one call; consume clamps it to
     * what is actually buffered.
     */
    private final static int MAX_PACKET_SIZE = 2048;
    private final static int HEADER_SIZE = 4;
    private final static int DEFAULT_TIMEOUT = 1000;

    /**
     * Bits of the reply status byte; readPacket acts on them only for the printer channel, while
     * writeToChannel checks STATUS_FULL in mLastStatus for any channel.
     */
    private final static int STATUS_FAILED = 0x01;  
    private final static int STATUS_FULL = 0x02;	
    private final static int STATUS_INVALID = 0x04; 
    private final static int STATUS_LOWBATTERY = 0x08;
    private final static int STATUS_OVERHEATED = 0x10;
    private final static int STATUS_NOPAPER = 0x20;

    /**
     * Flags carried in the length field of event packets, those whose channel byte has bit 0x80
     * clear; processEvent maps each flag to a listener callback.
     */
    private final static int EVENT_BARCODE = 0x01;
    private final static int EVENT_MSR = 0x02;
    private final static int EVENT_PAPER_IN = 0x04;
    private final static int EVENT_ENCRYPTED_MSR = 0x10;
    private final static int EVENT_PAPER_OUT = 0x20;

    /**
     * Command codes written into the second header byte of outgoing packets.
     */
    private final static int COMMAND_OPEN = 0x00;
    private final static int COMMAND_CLOSE = 0x01;
    private final static int COMMAND_SEND = 0x02;
    private final static int COMMAND_REQUEST = 0x03;
    private final static int COMMAND_GETSTATUS = 0x04;
    private final static int COMMAND_SETPORT = 0x05;
    
    /**
     * Shared by all instances; when set, hex dumps of every byte written and read go to standard
     * output.
     */
    private static boolean sDebug = false;
    
    private boolean mProtoEnabled;
    private OutputStream mBaseOutputStream;
    private InputStream mBaseInputStream;
    private OutputStream mRawOutputStream;
    private InputStream mRawInputStream;
    /**
     * Shared between the reader thread, which appends, and readPacket, consume and the raw input
     * stream, which take from the front; appends and removals lock on this array.
     */
    private byte[] mDataBuffer;
    /**
     * Count of valid bytes at the start of mDataBuffer; volatile so the polling loops in request
     * and readPacket see the reader thread's updates.
     */
    private volatile int mDataBufferLen;
    /**
     * Time of the last completed channel read or write; suspendTransmit spaces new transfers from
     * it.
     */
    private long mLastAccessTime;
    /**
     * First error seen, from close or from a failed read in the reader thread; once set, it ends
     * the reader loop and request and the raw input stream rethrow it.
     */
    private volatile IOException mLastError;
    /**
     * Status byte of the last reply that matched the expected channel.
     */
    private int mLastStatus;
    /**
     * Last states reported to the printer listener, so a callback fires only on a change; all
     * three start false.
     */
    private boolean mLastBatteryState;
    private boolean mLastPaperState;
    private boolean mLastThermalHeadState;
    private BarcodeListener mBarcodeListener;
    private CardListener mCardListener;
    private PrinterListener mPrinterListener;
    
    /**
     * Starts the reader thread before probing the protocol, because getProtocolMode waits for
     * bytes that only that thread puts into mDataBuffer; an error from the probe's write
     * propagates out of the constructor.
     */
    public ProtocolAdapter(InputStream inputStream, OutputStream outputStream) throws IOException {
        if (inputStream == null) {
            throw new NullPointerException("The in is null");
        }
        if (outputStream == null) {
            throw new NullPointerException("The out is null");
        }
        
        // Save streams.
        mBaseInputStream = inputStream;
        mBaseOutputStream = outputStream;
        
        // Initialize local data.
        mDataBuffer = new byte[4096];
        mDataBufferLen = 0;
        mLastPaperState = false;
        mLastBatteryState = false;
        mLastThermalHeadState = false;
        mLastAccessTime = System.currentTimeMillis();
        
        // Creates the reader thread.
        Thread reader = new Thread(new Runnable() {
            public void run() {
                byte[] packet = new byte[PACKET_SIZE];
                int packetLen;
                
                try {
                    // Runs until close or a read failure sets mLastError; each pass blocks in
                    // read, appends what arrived and then pauses 10 ms.
                    while (mLastError == null) {
                        packetLen = read(packet, 0, packet.length);
                        synchronized (mDataBuffer) {
                            // Bytes beyond the buffer's free space are dropped: with 4000 bytes
                            // buffered and 200 newly read, only 96 are kept.
                            int copySize = Math.min(mDataBuffer.length - mDataBufferLen, packetLen);
                            System.arraycopy(packet, 0, mDataBuffer, mDataBufferLen, copySize);
                            mDataBufferLen += copySize;
                        }
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) { }
                    }
                } catch (IOException e) {
                    if (sDebug) {
                        e.printStackTrace();
                    }
                    // Keeps an error already set by close instead of replacing it with the read
                    // failure that may follow.
                    if (mLastError == null) {
                        mLastError = e;
                    }
                }
            }
        });
        
        // Start the reader thread.
        reader.start();
        
        // Returns true if connected device supports protocol, otherwise false.
        mProtoEnabled = getProtocolMode();
    }
    
    /**
     * Sets the closed error first, so the reader loop and every wait in request stop with it, then
     * closes both base streams and ignores their failures; no channel is sent a close command.
     */
    public synchronized void close() {
        mLastError = new IOException("The object is closed");
        try {
            mBaseInputStream.close();
        } catch (IOException e) {}
        try {
            mBaseOutputStream.close();
        } catch (IOException e) {}
    }
    
    public static void setDebug(boolean debug) {
        sDebug = debug;
    }
    
    private void debug(String text) {
        if (sDebug) {
            System.out.println(text);
        }
    }

    private void debug(String text, byte[] data, int index, int count) {
        if (sDebug) {
            text += byteArrayToHexString(data, index, count);
            text += "(" + count + ")";
            debug(text);
        }
    }
    
    /**
     * Renders each byte as two uppercase hex digits and a space, so {0x2F, 0x0A} becomes "2F 0A "
     * with a trailing space.
     */
    private final static String byteArrayToHexString(byte[] data, int index, int count) {
        final char[] hex = new char[] {  '0', '1', '2', '3', '4', '5', '6', '7', 
                '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        char[] buffer = new char[count  * 3];
        int e = 0;
        for (int i = 0; i < count; i++) {
            buffer[e++] = hex[(data[index+i] >> 4) & 0x0F];
            buffer[e++] = hex[(data[index+i] >> 0) & 0x0F];
            buffer[e++] = ' ';
        }        
        return new String(buffer, 0, e);
    }
   
    /**
     * Flushes after every write so each packet leaves at once instead of sitting in a buffered
     * stream.
     */
    private void write(byte[] buffer, int index, int count) throws IOException {
        mBaseOutputStream.write(buffer, index, count);
        mBaseOutputStream.flush();
        debug("<ProtocolAdapter> >> ", buffer, index, count);
    }
    
    /**
     * Turns end of stream into an IOException, which ends the reader thread and is stored in
     * mLastError; a zero count is returned unchanged.
     */
    private int read(byte[] buffer, int index, int lenght) throws IOException {
        int count = mBaseInputStream.read(buffer, index, lenght);
        if (count == -1) {
            throw new IOException("The end of the stream is reached");            
        }
        if (count > 0) {
            debug("<ProtocolAdapter> << ", buffer, index, count);
        }
        return count;
    }

    /**
     * Polls every 10 ms until at least pending bytes are buffered, and a stored reader error takes
     * priority over the timeout. For example, request(4, 300) returns as soon as a 4-byte header
     * is present, or throws "Timeout" after about 300 ms. It only waits and never consumes.
     */
    private void request(int pending, int timeout) throws IOException {
        long endt = System.currentTimeMillis() + timeout;
        
        while (mDataBufferLen < pending) {
            if (mLastError != null) {
                throw mLastError;
            }
            if (endt < System.currentTimeMillis()) {
                throw new IOException("Timeout");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) { 
                
            }
        }         
    }
    
    /**
     * Removes count bytes from the front and shifts the rest down; a count larger than the
     * buffered amount empties the buffer.
     */
    private void consume(int count) {
        synchronized (mDataBuffer) {
            count = count > mDataBufferLen ? mDataBufferLen : count;
            mDataBufferLen -= count;
            System.arraycopy(mDataBuffer, count, mDataBuffer, 0, mDataBufferLen);
        }
    }
    
    private int pending() {
        synchronized (mDataBuffer) {
            return mDataBufferLen;
        }
    }
    
    /**
     * First drains stale input, discarding and sleeping 50 ms until a pause brings nothing new.
     * Then it sends a printer-channel status request and reports support if any 4 bytes arrive
     * within 300 ms. Those bytes are discarded, not parsed.
     */
    private boolean getProtocolMode() throws IOException {
        do {
            consume(MAX_PACKET_SIZE);
            try { Thread.sleep(50); } catch (InterruptedException e) { }
        } while (pending() > 0);
        
        writePacket(CHANNEL_PRINTER, COMMAND_GETSTATUS);
        try {
            request(HEADER_SIZE, 300);
        } catch (IOException e) {
            return false;
        }
        consume(MAX_PACKET_SIZE);
        return true;
    }    
    
    /**
     * Each callback runs on a fresh thread, so a slow listener never blocks packet parsing; the
     * listener is copied to a local first, so a concurrent setter cannot change it between the
     * null check and the call.
     */
    private void raiseReadBarcode() {
        final BarcodeListener l = mBarcodeListener;
        if (l != null) {
            new Thread(new Runnable() {
                public void run() {
                    l.onReadBarcode();
                }
            }).start();
        }
    }

    private void raiseReadCard(final boolean encrypted) {
        final CardListener l = mCardListener;
        if (l != null) {
            new Thread(new Runnable() {
                public void run() {
                    l.onReadCard(encrypted);
                }
            }).start();
        }
    }

    /**
     * Notifies only on a change. The cached state is updated only while a listener is set, so a
     * listener set later still hears the first state that differs from the cached one.
     */
    private void raiseBatteryStateChanged(final boolean state) {
        final PrinterListener l = mPrinterListener;
        if (l != null && mLastBatteryState != state) {
            mLastBatteryState = state;
            new Thread(new Runnable() {
                public void run() {
                    l.onBatteryStateChanged(state);
                }
            }).start();
        }
    }
    
    private void raisePaperStateChanged(final boolean state) {
        final PrinterListener l = mPrinterListener;
        if (l != null && mLastPaperState != state) {
            mLastPaperState = state;
            new Thread(new Runnable() {
                public void run() {
                    l.onPaperStateChanged(state);
                }
            }).start();
        }
    }

    private void raiseThermalHeadStateChanged(final boolean state) {
        final PrinterListener l = mPrinterListener;
        if (l != null && mLastThermalHeadState != state) {
            mLastThermalHeadState = state;
            new Thread(new Runnable() {
                public void run() {
                    l.onThermalHeadStateChanged(state);
                }
            }).start();
        }
    }

    /**
     * The argument is an event packet's length field read as flags, and several flags in one event
     * raise several callbacks; for example, 0x21 raises a barcode read and a paper-out change.
     */
    private void processEvent(int length) {
        int state = length;
        
        if ((state & EVENT_BARCODE) != 0) {
            raiseReadBarcode();
        }

        if ((state & EVENT_MSR) != 0) {
            raiseReadCard(false);
        }

        // The paper state is true when the paper is out, as in the status path.
        if ((state & EVENT_PAPER_IN) != 0) {
            raisePaperStateChanged(false);
        }

        if ((state & EVENT_PAPER_OUT) != 0) {
            raisePaperStateChanged(true);
        }

        if ((state & EVENT_ENCRYPTED_MSR) != 0) {
            raiseReadCard(true);
        }
    }
    
    /**
     * Sleeps just long enough that interval ms have passed since mLastAccessTime: with interval 10
     * and 3 ms elapsed, it sleeps 7 ms.
     */
    private void suspendTransmit(int interval) {
        long timeDiff = System.currentTimeMillis() - mLastAccessTime;
        if (timeDiff < interval) {
            try {
                Thread.sleep(interval - timeDiff);                
            } catch (InterruptedException e) { }
        }
    }
    
    /**
     * Frames a packet as channel byte, command byte, 16-bit big-endian payload length, then the
     * payload; a 300-byte payload gives length bytes 0x01 0x2C. Only the low 16 bits of length are
     * encoded, and writeToChannel keeps payloads within DATA_SIZE.
     */
    private void writePacket(int channel, int command, 
            byte[] buffer, int index, int length) throws IOException {        
        byte[] packet = new byte[HEADER_SIZE + length];
        packet[0] = (byte)channel; // Channel byte.
        packet[1] = (byte)command; // Command byte.
        packet[2] = (byte)(length >> 8); 
        packet[3] = (byte)(length);
        System.arraycopy(buffer, index, packet, HEADER_SIZE, length);
        write(packet, 0, packet.length);
    }
    
    private void writePacket(int channel, int command, 
            byte[] buffer) throws IOException {
        writePacket(channel, command, buffer, 0, buffer.length);
    }

    private void writePacket(int channel, int command) throws IOException {        
        writePacket(channel, command, EMPTY);
    }    
    
    /**
     * Loops until a reply for expectedChannel arrives and discards everything else. Single '+'
     * bytes at the front are skipped, event packets go to the listeners, and replies for other
     * channels are consumed and ignored. Each header or payload wait uses the one-second timeout,
     * so the total wait has no fixed bound while unrelated packets keep arriving.
     */
    private byte[] readPacket(int expectedChannel) throws IOException {
        
        while (true) {
            
            if (mDataBufferLen > 0 && mDataBuffer[0] == '+') {
                consume(1);
                continue;
            }
            
            // Wait data packet header.
            request(HEADER_SIZE, DEFAULT_TIMEOUT);
            
            // Parse packet header.
            int channel = mDataBuffer[0] & 0xff;
            int status = mDataBuffer[1] & 0xff;
            int length = ((mDataBuffer[2] & 0xff) << 8) | (mDataBuffer[3] & 0xff);
            
            // Data buffer.
            byte[] buffer = EMPTY;

            // Bit 0x80 clear marks an event packet: it has no payload and its length field holds
            // event flags, so only the 4-byte header is consumed.
            if ((channel & 0x80) == 0) {
                processEvent(length);
                length = 0;
            }
            else if (length > 0) {
                // Wait for data.
                request(HEADER_SIZE + length, DEFAULT_TIMEOUT);
                // Get data packet data. Returns array copy.
                buffer = new byte[length];
                // The payload is copied out before consume shifts the buffer, since consume
                // overwrites these bytes.
                System.arraycopy(mDataBuffer, HEADER_SIZE, buffer, 0, buffer.length);
            }
            
            // Consume packet.
            consume(HEADER_SIZE+length);
            
            // Check if the packet belongs to the expected channel.
            channel = channel ^ 0x80;
            // Replies carry the request's channel with bit 0x80 set, so the XOR restores it. An
            // event packet's channel gains that bit instead and matches none of the channel
            // constants, which are all below 0x80.
            if (channel == expectedChannel) {
                
                mLastStatus = status;

                // Process status.
                if (channel == CHANNEL_PRINTER) {
                    // These throw only after the packet has been consumed and mLastStatus stored,
                    // so the next call starts at the following packet.
                    if ((status & STATUS_FAILED) > 0) {
                        throw new IOException("Command failed");
                    }
                    if ((status & STATUS_INVALID) > 0) {
                        throw new IOException("Invalid command");
                    }
                    // Every matching printer reply reports battery, thermal head and paper state,
                    // and the raise methods filter out repeats.
                    if ((status & STATUS_LOWBATTERY) > 0) {
                        raiseBatteryStateChanged(true);
                    } else {
                        raiseBatteryStateChanged(false);
                    }
                    if ((status & STATUS_OVERHEATED) > 0) {
                        raiseThermalHeadStateChanged(true);
                    } else {
                        raiseThermalHeadStateChanged(false);
                    }
                    if ((status & STATUS_NOPAPER) > 0) {
                        raisePaperStateChanged(true);
                    } else {
                        raisePaperStateChanged(false);
                    }
                }

                return buffer;
            }
        }
    }    
    
    /**
     * Splits the data into DATA_SIZE chunks and waits for each chunk's reply before sending the
     * next; for example, 5000 bytes go out as 2044, 2044 and 912. A reply with STATUS_FULL leaves
     * the chunk unsent in the count, so it is resent after 50 ms, with no retry limit.
     * Synchronization on the adapter keeps chunks and replies from different callers from
     * interleaving.
     */
    private synchronized void writeToChannel(int channel, byte[] buffer, int index, int length) throws IOException {
        // Wait to flush the last activity.    
        suspendTransmit(10);
        while (length > 0) {
            // Write data package to output stream.
            int dataSize = 0;
            dataSize = Math.min(length, DATA_SIZE);
            writePacket(channel, COMMAND_SEND, buffer, index, dataSize);
            // Wait response.
            readPacket(channel);

            if ((mLastStatus & STATUS_FULL) != 0) {
                try { 
                    Thread.sleep(50); 
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                length -= dataSize;
                index += dataSize;
            }
        }
        mLastAccessTime = System.currentTimeMillis();
    }
    
    /**
     * Sends one request and returns the payload of the single reply, which may be empty; if the
     * payload is longer than length it throws, and by then the packet is already consumed.
     */
    private synchronized int readFromChannel(int channel, byte[] buffer, int index, int length) throws IOException {        
        // Wait to flush the last activity.
        suspendTransmit(10);
        // Send request data packet.
        writePacket(channel, COMMAND_REQUEST);        
        // Read data packet.
        byte[] packet = readPacket(channel);
        // Copy the data packet to the buffer.
        if (packet.length > length) {
            throw new IOException("Insufficient buffer size");
        }
        mLastAccessTime = System.currentTimeMillis();
        System.arraycopy(packet, 0 , buffer, index, packet.length);
        return packet.length;
    }
    
    public void setBarcodeListener(BarcodeListener listener) {
        mBarcodeListener = listener;
    }
    
    public void setCardListener(CardListener listener) {
        mCardListener = listener;
    }
    
    public void setPrinterListener(PrinterListener listener) {
        mPrinterListener = listener;
    }

    public boolean isProtocolEnabled() {
        return mProtoEnabled;
    }
    
    /**
     * Requires protocol mode detected at construction and otherwise throws IllegalAccessError;
     * each call returns a new Channel object and sends nothing.
     */
    public Channel getChannel(int id) {
        if (!isProtocolEnabled()) {
            throw new IllegalAccessError("Protocol mode is not supported");
        }
        return new Channel(id);
    }
    
    /**
     * Created once and reused. It reads straight from mDataBuffer, the same buffer readPacket
     * parses, so bytes taken here are never seen as packets and the reverse.
     */
    public InputStream getRawInputStream() {
        if (mRawInputStream == null) {
            mRawInputStream = new InputStream() {
                @Override
                public int available() throws IOException {
                    if (mLastError != null) {
                        throw mLastError;
                    }
                    return pending();
                }
                @Override
                public int read() throws IOException {
                    // read(buffer) returns only after copying at least one byte or throws, so
                    // buffer[0] is always filled here.
                    byte[] buffer = new byte[1];
                    read(buffer);
                    return buffer[0] & 0xff;
                }
                @Override
                public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
                    // Blocks by polling every 10 ms and returns as many buffered bytes as are
                    // available, up to byteCount; available() already rethrows a stored error.
                    for (;;) {
                        // Poll until data is available or an error occurs.
                        int pending = available();
                        if (pending != 0) {
                            int consume = Math.min(byteCount, pending);
                            System.arraycopy(mDataBuffer, 0, buffer, byteOffset, consume);
                            consume(consume);
                            return consume;
                        } else {
                            if (mLastError != null) {
                                throw mLastError;
                            }                            
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                @Override
                public int read(byte[] buffer) throws IOException {
                    return read(buffer, 0, buffer.length);
                }
                @Override
                public void close() throws IOException {
                    // Closes the shared base input stream, not just this view of it.
                    mBaseInputStream.close();
                }
            };
        }
        return mRawInputStream;
    }
    /**
     * Returns the base output stream itself, so writes bypass packet framing and reach the device
     * as raw bytes.
     */
    public OutputStream getRawOutputStream() {
        if (mRawOutputStream == null) {
            mRawOutputStream = mBaseOutputStream;
        }
        return mRawOutputStream;
    }
    
    /**
     * The CardListener interface should be implemented by anyone which is
     * interested to react to the card events.
     */
    public static interface CardListener {
        public void onReadCard(boolean encrypted);
    }
    
    /**
     * The BarcodeListener interface should be implemented by anyone which is
     * interested to react to the barcode events.
     */    
    public static interface BarcodeListener {
        public void onReadBarcode();
    }
    
    /**
     * The PrinterListener interface should be implemented by anyone which is
     * interested to react to the printer events.
     */    
    public static interface PrinterListener {
        public void onThermalHeadStateChanged(boolean state);
        public void onBatteryStateChanged(boolean state);
        public void onPaperStateChanged(boolean state);
    }

    /**
     * Handle for one channel id. Each request and reply below holds the adapter's monitor, the
     * same lock used by writeToChannel and readFromChannel, so one caller cannot take another
     * caller's reply.
     */
    public class Channel {
        
        private int mChannel;
        
        private Channel(int channel) {
            mChannel = channel;
        }
        
        public int getChannel() {
            return mChannel;
        }
        
        /**
         * Opens the channel.
         * 
         * @throws IOException a device input and output error has occurred.
         */
        public void open() throws IOException {
            synchronized (ProtocolAdapter.this) {
                writePacket(mChannel, COMMAND_OPEN);
                readPacket(mChannel);
            }
        }
        
        /**
         * Closes the channel.   
         * 
         * @throws IOException a device input and output error has occurred.
         */
        public void close() throws IOException {
            synchronized (ProtocolAdapter.this) {
                writePacket(mChannel, COMMAND_CLOSE);
                readPacket(mChannel);    
            }
        }

        /**
         * Setup channel parameters.
         */
        public void setChannel(int baudCode, int flowControl) throws IOException {
            // The payload is two bytes, baud code then flow control, each truncated to 8 bits.
            byte[] config = new byte[2];
            config[0] = (byte)baudCode;
            config[1] = (byte)flowControl;
            synchronized (ProtocolAdapter.this) {
                writePacket(mChannel, COMMAND_SETPORT, config, 0, config.length);
                readPacket(mChannel);
            }
        }

        /**
         * Modes 0, 1 and 2 map to the command and payload combinations below, and each then waits
         * for one reply.
         */
        public void setLedMode(int mode) throws IOException {
            synchronized (ProtocolAdapter.this) {
                final int LED_MODE_OFF = 0;
                final int LED_MODE_BLINK = 1;
                final int LED_MODE_ON = 2;

                switch(mode)
                {
                    case LED_MODE_OFF:
                        writePacket(mChannel, 6);
                        break;
                    case LED_MODE_BLINK:
                        writePacket(mChannel, 5, new byte[] {0x01});
                        break;
                    case LED_MODE_ON:
                        writePacket(mChannel, 5, new byte[] {});
                        break;
                }
                readPacket(mChannel);
            }
        }

        /**
         * Retrieves the status of the device. Returns status flags in the device status 
         * byte array. In addition, the status byte array can contains extra information 
         * returned by the specified channel implementation.
         * 
         * @return byte array of the device status.
         * @throws IOException a device input and output error has occurred.
         */
        public byte[] getStatus() throws IOException {
            synchronized (ProtocolAdapter.this) {
                writePacket(mChannel, COMMAND_GETSTATUS);
                return readPacket(mChannel);
            } 
        }
        
        /**
         * Retrieves data from channel.
         * 
         * @return a InputStream used to read function data received from the virtual channel.
         */
        public InputStream getInputStream() {
            // Each returned stream keeps its own buffer holding one reply payload of up to
            // DATA_SIZE bytes, and hands that out before requesting more.
            return new InputStream() {
                private byte[] mBuffer;
                private IOException mIOException;
                private int mOffset;
                private int mLength;
                {
                    mBuffer = new byte[DATA_SIZE];
                    mOffset = 0;
                    mLength = 0;
                }
                @Override
                public synchronized int available() throws IOException {
                    if (mIOException != null) {
                        throw mIOException;
                    }
                    if (mLength == 0) {
                        try {
                            mOffset = 0;
                            mLength = readFromChannel(mChannel, mBuffer, 0, mBuffer.length);
                        } catch (IOException e) {
                            mIOException = e;
                            throw e;
                        }
                    } 
                    return mLength;
                }

                @Override
                public synchronized int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
                    // Wait for data.
                    while (true) {
                        // Polls every 50 ms, sending a new request each time, until a reply
                        // carries data.
                        int pending = available();
                        if (pending != 0) {
                            break;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) { }
                    }
                    // Copy buffer and update index and length.
                    int length = Math.min(mLength, byteCount);
                    // Copies at most byteCount bytes and keeps the rest for the next read; for
                    // example, a 100-byte reply read with byteCount 30 leaves offset 30 and length
                    // 70.
                    System.arraycopy(mBuffer, mOffset, buffer, byteOffset, length);
                    mOffset += length;
                    mLength -= length;
                    return length;
                }
                @Override
                public synchronized int read(byte[] buffer) throws IOException {
                    return read(buffer, 0,  buffer.length);
                }
                @Override
                public synchronized int read() throws IOException {
                    // read(buffer) returns only after copying at least one byte, so buffer[0] is
                    // valid.
                    byte[] buffer = new byte[1];
                    read(buffer);
                    return buffer[0] & 0xff;
                }
                @Override
                public void close() throws IOException {
                    // Only marks this stream closed; no close command is sent and the channel
                    // stays open.
                    if (mIOException == null) {
                        mIOException = new IOException("The stream is closed");
                    }
                }
            };
        }

        /**
         * Sends data to channel
         * 
         * @return an OutputStream used to write data to the remote device through the virtual channel.
         */        
        public OutputStream getOutputStream() {
            // Each returned stream remembers its first write failure, or its closing, and rejects
            // every later write with it.
            return new OutputStream() {
                private IOException mIOException;
                @Override
                public void write(byte[] buffer, int byteOffset, int byteCount) throws IOException {
                    if (mIOException != null) {
                        throw mIOException;
                    }
                    try {
                        writeToChannel(mChannel, buffer, byteOffset, byteCount);
                    } catch (IOException e) {
                        mIOException = e;
                        throw e;
                    }
                }
                @Override
                public void write(byte[] buffer) throws IOException {
                    write(buffer, 0, buffer.length);
                }
                @Override
                public void write(int oneByte) throws IOException {
                    // Sends the single byte as its own packet with a 1-byte payload.
                    write(new byte[] {(byte)oneByte});
                }
                @Override
                public void close() throws IOException {
                    if (mIOException == null) {
                        mIOException = new IOException("The stream is closed");
                    }
                }
            };
        }
    }
}
