package com.mirivo.support.android.usb;

import android.hardware.usb.UsbDevice;

import com.mirivo.support.android.connection.ConnectionListener;

/**
 * Interface for tracking USB connection.
 *
 */
public interface USBConnectionListener extends
		ConnectionListener<UsbDevice> {

}
