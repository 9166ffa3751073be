package com.mirivo.services.printing.support.devices;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintService;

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
        model = (DeviceType) in.readValue(getClass().getClassLoader());
    }
    
    @TargetApi(19)
	@Override
	public PrinterInfo createPrinter(PrintService printService) {
		// The printer id comes from the Bluetooth address, so the same device yields the same id
		// each time.
		PrinterId printerId = printService.generatePrinterId(device.getAddress());
		PrinterInfo.Builder builder = new PrinterInfo
				.Builder(printerId, getName(), PrinterInfo.STATUS_IDLE);
		builder.setCapabilities(createCapabilities(printerId));
		return builder.build();
	}

	@Override
	public String getName() {
		return device.getName();
	}

	@Override
	public String getDescription() {
		return device.getAddress();
	}

	@Override
	public DiscoverInterface getInterface() {
		return DiscoverInterface.BLUETOOTH_ONLY;
	}

	@Override
	public int describeContents() {
		return 0;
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
