/*
 * Wraps a BluetoothDevice as a discovered printer, using its Bluetooth name for display and model
 * lookup and its hardware address as the description, and can be passed across processes through
 * its Parcel constructor and CREATOR.
 */
package com.mirivo.services.printing.support.devices;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class DiscoveredBluetoothDevice extends DiscoveredDevice<BluetoothDevice> {

	public DiscoveredBluetoothDevice(BluetoothDevice device) {
		super(device);
	}
	
    /**
     * Reads the device and then the model, the order writeToParcel writes them, so the model the
     * base constructor derived from the name is replaced by the parceled one.
     */
    protected DiscoveredBluetoothDevice(Parcel in) {
    	super((BluetoothDevice) in.readValue(DiscoveredDevice.class.getClass().getClassLoader()));
        
        model = (DeviceType) in.readValue(getClass().getClassLoader());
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
