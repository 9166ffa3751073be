/*
 * Plays the print button's result feedback. On failure it fades in a failed look, waits 1500 ms,
 * shrinks the button to 20%, then grows it back with the printer icon and makes it clickable
 * again. On success it shows a check look, waits 1500 ms, shrinks the button to nothing and then
 * finishes the activity. Each path uses the framework ViewPropertyAnimator on API 17 and up and
 * ViewCompat below that. The button is made unclickable for the length of the feedback, and on
 * success it stays that way until the activity closes.
 */
package com.mirivo.services.printing.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import com.mirivo.services.printing.R;

public class UIAnimationUtils {

    /**
     * Holds the activity and button for the animation callbacks. The activity is needed both to
     * load the fade animation and to be finished on success.
     */
    public static class PrintButtonAnimationWrapper {
        private final ImageButton mImageButton;

        private final Activity mContext;

        public PrintButtonAnimationWrapper(Activity context, ImageButton imageButton) {
            this.mImageButton = imageButton;
            this.mContext = context;
        }
    
        /**
         * NewApi is suppressed because View.animate() is only reached behind the SDK check below.
         */
        @SuppressLint("NewApi")
        public void doFailedAction() {
            mImageButton.startAnimation(AnimationUtils.loadAnimation(
                    mContext, R.anim.abc_fade_in));

            mImageButton.setBackgroundResource(R.drawable.print_button_failed);
            mImageButton.setImageResource(R.drawable.ic_close_white_24dp);
            mImageButton.setClickable(false);
            // Greater than JELLY_BEAN means API 17 and above, so API 16 itself takes the
            // ViewCompat branch.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                mImageButton.animate().scaleX(0.2f).scaleY(0.2f).setStartDelay(1500).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // view.animate() returns the same animator each time, so the 1500 ms delay
                        // and the old listener would carry over unless both are reset here. The
                        // animator starts itself on the next frame without a start() call.
                        mImageButton.animate().scaleX(1.0f).scaleY(1.0f).setStartDelay(0).setListener(
                                new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        mImageButton.setImageResource(R.drawable.ic_printer_white_24dp);
                                        mImageButton.setBackgroundResource(R.drawable.print_button);
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        mImageButton.setClickable(true);
                                        mImageButton.invalidate();
                                    }
                                });
                    }
                }).start();
            } else {
               // In this branch the icon and background are restored as soon as the shrink ends.
               // The button also becomes clickable right after the grow-back is queued, before
               // that grow-back has run.
               ViewCompat.animate(mImageButton).scaleX(0.2f).scaleY(0.2f).setStartDelay(1500).setListener(
                       new ViewPropertyAnimatorListenerAdapter() {
                           @Override
                           public void onAnimationEnd(View view) {
                               super.onAnimationEnd(view);
                               mImageButton.setImageResource(R.drawable.ic_printer_white_24dp);
                               mImageButton.setBackgroundResource(R.drawable.print_button);

                               ViewCompat.animate(mImageButton).scaleX(1.0f).scaleY(1.0f).setStartDelay(0).setListener(
                                       new ViewPropertyAnimatorListenerAdapter() {
                                           @Override
                                           public void onAnimationStart(View view) {
                                               super.onAnimationStart(view);
                                               mImageButton.setImageResource(R.drawable.ic_printer_white_24dp);
                                               mImageButton.setBackgroundResource(R.drawable.print_button);
                                           }

                                           @Override
                                           public void onAnimationEnd(View view) {
                                               super.onAnimationEnd(view);
                                               mImageButton.setClickable(true);
                                               mImageButton.invalidate();
                                           }
                                       });

                               mImageButton.setClickable(true);
                               mImageButton.invalidate();
                           }
                       }).start();
           }
        }

        /**
         * The check look is applied and clicks are blocked before the delay, so the success state
         * shows for the full 1500 ms before the button shrinks to zero.
         */
        public void doSuccessfulAction() {
            mImageButton.setBackgroundResource(R.drawable.print_button_successful);
            mImageButton.setImageResource(R.drawable.ic_check_white_24dp);
            mImageButton.invalidate();
            mImageButton.setClickable(false);
            // Passed to withEndAction, which runs it only when the shrink ends normally, not when
            // it is cancelled. A cancelled animation therefore leaves the activity open.
            Runnable mRunnable = new Runnable() {
              @Override
              public void run() {
                  mContext.finish();
              }
            };
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                // No start() call is made here. The animator begins on the next frame, and
                // onAnimationStart reapplies the success look in case it was changed during the
                // delay.
                mImageButton.animate().scaleX(0.0f).scaleY(0.0f).setStartDelay(1500).withEndAction(mRunnable).setListener(
                        new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                mImageButton.setBackgroundResource(R.drawable.print_button_successful);
                                mImageButton.setImageResource(R.drawable.ic_check_white_24dp);
                                mImageButton.invalidate();
                            }
                        });
            } else {
                ViewCompat.animate(mImageButton).scaleX(0.0f).scaleY(0.0f).setStartDelay(1500).withEndAction(mRunnable).setListener(
                        new ViewPropertyAnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(View view) {
                                super.onAnimationStart(view);
                                mImageButton.setBackgroundResource(R.drawable.print_button_successful);
                                mImageButton.setImageResource(R.drawable.ic_check_white_24dp);
                                mImageButton.invalidate();
                            }
                        });
            }
        }
    }
}
