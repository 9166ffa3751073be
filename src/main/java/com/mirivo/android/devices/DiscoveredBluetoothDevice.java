package com.mirivo.android.devices;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintService;
import android.support.v7.c;

public class DiscoveredBluetoothDevice extends DiscoveredDevice<BluetoothDevice> {

	public DiscoveredBluetoothDevice(BluetoothDevice device) {
		super(device);
	}
	
    /**
     * Reads the fields in the order writeToParcel writes them: device first, then model.
     */
    protected DiscoveredBluetoothDevice(Parcel in) {
    	super((BluetoothDevice) in.readValue(DiscoveredDevice.class.getClass().getClassLoader()));
        
        // Replaces the model the super constructor derived from the display name with the parceled
        // one.
        model = (c) in.readValue(getClass().getClassLoader());
    }
    
    @TargetApi(19)
	@Override
	public PrinterInfo createPrinterInfo(PrintService printService) {
		// The printer id comes from the Bluetooth address, so the same device yields the same id
		// each time.
		PrinterId printerId = printService.generatePrinterId(device.getAddress());
		PrinterInfo.Builder builder = new PrinterInfo
				.Builder(printerId, getDisplayName(), PrinterInfo.STATUS_IDLE);
		builder.setCapabilities(createCapabilities(printerId));
		return builder.build();
	}

	@Override
	public String getDisplayName() {
		return device.getName();
	}

	@Override
	public String getAddress() {
		return device.getAddress();
	}

	@Override
	public ConnectionType getConnectionType() {
		return ConnectionType.BLUETOOTH_ONLY;
	}

	@Override
	public int describeContents() {
		return hashCode();
	}
	
	@Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor.
        dest.writeValue(device);
        dest.writeValue(model);
    }
	
    public static final Parcelable.Creator<DiscoveredBluetoothDevice> CREATOR = new Parcelable.Creator<DiscoveredBluetoothDevice>() {
        @Override
        public DiscoveredBluetoothDevice createFromParcel(Parcel in) {
            return new DiscoveredBluetoothDevice(in);
        }
        @Override
        public DiscoveredBluetoothDevice[] newArray(int size) {
            return new DiscoveredBluetoothDevice[size];
        }
    };

}
