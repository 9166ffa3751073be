/*
 * Wraps a UsbDevice as a discovered printer. Every such device gets the same fixed display name,
 * and the system's unique device name serves as the description, which createPrinter turns into
 * the printer id.
 */
package com.mirivo.services.printing.support.devices;

import android.annotation.TargetApi;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

public class DiscoveredUsbDevice extends DiscoveredDevice<UsbDevice> {

	public DiscoveredUsbDevice(UsbDevice device) {
		super(device);
	}

	/**
	 * Reads the fields in the order writeToParcel wrote them, replacing the model the base
	 * constructor derived from the fixed name.
	 */
	protected DiscoveredUsbDevice(Parcel in) {
		super((UsbDevice) in.readValue(DiscoveredDevice.class.getClass().getClassLoader()));

		model = (DeviceType) in.readValue(getClass().getClassLoader());
	}

	@Override
	public String getName() {
		return DeviceType.USB.commonName;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public String getDescription() {
		return device.getDeviceName();
	}

	@Override
	public DiscoverInterface getInterface() {
		return DiscoverInterface.USB_ONLY;
	}

	public static final Parcelable.Creator<DiscoveredUsbDevice> CREATOR = new Parcelable.Creator<DiscoveredUsbDevice>() {
		@Override
		public DiscoveredUsbDevice createFromParcel(Parcel in) {
			return new DiscoveredUsbDevice(in);
		}

		@Override
		public DiscoveredUsbDevice[] newArray(int size) {
			return new DiscoveredUsbDevice[size];
		}
	};

}
