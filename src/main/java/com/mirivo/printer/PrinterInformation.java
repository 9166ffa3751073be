package com.mirivo.printer;

import com.mirivo.services.printing.support.devices.DeviceType;

/**
 * What the printer answered about itself. The model is found by the name, and its paper width
 * gives the printable width in dots (203 dpi) and the lines to feed up to the tear bar.
 */
public class PrinterInformation {

    private final String name;
    private final String firmwareVersion;
    private final DeviceType type;

    PrinterInformation(String name, String firmwareVersion) {
        this.name = name;
        this.firmwareVersion = firmwareVersion;
        this.type = DeviceType.getTypeByName(name);
    }

    public String getName() {
        return name;
    }

    public String getFirmwareVersionString() {
        return firmwareVersion;
    }

    /**
     * Printable width in dots: 2" 384, 3" 576, 4" 832, 8" 1600.
     */
    public int getMaxPageWidth() {
        switch (DeviceType.getPaperSizeInches(type)) {
            case 2:
                return 384;
            case 3:
                return 576;
            case 4:
                return 832;
            default:
                return 1600;
        }
    }

    /**
     * Dot lines from the print head to the tear bar.
     */
    public int getFeedLines() {
        return DeviceType.getPaperSizeInches(type) <= 2 ? 80 : 110;
    }

    /**
     * The recognised models print in page mode; an unknown printer gets only line printing.
     */
    public boolean isPageSupported() {
        return type != DeviceType.UNRECOGNIZED;
    }
}
