/*
 * Lets the user print content that another app shared to this activity (plain text, images, or
 * PDF/XPS documents) on a discovered printer, with a live preview and print options. The flow runs
 * onCreate (bind views), then onStart (Bluetooth permission and adapter checks), then
 * populateDevices plus the default printer and paper size, then onResume, which builds a
 * PrintAdapter from the intent's MIME type. The options panel feeds page range, copies and paper
 * size into both the preview adapter and the Intent that onPrint sends to MirivoPrintService. The
 * service reports progress back through mResultReceiver, which drives the progress overlay and the
 * print button animation.
 */
package com.mirivo.services.printing;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.artifex.mupdfdemo.MuPDFCore;
import com.mirivo.services.printing.support.IntentUtils;
import com.mirivo.services.printing.support.devices.AutoDiscoverManager;
import com.mirivo.services.printing.support.devices.DeviceType;
import com.mirivo.services.printing.support.devices.DiscoveredDevice;
import com.mirivo.services.printing.support.devices.DiscoveredDevicesAdapter;
import com.mirivo.services.printing.support.widget.DeviceSpinner;
import com.mirivo.services.printing.ui.PrintAdapter;
import com.mirivo.services.printing.ui.SnackManager;
import com.mirivo.services.printing.utils.PrintDocumentUtils;
import com.mirivo.services.printing.widget.EmbeddedContentContainer;
import com.mirivo.services.printing.widget.PrintContentView;
import com.mirivo.services.printing.widget.PrintFloatingActionButton;
import com.mirivo.services.printing.widget.PrintOptionsLayout;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the preview area for PrintAdapter, the controller and listener for the options panel,
 * the item listener for both spinners, and the listener for AutoDiscoverManager discovery events.
 */
@SuppressLint("InlinedApi")
public class MirivoPrintShareActivity extends AppCompatActivity implements PrintAdapter.PreviewArea,
        PrintContentView.OptionsStateChangeListener, AdapterView.OnItemSelectedListener,
        EmbeddedContentContainer.OnSizeChangeListener, PrintContentView.OptionsStateController,
        AutoDiscoverManager.Listener {

    private static final String LOG_TAG = "MirivoPrintShareActivity";

    /**
     * Sentinel range meaning "every page". It is passed to PrintAdapter.onSelectionChanged,
     * compared in onSelectionChanged, and sent as the range extra when no valid custom range is in
     * effect.
     */
    public static final String ALL_PAGES = "PAGES_ALL";

    private GridLayoutManager mLayoutManager;
    private PrintAdapter mPrintAdapter;
    private RecyclerView mRecyclerView;
    private EmbeddedContentContainer mEmbeddedContentContainer;
    private PrintFloatingActionButton mPrintButton;
    private LinearLayout mProgress;
    private PrintContentView mContentView;
    private DeviceSpinner mDestination;
    private Spinner mPrintDocumentSize;
    private PrintOptionsLayout mPrintOptionsLayout;
    private TextView mRangeText;
    private Spinner mRangeOptions;
    private EditText mRange;
    private TextView mSummaryPaperSize;
    private TextView mSummaryCopies;
    private EditText mCopies;
    private MirivoPrintServiceApplication mApp;
    private AutoDiscoverManager mManager;
    /**
     * True between RESULT_PRINT_BEGIN and RESULT_PRINT_DONE or FAIL. While it is set,
     * canOpenOptions refuses to open the options panel.
     */
    private boolean mShowingProgress;
    private SnackManager mSnacks;
    /**
     * Open document core for image, PDF or XPS input. It is replaced on each resume and released
     * in onDestroy.
     */
    private MuPDFCore mPDF;
    /**
     * Page count used for the range templates and range validation. Text input fixes it at 1, and
     * document input takes it from countPages.
     */
    private int mPages;


    /**
     * Handler() binds to the looper of the thread building this field, which is the activity's
     * main thread, so every result callback can touch views directly.
     */
    private final ResultReceiver mResultReceiver = new ResultReceiver(new Handler()) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Only three codes change state; any other code still reaches mSnacks.show() below,
            // which shows whatever snackbars are queued.
            switch (resultCode) {
                case MirivoPrintService.RESULT_PRINT_BEGIN:
                    showProgress(true);
                    break;
                case MirivoPrintService.RESULT_PRINT_DONE:
                    showProgress(false);
                    setResult(RESULT_OK);
                    mPrintButton.executeAnimation(PrintFloatingActionButton.Action.SUCCESSFUL);
                    break;
                case MirivoPrintService.RESULT_PRINT_FAIL:
                    // A failure sets result code 3, which differs from both RESULT_OK and
                    // RESULT_CANCELED.
                    setResult(3);
                    showProgress(false);
                    mPrintButton.executeAnimation(PrintFloatingActionButton.Action.UNSUCCESSFUL);
                    mSnacks.add(Snackbar.make(
                            mEmbeddedContentContainer,
                            resultData.getString("com.mirivo.print.intent.extra.ERROR_MSG", "Error"),
                            Snackbar.LENGTH_LONG));
            }

            mSnacks.show();
        }
    };

    /**
     * Registered in onStart and unregistered in onStop. A detached USB device triggers the same
     * list rebuild as the refresh menu item.
     */
    private final BroadcastReceiver mUSBDetachedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            populateDevices();
            setDefaultPrinter();
            setDefaultPaperSize();
        }
    };

    /**
     * Receives the outcome of the ACTION_REQUEST_ENABLE prompt launched by bluetoothAdapterON. As
     * a field initializer, the registration happens before the activity starts, which
     * registerForActivityResult requires.
     */
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    mDestination.setAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_fade_in));
                    mDestination.setVisibility(View.VISIBLE);
                    // The list is rebuilt only when it is empty, so a device already listed stays
                    // selected after Bluetooth is turned on.
                    if (mDestination.getDeviceAdapter().getCount() == 0) {
                        populateDevices();
                        setDefaultPrinter();
                        setDefaultPaperSize();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.bluetooth_not_enabled), Toast.LENGTH_LONG).show();
                }

            });

    /**
     * Runs before setContentView. It finishes the activity when the device has neither Bluetooth
     * nor a USB host, or when it was launched by a USB attach broadcast.
     */
    private void preInitChecks() {

        if (!AutoDiscoverManager.isBluetoothSupported() && !AutoDiscoverManager.isUsbHostSupported(this)) {
            setResult(RESULT_CANCELED);
            finish();
        }
        if (AutoDiscoverManager.isUsbHostSupported(this)) {
            // A launch intent without an action skips the USB attach check.
            if (getIntent().getAction() == null) {
                return;
            }
            if (getIntent().getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate for it to apply to this window.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate");
        mApp = (MirivoPrintServiceApplication) getApplication();
        mManager = new AutoDiscoverManager(this);
        // The LAN printer settings are copied into the discovery manager before the destination
        // spinner is given that manager.
        mManager.setEnableLAN(mApp.isLanPrinterEnabled());
        mManager.setLanPrinterIP(mApp.getLanPrinterIP());
        mManager.setLanPrinterPort(mApp.getLanPrinterPort());
        mSnacks = new SnackManager();

        preInitChecks();

        setContentView(R.layout.activity_print);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The menu is inflated on the toolbar before setSupportActionBar. onCreateOptionsMenu
        // inflates the same menu again for the action bar.
        toolbar.inflateMenu(R.menu.activity_share);
        setSupportActionBar(toolbar);
        bindAndInitUIElements();
    }

    /**
     * Binds and initialises the UI elements.
     */
    @SuppressWarnings({"ConstantConditions", "Convert2Lambda"})
    private void bindAndInitUIElements() {
        // Populate grid view
        final int columnCount = getResources().getInteger(R.integer.preview_page_per_row_count);
        mLayoutManager = new GridLayoutManager(this, columnCount);
        // The preview grid uses a fixed column count from resources, which setColumnCount later
        // changes through the PreviewArea interface.
        mLayoutManager.setAutoMeasureEnabled(false);
        mLayoutManager.setOrientation(GridLayoutManager.VERTICAL);

        mRecyclerView = findViewById(R.id.preview_content);
        // A cache size of zero keeps off-screen page views from being held. The adapter renders
        // pages into them, and fixed size lets the list skip relayout when items change.
        mRecyclerView.setItemViewCacheSize(0);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Setup buttons and floating panel
        mPrintButton = findViewById(R.id.print_button);
        mPrintButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long press drops the button 1000 px from above back to its resting place, with a
                // bounce.
                ObjectAnimator animator = ObjectAnimator.ofFloat(v, "translationY", -1000, 0.0f);
                animator.setDuration(1000);
                animator.setInterpolator(new BounceInterpolator());
                animator.setRepeatCount(0);
                animator.start();
                return true;
            }
        });
        // The print button stays disabled until populateDevices finds at least one device.
        mPrintButton.disable();

        mProgress = findViewById(R.id.progress);

        mEmbeddedContentContainer = findViewById(R.id.embedded_content_container);

        // Populate spinner view and summary TextViews
        mPrintOptionsLayout = findViewById(R.id.options_container);

        mRangeOptions = findViewById(R.id.range_options_spinner);
        mRange = findViewById(R.id.page_range_edittext);
        // An empty, non-null error marks the range as invalid from the start. getSelectedPages and
        // hasErrors treat it as invalid until RangeTextWatcher accepts some text.
        mRange.setError("");
        mRange.addTextChangedListener(new RangeTextWatcher());
        mRangeText = findViewById(R.id.page_range_title);

        mDestination = findViewById(R.id.destination_spinner);
        mDestination.init(mManager, this);
        // The adapter is limited to printer devices, and DeviceType.PRINTERS is used again on each
        // refresh.
        mDestination.setAdapter(DiscoveredDevicesAdapter.createAllowing(
                getSupportActionBar().getThemedContext(),
                R.layout.two_line_spinner_item,
                DeviceType.PRINTERS));

        mPrintDocumentSize = findViewById(R.id.paper_size_spinner);
        mPrintDocumentSize.setOnItemSelectedListener(this);
        mCopies = findViewById(R.id.copies_edittext);
        mCopies.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Mirrors the copies field into the collapsed summary. An empty field shows an
                // empty summary rather than the hint.
                mSummaryCopies.setText(s.toString());
            }
        });

        mSummaryCopies = findViewById(R.id.copies_count_summary);
        // Until the user types, the copies summary shows the field's hint.
        mSummaryCopies.setText(mCopies.getHint());
        mSummaryPaperSize = findViewById(R.id.paper_size_summary);
        // This assumes the paper size spinner holds String items, given by the cast.
        mSummaryPaperSize.setText((String) mPrintDocumentSize.getSelectedItem());

        // Populate options container
        mContentView = findViewById(R.id.options_content);
        // The content view asks this activity whether the options panel may open or close, and
        // reports open and close events back to it.
        mContentView.setOpenOptionsController(this);
        mContentView.setOptionsStateChangeListener(this);
    }

    /**
     * Hides the page range and destination views.
     */
    private void hideUnnecessaryUIElements() {
        // The range views start hidden because the range spinner begins on "all pages". The
        // destination spinner appears only once populateDevices or discovery finds a device.
        mRange.setVisibility(View.GONE);
        mRangeText.setVisibility(View.GONE);
        mDestination.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregisterReceiver in onStop, so the receiver is live only while the
        // activity is started.
        registerReceiver(mUSBDetachedReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        hideUnnecessaryUIElements();

        // Without Bluetooth support the device lists are built at once. Otherwise the permission
        // and enable steps must finish before initAll runs.
        if (!AutoDiscoverManager.isBluetoothSupported()) {
            initAll();
        } else
            requestBTPermissions();
    }

    /**
     * Requests the Bluetooth permissions. If they are granted and Bluetooth is not enabled, starts the intent to enable the Bluetooth adapter.
     */
    private void requestBTPermissions() {
        String[] permissions;
        // From S on, only the two Bluetooth runtime permissions are asked for. Below S, the two
        // location permissions are added, and onRequestPermissionsResult then decides on
        // ACCESS_FINE_LOCATION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = new String[]{
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN
            };
        } else {
            permissions = new String[]{
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
        }

        boolean permissionsGranted = true;
        // Stops at the first permission that is not granted; one missing permission is enough to
        // send the whole set to requestPermissions.
        for (String p : permissions) {
            if (ActivityCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                permissionsGranted = false;
                break;
            }
        }
        if (permissionsGranted) {
            // With all permissions held, a disabled adapter leads to the enable prompt, and its
            // result callback builds the lists instead of initAll.
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                bluetoothAdapterON();
            } else
                initAll();
        } else
            requestPermissions(permissions, MirivoPrintSettingsActivity.REQUEST_BLUETOOTH_PERMISSIONS);

    }

    private void bluetoothAdapterON() {
        // The system dialog's result arrives in activityResultLauncher.
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activityResultLauncher.launch(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Map<String, Integer> perms = new HashMap<>();

        int i = 0;
        // Maps each requested permission to its grant result by position in the two parallel
        // arrays.
        for (String permission : permissions) {
            perms.put(permission, grantResults[i]);
            i++;
        }
        // An interrupted request delivers empty arrays
        if (permissions.length == 0) {
            return;
        }
        // Dispatches on the first requested permission name, not on the request code. From S on,
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT decide the outcome; below S only
        // ACCESS_FINE_LOCATION does. Denial shows a toast and finishes. Grant turns the adapter on
        // or initialises the lists.
        switch (permissions[0]){
            case Manifest.permission.BLUETOOTH_CONNECT:
            case Manifest.permission.BLUETOOTH_SCAN:
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (perms.get(Manifest.permission.BLUETOOTH_SCAN)
                            != PackageManager.PERMISSION_GRANTED
                            || perms.get(Manifest.permission.BLUETOOTH_CONNECT)
                            != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, getString(R.string.bt_no_permission), Toast.LENGTH_LONG).show();
                        finish();
                    }else{
                        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            bluetoothAdapterON();
                        } else {
                            initAll();
                        }
                    }
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, getString(R.string.bt_no_permission), Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            bluetoothAdapterON();
                        } else {
                            initAll();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Refreshes the device list, then selects the saved default printer and paper size. The
     * defaults must come after the refresh because they search the refreshed adapters.
     */
    private void initAll(){
        populateDevices();
        setDefaultPrinter();
        setDefaultPaperSize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getIntent returns the latest intent, because onNewIntent stores each new one before
        // onResume runs again.
        String mimeType = getIntent().getType();
        Intent intent = getIntent();
        // Content with no MIME type cannot be previewed, so the activity closes.
        if (mimeType == null) {
            finish();
            return;
        }
        // Plain text concatenates an excerpt of every shared file, then every shared text extra,
        // each followed by the platform line separator. It is previewed as a single page with the
        // range spinner locked.
        if ("text/plain".equals(mimeType)) {
            StringBuilder text = new StringBuilder();
            String lineSeparator = System.getProperty("line.separator");
            for (String fileUri : IntentUtils.extractFilesFromIntent(this, intent)) {
                text.append(readFile(fileUri)).append(lineSeparator);
            }
            for (String sharedText : IntentUtils.extractTextsFromIntent(this, intent)) {
                text.append(sharedText).append(lineSeparator);
            }
            String raw = text.toString();
            mPages = 1;
            mRangeOptions.setClickable(false);
            mRangeOptions.setFocusable(false);
            mRangeOptions.setEnabled(false);
            mPrintAdapter = new PrintAdapter(this, raw, this);
        } else if (mimeType.startsWith("image/") ||        // image/*
                mimeType.contains("x-android-picture-stream")) { // image files
            // Only a single file is taken for images, and it is opened through the same document
            // core as PDFs.
            String fileUri = IntentUtils.extractFileFromIntent(this, intent);
            initDocumentAdapter(fileUri);
        } else if (mimeType.contains("pdf") || mimeType.contains("vnd.ms-xpsdocument") || mimeType.contains("oxps")) {
            String fileUri = IntentUtils.extractFileFromIntent(this, intent);
            initDocumentAdapter(fileUri);
        } else {
            String fileUri = IntentUtils.extractFileFromIntent(this, intent);
            // Any other type is read as text. readFile already ends the excerpt with "...", and
            // another "..." is appended here.
            String raw = readFile(fileUri);
            // Only a short excerpt of the file is shown in the preview.
            mPages = 1;
            mRangeOptions.setClickable(false);
            mRangeOptions.setFocusable(false);
            mRangeOptions.setEnabled(false);
            mPrintAdapter = new PrintAdapter(this, raw + "...", this);
        }

        // Setting the adapter here, on every resume, swaps in the preview built from the current
        // intent.
        mRecyclerView.setAdapter(mPrintAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mEmbeddedContentContainer.setOnSizeChangeListener(this);

        //noinspection ConstantConditions
        String text1 = getString(R.string.range_all_template, mPages);
        String text2 = getString(R.string.range_custom_template, mPages);
        ArrayAdapter<CharSequence> rangeOptionsAdapter = new ArrayAdapter<CharSequence>(
                getSupportActionBar().getThemedContext(),
                android.R.layout.simple_spinner_item,
                new CharSequence[]{
                        text1,
                        text2
                });

        rangeOptionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mRangeOptions.setAdapter(rangeOptionsAdapter);
        // Registered after the adapter is set, so selecting a range position reaches the
        // onItemSelected branch for mRangeOptions.
        mRangeOptions.setOnItemSelectedListener(this);
    }

    /**
     * Treats the string as a file path for FileReader and reads at most 512 chars. An empty file,
     * or any exception, gives "". Otherwise control characters are stripped and "..." is appended.
     */
    private String readFile(String fileUri) {
        try {
            char[] buffer = new char[512];
            BufferedReader reader;
            reader = new BufferedReader(new FileReader(fileUri));
            try {
                int readedChars = reader.read(buffer);
                if (readedChars == -1) {
                    return "";
                }
                // The whole 512-char buffer becomes the string. Control characters are then
                // removed, which also drops the null chars left in unused buffer slots.
                return new String(buffer).replaceAll("\\p{Cntrl}", "") + "...";
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private void initDocumentAdapter(String fileUri) {
        try {
            // A null or empty path means the intent gave no usable file. The activity then shows
            // "unsupported format", cancels and returns before any adapter is built.
            if (fileUri != null && fileUri.length() > 0) {
                // Each resume opens the document again: the previous core is released first.
                if (mPDF != null) {
                    mPDF.onDestroy();
                    mPDF = null;
                }
                mPDF = new MuPDFCore(fileUri);
                // Alerts from the document core are turned off right after it opens.
                mPDF.stopAlerts();
            } else {
                Toast.makeText(this, getString(R.string.unsupported_format), Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
                return;
            }

            // mPDF is always non-null here, so the fallback of 1 is never taken and the count
            // comes from the document.
            mPages = mPDF != null ? mPDF.countPages() : 1;
            // A document without pages is not supported
            if (mPages == 0) {
                // For a zero-page document the activity finishes, yet execution still reaches the
                // adapter construction below.
                Toast.makeText(this, getString(R.string.unsupported_format), Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
            } else if (mPages == 1) {
                // if only one page available don't allow to specify a custom range
                mRangeOptions.setClickable(false);
                mRangeOptions.setFocusable(false);
                mRangeOptions.setEnabled(false);
            }

            mPrintAdapter = new PrintAdapter(this, mPDF, this);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.unsupported_format), Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so the next onResume previews the newly shared content.
        setIntent(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mUSBDetachedReceiver);
        if (mManager != null) {
            // Discovery is stopped along with the USB receiver, since both belong to the started
            // state.
            mManager.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPDF != null) {
            // Releases the native document core opened by initDocumentAdapter.
            mPDF.onDestroy();
        }

        // Clears the application's cached files when the screen is destroyed.
        MirivoPrintServiceApplication.trimCache(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.settings_add_printer:
                Intent intent = new Intent(this, BluetoothSettingsActivity.class);
                startActivity(intent);
                return true;
            case R.id.settings_refresh:
                // Refresh reruns the same three steps as initAll, so a changed device list is
                // followed again by the default printer and paper size.
                populateDevices();
                setDefaultPrinter();
                setDefaultPaperSize();
                return true;
            case R.id.settings_share_settings:
                openSettings();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The options grid reads its column count from resources again after rotation, and the
        // preview adapter is told to relayout its pages.
        int columnCount = getResources().getInteger(R.integer.print_option_column_count);
        mPrintOptionsLayout.setColumnCount(columnCount);
        mPrintAdapter.handleOrientationChange();
    }

    /**
     * getWidth and getHeight give PrintAdapter the size of the preview container, so pages are
     * scaled to the visible area.
     */
    @Override
    public int getWidth() {
        return mEmbeddedContentContainer.getWidth();
    }

    @Override
    public int getHeight() {
        return mEmbeddedContentContainer.getHeight();
    }

    @Override
    public void setColumnCount(int columnCount) {
        mLayoutManager.setSpanCount(columnCount);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        mRecyclerView.setPadding(left, top, right, bottom);
    }

    @Override
    public PrintDocumentUtils.DocumentPageSize getPageSize() {
        // Maps the selected media size value to a document page size, for example 3000 gives
        // SIZE_3_INCHES. Any value other than 2000, 3000, 4000 or 8000 falls back to the 4 inch
        // size.
        switch (getPrintJobSize()) {
            case 2000:
                return PrintDocumentUtils.SIZE_2_INCHES;
            case 3000:
                return PrintDocumentUtils.SIZE_3_INCHES;
            case 4000:
                return PrintDocumentUtils.SIZE_4_INCHES;
            case 8000:
                return PrintDocumentUtils.SIZE_8_INCHES;

        }
        return PrintDocumentUtils.SIZE_4_INCHES;
    }

    @Override
    public void onSelectionChanged(String selection) {
        // Reflects a selection made in the preview back into the options. ALL_PAGES selects
        // position 0, and anything else selects the custom position and copies the text into the
        // range field, where RangeTextWatcher validates it.
        if (selection.contentEquals(ALL_PAGES)) {
            mRangeOptions.setSelection(0);
        } else {
            mRangeOptions.setSelection(1);
            mRange.setText(selection);
        }
    }

    @Override
    public void onSizeChanged(int w, int h) {
        // A resized container makes the adapter recompute page previews for the new area.
        mPrintAdapter.onPreviewAreaSizeChanged();
    }

    private void populateDevices() {
        Log.d(LOG_TAG, "populateDevices");
        // With no devices, the app title is shown in the toolbar. Once a device is listed, the
        // title is hidden and the destination spinner takes its place.
        getSupportActionBar().setTitle(R.string.app_name);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mDestination.setVisibility(View.GONE);
        // The spinner is hidden and the print button disabled before the refresh. Both come back
        // only if the refreshed adapter has entries.
        mDestination.refresh(DeviceType.PRINTERS);
        mPrintButton.disable();

        if (mDestination.getDeviceAdapter().getCount() > 0) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            mDestination.setAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_fade_in));
            mDestination.setVisibility(View.VISIBLE);
            mPrintButton.executeAnimation(PrintFloatingActionButton.Action.RESET);
        } else if (AutoDiscoverManager.isBluetoothSupported()) {
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                mSnacks.add(Snackbar.make(
                        mEmbeddedContentContainer,
                        R.string.paired_not_found, Snackbar.LENGTH_LONG).setAction(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }));
            }
            else {
                if (!AutoDiscoverManager.isBluetoothSupported()) return;

                mSnacks.add(Snackbar.make(
                        mEmbeddedContentContainer,
                        R.string.bluetooth_not_enabled, Snackbar.LENGTH_INDEFINITE
                        ).setAction(R.string.bluetooth_enable, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        bluetoothAdapterON();
                    }
                }));

            }
        }

        // Shows whatever was queued, and does nothing visible when a device was found.
        mSnacks.show();
    }

    private void setDefaultPrinter() {
        if (mApp.isDefaultPrinterEnabled()) {
            String defaultId = mApp.getDefaultPrinterId();
            // Compares each device description with the saved default id. The loop does not stop,
            // so with duplicate descriptions the last match stays selected.
            for (int i = 0; i < mDestination.getAdapter().getCount(); i++) {
                if (mDestination.getDeviceAdapter().getItem(i).getDescription().equals(defaultId)) {
                    mDestination.setSelection(i);
                }
            }
        }
    }

    private void setDefaultPaperSize() {
        if (mApp.isDefaultPaperSizeEnabled()) {
            int size = mApp.getDefaultPaperSize();
            // Paper size spinner positions line up with media_size_values. The matching index is
            // selected, and a saved value that is not in the array leaves the selection unchanged.
            int []values = getResources().getIntArray(R.array.media_size_values);
            for (int i = 0; i < values.length; i++) {
                if (size == values[i]) {
                    mPrintDocumentSize.setSelection(i);
                }
            }
        }
    }

    private int getPrintJobSize() {
        // Uses the spinner position as an index into media_size_values, so the spinner entries and
        // the array must have the same length and order.
        int position = mPrintDocumentSize.getSelectedItemPosition();
        int []values = getResources().getIntArray(R.array.media_size_values);
        return values[position];
    }

    private int getNumberOfCopies() {
        String text = mCopies.getText().toString();
        // An empty or non-numeric field gives 1 copy, for example "" → 1 and "3" → 3. Negative or
        // zero numbers pass through unchanged.
        int num = 1;
        try {
            num = Integer.parseInt(text);
        } catch (NumberFormatException ex) {
        }
        return num;
    }

    public void showProgress(final boolean show) {
        // The flag and the enabled state change at once. The reveal animation is posted with
        // runOnUiThread.
        mShowingProgress = show;
        mPrintButton.setEnabled(!show);
        mDestination.setEnabled(!show);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The circle is centered 40 dp left of the preview's right edge, at the preview's
                // top.
                int x = (int) (mRecyclerView.getRight() - TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        40,
                        getResources().getDisplayMetrics()));
                int y = mRecyclerView.getTop();

                if (show) {
                    // The circle grows from 0 to the larger side of the progress view. For a
                    // 300×500 px overlay the radius ends at 500.
                    int finalRadius = Math.max(
                            mProgress.getWidth(),
                            mProgress.getHeight());
                    Animator animator = ViewAnimationUtils.createCircularReveal(
                            mProgress, x, y, 0, finalRadius);
                    animator.setDuration(getResources().getInteger(
                            android.R.integer.config_longAnimTime));
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // The preview is hidden only once the overlay fully covers it.
                            mRecyclerView.setVisibility(View.GONE);
                        }
                    });
                    mProgress.setVisibility(View.VISIBLE);
                    animator.start();
                } else {
                    // Hiding shrinks from the overlay's width to 0. The preview is shown at the
                    // start so it is visible as the circle closes, and the overlay becomes
                    // INVISIBLE at the end.
                    int initialRadius = mProgress.getWidth();
                    Animator animator = ViewAnimationUtils.createCircularReveal(
                            mProgress, x, y, initialRadius, 0);
                    animator.setDuration(getResources().getInteger(
                            android.R.integer.config_longAnimTime));
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            mRecyclerView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mProgress.setVisibility(View.INVISIBLE);
                        }
                    });
                    animator.start();
                }

            }
        });
    }

    private boolean hasErrors() {
        // The copies error always counts. The range error counts only while the range field is
        // visible, so a stale range error under "all pages" does not block closing the options.
        return mCopies.getError() != null || (mRange.getVisibility() == View.VISIBLE && mRange.getError() != null);
    }

    @Override
    public boolean canOpenOptions() {
        // Options can open only once a destination exists and no print job is running.
        return mDestination.getDeviceAdapter().getCount() > 0 && !mShowingProgress;
    }

    @Override
    public boolean canCloseOptions() {
        return !hasErrors();
    }

    @Override
    public void onOptionsClosed() {
        // Closing the options pushes the current range into the preview. The custom text is passed
        // as typed, even if RangeTextWatcher has marked it invalid.
        if(mRangeOptions.getSelectedItemPosition() != 0) {
            mPrintAdapter.onSelectionChanged(mRange.getText().toString());
        }
        else {
            mPrintAdapter.onSelectionChanged(ALL_PAGES);
        }
    }

    @Override
    public void onOptionsOpened() {
        /* Do nothing */
    }

    /**
     * Validates the range against mPages after every edit. An invalid range gets an empty,
     * non-null error, which hasErrors and getSelectedPages treat as invalid, and a valid one
     * clears it.
     */
    private final class RangeTextWatcher implements TextWatcher {

        public void afterTextChanged(Editable s) {
            String range = s.toString();
            if (!PrintDocumentUtils.isSelectedRangeValid(range, mPages)) {
                mRange.setError("");
            } else {
                mRange.setError(null);
                // A valid range makes the print button clickable. An invalid one does not change
                // its clickability.
                mPrintButton.setClickable(true);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        public void onTextChanged(CharSequence s, int start, int before, int count) { }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Both spinners share this listener, so the branch is chosen by which spinner raised the
        // event.
        if(parent.equals(mPrintDocumentSize)) {
            mSummaryPaperSize.setText((String) mPrintDocumentSize.getSelectedItem());
            // A new paper size changes page geometry through getPageSize, so the preview is
            // recomputed.
            mPrintAdapter.onPreviewAreaSizeChanged();
        }
        else if(parent.equals(mRangeOptions)) {
            mRange.setAnimation(
                    position == 0 ?
                            AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_out) :
                            AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in)
            );
            mRangeText.setAnimation(
                    position == 0 ?
                            AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_out) :
                            AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in)
            );
            // Position 0 ("all pages") hides the range field and title, and any other position
            // shows them with a fade in.
            mRange.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            mRangeText.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            if(mRangeOptions.getSelectedItemPosition() == 0) {
                mPrintAdapter.onSelectionChanged(MirivoPrintShareActivity.ALL_PAGES);
            }
            else {
                mPrintAdapter.onSelectionChanged(mRange.getText().toString());
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        /* Do nothing */
    }

    /**
     * Click handler for the print button.
     *
     * @param v The view.
     */
    public void onPrint(View v) {
        // Forwards the paper size value, copies, page range, selected device and the original
        // type, stream and text to MirivoPrintService. mResultReceiver receives its progress
        // codes. Requires a destination to be selected.
        Intent originalIntent = getIntent();
        Intent intent = new Intent(this, MirivoPrintService.class);
        intent.putExtra("com.mirivo.print.intent.extra.PAPER_SIZE", getPrintJobSize());
        intent.putExtra("com.mirivo.print.intent.extra.COPIES", getNumberOfCopies());
        intent.putExtra("com.mirivo.print.intent.extra.RANGE_STRING", getSelectedPages());
        // Needs a selected device: the spinner item is cast to DiscoveredDevice, and its name is
        // read for the log.
        intent.putExtra("com.mirivo.print.intent.extra.DEVICE", (DiscoveredDevice) mDestination.getSelectedItem());
        intent.setType(originalIntent.getType());
        // Forwards the stream and text extras of the launching intent unchanged, so the service
        // reads the same content as the preview.
        intent.putExtra(Intent.EXTRA_STREAM, (Uri) originalIntent.getParcelableExtra(Intent.EXTRA_STREAM));
        intent.putExtra(Intent.EXTRA_TEXT, originalIntent.getStringExtra(Intent.EXTRA_TEXT));
        intent.putExtra("com.mirivo.extra.RESULT_RECEIVER", mResultReceiver);

        Log.d(LOG_TAG, "Service started to: " + ((DiscoveredDevice) mDestination.getSelectedItem()).getName());
        startService(intent);
        // The options panel closes right after the job is sent, and progress then arrives through
        // mResultReceiver.
        mContentView.closeOptions();
    }

    /**
     * Click handler for button "More".
     *
     * @param v The view.
     */
    public void onMoreOptions(View v) {
        startActivity(new Intent(this, AndroidPrintOptionsActivty.class));
    }

    /**
     * Open application settings.
     */
    public void openSettings() {
        startActivity(new Intent(this, MirivoPrintSettingsActivity.class));
    }

    private String getSelectedPages() {
        String range;
        // Falls back to every page when "all pages" is chosen or the typed range still has an
        // error. For example, with 5 pages and position 1, the initial empty error sends ALL_PAGES
        // until a valid range is typed.
        if((mRangeOptions.getSelectedItemPosition() == 0) || (mRange.getError() != null)) {
            range = ALL_PAGES;
        }
        else {
            range = mRange.getText().toString();
        }
        return range;
    }

    @Override
    public void onDiscoveryStarted() {
        mSnacks.add(Snackbar.make(
                mEmbeddedContentContainer,
                "Searching for printers...", Snackbar.LENGTH_LONG));
        mSnacks.show();
    }

    @Override
    public void onDiscoveryFinished() {
        // When discovery ends with no devices, a snackbar stays up and offers Cancel, which closes
        // the activity with RESULT_CANCELED.
        if (mDestination.getDeviceAdapter().getCount() == 0 ) {
            mSnacks.add(Snackbar.make(
                    mEmbeddedContentContainer,
                    R.string.printers_not_founded, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    }));
            mSnacks.show();
        }
    }

    @Override
    public boolean onDeviceDiscovered(DiscoveredDevice device) {
        // Checks the adapter count rather than the device passed in. Once any device is listed,
        // the spinner replaces the title, and the button is reset only if it is not clickable yet.
        if (mDestination.getDeviceAdapter().getCount() > 0) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            mDestination.setAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_fade_in));
            mDestination.setVisibility(View.VISIBLE);
            // Check if print button is in the original state already.
            if (!mPrintButton.isClickable()) {
                mPrintButton.executeAnimation(PrintFloatingActionButton.Action.RESET);
            }
        }
        // Always returns true for every discovered device.
        return true;
    }
}
