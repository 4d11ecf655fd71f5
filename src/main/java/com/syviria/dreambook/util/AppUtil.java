package com.syviria.dreambook.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syviria.collection.ReadingStatsTracker;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.LoginActivity;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.ResFile;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.view.dialog.PicDialog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * App-level helpers: login and network checks, toasts and toast dialogs, device and version
 * facts, formatting and validation of text, resource file paths, and small flags kept in the
 * "app_util" preferences.
 */
public class AppUtil {

    private static AppUtil instance = null;

    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** Request code of the permission request verifyAuthority makes. */
    private static final int REQUEST_PERMISSIONS = 0x71;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private final HashMap<String, Integer> lastRandom = new HashMap<String, Integer>();

    private AppUtil() {
    }

    public static synchronized AppUtil getInstance() {
        if (instance == null) {
            instance = new AppUtil();
        }
        return instance;
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app_util", Context.MODE_PRIVATE);
    }

    // ------------------------------------------------------------------ login and network

    /** True when a user is logged in. */
    public boolean isLoggedIn(Context context) {
        return DatabaseHelper.getInstance(context).findLoginUserId() != 0;
    }

    /** True when a network is connected. */
    public boolean isNetworkAvailable(Context context) {
        return ServiceHub.getInstance().getActiveNetwork(context) != null;
    }

    /** Asks the user to log in; the positive button opens the login screen. */
    public void showLoginPrompt(final Context context) {
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }
        DialogFactory.createCenteredDialogBuilder(context)
                .content(R.string.must_login)
                .positiveText(R.string.login_message)
                .negativeText(R.string.cancel_message)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        Intent intent = new Intent(context, LoginActivity.class);
                        if (!(context instanceof Activity)) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        context.startActivity(intent);
                    }
                })
                .show();
    }

    /** True when logged in; otherwise asks the user to log in and returns false. */
    public boolean checkLogin(Context context) {
        if (isLoggedIn(context)) {
            return true;
        }
        showLoginPrompt(context);
        return false;
    }

    /** True when online and logged in; otherwise tells the user what is missing. */
    public boolean checkLoginAndNetwork(Context context) {
        if (!isNetworkAvailable(context)) {
            showToastResId(context, R.string.network_error);
            return false;
        }
        return checkLogin(context);
    }

    /**
     * True when the permissions (the camera when null) are granted. When they are not and request
     * is set, the activity asks the user for them.
     */
    public boolean verifyAuthority(Activity activity, String[] permissions, boolean request) {
        if (activity == null) {
            return false;
        }
        String[] wanted = permissions != null ? permissions : new String[]{Manifest.permission.CAMERA};
        List<String> missing = new ArrayList<String>();
        for (String permission : wanted) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        if (request) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), REQUEST_PERMISSIONS);
        }
        return false;
    }

    // ------------------------------------------------------------------ toasts and toast dialogs

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * The app's centred toast. duration is Toast.LENGTH_SHORT / LENGTH_LONG, or a time in ms.
     */
    public void showCustomToast(Context context, final String text, final int duration) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast toast = ToastUtils.makeToast(text);
                if (duration == Toast.LENGTH_SHORT || duration == Toast.LENGTH_LONG) {
                    toast.setDuration(duration);
                    toast.show();
                } else {
                    ToastUtil.showToastFor(toast, Math.max(duration, 0));
                }
            }
        });
    }

    /** The app's toast with a string resource; a null context uses the application. */
    public void showToastResId(Context context, int resId) {
        Context ctx = context != null ? context : AppUtils.getContext();
        showCustomToast(ctx, ctx.getString(resId), Toast.LENGTH_SHORT);
    }

    /** A plain system toast shown for duration ms. */
    public void showToast(final Context context, final String text, final int duration) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showToastFor(Toast.makeText(context, text, Toast.LENGTH_SHORT), Math.max(duration, 0));
            }
        });
    }

    private Dialog buildToastDialog(Context context, String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_toast_layout, null);
        TextView content = (TextView) view.findViewById(R.id.txt_toastcontent);
        content.setText(text);
        final Dialog dialog = new PicDialog(context);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        view.findViewById(R.id.dialog_background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    private Dialog showDialogFor(Context context, String text, long millis) {
        final Dialog dialog = buildToastDialog(context, text);
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return dialog;
        }
        dialog.show();
        if (millis > 0) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (dialog.isShowing()) {
                        try {
                            dialog.dismiss();
                        } catch (IllegalArgumentException e) {
                            // the window went away with its activity
                        }
                    }
                }
            }, millis);
        }
        return dialog;
    }

    /** A toast-like dialog closing itself after 2 s (or on a tap). */
    public Dialog showToastDialog(Context context, String text) {
        return showDialogFor(context, text, 2000);
    }

    /** As showToastDialog, shown for millis ms. */
    public Dialog showToastDialogForMillis(Context context, String text, long millis) {
        return showDialogFor(context, text, millis);
    }

    /** As showToastDialog, shown for duration ms; 0 or less means the usual 2 s. */
    public Dialog showToastDialogForDuration(Context context, String text, int duration) {
        return showDialogFor(context, text, duration > 0 ? duration : 2000);
    }

    /** A toast-like dialog with a title line, shown for millis ms. */
    public Dialog showTitledToastDialog(Context context, String title, String message, long millis) {
        String text = TextUtils.isEmpty(title) ? message : title + "\n" + message;
        return showDialogFor(context, text, millis);
    }

    /** A toast-like dialog that stays until the caller dismisses it (or the user taps it). */
    public Dialog showPersistentToastDialog(Context context, String text) {
        return showDialogFor(context, text, 0);
    }

    // ------------------------------------------------------------------ device and app

    public String getAppVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** A random id made on first use and kept, standing for this installation. */
    public String getDeviceUuid(Context context) {
        SharedPreferences sp = prefs(context);
        String uuid = sp.getString("device_uuid", null);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
            sp.edit().putString("device_uuid", uuid).apply();
        }
        return uuid;
    }

    /** Maker, model and Android version of the device. */
    public String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    /** Maker, model and build id of the device, joined by "_". */
    public String getDeviceIdentifier() {
        return Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.ID;
    }

    /** 0 for mainland China, 1 for Hong Kong, Macao and Taiwan, 2 elsewhere (from the locale). */
    public int getCurrentRegion(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String country = locale == null ? "" : locale.getCountry();
        if ("CN".equals(country)) {
            return 0;
        }
        if ("HK".equals(country) || "MO".equals(country) || "TW".equals(country)) {
            return 1;
        }
        return 2;
    }

    public boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    public int getStatusBarHeight(Context context) {
        return ARUtil.getInstance().getStatusBarHeight(context);
    }

    public void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus == null) {
            focus = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** A fresh id for a view made in code. */
    public static int nextSequence() {
        return View.generateViewId();
    }

    /** Gives the data collection the identity of the logged-in user (or of the device). */
    public void reportCurrentUser(Context context) {
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        int userId = helper.findLoginUserId();
        String account = userId == 0 ? "" : helper.findLoginUserAccount();
        reportIdentity(context, account, userId == 0 ? 0 : helper.findLoginUserAccountType());
    }

    /** Gives the data collection the identity of the user who just logged in. */
    public void reportUserAnalytics(Context context, User user) {
        if (user == null) {
            reportCurrentUser(context);
        } else {
            reportIdentity(context, user.getAccount(), user.getAccountType());
        }
    }

    private void reportIdentity(Context context, String account, int userType) {
        String channel = ((MainApplication) context.getApplicationContext()).getChannel();
        ReadingStatsTracker.getInstance().setUserInfo(MXRConstant.MXR_APPID, account == null ? "" : account,
                getAppVersionName(context), channel == null ? "" : channel, getDeviceUuid(context), userType, 2);
    }

    // ------------------------------------------------------------------ text

    public boolean isPhoneNumber(String text) {
        return text != null && text.matches("1\\d{10}");
    }

    public boolean isEmail(String text) {
        return text != null && text.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }

    public boolean isEmailOrPhone(String text) {
        return isPhoneNumber(text) || isEmail(text);
    }

    /** True for text of ASCII letters and digits only (also for ""). */
    public boolean isAlphanumeric(String text) {
        return text != null && text.matches("[A-Za-z0-9]*");
    }

    /** True for a screenshot name: digits, "_", digits (date and time). */
    public boolean isValidIdFormat(String text) {
        return text != null && text.matches("\\d+_\\d+");
    }

    /** The topics of a text, written #topic#. */
    public List<String> extractHashtags(String text) {
        List<String> tags = new ArrayList<String>();
        if (text != null) {
            Matcher matcher = Pattern.compile("#([^#]+)#").matcher(text);
            while (matcher.find()) {
                tags.add(matcher.group(1));
            }
        }
        return tags;
    }

    /** The tag list id when it is made of ids (digits and commas), else "0". */
    public String getValidTagId(Context context, String tagId) {
        return tagId != null && tagId.matches("\\d+(,\\d+)*") ? tagId : "0";
    }

    /**
     * Percent-encodes the characters of an address that are not allowed in a URL (spaces,
     * non-ASCII), keeping its structure.
     */
    public String encodeUrl(String url) {
        if (url == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c > 0x20 && c < 0x7f && c != '"' && c != '<' && c != '>' && c != '\\' && c != '^'
                    && c != '`' && c != '{' && c != '|' && c != '}') {
                out.append(c);
            } else {
                try {
                    out.append(URLEncoder.encode(String.valueOf(c), "UTF-8").replace("+", "%20"));
                } catch (UnsupportedEncodingException e) {
                    out.append(c);
                }
            }
        }
        return out.toString();
    }

    /** Reads the text and returns its first line holding a "[", or null when none does. */
    public String readBracketContent(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.contains("[")) {
                return line;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ time and numbers

    public String getCurrentTimeString() {
        return new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date());
    }

    /** Milliseconds of a "yyyy-MM-dd HH:mm:ss" time; 0 when it does not parse. */
    public long parseTimeMillis(String time) {
        if (TextUtils.isEmpty(time)) {
            return 0;
        }
        try {
            return new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** "5 minutes ago" style text for a time in ms, in the device language. */
    public String formatRelativeTime(long millis) {
        return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /** formatRelativeTime of a "yyyy-MM-dd HH:mm:ss" time. */
    public String formatRelativeTimeString(String time) throws ParseException {
        return formatRelativeTime(new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(time).getTime());
    }

    /** "mm:ss" of a number of seconds, e.g. 75 gives "01:15". */
    public String formatDuration(int seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** A count for display: 12345 gives "1.2万" (ten thousands), smaller counts stay as they are. */
    public String formatCount(int count) {
        if (count < 10000) {
            return String.valueOf(count);
        }
        return String.format(Locale.US, "%.1f\u4e07", count / 10000f);
    }

    /** A random index below size, differing from the last one given for the book when it can. */
    public int randomInt(String guid, int size) {
        if (size <= 1) {
            return 0;
        }
        Integer last = lastRandom.get(guid);
        int index = random.nextInt(size);
        if (last != null && index == last) {
            index = (index + 1 + random.nextInt(size - 1)) % size;
        }
        lastRandom.put(guid, index);
        return index;
    }

    /**
     * A number from 1 to the book's marker count that stays the same through a day and changes
     * from day to day.
     */
    public int getDailyRandomNumber(String guid) {
        List<?> markers = BookParser.getInstance().getMarkers();
        int count = markers == null ? 0 : markers.size();
        if (count <= 1) {
            return 1;
        }
        Calendar now = Calendar.getInstance();
        long seed = (guid == null ? 0 : guid.hashCode()) * 31L + now.get(Calendar.YEAR) * 1000L
                + now.get(Calendar.DAY_OF_YEAR);
        return new Random(seed).nextInt(count) + 1;
    }

    // ------------------------------------------------------------------ bitmaps and drawables

    public Bitmap createQrCode(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        int size = 400;
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.RGB_565);
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The bitmap as JPEG, Base64 encoded without line breaks. */
    public String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP);
    }

    /** A copy of the bitmap with rounded corners of the given radius. */
    public Bitmap roundCorners(Bitmap bitmap, float radius) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    /** A rounded rectangle of fillColor with a strokeWidth border of strokeColor. */
    public Drawable createRoundedDrawable(float radius, float strokeWidth, int strokeColor, int fillColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(radius);
        drawable.setStroke(Math.round(strokeWidth), strokeColor);
        drawable.setColor(fillColor);
        return drawable;
    }

    // ------------------------------------------------------------------ files

    private static String fileNameOf(String url) {
        if (url == null) {
            return "";
        }
        String path = url;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Where a file of a book's file list is saved (zips unpack beside it). */
    public String getFilePathInDir(String url, String guid) {
        return ARUtil.getInstance().getAppDir(guid) + File.separator + fileNameOf(url);
    }

    /** Where preview page index (from 1) of a book is saved; its folder is made, as the download writes there at once. */
    public String getFilePathInDir(String guid, int index) {
        String path = ARUtil.getInstance().getPreviewImagePath(guid, index);
        new File(path).getParentFile().mkdirs();
        return path;
    }

    /** Where a file of a book's preview is saved; its folder is made, as the download writes there at once. */
    public String getDataPreviewFilePath(String url, String guid) {
        new File(ARUtil.getInstance().getDataPreviewDir(guid)).mkdirs();
        return ARUtil.getInstance().getDataPreviewDir(guid) + File.separator + fileNameOf(url);
    }

    /** Removes the preview download of a book, so it is fetched afresh. */
    public void clearPreviewCache(String guid) {
        if (!TextUtils.isEmpty(guid)) {
            FileUtils.deleteDirectoryTree(ARUtil.getInstance().getDataPreviewDir(guid));
        }
    }

    /** Where a shared resource (used by several books) is saved, under the common store. */
    public String getResFilePath(ResFile resFile) {
        return MXRConstant.APP_ROOT_PATH + MXRConstant.COMMON_PATH + fileNameOf(resFile.getUrl());
    }

    /** The folder a shared resource unpacks into. */
    public String getResFileDirPath(ResFile resFile) {
        String path = getResFilePath(resFile);
        int dot = path.lastIndexOf('.');
        return dot > path.lastIndexOf(File.separatorChar) ? path.substring(0, dot) : path;
    }

    /** The record of the shared resource's id and MD5, kept beside its folder. */
    public String getConfigJsonPath(ResFile resFile) {
        return getResFileDirPath(resFile) + ".json";
    }

    /** The launch image of a publisher, or "" when it has not been downloaded. */
    public String getLocalImagePath(Context context, String publishId) {
        String path = ARUtil.getInstance().getLaunchIconDir() + publishId + ".png";
        return FileUtils.fileExists(path) ? path : "";
    }

    /** Downloads the launch image of a publisher in the background, unless it is already there. */
    public void downloadImageIfAbsent(Context context, final String url, String publishId) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(publishId)) {
            return;
        }
        final String path = ARUtil.getInstance().getLaunchIconDir() + publishId + ".png";
        if (FileUtils.fileExists(path)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                File temp = new File(path + ".tmp");
                InputStream in = null;
                OutputStream out = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return;
                    }
                    FileUtils.createFileAndParents(temp.getAbsolutePath());
                    in = conn.getInputStream();
                    out = new FileOutputStream(temp);
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                    out.close();
                    in.close();
                    temp.renameTo(new File(path));
                } catch (IOException e) {
                    temp.delete();
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }

    // ------------------------------------------------------------------ user counts

    /** Adds one to the logged-in user's share count. */
    public void incrementSharedCount(Context context) {
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        User user = helper.findLoginUser();
        if (user != null) {
            user.setSharedCount(user.getSharedCount() + 1);
            helper.updateUser(user);
        }
    }

    // ------------------------------------------------------------------ flags

    /** True until the main screen has been opened once. */
    public boolean isFirstIn(Context context) {
        return prefs(context).getBoolean("first_in", true);
    }

    public void saveFirstIn(Context context, boolean first) {
        prefs(context).edit().putBoolean("first_in", first).apply();
    }

    /** True until a book page has been shown once. */
    public boolean isBookFirstIn(Context context) {
        return prefs(context).getBoolean("book_first_in", true);
    }

    public void saveBookFirstIn(Context context, boolean first) {
        prefs(context).edit().putBoolean("book_first_in", first).apply();
    }

    /** Set when a colour egg was received, so the shelf may be opened to show it. */
    public void saveCanGoToShelf(Context context, boolean can) {
        prefs(context).edit().putBoolean("can_go_to_shelf", can).apply();
    }

    /** True while the drawing hint of the hand-drawn book is due. */
    public boolean getHandDrawPref(Context context, String guid) {
        return prefs(context).getBoolean("hand_draw_" + guid, true);
    }

    public void saveHandDrawPref(Context context, String guid, boolean show) {
        prefs(context).edit().putBoolean("hand_draw_" + guid, show).apply();
    }

    /** Marks a book whose files failed to load for a fresh download. */
    public void saveRedownloadGuid(Context context, String guid) {
        prefs(context).edit().putString("redownload_guid", guid).putBoolean("redownload", true).apply();
    }

    public boolean needRedownloadBook(Context context) {
        return prefs(context).getBoolean("redownload", false);
    }

    public String getRedownloadGuid(Context context) {
        return prefs(context).getString("redownload_guid", "");
    }

    public void clearRedownloadFlag(Context context) {
        prefs(context).edit().putBoolean("redownload", false).remove("redownload_guid").apply();
    }

    /** The id of the last advert shown; -1 when none was. */
    public int getAdId(Context context) {
        return prefs(context).getInt("ad_id", -1);
    }

    public void saveAdId(Context context, int adId) {
        prefs(context).edit().putInt("ad_id", adId).apply();
    }

    /** Coins the last activation rewarded. */
    public void saveRewardCoinCount(Context context, int coins) {
        prefs(context).edit().putInt("reward_coin", coins).apply();
    }

    public int getRewardCoinCount(Context context) {
        return prefs(context).getInt("reward_coin", 0);
    }

    /** Name of the book the last activation unlocked. */
    public void saveUnlockName(Context context, String name) {
        prefs(context).edit().putString("unlock_name", name).apply();
    }

    public String getUnlockName(Context context) {
        return prefs(context).getString("unlock_name", "");
    }
}
