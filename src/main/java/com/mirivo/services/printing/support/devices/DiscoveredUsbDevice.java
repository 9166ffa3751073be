package com.mirivo.services.printing.support.devices;

import android.annotation.TargetApi;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintService;

public class DiscoveredUsbDevice extends DiscoveredDevice<UsbDevice> {

	public DiscoveredUsbDevice(UsbDevice device) {
		super(device);
	}

	protected DiscoveredUsbDevice(Parcel in) {
		// The model derived here from the fixed display name is replaced by the parceled one
		// below.
		super((UsbDevice) in.readValue(DiscoveredDevice.class.getClass().getClassLoader()));

		model = (DeviceType) in.readValue(getClass().getClassLoader());
	}

	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public PrinterInfo createPrinter(PrintService printService) {
		// The printer id comes from the USB device name, which also serves as the address.
		PrinterId printerId = printService.generatePrinterId(device.getDeviceName());
		PrinterInfo.Builder builder = new PrinterInfo.Builder(printerId, getName(),
				PrinterInfo.STATUS_IDLE);
		builder.setCapabilities(createCapabilities(printerId));
		return builder.build();
	}

	@Override
	public String getName() {
		// Every USB device gets this same display name, so the model derived from it is the same
		// for all.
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

	@Override
	public int describeContents() {
		return 0;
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
