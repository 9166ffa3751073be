/*
 * Wraps the built-in printer of a BlueCash terminal as a discovered device that can be passed in a
 * Parcel: the name is always the BLUECASH type's common name, the description is the terminal
 * model given at construction, and the interface is BLUECASH_ONLY.
 */
package com.mirivo.services.printing.support.devices;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The built-in printer of a BlueCash terminal; the device is the terminal's model name.
 */
public class DiscoveredBluecashDevice extends DiscoveredDevice<String> {

    public DiscoveredBluecashDevice(String terminalModel) {
        super(terminalModel);
    }

    /**
     * Reads the terminal model first and then the model type; a parcel written in another order
     * would put the wrong value in each field.
     */
    protected DiscoveredBluecashDevice(Parcel in) {
        super((String) in.readValue(String.class.getClassLoader()));
        model = (DeviceType) in.readValue(DeviceType.class.getClassLoader());
    }

    @Override
    public String getName() {
        return DeviceType.BLUECASH.commonName;
    }

    @Override
    public String getDescription() {
        return device;
    }

    @Override
    public DiscoverInterface getInterface() {
        return DiscoverInterface.BLUECASH_ONLY;
    }

    public static final Parcelable.Creator<DiscoveredBluecashDevice> CREATOR = new Parcelable.Creator<DiscoveredBluecashDevice>() {
        @Override
        public DiscoveredBluecashDevice createFromParcel(Parcel in) {
            return new DiscoveredBluecashDevice(in);
        }

        @Override
        public DiscoveredBluecashDevice[] newArray(int size) {
            return new DiscoveredBluecashDevice[size];
        }
    };
}
