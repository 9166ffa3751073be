/*
 * Adds no behaviour to RecyclerView; its one constructor takes a Context and AttributeSet, so
 * layouts inflated from XML can create it.
 */
package com.mirivo.services.printing.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The list of page previews.
 */
public class CustomRecyclerView extends RecyclerView {

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
