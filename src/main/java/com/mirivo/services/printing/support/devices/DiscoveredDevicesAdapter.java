/*
 * Holds discovered devices for a list or a drop-down and filters them as they arrive: the
 * overridden add keeps a device only if its type is among the types given to createAllowing. Rows
 * in both the list and the drop-down are filled by bindView. It reuses a recycled row when one is
 * passed and inflates the layout otherwise, then shows the device's name and description.
 */
package com.mirivo.services.printing.support.devices;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists discovered devices in a two-line item: the name in android.R.id.text1 and the
 * description in android.R.id.text2. Devices of other types than the allowed ones are not added.
 */
public class DiscoveredDevicesAdapter extends ArrayAdapter<DiscoveredDevice> {

    private final int mLayoutRes;
    /**
     * Empty when createAllowing got no types, which lets a device of any type through.
     */
    private final List<DeviceType> mAllowed;

    private DiscoveredDevicesAdapter(Context context, int layoutRes, DeviceType... types) {
        // Starts with an empty list; devices come in later through add.
        super(context, layoutRes, new ArrayList<DiscoveredDevice>());
        mLayoutRes = layoutRes;
        mAllowed = Arrays.asList(types);
    }

    /**
     * No types allows every type.
     */
    public static DiscoveredDevicesAdapter createAllowing(Context context, int layoutRes, DeviceType... types) {
        return new DiscoveredDevicesAdapter(context, layoutRes, types);
    }

    @Override
    public void add(DiscoveredDevice device) {
        // For example, with only DPP_350 allowed, a device of type DPP_250 is dropped silently and
        // no row appears for it.
        if (mAllowed.isEmpty() || mAllowed.contains(device.getType())) {
            super.add(device);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent);
    }

    /**
     * The layout must contain TextViews with the ids android.R.id.text1 and text2. A recycled row
     * is used as it is, without inflating again, so each row keeps that same layout.
     */
    private View bindView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(mLayoutRes, parent, false);
        DiscoveredDevice device = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(device.getName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(device.getDescription());
        return view;
    }
}
