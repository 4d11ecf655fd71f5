/*
 * Builds a MaterialDialog with shared styling: cancellable by back or an outside touch, a centred
 * title, and content and button text in one library color. Callers reopen it through getBuilder()
 * to add their own text and callbacks before showing it.
 */
package me.nereo.multi_image_selector.utils;

import android.content.Context;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

import me.nereo.multi_image_selector.AppResources;

/**
 * 描述：MaterialDialog工具类
 */
public class DialogUtils {

    public static MaterialDialog createDialog(Context context) {
        return new MaterialDialog.Builder(context)
                .cancelable(true)
                .canceledOnTouchOutside(true)
                .titleGravity(GravityEnum.CENTER)
                .contentColor(context.getResources().getColor(AppResources.color.mis_black_1))
                .positiveColor(context.getResources().getColor(AppResources.color.mis_black_1))
                .negativeColor(context.getResources().getColor(AppResources.color.mis_black_1))
                .build();
    }

}
