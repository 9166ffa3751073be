/*
 * Holds the app's print settings in the default SharedPreferences, loaded in onCreate, and exposes
 * typed getters that the print service reads for each job, plus a helper that empties the cache
 * directory.
 */
package com.mirivo.services.printing;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mirivo.services.printing.support.IntentUtils;
import com.mirivo.services.printing.support.devices.DeviceType;
import com.mirivo.services.printing.utils.PrintDocumentUtils;

import java.io.File;

public class MirivoPrintServiceApplication extends Application {

	private SharedPreferences mPreferences;

	@Override
	public void onCreate() {
		super.onCreate();
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	}

	public boolean isScalingEnabled(){
		return mPreferences.getBoolean("printing_scale", true);
	}

	/**
	 * Numeric settings are stored as strings and parsed with Integer.valueOf, so a stored value
	 * that is not a number throws NumberFormatException to the caller.
	 */
	public int getConnectionAttempts(){
		return Integer.valueOf(mPreferences.getString("connection_attempts", "3"));
	}

	public int getPrintingAlign(){
		return Integer.valueOf(mPreferences.getString("printing_align", "1"));
	}

	/**
	 * Defaults to 0; the print service treats 1 as one logo per copy and 2 as one logo per page or
	 * per text copy.
	 */
	public int getPrintingLogo(){
		return Integer.valueOf(mPreferences.getString("printing_logo", "0"));
	}

	public boolean isSmoothPrintEnabled(){
		return mPreferences.getBoolean("printing_smooth", false);
	}

	public int getEncodingCodeTable(){
		return Integer.valueOf(mPreferences.getString("printing_encoding", "0"));
	}

	/**
	 * The default of 1 makes the print service trim only the last page of a document, and 2 makes
	 * it trim every page.
	 */
	public int trimType(){
		return Integer.valueOf(mPreferences.getString("printing_trim", "1"));
	}

	public boolean isDefaultPrinterEnabled() {return mPreferences.getBoolean("defaults_printer_switch", false);}

	public boolean isDefaultPaperSizeEnabled() {return mPreferences.getBoolean("defaults_paper_size_switch", false);}

	public String getDefaultPrinterId() {
		return mPreferences.getString("defaults_printer", DeviceType.UNRECOGNIZED.commonName);
	}

	public String getLanPrinterIP() {
		return mPreferences.getString("ed_ip_preference", "192.168.0.1");
	}

	public String getLanPrinterPort() {
		return mPreferences.getString("ed_ip_port_preference", "9100");
	}

	public int getPrintIntensity() {
		return Integer.valueOf(mPreferences.getString("ed_print_contrast", "3"));
	}

	public boolean isLanPrinterEnabled() {return mPreferences.getBoolean("enable_lan_preference", false);}

	/**
	 * Only the first character of the stored value is parsed, as whole inches times 1000: the
	 * default "2'" gives 2000 and "3'" gives 3000, while a non-digit first character falls back to
	 * the A4 width.
	 */
	public int getDefaultPaperSize() {
		String widthString = mPreferences.getString("defaults_paper_size", "2\'");
		widthString = widthString.substring(0,1);
		int retval;
		try {
			retval = Integer.parseInt(widthString) * 1000;
		} catch (NumberFormatException e) {
			retval = PrintDocumentUtils.SIZE_ISO_A4.milsWidth;
		}
		return retval;
	}

	/**
	 * Deletes the entries directly inside the external cache when external memory is available,
	 * and otherwise inside the internal cache. A subdirectory that still holds files is not
	 * removed, and any exception is ignored.
	 */
	public static void trimCache(Context context) {
		try {
			File dir;
			if (IntentUtils.externalMemoryAvailable()){
				dir = context.getExternalCacheDir();
			}else{
				dir = context.getCacheDir();
			}

			if(dir.exists() && dir.isDirectory()){
				for (File file : dir.listFiles()){
					file.delete();
				}
			}
		} catch (Exception e) {
		}
	}
}
