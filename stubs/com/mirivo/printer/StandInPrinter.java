/*
 * Stand-in for the thermal printer (a device), not the real printer.
 * It keeps every byte of printer data it receives and answers what com.mirivo.printer.Printer asks
 * (GS I 67 model name, GS I 65 firmware version). In protocol mode it speaks the packet protocol
 * of ProtocolAdapter on channel 1 (status, send, request) and reports paper out in the status of
 * every answer. It runs on a pair of streams or as a TCP server on 127.0.0.1:
 *   java com.mirivo.printer.StandInPrinter <port> [model name] [protocol]
 */
package com.mirivo.printer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class StandInPrinter {

    private final static int STATUS_NOPAPER = 0x20;
    private final static int COMMAND_SEND = 0x02, COMMAND_REQUEST = 0x03;
    private final static int DATA_SIZE = 2048 - 4;

    private final String name;
    private final String firmware = "1.00";
    private final boolean protocol;
    private volatile boolean paperOut;

    /** Printer data received, and how much of it the command parser has read. */
    private byte[] data = new byte[4096];
    private int length, parsed;
    /** Answers waiting for a protocol REQUEST. */
    private final ByteArrayOutputStream answers = new ByteArrayOutputStream();
    private OutputStream host;
    private ServerSocket server;

    public StandInPrinter(String name, boolean protocol) {
        this.name = name;
        this.protocol = protocol;
    }

    public void setPaperOut(boolean paperOut) {
        this.paperOut = paperOut;
    }

    /** Every byte of printer data received so far (in protocol mode, the channel 1 payloads). */
    public synchronized byte[] received() {
        return Arrays.copyOf(data, length);
    }

    /** Serves the host on a new thread until its stream ends. */
    public void serve(final InputStream fromHost, final OutputStream toHost) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOn(fromHost, toHost);
            }
        }, "StandInPrinter").start();
    }

    /** A DPP-350 without the packet protocol, as a TCP server (see the other form). */
    public static StandInPrinter startServer(int port) throws IOException {
        return startServer("DPP-350", false, port);
    }

    /** Accepts one host after the other on 127.0.0.1; port 0 takes a free port. */
    public static StandInPrinter startServer(String name, boolean protocol, int port) throws IOException {
        final StandInPrinter printer = new StandInPrinter(name, protocol);
        printer.server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        new Thread(new Runnable() {
            @Override
            public void run() {
                printer.accept();
            }
        }, "StandInPrinterServer").start();
        return printer;
    }

    private void accept() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                // The port listens until this thread has left accept(), even after close(): a host
                // that gets through then is hung up on, as the printer is gone.
                if (!server.isClosed()) {
                    runOn(client.getInputStream(), client.getOutputStream());
                }
            } catch (IOException e) {
                // Closed server.
            }
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
            // Already closed.
        }
    }

    private void runOn(InputStream fromHost, OutputStream toHost) {
        synchronized (this) {
            host = toHost;
        }
        try {
            if (protocol) {
                DataInputStream packets = new DataInputStream(fromHost);
                byte[] header = new byte[4];
                while (true) {
                    packets.readFully(header);
                    byte[] payload = new byte[((header[2] & 0xff) << 8) | (header[3] & 0xff)];
                    packets.readFully(payload);
                    answerPacket(header[0] & 0xff, header[1] & 0xff, payload);
                }
            } else {
                byte[] buffer = new byte[2048];
                int count;
                while ((count = fromHost.read(buffer)) != -1) {
                    take(buffer, count);
                }
            }
        } catch (EOFException e) {
            // The host went away.
        } catch (IOException e) {
            // The link broke.
        }
    }

    /** Every packet gets an answer on the channel with bit 7 set, carrying the status byte. */
    private synchronized void answerPacket(int channel, int command, byte[] payload) throws IOException {
        byte[] reply = new byte[0];
        if (command == COMMAND_SEND) {
            take(payload, payload.length);
        } else if (command == COMMAND_REQUEST) {
            byte[] pending = answers.toByteArray();
            reply = Arrays.copyOf(pending, Math.min(pending.length, DATA_SIZE));
            answers.reset();
            answers.write(pending, reply.length, pending.length - reply.length);
        }
        byte[] packet = new byte[4 + reply.length];
        packet[0] = (byte) (channel | 0x80);
        packet[1] = (byte) (paperOut ? STATUS_NOPAPER : 0);
        packet[2] = (byte) (reply.length >> 8);
        packet[3] = (byte) reply.length;
        System.arraycopy(reply, 0, packet, 4, reply.length);
        host.write(packet);
        host.flush();
    }

    private synchronized void take(byte[] buffer, int count) throws IOException {
        if (length + count > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, length + count));
        }
        System.arraycopy(buffer, 0, data, length, count);
        length += count;
        parse();
    }

    /** Reads whole commands; one cut at the end waits for the rest. Image data is skipped. */
    private void parse() throws IOException {
        while (parsed < length) {
            int b = data[parsed] & 0xff;
            int size = 1;
            if (b == 0x1B || b == 0x1C || b == 0x1D) {
                if (parsed + 1 >= length) {
                    return;
                }
                size = commandSize(b, data[parsed + 1] & 0xff);
                if (size < 0 || parsed + size > length) {
                    return;
                }
                if (b == 0x1D && data[parsed + 1] == 'I') {
                    int n = data[parsed + 2];
                    if (n == 67) {
                        answer(name);
                    } else if (n == 65) {
                        answer(firmware);
                    }
                }
            }
            parsed += size;
        }
    }

    /** Length of the command starting with prefix and c, -1 while its length is not received. */
    private int commandSize(int prefix, int c) {
        if (prefix == 0x1B) {
            switch (c) {
                case 'a': case 't': case 'J': case 'd': case 'T': case '!': case 'E': case '-':
                    return 3;
                case 'B':
                    return 4;
                case 'W':
                    return 10;
                default:
                    return 2;
            }
        }
        if (prefix == 0x1C) {
            return c == 'p' ? 4 : 2;
        }
        switch (c) {
            case 'I':
                return 3;
            case '(':
                return parsed + 5 > length ? -1 : 5 + (data[parsed + 3] & 0xff) + ((data[parsed + 4] & 0xff) << 8);
            case 'v':
                if (parsed + 8 > length) {
                    return -1;
                }
                int rowBytes = (data[parsed + 4] & 0xff) + ((data[parsed + 5] & 0xff) << 8);
                int rows = (data[parsed + 6] & 0xff) + ((data[parsed + 7] & 0xff) << 8);
                return 8 + rowBytes * rows;
            default:
                return 2;
        }
    }

    /** "_" text NUL, right away in raw mode, at the next REQUEST in protocol mode. */
    private void answer(String text) throws IOException {
        byte[] bytes = ("_" + text + "\0").getBytes(StandardCharsets.ISO_8859_1);
        if (protocol) {
            answers.write(bytes, 0, bytes.length);
        } else {
            host.write(bytes);
            host.flush();
        }
    }

    /** Printable bytes as they are, others as \xNN. */
    private static String dump(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            int c = b & 0xff;
            if (c == '\n' || (c >= 0x20 && c < 0x7f)) {
                text.append((char) c);
            } else {
                text.append(String.format("\\x%02X", c));
            }
        }
        return text.toString();
    }

    /** Serves one host after the other and prints what each sent when it disconnects. */
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String name = args.length > 1 ? args[1] : "DPP-350";
        boolean protocol = args.length > 2 && "protocol".equals(args[2]);
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("Stand-in printer " + name + " on 127.0.0.1:" + server.getLocalPort());
            while (true) {
                try (Socket client = server.accept()) {
                    StandInPrinter printer = new StandInPrinter(name, protocol);
                    printer.runOn(client.getInputStream(), client.getOutputStream());
                    System.out.println("Received " + printer.length + " bytes:");
                    System.out.println(dump(printer.received()));
                }
            }
        }
    }
}
