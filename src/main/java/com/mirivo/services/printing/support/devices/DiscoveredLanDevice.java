package com.mirivo.services.printing.support.devices;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The LAN printer of the settings. Its model is not known before connecting, so it is named by
 * its type and described by its address.
 */
public class DiscoveredLanDevice extends DiscoveredDevice<LANPrinter> {

    public DiscoveredLanDevice(LANPrinter device) {
        super(device);
    }

    protected DiscoveredLanDevice(Parcel in) {
        super((LANPrinter) in.readValue(LANPrinter.class.getClassLoader()));
        model = (DeviceType) in.readValue(DeviceType.class.getClassLoader());
    }

    @Override
    public String getName() {
        return DeviceType.LAN.commonName;
    }

    @Override
    public String getDescription() {
        return device.getIP() + ":" + device.getPort();
    }

    @Override
    public DiscoverInterface getInterface() {
        return DiscoverInterface.LAN_ONLY;
    }

    public static final Parcelable.Creator<DiscoveredLanDevice> CREATOR = new Parcelable.Creator<DiscoveredLanDevice>() {
        @Override
        public DiscoveredLanDevice createFromParcel(Parcel in) {
            return new DiscoveredLanDevice(in);
        }

        @Override
        public DiscoveredLanDevice[] newArray(int size) {
            return new DiscoveredLanDevice[size];
        }
    };
}
