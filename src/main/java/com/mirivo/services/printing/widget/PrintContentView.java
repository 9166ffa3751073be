package com.mirivo.services.printing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.mirivo.services.printing.R;

/**
 * The print screen: summary, options panel and page previews. The options panel opens and closes
 * by its handle (a click on the scrim over the previews closes it too); the controller may refuse
 * either change and the listener hears of every change made.
 */
public class PrintContentView extends FrameLayout {

    public interface OptionsStateChangeListener {
        void onOptionsOpened();

        void onOptionsClosed();
    }

    public interface OptionsStateController {
        boolean canOpenOptions();

        boolean canCloseOptions();
    }

    private OptionsStateChangeListener mOptionsStateChangeListener;
    private OptionsStateController mOptionsStateController;

    private View mSummaryContent;
    private View mDraggableContent;
    private View mExpandCollapseIcon;
    private View mEmbeddedContentScrim;
    private boolean mOptionsOpened;

    public PrintContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSummaryContent = findViewById(R.id.summary_content);
        mDraggableContent = findViewById(R.id.draggable_content);
        mExpandCollapseIcon = findViewById(R.id.expand_collapse_icon);
        mEmbeddedContentScrim = findViewById(R.id.embedded_content_scrim);
        findViewById(R.id.expand_collapse_handle).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOptionsOpened) {
                    closeOptions();
                } else {
                    openOptions();
                }
            }
        });
        mEmbeddedContentScrim.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeOptions();
            }
        });
        showOptions(false);
    }

    public void setOpenOptionsController(OptionsStateController controller) {
        mOptionsStateController = controller;
    }

    public void setOptionsStateChangeListener(OptionsStateChangeListener listener) {
        mOptionsStateChangeListener = listener;
    }

    private void openOptions() {
        if (mOptionsOpened || (mOptionsStateController != null && !mOptionsStateController.canOpenOptions())) {
            return;
        }
        showOptions(true);
        if (mOptionsStateChangeListener != null) {
            mOptionsStateChangeListener.onOptionsOpened();
        }
    }

    public void closeOptions() {
        if (!mOptionsOpened || (mOptionsStateController != null && !mOptionsStateController.canCloseOptions())) {
            return;
        }
        showOptions(false);
        if (mOptionsStateChangeListener != null) {
            mOptionsStateChangeListener.onOptionsClosed();
        }
    }

    private void showOptions(boolean open) {
        mOptionsOpened = open;
        // Closed, the panel is still laid out (invisible, of no height): its spinners report a
        // selection made in code, such as the default paper size, only when laid out.
        mDraggableContent.setVisibility(open ? VISIBLE : INVISIBLE);
        mDraggableContent.getLayoutParams().height = open ? LayoutParams.WRAP_CONTENT : 0;
        mDraggableContent.requestLayout();
        mSummaryContent.setVisibility(open ? GONE : VISIBLE);
        mEmbeddedContentScrim.setVisibility(open ? VISIBLE : GONE);
        mExpandCollapseIcon.setRotation(open ? 180 : 0);
    }
}
