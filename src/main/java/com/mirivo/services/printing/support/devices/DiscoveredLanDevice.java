package com.mirivo.services.printing.support.devices;

import android.os.Parcel;
import android.os.Parcelable;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintService;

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
    public PrinterInfo createPrinter(PrintService printService) {
        PrinterId printerId = printService.generatePrinterId(getDescription());
        PrinterInfo.Builder builder = new PrinterInfo.Builder(printerId, getName(),
                PrinterInfo.STATUS_IDLE);
        builder.setCapabilities(createCapabilities(printerId));
        return builder.build();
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
