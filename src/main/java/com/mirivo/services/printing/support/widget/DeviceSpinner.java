/*
 * A spinner that lists printers found by an AutoDiscoverManager. init must supply the manager
 * before refresh, which empties the list and starts discovery across all supported interfaces with
 * the spinner itself as listener. Each discovered device is added to the spinner's
 * DiscoveredDevicesAdapter and then, like the start and finish events, forwarded to the optional
 * listener given to init.
 */
package com.mirivo.services.printing.support.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

import com.mirivo.services.printing.R;
import com.mirivo.services.printing.support.devices.AutoDiscoverManager;
import com.mirivo.services.printing.support.devices.DeviceType;
import com.mirivo.services.printing.support.devices.DiscoveredDevice;
import com.mirivo.services.printing.support.devices.DiscoveredDevicesAdapter;

public class DeviceSpinner extends AppCompatSpinner implements AutoDiscoverManager.Listener {

	AutoDiscoverManager manager;
	AutoDiscoverManager.Listener listener;

	public DeviceSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAdapter(DiscoveredDevicesAdapter.createAllowing(context, R.layout.two_line_spinner_item));
	}

	public void init(AutoDiscoverManager manager, AutoDiscoverManager.Listener listener) {
		this.manager = manager;
		this.listener = listener;
	}

	public void refresh(DeviceType... models) {
		if (manager != null) {
			getDeviceAdapter().clear();
			manager.discoverDevices(DiscoveredDevice.DiscoverInterface.ALL_SUPPORTED, this, models);
		} else {
			// Without a manager, the exception is thrown only to be caught and logged, so refresh
			// returns quietly and leaves the list untouched.
			try {
				throw new IllegalAccessException("AutoDiscoverManager cannot be null. Please 'init' with manager");
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onDeviceDiscovered(DiscoveredDevice device) {
		getDeviceAdapter().add(device);
		if (listener != null) {
			listener.onDeviceDiscovered(device);
		}
		return true;
	}

	@Override
	public void onDiscoveryStarted() {
		if (listener != null) {
			listener.onDiscoveryStarted();
		}
	}

	@Override
	public void onDiscoveryFinished() {
		if (listener != null) {
			listener.onDiscoveryFinished();
		}
	}

	/**
	 * The cast holds as long as the adapter set in the constructor is not replaced by another
	 * type.
	 */
	public DiscoveredDevicesAdapter getDeviceAdapter() {
		return (DiscoveredDevicesAdapter) getAdapter();
	}
}
