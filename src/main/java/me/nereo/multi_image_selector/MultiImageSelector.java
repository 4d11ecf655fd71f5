package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the picker (MultiImageSelectorActivity) with the chosen options. The picked paths come
 * back to onActivityResult as the ArrayList&lt;String&gt; extra "select_result".
 */
public class MultiImageSelector {

    private boolean showCamera = true;
    private int maxCount = 9;
    private int mode = MultiImageSelectorActivity.MODE_MULTI;
    private boolean ordered;
    private Boolean showImage;
    private boolean showVideo;
    private boolean showPreview;
    private boolean showRetake;
    private boolean showGif = true;
    private final ArrayList<String> selected = new ArrayList<>();

    private MultiImageSelector() {
    }

    public static MultiImageSelector create() {
        return new MultiImageSelector();
    }

    /** A first tile that takes a photo with the camera. */
    public MultiImageSelector showCamera(boolean show) {
        showCamera = show;
        return this;
    }

    /** The most items multi() lets the user pick. */
    public MultiImageSelector count(int count) {
        maxCount = count;
        return this;
    }

    /** One item. */
    public MultiImageSelector single() {
        mode = MultiImageSelectorActivity.MODE_SINGLE;
        return this;
    }

    /** Up to count items. */
    public MultiImageSelector multi() {
        mode = MultiImageSelectorActivity.MODE_MULTI;
        return this;
    }

    /** Picks are numbered in the order made, and come back in that order. */
    public MultiImageSelector ordered() {
        ordered = true;
        return this;
    }

    /** Pictures are offered; by default they are, unless showVideo(true) was asked for. */
    public MultiImageSelector showImage(boolean show) {
        showImage = show;
        return this;
    }

    /** A tap on an item opens its preview instead of picking it. */
    public MultiImageSelector showPreview(boolean show) {
        showPreview = show;
        return this;
    }

    /** The video preview offers a retake button. */
    public MultiImageSelector showRetake(boolean show) {
        showRetake = show;
        return this;
    }

    /** Videos are offered. */
    public MultiImageSelector showVideo(boolean show) {
        showVideo = show;
        return this;
    }

    /** GIF pictures are offered (the default). */
    public MultiImageSelector showGif(boolean show) {
        showGif = show;
        return this;
    }

    /** The caller's current picks, shown picked. */
    public MultiImageSelector selected(List<String> paths) {
        if (paths != null) {
            for (String path : paths) {
                if (!selected.contains(path)) {
                    selected.add(path);
                }
            }
        }
        return this;
    }

    /** Paths picked before, shown picked. */
    public MultiImageSelector origin(ArrayList<String> paths) {
        return selected(paths);
    }

    public void start(Activity activity, int requestCode) {
        activity.startActivityForResult(createIntent(activity), requestCode);
    }

    public void start(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(createIntent(fragment.getActivity()), requestCode);
    }

    private Intent createIntent(Context context) {
        Intent intent = new Intent(context, MultiImageSelectorActivity.class);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, showCamera);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, maxCount);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, mode);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_ORDERED, ordered);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_IMAGE, showImage != null ? showImage : !showVideo);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_VIDEO, showVideo);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_PREVIEW, showPreview);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_RETAKE, showRetake);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_GIF, showGif);
        intent.putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_DEFAULT_SELECTED_LIST, selected);
        return intent;
    }
}
