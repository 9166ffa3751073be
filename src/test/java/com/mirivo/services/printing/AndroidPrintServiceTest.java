/*
 * Drives AndroidPrintService through the same binder calls the system print spooler makes and
 * checks discovery, job routing and job outcomes. Spooler plays the spooler: bind creates the
 * service, sets itself as client and runs discovery, queue hands over a PDF built by pdf, and
 * waitForEnd pumps the main looper until the job state ends. Settings written through setting and
 * lanPrinter steer which printers are found and where jobs go, while startedPrint and runPrint
 * take the MirivoPrintService intent the service starts and run it. Tests that start a
 * StandInPrinter keep it in printer so tearDown can close it.
 */
package com.mirivo.services.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;

import com.mirivo.printer.StandInPrinter;
import com.mirivo.services.printing.support.devices.DiscoveredDevice;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * The system print service, joined the way the print spooler joins it: through the binder
 * the service returns and a client that keeps the printers reported and the state of the job.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidPrintServiceTest {

    /**
     * Width and height are in thousandths of an inch, so this is 2 inches wide; the job's paper
     * size extra carries the 2000 on.
     */
    static final PrintAttributes.MediaSize TWO_INCHES = new PrintAttributes.MediaSize("2inches", "2' Continuous", 2000, 2820);
    private StandInPrinter printer;

    /** The print spooler's side of the service. */
    static class Spooler extends IPrintServiceClient.Stub {
        /**
         * Every printer the service reports is appended and none is ever removed.
         */
        final List<PrinterInfo> printers = new ArrayList<>();
        /**
         * The single job this spooler knows; each lookup by id returns it, whatever the id.
         */
        PrintJobInfo job;
        String error;
        byte[] document;
        IPrintService service;

        public List<PrintJobInfo> getPrintJobInfos() { return Collections.singletonList(job); }
        public PrintJobInfo getPrintJobInfo(PrintJobId id) { return job; }
        /**
         * The service's state changes land here, with any error text kept for the tests.
         */
        public boolean setPrintJobState(PrintJobId id, int state, String error) {
            job.setState(state);
            this.error = error;
            return true;
        }
        public boolean setPrintJobTag(PrintJobId id, String tag) { return true; }
        /**
         * The service pulls the job's PDF through this descriptor, so document must be set before
         * the job is queued.
         */
        public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId id) {
            try {
                new FileOutputStream(fd.getFileDescriptor()).write(document);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        public void setProgress(PrintJobId id, float progress) { }
        public void setStatus(PrintJobId id, CharSequence status) { }
        public void setStatusRes(PrintJobId id, int status, CharSequence appPackageName) { }
        public void onPrintersAdded(ParceledListSlice printers) { this.printers.addAll(printers.getList()); }
        public void onPrintersRemoved(ParceledListSlice printerIds) { }
        public void onCustomPrinterIconLoaded(PrinterId printerId, Icon icon) { }

        /** Binds the service, hands it this client and runs a discovery session. */
        Spooler bind() throws Exception {
            // onBind with the print-service intent yields the binder the spooler would get, and
            // asInterface wraps it in the IPrintService calls.
            AndroidPrintService created = Robolectric.buildService(AndroidPrintService.class).create().get();
            service = IPrintService.Stub.asInterface(created.onBind(new Intent(PrintService.SERVICE_INTERFACE)));
            // The client is set before discovery starts, so reported printers reach this spooler.
            service.setClient(this);
            service.createPrinterDiscoverySession();
            service.startPrinterDiscovery(new ArrayList<>());
            // Running the main looper's queued work lets discovery results arrive before bind
            // returns.
            idle();
            return this;
        }

        /** Queues a job of a PDF of the given pages for the printer, two copies. */
        void queue(PrinterId printerId, int pages, PageRange... ranges) throws Exception {
            job = new PrintJobInfo();
            job.setId(new PrintJobId());
            job.setPrinterId(printerId);
            job.setState(PrintJobInfo.STATE_QUEUED);
            job.setCopies(2);
            // The ranges are passed as given; the service turns them into page indices.
            job.setPages(ranges);
            job.setAttributes(new PrintAttributes.Builder().setMediaSize(TWO_INCHES).build());
            job.setDocumentInfo(new PrintDocumentInfo.Builder("doc.pdf").build());
            // The document is built before onPrintJobQueued so writePrintJobData has it when
            // called.
            document = pdf(pages);
            service.onPrintJobQueued(job);
            // Tests whose job fails at queueing read the job state right after this.
            idle();
        }

        /** Waits until the job ends (or 20 s pass). */
        int waitForEnd() throws Exception {
            // PrintJobInfo states below STATE_COMPLETED are still open; completed, failed and
            // cancelled all compare at or above it and end the loop.
            long end = System.currentTimeMillis() + 20000;
            while (job.getState() < PrintJobInfo.STATE_COMPLETED && System.currentTimeMillis() < end) {
                // runPrint's receiver posts results to the main looper, so it is run on each
                // round.
                idle();
                Thread.sleep(20);
            }
            return job.getState();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void setting(String key, Object value) {
        Application app = RuntimeEnvironment.getApplication();
        // Booleans are stored as booleans and every other value is cast to String, so ports and
        // counts are passed as text.
        if (value instanceof Boolean) {
            // commit writes synchronously, so the service sees the value as soon as it reads
            // preferences.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, (Boolean) value).commit();
        } else {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, (String) value).commit();
        }
    }

    /**
     * Enables the LAN printer at the loopback address; nothing needs to listen on the port unless
     * the job is run.
     */
    static void lanPrinter(int port) {
        setting("enable_lan_preference", true);
        setting("ed_ip_preference", "127.0.0.1");
        setting("ed_ip_port_preference", String.valueOf(port));
    }

    static byte[] pdf(int pages) throws IOException {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int p = 0; p < pages; p++) {
                // Each page is 144 by 72 points, two inches by one, with a filled rectangle so it
                // prints dark pixels.
                PDPage page = new PDPage(new PDRectangle(144, 72));
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.addRect(10, 10, 60, 30);
                    cs.fill();
                }
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    /**
     * Runs MirivoPrintService on what the print service started. On a device the receiver's Handler
     * brings the results to the main thread; Robolectric's ResultReceiver delivers them on the
     * sender's thread, so they are handed over to the main thread here as that Handler would.
     */
    static void runPrint(Intent print) {
        final ResultReceiver receiver = print.getParcelableExtra(MirivoPrintService.EXTRA_RESULT_RECEIVER);
        final Handler main = new Handler(Looper.getMainLooper());
        // A ResultReceiver with a null Handler calls onReceiveResult directly on the sending
        // thread.
        print.putExtra(MirivoPrintService.EXTRA_RESULT_RECEIVER, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(final int resultCode, final Bundle resultData) {
                // The original receiver is sent from the main looper, so waitForEnd's idle calls
                // deliver it.
                main.post(() -> receiver.send(resultCode, resultData));
            }
        });
        // startCommand with flags 0 and start id 1 runs the print on the given intent.
        Robolectric.buildService(MirivoPrintService.class, print).create().startCommand(0, 1);
    }

    /** The MirivoPrintService intent the print service started, or null. */
    static Intent startedPrint() {
        // getNextStartedService also removes the intent, so a second call returns the next one or
        // null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @After
    public void tearDown() {
        if (printer != null) {
            printer.close();
        }
    }

    @Test
    public void discoveryReportsRecognisedPrintersWithTheirMediaSizes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(new Intent(PrintService.SERVICE_INTERFACE), 0);
        // AndroidPrintService must be the first service the manifest offers for the print-service
        // intent.
        assertEquals(AndroidPrintService.class.getName(), services.get(0).serviceInfo.name);
        // Reading bonded devices needs this permission on newer Android versions.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice dpp450 = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(dpp450).setName("DPP-450");
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(headset).setName("Headset");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Both devices are bonded, but only the one named DPP-450 is expected to be reported.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(dpp450, headset)));

        Spooler spooler = new Spooler().bind();

        assertEquals(1, spooler.printers.size());
        PrinterInfo info = spooler.printers.get(0);
        assertEquals("DPP-450", info.getName());
        List<String> media = new ArrayList<>();
        for (PrintAttributes.MediaSize size : info.getCapabilities().getMediaSizes()) {
            media.add(size.getId());
        }
        assertEquals(Arrays.asList("2inches", "3inches", "4inches", "ISO_A4"), media);
        // The default media is 4inches, not the first listed 2inches.
        assertEquals("4inches", info.getCapabilities().getDefaults().getMediaSize().getId());
    }

    @Test
    public void queuedJobIsPrintedOnTheLanPrinterAndCompletes() throws Exception {
        printer = StandInPrinter.startServer(0);
        lanPrinter(printer.getPort());
        Spooler spooler = new Spooler().bind();
        // The LAN printer is reported under this fixed name, not its address.
        assertEquals("LAN Printer", spooler.printers.get(0).getName());

        spooler.queue(spooler.printers.get(0).getId(), 2, PageRange.ALL_PAGES);
        Intent print = startedPrint();
        assertEquals(MirivoPrintService.class.getName(), print.getComponent().getClassName());
        assertEquals("application/pdf", print.getType());
        assertEquals(2, print.getIntExtra(MirivoPrintService.EXTRA_PRINT_COPIES, 0));
        assertEquals(2000, print.getIntExtra(MirivoPrintService.EXTRA_PAPER_SIZE, 0));
        // ALL_PAGES on a two-page document becomes the page indices 0 and 1.
        assertEquals(Arrays.asList(0, 1), print.getIntegerArrayListExtra(MirivoPrintService.EXTRA_PRINT_RANGE_ARRAY));
        runPrint(print);

        assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.waitForEnd());
        // Over 1000 received bytes is taken as the document having been printed.
        assertTrue(printer.received().length > 1000);
    }

    @Test
    public void jobForAPrinterNotDiscoveredFails() throws Exception {
        Spooler spooler = new Spooler().bind();
        // Without the LAN setting or bonded devices, discovery finds nothing.
        assertTrue(spooler.printers.isEmpty());
        PrintService service = Robolectric.buildService(AndroidPrintService.class).create().get();

        // A separate service instance only generates an id for an address that was never reported.
        spooler.queue(service.generatePrinterId("00:11:22:33:44:55"), 1, PageRange.ALL_PAGES);

        assertEquals(PrintJobInfo.STATE_FAILED, spooler.job.getState());
        assertEquals("Printer not found", spooler.error);
        // The job fails while queued, so no MirivoPrintService is started.
        assertNull(startedPrint());
    }

    @Test
    public void jobForAPrinterGoneSinceDiscoveryFails() throws Exception {
        printer = StandInPrinter.startServer(0);
        lanPrinter(printer.getPort());
        setting("connection_attempts", "1");
        Spooler spooler = new Spooler().bind();
        spooler.queue(spooler.printers.get(0).getId(), 1, PageRange.ALL_PAGES);
        // The StandInPrinter is closed after discovery and queueing but before printing, so
        // connecting fails.
        printer.close();

        runPrint(startedPrint());

        assertEquals(PrintJobInfo.STATE_FAILED, spooler.waitForEnd());
        // The error text is used as the assertion message so a failing run shows it.
        assertTrue(spooler.error, spooler.error.length() > 0);
    }

    @Test
    public void jobWithADocumentThatCannotBeOpenedFails() throws Exception {
        // Nothing listens on 9100; the job must fail before any connection is tried.
        lanPrinter(9100);
        Spooler spooler = new Spooler() {
            @Override
            public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId id) {
                // Replacing document here sends the service bytes that are not a PDF.
                document = "not a document".getBytes();
                super.writePrintJobData(fd, id);
            }
        }.bind();

        spooler.queue(spooler.printers.get(0).getId(), 1, PageRange.ALL_PAGES);

        assertEquals(PrintJobInfo.STATE_FAILED, spooler.job.getState());
        assertNull(startedPrint());
    }

    @Test
    public void cancelledJobIsCancelled() throws Exception {
        lanPrinter(9100);
        Spooler spooler = new Spooler().bind();
        // a job queued before this service was created: no document of it was copied here
        spooler.job = new PrintJobInfo();
        spooler.job.setId(new PrintJobId());
        spooler.job.setState(PrintJobInfo.STATE_QUEUED);
        // Cancelling a job the service never saw still moves it to CANCELED.
        spooler.service.requestCancelPrintJob(spooler.job);
        idle();
        assertEquals(PrintJobInfo.STATE_CANCELED, spooler.job.getState());

        // This job's print intent is left unrun, so the cancel arrives before printing starts.
        spooler.queue(spooler.printers.get(0).getId(), 1, PageRange.ALL_PAGES);

        spooler.service.requestCancelPrintJob(spooler.job);
        idle();

        assertEquals(PrintJobInfo.STATE_CANCELED, spooler.job.getState());
    }

    @Test
    public void defaultPrinterAndPaperSizeSteerTheJobAndRangesMerge() throws Exception {
        lanPrinter(9100);
        setting("defaults_printer_switch", true);
        setting("defaults_printer", "127.0.0.1:9100");
        setting("defaults_paper_size_switch", true);
        // A default printer and paper size override the job's own; "3'" is expected to become
        // 3000.
        setting("defaults_paper_size", "3'");
        Spooler spooler = new Spooler().bind();
        PrintService service = Robolectric.buildService(AndroidPrintService.class).create().get();

        // The job names a printer that was never discovered and lists overlapping, unordered
        // ranges.
        spooler.queue(service.generatePrinterId("other"), 5, new PageRange(3, 3), new PageRange(0, 1), new PageRange(1, 2));

        Intent print = startedPrint();
        DiscoveredDevice device = print.getParcelableExtra(MirivoPrintService.EXTRA_DEVICE);
        assertEquals("127.0.0.1:9100", device.getDescription());
        assertEquals(3000, print.getIntExtra(MirivoPrintService.EXTRA_PAPER_SIZE, 0));
        // Ranges 3-3, 0-1 and 1-2 merge into 0 to 3 in order without duplicates; page index 4 of
        // the five is left out.
        assertEquals(Arrays.asList(0, 1, 2, 3), print.getIntegerArrayListExtra(MirivoPrintService.EXTRA_PRINT_RANGE_ARRAY));
    }
}
