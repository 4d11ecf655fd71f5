/*
 * A DialogFragment base whose show() commits its add transaction with commitAllowingStateLoss, so
 * showing after the host's state is saved does not throw; any other exception is printed and
 * swallowed.
 */
package com.syviria.dreambook.view.dialog;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class MxrDialogFragment extends DialogFragment {
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
