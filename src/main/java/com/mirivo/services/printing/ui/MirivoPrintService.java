/*
 * Runs one print job per start request: it picks a USB or Bluetooth connection, copies the shared
 * content to a file, connects and prints that content from a background task. onStartCommand
 * chooses the transport, builds mConnectionHandler, stores the filename and intent, broadcasts
 * ACTION_PRINTING_INIT and calls connect(). The listener's onConnectionEstablished then hands
 * mPrintRunnable to the handler with the intent's extras. The runnable renders document pages
 * through MuPDF or prints plain text, and it releases the connection. Failures broadcast
 * ACTION_PRINTING_DONE through responseError; a successful job is reported from onDisconnect,
 * which checks mPrinted and mIsThereError set by the runnable.
 */
package com.mirivo.services.printing.ui;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.artifex.mupdfdemo.MuPDFCore;
import com.mirivo.api.printer.Printer;
import com.mirivo.api.printer.PrinterInformation;
import com.mirivo.services.printing.R;
import com.mirivo.services.printing.utils.IntentUtils;
import com.mirivo.services.printing.utils.PrintDevices;
import com.mirivo.services.printing.utils.PrintDocumentUtils;
import com.mirivo.support.android.bluetooth.BluetoothConnectionHandler;
import com.mirivo.support.android.bluetooth.BluetoothConnectionListener;
import com.mirivo.support.android.connection.CommunicationException;
import com.mirivo.support.android.connection.ConnectionHandler;
import com.mirivo.support.android.connection.ConnectionTracker;
import com.mirivo.support.android.connection.GeneralException;
import com.mirivo.support.android.peripheral.PeripheralRunnable;
import com.mirivo.support.android.usb.USBConnectionHandler;
import com.mirivo.support.android.usb.USBConnectionListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class MirivoPrintService extends Service {

    /**
     * Callers pass the EXTRA_ keys on the ACTION_PRINT intent; ACTION_PRINTING_INIT and
     * ACTION_PRINTING_DONE are broadcast back to report progress and the result.
     */
    public static final String ACTION_PRINTING_INIT = "com.mirivo.print.intent.action.PRINTING";
    public static final String ACTION_PRINTING_DONE = "com.mirivo.print.intent.action.DONE";
    public static final String ACTION_PRINT = "com.mirivo.print.intent.action.PRINT";
    public static final String EXTRA_PRINT_RANGE_ARRAY = "com.mirivo.print.intent.extra.RANGE_ARRAY";
    public static final String EXTRA_PRINT_RANGE_STRING = "com.mirivo.print.intent.extra.RANGE_STRING";
    public static final String EXTRA_PRINT_COPIES = "com.mirivo.print.intent.extra.COPIES";
    public static final String EXTRA_PRINT_INTERFACE = "com.mirivo.print.intent.extra.INTERFACE";
    public static final String EXTRA_PRINT_INTERFACE_DETAILS = "com.mirivo.print.intent.extra.INTERFACE_DETAILS";
    public static final String EXTRA_PAPER_SIZE = "com.mirivo.print.intent.extra.PAPER_SIZE";
    public static final String EXTRA_SUCCESS = "com.mirivo.print.intent.extra.SUCCESS";
    public static final String EXTRA_ERROR_MESSAGE = "com.mirivo.print.intent.extra.ERROR_MSG";
    public static final String EXTRA_DEVICE_NAME_RAW = "com.mirivo.print.intent.extra.DEVICE_NAME_RAW";
    public static final String EXTRA_DEVICE_ADDRESS = "com.mirivo.print.intent.extra.DEVICE_ADDRESS";

    /**
     * Values for EXTRA_PRINT_INTERFACE; any other value matches no switch case and leaves
     * mConnectionHandler as it was.
     */
    public static final int INTERFACE_USB = 0;
    public static final int INTERFACE_BLUETOOTH = 1;
    private static final String TAG = "MirivoPrintService";

    /**
     * Reset to the generic internal error on every start; the print task overwrites it just before
     * it throws, so its catch block broadcasts the specific reason.
     */
    private String mErrorMsg;
    /**
     * Set by the handleSend* methods from the intent's MIME type; if no type matches it keeps its
     * earlier value, and an empty value makes the print task fail.
     */
    private String mFilename = "";
    private boolean mPrinted = false;
    private Intent mIntent;
    private ConnectionHandler mConnectionHandler;
    /**
     * Starts true and is cleared only after a complete print, so onDisconnect sends no success
     * broadcast for a job that never ran.
     */
    private boolean mIsThereError = true;
    /**
     * Shared singleton, initialised in MirivoPrintServiceApplication.onCreate before any service
     * start.
     */
    private final PrintDocumentUtils mUtils = PrintDocumentUtils.INSTANCE;
    private String mDeviceName;
    private String mDeviceAddress;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        final String type = intent.getType();

        // Refreshed on each start so a message from an earlier job is not reported for this one.
        mErrorMsg = getString(R.string.internal_error);
        Log.w(TAG, intent.toString());

        if (ACTION_PRINT.equals(action)) {
            final int printInterface;
            // An enabled default printer overrides the intent's interface extra: a name of GENERIC
            // type selects USB and any other type selects Bluetooth.
            if (mUtils.isDefaultPrinterEnabled()) {
                final String deviceName = mUtils.getDefaultPrinterName();
                final PrintDevices.Type deviceType = PrintDevices.getTypeByName(deviceName);
                if (PrintDevices.Type.GENERIC.equals(deviceType)) {
                    printInterface = INTERFACE_USB;
                } else {
                    printInterface = INTERFACE_BLUETOOTH;
                }
            } else {
                // Without a default printer the caller chooses the interface, and USB is used when
                // the extra is absent.
                printInterface = intent.getIntExtra(EXTRA_PRINT_INTERFACE, INTERFACE_USB);
            }

            switch (printInterface) {
                case INTERFACE_USB:
                    mConnectionHandler = new USBConnectionHandler(this, mUSBListener);
                    break;

                case INTERFACE_BLUETOOTH:
                    final Bundle bluetoothOptions;
                    try {
                        bluetoothOptions = intent.getBundleExtra(EXTRA_PRINT_INTERFACE_DETAILS);
                        // A missing details bundle becomes an empty one, so the device name and
                        // retry count below can always be filled in.
                        final Bundle bundleToPass = (bluetoothOptions != null) ? bluetoothOptions : new Bundle();
                        // Device name precedence: the default printer name, then a non-empty name
                        // from the caller, then PrintDevices' fallback name.
                        if (mUtils.isDefaultPrinterEnabled()) {
                            bundleToPass.putString("com.mirivo.support.intent.extra.DEVICE_NAME", mUtils.getDefaultPrinterName());
                        } else if (!bundleToPass.containsKey("com.mirivo.support.intent.extra.DEVICE_NAME") || TextUtils.isEmpty(bundleToPass.getString("com.mirivo.support.intent.extra.DEVICE_NAME"))) {
                            bundleToPass.putString("com.mirivo.support.intent.extra.DEVICE_NAME", PrintDevices.getFallbackDeviceName());
                        }

                        // A missing retry count or one of zero or less is replaced with the
                        // configured attempts; for example, RETRIES 0 becomes
                        // getConnectionAttempts().
                        if (!bundleToPass.containsKey("com.mirivo.support.intent.extra.RETRIES") || bundleToPass.getInt("com.mirivo.support.intent.extra.RETRIES") <= 0) {
                            bundleToPass.putInt("com.mirivo.support.intent.extra.RETRIES", mUtils.getConnectionAttempts());
                        }
                        mConnectionHandler = new BluetoothConnectionHandler(this, mBluetoothListener, bundleToPass);
                    } catch (GeneralException e) {
                        e.printStackTrace();
                        // No handler of an earlier start is reused: connecting below fails and
                        // the error is broadcast.
                        mConnectionHandler = null;
                    }
                    break;
            }

            // "text/plain" is tested first, then any "image/" prefix, then any type containing
            // "pdf" such as "application/pdf"; a null or other type stores no new filename.
            if (type != null) {
                if ("text/plain".equals(type)) {
                    handleSendText(intent);
                } else if (type.startsWith("image/")) {
                    handleSendImage(intent);
                } else if (type.contains("pdf")) {
                    handleSendPDF(intent);
                }
            }
        } else {
            // Any other action returns here, with no broadcast, no connection and no stopSelf.
            return START_NOT_STICKY;
        }

        // Kept so that the listeners and the print task can later read its extras and type.
        mIntent = intent;
        try {
            // The init broadcast goes out before connecting. If connect() throws, including when
            // no handler was built, the not-found error is broadcast instead; stopSelf runs in
            // either case.
            responsePrintInit();
            mConnectionHandler.connect();
        } catch (Exception e) {
            e.printStackTrace();
            responseError(getString(R.string.printer_not_found_or_something_goes_wrong));
        } finally {
            stopSelf();
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is used only through started intents.
        return null;
    }

    /**
     * On success the task is scheduled with the intent's extras. A connection error, or a failure
     * while scheduling, broadcasts an error and releases the handler, and any
     * CommunicationException from release is ignored.
     */
    private final USBConnectionListener mUSBListener = new USBConnectionListener() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        @Override
        public void onConnectionEstablished(Exception e, UsbDevice instance) {
            if (e == null) {
                try {
                    // The USB device name is what later broadcasts report as the device address.
                    mDeviceAddress = instance.getDeviceName();
                    mConnectionHandler.runTaskAsync(mPrintRunnable, null, mIntent.getExtras());
                } catch (Exception ee) {
                    responseError(mErrorMsg);
                    try {
                        mConnectionHandler.release();
                    } catch (CommunicationException e1) {
                    }
                }
            } else {
                responseError(getString(R.string.printer_not_found_or_something_goes_wrong));
                try {
                    mConnectionHandler.release();
                } catch (CommunicationException e1) {
                }
            }
        }

        @Override
        public void onDisconnect() {
            // An error has already been broadcast by responseError, so this sends only the success
            // result, after a completed print.
            if (!mIsThereError && mPrinted) {
                responsePrintResult();
            }
        }
    };

    /**
     * Same flow as the USB listener, except that connection failures are reported by
     * onConnectionRetriesFailed.
     */
    private final BluetoothConnectionListener mBluetoothListener = new BluetoothConnectionListener() {

        @Override
        public void onConnectionEstablished(Exception e, BluetoothSocket instance) {
            // A non-null exception leads to no broadcast in this method.
            if (e == null) {
                try {
                    // The remote device's Bluetooth address is what the broadcasts report.
                    mDeviceAddress = instance.getRemoteDevice().getAddress();
                    mConnectionHandler.runTaskAsync(mPrintRunnable, null, mIntent.getExtras());
                } catch (Exception ee) {
                    responseError(mErrorMsg);
                    try {
                        mConnectionHandler.release();
                    } catch (CommunicationException e1) {
                    }
                }
            }
        }

        // Retry progress is not reported to callers.
        @Override
        public void onConnectionRetry(int currentTry, int totalTries) {
        }

        @Override
        public void onConnectionRetriesFailed(Exception reason) {
            // Every attempt has failed, so the not-found error is broadcast and the handler is
            // released.
            responseError(getString(R.string.printer_not_found_or_something_goes_wrong));
            try {
                mConnectionHandler.release();
            } catch (CommunicationException e1) {
            }
        }

        @Override
        public void onDisconnect() {
            System.out.println("onDisconnect");
            if (!mIsThereError && mPrinted) {
                responsePrintResult();
            }
        }
    };

    /**
     * Runs once the connection is up, with args taken from the stored intent's extras. It prints
     * the selected pages or the text, sets mPrinted and mIsThereError on success, and releases the
     * connection in every case.
     */
    private final PeripheralRunnable mPrintRunnable = new PeripheralRunnable() {

        @Override
        public void run(Printer printer, ConnectionTracker tracker, Bundle args) throws IOException {
            // One copy when the extra is absent; a range string, when present, takes precedence
            // over the range array.
            final int copies = args.getInt(EXTRA_PRINT_COPIES, 1);
            final String range = args.getString(EXTRA_PRINT_RANGE_STRING);
            // Compared below against an A4 width in mils; the default is 2000.
            int paperSize = args.getInt(EXTRA_PAPER_SIZE, 2000);
            String text;

            // When present, this text is printed after any document pages.
            text = args.getString(Intent.EXTRA_TEXT);


            final PrinterInformation info = printer.getInformation();
            final PrintDevices.Type type = PrintDevices.getTypeByName(info.getName());

            // Formatted as "name (model)" for the result broadcasts.
            mDeviceName = info.getName() + " (" + info.getModel() + ")";

            // Determining the paper Size
            if (mUtils.isDefaultPaperSizeEnabled()) {
                paperSize = mUtils.getDefaultPaperSize();
            }

            MuPDFCore mPDF = null;
            try {
                // The FileNotFoundException is caught below, which broadcasts this message and
                // still releases the connection.
                if (TextUtils.isEmpty(mFilename)) {
                    mErrorMsg = "Filename cannot be empty!";
                    throw new FileNotFoundException();
                }

                final int feedLines = info.getFeedLines();
                // Image and PDF content are both opened through MuPDF from mFilename; plain text
                // skips page rendering.
                if (!("text/plain".equals(mIntent.getType()))) {

                    mPDF = new MuPDFCore(MirivoPrintService.this, mFilename);
                    mPDF.stopAlerts();
                    final int numberOfPages = mPDF.countPages();
                    final ArrayList<Integer> rangeArray;
                    if (range != null) {
                        // The range text is resolved against the page count; an empty result
                        // counts as an invalid range.
                        rangeArray = PrintDocumentUtils.computeSelectedPages(range, numberOfPages);
                        if (rangeArray.size() == 0) {
                            mErrorMsg = getString(R.string.invalid_document_range);
                            throw new IllegalArgumentException(mErrorMsg);
                        }
                    } else {
                        try {
                            // An IllegalArgumentException from normalisation is rethrown with the
                            // invalid-range message, so the catch block reports that text.
                            rangeArray = (ArrayList<Integer>) PrintDocumentUtils.getNormalizedSelectedPages(args.getIntegerArrayList(EXTRA_PRINT_RANGE_ARRAY));
                        } catch (IllegalArgumentException e) {
                            mErrorMsg = getString(R.string.invalid_document_range);
                            throw new Exception(mErrorMsg);
                        }
                    }

                    // Each copy prints the whole range in order: for example, 2 copies of pages
                    // [0, 1] print 0, 1, 0, 1.
                    for (int i = 0; i < copies; i++) {
                        for (int page : rangeArray) {
                            // The status is checked before every page, so running out of paper
                            // partway through stops the job there.
                            final int status = printer.getStatus();

                            // Status 4: the printer is out of paper
                            if (status == 4) {
                                printer.beep();
                                mErrorMsg = getString(R.string.no_paper_error);
                                throw new Exception(mErrorMsg);
                            }

                            // A width of A4 or more is replaced with the printer type's size times
                            // 1000, for example 2 gives 2000. The replaced value carries over to
                            // later pages.
                            if (paperSize >= PrintDocumentUtils.SIZE_ISO_A4.milsWidth) {
                                paperSize = (type.size * 1000);
                            }

                            // Pixel dimensions are derived from the MuPDF page size and the paper
                            // width.
                            final PrintDocumentUtils.DocumentPage job = mUtils.createDocumentPageWith(
                                    (int)mPDF.getPageSize(page).x,
                                    (int)mPDF.getPageSize(page).y,
                                    paperSize,
                                    page);

                            // The whole page is rendered into a bitmap of the computed size.
                            final Bitmap bm = Bitmap.createBitmap(job.width, job.height, Bitmap.Config.ARGB_8888);
                            mPDF.drawPage(bm, page, job.width, job.height, 0, 0, job.width, job.height, mPDF.new Cookie());

                            // Feed lines and the optional cut apply only after the range's last
                            // page, which happens once per copy.
                            final int lastPageIndex = rangeArray.get(rangeArray.size() - 1);
                            PrintDocumentUtils.printImage(printer, bm, mUtils.getPrintingAlign(), (page == lastPageIndex) ? feedLines : 0, mUtils.cutLast() && (page == lastPageIndex));

                        }
                    }

                    // It is nulled after closing so that the catch block does not close it a
                    // second time.
                    mPDF.onDestroy();
                    mPDF = null;
                }
                if (text != null) {

                    for (int i = 0; i < copies; i++) {

                        // For each copy the printer is reset, then the text, a newline and the
                        // feed lines are written and flushed.
                        printer.reset();
                        printer.printText(text + "\n");
                        printer.feedPaper(feedLines);
                        printer.flush();
                    }
                }
                // Both are set only after every page and copy are done; onDisconnect reads them to
                // send the success result.
                mPrinted = true;
                mIsThereError = false;
            } catch (Exception e) {
                e.printStackTrace();
                // A document left open by the failure is released here.
                if (mPDF != null)
                    mPDF.onDestroy();
                // The return skips nothing else, and the finally block still releases the
                // connection.
                responseError(mErrorMsg);
                return;
            } finally {
                // Runs on both success and failure, so each started job releases its connection.
                mConnectionHandler.release();
            }
        }
    };

    private void responsePrintInit() {
        sendBroadcast(new Intent(ACTION_PRINTING_INIT));
    }

    /**
     * Carries no error message; EXTRA_SUCCESS reflects mPrinted.
     */
    private void responsePrintResult() {
        final Intent in = new Intent(ACTION_PRINTING_DONE);
        in.putExtra(EXTRA_SUCCESS, mPrinted);
        in.putExtra(EXTRA_DEVICE_NAME_RAW, mDeviceName);
        in.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        sendBroadcast(in);
    }

    /**
     * The device name and address are null when the failure happens before they are known. Setting
     * mIsThereError stops a later onDisconnect from also broadcasting success.
     */
    private void responseError(String msg) {
        final Intent in = new Intent(ACTION_PRINTING_DONE);
        in.putExtra(EXTRA_SUCCESS, false);
        in.putExtra(EXTRA_ERROR_MESSAGE, msg);
        in.putExtra(EXTRA_DEVICE_NAME_RAW, mDeviceName);
        in.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        sendBroadcast(in);
        mIsThereError = true;
    }

    /**
     * Each handleSend method stores the path that IntentUtils resolves from the intent; the text
     * variant needs no context.
     */
    private void handleSendPDF(Intent intent) {
        mFilename = IntentUtils.handleSendPDF(this, intent);
    }

    private void handleSendText(Intent intent) {
        mFilename = IntentUtils.handleSendText(intent);
    }

    private void handleSendImage(Intent intent) {
        mFilename = IntentUtils.handleSendImage(this, intent);
    }
}
