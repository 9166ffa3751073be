package com.mirivo.services.printing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * One page preview: the page above its footer (page number and selector).
 */
public class PreviewPageFrame extends LinearLayout {

    public PreviewPageFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
