package com.syviria.dreambook.view.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProgressLoadingDialogTest {

    /** The loading dialog counts up in steps of 5 while it shows, and complete() sets 100. */
    @Test
    public void loadingDialogCountsUpUntilComplete() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressLoadingDialog dialog = new ProgressLoadingDialog(activity);
        dialog.show();
        final TextView number = (TextView) dialog.findViewById(R.id.tv_num);
        assertTrue(AppRun.runUntil(() -> "10".equals(number.getText().toString()), 3000));
        dialog.complete();
        assertEquals("100", number.getText().toString());
        dialog.dismiss();
    }
}
