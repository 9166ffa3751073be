package com.mirivo.android.widget;

import android.content.Context;
import android.support.v7.b;
import android.support.v7.c;
import android.support.v7.d;
import android.support.v7.g;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

import com.mirivo.android.devices.DiscoveredDevice;

public class DeviceSpinner extends AppCompatSpinner implements b.a {

	b manager;
	b.a listener;

	public DeviceSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		// getDeviceAdapter casts to this adapter type, so it must not be replaced with another.
		setAdapter(d.a(context, g.c.two_line_spinner_item));
	}

	public void init(b manager, b.a listener) {
		this.manager = manager;
		this.listener = listener;
	}

	public void startDiscovery(c... models) {
		if (manager != null) {
			// Clears earlier results before a new discovery. Without init, nothing starts and only
			// a stack trace is printed.
			getDeviceAdapter().a();
			manager.a(DiscoveredDevice.ConnectionType.ALL_SUPPORTED, this, models);
		} else {
			try {
				throw new IllegalAccessException("AutoDiscoverManager cannot be null. Please 'init' with manager");
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean a(DiscoveredDevice device) {
		// Each device goes into the adapter before the optional listener sees it.
		getDeviceAdapter().a(device);
		if (listener != null) {
			listener.a(device);
		}
		return true;
	}

	@Override
	public void a() {
		if (listener != null) {
			listener.a();
		}
	}

	@Override
	public void b() {
		if (listener != null) {
			listener.b();
		}
	}

	public d getDeviceAdapter() {
		return (d) getAdapter();
	}
}
