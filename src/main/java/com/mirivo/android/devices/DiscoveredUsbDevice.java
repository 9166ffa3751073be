package com.mirivo.android.devices;

import android.annotation.TargetApi;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintService;
import android.support.v7.c;

public class DiscoveredUsbDevice extends DiscoveredDevice<UsbDevice> {

	public DiscoveredUsbDevice(UsbDevice device) {
		super(device);
	}

	protected DiscoveredUsbDevice(Parcel in) {
		// The model derived here from the fixed display name is replaced by the parceled one
		// below.
		super((UsbDevice) in.readValue(DiscoveredDevice.class.getClass().getClassLoader()));

		model = (c) in.readValue(getClass().getClassLoader());
	}

	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public PrinterInfo createPrinterInfo(PrintService printService) {
		// The printer id comes from the USB device name, which also serves as the address.
		PrinterId printerId = printService.generatePrinterId(device.getDeviceName());
		PrinterInfo.Builder builder = new PrinterInfo.Builder(printerId, getDisplayName(),
				PrinterInfo.STATUS_IDLE);
		builder.setCapabilities(createCapabilities(printerId));
		return builder.build();
	}

	@Override
	public String getDisplayName() {
		// Every USB device gets this same display name, so the model derived from it is the same
		// for all.
		return c.USB.x;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public String getAddress() {
		return device.getDeviceName();
	}

	@Override
	public ConnectionType getConnectionType() {
		return ConnectionType.USB_ONLY;
	}

	@Override
	public int describeContents() {
		return hashCode();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match the Parcel constructor: device, then model.
		dest.writeValue(device);
		dest.writeValue(model);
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
