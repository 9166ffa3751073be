/*
 * Acts as the platform print service: it takes each queued print job, copies its PDF into a cache
 * file, uses MuPDF to count its pages, and hands the file to MirivoPrintService through a PRINT
 * intent. Progress comes back as PRINTING and DONE broadcasts caught by mReceiver. The receiver
 * reads no job id from them, so mPrintJobs and mOutputs work as parallel FIFO queues:
 * onPrintJobQueued appends a job and its file together, and each DONE pops the oldest of both. A
 * nested discovery session publishes printers whose device types come from PrintDocumentUtils
 * bindings. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.mirivo.services.printing.ui;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFCore;
import com.mirivo.services.printing.R;
import com.mirivo.services.printing.utils.IntentUtils;
import com.mirivo.services.printing.utils.PrintDevices;
import com.mirivo.services.printing.utils.PrintDocumentUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * KitKat (API 19) is the level where the android.printservice API first exists.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class AndroidPrintService extends PrintService {

    /**
     * Application log identifier.
     */
    private static final String LOG_TAG = "MirivoPrintService";

    /**
     * The print jobs handed to the print service, oldest first: each DONE belongs to the oldest.
     */
    private final LinkedList<PrintJob> mPrintJobs = new LinkedList<>();

    /**
     * Shared singleton that maps a printer's local id to its PrintDevices.Type, for both queuing
     * and discovery.
     */
    private final PrintDocumentUtils mUtils = PrintDocumentUtils.INSTANCE;

    /**
     * Files for temporary storage of the queued print jobs' PDFs, in the same order.
     */
    private final LinkedList<File> mOutputs = new LinkedList<>();

    /**
     * Listens for intent messages.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        // Runs on the main thread, as do the print service callbacks, so the queues are not
        // touched concurrently from the shown code.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A broadcast that arrives with no pending job is ignored, so peek and poll below
            // always see a job.
            if (mPrintJobs.isEmpty()) {
                return;
            }
            // Uses peek rather than poll because PRINTING keeps the job at the head; only DONE
            // removes it.
            PrintJob printJob = mPrintJobs.peek();

            if (action.equals("com.mirivo.print.intent.action.PRINTING")) {
                // Only a job that is still queued is moved to started, so repeated PRINTING
                // broadcasts have no further effect.
                if (printJob.isQueued()) {
                    printJob.start();
                }
            } else if (action.equals("com.mirivo.print.intent.action.DONE")) {
                // Removes the head job before reporting its outcome; the matching temporary file
                // is polled from mOutputs after the event is sent.
                mPrintJobs.poll();
                String result;
                // SUCCESS defaults to true, so a DONE without that extra completes the job.
                if (!intent.getBooleanExtra("com.mirivo.print.intent.extra.SUCCESS", true)) {
                    printJob.fail(intent.getStringExtra("com.mirivo.print.intent.extra.ERROR_MSG"));
                    result = getString(R.string.unsuccessful);
                } else {
                    printJob.complete();
                    result = getString(R.string.successful);
                }

                // Sends one analytics event per finished job, labelled successful or unsuccessful,
                // with the device name, device address and error message as custom dimensions 1 to
                // 3.
                Tracker t = ((MirivoPrintServiceApplication) getApplication()).getTracker(MirivoPrintServiceApplication.TrackerName.APP_TRACKER);

                t.send(new HitBuilders.EventBuilder(getString(R.string.print_spooler), getString(R.string.print)).setLabel(result).setCustomDimension(1, intent.getStringExtra("com.mirivo.print.intent.extra.DEVICE_NAME_RAW")).setCustomDimension(2, intent.getStringExtra("com.mirivo.print.intent.extra.DEVICE_ADDRESS")).setCustomDimension(3, intent.getStringExtra("com.mirivo.print.intent.extra.ERROR_MSG")).build());
                // Remove temporary file
                mOutputs.poll().delete();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // A single receiver handles both status actions; the action string picks the branch in
        // onReceive.
        IntentFilter filter = new IntentFilter("com.mirivo.print.intent.action.PRINTING");
        filter.addAction("com.mirivo.print.intent.action.DONE");

        // Bluetooth service
        if (BluetoothAdapter.getDefaultAdapter() != null && !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            // Asks the user to turn Bluetooth on when an adapter exists but is off; NEW_TASK is
            // needed to start an activity from a service context.
            Intent bluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            bluetooth.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(bluetooth);
        }

        registerReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(mReceiver);
    }

    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        // Each session starts with an empty printer list and fills it on discovery.
        return new MirivoPrinterDiscoverySession(this);
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        Log.i(LOG_TAG, "onConnected");
    }

    @Override
    protected void onDisconnected() {
        super.onDisconnected();
        Log.i(LOG_TAG, "onDisconnected");
    }

    @Override
    protected void onPrintJobQueued(PrintJob printJob) {
        Log.i(LOG_TAG, "onPrintJobQueued");
        int numCopies = printJob.getInfo().getCopies();
        ParcelFileDescriptor originalContent = printJob.getDocument().getData();
        // The paper size travels as the media width in mils (thousandths of an inch), e.g. 8270
        // for ISO A4.
        final int paperSize = printJob.getInfo().getAttributes().getMediaSize().getWidthMils();
        // A throwaway list is passed, so only the returned id-to-type map is used here.
        Map<String, PrintDevices.Type> bindings = mUtils.getPrinter2TypeBindings(new ArrayList<PrinterInfo>(), this);
        PrintDevices.Type printerType = bindings.get(printJob.getInfo().getPrinterId().getLocalId());

        // A printer id with no binding fails the job at once and releases the document descriptor.
        if (printerType == null) {
            Toast.makeText(this, R.string.bluetooth_device_not_found, Toast.LENGTH_LONG).show();
            printJob.fail(getString(R.string.bluetooth_device_not_found));
            IOUtils.closeQuietly(originalContent);
            stopSelf();
        } else {
            InputStream input = null;
            try {
                input = new FileInputStream(originalContent.getFileDescriptor());
                File cacheDir;
                // Uses the external cache when IntentUtils reports external memory, otherwise the
                // internal cache.
                if (IntentUtils.externalMemoryAvailable()) {
                    cacheDir = getExternalCacheDir();
                } else {
                    cacheDir = getCacheDir();
                }
                cacheDir.mkdirs();

                // The name includes the current time in milliseconds so that successive jobs get
                // separate files.
                File output = new File(cacheDir, "tmp_ " + System.currentTimeMillis() + ".pdf");

                FileUtils.copyInputStreamToFile(input, output);
                // Closed early because the copy is complete; the finally block closes both again
                // quietly.
                input.close();
                originalContent.close();

                // MuPDF opens the copied file only to count pages, and is destroyed before the
                // file is handed on.
                MuPDFCore muPDFCore = new MuPDFCore(this.getApplicationContext(), output.getAbsolutePath());
                muPDFCore.stopAlerts();

                int pages = muPDFCore.countPages();

                Intent printIntent = new Intent("com.mirivo.print.intent.action.PRINT");
                // Explicit component, so the PRINT intent reaches MirivoPrintService in this
                // package only.
                printIntent.setClassName("com.mirivo.services.printing", "com.mirivo.services.printing.ui.MirivoPrintService");
                printIntent.putExtra("com.mirivo.print.intent.extra.PAPER_SIZE", paperSize);
                printIntent.putExtra("com.mirivo.print.intent.extra.COPIES", numCopies);

                // Collects the union of all requested ranges as zero-based page indices; the set
                // removes overlaps, e.g. ranges 0-2 and 1-4 of a 10-page file give 0,1,2,3,4, and
                // ALL_PAGES gives 0 to 9.
                Set<Integer> pageSet = new HashSet<>();
                for (PageRange pageRange : printJob.getInfo().getPages()) {
                    System.out.println(pageRange.toString());

                    int start, end;

                    if (PageRange.ALL_PAGES.equals(pageRange)) {
                        start = 0;
                        end = pages - 1;
                    } else {
                        // min and max put the bounds in order whichever way round they arrive.
                        start = Math.min(pageRange.getStart(), pageRange.getEnd());
                        end = Math.max(pageRange.getStart(), pageRange.getEnd());
                    }

                    for (int i = start; i <= end; i++) {
                        pageSet.add(i);
                    }
                }
                ArrayList<Integer> pageList = new ArrayList<>(pageSet);
                Collections.sort(pageList);
                // An ArrayList<Integer> matches the Serializable overload of putExtra, so the
                // receiver reads it as a serializable extra.
                printIntent.putExtra("com.mirivo.print.intent.extra.RANGE_ARRAY", pageList);

                // GENERIC printers go over USB with no extra details; every other type goes over
                // Bluetooth with the type's device alias in a details bundle.
                if (printerType == PrintDevices.Type.GENERIC) {
                    // No predefined settings
                    printIntent.putExtra("com.mirivo.print.intent.extra.INTERFACE", MirivoPrintService.INTERFACE_USB);
                } else {
                    // Predefined device settings
                    printIntent.putExtra("com.mirivo.print.intent.extra.INTERFACE", MirivoPrintService.INTERFACE_BLUETOOTH);
                    Bundle bundle = new Bundle();
                    bundle.putString("com.mirivo.support.intent.extra.DEVICE_NAME", printerType.getDeviceAlias());
                    printIntent.putExtra("com.mirivo.print.intent.extra.INTERFACE_DETAILS", bundle);
                }

                muPDFCore.onDestroy();
                printIntent.setType("application/pdf");
                // The document is passed as a file Uri to the cached copy, which is deleted when
                // the job's DONE broadcast arrives.
                printIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(output));
                // Job and file are added together, just before the service starts, so the two
                // queues stay aligned for the DONE handler; an exception before this point leaves
                // both queues unchanged.
                mPrintJobs.add(printJob);
                mOutputs.add(output);
                startService(printIntent);

            } catch (Exception ex) {
                ex.printStackTrace();
                // Any failure while copying, parsing or building the intent fails the job with the
                // exception's message.
                printJob.fail(ex.getMessage());
            } finally {
                // Commons IO closeQuietly ignores null and streams that are already closed, so
                // both paths end here safely.
                IOUtils.closeQuietly(input);
                IOUtils.closeQuietly(originalContent);
            }
        }

    }

    @Override
    protected void onRequestCancelPrintJob(PrintJob printJob) {
        // Only active jobs are cancelled and counted in analytics; requests for jobs already
        // finished do nothing.
        if (printJob.isQueued() || printJob.isStarted() || printJob.isBlocked()) {
            printJob.cancel();
            Tracker t = ((MirivoPrintServiceApplication) getApplication()).getTracker(MirivoPrintServiceApplication.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder(getApplicationContext().getString(R.string.print_spooler), getApplicationContext().getString(R.string.cancel)).setLabel(getString(R.string.print)).build());
        }
    }

    /**
     * Discover available printer devices.
     */
    private static class MirivoPrinterDiscoverySession extends PrinterDiscoverySession {

        /**
         * Application log identifier.
         */
        private static final String LOG_TAG = "MirivoDiscoverySession";

        /**
         * List of available printers.
         */
        private final ArrayList<PrinterInfo> mPrinters;

        /**
         * Reference of the {@link PrintService} instance.
         */
        private final PrintService mContext;

        /**
         * Available paired printers and device type binding.
         */
        private Map<String, PrintDevices.Type> mBindings;

        /**
         * Create new discovery session instance.
         * 
         * @param context the context.
         */
        public MirivoPrinterDiscoverySession(PrintService context) {
            // Keeps the service as its context for toasts, strings and the bindings lookup.
            mContext = context;
            mPrinters = new ArrayList<PrinterInfo>();
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
            Log.i(LOG_TAG, "onStartPrinterDiscovery");
            // Rebuilds the bindings and publishes the printer list before any state tracking
            // starts.
            populatePrinters();

            // Tells the user that saved defaults will apply when either default switch is on.
            if (PrintDocumentUtils.INSTANCE.isDefaultPaperSizeEnabled() || PrintDocumentUtils.INSTANCE.isDefaultPrinterEnabled()) {
                Toast.makeText(mContext, mContext.getString(R.string.msg_default_values), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onStartPrinterStateTracking(PrinterId printerId) {
            Log.i(LOG_TAG, "onStartPrinterStateTracking");

            PrinterInfo printerInfo = findPrinterInfo(printerId);
            if (printerInfo != null) {
                // Reads the type from the bindings set by the most recent populatePrinters call.
                PrintDevices.Type deviceType = mBindings.get(printerId.getLocalId());

                // Replaces the entry with the richer PrinterInfo from PrintDevices, then
                // republishes the whole list so the system sees the update.
                mPrinters.remove(printerInfo);
                printerInfo = PrintDevices.getInstance().getPrinter(deviceType, printerInfo);
                mPrinters.add(printerInfo);
                addPrinters(mPrinters);
            }
        }

        @Override
        public void onStopPrinterDiscovery() {
            Log.i(LOG_TAG, "onStopPrinterDiscovery");
        }

        @Override
        public void onStopPrinterStateTracking(PrinterId printerId) {
            Log.i(LOG_TAG, "onStopPrinterStateTracking");
        }

        @Override
        public void onValidatePrinters(List<PrinterId> printerIds) {
            Log.i(LOG_TAG, "onValidatePrinters");
            // Validation rebuilds and republishes every printer rather than checking only the ids
            // given.
            populatePrinters();
        }

        /**
         * Searches for a printer by PrinterId.
         * 
         * @param printerId PrinterId to find.
         * @return The PrinterInfo, null if device is not in list.
         */
        private PrinterInfo findPrinterInfo(PrinterId printerId) {
            PrinterInfo result = null;
            // Linear search by PrinterId equality; it returns the first match or null.
            for (PrinterInfo printer : mPrinters) {
                if (printer.getId().equals(printerId)) {
                    result = printer;
                    break;
                }
            }
            return result;
        }

        private void populatePrinters() {
            mBindings = new HashMap<>();
            // mPrinters is passed to the utils call and then published, so whatever that call
            // leaves in it is what the system sees.
            mBindings = PrintDocumentUtils.INSTANCE.getPrinter2TypeBindings(mPrinters, mContext);
            addPrinters(mPrinters);
        }

    }

}
