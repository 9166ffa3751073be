/*
 * Runs one share-and-print pass under Robolectric and writes each stage to standard output with an
 * "== " prefix. An existing file is shared as EXTRA_STREAM with its type, and any other value of
 * the share property is shared as EXTRA_TEXT. If the screen finishes during create, start or
 * resume, or if Print starts no service, the run reports it, closes the printer and returns.
 * Otherwise it runs MirivoPrintService on the started intent through a receiver that posts each
 * result to the main looper. It then polls the activity's result code and dumps the printer's
 * bytes as hex and as text.
 */
package com.mirivo.services.printing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.mirivo.printer.StandInPrinter;
import com.mirivo.services.printing.support.widget.DeviceSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * The README's start command (not a test: surefire runs it only when named with -Dtest). Opens the
 * share screen on the file or text given as -Dshare=... (of the type given as -Dtype=..., else
 * guessed from the file's name), with the stand-in printer listening on 127.0.0.1 and the LAN
 * printer settings pointed at it, presses Print, and prints what the screen listed and what the
 * printer received.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareStart {

    @Test
    public void start() throws Exception {
        // A value that is not the path of an existing file is shared as text, and this default
        // text is used when no share property is given.
        String share = System.getProperty("share", "Hello from the share screen");
        Context context = RuntimeEnvironment.getApplication();
        StandInPrinter printer = StandInPrinter.startServer(System.getProperty("model", "DPP-350"), false, 0);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("enable_lan_preference", true)
                .putString("ed_ip_preference", "127.0.0.1")
                .putString("ed_ip_port_preference", String.valueOf(printer.getPort()))
                .commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        Intent intent = new Intent(Intent.ACTION_SEND);
        File file = new File(share).getAbsoluteFile();
        if (file.isFile()) {
            // The type property overrides the guess; guessContentTypeFromName returns null for
            // names it does not know, which falls back to application/octet-stream.
            String type = System.getProperty("type", URLConnection.guessContentTypeFromName(file.getName()));
            intent.setType(type != null ? type : "application/octet-stream")
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        } else {
            intent.setType("text/plain").putExtra(Intent.EXTRA_TEXT, share);
        }
        System.out.println("== Shared: " + intent.getType() + " " + share);

        // Android shows no window for an activity that finished by onResume.
        ActivityController<MirivoPrintShareActivity> controller =
                Robolectric.buildActivity(MirivoPrintShareActivity.class, intent).create().start().resume();
        Activity activity = controller.get();
        // A screen finishing this early never gets a window, so the run reports the result code
        // and the latest toast instead.
        if (activity.isFinishing()) {
            System.out.println("== The screen closed (result " + shadowOf(activity).getResultCode() + "): "
                    + ShadowToast.getTextOfLatestToast());
            printer.close();
            return;
        }
        // visible() attaches the window only once the screen is known to stay open.
        controller.visible();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        DeviceSpinner printers = activity.findViewById(R.id.destination_spinner);
        // Lists every entry of the destination spinner, so the output shows which printers the
        // settings produced.
        for (int i = 0; i < printers.getCount(); i++) {
            System.out.println("== Printer: " + printers.getItemAtPosition(i));
        }
        RecyclerView previews = activity.findViewById(R.id.preview_content);
        System.out.println("== Page previews: " + previews.getAdapter().getItemCount());
        Spinner range = activity.findViewById(R.id.range_options_spinner);
        for (int i = 0; i < range.getCount(); i++) {
            System.out.println("== Range option: " + range.getItemAtPosition(i));
        }

        activity.findViewById(R.id.print_button).performClick();
        Intent print = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // A null intent means the click started no service, for example when no printer was
        // listed.
        if (print == null) {
            System.out.println("== Print started nothing");
            printer.close();
            return;
        }
        // On a device the receiver's Handler brings the results to the main thread; Robolectric's
        // ResultReceiver delivers them on the sender's thread, so they are posted here as it would.
        final ResultReceiver receiver = print.getParcelableExtra(MirivoPrintService.EXTRA_RESULT_RECEIVER);
        final Handler main = new Handler(Looper.getMainLooper());
        print.putExtra(MirivoPrintService.EXTRA_RESULT_RECEIVER, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Posting to the main looper defers each result until the loop below idles the
                // looper, so the screen handles it on its main thread.
                main.post(() -> receiver.send(resultCode, resultData));
            }
        });
        Robolectric.buildService(MirivoPrintService.class, print).create().startCommand(0, 1);
        // The result code stays RESULT_CANCELED until the screen sets one; up to 300 rounds of 100
        // ms looper time plus 100 ms of sleep.
        for (int i = 0; i < 300 && shadowOf(activity).getResultCode() == Activity.RESULT_CANCELED; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        int result = shadowOf(activity).getResultCode();
        // Code 3 is the failure result the screen sets after an error from the service.
        System.out.println("== Result: " + (result == Activity.RESULT_OK ? "printed" : result == 3 ? "failed" : "no answer"));
        Thread.sleep(300);
        byte[] received = printer.received();
        System.out.println("== The printer received " + received.length + " bytes:");
        StringBuilder hex = new StringBuilder();
        // Shows at most the first 256 bytes, 32 per line; a line is printed at each 32nd byte or
        // at the last shown byte, so 40 bytes give lines of 32 and 8.
        int shown = Math.min(received.length, 256);
        for (int i = 0; i < shown; i++) {
            hex.append(String.format("%02x ", received[i]));
            if (i % 32 == 31 || i == shown - 1) {
                System.out.println(hex);
                hex.setLength(0);
            }
        }
        if (shown < received.length) {
            System.out.println("... and " + (received.length - shown) + " bytes more");
        }
        // ISO_8859_1 maps each byte to one char; every run of chars outside printable ASCII and
        // newline becomes one dot, and at most 2000 chars are printed.
        String text = new String(received, StandardCharsets.ISO_8859_1).replaceAll("[^\\x20-\\x7e\\n]+", ".");
        System.out.println("== As text (other bytes as one dot a run): " + text.substring(0, Math.min(text.length(), 2000)));
        printer.close();
    }
}
