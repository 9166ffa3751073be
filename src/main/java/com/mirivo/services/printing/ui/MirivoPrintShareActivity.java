/*
 * Runs the share screen that prints text, images or PDFs sent from other apps on a USB or
 * Bluetooth receipt printer. onCreate builds the views; onStart checks Bluetooth and registers
 * receivers; onResume builds the destination list, reads the share intent, opens the file in
 * MuPDFCore and rebuilds the preview adapter and range spinner. onPrint hands the job to
 * MirivoPrintService, whose PRINTING and DONE broadcasts drive the progress animation, the
 * activity result and an analytics event. The options panel asks this activity whether it may open
 * or close, and PrintAdapter uses it as its preview area.
 */
package com.mirivo.services.printing.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFCore;
import com.mirivo.services.printing.R;
import com.mirivo.services.printing.utils.IntentUtils;
import com.mirivo.services.printing.utils.PrintDevices;
import com.mirivo.services.printing.utils.PrintDocumentUtils;
import com.mirivo.services.printing.utils.UIAnimationUtils;
import com.mirivo.services.printing.widget.EmbeddedContentContainer;
import com.mirivo.services.printing.widget.PrintContentView;
import com.mirivo.services.printing.widget.PrintOptionsLayout;
import com.mirivo.support.android.usb.USBConnectionHandler;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;

import java.util.ArrayList;
import java.util.List;

public class MirivoPrintShareActivity extends ActionBarActivity implements PrintAdapter.PreviewArea,
																			EmbeddedContentContainer.OnSizeChangeListener,
																			PrintContentView.OptionsStateChangeListener,
																			PrintContentView.OptionsStateController,
																			AdapterView.OnItemSelectedListener{
	/**
	 * Marker for "print every page", passed to PrintAdapter and sent to the print service instead
	 * of a page range string.
	 */
	public static final String ALL_PAGES = "PAGES_ALL";
	/**
	 * Request code that ties the system Bluetooth-enable dialog started in onStart to the check in
	 * onActivityResult.
	 */
	private static final int REQUEST_ENABLE_BT = 666;
	
	private GridLayoutManager mLayoutManager;
	private EmbeddedContentContainer mEmbeddedContentContainer;
	private RecyclerView mRecyclerView;
	private PrintOptionsLayout mPrintOptionsLayout;
	private PrintAdapter mPrintAdapter;
	private ImageButton mPrintButton;
	private LinearLayout mProgress;
	
	private Spinner mRangeOptions;
	private EditText mRange;
	private TextView mRangeText;
	
	private Spinner mDestination;
	private Spinner mPrintDocumentSize;
	private EditText mCopies;
	
	private MuPDFCore mPDF;
	
	private TextView mSummaryCopies;
	private TextView mSummaryPaperSize;
	
	/**
	 * Path returned by IntentUtils for the shared content, opened by MuPDFCore in onResume unless
	 * the share is plain text.
	 */
	private String mFilename = "";
	/**
	 * Set by handleSendText; when true no MuPDFCore is opened and the range spinner is locked to
	 * all pages.
	 */
	private boolean isPlainText;
	/**
	 * Page count of the opened document, used in the range spinner labels and to check typed
	 * ranges.
	 */
	private int mPages;
	
	/**
	 * Whether Bluetooth was already on at the latest onStart. onDestroy turns Bluetooth off only
	 * when this is false. It starts true, so an activity that finishes in onCreate, before any
	 * onStart, leaves Bluetooth as it was.
	 */
	private boolean mWasEnabledBluetooth = true;
	
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);   
        
        // From API 13 a launch by a USB-attach intent closes the activity. finish() only schedules
        // closing, so the rest of onCreate still runs.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        	if(getIntent().getAction() != null && getIntent().getAction().equals("android.hardware.usb.action.USB_DEVICE_ATTACHED"))
        		finish();
        
        setContentView(R.layout.print_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("  " + getString(R.string.title_activity_mirivo_share));
        toolbar.inflateMenu(R.menu.activity_share);
        toolbar.setLogo(R.mipmap.ic_launcher);
        setSupportActionBar(toolbar);
        
        bindAndInitUIElements();
    }
    
    
    private void hideUnnecessaryUIElements(){
    	mRange.setVisibility(View.GONE);
    	mRangeText.setVisibility(View.GONE);
    	mDestination.setVisibility(View.INVISIBLE);
    }
    
    private void bindAndInitUIElements(){
    	int columnCount = getResources().getInteger(R.integer.preview_page_per_row_count);
    	
    	mLayoutManager = new GridLayoutManager(this, columnCount);
    	mLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
    	
    	mRecyclerView = (RecyclerView) findViewById(R.id.preview_content);
        // A view cache of zero means pages scrolled off screen are rebound rather than kept, which
        // matters when preview rendering is heavy.
        mRecyclerView.setItemViewCacheSize(0);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        
        mPrintButton = (ImageButton) findViewById(R.id.print_button);
        mProgress = (LinearLayout) findViewById(R.id.progress);
        mEmbeddedContentContainer = (EmbeddedContentContainer) findViewById(R.id.embedded_content_container);
        mPrintOptionsLayout = (PrintOptionsLayout) findViewById(R.id.options_container);
        
        mRangeOptions = (Spinner) findViewById(R.id.range_options_spinner);
        mRange = (EditText)findViewById(R.id.page_range_edittext);
        // An empty error text still counts as an error: getError() is non-null, so hasErrors and
        // getSelectedPages treat the range as invalid until RangeTextWatcher accepts it.
        mRange.setError("");
 		mRange.addTextChangedListener(new RangeTextWatcher());
 		
 		mRangeText = (TextView)findViewById(R.id.page_range_title);
 		
 		mDestination = (Spinner)findViewById(R.id.destination_spinner);
 		
 		mPrintDocumentSize = (Spinner)findViewById(R.id.paper_size_spinner);
 		mPrintDocumentSize.setOnItemSelectedListener(this);

 		mCopies = (EditText) findViewById(R.id.copies_edittext);
 		// Mirrors the typed copy count into the collapsed summary line as the user types.
 		mCopies.addTextChangedListener(new TextWatcher() {
 			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
 			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
 			@Override public void afterTextChanged(Editable s) {
 				mSummaryCopies.setText(s.toString());
 			}
 		});
 		
 		mSummaryCopies = (TextView)findViewById(R.id.copies_count_summary);
 		// Until the user types, the summary shows the hint of the copies field as the default
 		// count.
 		mSummaryCopies.setText(mCopies.getHint());
 		
 		mSummaryPaperSize = (TextView)findViewById(R.id.paper_size_summary);
 		mSummaryPaperSize.setText((String)mPrintDocumentSize.getSelectedItem());
 		
 		contentView = (PrintContentView)findViewById(R.id.options_content);
 		// The options panel asks canOpenOptions and canCloseOptions before it moves, and reports
 		// moves back through onOptionsOpened and onOptionsClosed.
 		contentView.setOpenOptionsController(this);
 		contentView.setOptionsStateChangeListener(this);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Handles the answer to the Bluetooth-enable dialog. onResume runs after this and rebuilds
    	// the destination list, so here the spinner is only revealed when paired devices exist.
    	// Below API 13, where USB printing is not offered, having no paired device closes the
    	// activity as cancelled.
    	if(requestCode == REQUEST_ENABLE_BT)
    		if(resultCode == RESULT_OK){
    			if(PrintDevices.getPairedDevices().values().size() != 0){
    				mDestination.setAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_fade_in));
    				mDestination.setVisibility(View.VISIBLE);
    			} else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
    				setResult(RESULT_CANCELED);
    				finish();
    			}
    		}
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	// Starts with the custom range field hidden and the destination spinner invisible;
    	// onResume and onItemSelected reveal them when there is something to show.
    	hideUnnecessaryUIElements();
    	
    	BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(mBluetoothAdapter != null){
			// With Bluetooth off, an indefinite snackbar offers to enable it through the system
			// dialog. Its result comes back to onActivityResult with REQUEST_ENABLE_BT.
			if(!mBluetoothAdapter.isEnabled()){ 
				mWasEnabledBluetooth = false;
		    	SnackbarManager.show(
		   			    Snackbar.with(getApplicationContext())
		   			    		.type(SnackbarType.SINGLE_LINE)
		   			    		.text(getString(R.string.bluetooth_not_enabled))
		   			    		.duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
		   			    		.animation(true)
		   			    		.swipeToDismiss(true)
		   			    		.actionLabel(R.string.bluetooth_enable)
		   			    		.actionColorResource(R.color.colorAccent)
		   			    		.colorResource(android.R.color.secondary_text_light)
		   			    		.actionListener(new ActionClickListener() {

									@Override
									public void onActionClicked(Snackbar snackbar) {
										Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
									}
								}),
	    		   this);
			}
			else {
				mWasEnabledBluetooth = true;
				// Bluetooth is on now, so any snackbar still showing, such as the earlier enable
				// prompt, is dismissed.
				if (SnackbarManager.getCurrentSnackbar() != null)
					SnackbarManager.getCurrentSnackbar().dismiss();
			}
		} else {
			// With no Bluetooth adapter on the device the activity closes as cancelled.
			showToast(getString(R.string.bluetooth_not_availiable));
			setResult(RESULT_CANCELED);
			finish();
		}
		
		// The print service broadcasts these two actions at job start and end; mReceiver turns
		// them into the progress view and the result.
		IntentFilter filter = new IntentFilter("com.mirivo.print.intent.action.PRINTING");
		filter.addAction("com.mirivo.print.intent.action.DONE");
		registerReceiver(mReceiver, filter);
		
		// A detached USB printer must leave the destination list, so mUSBDetachedReceiver rebuilds
		// it. Both receivers are unregistered in onStop.
		registerReceiver(mUSBDetachedReceiver, new IntentFilter("android.hardware.usb.action.USB_DEVICE_DETACHED"));
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// The destination list is rebuilt on each resume so printers paired or attached while away
    	// show up, then the saved default printer and paper size are applied.
    	populateDevices();
    	setDefaultPrinter();
    	setDefaultPaperSize();
    	
    	// The print button starts disabled with the failure look. It is only animated into the
    	// enabled printer look when at least one destination exists.
    	mPrintButton.setBackgroundResource(R.drawable.print_button_failed);
		mPrintButton.setImageResource(R.drawable.ic_close_white_24dp);
		mPrintButton.setClickable(false);
		mPrintButton.setEnabled(false);
		mPrintButton.invalidate();
    	
    	if(mDestination.getCount() != 0){
			// Two chained animations: after a one-second delay the button shrinks to 20%, then
			// grows back to full size. The printer icon is set when the growth starts and the
			// button is enabled only when it ends.
			ViewCompat.animate(mPrintButton)
					.scaleX(0.2F).scaleY(0.2F)
					.setStartDelay(1000)
					.setListener(new ViewPropertyAnimatorListenerAdapter(){
						@Override
						public void onAnimationEnd(View v) {
							ViewCompat.animate(mPrintButton)
							.scaleX(1).scaleY(1)
							.setStartDelay(0)
							.setListener(new ViewPropertyAnimatorListenerAdapter(){
								@Override
								public void onAnimationStart(View v) {
									mPrintButton.setImageResource(R.drawable.ic_printer_white_24dp);
									mPrintButton.setBackgroundResource(R.drawable.print_button);
								}
								
								@Override
								public void onAnimationEnd(View v) {
									v.setClickable(true);
							    	v.setEnabled(true);
									v.invalidate();
								}
							});
						}
					}).start();
    	}
    	
    	String type = getIntent().getType();
		Intent intent = getIntent();
		// A new share (onNewIntent) may follow a text or one-page share: start unlocked again.
		isPlainText = false;
		mRangeOptions.setClickable(true);
		mRangeOptions.setFocusable(true);
		mRangeOptions.setEnabled(true);
		// Picks the handler by MIME type: exactly text/plain, any image type, or any type
		// containing "pdf". Anything else closes the activity with an unsupported-format toast.
		if(type != null){
			if("text/plain".equals(type))
				handleSendText(intent);
			else if (type.startsWith("image/"))
				handleSendImage(intent);
			else if (type.contains("pdf"))
				handleSendPDF(intent);
			else {
				showToast(getString(R.string.unsupported_format));
				setResult(RESULT_CANCELED);
				finish();
			}
		}
    	
		// The core of an earlier resume is released first. If MuPDFCore fails to open the file, the
		// activity closes as cancelled with an unsupported-format toast.
		if(mPDF != null)
			mPDF.onDestroy();
		mPDF = null;
		try{
	    	if(!isPlainText){
				mPDF = new MuPDFCore(this, mFilename);
				mPDF.stopAlerts();
				mPages = (mPDF != null) ? mPDF.countPages() : 1;
				// A one-page document has nothing to choose, so the range spinner is locked to all
				// pages.
				if(mPages == 1){
					mRangeOptions.setClickable(false);
			 		mRangeOptions.setFocusable(false);
			 		mRangeOptions.setEnabled(false);
				}
	    	}
		} catch(Exception e){
    		e.printStackTrace();
			showToast(getString(R.string.unsupported_format));
			setResult(RESULT_CANCELED);
			finish();
    	}

    	// A fresh adapter is made on each resume so the preview follows the newly opened core; for
    	// plain text it gets a null core.
    	mPrintAdapter = new PrintAdapter(this, mPDF, this);
    	mRecyclerView.setAdapter(mPrintAdapter);
    	
    	mEmbeddedContentContainer.setOnSizeChangeListener(this);
    	
		// Index 0 is "all pages" and index 1 is "custom range"; onItemSelected, onOptionsClosed
		// and getSelectedPages all rely on this order. Both labels are formatted with mPages.
		String all = getString(R.string.range_all_template, mPages);
		String range = getString(R.string.range_custom_template, mPages);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[]{ all, range });
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mRangeOptions.setAdapter(adapter);
		mRangeOptions.setOnItemSelectedListener(this);
		
		if(isPlainText){
			mRangeOptions.setClickable(false);
	 		mRangeOptions.setFocusable(false);
	 		mRangeOptions.setEnabled(false);
		}
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// Storing the new intent makes the next onResume read the new share instead of the one
    	// that first started the activity.
    	setIntent(intent);
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// Pairs with the registrations in onStart, so each start and stop leaves exactly one
    	// registration of each receiver.
    	unregisterReceiver(mReceiver);
    	unregisterReceiver(mUSBDetachedReceiver);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Turns Bluetooth off again only when it was off at the latest onStart, so an enable made
    	// through this screen is undone when the screen is destroyed.
    	if(!mWasEnabledBluetooth && BluetoothAdapter.getDefaultAdapter() != null)
    		BluetoothAdapter.getDefaultAdapter().disable();
    	if(mPDF != null)
    		mPDF.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_share, menu);
        return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
    	boolean result = true;
    	switch (menuItem.getItemId()) {
 			case R.id.settings_share_settings:
 				openSettings();
 				break;
 			case R.id.settings_add_printer:
 				startActivity(new Intent(this, BluetoothSettingsActivity.class));
 				break;
 			default:
 				result = super.onOptionsItemSelected(menuItem);
 				break;
 		}
 		return result;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The options grid's column count comes from a resource that can differ by orientation, so
		// it is re-read on each configuration change; the adapter then relays out its pages.
		int optionColumnCount = this.getResources().getInteger(R.integer.print_option_column_count);
		mPrintOptionsLayout.setColumnCount(optionColumnCount);
		
		mPrintAdapter.handleOrientationChange();
	}

	@Override
	public int getWidth() {
		// Preview-area size for PrintAdapter: the container's measured size, which is zero before
		// the first layout.
		return mEmbeddedContentContainer.getWidth();
	}

	@Override
	public int getHeight() {
		return mEmbeddedContentContainer.getHeight();
	}

	@Override
	public void setColumnCount(int columnCount) {
		// Lets PrintAdapter change how many pages share a row of the grid.
		mLayoutManager.setSpanCount(columnCount);
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		mRecyclerView.setPadding(left, top, right, bottom);
	}
	
	@Override
	public PrintDocumentUtils.DocumentPageSize getPageSize() {
		PrintDocumentUtils.DocumentPageSize pageSize;
		// Maps the selected media size value to a page size, for example 3000 gives SIZE_3_INCHES.
		// Any value outside 2000, 3000, 4000 and 8000 falls back to SIZE_4_INCHES.
		switch(getPrintJobSize()){
			case 2000:
				pageSize = PrintDocumentUtils.SIZE_2_INCHES;
				break;
			case 3000:
				pageSize = PrintDocumentUtils.SIZE_3_INCHES;
				break;
			case 4000:
				pageSize = PrintDocumentUtils.SIZE_4_INCHES;
				break;
			case 8000:
				pageSize = PrintDocumentUtils.SIZE_8_INCHES;
				break;
			default:
				pageSize = PrintDocumentUtils.SIZE_4_INCHES;
		}
		return pageSize;
	}

	@Override
	public void onSelectionChanged(String newSelection) {
		// Mirrors a selection made in the preview back into the options: ALL_PAGES selects spinner
		// item 0, anything else selects item 1 and writes the range text, which RangeTextWatcher
		// then checks.
		if(newSelection.contentEquals(ALL_PAGES))
			mRangeOptions.setSelection(0);
		else{
			mRangeOptions.setSelection(1);
			mRange.setText(newSelection);
		}
	}

	@Override
	public void onSizeChanged(int width, int height) {
		// The container reports a new size, so the adapter recomputes page sizes and columns.
		mPrintAdapter.onPreviewAreaSizeChanged();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	private void populateDevices(){
		// The spinner stays invisible while its list is rebuilt and is only shown again once there
		// is at least one entry.
		mDestination.setVisibility(View.INVISIBLE);
		
		if(mDestination.getAdapter() != null){
			((ArrayAdapter<String>)mDestination.getAdapter()).clear();
			((ArrayAdapter<String>)mDestination.getAdapter()).notifyDataSetChanged();
		}
		
		List<String> devices = new ArrayList<String>();
			
		// USB printing needs the USB host API from API 12. An attached device, if any, comes
		// first, followed by all paired Bluetooth names.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1){
			UsbDevice connectedDevice = USBConnectionHandler.getAvailableDevice(this);
			if(connectedDevice != null)
				devices.add(connectedDevice.getDeviceName());
		}
			
		if(BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled()){
			devices.addAll(PrintDevices.getPairedDevices().values());
		}
			
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getSupportActionBar().getThemedContext(), 
																android.R.layout.simple_spinner_item, 
																devices);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		mDestination.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		mDestination.setAdapter(adapter);
		
		// With no destination but Bluetooth on, a snackbar says no printers were found; its cancel
		// action closes the activity as cancelled.
		if(adapter.getCount() > 0){
			mDestination.setAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_fade_in));
			mDestination.setVisibility(View.VISIBLE);
		}else{
			if(BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled())
		    	SnackbarManager.show(
		   			    Snackbar.with(getApplicationContext())
		   			    		.type(SnackbarType.MULTI_LINE)
		   			    		.text(getString(R.string.devices_not_founded))
		   			    		.duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
		   			    		.animation(true)
		   			    		.swipeToDismiss(false)
		   			    		.duration(5000L)
		   			    		.actionLabel(R.string.cancel)
		   			    		.actionColorResource(R.color.colorAccent)
		   			    		.colorResource(android.R.color.secondary_text_light)
		   			    		.actionListener(new ActionClickListener() {

									@Override
									public void onActionClicked(Snackbar snackbar) {
										MirivoPrintShareActivity.this.setResult(RESULT_CANCELED);
										MirivoPrintShareActivity.this.finish();
									}
								}),
	    		   this);
		}
	}
	
	private void setDefaultPrinter(){
		// Selects each entry equal to the saved printer name, so with duplicate names the last
		// match stays selected. A saved name absent from the list leaves the selection unchanged.
		if(PrintDocumentUtils.INSTANCE.isDefaultPrinterEnabled()){
			String deviceName = PrintDocumentUtils.INSTANCE.getDefaultPrinterName();
			for(int d = 0; d < mDestination.getAdapter().getCount(); d++)
				if(mDestination.getAdapter().getItem(d).equals(deviceName))
					mDestination.setSelection(d);
		}
	}
	
	private void setDefaultPaperSize(){
		// Finds the saved paper size in media_size_values and selects that spinner position; this
		// relies on the spinner's entries being in the same order as that array.
		if(PrintDocumentUtils.INSTANCE.isDefaultPaperSizeEnabled()){
			int paperSize = PrintDocumentUtils.INSTANCE.getDefaultPaperSize();
			int[] intValues =  getResources().getIntArray(R.array.media_size_values);
			for(int s = 0; s < intValues.length; s++)
				if(paperSize == intValues[s])
					mPrintDocumentSize.setSelection(s);
		}
	}
	
	public void openSettings(){
		startActivity(new Intent(this, MirivoPrintSettingsActivity.class));
	}
	
	private void handleSendPDF(Intent intent) {
		mFilename = IntentUtils.handleSendPDF(this, intent);
	}
	
	private void handleSendText(Intent intent) {
		mFilename = IntentUtils.handleSendText(intent);
		// Text shares skip MuPDFCore in onResume, because the text is not a file it opens.
		isPlainText = true;
	}

	private void handleSendImage(Intent intent) {
		mFilename = IntentUtils.handleSendImage(this, intent);
	}
	
	private int getPrintJobSize(){
		// Reads the value at the selected spinner position, so the spinner's entries and
		// media_size_values must be kept in the same order.
		int itemIndex = mPrintDocumentSize.getSelectedItemPosition();
		int[] intValues =  this.getResources().getIntArray(R.array.media_size_values);
		return intValues[itemIndex];
	}
	
	private int getNumberOfCopies(){
		String countStr = mCopies.getText().toString();
		// An empty or non-numeric entry yields the default of 1, for example "" gives 1 and "3"
		// gives 3. Zero or negative numbers parse and pass through unchanged.
		int copyCount = 1;
		try{
			copyCount = Integer.parseInt(countStr);
		} catch (NumberFormatException e) {
			
		}
		return copyCount;
	}
	
	private void showToast(final String message) {
		// Posted to the UI thread so it can be called from any thread, including receiver
		// callbacks.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(MirivoPrintShareActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Follows the print service's job broadcasts. PRINTING shows the progress view. DONE hides it,
	 * sets the activity result, plays the success or failure animation and sends an analytics
	 * event labelled successful or unsuccessful.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			UIAnimationUtils.PrintButtonAnimationWrapper wrapper = new UIAnimationUtils.PrintButtonAnimationWrapper(MirivoPrintShareActivity.this, mPrintButton);
		
			if (action.equals("com.mirivo.print.intent.action.PRINTING"))
				showProgress(true);
			else if(action.equals("com.mirivo.print.intent.action.DONE")){
				showProgress(false);
				String result;
				
				// A DONE broadcast without the SUCCESS extra counts as success, because the
				// default is true.
				if(!intent.getBooleanExtra("com.mirivo.print.intent.extra.SUCCESS", true)){
					setResult(RESULT_CANCELED);				
					wrapper.doFailedAction();
					
					String errorMsg = intent.getStringExtra("com.mirivo.print.intent.extra.ERROR_MSG");
					// The service's error message, when present and non-empty, is shown in a
					// dismissible snackbar.
					if(errorMsg != null && !TextUtils.isEmpty(errorMsg))
						SnackbarManager.show(
				   			    Snackbar.with(getApplicationContext())
				   			    		.type(SnackbarType.MULTI_LINE)
				   			    		.text(errorMsg)
				   			    		.duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
				   			    		.animation(true)
				   			    		.swipeToDismiss(true)
				   			    		.actionLabel(R.string.dismiss)
				   			    		.actionColorResource(R.color.colorAccent)
				   			    		.colorResource(android.R.color.secondary_text_light)
				   			    		.dismissOnActionClicked(true),
					    		   MirivoPrintShareActivity.this);
					result = getString(R.string.unsuccessful);
				} else {
					setResult(RESULT_OK);
					wrapper.doSuccessfulAction();
					result = getString(R.string.successful);
				}
				
				Tracker t = ((MirivoPrintServiceApplication) getApplication()).getTracker(MirivoPrintServiceApplication.TrackerName.APP_TRACKER);
				// Custom dimensions 1 to 3 carry the device's raw name, its address and the error
				// message from the broadcast; any of them may be null when the service leaves them
				// out.
				t.send(new HitBuilders.EventBuilder()
		        	.setCustomDimension(1, intent.getStringExtra("com.mirivo.print.intent.extra.DEVICE_NAME_RAW"))
		        	.setCustomDimension(2, intent.getStringExtra("com.mirivo.print.intent.extra.DEVICE_ADDRESS"))
		        	.setCustomDimension(3, intent.getStringExtra("com.mirivo.print.intent.extra.ERROR_MSG"))
		        	.setCategory(getString(R.string.share))
		        	.setAction(getString(R.string.print))
		        	.setLabel(result)
		        	.build());
			}
		}
	};
	
	/**
	 * On USB detach, redoes the destination refresh that onResume does: it rebuilds the list,
	 * reapplies the defaults, resets the print button to disabled and animates it back to enabled
	 * only if a destination is left.
	 */
	private final BroadcastReceiver mUSBDetachedReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			populateDevices();
			setDefaultPrinter();
			setDefaultPaperSize();
			
			mPrintButton.setBackgroundResource(R.drawable.print_button_failed);
			mPrintButton.setImageResource(R.drawable.ic_close_white_24dp);
			mPrintButton.setClickable(false);
			mPrintButton.setEnabled(false);
			mPrintButton.invalidate();
			
			if(mDestination.getCount() != 0)
				ViewCompat.animate(mPrintButton)
					.scaleX(0.2F).scaleY(0.2F)
					.setStartDelay(1000)
					.setListener(new ViewPropertyAnimatorListenerAdapter(){
						@Override
						public void onAnimationEnd(View v) {
							ViewCompat.animate(mPrintButton)
							.scaleX(1).scaleY(1)
							.setStartDelay(0)
							.setListener(new ViewPropertyAnimatorListenerAdapter(){
								@Override
								public void onAnimationStart(View v) {
									mPrintButton.setImageResource(R.drawable.ic_printer_white_24dp);
									mPrintButton.setBackgroundResource(R.drawable.print_button);
								}
								
								@Override
								public void onAnimationEnd(View v) {
									v.setClickable(true);
							    	v.setEnabled(true);
									v.invalidate();
								}
							});
						}
					}).start();
		}
	};
	
	private final class RangeTextWatcher implements TextWatcher{
		
		@Override
		public void onTextChanged(CharSequence s, int start,
				int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Checks the typed range against mPages. An invalid range gets an empty error mark; a
			// valid one clears it and enables the print button.
			if(!PrintDocumentUtils.isSelectedRangeValid(s.toString(), mPages)) {
				mRange.setError("");
			} else {
				mRange.setError(null);
				mPrintButton.setEnabled(true);
			}
		}
	}	
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void showProgress(final boolean show){
		// canOpenOptions reads this flag, so the options panel cannot open while a job runs.
		// Printing and changing the destination are blocked for the same time.
		mShowingProgress = show; 
		mPrintButton.setClickable(!show);
		mDestination.setClickable(!show);
		
		runOnUiThread(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
						
						// The reveal centre sits 40 dp left of the preview's right edge at its
						// top. For example, at a density of 2 that is 80 px, so cx = right - 80.
						int cx = (int) (mRecyclerView.getRight() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
					    int cy = mRecyclerView.getTop();
					    
						if(show){
						    // Showing grows the circle from 0 to the larger side of the progress
						    // view and hides the preview once the circle is full.
						    int finalRadius = Math.max(mProgress.getWidth(), mProgress.getHeight());
						    
						    Animator anim = ViewAnimationUtils.createCircularReveal(mProgress, cx, cy, 0, finalRadius);
						    anim.setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
						    anim.addListener(new AnimatorListenerAdapter(){
						    	@Override
						    	public void onAnimationEnd(Animator animation) {
						    		super.onAnimationEnd(animation);
						    		mRecyclerView.setVisibility(View.GONE);
						    	}
						    });
						    
						    mProgress.setVisibility(View.VISIBLE);
						    anim.start();
						}else{
							// Hiding shrinks the circle from the progress view's width to 0, makes
							// the preview visible as it starts, and makes the progress view
							// invisible at the end.
							int finalRadius = mProgress.getWidth();
							
						    Animator anim = ViewAnimationUtils.createCircularReveal(mProgress, cx, cy, finalRadius, 0);
						    anim.setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
						    anim.addListener(new AnimatorListenerAdapter(){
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
						    
						    anim.start();
						}
					}else{
						// On API 13 to 20 a plain cross-fade is used. Visibility is set both
						// before and after the alpha animation, so the final state holds even if
						// the animation is interrupted.
						int shortAnimTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);
						mRecyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
						mRecyclerView.animate().setDuration(shortAnimTime).alpha(
								show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								mRecyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
							}
						});
		
						mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
						mProgress.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
							}
						});
					}
				} else {
					// Below API 13 the same cross-fade runs through ViewCompat.
					int shortAnimTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);
					mRecyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
					ViewCompat.animate(mRecyclerView).setDuration(shortAnimTime).alpha(
							show ? 0 : 1).setListener(new ViewPropertyAnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(View v) {
									super.onAnimationEnd(v);
									mRecyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
								}
							});
		
					mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
					ViewCompat.animate(mProgress).setDuration(shortAnimTime).alpha(show ? 1 : 0)
							.setListener(new ViewPropertyAnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(View v) {
									super.onAnimationEnd(v);
									mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
								}
							});
				}
			}
		});
	}
	
	private boolean mShowingProgress;
	private PrintContentView contentView;
	private boolean hasErrors(){
		// A range error counts only while the custom range field is visible, so a bad leftover
		// range does not block closing when "all pages" is selected.
		return (mCopies.getError() != null) || ((mRange.getVisibility() == View.VISIBLE) && (mRange.getError() != null));
	}
	
	@Override
	public boolean canOpenOptions() {
		// Options open only while no job is printing and at least one destination is listed.
		return !mShowingProgress && mDestination.getCount() > 0;
	}

	@Override
	public boolean canCloseOptions() {
		return !hasErrors();
	}

	@Override
	public void onOptionsOpened() {
		
	}

	@Override
	public void onOptionsClosed() {
		// When the panel closes, the chosen pages are pushed to the preview: the typed text for a
		// custom range, or ALL_PAGES.
		if(mRangeOptions.getSelectedItemPosition() != 0) 
    		mPrintAdapter.onSelectionChanged(mRange.getText().toString());
		else
			mPrintAdapter.onSelectionChanged(ALL_PAGES);
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Both spinners share this listener. A paper size change updates the summary and relayouts
		// the preview, because page size comes from getPageSize.
		if(parent.equals(mPrintDocumentSize)){
			mSummaryPaperSize.setText((String)mPrintDocumentSize.getSelectedItem());
			mPrintAdapter.onPreviewAreaSizeChanged();	
		} else if(parent.equals(mRangeOptions)){
	    	// Position 0 fades the range title and field out and hides them; position 1 fades them
	    	// in. The preview then gets the matching selection.
	    	mRange.setAnimation((position == 0) ? AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_out) : AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in));
			mRangeText.setAnimation((position == 0) ? AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_out) : AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in));
	    	mRange.setVisibility((position == 0) ? View.GONE : View.VISIBLE);
	    	mRangeText.setVisibility((position == 0) ? View.GONE : View.VISIBLE);
	    	
        	if(mRangeOptions.getSelectedItemPosition() == 0) 
        		mPrintAdapter.onSelectionChanged(ALL_PAGES);
        	else
        		mPrintAdapter.onSelectionChanged(mRange.getText().toString());
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	public void onPrint(View v){
		// Explicit intent to MirivoPrintService carrying paper size, copies and pages from the
		// current options.
		Intent print = new Intent("com.mirivo.print.intent.action.PRINT");
    	print.setClassName("com.mirivo.services.printing", "com.mirivo.services.printing.ui.MirivoPrintService");

    	print.putExtra("com.mirivo.print.intent.extra.PAPER_SIZE", getPrintJobSize());
    	print.putExtra("com.mirivo.print.intent.extra.COPIES", getNumberOfCopies());
    	print.putExtra("com.mirivo.print.intent.extra.RANGE_STRING", getSelectedPages());
    	
    	String deviceName = String.valueOf(mDestination.getSelectedItem());
    	// USB entries are UsbDevice device names, which are paths containing /usb/. Any other
    	// entry is treated as a Bluetooth name and sent in a details bundle.
    	if(deviceName.contains("/usb/"))
    		print.putExtra("com.mirivo.print.intent.extra.INTERFACE", MirivoPrintService.INTERFACE_USB);
    	else{
    		print.putExtra("com.mirivo.print.intent.extra.INTERFACE", MirivoPrintService.INTERFACE_BLUETOOTH);
    		Bundle deviceDetails = new Bundle();
			deviceDetails.putString("com.mirivo.support.intent.extra.DEVICE_NAME", String.valueOf(mDestination.getSelectedItem()));
			print.putExtra("com.mirivo.print.intent.extra.INTERFACE_DETAILS", deviceDetails);
    	}
    
		// The original share's type, stream and text are forwarded so the service reads the
		// content itself rather than the path opened here.
		print.setType(getIntent().getType());
		print.putExtra(Intent.EXTRA_STREAM, (Parcelable)getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
		print.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra(Intent.EXTRA_TEXT));
		startService(print);
		contentView.closeOptions();
	}
	
	public void onMoreOptions(View v){
		startActivity(new Intent(this, AndroidPrintOptionsActivty.class));
	}
	
	private String getSelectedPages() {
		boolean isValidRange = mRange.getError() == null;
		// Sends the typed range only when custom is selected and the field has no error, for
		// example a valid "1-3" gives "1-3". Otherwise it sends ALL_PAGES.
		return mRangeOptions.getSelectedItemPosition() == 0 ? ALL_PAGES : (isValidRange ? mRange.getText().toString() : ALL_PAGES);
	}
}
