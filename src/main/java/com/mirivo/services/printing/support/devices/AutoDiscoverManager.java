package com.mirivo.services.printing.support.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.util.Log;

import com.mirivo.services.printing.MirivoPrintServiceApplication;
import com.mirivo.support.android.usb.USBConnectionHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the printers this device can reach: paired Bluetooth devices, the attached USB printer,
 * the LAN printer of the settings and the built-in printer of a BlueCash terminal. Paired devices
 * need no scan, so discovery runs synchronously on the calling thread.
 */
public class AutoDiscoverManager {
    private static final String LOG_TAG = "AutoDiscoverManager";

    public interface Listener {
        void onDiscoveryStarted();

        /**
         * @return false to stop the discovery after this device.
         */
        boolean onDeviceDiscovered(DiscoveredDevice device);

        void onDiscoveryFinished();
    }

    private final Context mContext;
    private boolean mEnableLAN;
    private String mLanPrinterIP;
    private String mLanPrinterPort;

    /**
     * The LAN printer settings start as the application stores them; the setters override them.
     */
    public AutoDiscoverManager(Context context) {
        mContext = context;
        MirivoPrintServiceApplication app = (MirivoPrintServiceApplication) context.getApplicationContext();
        mEnableLAN = app.isLanPrinterEnabled();
        mLanPrinterIP = app.getLanPrinterIP();
        mLanPrinterPort = app.getLanPrinterPort();
    }

    public static boolean isBluetoothSupported() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public static boolean isUsbHostSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    public void setEnableLAN(boolean enable) {
        mEnableLAN = enable;
    }

    public void setLanPrinterIP(String ip) {
        mLanPrinterIP = ip;
    }

    public void setLanPrinterPort(String port) {
        mLanPrinterPort = port;
    }

    /**
     * Returns the devices reachable through the interface whose type is one of the given types;
     * no types means any type.
     */
    public List<DiscoveredDevice> discoverDevices(DiscoveredDevice.DiscoverInterface discoverInterface, DeviceType... types) {
        List<DiscoveredDevice> devices = new ArrayList<>();
        List<DeviceType> allowed = Arrays.asList(types);
        for (DiscoveredDevice device : findDevices(discoverInterface)) {
            if (allowed.isEmpty() || allowed.contains(device.getType())) {
                devices.add(device);
            }
        }
        return devices;
    }

    /**
     * Reports the same devices as the list form, one by one, between onDiscoveryStarted and
     * onDiscoveryFinished.
     */
    public void discoverDevices(DiscoveredDevice.DiscoverInterface discoverInterface, Listener listener, DeviceType... types) {
        listener.onDiscoveryStarted();
        for (DiscoveredDevice device : discoverDevices(discoverInterface, types)) {
            if (!listener.onDeviceDiscovered(device)) {
                break;
            }
        }
        listener.onDiscoveryFinished();
    }

    /**
     * Discovery runs synchronously, so there is nothing left to stop.
     */
    public void onStop() {
        Log.d(LOG_TAG, "onStop");
    }

    private List<DiscoveredDevice> findDevices(DiscoveredDevice.DiscoverInterface discoverInterface) {
        List<DiscoveredDevice> devices = new ArrayList<>();
        boolean all = discoverInterface == DiscoveredDevice.DiscoverInterface.ALL_SUPPORTED;

        if (all || discoverInterface == DiscoveredDevice.DiscoverInterface.BLUETOOTH_ONLY) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Bonded devices are known only while the adapter is on.
            if (adapter != null && adapter.isEnabled()) {
                for (BluetoothDevice device : adapter.getBondedDevices()) {
                    devices.add(new DiscoveredBluetoothDevice(device));
                }
            }
        }

        if ((all || discoverInterface == DiscoveredDevice.DiscoverInterface.USB_ONLY) && isUsbHostSupported(mContext)) {
            UsbDevice device = USBConnectionHandler.getAvailableDevice(mContext);
            if (device != null) {
                devices.add(new DiscoveredUsbDevice(device));
            }
        }

        if ((all || discoverInterface == DiscoveredDevice.DiscoverInterface.LAN_ONLY) && mEnableLAN) {
            devices.add(new DiscoveredLanDevice(new LANPrinter(mLanPrinterIP, Integer.valueOf(mLanPrinterPort))));
        }

        if ((all || discoverInterface == DiscoveredDevice.DiscoverInterface.BLUECASH_ONLY) && isBluecashTerminal()) {
            devices.add(new DiscoveredBluecashDevice(Build.MODEL));
        }

        Log.d(LOG_TAG, "Found " + devices.size() + " devices on " + discoverInterface);
        return devices;
    }

    private static boolean isBluecashTerminal() {
        return Build.MANUFACTURER.toLowerCase().contains("bluecash") || Build.MODEL.toLowerCase().contains("bluecash");
    }
}
