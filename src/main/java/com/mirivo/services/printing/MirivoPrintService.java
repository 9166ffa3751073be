/*
 * Starts a print job for the document or text carried by an incoming intent and reports progress
 * through an optional ResultReceiver. onStartCommand resolves the printer from a parcelled device
 * or by matching a name against auto-discovered printers, sends RESULT_PRINT_BEGIN, starts a
 * LekovPrinterManager and stores the payload in mData. When the connection comes up,
 * onConnectionEstablished runs mPrintRunnable with the intent's extras. That runnable renders PDF,
 * XPS and image pages through MuPDFCore, streams other files raw and then prints any texts. Errors
 * go out as RESULT_PRINT_FAIL and set mIsThereError, and onDisconnect sends RESULT_PRINT_DONE only
 * if the runnable reached its end and no error was reported after that.
 */
package com.mirivo.services.printing;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import com.artifex.mupdfdemo.MuPDFCore;
import com.mirivo.printer.Printer;
import com.mirivo.printer.PrinterInformation;
import com.mirivo.printer.ProtocolAdapter;
import com.mirivo.services.printing.support.IntentUtils;
import com.mirivo.services.printing.support.connectivity.AbstractSocket;
import com.mirivo.services.printing.support.connectivity.ConnectionListener;
import com.mirivo.services.printing.support.devices.AutoDiscoverManager;
import com.mirivo.services.printing.support.devices.DeviceType;
import com.mirivo.services.printing.support.devices.DiscoveredDevice;
import com.mirivo.services.printing.support.peripheral.PeripheralRunnable;
import com.mirivo.services.printing.utils.PrintDocumentUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class MirivoPrintService extends Service implements
        ConnectionListener, ProtocolAdapter.PrinterListener {
    private static final String TAG = "MirivoPrintService";

    /**
     * Intent extra keys; the print options among them are read back from the extras Bundle that
     * onConnectionEstablished hands to the runnable as params.
     */
    public static final String EXTRA_DEVICE_NAME = "com.mirivo.print.intent.extra.DEVICE_NAME";
    public static final String EXTRA_DEVICE = "com.mirivo.print.intent.extra.DEVICE";
    public static final String EXTRA_PRINT_COPIES = "com.mirivo.print.intent.extra.COPIES";
    public static final String EXTRA_PRINT_RANGE_STRING = "com.mirivo.print.intent.extra.RANGE_STRING";
    public static final String EXTRA_PRINT_RANGE_ARRAY = "com.mirivo.print.intent.extra.RANGE_ARRAY";

    public static final String EXTRA_PAPER_SIZE = "com.mirivo.print.intent.extra.PAPER_SIZE";
    public static final String EXTRA_RESULT_RECEIVER = "com.mirivo.extra.RESULT_RECEIVER";

    // Events of printing
    public static final int RESULT_PRINT_BEGIN = 1;
    public static final int RESULT_PRINT_DONE = 2;
    public static final int RESULT_PRINT_FAIL = 3;

    // Extras to return if failure occurs
    public static final String EXTRA_ERROR_MESSAGE = "com.mirivo.print.intent.extra.ERROR_MSG";

    /**
     * The starting intent, kept so the runnable can read its MIME type, files and texts after the
     * connection opens.
     */
    private Intent mIntent;
    /**
     * Message sent on failure: reset to the generic internal-error text on each start and
     * overwritten with a specific text just before the runnable throws, so the runnable's catch
     * block reports the specific cause.
     */
    private String mErrorMsg;
    private ResultReceiver mResultReceiver;

    private LekovPrinterManager mManager;
    /**
     * Payload for the runnable: the joined text lines for text/plain, or the value from
     * extractFileFromIntent that MuPDFCore opens for documents and images; it stays empty for
     * other types.
     */
    private String mData = "";
    /**
     * mPrinted and mIsThereError together gate RESULT_PRINT_DONE in onDisconnect; mIsThereError
     * starts true and is cleared only when the runnable completes.
     */
    private boolean mPrinted = false,
            mIsThereError = true;

    /**
     * Written by onPaperStateChanged and read by checkPaper; volatile makes the write visible to
     * the runnable whichever thread each of them runs on.
     */
    private volatile boolean mIsTherePaper = true;
    private final PrintDocumentUtils mUtils = PrintDocumentUtils.INSTANCE;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()" + intent.getType() + "  " + flags + " " + startId);

        String mimeType = intent.getType();
        Log.d(TAG, "MIME type: " + mimeType);

        // The receiver must be set before responsePrintInit or responseError, because both send
        // nothing while it is null.
        if (intent.getExtras().containsKey(EXTRA_RESULT_RECEIVER)) {
            mResultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
        }

        mErrorMsg = getString(R.string.internal_error);

        DiscoveredDevice device;

        if (intent.getExtras().containsKey(EXTRA_DEVICE)) {
            device = intent.getParcelableExtra(EXTRA_DEVICE);
            Log.d(TAG, "Discovered device " + device);
        } else {
            final String deviceName = intent.getStringExtra(EXTRA_DEVICE_NAME);
            List<DiscoveredDevice> devices = new AutoDiscoverManager(this)
                    .discoverDevices(DiscoveredDevice.DiscoverInterface.ALL_SUPPORTED, DeviceType.PRINTERS);
            Log.d(TAG, "Search for " + deviceName + " in list");

            device = null;
            // The first device whose name starts or ends with the requested name, or whose
            // description equals it, wins; for example, a requested "Kiosk" matches a device named
            // "Kiosk-01".
            for (DiscoveredDevice dev : devices) {
                Log.v(TAG, "Device item: " + dev);
                if (dev.getName().startsWith(deviceName) || dev.getName().endsWith(deviceName) || dev.getDescription().equals(deviceName)) {
                    device = dev;
                    Log.v(TAG, "Device found: " + device);
                    break;
                }
            }
        }

        if (device != null) {
            try {
                // The intent is stored before the manager starts because the connection callback
                // reads its extras.
                mIntent = intent;
                responsePrintInit();
                Log.d(TAG, "Create printer manager:" + device.getName());
                mManager = new LekovPrinterManager(
                        this,
                        device,
                        this,
                        3,
                        this);
                // This only opens the connection; printing begins in onConnectionEstablished, the
                // sole caller of runAsync.
                mManager.start();
            } catch (IOException e) {
                responseError(e.getLocalizedMessage());
            }
        } else {
            // With no matching device the failure is reported and the service stops for this start
            // id; the payload below is still extracted.
            Log.w(TAG, "Device not found");
            responseError(getString(R.string.printer_not_found));
            stopSelf(startId);
        }

        if ("text/plain".equals(mimeType)) {
            // Each extracted text is followed by the system line separator, so the texts "a" and
            // "b" become "a\nb\n" where the separator is \n.
            String lineSeparator = System.getProperty("line.separator");
            StringBuilder builder = new StringBuilder();
            for (String s : IntentUtils.extractTextsFromIntent(this, intent)) {
                builder.append(s).append(lineSeparator);
            }
            mData = builder.toString();
        } else if (mimeType != null && (mimeType.startsWith("image/") || mimeType.contains("x-android-picture-stream") || mimeType.contains("pdf") || mimeType.contains("vnd.ms-xpsdocument") || mimeType.contains("oxps"))) {
            mData = IntentUtils.extractFileFromIntent(this, intent);
        }
        // START_NOT_STICKY keeps the system from recreating the service if it is killed before the
        // job ends.
        return START_NOT_STICKY;
    }

    /**
     * Runs on the connected printer with the start intent's extras as params and sends one job:
     * the selected pages times copies for documents and images, raw bytes for other files, then
     * any texts. Every failure, including running out of paper, lands in the single catch, which
     * frees the document and reports mErrorMsg.
     */
    private final PeripheralRunnable<Printer> mPrintRunnable = new PeripheralRunnable<Printer>() {

        @Override
        public void run(Printer peripheral, Bundle params) throws IOException {
            MirivoPrintServiceApplication application = (MirivoPrintServiceApplication) getApplication();
            Printer printer = peripheral;
            printer.flush();
            Log.d(TAG, "RUNNING ON PRINTER");
            PrinterInformation info = printer.getInformation();
            Log.d(TAG, info.getName());
            Log.d(TAG, info.getFirmwareVersionString());

            // Copies default to 1; a range string, when present, takes precedence over the range
            // array.
            int copies = params.getInt(EXTRA_PRINT_COPIES, 1);
            String rangeString = params.getString(EXTRA_PRINT_RANGE_STRING);

            int selectedPaperSize;
            if (application.isDefaultPaperSizeEnabled()) {
                selectedPaperSize = application.getDefaultPaperSize();
            } else {
                // Without a default paper size in settings, the extra is used, falling back to
                // 2000 when it is absent.
                selectedPaperSize = params.getInt(EXTRA_PAPER_SIZE, 2000);
            }

            int paperSizeInch = DeviceType.getPaperSizeInches(DeviceType.getTypeByName(info.getName()));
            int feedLines = info.getFeedLines();

            String mimeType = mIntent.getType();
            int trimType = application.trimType();
            // A selected width at or above the A4 width falls back to the printer's own width,
            // paperSizeInch times 1000; smaller widths are kept, so a selected 2000 below the A4
            // width stays 2000.
            final int maxPageWidthMils = selectedPaperSize >= PrintDocumentUtils.SIZE_ISO_A4.milsWidth ? (paperSizeInch * 1000) : selectedPaperSize;
            printer.setIntensity(application.getPrintIntensity());
            MuPDFCore core = null;
            try {
                if (mimeType != null && (mimeType.startsWith("image/") ||
                        mimeType.contains("x-android-picture-stream") ||
                        mimeType.contains("pdf") ||
                        mimeType.contains("vnd.ms-xpsdocument") ||
                        mimeType.contains("oxps"))) {
                    core = new MuPDFCore(mData);

                    final int pagesCount = core.countPages();
                    final List<Integer> selectedPages;

                    if (rangeString != null) {
                        selectedPages = PrintDocumentUtils.computeSelectedPages(rangeString, pagesCount);
                        // A range string that selects no page is an error, so a bad range fails
                        // the job instead of finishing with nothing printed.
                        if (selectedPages.size() == 0) {
                            mErrorMsg = getString(R.string.invalid_document_range);
                            throw new IllegalArgumentException(mErrorMsg);
                        }
                    } else {
                        // An invalid range array is rethrown with the range message so that the
                        // outer catch reports it.
                        try {
                            selectedPages = PrintDocumentUtils.getNormalizedSelectedPages(params.getIntegerArrayList(EXTRA_PRINT_RANGE_ARRAY));
                        } catch (IllegalArgumentException e) {
                            mErrorMsg = getString(R.string.invalid_document_range);
                            throw new Exception(mErrorMsg);
                        }
                    }

                    // Copies wrap the page loop, so each copy prints all selected pages in order;
                    // logo mode 1 prints the logo once at the head of each copy.
                    for (int copyCounter = 0; copyCounter < copies; copyCounter++) {
                        if (application.getPrintingLogo() == 1) {
                            printer.printLogo();
                            printer.feedPaper(feedLines / 2);
                        }

                        for (int page : selectedPages) {
                            checkPaper(printer);
                            int currentPrinterPageWidth = printer.getInformation().getMaxPageWidth();
                            // Too wide pages are reported; they are still printed when scaling is enabled
                            if (core.getPageSize(page).x > currentPrinterPageWidth) {
                                // This report sets mIsThereError, but a run that completes clears
                                // the flag again, so the warning alone does not suppress
                                // RESULT_PRINT_DONE.
                                responseError(String.format("Page- %d: width (%d) exceeds printable area width:%d", page + 1, (int) core.getPageSize(page).x, currentPrinterPageWidth));
                                Thread.sleep(2000);
                                if (!application.isScalingEnabled()) {
                                    continue;
                                }
                            }
                            printDocumentPage(printer, application, info, selectedPages, maxPageWidthMils, feedLines, trimType, core, page);
                        }
                    }
                    // Released and set to null on success, so the catch block does not release it
                    // a second time.
                    core.onDestroy();
                    core = null;
                } else {
                    // Files that are not documents or images are streamed to the printer byte for
                    // byte.
                    for (String s : IntentUtils.extractFilesFromIntent(MirivoPrintService.this, mIntent)) {
                        printFilesFromIntent(printer, feedLines, s);
                    }
                }

                // Texts print after the document or files, whichever branch ran.
                if (IntentUtils.isThereTextsInIntent(MirivoPrintService.this, mIntent)) {
                    printTextFromIntent(printer, application, copies, feedLines);
                }

                mPrinted = true;
                mIsThereError = false;
            } catch (Exception e) {
                e.printStackTrace();
                // A document left open by the failure is released.
                if (core != null) {
                    core.onDestroy();
                }
                responseError(mErrorMsg);
            }
        }

        // Renders one page into a bitmap sized by createDocumentPageWith from the page's MuPDFCore
        // size and the width limit, then prints it through the buffered or plain image path. Only
        // the last entry of selectedPages gets feedLines of trailing feed; trimType 2 trims every
        // page and 1 trims only that last page, so pages [0, 2] with trimType 1 trim only page 2.
        private void printDocumentPage(Printer printer, MirivoPrintServiceApplication application, PrinterInformation info, List<Integer> selectedPages, int maxPageWidthMils, int feedLines, int trimType, MuPDFCore core, int page) throws IOException {
            // 1. Create the page
            PrintDocumentUtils.DocumentPage documentPage = mUtils.createDocumentPageWith(application, (int) core.getPageSize(page).y, maxPageWidthMils, page, (int) core.getPageSize(page).x);
            // 1. Create the bitmap representation of the page
            Bitmap bitmap = Bitmap.createBitmap(documentPage.width, documentPage.height, Bitmap.Config.ARGB_8888);
            // 2. Render the bitmap according to the page properties that were set during creation

            core.drawPage(bitmap, page, documentPage.width, documentPage.height, 0, 0, documentPage.width, documentPage.height, core.new Cookie());

            // Logo mode 2 prints the logo before every page, while mode 1 prints it once per copy.
            if (application.getPrintingLogo() == 2) {
                printer.printLogo();
                printer.feedPaper(feedLines / 2);
            }


            // The buffered path is taken only when smooth printing is on and the printer reports
            // page support.
            if (application.isSmoothPrintEnabled() && info.isPageSupported()) {
                PrintDocumentUtils.printBufferedImage(
                        printer,
                        bitmap,
                        application.getPrintingAlign(),
                        page == selectedPages.get(selectedPages.size() - 1) ? feedLines : 0,
                        trimType == 2 || ((trimType == 1) && page == selectedPages.get(selectedPages.size() - 1)));
            } else {
                PrintDocumentUtils.printImage(
                        printer,
                        bitmap,
                        application.getPrintingAlign(),
                        page == selectedPages.get(selectedPages.size() - 1) ? feedLines : 0,
                        trimType == 2 || ((trimType == 1) && page == selectedPages.get(selectedPages.size() - 1)));
            }

            // Each page's bitmap is recycled before the next one is allocated, so only one page
            // bitmap is held at a time.
            if (!bitmap.isRecycled())
                bitmap.recycle();
            System.gc();
            Runtime.getRuntime().gc();
        }

        // Sends the file in 512-byte chunks, checking paper before each chunk and flushing after
        // it, so an out-of-paper state stops the stream within one chunk. The stream closes even
        // on failure, and feedLines of feed follow the last chunk.
        private void printFilesFromIntent(Printer printer, int feedLines, String file) throws Exception {
            FileInputStream in = new FileInputStream(file);
            byte[] buffer = new byte[512];
            int readBytes = 0;

            try {
                printer.reset();
                while ((readBytes = in.read(buffer)) != -1) {
                    checkPaper(printer);
                    printer.write(buffer, 0, readBytes);
                    printer.flush();
                }
            } finally {
                in.close();
            }

            printer.feedPaper(feedLines);
            printer.flush();
        }

        // Selects the configured code table once, then prints each extracted text copies times,
        // with each copy reset, fed and flushed on its own. Logo mode 1 prints the logo once per
        // text ahead of its copies; mode 2 prints it before every copy.
        private void printTextFromIntent(Printer printer, MirivoPrintServiceApplication application, int copies, int feedLines) throws Exception {
            printer.selectCodetable(application.getEncodingCodeTable());

            for (String s : IntentUtils.extractTextsFromIntent(MirivoPrintService.this, mIntent)) {
                checkPaper(printer);
                if (application.getPrintingLogo() == 1) {
                    printer.printLogo();
                    printer.feedPaper(feedLines / 2);
                }
                for (int i = 0; i < copies; i++) {
                    checkPaper(printer);
                    if (application.getPrintingLogo() == 2) {
                        printer.printLogo();
                        printer.feedPaper(feedLines / 2);
                    }

                    printer.reset();
                    printer.printText(s + "\n");
                    printer.feedPaper(feedLines);
                    printer.flush();
                }
            }
        }

        // Beeps and aborts the job through the runnable's catch when the last paper-state event
        // reported no paper; the printer itself is not queried here.
        private void checkPaper(Printer printer) throws Exception {
            if (!mIsTherePaper) {
                printer.beep();
                mErrorMsg = getString(R.string.no_paper_error);
                throw new Exception(mErrorMsg);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void responsePrintInit() {
        if (mResultReceiver != null) {
            mResultReceiver.send(RESULT_PRINT_BEGIN, Bundle.EMPTY);
        }
    }

    private void responsePrintResult() {
        if (mResultReceiver != null) {
            mResultReceiver.send(RESULT_PRINT_DONE, Bundle.EMPTY);
        }
    }

    /**
     * Also marks the job as errored, even without a receiver, which holds back RESULT_PRINT_DONE
     * unless a completed run clears the flag afterwards.
     */
    private void responseError(String msg) {
        if (mResultReceiver != null) {
            Bundle b = new Bundle();
            b.putString(EXTRA_ERROR_MESSAGE, msg);
            mResultReceiver.send(RESULT_PRINT_FAIL, b);
        }
        mIsThereError = true;
    }

    /**
     * A failed connection is reported and nothing prints; otherwise the runnable is queued with
     * the start intent's extras as its params.
     */
    @Override
    public void onConnectionEstablished(AbstractSocket socket, Exception error) {
        if (error != null) {
            responseError(error.getLocalizedMessage());
            return;
        }

        try {
            mManager.runAsync(mPrintRunnable, mIntent.getExtras(), true);
        } catch (IOException e) {
            Log.e(TAG, "Failed to run task", e);
            responseError(e.getLocalizedMessage());
        }
    }

    /**
     * A failed job sends nothing here, because it already sent RESULT_PRINT_FAIL.
     */
    @Override
    public void onDisconnect() {
        Log.d(TAG, "onDisconnect()");
        if (!mIsThereError && mPrinted) {
            responsePrintResult();
        }
    }

    @Override
    public void onBatteryStateChanged(boolean isLow) {
        Log.d(TAG, "onBatteryStateChanged(" + isLow + ")");
    }

    @Override
    public void onThermalHeadStateChanged(boolean isHot) {
        Log.d(TAG, "onThermalHeadStateChanged(" + isHot + ")");
    }

    @Override
    public void onPaperStateChanged(boolean isOut) {
        Log.i(TAG, "onPaperStateChanged(" + isOut + ")");
        // isOut set to true clears the flag, so the next checkPaper call aborts the job.
        mIsTherePaper = !isOut;
    }
}
