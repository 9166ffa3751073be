/*
 * Exercises Printer and ProtocolAdapter against a StandInPrinter reached over a loopback socket,
 * against piped or in-memory streams, and against a stream whose every write fails. Protocol mode
 * is tested through the printer channel and its status events, raw mode through the adapter's raw
 * streams, and the bytes of text, code tables and raster images are compared where they arrive.
 * connect and tearDown share the standIn and socket fields, so every test that connects has both
 * closed after it.
 */
package com.mirivo.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

    private StandInPrinter standIn;
    private Socket socket;

    /**
     * The StandInPrinter is started on port 0 and the socket connects to whatever port it then
     * reports.
     */
    private ProtocolAdapter connect(String model, boolean protocol) throws IOException {
        standIn = StandInPrinter.startServer(model, protocol, 0);
        socket = new Socket(InetAddress.getLoopbackAddress(), standIn.getPort());
        return new ProtocolAdapter(socket.getInputStream(), socket.getOutputStream());
    }

    @After
    public void tearDown() throws IOException {
        // Only connect sets socket and standIn together, so a null socket means neither needs
        // closing.
        if (socket != null) {
            socket.close();
            standIn.close();
        }
    }

    /** Whether the stand-in gets text within 5 s (a raw write returns before the printer reads it). */
    public static boolean receives(StandInPrinter printer, String text) throws InterruptedException {
        // 500 polls 10 ms apart give the 5 s limit.
        for (int i = 0; i < 500; i++) {
            // ISO-8859-1 maps each byte to one char, so byte sequences compare exactly.
            if (new String(printer.received(), StandardCharsets.ISO_8859_1).contains(text)) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    @Test
    public void protocolModePrinterAnswersItsInformationOnChannelOne() throws Exception {
        ProtocolAdapter adapter = connect("DPP-350", true);
        assertTrue(adapter.isProtocolEnabled());
        ProtocolAdapter.Channel channel = adapter.getChannel(ProtocolAdapter.CHANNEL_PRINTER);
        // In protocol mode the printer talks through its channel's streams, not the socket's.
        Printer printer = new Printer(channel.getInputStream(), channel.getOutputStream());

        PrinterInformation info = printer.getInformation();
        assertEquals("DPP-350", info.getName());
        assertEquals("1.00", info.getFirmwareVersionString());
        assertEquals(576, info.getMaxPageWidth());
        assertTrue(info.isPageSupported());

        printer.printText("Receipt\n");
        printer.flush();
        // flush sends the text, but the StandInPrinter reads it on its own, hence the polling
        // check.
        assertTrue(receives(standIn, "Receipt\n"));
    }

    @Test
    public void paperOutInProtocolModeReachesThePrinterListener() throws Exception {
        ProtocolAdapter adapter = connect("DPP-350", true);
        final CountDownLatch paperOut = new CountDownLatch(1);
        adapter.setPrinterListener(new ProtocolAdapter.PrinterListener() {
            public void onThermalHeadStateChanged(boolean state) { }
            public void onBatteryStateChanged(boolean state) { }
            public void onPaperStateChanged(boolean isOut) {
                // Only a paper-out report releases the latch.
                if (isOut) paperOut.countDown();
            }
        });
        ProtocolAdapter.Channel channel = adapter.getChannel(ProtocolAdapter.CHANNEL_PRINTER);
        Printer printer = new Printer(channel.getInputStream(), channel.getOutputStream());

        // The listener must hear of the paper-out state within 5 s of the print that follows.
        standIn.setPaperOut(true);
        printer.printText("x");
        printer.flush();
        assertTrue(paperOut.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void paperEventsMeanWhatTheStatusMeans() throws Exception {
        // A device that answers each request with an empty reply on its channel.
        final PipedOutputStream device = new PipedOutputStream();
        // The piped device answers every array write with a four-byte frame: the request's first
        // byte with the high bit set, then three zeros.
        ProtocolAdapter adapter = new ProtocolAdapter(new PipedInputStream(device), new OutputStream() {
            @Override
            public void write(int b) { }
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                device.write(new byte[]{(byte) (b[off] | 0x80), 0, 0, 0});
                device.flush();
            }
        });
        final BlockingQueue<Boolean> isOut = new LinkedBlockingQueue<>();
        adapter.setPrinterListener(new ProtocolAdapter.PrinterListener() {
            public void onThermalHeadStateChanged(boolean state) { }
            public void onBatteryStateChanged(boolean state) { }
            public void onPaperStateChanged(boolean out) {
                isOut.add(out);
            }
        });
        ProtocolAdapter.Channel emsr = adapter.getChannel(ProtocolAdapter.CHANNEL_EMSR);

        // A printer-channel frame is queued ahead of any reply, and the EMSR status request makes
        // the adapter read past it.
        device.write(new byte[]{ProtocolAdapter.CHANNEL_PRINTER, 0, 0, 0x20});  // paper out
        emsr.getStatus();
        assertEquals(Boolean.TRUE, isOut.poll(5, TimeUnit.SECONDS));
        // Status 0x04 must be reported as paper in, so the event follows the status value rather
        // than firing on every frame.
        device.write(new byte[]{ProtocolAdapter.CHANNEL_PRINTER, 0, 0, 0x04});  // paper in
        emsr.getStatus();
        assertEquals(Boolean.FALSE, isOut.poll(5, TimeUnit.SECONDS));
        device.close();
    }

    @Test
    public void rawModePrinterIsReadThroughTheAdapterRawStream() throws Exception {
        ProtocolAdapter adapter = connect("DPP-250", false);
        assertFalse(adapter.isProtocolEnabled());
        Printer printer = new Printer(adapter.getRawInputStream(), adapter.getRawOutputStream());

        PrinterInformation info = printer.getInformation();
        assertEquals("DPP-250", info.getName());
        assertEquals(384, info.getMaxPageWidth());

        printer.selectCodetable(99);
        printer.printText("Grüße\n");
        printer.flush();
        // With code table 99 the text goes out as UTF-8, so "ü" arrives as two bytes.
        assertTrue(receives(standIn, new String("Grüße\n".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1)));
    }

    @Test
    public void rasterImageHasADotForEachDarkPixelOnly() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Printer printer = new Printer(new ByteArrayInputStream(new byte[0]), out);
        // black, white, transparent black, dark grey, light grey, then 4 black: 9 pixels, 2 bytes a row
        int[] row = {0xff000000, 0xffffffff, 0x00000000, 0xff404040, 0xffc0c0c0,
                0xff000000, 0xff000000, 0xff000000, 0xff000000};
        // Dark pixels become set bits: 1,0,0,1,0,1,1,1 is 0x97, and the ninth black pixel gives
        // 0x80.
        printer.printImage(row, 9, 1, Printer.ALIGN_CENTER);
        printer.flush();
        // The output is the alignment command with 1 for centre, then the raster command with 2
        // bytes per row and 1 row, each sent low byte first, then the row bytes.
        assertArrayEquals(new byte[]{0x1B, 'a', 1, 0x1D, 'v', '0', 0, 2, 0, 1, 0, (byte) 0x97, (byte) 0x80},
                out.toByteArray());
    }

    @Test
    public void failingWriteReportsDisconnect() throws Exception {
        final CountDownLatch disconnected = new CountDownLatch(1);
        Printer printer = new Printer(new ByteArrayInputStream(new byte[0]), new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // OutputStream's array writes fall back to this method, so every write fails.
                throw new IOException("Broken pipe");
            }
        });
        printer.setConnectionListener(new Printer.ConnectionListener() {
            public void onDisconnect() {
                disconnected.countDown();
            }
        });
        printer.printText("x");
        try {
            // Whether flush throws is not checked; only the disconnect callback is.
            printer.flush();
        } catch (IOException expected) {
        }
        assertEquals(0, disconnected.getCount());
    }

    @Test
    public void printerWithoutAnswerIsAnUnknownModel() throws Exception {
        Printer printer = new Printer(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream());
        PrinterInformation info = printer.getInformation();
        assertEquals("", info.getName());
        assertFalse(info.isPageSupported());
        // With nothing to read the printer counts as unknown: empty name, no page support and a
        // 1600-dot width.
        assertEquals(1600, info.getMaxPageWidth());
    }
}
