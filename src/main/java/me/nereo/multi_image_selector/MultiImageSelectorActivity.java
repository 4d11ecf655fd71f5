package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.nereo.multi_image_selector.bean.ImageItem;
import me.nereo.multi_image_selector.utils.ScreenUtils;
import me.nereo.multi_image_selector.view.ImagePreviewDialog;
import me.nereo.multi_image_selector.view.VideoPreviewDialog;

/**
 * The picker: a grid of the device's pictures and/or videos (newest first), optionally led by a
 * camera tile. Picks are returned as the ArrayList&lt;String&gt; extra "select_result". Started
 * through MultiImageSelector.
 */
public class MultiImageSelectorActivity extends Activity implements AdapterView.OnItemClickListener {

    public static final String EXTRA_SELECT_COUNT = "max_select_count";
    public static final String EXTRA_SELECT_MODE = "select_count_mode";
    public static final String EXTRA_SHOW_CAMERA = "show_camera";
    public static final String EXTRA_ORDERED = "ordered";
    public static final String EXTRA_SHOW_IMAGE = "show_image";
    public static final String EXTRA_SHOW_VIDEO = "show_video";
    public static final String EXTRA_SHOW_PREVIEW = "show_preview";
    public static final String EXTRA_SHOW_RETAKE = "show_retake";
    public static final String EXTRA_SHOW_GIF = "show_gif";
    public static final String EXTRA_DEFAULT_SELECTED_LIST = "default_list";
    public static final String EXTRA_RESULT = "select_result";

    public static final int MODE_SINGLE = 0;
    public static final int MODE_MULTI = 1;

    /** ImageItem.mediaType of a picture and of a video. */
    public static final int MEDIA_IMAGE = 0;
    public static final int MEDIA_VIDEO = 2;

    /** selectImage's "from": a tap on a grid item, or on a check icon (in the grid or a preview). */
    private static final int FROM_GRID = 0;
    private static final int FROM_CHECK = 1;

    private static final int REQUEST_CAMERA = 100;

    /** Receives picks made in the preview dialogs. */
    public interface SelectionHandler {
        void onImageSelected(ImageItem item, int from);

        void deleteSelected();
    }

    private final ArrayList<String> selected = new ArrayList<>();
    private final List<ImageItem> items = new ArrayList<>();
    private int mode;
    private int maxCount;
    private boolean ordered;
    private boolean showCamera;
    private boolean showPreview;
    private boolean showRetake;
    private ImageAdapter adapter;
    private TextView sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mis_activity_default);
        Intent intent = getIntent();
        mode = intent.getIntExtra(EXTRA_SELECT_MODE, MODE_MULTI);
        maxCount = intent.getIntExtra(EXTRA_SELECT_COUNT, 9);
        ordered = intent.getBooleanExtra(EXTRA_ORDERED, false);
        showCamera = intent.getBooleanExtra(EXTRA_SHOW_CAMERA, true);
        showPreview = intent.getBooleanExtra(EXTRA_SHOW_PREVIEW, false);
        showRetake = intent.getBooleanExtra(EXTRA_SHOW_RETAKE, false);
        ArrayList<String> defaults = intent.getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST);
        if (defaults != null) {
            selected.addAll(defaults);
        }

        adapter = new ImageAdapter();
        GridView grid = (GridView) findViewById(R.id.grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
        sendButton = (TextView) findViewById(R.id.tv_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selected.isEmpty()) {
                    Toast.makeText(MultiImageSelectorActivity.this, R.string.mis_select_picture, Toast.LENGTH_SHORT).show();
                } else {
                    sendResult(selected);
                }
            }
        });
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        updateSendButton();
        loadMedia(intent.getBooleanExtra(EXTRA_SHOW_IMAGE, true), intent.getBooleanExtra(EXTRA_SHOW_VIDEO, false),
                intent.getBooleanExtra(EXTRA_SHOW_GIF, true));
    }

    /** Reads the media store on a worker thread and fills the grid. */
    private void loadMedia(final boolean images, final boolean videos, final boolean gif) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ImageItem> found = new ArrayList<>();
                if (images) {
                    query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MEDIA_IMAGE, gif, found);
                }
                if (videos) {
                    query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MEDIA_VIDEO, true, found);
                }
                Collections.sort(found, new Comparator<ImageItem>() {
                    @Override
                    public int compare(ImageItem a, ImageItem b) {
                        return Long.compare(b.dateTime, a.dateTime);
                    }
                });
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        items.clear();
                        items.addAll(found);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    private void query(Uri uri, int mediaType, boolean gif, List<ImageItem> into) {
        String[] columns = mediaType == MEDIA_VIDEO
                ? new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.Video.VideoColumns.DURATION}
                : new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE};
        Cursor cursor;
        try {
            cursor = getContentResolver().query(uri, columns, null, null, null);
        } catch (SecurityException e) {
            // no permission to read the media store: nothing to offer
            return;
        }
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                String mimeType = cursor.getString(4);
                if (path == null || !new File(path).isFile() || !gif && "image/gif".equals(mimeType)) {
                    continue;
                }
                long duration = mediaType == MEDIA_VIDEO ? cursor.getLong(5) : 0;
                into.add(new ImageItem(path, cursor.getString(1), cursor.getLong(2) * 1000, duration,
                        cursor.getLong(3), 0, 0, mimeType, mediaType));
            }
        } finally {
            cursor.close();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (showCamera && position == 0) {
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (camera.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(camera, REQUEST_CAMERA);
            }
            return;
        }
        ImageItem item = adapter.getItem(position);
        if (!showPreview) {
            adapter.selectImage(item, FROM_GRID);
        } else if (item.mediaType == MEDIA_VIDEO) {
            new VideoPreviewDialog(this, item, showRetake, selected, false, ordered ? 1 : 0).show();
        } else {
            new ImagePreviewDialog(this, item, selected, false, ordered ? 1 : 0).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA || resultCode != RESULT_OK || data == null || data.getExtras() == null) {
            return;
        }
        // The camera hands back its photo as a small bitmap, which is kept as a JPEG file.
        Object photo = data.getExtras().get("data");
        File dir = getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
        if (!(photo instanceof Bitmap) || dir == null) {
            return;
        }
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        try {
            dir.mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try {
                ((Bitmap) photo).compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Toast.makeText(this, R.string.save_failure, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mode == MODE_SINGLE) {
            selected.clear();
        }
        if (selected.size() < getMaxSelectCount()) {
            selected.add(file.getPath());
        }
        sendResult(selected);
    }

    /** Returns the picks to the caller and closes the picker. */
    public void sendResult(ArrayList<String> paths) {
        Intent data = new Intent();
        data.putStringArrayListExtra(EXTRA_RESULT, new ArrayList<>(paths));
        setResult(RESULT_OK, data);
        finish();
    }

    /** Sharing from a preview hands the picks back as the result. */
    public void onShareSelected(ArrayList<String> paths) {
        sendResult(paths);
    }

    public int getMaxSelectCount() {
        return mode == MODE_SINGLE ? 1 : maxCount;
    }

    public ImageAdapter getImageAdapter() {
        return adapter;
    }

    public SelectionHandler getSelectionHandler() {
        return adapter;
    }

    private void updateSendButton() {
        sendButton.setText(getString(R.string.mis_send_count, selected.size()));
    }

    /** The grid: the camera tile (if shown), then the media items. */
    public class ImageAdapter extends BaseAdapter implements SelectionHandler {

        private int offset() {
            return showCamera ? 1 : 0;
        }

        @Override
        public int getCount() {
            return items.size() + offset();
        }

        @Override
        public ImageItem getItem(int position) {
            return position < offset() ? null : items.get(position - offset());
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /** Picks the item, or drops it when picked; a grid tap in single mode returns it at once. */
        public void selectImage(ImageItem item, int from) {
            if (selected.contains(item.path)) {
                selected.remove(item.path);
            } else if (mode == MODE_SINGLE) {
                selected.clear();
                selected.add(item.path);
                if (from == FROM_GRID) {
                    sendResult(selected);
                    return;
                }
            } else if (selected.size() >= maxCount) {
                Toast.makeText(MultiImageSelectorActivity.this, getString(R.string.mis_msg_amount_limit, maxCount),
                        Toast.LENGTH_SHORT).show();
            } else {
                selected.add(item.path);
            }
            notifyDataSetChanged();
            updateSendButton();
        }

        @Override
        public void onImageSelected(ImageItem item, int from) {
            selectImage(item, from);
        }

        /** Deletes the picked files and drops them from the grid. */
        @Override
        public void deleteSelected() {
            for (int i = items.size() - 1; i >= 0; i--) {
                if (selected.contains(items.get(i).path)) {
                    new File(items.get(i).path).delete();
                    items.remove(i);
                }
            }
            selected.clear();
            notifyDataSetChanged();
            updateSendButton();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.mis_list_item_image, parent, false);
            ImageView image = (ImageView) view.findViewById(R.id.image);
            ImageView selectIcon = (ImageView) view.findViewById(R.id.iv_select);
            TextView number = (TextView) view.findViewById(R.id.tv_image_num);
            final ImageItem item = getItem(position);
            number.setVisibility(View.GONE);
            Picasso.with(MultiImageSelectorActivity.this).cancelRequest(image);
            if (item == null) {
                image.setImageResource(android.R.drawable.ic_menu_camera);
                selectIcon.setVisibility(View.GONE);
                return view;
            }
            int size = ScreenUtils.dp2px(MultiImageSelectorActivity.this, 100);
            if (item.mediaType == MEDIA_VIDEO) {
                image.setImageResource(R.drawable.mis_default_error);
            } else {
                Picasso.with(MultiImageSelectorActivity.this).load(new File(item.path)).resize(size, size).centerCrop()
                        .error(R.drawable.mis_default_error).into(image);
            }
            selectIcon.setVisibility(mode == MODE_SINGLE && !showPreview ? View.GONE : View.VISIBLE);
            int index = selected.indexOf(item.path);
            if (index < 0) {
                selectIcon.setImageResource(R.drawable.uncheck);
            } else if (ordered) {
                selectIcon.setImageResource(R.drawable.check_num);
                number.setVisibility(View.VISIBLE);
                number.setText(String.valueOf(index + 1));
            } else {
                selectIcon.setImageResource(R.drawable.check);
            }
            selectIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectImage(item, FROM_CHECK);
                }
            });
            return view;
        }
    }
}
