package com.mirivo.services.printing.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mirivo.services.printing.R;
import com.mirivo.services.printing.utils.UIAnimationUtils;

/**
 * The print button. It shows the result of a print through the animations of
 * {@link UIAnimationUtils.PrintButtonAnimationWrapper}: a success finishes the screen, a failure
 * shows the failed look and comes back; RESET brings back the printer look and enables it.
 */
public class PrintFloatingActionButton extends FloatingActionButton {

    public enum Action {
        SUCCESSFUL,
        UNSUCCESSFUL,
        RESET
    }

    private UIAnimationUtils.PrintButtonAnimationWrapper mAnimationWrapper;

    public PrintFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the failed look and takes clicks away until the RESET action.
     */
    public void disable() {
        setImageResource(R.drawable.ic_close_white_24dp);
        setBackgroundResource(R.drawable.print_button_failed);
        setClickable(false);
        setEnabled(false);
    }

    public void executeAnimation(Action action) {
        if (mAnimationWrapper == null) {
            mAnimationWrapper = new UIAnimationUtils.PrintButtonAnimationWrapper(getActivity(), this);
        }
        switch (action) {
            case SUCCESSFUL:
                mAnimationWrapper.doSuccessfulAction();
                break;
            case UNSUCCESSFUL:
                mAnimationWrapper.doFailedAction();
                break;
            case RESET:
                setImageResource(R.drawable.ic_printer_white_24dp);
                setBackgroundResource(R.drawable.print_button);
                setClickable(true);
                setEnabled(true);
                break;
        }
    }

    /**
     * FloatingActionButton keeps its own background shape, so the colour of the given drawable
     * (a colour resource) becomes its tint.
     */
    @Override
    public void setBackgroundResource(int resid) {
        setBackgroundTintList(ContextCompat.getColorStateList(getContext(), resid));
    }

    private Activity getActivity() {
        Context context = getContext();
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }
}
