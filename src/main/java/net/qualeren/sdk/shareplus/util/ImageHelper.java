/*
 * Renders nine-patch PNG files into raw ARGB_8888 pixel arrays of a requested size, and encodes
 * such pixel arrays back into rotated JPEG files. Both loaders decode the file, wrap its
 * nine-patch chunk in a NinePatchDrawable, stretch it over a width-by-height bitmap and copy the
 * pixels out. The logo loader that takes no path tries three locations in turn. The loaders read
 * the static context, so setContext must run before any load call.
 */
package net.qualeren.sdk.shareplus.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.drawable.NinePatchDrawable;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import net.qualeren.sdk.PathConfig;

public class ImageHelper {
    private static final String TAG = ImageHelper.class.getName();

    /**
     * Null until setContext is called; the load methods call getResources and the directory
     * getters on it.
     */
    private static Context context = null;
    static private ByteBuffer byteBuffer = null;
    static private Canvas canvas = null;

    /**
     * Returns width*height*4 bytes, for example 8,000 for 100 by 20, or null when the file can't
     * be decoded or has no nine-patch chunk. Each call allocates a new buffer, so arrays returned
     * earlier stay intact.
     */
    public static byte[] loadNinePatch(String filepath, int width, int height) {
        Log.d(TAG, "loadNinePatch path = " + filepath);

        @SuppressWarnings("deprecation")
        Bitmap tmp = BitmapFactory.decodeFile(filepath);
        if (null == tmp || null == tmp.getNinePatchChunk()) {
            Log.e(TAG, "decode nine patch file error");
            return null;
        }
        NinePatch ninePatch = new NinePatch(tmp, tmp.getNinePatchChunk(), null);
        NinePatchDrawable drawable = new NinePatchDrawable(context.getResources(), ninePatch);

        // Bounds equal to the target size make the drawable stretch to fill it exactly.
        drawable.setBounds(0, 0, width, height);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        canvas = new Canvas(bitmap);
        drawable.draw(canvas);

        byteBuffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(byteBuffer);
        bitmap.recycle();

        Log.d(TAG, "loadNinePatch Done");

        return byteBuffer.array();
    }

    /**
     * Stops at the first of three locations that loads and returns 0; -1 means all three failed.
     */
    static public int loadNinePatchLogo(int width, int height, byte[] buffer) {
        int ret = loadNinePatchLogo("/sdcard/bottom_logo.png", width, height, buffer);

        if (-1 == ret) {
            ret = loadNinePatchLogo(context.getCacheDir().getAbsolutePath() + "/" + PathConfig.bottomLogoFilePath(".png"), width, height, buffer);
        }

        if (-1 == ret) {
            ret = loadNinePatchLogo(context.getFilesDir().getAbsolutePath() + "/" + PathConfig.bottomLogoFilePath(".png"), width, height, buffer);
        }

        return ret;
    }

    /**
     * Returns 0 or -1 instead of an array; buffer must hold at least width*height*4 bytes, or
     * System.arraycopy throws.
     */
    static public int loadNinePatchLogo(String filepath, int width, int height, byte[] buffer) {
        File nineFile = new File(filepath);
        if (!nineFile.exists()) {
            Log.e(TAG, filepath + " not exists");
            return -1;
        }

        Log.d(TAG, "loadNinePatch path = " + filepath);

        @SuppressWarnings("deprecation")
        Bitmap tmp = BitmapFactory.decodeFile(filepath);
        if (null == tmp) {
            Log.e(TAG, "decode nine patch file error");
            // An undecodable file, and below it a file without a nine-patch chunk, is deleted so
            // later calls skip it.
            nineFile.delete();
            return -1;
        }

        byte[] x9Chunk = tmp.getNinePatchChunk();
        if (null == x9Chunk) {
            Log.e(TAG, "getNinePatchChunk error");
            nineFile.delete();
            return -1;
        }

        NinePatch ninePatch = new NinePatch(tmp, x9Chunk, null);
        NinePatchDrawable drawable = new NinePatchDrawable(context.getResources(), ninePatch);

        drawable.setBounds(0, 0, width, height);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        if (null == bitmap) {
            Log.e(TAG, "create bitmap error");
            return -1;
        }

        canvas = new Canvas(bitmap);
        drawable.draw(canvas);

        int byteCount = bitmap.getByteCount();
        byteBuffer = ByteBuffer.allocate(byteCount);
        bitmap.copyPixelsToBuffer(byteBuffer);
        bitmap.recycle();

        System.arraycopy(byteBuffer.array(), 0, buffer, 0, byteCount);

        Log.d(TAG, "loadNinePatchLogo done");

        return 0;
    }

    /**
     * buffer must hold ARGB_8888 pixels for width by height; returns 0 on success, and -1 when the
     * file can't be opened or closed or compression fails.
     */
    static public int saveImage(byte[] buffer, int width, int height, int rotation, String filename) {
        Log.d(TAG, "saveImage to: " + filename + ",width=" + width + ",height=" + height + ",data.length=" + buffer.length);

        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        byteBuffer.clear();
        byteBuffer.put(buffer);
        // put leaves the position at the end, so rewinding lets copyPixelsFromBuffer read from the
        // first pixel.
        byteBuffer.position(0);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(byteBuffer);
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            // The negated angle turns the image counterclockwise; at 90 a 640 by 480 bitmap
            // becomes 480 by 640.
            matrix.postRotate(-rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        FileOutputStream out;
        try {
            out = new FileOutputStream(filename);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return -1;
        }
        boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return compressed ? 0 : -1;
    }

    static public void setContext(Context context) {
        ImageHelper.context = context;
    }

}
