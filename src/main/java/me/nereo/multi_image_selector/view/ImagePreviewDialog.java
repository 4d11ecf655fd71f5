/*
 * Shows one image full screen in a transparent dialog, with a top bar and a bottom bar that a tap
 * on the image hides or shows. In normal mode the bottom bar offers select and send, which call
 * into the hosting MultiImageSelectorActivity and its image adapter. In dialog mode another bottom
 * bar offers share and delete of the current selection. The selected-path list is stored by
 * reference rather than copied, and the counts shown after a select click are read back from it
 * after the adapter call.
 */
package me.nereo.multi_image_selector.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

import me.nereo.multi_image_selector.AppResources;
import me.nereo.multi_image_selector.MultiImageSelectorActivity;
import me.nereo.multi_image_selector.bean.ImageItem;
import me.nereo.multi_image_selector.utils.DialogUtils;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImagePreviewDialog extends Dialog implements View.OnClickListener,PhotoViewAttacher.OnViewTapListener{
    /**
     * Time of the last click that was accepted, used to drop clicks that come within 400 ms of it.
     */
    private long lastClickTime;
    private Context context;
    private ImageItem image;
    /**
     * This empty list is replaced by the constructor's argument.
     */
    private ArrayList<String> selectedImages = new ArrayList<>();
    /**
     * True while the top bar and the bottom bar for the current mode are shown; updateViews sets
     * it and each tap on the image flips it.
     */
    private boolean barsVisible;
    /**
     * True shows the share/delete bar in place of the select/send bar.
     */
    private boolean dialogMode;
    /**
     * 0 shows a plain check mark; any other value shows a check with the item's 1-based position
     * in the selection.
     */
    private int selectMode;
    private LinearLayout topBar;
    private ImageView backButton;
    private ImageView selectButton;
    private PhotoView photoView;
    private RelativeLayout bottomBar;
    private TextView sendButton;
    private RelativeLayout dialogBottomBar;
    private ImageView shareButton;
    private ImageView deleteButton;
    private TextView imageNumText;
    /**
     * Window setup runs here, before onCreate sets the content view, because requestWindowFeature
     * is only allowed before content is added. The same style resource serves as both the dialog
     * theme and the window animation.
     */
    public ImagePreviewDialog(Context context, ImageItem image, ArrayList<String> selectedImages, boolean dialogMode,int selectMode) {
        super(context, AppResources.style.mis_Model_Dialog_Transparent);
        this.context = context;
        this.image = image;
        this.selectedImages = selectedImages;
        this.dialogMode = dialogMode;
        this.selectMode = selectMode;
        getWindow().setWindowAnimations(AppResources.style.mis_Model_Dialog_Transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Valid only after setContentView; before that findViewById finds none of these ids and the
     * later steps fail on null views.
     */
    private void initViews() {
        topBar = (LinearLayout) findViewById(AppResources.id.ll_top);
        backButton = (ImageView) findViewById(AppResources.id.iv_back);
        selectButton = (ImageView) findViewById(AppResources.id.iv_select);
        photoView = (PhotoView) findViewById(AppResources.id.pv_image);
        bottomBar = (RelativeLayout) findViewById(AppResources.id.rl_bottom);
        sendButton = (TextView) findViewById(AppResources.id.tv_send);
        dialogBottomBar = (RelativeLayout) findViewById(AppResources.id.rl_dialog_bottom_view);
        shareButton = (ImageView) findViewById(AppResources.id.iv_dialog_share);
        deleteButton = (ImageView) findViewById(AppResources.id.iv_dialog_delete);
        imageNumText = (TextView) findViewById(AppResources.id.tv_image_num);
    }

    /**
     * Buttons on both bottom bars are bound whatever the mode; a bar set to GONE receives no
     * clicks.
     */
    private void bindListeners() {
        backButton.setOnClickListener(this);
        selectButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        photoView.setOnViewTapListener(this);
        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    private void updateViews() {
        if (!TextUtils.isEmpty(image.path)) {
            // canvasMode true keeps the decoder's default pixel format rather than RGB_565.
            photoView.setImageBitmap(loadBitmap(image.path,true));
        } else {
            photoView.setImageResource(AppResources.drawable.mis_default_error);
        }
        // indexOf + 1 turns the 0-based list index into the number shown, so the third selected
        // path shows 3.
        if (selectedImages.contains(image.path)) {
            if (selectMode == 0) {
                selectButton.setImageResource(AppResources.drawable.check);
                imageNumText.setVisibility(View.GONE);
            } else {
                selectButton.setImageResource(AppResources.drawable.check_num);
                imageNumText.setVisibility(View.VISIBLE);
                imageNumText.setText(String.valueOf(selectedImages.indexOf(image.path)+1));
            }
        } else {
            selectButton.setImageResource(AppResources.drawable.uncheck);
            imageNumText.setVisibility(View.GONE);
        }
        sendButton.setText(context.getString(AppResources.string.mis_send_count,selectedImages.size()));
        // Both bars start out visible, which is why barsVisible ends up true.
        topBar.setVisibility(View.VISIBLE);
        if (dialogMode) {
            dialogBottomBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.GONE);
        } else {
            dialogBottomBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.VISIBLE);
        }
        barsVisible = true;
    }

    /**
     * Dismisses this preview; the delete confirmation callback uses it so that the preview is
     * closed, not the confirmation dialog passed to that callback.
     */
    private void closeDialog(){
        dismiss();
    }

    /* 加载 View 上面的 位图 canvasMode 为 true的时候 传递 RGB888 */
    public Bitmap loadBitmap(String path, boolean canvasMode) {

        // An empty or null path returns null without touching the file system.
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into outWidth and outHeight and allocates no
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // If the file cannot be decoded, both sizes come back as -1, no sample size is set, and
        // the second decode also returns null.
        int shortSide = Math.min(options.outWidth, options.outHeight); // 获得短边的长度
        int longSide = Math.max(options.outWidth, options.outHeight);

        // A short side over 1600 halves each dimension, and 801 to 1600 keeps full size. 800 or
        // less leaves the default, which the decoder treats as 1. A long side over 6400 overrides
        // all of these with 4, so a 1000x7000 image decodes at about 250x1750.
        if (shortSide > 1600) {
            options.inSampleSize = 2;
        } else if (shortSide > 800) {
            options.inSampleSize = 1;
        }
        if (longSide >6400){
            options.inSampleSize = 4;
        }

        // RGB_565 uses 2 bytes per pixel instead of the default ARGB_8888's 4.
        if (!canvasMode) {
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        }

        // Must be reset, or the second decode would again return only bounds.
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(path, options);
    }

    @Override
    public void onViewTap(View view, float x, float y) {
        // The id check ignores taps reported for any view other than the photo; only the bottom
        // bar for the current mode is toggled along with the top bar.
        if (view != null && AppResources.id.pv_image == view.getId()) {
            if (barsVisible) {
                if (dialogMode) {
                    topBar.setVisibility(View.GONE);
                    dialogBottomBar.setVisibility(View.GONE);
                } else {
                    topBar.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.GONE);
                }
                barsVisible = false;
            } else {
                if (dialogMode) {
                    topBar.setVisibility(View.VISIBLE);
                    dialogBottomBar.setVisibility(View.VISIBLE);
                } else {
                    topBar.setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.VISIBLE);
                }
                barsVisible = true;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // 忽略 400ms 内的重复点击
        if (System.currentTimeMillis() - lastClickTime < 400) return;
        // Only accepted clicks reset the timer: with clicks at 0, 300 and 450 ms, the one at 300
        // is dropped and the one at 450 goes through.
        lastClickTime = System.currentTimeMillis();
        if (view != null) {
            if (AppResources.id.iv_back == view.getId()){
                dismiss();
            }
            else if (AppResources.id.iv_select == view.getId()) {
                // Only the icons change here. The adapter call below runs on every select click,
                // whether the item was already selected, newly added or refused at the limit.
                if (selectedImages.contains(image.path)) {
                    selectButton.setImageResource(AppResources.drawable.uncheck);
                    imageNumText.setVisibility(View.GONE);
                } else if (context instanceof MultiImageSelectorActivity){
                    // At the activity's maximum count the icon stays unchecked.
                    if (selectedImages.size()!=((MultiImageSelectorActivity)context).getMaxSelectCount()) {
                        if (selectMode == 0) {
                            selectButton.setImageResource(AppResources.drawable.check);
                            imageNumText.setVisibility(View.GONE);
                        } else {
                            selectButton.setImageResource(AppResources.drawable.check_num);
                            imageNumText.setVisibility(View.VISIBLE);
                            // A newly added item goes at the end, so its badge is the current size
                            // plus 1: with 2 already selected it shows 3.
                            imageNumText.setText(String.valueOf(selectedImages.size()+1));
                        }
                    }
                }
                ((MultiImageSelectorActivity)context).getImageAdapter().selectImage(image, 1);
                // Read after the adapter call so that the count reflects the selection after this
                // click.
                sendButton.setText(context.getString(AppResources.string.mis_send_count,selectedImages.size()));
            } else if (AppResources.id.tv_send == view.getId()) {
                // With nothing selected, send only shows a toast; otherwise the whole selection
                // goes back to the activity and the preview closes.
                if (selectedImages.size() == 0) {
                    Toast.makeText(context, context.getString(AppResources.string.mis_select_picture), Toast.LENGTH_SHORT).show();
                } else {
                    ((MultiImageSelectorActivity)context).sendResult(selectedImages);
                    dismiss();
                }
            }else if (view.getId() == AppResources.id.iv_dialog_share) {
                // With one item selected, share returns it the same way send does; with more than
                // one it opens a confirmation dialog.
                if (selectedImages.size() == 0) {
                    Toast.makeText(context, context.getString(AppResources.string.mis_select_picture), Toast.LENGTH_SHORT).show();
                } else if (selectedImages.size() == 1){
                    ((MultiImageSelectorActivity)context).sendResult(selectedImages);
                    dismiss();
                } else if (selectedImages.size() > 1) {
                    DialogUtils.createDialog(context)
                            .getBuilder()
                            .content(AppResources.string.mis_str_share_content)
                            .positiveText(AppResources.string.mis_str_share_ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {

                                }
                            })
                            .negativeText(AppResources.string.mis_str_share_cancel)
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {

                                }
                            })
                            .show();
                }
            } else if (view.getId() == AppResources.id.iv_dialog_delete) {
                // Confirming asks the activity's adapter to delete the selection and then closes
                // this preview; cancelling closes only the confirmation.
                if (selectedImages.size() == 0) {
                    Toast.makeText(context, context.getString(AppResources.string.mis_select_picture), Toast.LENGTH_SHORT).show();
                } else {
                    DialogUtils.createDialog(context)
                            .getBuilder()
                            .content(AppResources.string.mis_str_delete_content)
                            .positiveText(AppResources.string.mis_str_delete_ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    ((MultiImageSelectorActivity)context).getImageAdapter().deleteSelected();
                                    closeDialog();
                                }
                            })
                            .negativeText(AppResources.string.mis_str_delete_cancel)
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, and both bindListeners and updateViews need the
        // views that initViews finds, so this order is fixed.
        setContentView(AppResources.layout.dialog_select_image_preview_layout);
        initViews();
        bindListeners();
        updateViews();
    }

}
