/*
 * Lets the user free storage by clearing cache files or deleting finished books from the shelf.
 * Cache targets are each subdirectory of the comment root plus the recommended-topic data file.
 * Their total size is measured just before deletion and shown in a timed result dialog. Deleting
 * books posts a `BusLoadShelfBooks` event on `AppBus`, which this dialog also receives through
 * `clearBooks` while it is registered between `onActivityCreated` and `onDestroy`. That handler
 * shows the deleted count, then either keeps the dialog open if storage is still very low or
 * closes it.
 */
package com.syviria.dreambook.view.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.AppBus;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BusLoadShelfBooks;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.PreferenceUtil;
import com.syviria.dreambook.util.db.BookOrderDao;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ClearCacheDialog extends DialogFragment implements View.OnClickListener {

    private TextView clearCacheText;
    private TextView clearBookText;
    private Button closeButton;
    private TextView noRemindView;
    private RelativeLayout dialogLayout;
    private TextView remindContentText;
    private TextView clearCacheUnableText;
    private TextView clearBookUnableText;

    /**
     * Rebuilt by each `computeCacheSize` call; `deleteCacheFiles` deletes exactly this list, so it
     * must be filled first.
     */
    private List<String> cachePaths;
    private String cacheSizeText;

    /**
     * Static, so the value passed to the latest `newInstance` call applies to every instance
     * created afterwards.
     */
    private static boolean remindEnabled = false;

    public static ClearCacheDialog newInstance(boolean flag) {
        remindEnabled = flag;
        ClearCacheDialog clearCacheDialog = new ClearCacheDialog();
        return clearCacheDialog;
    }

    /**
     * The thresholds are strict. For example, 1536 bytes gives "1.50KB" and 5,242,880 gives
     * "5.00MB", but exactly 1024 falls through to "<1KB". A size of zero returns an empty string.
     */
    private String formatSize(long size) {
        long temGB = size - (1024 * 1024 * 1024);
        if (temGB > 0) {
            double a = size * 1.0;
            double b = (1024 * 1024 * 1024) * 1.0;
            return String.format("%.2f", (a / b)) + "GB";
        }

        long temMB = size - (1024 * 1024);
        if (temMB > 0) {
            double a = size * 1.0;
            double b = (1024 * 1024) * 1.0;
            return String.format("%.2f", (a / b)) + "MB";
        }
        long temKB = size - (1024);
        if (temKB > 0) {
            double a = size * 1.0;
            double b = (1024) * 1.0;
            return String.format("%.2f", (a / b)) + "KB";
        }

        if (size != 0) {

            return "<1KB";
        } else {

            return "";
        }
    }

    private void deleteCacheFiles() {
        if (cachePaths == null || cachePaths.isEmpty()) return;
        // The topic data entry is a single file, so it goes through `deleteFilePath`; every other
        // entry is a directory and is removed whole.
        for (String path : cachePaths){
            if (path.contains("TopicData")){
                FileUtils.deleteFilePath(path);
            } else {
                FileUtils.removeDirectory(path);
            }
        }
    }

    private void computeCacheSize() {
        collectCachePaths();
        File temFile = null;
        long totalSize = 0;
        for (String path : cachePaths) {
            temFile = new File(path);
            totalSize += FileUtils.getTotalSize(temFile);
        }

        cacheSizeText = formatSize(totalSize);
    }

    private void collectCachePaths() {
        cachePaths = new ArrayList<>();
        collectCacheDirs();
        collectTopicDataFile();
    }

    /**
     * Plain files directly under the root are neither measured nor deleted. `listFiles` returns
     * null when the root is missing or unreadable, and that case adds nothing. An `IOException`
     * stops the loop, so later directories are skipped.
     */
    private void collectCacheDirs(){
        File dreambookFile = new File(MXRConstant.DREAM_COMMENT_ROOT_PATH);
        File[] files = dreambookFile.listFiles();

        if (files != null && files.length > 0) {
            try {
                for (File file : files) {
                    if (file == null || !file.isDirectory()) continue;
                    cachePaths.add(file.getCanonicalPath());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The file's path is added whether or not the file exists on disk.
     */
    private void collectTopicDataFile(){
        File topicDataFile = new File(MXRConstant.RECOMMEND_TOPIC_LOCAL_DATA_FILE);
        if (topicDataFile != null) {
            try {
                cachePaths.add(topicDataFile.getCanonicalPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Swaps the clear-books action for its disabled view when no finished books remain.
     */
    private void updateButtons() {
        if (BookOrderDao.getInstance().getFinishedBooks(getActivity()).size() == 0) {
            clearBookText.setVisibility(View.GONE);
            clearBookUnableText.setVisibility(View.VISIBLE);
        } else {
            clearBookText.setVisibility(View.VISIBLE);
            clearBookUnableText.setVisibility(View.GONE);
        }
    }

    /**
     * Triggered by the event that the clear-books branch of `onClick` posts. The main layout and
     * close button are hidden while the count dialog shows, and after 2 seconds the storage check
     * decides whether to restore them or close this dialog.
     */
    @Subscribe
    public void clearBooks(BusLoadShelfBooks bookNums) {
        int deleteBooksNum = bookNums.getDeleteBooksNum();
        dialogLayout.setVisibility(View.INVISIBLE);
        closeButton.setVisibility(View.INVISIBLE);
        View viewHint = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_clear_layout, null);
        final PicDialog dialog = new PicDialog(getActivity());
        TextView textView = (TextView) viewHint.findViewById(R.id.txt_toastcontent);
        dialog.setCanceledOnTouchOutside(false);
        textView.setText(getString(R.string.already_delete_books, deleteBooksNum));
        dialog.setContentView(viewHint);
        dialog.show();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (FileUtils.isStorageVeryLow()) {    //存储空间仍然很小时保留清理界面，否则直接关闭
                    dialog.dismiss();
                    updateButtons();
                    closeButton.setVisibility(View.VISIBLE);
                    dialogLayout.setVisibility(View.VISIBLE);
                } else {
                    dialog.dismiss();
                    ClearCacheDialog.this.dismiss();
                }
            }
        }, 2000);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppBus.getInstance().register(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                dismiss();
                break;
            // Stores false under "is_clear_cache" before closing.
            case R.id.no_move_remind:
                PreferenceUtil.saveBoolean(getActivity(), "is_clear_cache", false);
                dismiss();
                break;
            // Timeline: the loading image shows while the sizing and deletion run on the main
            // thread. After 2 seconds it is replaced by the result dialog, and after 2 more
            // seconds that closes and the cache option turns into its disabled view.
            case R.id.clear_cache:
                dialogLayout.setVisibility(View.INVISIBLE);
                closeButton.setVisibility(View.INVISIBLE);
                View viewImage = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_image_load, null);
                final PicDialog dialogImage = new PicDialog(getActivity());
                dialogImage.setContentView(viewImage);
                dialogImage.setCanceledOnTouchOutside(false);
                dialogImage.show();

                //清理缓存
                computeCacheSize();
                deleteCacheFiles();
                View viewHint = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_clear_layout, null);
                final PicDialog dialog = new PicDialog(getActivity());
                TextView textView = (TextView) viewHint.findViewById(R.id.txt_toastcontent);
                dialog.setCanceledOnTouchOutside(false);
                textView.setText(getString(R.string.already_clear, cacheSizeText));
                dialog.setContentView(viewHint);
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        dialogImage.dismiss();
                        dialog.show();

                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                dialog.dismiss();
                                clearCacheUnableText.setVisibility(View.VISIBLE);
                                clearCacheText.setVisibility(View.GONE);
                                closeButton.setVisibility(View.VISIBLE);
                                dialogLayout.setVisibility(View.VISIBLE);
                            }
                        }, 2000);
                    }
                }, 2000);
                break;
            case R.id.clear_book:
                // Counts only the books actually deleted, so skipped placeholders are left out of
                // the number shown.
                int deleted = 0;
                for (Book book : BookOrderDao.getInstance().getFinishedBooks(getActivity())) {
                    // The shelf's "coming soon" placeholders have an empty GUID, whose book
                    // directory would be the app root itself.
                    if (TextUtils.isEmpty(book.getGUID())) continue;
                    BookOrderDao.getInstance().deleteBook(getActivity(), book.getGUID());
                    deleted++;
                }
                AppBus.getInstance().post(new BusLoadShelfBooks(deleted));
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);

        View view = inflater.inflate(R.layout.dialog_clear_cache_layout, container, false);
        clearCacheText = (TextView) view.findViewById(R.id.clear_cache);
        clearBookText = (TextView) view.findViewById(R.id.clear_book);
        closeButton = (Button) view.findViewById(R.id.btn_close);
        noRemindView = (TextView) view.findViewById(R.id.no_move_remind);
        remindContentText = (TextView) view.findViewById(R.id.remind_content);
        dialogLayout = (RelativeLayout)view.findViewById(R.id.relayout_dia);
        clearCacheUnableText = (TextView) view.findViewById(R.id.clear_cache_unable);
        clearBookUnableText = (TextView) view.findViewById(R.id.clear_book_unable);

        clearCacheText.setOnClickListener(this);
        clearBookText.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        noRemindView.setOnClickListener(this);
        updateButtons();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppBus.getInstance().unregister(this);
    }

    /**
     * Runs after `onCreateView` has set the views. When reminders are disabled, the "no remind"
     * option is hidden and the message switches to the alternate text.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!remindEnabled) {
            noRemindView.setVisibility(View.GONE);
            remindContentText.setText(getString(R.string.remind_content_two));
        }
    }

}
