package com.mirivo.services.printing.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Shows the rendered preview of one page.
 */
public class PageContentView extends AppCompatImageView {

    public PageContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
