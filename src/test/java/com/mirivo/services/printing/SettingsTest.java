/*
 * Covers the print-options screen, the settings screen with its Bluetooth permission flow, the
 * add-printer shortcut and the USB attach handler, driven as Robolectric activities. The tests
 * read the defaults preference fragment, result intents, permission requests, toasts and started
 * activities. They write preferences through the setting helper imported from
 * AndroidPrintServiceTest. One test carries the settings through to a print job by queueing it
 * with that class's Spooler and running the print against a printer server on 127.0.0.1.
 */
package com.mirivo.services.printing;

import static com.mirivo.services.printing.AndroidPrintServiceTest.idle;
import static com.mirivo.services.printing.AndroidPrintServiceTest.setting;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.print.PageRange;
import android.print.PrintJobInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.mirivo.printer.StandInPrinter;
import com.mirivo.services.printing.support.devices.DiscoveredDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Print options (defaults), settings (the launcher), add printer and USB attach.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Both activities host the preferences in the same container id; the cast assumes it holds a
     * DefaultsFragment.
     */
    private static DefaultsFragment defaults(AppCompatActivity activity) {
        return (DefaultsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.defaultsFragmentContainer);
    }

    /**
     * A depth-first search of the view tree for a TextView whose text equals the string exactly.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void printOptionsListDiscoveredPrintersAsDefaultsAndReturnTheJob() {
        setting("enable_lan_preference", true);
        setting("ed_ip_preference", "127.0.0.1");
        setting("ed_ip_port_preference", "9100");
        PrintJobInfo job = new PrintJobInfo();
        job.setCopies(3);
        // The job goes in under the system print-options extra key with 3 copies.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AndroidPrintOptionsActivty.class)
                .putExtra("android.intent.extra.print.PRINT_JOB_INFO", job);

        AndroidPrintOptionsActivty activity = Robolectric.buildActivity(AndroidPrintOptionsActivty.class, intent).setup().get();

        ListPreference printer = defaults(activity).findPreference("defaults_printer");
        assertTrue(printer.isEnabled());
        // Entries show the device's string form, while values hold the host:port used to pick it.
        assertArrayEquals(new CharSequence[]{"DiscoveredDevice [LAN Printer, 127.0.0.1:9100]"}, printer.getEntries());
        assertArrayEquals(new CharSequence[]{"127.0.0.1:9100"}, printer.getEntryValues());
        ListPreference paperSize = defaults(activity).findPreference("defaults_paper_size");
        assertArrayEquals(new CharSequence[]{"2'", "3'", "4'", "8'", "A4"}, paperSize.getEntryValues());
        // With nothing chosen, the summary shows the first size, 2'.
        assertEquals("2'", paperSize.getSummary());
        // The result is set during setup, returning the job with its copy count unchanged.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        PrintJobInfo returned = shadowOf(activity).getResultIntent().getParcelableExtra("android.intent.extra.print.PRINT_JOB_INFO");
        assertEquals(3, returned.getCopies());
    }

    @Test
    public void printOptionsWithoutPrintersShowSnackbarAndDisableTheList() {
        AndroidPrintOptionsActivty activity = Robolectric.buildActivity(AndroidPrintOptionsActivty.class).setup().get();

        // With no configured printers the printer list is disabled.
        assertFalse(defaults(activity).findPreference("defaults_printer").isEnabled());
        // Seen as soon as it shows: the snackbar of an earlier test's screen may hold it back a little.
        boolean shown = showsText(activity.getWindow().getDecorView(), activity.getString(R.string.printers_not_founded));
        // Up to 20 steps of 100 ms, about 2 seconds of looper time, before giving up.
        for (int i = 0; i < 20 && !shown; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            shown = showsText(activity.getWindow().getDecorView(), activity.getString(R.string.printers_not_founded));
        }
        assertTrue(shown);
    }

    @Test
    public void settingsAskForBluetoothPermissionsAndTheirValuesArePrintedWith() throws Exception {
        MirivoPrintSettingsActivity activity = Robolectric.buildActivity(MirivoPrintSettingsActivity.class).setup().get();

        // Opening settings requests both Bluetooth connect and scan permissions under the
        // activity's own request code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MirivoPrintSettingsActivity.REQUEST_BLUETOOTH_PERMISSIONS, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
                request.requestedPermissions);

        StandInPrinter printer = StandInPrinter.startServer(0);
        try {
            DefaultsFragment settings = defaults(activity);
            ((SwitchPreferenceCompat) settings.findPreference("enable_lan_preference")).setChecked(true);
            ((EditTextPreference) settings.findPreference("ed_ip_preference")).setText("127.0.0.1");
            ((EditTextPreference) settings.findPreference("ed_ip_port_preference")).setText(String.valueOf(printer.getPort()));
            ((SwitchPreferenceCompat) settings.findPreference("defaults_paper_size_switch")).setChecked(true);
            ((ListPreference) settings.findPreference("defaults_paper_size")).setValue("3'");

            // The spooler queues one copy of all pages to the first printer, and startedPrint
            // returns the intent handed to the print service.
            AndroidPrintServiceTest.Spooler spooler = new AndroidPrintServiceTest.Spooler().bind();
            spooler.queue(spooler.printers.get(0).getId(), 1, PageRange.ALL_PAGES);
            Intent print = AndroidPrintServiceTest.startedPrint();
            assertEquals("127.0.0.1:" + printer.getPort(), ((DiscoveredDevice) print.getParcelableExtra(MirivoPrintService.EXTRA_DEVICE)).getDescription());
            // The 3' default reaches the service as 3000.
            assertEquals(3000, print.getIntExtra(MirivoPrintService.EXTRA_PAPER_SIZE, 0));
            AndroidPrintServiceTest.runPrint(print);

            // The job must finish as completed, and the server must have received bytes.
            assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.waitForEnd());
            assertTrue(printer.received().length > 0);
        } finally {
            printer.close();
        }
    }

    @Test
    public void deniedScanOrConnectPermissionClosesTheSettings() {
        MirivoPrintSettingsActivity activity = Robolectric.buildActivity(MirivoPrintSettingsActivity.class).setup().get();

        // Connect granted but scan denied is enough to show the no-permission toast and close the
        // screen.
        activity.onRequestPermissionsResult(MirivoPrintSettingsActivity.REQUEST_BLUETOOTH_PERMISSIONS,
                new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        assertEquals(activity.getString(R.string.bt_no_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // Bluetooth off: turning it on needs the connect permission
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ShadowToast.reset();
        activity = Robolectric.buildActivity(MirivoPrintSettingsActivity.class).setup().get();
        activity.onRequestPermissionsResult(MirivoPrintSettingsActivity.REQUEST_BLUETOOTH_PERMISSIONS,
                new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});

        // With connect denied, no Bluetooth enable request is started even though the adapter is
        // off.
        assertNotEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals(activity.getString(R.string.bt_no_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedPermissionsWithBluetoothOffAskToTurnItOn() {
        // Both permissions granted with the adapter off starts the enable request, and the screen
        // stays open.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MirivoPrintSettingsActivity activity = Robolectric.buildActivity(MirivoPrintSettingsActivity.class).setup().get();

        activity.onRequestPermissionsResult(MirivoPrintSettingsActivity.REQUEST_BLUETOOTH_PERMISSIONS,
                new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void addPrinterOpensTheSystemBluetoothSettings() {
        // The add-printer activity only forwards to the system Bluetooth settings and finishes.
        BluetoothSettingsActivity activity = Robolectric.buildActivity(BluetoothSettingsActivity.class).setup().get();

        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void usbAttachIsHandledAndTheHandlerCloses() {
        Intent attach = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        List<String> handlers = new ArrayList<>();
        // Asks the package manager which activities the manifest registers for the USB attach
        // action.
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(attach, 0)) {
            handlers.add(info.activityInfo.name);
        }
        assertTrue(handlers.toString(), handlers.contains(USBHandleActivity.class.getName()));

        USBHandleActivity activity = Robolectric.buildActivity(USBHandleActivity.class, attach).setup().get();

        // The handler finishes as soon as it has been set up.
        assertTrue(activity.isFinishing());
    }
}
