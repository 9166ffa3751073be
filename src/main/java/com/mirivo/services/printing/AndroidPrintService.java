/*
 * Handles system print jobs by matching each queued job to a device found by the discovery
 * session. It copies the job's PDF to a temp file, works out paper size, copies and a sorted page
 * list, then hands all of it to MirivoPrintService by intent. MirivoPrintService reports back
 * through mResultReceiver, which starts, fails or completes the current job and deletes the temp
 * file. The nested session runs AutoDiscoverManager and publishes each recognized device as a
 * PrinterInfo. It also keeps the DiscoveredDevice set that onPrintJobQueued searches.
 */
package com.mirivo.services.printing;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;
import android.print.PageRange;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFCore;
import com.mirivo.services.printing.support.devices.AutoDiscoverManager;
import com.mirivo.services.printing.support.devices.DeviceType;
import com.mirivo.services.printing.support.devices.DiscoveredDevice;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Only the latest queued job and its temp file are tracked. Results from MirivoPrintService always
 * apply to mPrintJob.
 */
public class AndroidPrintService extends PrintService {
	private static final String LOG_TAG = "AndroidPrintService";
	private PrintJob mPrintJob;
	private File mOutput;
	private MirivoPrinterDiscoverySession mSession;
	private MirivoPrintServiceApplication mApp;

	/**
	 * The Handler is created along with the service, so results are delivered on that thread's
	 * looper, the same one the print callbacks use.
	 */
	private final ResultReceiver mResultReceiver = new ResultReceiver(new Handler()) {
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			// A result that arrives before any job was queued is ignored.
			if (mPrintJob == null) {
				return;
			}

			switch (resultCode) {
			case MirivoPrintService.RESULT_PRINT_BEGIN:

				// start() is called only while the job is still queued, so a late or repeated
				// BEGIN after a cancel or completion does nothing.
				if (mPrintJob.isQueued()) {
					mPrintJob.start();
				}
				break;

			case MirivoPrintService.RESULT_PRINT_FAIL:

				String errorMsg = resultData.getString("com.mirivo.print.intent.extra.ERROR_MSG", "Error");
				mPrintJob.fail(errorMsg);

				mOutput.delete();
				break;
			case MirivoPrintService.RESULT_PRINT_DONE:

				mPrintJob.complete();
				mOutput.delete();
				break;
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		// A session exists from creation so that onPrintJobQueued always has one to search.
		// onCreatePrinterDiscoverySession replaces it later.
		mSession = new MirivoPrinterDiscoverySession(this);
		mApp = (MirivoPrintServiceApplication) getApplication();

		// Ask the user to turn on Bluetooth if it is off
		if (!AutoDiscoverManager.isBluetoothSupported()) {
			return;
		}
		if (BluetoothAdapter.getDefaultAdapter() != null && !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// NEW_TASK is required to start an activity from a Service context.
			enableBTIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(enableBTIntent);
		}
	}

	@Override
	protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
		Log.i(LOG_TAG, "onCreatePrinterDiscoverySession()");
		// Each new session replaces the previous one, so job matching only sees devices found by
		// the latest session.
		mSession = new MirivoPrinterDiscoverySession(this);
		return mSession;
	}

	@Override
	protected void onConnected() {
		super.onConnected();
		Log.i(LOG_TAG, "onConnected()");
	}

	@Override
	protected void onDisconnected() {
		super.onDisconnected();
		Log.i(LOG_TAG, "onDisconnected()");
	}

	@Override
	protected void onPrintJobQueued(PrintJob printJob) {
		Log.i(LOG_TAG, "onPrintJobQueued:" + printJob);
		mPrintJob = printJob;

		int copies = printJob.getInfo().getCopies();

		// The width is in thousandths of an inch, so 4000 means 4 inches. The app's default paper
		// size overrides it when enabled.
		int paperSize = printJob.getInfo().getAttributes().getMediaSize().getWidthMils();

		ParcelFileDescriptor pfd = printJob.getDocument().getData();

		// Try to get selected printer dynamically from the discovered printers.
		Set<DiscoveredDevice> devices = mSession.getDiscoveredPrinters();
		DiscoveredDevice printer = null;

		Log.d(LOG_TAG, "Discovered printers: " + devices.size());
		for (DiscoveredDevice device : devices) {
			Log.d(LOG_TAG, "-> " + device);
		}

		Log.d(LOG_TAG, " " + devices.size());
		if (mApp.isDefaultPaperSizeEnabled()) {
			paperSize = mApp.getDefaultPaperSize();
		}
		// With a default printer enabled, a device matches when its description equals the stored
		// id. Otherwise a PrinterInfo is built and its id compared with the job's printer id. The
		// first match in HashSet order wins.
		for (DiscoveredDevice device : devices) {
			if (mApp.isDefaultPrinterEnabled()) {
				Log.d(LOG_TAG, "DefaultPrinterId:" + mApp.getDefaultPrinterId() + " device.getDescription():" + device.getDescription());
				if (device.getDescription().equals(mApp.getDefaultPrinterId())) {
					printer = device;
					break;
				}
			} else {
				Log.d(LOG_TAG, "CreatePrinter:ID" + device.createPrinter(this).getId() + "=" + printJob.getInfo().getPrinterId());
				if (device.createPrinter(this).getId().equals(printJob.getInfo().getPrinterId())) {
					printer = device;
					break;
				}
			}
		}

		if (printer != null) {
			InputStream is = null;
			try {
				is = new FileInputStream(pfd.getFileDescriptor());
				mOutput = File.createTempFile("tmp_" + System.currentTimeMillis(), "pdf");
				FileUtils.copyInputStreamToFile(is, mOutput);
				is.close();
				pfd.close();

				// The PDF is opened here only to count its pages for ALL_PAGES, and it is released
				// again before the service starts.
				MuPDFCore muPDFCore = new MuPDFCore(mOutput.getAbsolutePath());
				muPDFCore.stopAlerts();
				int totalPages = muPDFCore.countPages();

				Intent serviceIntent = new Intent(this, MirivoPrintService.class);
				serviceIntent.putExtra("com.mirivo.print.intent.extra.DEVICE", printer);
				serviceIntent.putExtra("com.mirivo.extra.RESULT_RECEIVER", mResultReceiver);
				serviceIntent.putExtra("com.mirivo.print.intent.extra.PAPER_SIZE", paperSize);
				serviceIntent.putExtra("com.mirivo.print.intent.extra.COPIES", copies);
				Set<Integer> pageIndexes = new HashSet<>();

				// Page numbers are zero-based. ALL_PAGES expands to 0..totalPages-1, and a
				// reversed range is swapped. The set merges overlaps, so ranges 0-2 and 1-4 give
				// 0,1,2,3,4.
				for (PageRange pageRange : printJob.getInfo().getPages()) {
					int start;
					int end;

					if (PageRange.ALL_PAGES.equals(pageRange)) {
						start = 0;
						end = totalPages - 1;
					} else {
						start = Math.min(pageRange.getStart(), pageRange.getEnd());
						end = Math.max(pageRange.getStart(), pageRange.getEnd());
					}

					for (int i = start; i <= end; i++) {
						pageIndexes.add(i);
					}
				}

				ArrayList<Integer> rangeList = new ArrayList<>(pageIndexes);
				Collections.sort(rangeList);
				serviceIntent.putExtra("com.mirivo.print.intent.extra.RANGE_ARRAY", rangeList);
				muPDFCore.onDestroy();

				serviceIntent.setType("application/pdf");
				// The temp file goes to MirivoPrintService as a file Uri with the PDF MIME type.
				// The receiver deletes it once the print is done or failed.
				serviceIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mOutput));
				startService(serviceIntent);
			} catch (Exception e) {
				e.printStackTrace();
				mPrintJob.fail(getString(R.string.internal_error));
			} finally {
				IOUtils.closeQuietly(is);
				IOUtils.closeQuietly(pfd);
			}
		} else {
			// With no matching device, the job fails with a toast and the service asks to stop
			// itself.
			IOUtils.closeQuietly(pfd);
			Toast.makeText(this, R.string.printer_not_found, Toast.LENGTH_LONG).show();
			mPrintJob.fail(getString(R.string.printer_not_found));
			this.stopSelf();
		}
	}

	@Override
	protected void onRequestCancelPrintJob(PrintJob printJob) {
		Log.i(LOG_TAG, "onRequestCancelPrintJob: " + printJob);
		// Only a queued, started or blocked job is cancelled, but any existing temp file is
		// deleted regardless.
		if (printJob.isQueued() || printJob.isStarted() || printJob.isBlocked()) {
			printJob.cancel();
		}

		if (mOutput != null) {
			mOutput.delete();
		}
	}

	private void showToast(final String message) {
		// Posting to the main looper lets this be called from any thread, since a Toast needs a
		// looper thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private static class MirivoPrinterDiscoverySession extends PrinterDiscoverySession implements AutoDiscoverManager.Listener {
		private static final String LOG_TAG = "MirivoDiscoverySession";
		private final PrintService mContext;
		private final List<PrinterInfo> mPrinters;
		private final Set<DiscoveredDevice> mDiscoveredPrinters;
		private final AutoDiscoverManager mManager;
		private final MirivoPrintServiceApplication mApp;

		public MirivoPrinterDiscoverySession(PrintService context) {
			mContext = context;
			mPrinters = new ArrayList<>();
			mDiscoveredPrinters = new HashSet<>();
			mApp = (MirivoPrintServiceApplication) context.getApplication();

			mManager = new AutoDiscoverManager(context);
			// TODO: Update settings on preference change

			// Apply LAN printer preferences
			mManager.setLanPrinterIP(mApp.getLanPrinterIP());
			mManager.setLanPrinterPort(mApp.getLanPrinterPort());
			mManager.setEnableLAN(mApp.isLanPrinterEnabled());
		}

		@Override
		public void onDestroy() {
			mManager.onStop();
		}

		@Override
		public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
			Log.i(LOG_TAG, "onStartPrinterDiscovery");
			populatePrinters();
			// The user is told that default printer or paper settings will override their choices.
			if (mApp.isDefaultPaperSizeEnabled() || mApp.isDefaultPrinterEnabled()) {
				Toast.makeText(mContext, mContext.getString(R.string.msg_default_values), Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onStopPrinterDiscovery() {
			Log.i(LOG_TAG, "onStopPrinterDiscovery");
			mManager.onStop();
		}

		@Override
		public void onStartPrinterStateTracking(PrinterId printerId) {
			Log.i(LOG_TAG, "onStartPrinterStateTracking");
			if (mApp.isDefaultPaperSizeEnabled() || mApp.isDefaultPrinterEnabled()) {
				Toast.makeText(mContext, mContext.getString(R.string.msg_default_values), Toast.LENGTH_LONG).show();
			}
			// Discovery is rerun only for a printer already in the current list.
			PrinterInfo printer = findPrinterInfo(printerId);
			if (printer != null) {
				populatePrinters();
			}
		}

		@Override
		public void onStopPrinterStateTracking(PrinterId printerId) {
			Log.i(LOG_TAG, "onStopPrinterStateTracking");
			populatePrinters();
		}

		@Override
		public void onValidatePrinters(List<PrinterId> printerIds) {
			Log.i(LOG_TAG, "onValidatePrinters");
			populatePrinters();
		}

		Set<DiscoveredDevice> getDiscoveredPrinters() {
			return mDiscoveredPrinters;
		}

		private PrinterInfo findPrinterInfo(PrinterId printerId) {
			for (PrinterInfo info : mPrinters) {
				if (info.getId().equals(printerId)) {
					return info;
				}
			}
			return null;
		}

		/**
		 * mPrinters is cleared but mDiscoveredPrinters is not, so devices seen earlier remain
		 * available to onPrintJobQueued.
		 */
		private void populatePrinters() {
			mPrinters.clear();
			mManager.discoverDevices(DiscoveredDevice.DiscoverInterface.ALL_SUPPORTED, this, DeviceType.PRINTERS);
		}

		@Override
		public boolean onDeviceDiscovered(DiscoveredDevice device) {
			// UNRECOGNIZED devices are neither published nor kept. The whole current list is
			// passed to addPrinters again on each callback.
			if (!device.getType().equals(DeviceType.UNRECOGNIZED)) {
				mPrinters.add(device.createPrinter(mContext));
				mDiscoveredPrinters.add(device);
			}
			addPrinters(mPrinters);

			return true;
		}

		@Override
		public void onDiscoveryFinished() {
		}

		@Override
		public void onDiscoveryStarted() {
		}
	}
}
