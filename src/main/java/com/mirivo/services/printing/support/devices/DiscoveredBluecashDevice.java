package com.mirivo.services.printing.support.devices;

import android.os.Parcel;
import android.os.Parcelable;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintService;

/**
 * The built-in printer of a BlueCash terminal; the device is the terminal's model name.
 */
public class DiscoveredBluecashDevice extends DiscoveredDevice<String> {

    public DiscoveredBluecashDevice(String terminalModel) {
        super(terminalModel);
    }

    protected DiscoveredBluecashDevice(Parcel in) {
        super(in.readString());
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: device, then model.
        dest.writeString(device);
        dest.writeValue(model);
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
