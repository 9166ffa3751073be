package com.mirivo.services.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mirivo.printer.StandInPrinter;
import com.mirivo.services.printing.support.devices.DiscoveredDevice;
import com.mirivo.services.printing.support.widget.DeviceSpinner;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    /**
     * The application context whose default shared preferences the screen reads, so preferences
     * written here are in place before each screen is built.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    private StandInPrinter mPrinter;
    private int mPort;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and mPort reads it back so the preferences and
        // the assertions use the same number.
        mPrinter = StandInPrinter.startServer(0);
        mPort = mPrinter.getPort();
        // commit writes synchronously, so the LAN printer settings exist before any activity is
        // created in the test.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putBoolean("enable_lan_preference", true)
                .putString("ed_ip_preference", "127.0.0.1")
                .putString("ed_ip_port_preference", String.valueOf(mPort))
                .commit();
        // Both permissions are granted up front, so every test starts with them held unless it
        // changes the state itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // The shadow adapter starts enabled; one test turns it off to reach the permission branch.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        mPrinter.close();
    }

    // ---- helpers ----

    private static void idle(long millis) {
        // idleFor advances the paused main looper's clock and runs every task due within that
        // time, including delayed posts such as snackbar timeouts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private MirivoPrintShareActivity open(Intent intent) {
        // setup() drives create, start, postCreate, resume and visible, so the returned screen has
        // a window and laid-out views.
        ActivityController<MirivoPrintShareActivity> controller =
                Robolectric.buildActivity(MirivoPrintShareActivity.class, intent).setup();
        // The 100 ms lets work the screen posted during startup run before the test looks at its
        // views.
        idle(100);
        return controller.get();
    }

    /** Up to onResume: Android shows no window for an activity that finished by then. */
    private static MirivoPrintShareActivity resume(Intent intent) {
        // No visible() call and no idling, so a screen that called finish during create, start or
        // resume comes back with isFinishing true.
        return Robolectric.buildActivity(MirivoPrintShareActivity.class, intent).create().start().resume().get();
    }

    private static Intent share(String type, File file) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType(type);
        // With a null file the intent carries only the type, which lets a test share a stream-less
        // document.
        if (file != null) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        }
        return intent;
    }

    private File pdf(int pages) throws Exception {
        // Written under the app's cache directory, where the screen can open it through a file
        // URI.
        File file = File.createTempFile("doc", ".pdf", mContext.getCacheDir());
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                document.addPage(new PDPage());
            }
            // The try-with-resources closes the PDFBox document after saving, so only the file
            // stays behind.
            document.save(file);
        }
        return file;
    }

    private File png() throws Exception {
        File file = File.createTempFile("image", ".png", mContext.getCacheDir());
        // A new TYPE_INT_RGB image is all zeros, so this writes a 200 x 100 black PNG.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /**
     * An XPS package of two 384 x 96 pages (1/96 inch), "HH" at the left of the first and at the
     * right of the second; without its _rels/.rels, nothing names the fixed document sequence.
     */
    private File xps(boolean withSequence) throws Exception {
        File file = File.createTempFile("doc", ".xps", mContext.getCacheDir());
        // The XPS namespace attribute, spliced into the root element of each fixed document part.
        String ns = " xmlns=\"http://schemas.microsoft.com/xps/2005/06\"";
        // Each row is {zip entry name, XML content}; the first page places "HH" at OriginX 8 and
        // the second at OriginX 240 of a 384-wide page, and the document references one page
        // relatively and the other by an absolute part name.
        String[][] parts = {
                {"_rels/.rels", "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
                        + "<Relationship Id=\"R1\" Target=\"/FixedDocSeq.fdseq\""
                        + " Type=\"http://schemas.microsoft.com/xps/2005/06/fixedrepresentation\"/></Relationships>"},
                {"FixedDocSeq.fdseq", "<FixedDocumentSequence" + ns + "><DocumentReference Source=\"Documents/1/FixedDoc.fdoc\"/></FixedDocumentSequence>"},
                {"Documents/1/FixedDoc.fdoc", "<FixedDocument" + ns + "><PageContent Source=\"Pages/1.fpage\"/>"
                        + "<PageContent Source=\"/Documents/1/Pages/2.fpage\"/></FixedDocument>"},
                {"Documents/1/Pages/1.fpage", "<FixedPage" + ns + " Width=\"384\" Height=\"96\"><Canvas><Glyphs OriginX=\"8\""
                        + " OriginY=\"72\" FontRenderingEmSize=\"64\" UnicodeString=\"HH\"/></Canvas></FixedPage>"},
                {"Documents/1/Pages/2.fpage", "<FixedPage" + ns + " Width=\"384\" Height=\"96\"><Glyphs OriginX=\"240\""
                        + " OriginY=\"72\" FontRenderingEmSize=\"64\" UnicodeString=\"HH\"/></FixedPage>"}};
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Starting at 1 skips row 0, the _rels/.rels entry, when withSequence is false.
            for (int i = withSequence ? 0 : 1; i < parts.length; i++) {
                zip.putNextEntry(new ZipEntry(parts[i][0]));
                zip.write(parts[i][1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    /** Whether the raster has a black dot between the columns from and to. */
    private static boolean black(byte[] data, int[] image, int from, int to) {
        // image[2] bounds the rows scanned; from is inclusive and to exclusive, and the scan stops
        // at the first dot found.
        for (int y = 0; y < image[2]; y++) {
            for (int x = from; x < to; x++) {
                if (PrintServiceTest.dot(data, image, x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static RecyclerView.Adapter<?> previews(Activity activity) {
        // The preview list's adapter; in these tests its item count equals the number of pages in
        // the shared document.
        return ((RecyclerView) activity.findViewById(R.id.preview_content)).getAdapter();
    }

    private static Spinner rangeOptions(Activity activity) {
        return activity.findViewById(R.id.range_options_spinner);
    }

    /** The preview of a page as the screen's adapter binds it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static View page(Activity activity, int page) {
        RecyclerView list = activity.findViewById(R.id.preview_content);
        RecyclerView.Adapter adapter = list.getAdapter();
        // A fresh holder of view type 0 is created and bound directly, so the returned view
        // reflects the adapter's current state whether or not the list has laid that position out.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, page);
        return holder.itemView;
    }

    private static boolean isPageSelected(Activity activity, int page) {
        // Selection is read from the activated state of the page_selector view inside the bound
        // preview.
        return page(activity, page).findViewById(R.id.page_selector).isActivated();
    }

    private static boolean optionsOpen(Activity activity) {
        // The options panel counts as open only while draggable_content is VISIBLE.
        return activity.findViewById(R.id.draggable_content).getVisibility() == View.VISIBLE;
    }

    private static void toggleOptions(Activity activity) {
        // Each click on the handle asks to toggle the panel; the 100 ms idle lets any posted
        // animation or listener finish before the next check.
        activity.findViewById(R.id.expand_collapse_handle).performClick();
        idle(100);
    }

    /** Waits up to 5 s for a snackbar with the text. */
    private static boolean showsSnack(Activity activity, String text) {
        // 50 rounds of 100 ms of looper time give the 5 s limit.
        for (int i = 0; i < 50; i++) {
            // The snackbar is searched for in the decor view, so it is found wherever it is
            // attached in the window.
            TextView snack = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
            if (snack != null && text.equals(snack.getText().toString())) {
                return true;
            }
            idle(100);
        }
        return false;
    }

    private int color(int id) {
        // Resolves the color resource, so it can be compared with the button's background tint.
        return androidx.core.content.ContextCompat.getColor(mContext, id);
    }

    private static ResultReceiver print(Activity activity) {
        activity.findViewById(R.id.print_button).performClick();
        // getNextStartedService removes and returns the oldest start request, so each call sees
        // the intent from the click just made.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The receiver the screen hands the print service; tests send result codes to it to play
        // the service's part.
        return started.getParcelableExtra("com.mirivo.extra.RESULT_RECEIVER");
    }

    // ---- sharing, previews and printing ----

    @Test
    public void sharedTextImageAndPdfArePreviewedAndPrintedWithTheChosenOptions() throws Exception {
        // Plain text yields a single preview page, so the range spinner is listed as "All 1 pages"
        // and disabled.
        MirivoPrintShareActivity text = open(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Hello printer"));
        assertEquals(1, previews(text).getItemCount());
        assertEquals("All 1 pages", rangeOptions(text).getItemAtPosition(0).toString());
        assertFalse(rangeOptions(text).isEnabled());

        // A shared image likewise yields one preview and a disabled range spinner.
        MirivoPrintShareActivity image = open(share("image/png", png()));
        assertEquals(1, previews(image).getItemCount());
        assertFalse(rangeOptions(image).isEnabled());

        // A three-page PDF enables the range spinner and offers both the "All" and the "Range of"
        // entries.
        File document = pdf(3);
        MirivoPrintShareActivity activity = open(share("application/pdf", document));
        assertEquals(3, previews(activity).getItemCount());
        assertEquals("All 3 pages", rangeOptions(activity).getItemAtPosition(0).toString());
        assertEquals("Range of 3 pages", rangeOptions(activity).getItemAtPosition(1).toString());
        assertTrue(rangeOptions(activity).isEnabled());

        // The LAN printer of the settings is listed and the print button is enabled.
        DeviceSpinner destination = activity.findViewById(R.id.destination_spinner);
        // With only the LAN preference set, the destination list holds that one device, described
        // as host:port.
        assertEquals(1, destination.getDeviceAdapter().getCount());
        assertEquals("127.0.0.1:" + mPort, ((DiscoveredDevice) destination.getSelectedItem()).getDescription());
        assertEquals(View.VISIBLE, destination.getVisibility());
        assertTrue(activity.findViewById(R.id.print_button).isClickable());

        // Opens the options, sets 2 copies, the paper size at position 1 and the custom range
        // "2-3", then closes them so the summaries update.
        toggleOptions(activity);
        assertTrue(optionsOpen(activity));
        ((EditText) activity.findViewById(R.id.copies_edittext)).setText("2");
        ((Spinner) activity.findViewById(R.id.paper_size_spinner)).setSelection(1);
        rangeOptions(activity).setSelection(1);
        // Idling after choosing the range entry lets the spinner's selection listener run before
        // the range text is typed.
        idle(100);
        ((EditText) activity.findViewById(R.id.page_range_edittext)).setText("2-3");
        toggleOptions(activity);
        assertFalse(optionsOpen(activity));
        assertEquals("2", ((TextView) activity.findViewById(R.id.copies_count_summary)).getText().toString());
        // Paper size position 1 is the 3-inch size, shown with the same "3'" notation that the
        // preferences use.
        assertEquals("3'", ((TextView) activity.findViewById(R.id.paper_size_summary)).getText().toString());
        // With the range "2-3", only adapter positions 1 and 2 (pages 2 and 3) are selected.
        assertFalse(isPageSelected(activity, 0));
        assertTrue(isPageSelected(activity, 1) && isPageSelected(activity, 2));
        // Pages are drawn as wide as the printer prints the paper size: 3" = 576 dots.
        View third = page(activity, 2);
        assertEquals("3", ((TextView) third.findViewById(R.id.page_number)).getText().toString());
        ImageView content = third.findViewById(R.id.page_content);
        assertEquals(576, ((BitmapDrawable) content.getDrawable()).getBitmap().getWidth());

        // The click starts MirivoPrintService with the chosen options as extras.
        activity.findViewById(R.id.print_button).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MirivoPrintService.class.getName(), started.getComponent().getClassName());
        // The paper size travels in thousandths of an inch: 3' gives 3000, and 4' gives 4000 in
        // the defaults test.
        assertEquals(3000, started.getIntExtra("com.mirivo.print.intent.extra.PAPER_SIZE", 0));
        assertEquals(2, started.getIntExtra("com.mirivo.print.intent.extra.COPIES", 0));
        assertEquals("2-3", started.getStringExtra("com.mirivo.print.intent.extra.RANGE_STRING"));
        DiscoveredDevice device = started.getParcelableExtra("com.mirivo.print.intent.extra.DEVICE");
        assertEquals("127.0.0.1:" + mPort, device.getDescription());
        assertEquals("application/pdf", started.getType());
        // The document itself is passed on unchanged: same MIME type and same file URI as the
        // share intent.
        assertEquals(Uri.fromFile(document), started.getParcelableExtra(Intent.EXTRA_STREAM));
        assertNotNull(started.getParcelableExtra("com.mirivo.extra.RESULT_RECEIVER"));
    }

    @Test
    public void printProgressSuccessAndFailureChangeTheButtonAndShowTheError() {
        MirivoPrintShareActivity activity = open(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Hello printer"));
        View button = activity.findViewById(R.id.print_button);
        // Sends the print and keeps the receiver, so the test can deliver result codes to the
        // screen as the service would.
        ResultReceiver receiver = print(activity);

        // Code 1 shows the progress view and disables the button.
        receiver.send(1, null);
        idle(100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        assertFalse(button.isEnabled());

        Bundle error = new Bundle();
        error.putString("com.mirivo.print.intent.extra.ERROR_MSG", "Out of paper");
        // Code 3 with an ERROR_MSG bundle tints the button in the failure color, leaves it enabled
        // but not clickable, sets the activity result to 3 and shows the message in a snackbar.
        receiver.send(3, error); // delivered at once under Robolectric
        assertTrue(button.isEnabled());
        assertFalse(button.isClickable());
        assertEquals(color(R.color.colorFailure), button.getBackgroundTintList().getDefaultColor());
        assertEquals(3, shadowOf(activity).getResultCode());
        assertTrue(showsSnack(activity, "Out of paper"));
        // After 3 s of looper time the button is clickable again with the accent tint, and the
        // screen stays open, so the user can retry.
        idle(3000);
        assertTrue(button.isClickable());
        assertEquals(color(R.color.colorAccent), button.getBackgroundTintList().getDefaultColor());
        assertFalse(activity.isFinishing());

        // Code 2 tints the button in the success color; after 3 s the screen sets RESULT_OK and
        // finishes.
        receiver.send(2, null);
        assertEquals(color(R.color.colorSuccess), button.getBackgroundTintList().getDefaultColor());
        idle(3000);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void intentWithoutTypeOrUnreadableDocumentClosesTheScreen() throws Exception {
        // An ACTION_SEND intent with no type makes the screen finish before it is shown.
        assertTrue(resume(new Intent(Intent.ACTION_SEND)).isFinishing());

        // createTempFile leaves the file empty, so the PDF cannot be read; the screen cancels and
        // toasts unsupported_format.
        File broken = File.createTempFile("broken", ".pdf", mContext.getCacheDir());
        MirivoPrintShareActivity activity = resume(share("application/pdf", broken));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(mContext.getString(R.string.unsupported_format), ShadowToast.getTextOfLatestToast());

        // The reset clears the earlier toast, so the next assertion can only pass on a toast from
        // the XPS case.
        ShadowToast.reset();
        // An XPS package without _rels/.rels is rejected the same way as the broken PDF.
        assertTrue(resume(share("application/vnd.ms-xpsdocument", xps(false))).isFinishing());
        assertEquals(mContext.getString(R.string.unsupported_format), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDefaultPrinterAndPaperSizeAreSelectedAndPrintedWith() throws Exception {
        // A LinkedHashSet keeps the two paired devices in insertion order.
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        for (String[] paired : new String[][]{{"00:11:22:33:44:01", "DPP-350 0123"}, {"00:11:22:33:44:02", "CMP-10BT"}}) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(paired[0]);
            shadowOf(device).setName(paired[1]);
            bonded.add(device);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        // LAN is off, so only the two Bluetooth devices are listed; the default printer is the
        // second address and the default paper size is 4'.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putBoolean("enable_lan_preference", false)
                .putBoolean("defaults_printer_switch", true)
                .putString("defaults_printer", "00:11:22:33:44:02")
                .putBoolean("defaults_paper_size_switch", true)
                .putString("defaults_paper_size", "4'")
                .commit();

        MirivoPrintShareActivity activity = open(share("application/pdf", pdf(2)));

        DeviceSpinner destination = activity.findViewById(R.id.destination_spinner);
        assertEquals(2, destination.getDeviceAdapter().getCount());
        // Position 1 is the paired device whose address matches the default printer preference.
        assertEquals(1, destination.getSelectedItemPosition());
        assertEquals("4'", ((Spinner) activity.findViewById(R.id.paper_size_spinner)).getSelectedItem());
        assertEquals("4'", ((TextView) activity.findViewById(R.id.paper_size_summary)).getText().toString());
        activity.findViewById(R.id.print_button).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(4000, started.getIntExtra("com.mirivo.print.intent.extra.PAPER_SIZE", 0));
        DiscoveredDevice device = started.getParcelableExtra("com.mirivo.print.intent.extra.DEVICE");
        // A Bluetooth device is described by its address.
        assertEquals("00:11:22:33:44:02", device.getDescription());
    }

    @Test
    public void anXpsDocumentIsPreviewedAndPrintedPageByPage() throws Exception {
        // Both fixed pages of the XPS package are previewed.
        MirivoPrintShareActivity activity = open(share("application/vnd.ms-xpsdocument", xps(true)));
        assertEquals(2, previews(activity).getItemCount());
        activity.findViewById(R.id.print_button).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        AtomicInteger result = new AtomicInteger();
        // The screen's receiver is replaced by one that records the first code other than
        // RESULT_PRINT_BEGIN. An AtomicInteger is used because a ResultReceiver with no handler is
        // called on the sender's thread.
        started.putExtra("com.mirivo.extra.RESULT_RECEIVER", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode != MirivoPrintService.RESULT_PRINT_BEGIN) {
                    result.set(resultCode);
                }
            }
        });

        // Robolectric only records started services, so the service is built and started here on
        // the captured intent.
        Robolectric.buildService(MirivoPrintService.class, started).create().startCommand(0, 1);
        // The loop polls up to 200 rounds, each advancing the looper 100 ms and sleeping 100 ms of
        // real time, until the service reports.
        for (int i = 0; i < 200 && result.get() == 0; i++) {
            idle(100);
            Thread.sleep(100);
        }
        Thread.sleep(300);

        assertEquals(MirivoPrintService.RESULT_PRINT_DONE, result.get());
        byte[] received = mPrinter.received();
        // Splits the received stream into one raster per printed page.
        List<int[]> pages = PrintServiceTest.rasters(received);
        assertEquals(2, pages.size());
        // 2" paper (the first size) = 384 dots, as wide as the page: the text stays where it stands
        assertTrue(black(received, pages.get(0), 0, 192));
        assertFalse(black(received, pages.get(0), 192, 384));
        assertFalse(black(received, pages.get(1), 0, 192));
        assertTrue(black(received, pages.get(1), 192, 384));
    }

    @Test
    public void returningToTheScreenReleasesTheDocumentOpenedBefore() throws Exception {
        File document = pdf(2);
        // The activity is kept as a controller so the test can drive its lifecycle through stop
        // and restart.
        ActivityController<MirivoPrintShareActivity> controller =
                Robolectric.buildActivity(MirivoPrintShareActivity.class, share("application/pdf", document)).setup();
        // The count after the first open is the baseline that each return to the screen must keep.
        long opened = openHandles(document);
        for (int i = 0; i < 3; i++) {
            // Three rounds through stop and restart; each resume must not leave the previous
            // opening of the file open.
            controller.pause().stop().restart().start().resume();
        }
        assertEquals(opened, openHandles(document));
        assertEquals(2, previews(controller.get()).getItemCount());
    }

    /** How many file handles of this process are open on the file. */
    private static long openHandles(File file) throws Exception {
        // The real path is resolved so it can be compared with the link targets under
        // /proc/self/fd, which exists on Linux only.
        Path path = file.toPath().toRealPath();
        try (Stream<Path> handles = Files.list(Paths.get("/proc/self/fd"))) {
            // Each /proc/self/fd entry is a link to an open file; an entry that cannot be read,
            // for example one closed since listing, is not counted.
            return handles.filter(handle -> {
                try {
                    return Files.readSymbolicLink(handle).equals(path);
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void anInterruptedPermissionRequestKeepsTheScreenAndADeniedConnectClosesIt() {
        MirivoPrintShareActivity activity = open(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Hello printer"));
        // Empty permission and result arrays stand for a request the user interrupted; the screen
        // must stay open.
        activity.onRequestPermissionsResult(1989, new String[0], new int[0]);
        assertFalse(activity.isFinishing());

        // Bluetooth off: turning it on needs the connect permission
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Connect denied while scan is granted, with the adapter off: no enable request is started
        // for a result, and the screen finishes.
        activity.onRequestPermissionsResult(1989,
                new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(activity.isFinishing());
    }

    // ---- range and options rules ----

    @Test
    public void emptyOrOutOfRangeCustomRangeKeepsItsErrorAndTheOptionsOpen() throws Exception {
        // Three pages, so "4" is past the end.
        MirivoPrintShareActivity activity = open(share("application/pdf", pdf(3)));
        EditText range = activity.findViewById(R.id.page_range_edittext);
        toggleOptions(activity);
        rangeOptions(activity).setSelection(1);
        idle(100);
        assertEquals(View.VISIBLE, range.getVisibility());

        // An empty range, a page past the end and a descending range each set an error on the
        // field, and the error keeps the options panel from closing.
        for (String bad : new String[]{"", "4", "2-1"}) {
            range.setText(bad);
            assertNotNull(bad, range.getError());
            toggleOptions(activity);
            assertTrue(bad, optionsOpen(activity));
        }
        // Back to all pages, the range's error no longer holds the options open.
        rangeOptions(activity).setSelection(0);
        idle(100);
        toggleOptions(activity);
        assertFalse(optionsOpen(activity));
        assertTrue(isPageSelected(activity, 0));

        // Clicking a page takes it out of the range.
        RecyclerView list = activity.findViewById(R.id.preview_content);
        // Clicking a preview at adapter position 0 switches to the custom range and writes the
        // remaining pages, "2-3", without an error.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(100);
        assertEquals(1, rangeOptions(activity).getSelectedItemPosition());
        assertEquals("2-3", range.getText().toString());
        assertNull(range.getError());
        assertFalse(isPageSelected(activity, 0));
    }

    @Test
    public void withoutPrintersTheOptionsStayClosedAndPrintIsDisabled() {
        // With LAN off and no bonded devices, the screen finds no printer.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putBoolean("enable_lan_preference", false).commit();
        MirivoPrintShareActivity activity = open(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Hello printer"));
        // The toggle does not open the options, Print is not clickable, and the
        // printers_not_founded snackbar is shown.
        toggleOptions(activity);
        assertFalse(optionsOpen(activity));
        assertFalse(activity.findViewById(R.id.print_button).isClickable());
        assertTrue(showsSnack(activity, mContext.getString(R.string.printers_not_founded)));
    }
}
