/*
 * Matches Bluetooth device names to a printer Type by prefix or suffix against each type's alias
 * list, falling back to GENERIC when nothing matches, and builds PrinterInfo records for an
 * Android PrintService. getTypeByName feeds getFallbackDeviceName and getPairedDevices, which both
 * scan the default adapter's bonded devices. createPrinter makes a bare idle printer, and
 * getPrinter later rebuilds it with a name, a status that depends on the adapter, a description
 * and capabilities chosen by the type's paper size. Display names come from each enum constant's
 * mutable alias, which is process-wide state because enum constants are singletons.
 */
package com.mirivo.services.printing.utils;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterInfo;
import android.printservice.PrintService;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class PrintDevices {

    /**
     * Set on every PrinterInfo that getPrinter returns, whatever the type, GENERIC included.
     */
    private final static String DESCRIPTION = "Portable Bluetooth Printer";

    /**
     * Shown for GENERIC in both createPrinter and getPrinter in place of the enum's own alias.
     */
    private final static String GENERIC_TITLE = "Mirivo USB Printer";

    private PrintDevices() {}

    /**
     * The holder class is initialised on the first getInstance call, so INSTANCE is built lazily
     * and the JVM's class-initialisation lock keeps it to one instance across threads.
     */
    private static class SingletonHolder {
        private static final PrintDevices INSTANCE = new PrintDevices();
    }

    public static PrintDevices getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * True when the name starts or ends with any alias, so "CMP-10BT" matches "CMP-10". An empty
     * alias list or a null name (a Bluetooth device whose name is not known) gives false.
     */
    public static boolean compareWithAliases(String deviceName,
                                             String... deviceAliases) {
        boolean equal = false;
        for (String alias : deviceAliases) {
            if (deviceName != null && (deviceName.startsWith(alias) || deviceName.endsWith(alias))) {
                equal = true;
                break;
            }
        }
        return equal;
    }

    /**
     * Returns the first alias in array order that matches, else GENERIC's current alias, which
     * starts as "generic". For example, "DPP-350C-01" checked against DPP_350 fails "DPP350" and
     * then matches "DPP-350", so the longer "DPP-350C" is never reached.
     */
    public static String getAliasesForDevice(String deviceName,
                                             String... deviceAliases) {
        String real = Type.GENERIC.real;
        for (String alias : deviceAliases) {
            if (deviceName != null && (deviceName.startsWith(alias) || deviceName.endsWith(alias))) {
                real = alias;
                break;
            }
        }
        return real;
    }

    /**
     * Returns the alias of the first bonded device whose name matches some type, in the order the
     * set yields them. It gives GENERIC's alias when there is no adapter, the adapter is off, or
     * no device matches.
     */
    public static String getFallbackDeviceName() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    Type type = getTypeByName(device.getName());
                    String alias  = getAliasesForDevice(device.getName(), type.aliases);
                    if(!alias.equals(Type.GENERIC.real)) {
                        return alias;
                    }
                }
            }
        }
        return  Type.GENERIC.real;
    }

    /**
     * Maps MAC address to device name for each bonded device whose name matches an alias. Keying
     * by address keeps two printers that share a name. The map is empty when there is no adapter
     * or it is off.
     */
    public static Map<String, String> getPairedDevices() {
        Map<String, String> map = new HashMap<String, String>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    Type type = getTypeByName(device.getName());
                    String alias  = getAliasesForDevice(device.getName(), type.aliases);
                    if(!alias.equals(Type.GENERIC.real)) {
                      map.put(device.getAddress(), device.getName());
                    }
                }
            }
        }
        return  map;
    }

    /**
     * Scans the constants in declaration order, and the first match wins, so GENERIC's "/usb/" is
     * tried first. For example, "CMP-10BT" fails every DPP alias and then matches CMP_10 through
     * "CMP-10". A null or unmatched name gives GENERIC, so the result is never null.
     */
    public static Type getTypeByName(String name) {
        Type returnObject = null;
            for (Type type : Type.values()) {
                if (compareWithAliases(name, type.aliases)) {
                    returnObject = type;
                    break;
                }
            }
        if (returnObject == null) {
            returnObject = Type.GENERIC;
        }
        return  returnObject;
    }

    /**
     * The PrintService derives the printer id from name, so the same name must be passed again to
     * address this printer. The display name is the type's current alias, which is "generic" until
     * setAlias is called. Status is idle and no capabilities are attached yet.
     */
    public PrinterInfo createPrinter(Type type, String name, PrintService service) {
        String printerName;
        if (type != Type.GENERIC) {
            printerName = type.getDeviceAlias();
        } else {
            printerName =  GENERIC_TITLE;
        }
        return new PrinterInfo.Builder(
                service.generatePrinterId(name), printerName, PrinterInfo.STATUS_IDLE).build();
    }

    /**
     * Copies printerInfo, keeping its id, and overrides the name, status, description and
     * capabilities. With the adapter present and enabled, every type is idle. Otherwise Bluetooth
     * types become unavailable while GENERIC stays idle.
     */
    public PrinterInfo getPrinter(Type type, PrinterInfo printerInfo) {
        String printerName;
        if (type != Type.GENERIC) {
            printerName = type.getDeviceAlias();
        } else {
            printerName = GENERIC_TITLE;
        }
        int status;
        if(BluetoothAdapter.getDefaultAdapter() != null &&
                BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            status = PrinterInfo.STATUS_IDLE;
        } else {
            if (type != Type.GENERIC) {
                status = PrinterInfo.STATUS_UNAVAILABLE;
            } else {
                status = PrinterInfo.STATUS_IDLE;
            }
        }
        return new PrinterInfo.Builder(printerInfo)
                .setName(printerName)
                .setStatus(status)
                .setDescription(DESCRIPTION)
                .setCapabilities(getCapabilitiesFor(type, printerInfo))
                .build();
    }

    /**
     * Offers one 203x203 dpi resolution, monochrome only (as both the supported mask and the
     * default), and zero minimum margins. Media sizes are in mils, so 2000 x 2820 is a 2-inch-wide
     * roll.
     */
    private PrinterCapabilitiesInfo getCapabilitiesFor(Type type, PrinterInfo info) {
        PrinterCapabilitiesInfo.Builder builder = new PrinterCapabilitiesInfo
                .Builder(info.getId());
        builder.addResolution(new PrintAttributes.Resolution("203", "203dpi", 203, 203), true);
        builder.setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_MONOCHROME);
        builder.setMinMargins(new PrintAttributes.Margins(0, 0, 0, 0));
        // The type's size picks the default roll, and every narrower roll plus ISO A4 is also
        // offered. For example, EP_300 (size 3) offers 2" and 3" with 3" as the default. Any size
        // not listed, such as 8 for GENERIC and DPP_800, falls to the widest set with 8" as the
        // default.
        switch (type.size) {
            case 2:
                builder.addMediaSize(new PrintAttributes.MediaSize("2inches", "2' Continuous", 2000, 2820), true);
                builder.addMediaSize(PrintAttributes.MediaSize.ISO_A4, false);
                break;
            case 3:
                builder.addMediaSize(new PrintAttributes.MediaSize("2inches", "2' Continuous", 2000, 2820), false);
                builder.addMediaSize(new PrintAttributes.MediaSize("3inches", "3' Continuous", 3000, 4230), true);
                builder.addMediaSize(PrintAttributes.MediaSize.ISO_A4, false);
                break;
            case 4:
                builder.addMediaSize(new PrintAttributes.MediaSize("2inches", "2' Continuous", 2000, 2820), false);
                builder.addMediaSize(new PrintAttributes.MediaSize("3inches", "3' Continuous", 3000, 4230), false);
                builder.addMediaSize(new PrintAttributes.MediaSize("4inches", "4' Continuous", 4000, 5634), true);
                builder.addMediaSize(PrintAttributes.MediaSize.ISO_A4, false);
                break;
            default:
                builder.addMediaSize(new PrintAttributes.MediaSize("2inches", "2' Continuous", 2000, 2820), false);
                builder.addMediaSize(new PrintAttributes.MediaSize("3inches", "3' Continuous", 3000, 4230), false);
                builder.addMediaSize(new PrintAttributes.MediaSize("4inches", "4' Continuous", 4000, 5634), false);
                builder.addMediaSize(new PrintAttributes.MediaSize("8inches", "8' Continuous", 8000, 11270), true);
                builder.addMediaSize(PrintAttributes.MediaSize.ISO_A4, false);
                break;
        }
        return builder.build();
    }

    /**
     * Each constant gives a paper width in inches and the name fragments that identify it.
     * Declaration order decides which type wins when a name matches several.
     */
    public enum Type {
        GENERIC(8, "/usb/"),
        DPP_250(2, "DPP250", "DPP-250", "DPP-255" ,
                "DPP-250C", "SM1-21", "SM1-22"),
        DPP_350(3, "DPP350", "DPP-350", "DPP-350C", "BLM-80", "BLM-80C"),
        DPP_450(4, "DPP450", "DPP-450", "SM2-41"),
        DPP_800(8, "IDPA-500"),
        CMP_10(2, "CMP-10", "CMP-10BT", "CMP-10 Bluetooth", "IR Mobile Printer",
                "MIRIVO Ltd.", "CITIZEN SYSTEMS"),
        PP_60(2, "PP60", "PP-60"),
        EP_55(2, "EP55", "EP-55"),
        EP_60(4, "EP60H", "EP-60H"),
        EP_300(3, "EP300");

        public final String[] aliases;
        public final int size;

        /**
         * Starts as "generic" for every constant. GENERIC's value also serves as the no-match
         * result that getFallbackDeviceName and getPairedDevices compare against, so changing
         * GENERIC's alias changes what counts as unmatched.
         */
        private String real;
        Type(int size, String ... aliases) {
            this.aliases = aliases;
            this.size = size;
            this.real = "generic";
        }

        /**
         * Changes the name that createPrinter and getPrinter show for this type, for every caller
         * in the process.
         */
        public void setAlias(String alias) {
            real = alias;
        }

        public String getDeviceAlias() {
            return real;
        }
    }

}
