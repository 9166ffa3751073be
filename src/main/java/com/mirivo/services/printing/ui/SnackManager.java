package com.mirivo.services.printing.ui;

import com.google.android.material.snackbar.Snackbar;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Shows the queued snackbars one after another: the next one when the shown one is dismissed.
 */
public class SnackManager {

    private final Queue<Snackbar> mSnacks = new LinkedList<>();
    private Snackbar mShown;

    public void add(Snackbar snack) {
        mSnacks.add(snack);
    }

    public void show() {
        if (mShown != null) {
            return;
        }
        mShown = mSnacks.poll();
        if (mShown == null) {
            return;
        }
        mShown.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snack, int event) {
                mShown = null;
                show();
            }
        });
        mShown.show();
    }
}
