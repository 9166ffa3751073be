package com.mirivo.support.android.usb;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.mirivo.printer.Printer;
import com.mirivo.printer.ProtocolAdapter;
import com.mirivo.services.printing.support.connectivity.GeneralException;
import com.mirivo.support.android.connection.ConnectionHandler;
import com.mirivo.support.android.connection.ConnectionTracker;
import com.mirivo.support.android.peripheral.PeripheralRunnable;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class is responsible for USB connection establishing and maintaining.
 *
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1) public class USBConnectionHandler extends ConnectionHandler {

	/**
	 * Debugging tag.
	 */
	private static final String TAG = "USBConnectionHandler";
	
	/**
	 * The receiver matches on this action, so it must be registered for this same string.
	 */
	private static final String ACTION_USB_PRINTER_PERMISSION = "com.mirivo.intent.action.ACTION_USB_REQUEST";

	/**
	 * USB device connection.
	 */
	private UsbDeviceConnection mConnection;

	/**
	 * Reference to USB input stream.
	 * 
	 * @see USBInputStream
	 */
	private USBInputStream mInput;

	/**
	 * Reference to USB output stream.
	 * 
	 * @see USBOutputStream
	 */
	private USBOutputStream mOutput;

	/**
	 * System USB manager.
	 */
	protected UsbManager mUSBManager;

	/**
	 * USB connection listener.
	 */
	protected USBConnectionListener mListener;

	/**
	 * Permission intent.
	 */
	protected PendingIntent mPrinterPermissionIntent;

	/**
	 * Receives permission changes for attached devices. Once the permission has
	 * been granted then establishes connection.
	 */
	protected final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

		// Runs when the system answers requestPermission. Only a granted answer that carries a
		// device starts a new connect(), which looks the device up again.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PRINTER_PERMISSION.equals(action)) {
				// Locks on the receiver itself, so broadcasts connect one at a time. It does not
				// guard connect() called from elsewhere.
				synchronized (this) {
					UsbDevice usbDevice = intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(
							UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (usbDevice != null) {
							try {
								connect();
							} catch (GeneralException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Constructs new instance of {@link USBConnectionHandler}.
	 * 
	 * @param context
	 *            Parent application {@link Context}.
	 * @param listener
	 *            USB handler listener. See {@link USBConnectionListener}.
	 */
	public USBConnectionHandler(Context context, USBConnectionListener listener) {
		super(context);
		mUSBManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		mListener = listener;
		// Request code 0 and flags 0. The intent carries only the action; the system adds the
		// device and grant extras.
		mPrinterPermissionIntent = PendingIntent.getBroadcast(context,
				0,
				new Intent(ACTION_USB_PRINTER_PERMISSION),
				0);
	}

	/**
	 * Gets available USB device from the list of connected devices.
	 * 
	 * @return Type of {@link UsbDevice}. In case of connected USB device
	 *         otherwise null.
	 */
	public UsbDevice getAvailiableDevice() {
		return getAvailableDevice(mContext);
	}
	
	/**
	 * Returns the first attached device with one of the two vendor IDs, product ID 256 and device
	 * class 2, where a single interface has both a bulk IN and a bulk OUT endpoint. Otherwise
	 * returns null. Map order is undefined, so with several matches any of them may be returned.
	 */
	public static UsbDevice getAvailableDevice(Context context) {
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
		Iterator<UsbDevice> df = deviceList.values().iterator();
		while (df.hasNext()) {
			UsbDevice usbDevice = df.next();
			int vid = usbDevice.getVendorId();
			if (65520 == vid || 4293 == vid) {
				int pid = usbDevice.getProductId();
				if (256 == pid) {
					int deviceClass = usbDevice.getDeviceClass();
					if (UsbConstants.USB_CLASS_COMM == deviceClass) {
						int iCount = usbDevice.getInterfaceCount();
						for (int i = 0; i < iCount; i++) {
							UsbInterface usbInterface = usbDevice.getInterface(i);
							boolean inpFound = false;
							boolean outFound = false;
							for (int j = 0; j < usbInterface.getEndpointCount(); ++j) {
								UsbEndpoint usbEndpoint = usbInterface.getEndpoint(j);
								if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
									if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN)
										inpFound = true;
									if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT)
										outFound = true;
								}
							}
							// Both directions must sit on the same interface. Endpoints split
							// across interfaces do not match.
							if ((inpFound) && (outFound))
								return usbDevice;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Gets the BroadcastReceiver listening for permission reqest completion.
	 * 
	 * @return Type of {@link BroadcastReceiver}.
	 */
	public BroadcastReceiver getUSBPermissionChangeReceiver() {
		return mUsbReceiver;
	}

	/**
	 * Opens USB connection.
	 * 
	 * @throws GeneralException
	 */
	public void connect() throws GeneralException {
		// The device is looked up again here rather than reused, so whichever device matches first
		// at this moment is used.
		UsbDevice usbDevice = getAvailiableDevice();
		// Filled by establishConnection: index 0 holds the input endpoint, index 1 the output
		// endpoint.
		UsbEndpoint[] usbEndpoints = new UsbEndpoint[2];
		if (usbDevice != null) {
			
			if (mUSBManager.hasPermission(usbDevice)) {
				// Have permission to access device.
				mConnection = establishConnection(mUSBManager, usbDevice, usbEndpoints);

				mInput = new USBInputStream(mConnection, usbEndpoints[0]);
				mOutput = new USBOutputStream(mConnection, usbEndpoints[1]);
				
				// Cleared first so that a failed setup leaves no printer from an earlier
				// connection.
				mPrinter = null;
				Exception error = null;
				try {
					ProtocolAdapter protocolAdapter = new ProtocolAdapter(mInput, mOutput);
					// In protocol mode the printer is reached through adapter channel 1. Otherwise
					// it uses the raw streams.
					if (protocolAdapter.isProtocolEnabled()) {
						System.out.println("PROTOCOL MODE");
						
						// Use protocol mode.
						ProtocolAdapter.Channel channel = protocolAdapter.getChannel(ProtocolAdapter.CHANNEL_PRINTER);
						mPrinter = new Printer(channel.getInputStream(), channel.getOutputStream());
					} else {
						System.out.println("NON PROTOCOL MODE");

						// In case of non protocol mode communicate directly with printer.
						mPrinter = new Printer(protocolAdapter.getRawInputStream(), protocolAdapter.getRawOutputStream());
					}
					mIsConnected = true;
				} catch (Exception e) {
					e.printStackTrace();
					// A setup failure goes to the listener. The USB streams stay open until
					// release(), and the handler reports itself as not connected.
					error = e;
					mIsConnected = false;
				}

				// The listener gets null on success and the setup failure otherwise.
				mListener.onConnectionEstablished(error, usbDevice);
			} else {
				// No connection is made yet. The listener hears nothing until permission is
				// granted and the receiver calls connect() again.
				mUSBManager.requestPermission(usbDevice, mPrinterPermissionIntent);
			}
		} else {
			mIsConnected = false;

			// A missing device also reaches the listener as an exception.
			mListener.onConnectionEstablished(new GeneralException(
					"USB device not found!"), null);
		}
	}

	/**
	 *Closes USB connection.
	 */
	public void release() {
		// Closes in order: the printer, then both streams, then the USB connection they use.
		if (mPrinter != null) {
			mPrinter.close();
		}

		// Closing the input stream stops its reader thread on that thread's next loop pass.
		if (mInput != null) {
			try {
				mInput.close();
			} catch (Exception e) {
				// Ignore
			}
		}

		if (mOutput != null) {
			try {
				mOutput.close();
			} catch (Exception e) {
				// Ignore
			}
		}

		if (mConnection != null) {
			mConnection.close();
		}

		mIsConnected = false;

		// The listener is notified even when nothing was open.
		mListener.onDisconnect();
	}

	/**
	 * Runs async task.
	 * <p>
	 * Note: 
	 * <u>connect()</u> is required to be executed first to check if device is connected.
	 * Otherwise the GeneralException is fired.
	 * </p>
	 * 
	 * @param runnable
	 *            The PeripheralRunnable instance.
	 * @param callbacks
	 *           The ConnectionTracker instance.
	 * @param data
	 *           The data bundle. Optional.
	 * @throws GeneralException
	 */
	public void runTaskAsync(final PeripheralRunnable runnable,
			final ConnectionTracker callbacks, final Bundle data)
			throws GeneralException {

		// Checks only the flag. Each call starts a new thread, so several tasks can use the same
		// printer at once.
		if (mIsConnected) {
			new Thread(new Runnable() {
				public void run() {
					try {
						runnable.run(mPrinter, callbacks, data);
					} catch (IOException e) {
						// The error is only logged; callbacks are not told about it here.
						e.printStackTrace();
					}
				}
			}).start();
		} else {
			throw new GeneralException(
					"Not connected! Make sure you called 'connect()' "
							+ "before trying to run async task.");
		}
	}

	/**
	 * Opens the device on the first interface that has a bulk endpoint.
	 * Static so that UsbDeviceConnector shares this endpoint search.
	 * 
	 * @param usbManager
	 *            The system USB manager.
	 * @param usbDevice
	 *            The device to open.
	 * @param usbEndpoints
	 *            Receives the bulk input endpoint at index 0 and the bulk
	 *            output endpoint at index 1.
	 * @return The opened connection, or null if none could be opened.
	 */
	public static UsbDeviceConnection establishConnection(UsbManager usbManager, UsbDevice usbDevice,
			UsbEndpoint[] usbEndpoints) {
		UsbDeviceConnection result = null;

		// Without permission nothing is opened and null is returned.
		if (usbManager.hasPermission(usbDevice)) {

			for (int iIndex = 0; iIndex < usbDevice.getInterfaceCount(); iIndex++) {
				UsbInterface usbInterface = usbDevice.getInterface(iIndex);
				UsbEndpoint usbEpInp = null;
				UsbEndpoint usbEpOut = null;
				/*
				 * Finds and opens the first enabled interface usb interface.
				 */
				for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
					UsbEndpoint usbEndpoint = usbInterface.getEndpoint(i);

					if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
						if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
							usbEpInp = usbEndpoint;
						}

						if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
							usbEpOut = usbEndpoint;
						}
					}
				}

				// An interface with only one bulk direction is accepted, so either array slot may
				// be left null.
				if ((usbEpInp != null) || (usbEpOut != null)) {

					result = usbManager.openDevice(usbDevice);
					if (result == null) {
						// openDevice failed. Stop searching and return null.
						break;
					}

					// Passing true detaches a bound kernel driver. A failed claim is only logged,
					// and the connection is still returned.
					if (!result.claimInterface(usbInterface, true)) {
						Log.w(TAG, "Failed to claim interface");
					}

					usbEndpoints[0] = usbEpInp;
					usbEndpoints[1] = usbEpOut;

					break;
				}
			}
		}

		return result;
	}
}
