/*
 * Button callback for the low-storage dialog. It shares an AtomicBoolean with its creator and
 * reads it only at click time, so any change made to the flag after construction is still seen.
 * When the flag is set, it writes a false "notTip" entry to private shared preferences.
 * SubMemoryNotEnoughCallback adds nothing to the parent.
 */
package com.syviria.dreambook.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 存储空间不足时，弹窗的按钮监听器
 */
public class MemoryNotEnoughCallback implements MaterialDialog.SingleButtonCallback {
    private AtomicBoolean checked = null;
    private Context context;
    public MemoryNotEnoughCallback(Context context, AtomicBoolean checked) {
        this.checked = checked;
        this.context = context;
    }

    public static class SubMemoryNotEnoughCallback extends MemoryNotEnoughCallback{
        public SubMemoryNotEnoughCallback(Context context, AtomicBoolean checked){
            super(context,checked);
        }
    }


    private void saveSharedPreferences(Context context){
        SharedPreferences preferences;
        // MODE_PRIVATE keeps the file readable only by this app. commit writes it at once instead
        // of later, as apply would.
        preferences = context.getSharedPreferences("ecnu",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if(editor!=null){
            editor.putBoolean("notTip", false);
            editor.commit();
        }
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        // The pressed button is ignored, so every button this callback is attached to behaves the
        // same way.
        if (checked.get()) {
            saveSharedPreferences(context);
        }
    }


}
