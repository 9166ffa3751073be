package com.mirivo.services.printing.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An input of the print options; its error marks the value as invalid.
 */
public class CustomErrorEditText extends AppCompatEditText {

    public CustomErrorEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
