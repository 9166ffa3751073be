package com.mirivo.services.printing.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.android.printer.PrinterManager;
import com.mirivo.printer.Printer;
import com.mirivo.printer.PrinterTest;
import com.mirivo.printer.StandInPrinter;
import com.mirivo.services.printing.LekovPrinterManager;
import com.mirivo.services.printing.support.connectivity.AbstractSocket;
import com.mirivo.services.printing.support.connectivity.ConnectionListener;
import com.mirivo.services.printing.support.connectivity.GeneralException;
import com.mirivo.services.printing.support.connectivity.bluetooth.BluetoothConnect;
import com.mirivo.services.printing.support.devices.DiscoveredBluecashDevice;
import com.mirivo.services.printing.support.devices.DiscoveredBluetoothDevice;
import com.mirivo.services.printing.support.devices.DiscoveredDevice;
import com.mirivo.services.printing.support.devices.DiscoveredLanDevice;
import com.mirivo.services.printing.support.devices.DiscoveredUsbDevice;
import com.mirivo.services.printing.support.devices.LANPrinter;
import com.mirivo.services.printing.support.peripheral.PeripheralRunnable;
import com.mirivo.support.android.usb.USBConnectionHandler;
import com.mirivo.support.android.usb.USBConnectionListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A print through LekovPrinterManager over each transport, to the stand-in printer. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test runs with the connection_attempts preference at "2"; the refused-connection
        // test relies on it to expect a single report after the retries.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("connection_attempts", "2").commit();
    }

    /** Prints "Hello" with the printer's name once connected, as MirivoPrintService runs its job. */
    private static class Job implements ConnectionListener {
        /**
         * Released on a connection error, on a runAsync failure or on disconnect, whichever comes
         * first.
         */
        final CountDownLatch done = new CountDownLatch(1);
        LekovPrinterManager manager;
        /**
         * volatile because the listener may be called on a thread other than the test thread that
         * reads these fields.
         */
        volatile Exception error;
        volatile String printerName;
        /**
         * Counts the error callbacks, so a test can check that retries report only once.
         */
        int errors;

        @Override
        public void onConnectionEstablished(AbstractSocket socket, Exception e) {
            // An error ends the job at once: no print is tried on a failed connection.
            if (e != null) {
                error = e;
                errors++;
                done.countDown();
                return;
            }
            try {
                // The body runs with the connected printer, records the name the printer reports,
                // prints the text and flushes it out.
                manager.runAsync(new PeripheralRunnable<Printer>() {
                    @Override
                    public void run(Printer printer, Bundle params) throws IOException {
                        printerName = printer.getInformation().getName();
                        printer.printText("Hello\n");
                        printer.flush();
                    }
                }, Bundle.EMPTY, true);
            } catch (IOException ex) {
                error = ex;
                done.countDown();
            }
        }

        @Override
        public void onDisconnect() {
            done.countDown();
        }
    }

    private Job print(DiscoveredDevice device) throws Exception {
        Job job = new Job();
        // manager is set on the Job before start, so the listener can use it when the connection
        // comes up.
        job.manager = new LekovPrinterManager(app, device, job, 3, null);
        job.manager.start();
        // Runs work the manager posted to the main looper during start.
        shadowOf(Looper.getMainLooper()).idle();
        // The test fails if neither an error nor a disconnect arrives within 15 s.
        assertTrue(job.done.await(15, TimeUnit.SECONDS));
        return job;
    }

    private static void assertPrinted(StandInPrinter printer, Job job, String name) throws InterruptedException {
        assertNull(job.error);
        assertEquals(name, job.printerName);
        assertTrue(PrinterTest.receives(printer, "Hello\n"));
    }

    @Test
    public void printsOverTcpToAProtocolPrinter() throws Exception {
        StandInPrinter printer = StandInPrinter.startServer("DPP-450", true, 0);
        try {
            Job job = print(new DiscoveredLanDevice(new LANPrinter("127.0.0.1", printer.getPort())));
            assertPrinted(printer, job, "DPP-450");
        } finally {
            printer.close();
        }
    }

    @Test
    public void refusedConnectionReachesTheListenerOnceAfterTheAttempts() throws Exception {
        // Binding and closing a server socket yields a local port with nothing listening, so each
        // connect is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Job job = print(new DiscoveredLanDevice(new LANPrinter("127.0.0.1", closed.getLocalPort())));
        assertTrue(job.error instanceof ConnectException);
        // Although two attempts are made, the listener hears of the failure exactly once.
        assertEquals(1, job.errors);
    }

    /** The insecure socket WrappedBluetoothSocket opens is the shadow's one socket. */
    @Implements(BluetoothDevice.class)
    public static class ShadowPrinterDevice extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return createRfcommSocketToServiceRecord(uuid);
        }
    }

    @Test
    @Config(shadows = ShadowPrinterDevice.class)
    public void printsOverBluetooth() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:01");
        shadowOf(device).setName("CMP-10BT");
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothConnect.SPP_UUID);
        StandInPrinter printer = new StandInPrinter("CMP-10BT", false);
        printer.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());

        assertPrinted(printer, print(new DiscoveredBluetoothDevice(device)), "CMP-10BT");
    }

    /** Bulk transfers to the OUT endpoint reach the stand-in, IN transfers read its answers. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowPrinterConnection extends ShadowUsbDeviceConnection {
        /**
         * Static because Robolectric creates the shadow instances; each test sets both pipes
         * before any transfer.
         */
        static PipedOutputStream toPrinter;
        static PipedInputStream fromPrinter;

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            try {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    toPrinter.write(buffer, 0, length);
                    toPrinter.flush();
                    return length;
                }
                // IN transfers poll every 5 ms until data arrives or the timeout passes, then read
                // at most length bytes and at least one.
                long end = System.currentTimeMillis() + timeout;
                while (fromPrinter.available() == 0 && System.currentTimeMillis() < end) {
                    Thread.sleep(5);
                }
                return fromPrinter.read(buffer, 0, Math.min(length, Math.max(1, fromPrinter.available())));
            } catch (IOException | InterruptedException e) {
                // Any pipe or interrupt failure returns -1, which the caller sees as a failed
                // transfer.
                return -1;
            }
        }
    }

    /** A device with the bulk IN/OUT interface USBConnectionHandler looks for. */
    private UsbDevice attachUsbPrinter(boolean permitted) {
        // Interface class 7 is the USB printer class; subclass 1 and protocol 2 mark a
        // bidirectional printer.
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        // 0x81 is an IN endpoint and 0x01 an OUT endpoint (bit 7 gives the direction); type 2 is
        // bulk, with 64-byte packets.
        usbInterface.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 4293, 256, 2, 0, 0, "Maker", "Printer", "1.0",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) { return "1"; }
                });
        // permitted decides whether the shadow UsbManager reports permission for the device.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    @Test
    @Config(shadows = ShadowPrinterConnection.class)
    public void printsOverUsb() throws Exception {
        UsbDevice device = attachUsbPrinter(true);
        StandInPrinter printer = new StandInPrinter("DPP-250", false);
        ShadowPrinterConnection.toPrinter = new PipedOutputStream();
        PipedOutputStream toHost = new PipedOutputStream();
        ShadowPrinterConnection.fromPrinter = new PipedInputStream(toHost, 65536);
        printer.serve(new PipedInputStream(ShadowPrinterConnection.toPrinter, 65536), toHost);

        assertPrinted(printer, print(new DiscoveredUsbDevice(device)), "DPP-250");
    }

    @Test
    @Config(shadows = ShadowPrinterConnection.class)
    public void usbHandlerReportsAFailedPrinterSetupToItsListener() throws Exception {
        attachUsbPrinter(true);
        // No printer on the pipes: every bulk transfer fails, so the protocol adapter cannot start.
        ShadowPrinterConnection.toPrinter = new PipedOutputStream();
        ShadowPrinterConnection.fromPrinter = new PipedInputStream();
        final Exception[] reported = {null};
        USBConnectionHandler handler = new USBConnectionHandler(app, new USBConnectionListener() {
            @Override
            public void onConnectionEstablished(Exception e, UsbDevice device) { reported[0] = e; }

            @Override
            public void onDisconnect() {}
        });
        // connect reports the failed setup to the listener; release then frees the handler.
        handler.connect();
        handler.release();
        assertTrue(reported[0] instanceof IOException);
    }

    @Test
    public void usbPrinterWithoutPermissionReachesTheListenerAsAnError() throws Exception {
        // Without permission the manager reports a GeneralException whose message contains "No
        // permission" instead of connecting.
        Job job = print(new DiscoveredUsbDevice(attachUsbPrinter(false)));
        assertTrue(job.error instanceof GeneralException);
        assertTrue(job.error.getMessage().contains("No permission"));
    }

    @Test
    public void printsOnTheBuiltInBluecashPrinter() throws Exception {
        Job job = print(new DiscoveredBluecashDevice("BlueCash-50"));
        // The built-in printer is taken from the PrinterManager instance for the app and reports
        // its name as "BlueCash Printer".
        assertPrinted(PrinterManager.getInstance(app).getPrinter(), job, "BlueCash Printer");
    }
}
