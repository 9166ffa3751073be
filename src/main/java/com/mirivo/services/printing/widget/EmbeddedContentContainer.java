package com.mirivo.services.printing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds the page previews and reports every change of its size, so the previews can be laid out
 * again.
 */
public class EmbeddedContentContainer extends FrameLayout {

    public interface OnSizeChangeListener {
        void onSizeChanged(int width, int height);
    }

    private OnSizeChangeListener mSizeChangeListener;

    public EmbeddedContentContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangeListener(OnSizeChangeListener listener) {
        mSizeChangeListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mSizeChangeListener != null) {
            mSizeChangeListener.onSizeChanged(w, h);
        }
    }
}
