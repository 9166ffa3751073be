package com.mirivo.printer;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * ESC/POS-style driver of a thermal printer on a pair of streams. Commands are buffered until
 * flush(). A write that fails, or an answer cut off by the end of the input, reports onDisconnect.
 */
public class Printer implements Closeable {

    private final static String TAG = "Printer";

    public static final int ALIGN_LEFT = 0, ALIGN_CENTER = 1, ALIGN_RIGHT = 2;

    private final static byte ESC = 0x1B, GS = 0x1D, FS = 0x1C;
    /**
     * Code table whose text goes out as UTF-8; any other table takes ISO-8859-1.
     */
    private final static int CODETABLE_UTF8 = 99;
    /**
     * How long an identification answer may take before the printer counts as not answering.
     */
    private final static int ANSWER_TIMEOUT = 1000;

    private final InputStream in;
    private final OutputStream out;
    private ConnectionListener connectionListener;
    private Charset charset = StandardCharsets.ISO_8859_1;
    private PrinterInformation information;

    public Printer(InputStream in, OutputStream out) {
        this.in = in;
        this.out = new BufferedOutputStream(out, 4096);
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    private void disconnected() {
        ConnectionListener l = connectionListener;
        if (l != null) {
            l.onDisconnect();
        }
    }

    public void write(byte[] buffer, int offset, int length) throws IOException {
        try {
            out.write(buffer, offset, length);
        } catch (IOException e) {
            disconnected();
            throw e;
        }
    }

    private void write(byte[] command) throws IOException {
        write(command, 0, command.length);
    }

    public void flush() throws IOException {
        try {
            out.flush();
        } catch (IOException e) {
            disconnected();
            throw e;
        }
    }

    /**
     * ESC @: back to the power-on settings.
     */
    public void reset() throws IOException {
        write(new byte[]{ESC, '@'});
    }

    public void printText(String text) throws IOException {
        byte[] data = text.getBytes(charset);
        write(data, 0, data.length);
    }

    /**
     * ESC J n, feeding the given number of dot lines.
     */
    public void feedPaper(int lines) throws IOException {
        while (lines > 0) {
            int n = Math.min(lines, 255);
            write(new byte[]{ESC, 'J', (byte) n});
            lines -= n;
        }
    }

    /**
     * ESC t n; the table also sets how printText encodes.
     */
    public void selectCodetable(int codetable) throws IOException {
        write(new byte[]{ESC, 't', (byte) codetable});
        charset = codetable == CODETABLE_UTF8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
    }

    /**
     * GS ( K fn 49: print density.
     */
    public void setIntensity(int intensity) throws IOException {
        write(new byte[]{GS, '(', 'K', 2, 0, 49, (byte) intensity});
    }

    /**
     * FS p 1 0: the logo stored in the printer.
     */
    public void printLogo() throws IOException {
        write(new byte[]{FS, 'p', 1, 0});
    }

    /**
     * ESC B n t: one beep of 100 ms.
     */
    public void beep() throws IOException {
        write(new byte[]{ESC, 'B', 1, 2});
        flush();
    }

    /**
     * Asks the printer its model name (GS I 67) and firmware version (GS I 65) once; later calls
     * give the same answer. A printer that does not answer gets empty strings, an unknown model.
     */
    public PrinterInformation getInformation() throws IOException {
        if (information == null) {
            String name = ask(67);
            String firmware = ask(65);
            Log.d(TAG, "Printer " + name + " firmware " + firmware);
            information = new PrinterInformation(name, firmware);
        }
        return information;
    }

    /**
     * Sends GS I n and reads the answer "_" text NUL.
     */
    private String ask(int n) throws IOException {
        write(new byte[]{GS, 'I', (byte) n});
        flush();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        boolean started = false;
        long end = System.currentTimeMillis() + ANSWER_TIMEOUT;
        while (true) {
            if (in.available() == 0) {
                if (System.currentTimeMillis() > end) {
                    Log.w(TAG, "No answer to GS I " + n);
                    return "";
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                continue;
            }
            int b = in.read();
            if (b == -1) {
                disconnected();
                throw new IOException("The end of the stream is reached");
            }
            if (!started) {
                started = b == '_';
            } else if (b == 0) {
                return new String(text.toByteArray(), StandardCharsets.ISO_8859_1);
            } else {
                text.write(b);
            }
        }
    }

    /**
     * GS v 0: a raster image, a dot for each pixel darker than the middle grey (transparent counts
     * as white), placed by ESC a align.
     */
    public void printImage(int[] argb, int width, int height, int align) throws IOException {
        int rowBytes = (width + 7) / 8;
        byte[] command = new byte[8 + rowBytes * height];
        command[0] = GS;
        command[1] = 'v';
        command[2] = '0';
        command[3] = 0;
        command[4] = (byte) rowBytes;
        command[5] = (byte) (rowBytes >> 8);
        command[6] = (byte) height;
        command[7] = (byte) (height >> 8);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = argb[y * width + x];
                int alpha = pixel >>> 24;
                int luminance = (299 * ((pixel >> 16) & 0xff) + 587 * ((pixel >> 8) & 0xff) + 114 * (pixel & 0xff)) / 1000;
                if ((luminance * alpha + 255 * (255 - alpha)) / 255 < 128) {
                    command[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        write(new byte[]{ESC, 'a', (byte) align});
        write(command, 0, command.length);
    }

    /**
     * ESC L
     */
    public void selectPageMode() throws IOException {
        write(new byte[]{ESC, 'L'});
    }

    /**
     * ESC W x y width height, then ESC T direction (0 to 3).
     */
    public void setPageRegion(int x, int y, int width, int height, int direction) throws IOException {
        write(new byte[]{ESC, 'W', (byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8),
                (byte) width, (byte) (width >> 8), (byte) height, (byte) (height >> 8)});
        write(new byte[]{ESC, 'T', (byte) direction});
    }

    /**
     * ESC FF: prints the page and stays in page mode.
     */
    public void printPage() throws IOException {
        write(new byte[]{ESC, 0x0C});
    }

    /**
     * ESC S
     */
    public void selectStandardMode() throws IOException {
        write(new byte[]{ESC, 'S'});
    }

    /**
     * Sends what is buffered and closes both streams; errors are ignored and no onDisconnect is
     * reported.
     */
    @Override
    public void close() {
        try {
            out.flush();
        } catch (IOException e) {
            Log.w(TAG, "Flush on close failed", e);
        }
        try {
            out.close();
        } catch (IOException e) {
        }
        try {
            in.close();
        } catch (IOException e) {
        }
    }

    public interface ConnectionListener {
        void onDisconnect();
    }
}
