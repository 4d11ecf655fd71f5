/*
 * Creates MaterialDialog instances and preconfigured builders, taking colors from the given
 * Context's resources: the normal text color for content, a selector for the positive button and
 * the assistant color for the negative one. Some dialogs inflate a custom layout and wire views
 * inside it right after build, which works because build inflates the custom view; others attach
 * button callbacks that act on the Context when it is a BaseARActivity, on a Book, or on a
 * ShelfAdapter listener. showBookStatusDialog is the only method that shows a dialog itself; the
 * rest return a dialog or builder for the caller to fill and show.
 */
package com.syviria.dreambook.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.adapter.ShelfAdapter;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.MemoryNotEnoughCallback;
import com.syviria.dreambook.service.UpdateService;
import com.syviria.dreambook.view.widget.JustifyTextView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 工厂类，用于创建常用的Dialog
 */
public class DialogFactory {
	
	/**
	 * Centered title and white background but no text or buttons; callers add those through
	 * getBuilder, as showBookStatusDialog does.
	 */
	public static MaterialDialog buildDefaultDialog(Context context){
    	MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
        		.cancelable(true)
        		.canceledOnTouchOutside(true)
        		.titleGravity(GravityEnum.CENTER)
        		.contentColor(context.getResources().getColor(R.color.text_normal_color))
        		.positiveColor(context.getResources().getColorStateList(R.color.dialog_button_color_selector))
        		.negativeColor(context.getResources().getColor(R.color.text_assistant_color))
        		.backgroundColor(context.getResources().getColor(R.color.white));
        return builder.build();
    }
	
	/**
	 * The custom view is not wrapped in a scroll view (false), and the text goes into its
	 * JustifyTextView rather than the dialog's own content field.
	 */
	public static MaterialDialog buildTextDialog(Context context, String content){
    	MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
        		.cancelable(true)
        		.canceledOnTouchOutside(true)
        		.titleGravity(GravityEnum.CENTER)
        		.customView(R.layout.justify_text_view_layout, false)
        		.positiveColor(context.getResources().getColorStateList(R.color.dialog_button_color_selector))
        		.negativeColor(context.getResources().getColor(R.color.text_assistant_color))
        		.backgroundColor(context.getResources().getColor(R.color.white));
        MaterialDialog mMaterialDialog = builder.build();
        // getCustomView returns the inflated layout here because customView was set on the builder
        // before build.
        JustifyTextView tv=(JustifyTextView) mMaterialDialog.getCustomView().findViewById(R.id.jt_content);
        tv.setText(content);
        return mMaterialDialog;
    }
	
	/**
	 * notTip is shared: tapping the row toggles it, and both button callbacks receive the same
	 * object, so they hold the state the user left.
	 */
	public static MaterialDialog buildNotEnoughBookDialog(final Context context, final AtomicBoolean notTip){
    	MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
        		.cancelable(true)
        		.canceledOnTouchOutside(true)
        		.customView(R.layout.material_not_enough_book_layout, true)
        		.contentColor(context.getResources().getColor(R.color.text_normal_color))
        		.positiveText(context.getResources().getString(R.string.confirm_message))
        		.onPositive(new MemoryNotEnoughCallback(context, notTip))
        		.positiveColor(context.getResources().getColorStateList(R.color.dialog_button_color_selector))
        		.negativeText(context.getResources().getString(R.string.cancel_message))
        		.onNegative(new MemoryNotEnoughCallback(context, notTip))
        		.negativeColor(context.getResources().getColor(R.color.text_assistant_color));
        MaterialDialog mMaterialDialog = builder.build();
        final ImageView checkIcon = (ImageView) mMaterialDialog.getCustomView().findViewById(R.id.iv_check);
        LinearLayout noticeView = (LinearLayout) mMaterialDialog.getCustomView().findViewById(R.id.ll_not_tip);
        noticeView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Flips the flag and swaps the check drawable to match: true shows
				// continue_selected, false shows continue_select.
				if (notTip.get()) {
					notTip.set(false);
					checkIcon.setBackgroundResource(R.drawable.continue_select);
				} else {
					notTip.set(true);
					checkIcon.setBackgroundResource(R.drawable.continue_selected);
				}
			}
		});
        return mMaterialDialog;
    }
	
	/**
	 * Returns whether a dialog was shown: status 2 offers an upgrade, status 3 offers removal from
	 * the shelf, and every other status shows nothing and returns false.
	 */
	public static boolean showBookStatusDialog(final Context context, final Book book, final ShelfAdapter.ShelfActionListener listener){
		boolean showDialog = true;
		// The builder is taken from a built default dialog so it keeps that styling; show() on the
		// builder then builds and shows a new dialog, while this first one is never shown.
		MaterialDialog mMaterialDialog = buildDefaultDialog(context);
		MaterialDialog.Builder dialogLayout = mMaterialDialog.getBuilder();
		dialogLayout.cancelable(true).canceledOnTouchOutside(true);
		dialogLayout.onNegative(new MaterialDialog.SingleButtonCallback() {
			
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				dialog.dismiss();
			}
		}).negativeText(context.getResources().getString(R.string.cancel_message))
		.negativeColor(context.getResources().getColor(R.color.text_assistant_color));
		switch (book.getBookStatus()) {
		case 2:
			dialogLayout.content(context.getResources().getString(R.string.need_upgrade))
			.positiveColor(context.getResources().getColorStateList(R.color.dialog_button_color_selector))
			.onPositive(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog dialog, DialogAction which) {
					// extStr2 is passed to UpdateService as the "url" extra; when it is null or
					// empty a failure toast appears for 2000 ms instead.
					String url = book.getExtStr2();
					if(!TextUtils.isEmpty(url)){
						Intent broadIntent = new Intent(context, UpdateService.class);
						broadIntent.putExtra("url", url);
						context.startService(broadIntent);
					}else{
						AppUtil.getInstance().showCustomToast(context, context.getString(R.string.app_download_failed), 2000);
					}
				}
			})
			.positiveText(context.getResources().getString(R.string.upgrade_now))
			.show();
			break;
		case 3:
			dialogLayout.content(context.getResources().getString(R.string.need_delete))
			.onPositive(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog dialog, DialogAction which) {
					// With a null listener the delete button does nothing.
					if (listener != null) {
						listener.onBookRemove(book);
					}
				}
			})
			.positiveColor(context.getResources().getColorStateList(R.color.dialog_button_color_selector))
			.positiveText(context.getResources().getString(R.string.delete))
			.show();
			break;

		// For example status 1 ends here, so the caller can tell that no dialog appeared.
		default:
			showDialog = false;
			break;
		}
		return showDialog;
	}
	
	/**
	 * The delete button acts only when the Context is a BaseARActivity; with any other Context it
	 * does nothing.
	 */
	public static MaterialDialog buildDeleteAddPageDialog(final Context context){
    	MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
        		.cancelable(true)
        		.canceledOnTouchOutside(true)
        		.content(R.string.delete_add_page)
        		.contentColor(context.getResources().getColor(R.color.text_normal_color))
        		.positiveText(context.getResources().getString(R.string.delete))
        		.positiveColor(context.getResources().getColorStateList(R.color.dialog_button_color_selector))
        		.onPositive(new MaterialDialog.SingleButtonCallback() {
					
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
					    if(context instanceof BaseARActivity){
					        ((BaseARActivity)context).responseDeleteAddPage();
					    }
						
					}
				})
        		.negativeText(context.getResources().getString(R.string.cancel_message))
        		.negativeColor(context.getResources().getColor(R.color.text_assistant_color))
        		.onNegative(new MaterialDialog.SingleButtonCallback() {
					
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						dialog.dismiss();
					}
				});
        return builder.build();
    }
	
	/**
	 * The confirm button does nothing; it is the cancel button that calls MsgEnableTrackWhenGame
	 * when the Context is a BaseARActivity.
	 */
	public static MaterialDialog buildMsgEnableTrackDialog(final Context context,String info){
    	MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
        		.cancelable(true)
        		.canceledOnTouchOutside(true)
        		.content(info)
        		.contentColor(context.getResources().getColor(R.color.text_normal_color))
        		.positiveText(context.getResources().getString(R.string.confirm_message))
        		.positiveColor(context.getResources().getColorStateList(R.color.dialog_button_color_selector))
        		.onPositive(new MaterialDialog.SingleButtonCallback() {
					
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
					}
				})
        		.negativeText(context.getResources().getString(R.string.cancel_message))
        		.negativeColor(context.getResources().getColor(R.color.text_assistant_color))
        		.onNegative(new MaterialDialog.SingleButtonCallback() {
					
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
					    if(context instanceof BaseARActivity){
					        ((BaseARActivity)context).MsgEnableTrackWhenGame();
					    }

					}
				});
        return builder.build();
    }
	
	/**
	 * Like buildDefaultDialog but without a centered title or white background.
	 */
	public static MaterialDialog buildPlainDialog(Context context){
    	MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
        		.cancelable(true)
        		.canceledOnTouchOutside(true)
        		.contentColor(context.getResources().getColor(R.color.text_normal_color))
        		.positiveColor(context.getResources().getColorStateList(R.color.dialog_button_color_selector))
        		.negativeColor(context.getResources().getColor(R.color.text_assistant_color));
        return builder.build();
    }
	
	/**
	 * directAddress is shown in txt_content and the btn_close image dismisses the dialog; the two
	 * text buttons get no callbacks here.
	 */
	public static MaterialDialog buildNeedEntityDialog(final Context context, String directAddress){
    	MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
        		.cancelable(true)
        		.canceledOnTouchOutside(true)
        		.customView(R.layout.material_needentity_dialog, true)
        		.contentColor(context.getResources().getColor(R.color.text_normal_color))
        		.positiveText(context.getResources().getString(R.string.direct_download))
        		.positiveColor(context.getResources().getColorStateList(R.color.dialog_button_color_selector))
        		.negativeText(context.getResources().getString(R.string.buying_entity))
        		.negativeColor(context.getResources().getColor(R.color.text_assistant_color));
        final MaterialDialog dialog = builder.build();
        ImageView btnClose = (ImageView) dialog.getCustomView().findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();	
			}
		});
        TextView tv=(TextView) dialog.getCustomView().findViewById(R.id.txt_content);
        tv.setText(directAddress);
        return dialog;
    }
	
	/**
	 * Sets only the confirm text; the negative button gets a color but no text, and no callbacks
	 * are attached.
	 */
	public static MaterialDialog buildConfirmDialog(Context context){
    	MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
        		.cancelable(true)
        		.canceledOnTouchOutside(true)
        		.contentColor(context.getResources().getColor(R.color.text_normal_color))
        		.positiveText(context.getResources().getString(R.string.confirm_message))
        		.positiveColor(context.getResources().getColorStateList(R.color.dialog_button_color_selector))
        		.negativeColor(context.getResources().getColor(R.color.text_assistant_color));
        return builder.build();
    }
	
	/**
	 * Centered title from require_link with edit_layout as the body, wrapped in a scroll view
	 * (true); no button text is set here.
	 */
	public static MaterialDialog buildEditLinkDialog(Context context){
    	MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
        		.cancelable(true)
        		.canceledOnTouchOutside(true)
        		.title(R.string.require_link)
        		.titleGravity(GravityEnum.CENTER)
        		.customView(R.layout.edit_layout, true)
        		.positiveColor(context.getResources().getColorStateList(R.color.dialog_button_color_selector))
        		.negativeColor(context.getResources().getColor(R.color.text_assistant_color));
        return builder.build();
    }
	
	/**
	 * Returned unbuilt so callers can add text and buttons; touching outside does not cancel, and
	 * cancelable is left at the library default.
	 */
	public static MaterialDialog.Builder createDialogBuilder(Context context) {
		return new MaterialDialog.Builder(context)
				.canceledOnTouchOutside(false)
				.contentColor(context.getResources().getColor(R.color.text_normal_color))
				.positiveColor(context.getResources().getColorStateList(R.color.dialog_button_color_selector))
				.backgroundColor(context.getResources().getColor(R.color.white));
	}
	
	/**
	 * Differs from createDialogBuilder only by also setting the negative button color; cancelable
	 * is not set here either.
	 */
	public static MaterialDialog.Builder createDialogBuilderNoCancel(Context context) {
		return new MaterialDialog.Builder(context)
				.canceledOnTouchOutside(false)
				.contentColor(context.getResources().getColor(R.color.text_normal_color))
				.positiveColor(context.getResources().getColorStateList(R.color.dialog_button_color_selector))
				.negativeColor(context.getResources().getColor(R.color.text_assistant_color))
				.backgroundColor(context.getResources().getColor(R.color.white));
	}

	/**
	 * Same styling as buildDefaultDialog, but returned as a builder for the caller to extend.
	 */
	public static MaterialDialog.Builder createCenteredDialogBuilder(Context context) {
		return new MaterialDialog.Builder(context)
				.cancelable(true)
				.canceledOnTouchOutside(true)
				.titleGravity(GravityEnum.CENTER)
				.contentColor(context.getResources().getColor(R.color.text_normal_color))
				.positiveColor(context.getResources().getColorStateList(R.color.dialog_button_color_selector))
				.negativeColor(context.getResources().getColor(R.color.text_assistant_color))
				.backgroundColor(context.getResources().getColor(R.color.white));
	}
}
