package com.mirivo.services.printing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridLayout;

/**
 * Lays the print options out in a grid; the screen sets its column count (setColumnCount) from
 * the resources of the current orientation.
 */
public class PrintOptionsLayout extends GridLayout {

    public PrintOptionsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
