/*
 * Robolectric tests of printer discovery in a fake device setup: three bonded Bluetooth devices, a
 * USB host with one printer-shaped device, and LAN settings in the default preferences. They check
 * that AutoDiscoverManager filters what it finds by interface and by device type, and that a
 * DiscoveredDevice builds a PrinterInfo with its model's media sizes and comes back equal from a
 * parcel. They also cover DeviceType name matching, PrintDevices, the adapter's type filter and
 * DeviceSpinner refreshes. setUp runs before each test, so each test starts from the same setup; a
 * test that disables Bluetooth or changes the Build model does so only for itself.
 */
package com.mirivo.services.printing.support.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrinterInfo;
import android.view.View;
import android.widget.TextView;

import com.mirivo.services.printing.AndroidPrintService;
import com.mirivo.services.printing.R;
import com.mirivo.services.printing.support.widget.DeviceSpinner;
import com.mirivo.services.printing.utils.PrintDevices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AutoDiscoverManagerTest {

    /**
     * The application context from Robolectric, set in setUp and passed to every
     * AutoDiscoverManager and adapter the tests create.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Android requires the Bluetooth connect permission to read bonded devices and their names
        // on newer API levels, so it is granted before any discovery.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Two bonded names are printer models and "Headset" is not: with the PRINTERS type filter
        // the Headset must drop out, while BLUETOOTH_ONLY without types still returns all three.
        Set<BluetoothDevice> bonded = new HashSet<>();
        bonded.add(bluetooth("00:11:22:33:44:01", "DPP-350 0123"));
        bonded.add(bluetooth("00:11:22:33:44:02", "CMP-10BT"));
        bonded.add(bluetooth("00:11:22:33:44:03", "Headset"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        // The adapter starts enabled; typeAndInterfaceFiltersKeepOnlyWhatIsAsked disables it to
        // check that discovery then finds no Bluetooth devices.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        // The USB host feature is declared, and the printer is attached with its permission
        // already granted by the true flag.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbPrinter(), true);

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("enable_lan_preference", true)
                .putString("ed_ip_preference", "127.0.0.1")
                .putString("ed_ip_port_preference", "9100")
                .commit();
    }

    /**
     * Builds a Robolectric Bluetooth device with the given address and name; the name may be null,
     * as pairedPrintersAreFoundBesideADeviceWithoutAName needs.
     */
    private static BluetoothDevice bluetooth(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** A device with the ids and the bulk IN/OUT interface USBConnectionHandler looks for. */
    private static UsbDevice usbPrinter() {
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        // Endpoint address 0x81 has the direction bit set, so it is the IN endpoint and 0x01 the
        // OUT one; type 2 is bulk in the Android USB constants.
        usbInterface.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        // The device path given here is what discovery reports as the USB device's description,
        // which is how the test looks it up.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 4293, 256, 2, 0, 0, "Maker", "Printer", "1.0",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) { return "1"; }
                });
    }

    /**
     * Keeps the media size ids in the order the capabilities list them, so the assertions check
     * that order as well as the contents.
     */
    private static List<String> mediaIds(PrinterInfo info) {
        List<String> ids = new ArrayList<>();
        for (PrintAttributes.MediaSize size : info.getCapabilities().getMediaSizes()) {
            ids.add(size.getId());
        }
        return ids;
    }

    /**
     * Returns the first device with that description. A missing one fails the test with the whole
     * list in the message instead of passing null on to a later step.
     */
    private static DiscoveredDevice byDescription(List<DiscoveredDevice> devices, String description) {
        for (DiscoveredDevice device : devices) {
            if (device.getDescription().equals(description)) {
                return device;
            }
        }
        throw new AssertionError("not found: " + description + " in " + devices);
    }

    @Test
    public void discoversPairedUsbAndLanPrintersWithTheirModelsMediaSizes() {
        AutoDiscoverManager manager = new AutoDiscoverManager(app);
        List<DiscoveredDevice> devices = manager.discoverDevices(
                DiscoveredDevice.DiscoverInterface.ALL_SUPPORTED, DeviceType.PRINTERS);
        // The paired "Headset" is no recognised printer.
        assertEquals(devices.toString(), 4, devices.size());

        // createPrinter takes a print service, so a real AndroidPrintService is created through
        // Robolectric.
        AndroidPrintService service = Robolectric.buildService(AndroidPrintService.class).create().get();

        DiscoveredDevice dpp = byDescription(devices, "00:11:22:33:44:01");
        assertEquals("DPP-350 0123", dpp.getName());
        assertEquals(DeviceType.DPP_350, dpp.getType());
        PrinterInfo dppInfo = dpp.createPrinter(service);
        assertEquals("DPP-350 0123", dppInfo.getName());
        // A DPP-350 offers 2 and 3 inch rolls plus A4 and defaults to 3 inches; the CMP-10 below
        // offers only 2 inches plus A4.
        assertEquals(Arrays.asList("2inches", "3inches", PrintAttributes.MediaSize.ISO_A4.getId()), mediaIds(dppInfo));
        assertEquals("3inches", dppInfo.getCapabilities().getDefaults().getMediaSize().getId());

        DiscoveredDevice cmp = byDescription(devices, "00:11:22:33:44:02");
        assertEquals(DeviceType.CMP_10, cmp.getType());
        assertEquals(Arrays.asList("2inches", PrintAttributes.MediaSize.ISO_A4.getId()), mediaIds(cmp.createPrinter(service)));

        DiscoveredDevice usb = byDescription(devices, "/dev/bus/usb/001/002");
        assertEquals(DeviceType.USB, usb.getType());
        assertEquals(DiscoveredDevice.DiscoverInterface.USB_ONLY, usb.getInterface());
        // The USB printer, whose model is not known, offers every roll width from 2 to 8 inches
        // plus A4.
        assertEquals(Arrays.asList("2inches", "3inches", "4inches", "8inches", PrintAttributes.MediaSize.ISO_A4.getId()),
                mediaIds(usb.createPrinter(service)));

        DiscoveredDevice lan = byDescription(devices, "127.0.0.1:9100");
        assertEquals(DeviceType.LAN, lan.getType());
        // getActual() gives the LANPrinter behind the entry, and its port is the one read from the
        // preferences.
        assertEquals(9100, ((LANPrinter) lan.getActual()).getPort());

        // The listener form reports the same devices between start and finish.
        final List<String> events = new ArrayList<>();
        // Six events are expected: one start, one for each of the four devices and one finish.
        // Only the first and last are checked, because the order of the devices is not asserted.
        manager.discoverDevices(DiscoveredDevice.DiscoverInterface.ALL_SUPPORTED, new AutoDiscoverManager.Listener() {
            public void onDiscoveryStarted() { events.add("started"); }
            public boolean onDeviceDiscovered(DiscoveredDevice device) { events.add(device.getDescription()); return true; }
            public void onDiscoveryFinished() { events.add("finished"); }
        }, DeviceType.PRINTERS);
        assertEquals(6, events.size());
        assertEquals("started", events.get(0));
        assertEquals("finished", events.get(5));
    }

    @Test
    public void devicesSurviveAnIntent() {
        List<DiscoveredDevice> devices = new AutoDiscoverManager(app).discoverDevices(
                DiscoveredDevice.DiscoverInterface.ALL_SUPPORTED, DeviceType.DPP_350, DeviceType.USB, DeviceType.LAN);
        for (DiscoveredDevice device : devices) {
            // Each device goes through an Intent written to a Parcel and read back, as it would
            // between components. setDataPosition(0) rewinds the parcel before reading; without it
            // the read would start at the end of the written data.
            Intent intent = new Intent().putExtra("com.mirivo.print.intent.extra.DEVICE", device);
            Parcel parcel = Parcel.obtain();
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            DiscoveredDevice read = copy.getParcelableExtra("com.mirivo.print.intent.extra.DEVICE");
            // The copy must be equal, and its type, description and interface are checked one by
            // one as well.
            assertEquals(device, read);
            assertEquals(device.getType(), read.getType());
            assertEquals(device.getDescription(), read.getDescription());
            assertEquals(device.getInterface(), read.getInterface());
        }
        assertEquals(3, devices.size());
    }

    @Test
    public void namesMapToModelsByPrefixOrSuffix() {
        // Names match a model by prefix, even with a suffix or a space after it, or by suffix, as
        // with "My EP300". A model name in the middle of a name matches nothing, and null gives
        // UNRECOGNIZED without throwing.
        assertEquals(DeviceType.DPP_350, DeviceType.getTypeByName("DPP-350C"));
        assertEquals(DeviceType.DPP_255, DeviceType.getTypeByName("DPP-255 1234"));
        assertEquals(DeviceType.DPP_250, DeviceType.getTypeByName("SM1-22"));
        assertEquals(DeviceType.EP_300, DeviceType.getTypeByName("My EP300"));
        assertEquals(DeviceType.FMP_10, DeviceType.getTypeByName("FMP10"));
        assertEquals(DeviceType.EP_60, DeviceType.getTypeByName("EP-60H"));
        assertEquals(DeviceType.UNRECOGNIZED, DeviceType.getTypeByName("X DPP-350 X"));
        assertEquals(DeviceType.UNRECOGNIZED, DeviceType.getTypeByName(null));
        // A DPP-450 maps to 4 inch paper, and an unrecognized model falls back to 8 inches.
        assertEquals(4, DeviceType.getPaperSizeInches(DeviceType.DPP_450));
        assertEquals(8, DeviceType.getPaperSizeInches(DeviceType.UNRECOGNIZED));
    }

    @Test
    public void pairedPrintersAreFoundBesideADeviceWithoutAName() {
        // The device without a name is left out of the paired map. When it is the only bonded
        // device, the fallback name is "generic".
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
                new HashSet<>(Arrays.asList(bluetooth("00:11:22:33:44:01", "DPP-350 0123"), bluetooth("00:11:22:33:44:04", null))));
        assertEquals(Map.of("00:11:22:33:44:01", "DPP-350 0123"), PrintDevices.getPairedDevices());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(bluetooth("00:11:22:33:44:04", null)));
        assertEquals("generic", PrintDevices.getFallbackDeviceName());
    }

    @Test
    public void typeAndInterfaceFiltersKeepOnlyWhatIsAsked() {
        AutoDiscoverManager manager = new AutoDiscoverManager(app);
        List<DiscoveredDevice> devices = manager.discoverDevices(
                DiscoveredDevice.DiscoverInterface.ALL_SUPPORTED, DeviceType.DPP_350, DeviceType.LAN);
        // The two devices kept are the DPP-350 and the LAN printer. BLUETOOTH_ONLY with PRINTERS
        // gives 2, but with no types it gives all 3, so no type arguments means no type filtering.
        assertEquals(2, devices.size());
        assertEquals(2, manager.discoverDevices(DiscoveredDevice.DiscoverInterface.BLUETOOTH_ONLY, DeviceType.PRINTERS).size());
        assertEquals(3, manager.discoverDevices(DiscoveredDevice.DiscoverInterface.BLUETOOTH_ONLY).size());

        // The setters override the preferences: with LAN off nothing is found, and the port set
        // here replaces 9100 in the description.
        manager.setEnableLAN(false);
        assertTrue(manager.discoverDevices(DiscoveredDevice.DiscoverInterface.LAN_ONLY, DeviceType.PRINTERS).isEmpty());
        manager.setEnableLAN(true);
        manager.setLanPrinterIP("127.0.0.1");
        manager.setLanPrinterPort("9200");
        assertEquals("127.0.0.1:9200", manager.discoverDevices(DiscoveredDevice.DiscoverInterface.LAN_ONLY).get(0).getDescription());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertTrue(manager.discoverDevices(DiscoveredDevice.DiscoverInterface.BLUETOOTH_ONLY, DeviceType.PRINTERS).isEmpty());

        // The adapter allows only DPP_350, so adding the DPP-350 and the LAN device leaves one
        // item.
        DiscoveredDevicesAdapter adapter = DiscoveredDevicesAdapter.createAllowing(app, R.layout.two_line_spinner_item, DeviceType.DPP_350);
        for (DiscoveredDevice device : devices) {
            adapter.add(device);
        }
        assertEquals(1, adapter.getCount());
        assertEquals(DeviceType.DPP_350, adapter.getItem(0).getType());
    }

    @Test
    public void builtInPrinterOnlyOnBluecashTerminal() {
        AutoDiscoverManager manager = new AutoDiscoverManager(app);
        // On the default emulated model no built-in printer is found. With a BlueCash model,
        // exactly one BLUECASH device appears, described by the model string.
        assertTrue(manager.discoverDevices(DiscoveredDevice.DiscoverInterface.BLUECASH_ONLY).isEmpty());
        ShadowBuild.setModel("BlueCash-06");
        List<DiscoveredDevice> devices = manager.discoverDevices(DiscoveredDevice.DiscoverInterface.BLUECASH_ONLY, DeviceType.PRINTERS);
        assertEquals(1, devices.size());
        assertEquals(DeviceType.BLUECASH, devices.get(0).getType());
        assertEquals("BlueCash-06", devices.get(0).getDescription());
    }

    @Test
    public void spinnerRefreshReplacesItsDevicesAndHandsOnToTheListener() {
        // DeviceSpinner is built on an AppCompat activity's context rather than on the
        // application.
        Context context = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        DeviceSpinner spinner = new DeviceSpinner(context, null);
        final List<DiscoveredDevice> seen = new ArrayList<>();
        spinner.init(new AutoDiscoverManager(app), new AutoDiscoverManager.Listener() {
            public void onDiscoveryStarted() { }
            public boolean onDeviceDiscovered(DiscoveredDevice device) { seen.add(device); return true; }
            public void onDiscoveryFinished() { }
        });
        spinner.refresh(DeviceType.DPP_350, DeviceType.CMP_10);
        spinner.refresh(DeviceType.DPP_350, DeviceType.CMP_10);
        // After two refreshes the adapter holds two devices, not four, so a refresh replaces its
        // items. The listener still saw four, two for each refresh.
        assertEquals(2, spinner.getDeviceAdapter().getCount());
        assertEquals(4, seen.size());

        // The two-line item shows the device name in text1 and its description in text2.
        View item = spinner.getDeviceAdapter().getView(0, null, spinner);
        DiscoveredDevice first = spinner.getDeviceAdapter().getItem(0);
        assertEquals(first.getName(), ((TextView) item.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(first.getDescription(), ((TextView) item.findViewById(android.R.id.text2)).getText().toString());
    }
}
