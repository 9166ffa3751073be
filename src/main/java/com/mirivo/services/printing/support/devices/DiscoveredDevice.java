/*
 * Base for printers found over Bluetooth, USB or other interfaces. It holds the platform device
 * object, looks up its DeviceType from the subclass's name at construction, and turns it into a
 * print-framework PrinterInfo. createPrinter builds the printer id from getDescription and the
 * capabilities from the model, where each listed model gets 203 dpi, monochrome, no margins and
 * the roll widths it supports. Parcel writing, equality and hashing all work on the pair of device
 * and model.
 */
package com.mirivo.services.printing.support.devices;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintService;

public abstract class DiscoveredDevice<T> implements Parcelable {

	public enum DiscoverInterface {
		BLUETOOTH_ONLY, USB_ONLY, LAN_ONLY, BLUECASH_ONLY, ALL_SUPPORTED
	}

	protected final T device;

	/**
	 * Public and not final so the Parcel constructors can overwrite the value computed from the
	 * name.
	 */
	public DeviceType model;

	public DiscoveredDevice(T device) {
		// device must be set before getName runs, since subclasses read it there.
		this.device = device;
		this.model = DeviceType.getTypeByName(getName());
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public PrinterInfo createPrinter(PrintService printService) {
		// The printer id comes from the description (the device's address), so the same device
		// yields the same id each time.
		PrinterId printerId = printService.generatePrinterId(getDescription());
		PrinterInfo.Builder builder = new PrinterInfo
				.Builder(printerId, getName(), PrinterInfo.STATUS_IDLE);
		builder.setCapabilities(createCapabilities(printerId));
		return builder.build();
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	PrinterCapabilitiesInfo createCapabilities(PrinterId printerId) {

		PrinterCapabilitiesInfo.Builder capabilities = new PrinterCapabilitiesInfo.Builder(printerId);
		capabilities.addResolution(new PrintAttributes.Resolution("203", "203dpi", 203, 203), true);
		capabilities.setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_MONOCHROME);
		capabilities.setMinMargins(PrintAttributes.Margins.NO_MARGINS);

		// Each branch adds the roll widths a model supports and marks the widest as default; sizes
		// are in thousandths of an inch, so 2000 by 2820 is 2 inches wide by 2.82 inches long.
		switch (model) {
		case DPP_255:
		case DPP_250:
		case FMP_10:
		case CMP_10:
		case PP_60:
		case EP_55:
		case BLUECASH: {
			capabilities.addMediaSize(new PrintAttributes.MediaSize("2inches", "2' Continuous", 2000, 2820), true);
			break;
		}
		case DPP_350:
		case FMP_350:
		case EP_300: {
			capabilities.addMediaSize(new PrintAttributes.MediaSize("2inches", "2' Continuous", 2000, 2820), false);
			capabilities.addMediaSize(new PrintAttributes.MediaSize("3inches", "3' Continuous", 3000, 4230), true);
			break;
		}
		case DPP_450:
		case EP_60: {
			capabilities.addMediaSize(new PrintAttributes.MediaSize("2inches", "2' Continuous", 2000, 2820), false);
			capabilities.addMediaSize(new PrintAttributes.MediaSize("3inches", "3' Continuous", 3000, 4230), false);
			capabilities.addMediaSize(new PrintAttributes.MediaSize("4inches", "4' Continuous", 4000, 5634), true);
			break;
		}
		case DPP_800:
		case USB:
		case LAN:
		case UNRECOGNIZED: {
			capabilities.addMediaSize(new PrintAttributes.MediaSize("2inches", "2' Continuous", 2000, 2820), false);
			capabilities.addMediaSize(new PrintAttributes.MediaSize("3inches", "3' Continuous", 3000, 4230), false);
			capabilities.addMediaSize(new PrintAttributes.MediaSize("4inches", "4' Continuous", 4000, 5634), false);
			capabilities.addMediaSize(new PrintAttributes.MediaSize("8inches", "8' Continuous", 8000, 11270), true);
			break;
		}
		// A model not listed here yields null, which createPrinter then passes on to
		// setCapabilities.
		default:
			return null;
		}
		
		// A4 is added, never as default, for every model that got past the switch.
		capabilities.addMediaSize(PrintAttributes.MediaSize.ISO_A4, false);
		return capabilities.build();
	}

	public final T getActual() {
		return device;
	}

	public final DeviceType getType() {
		return model;
	}

	public abstract String getName();

	public abstract String getDescription();

	public abstract DiscoverInterface getInterface();

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order must match the subclasses' Parcel constructors: device, then model.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(device);
		dest.writeValue(model);
	}

	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof DiscoveredDevice<?>))
			return false;
		final DiscoveredDevice<?> other = (DiscoveredDevice<?>) o;
		// Both device and model must match, consistent with hashCode below.
		return device.equals(other.device) && model == other.model;
	}

	public int hashCode() {
		return device.hashCode() * 31 + model.hashCode();
	}

	public String toString() {
		return String.format("DiscoveredDevice [%s, %s]", getName(), getDescription());
	}
}
