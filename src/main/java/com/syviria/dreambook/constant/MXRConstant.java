package com.syviria.dreambook.constant;

import android.os.Environment;

import java.io.File;

/**
 * App-wide constants: the storage layout under the app's folder on external storage, the app id,
 * and the enums for book, read, event and UI states.
 */
public class MXRConstant {

    /** Sent as appId in every request header. */
    public static final String MXR_APPID = "10000000000000000000000000000001";
    public static final String MXR_CORP_NAME = "Syviria";
    public static final String SHARE_TITLE = "DreamBook";
    /** Start of the title of a shared topic; the topic name follows. */
    public static final String TOPIC_TITLE = SHARE_TITLE + " #";

    /** Set while the app is running: MainApplication sets it, MainManageActivity clears it. */
    public static boolean exist = false;

    // ---- storage: every path ends with "/" when it names a folder ----
    /** The app's folder; a book lives in APP_ROOT_PATH + guid. */
    public static final String APP_ROOT_PATH = Environment.getExternalStorageDirectory()
            + File.separator + "DreamBook" + File.separator;
    public static final String IMAGE_ROOT_PATH = APP_ROOT_PATH + "Images" + File.separator;
    /** Shared 3D resources, relative to the resource store root APP_ROOT_PATH + "DreamCommon". */
    public static final String COMMON_PATH = "DreamCommon" + File.separator;
    /** Marker folder of a book, appended to the book folder (which has no trailing "/"). */
    public static final String MARKERS_NAME = File.separator + "markers";
    /** Marker list of a book, appended to the book folder. */
    public static final String MARKER_CONFIG_PATH = MARKERS_NAME + File.separator + "config.json";
    /** Screenshots of a book are kept in SCREEN_SHOT_PATH + bookName. */
    public static final String SCREEN_SHOT_PATH = APP_ROOT_PATH + "ScreenShot" + File.separator;
    /** The picture Unity writes for a photo or a share. */
    public static final String SHARED_PICTURE = IMAGE_ROOT_PATH + "shared_picture.png";
    /** Where the camera writes a photo taken for an avatar. */
    public static final String PHOTO_TAKE_NAME = IMAGE_ROOT_PATH + "photo_take.jpg";
    public static final String EXAM_DREAM = IMAGE_ROOT_PATH + "Exam" + File.separator + "exam_dream.png";
    public static final String EXAM_TEXT_OUT = IMAGE_ROOT_PATH + "Exam" + File.separator + "exam_text.png";
    public static final String PASS_THROUGH_OUT = IMAGE_ROOT_PATH + "Exam" + File.separator + "pass_through.png";
    public static final String PASS_THROUGH_DREAM = IMAGE_ROOT_PATH + "Exam" + File.separator + "pass_dream.png";
    /** The last book store body, shown while offline. */
    public static final String BOOK_STORE_DATA_FILE = APP_ROOT_PATH + "Cache" + File.separator + "bookstore.json";
    /** Dream group caches: one folder per user, plus the recommended topics file. */
    public static final String DREAM_COMMENT_ROOT_PATH = APP_ROOT_PATH + "DreamGroup" + File.separator;
    /** String.format(DYNAMIC_LOCAL_DATA_FILE, userId). */
    public static final String DYNAMIC_LOCAL_DATA_FILE = DREAM_COMMENT_ROOT_PATH + "%s" + File.separator + "dynamics.json";
    public static final String RECOMMEND_TOPIC_LOCAL_DATA_FILE = DREAM_COMMENT_ROOT_PATH + "recommend_topics.json";
    /** Operations waiting for the network to be sent. */
    public static final String UNUPLOAD_BOOK_COMMENT_DATA_FILE = APP_ROOT_PATH + "Pending" + File.separator + "book_comments.json";
    public static final String UNUPLOAD_USER_COMMENT_DATA_FILE = APP_ROOT_PATH + "Pending" + File.separator + "user_comments.json";
    public static final String UNUPLOAD_DYNAMIC_DATA_FILE = APP_ROOT_PATH + "Pending" + File.separator + "dynamics.json";
    public static final String UNUPLOAD_DYNAMIC_COMMENT_DATA_FILE = APP_ROOT_PATH + "Pending" + File.separator + "dynamic_comments.json";

    /** The page a scanned exam QR code opens; callers append the qaId (and "&qId=..."). */
    public static final String EXAM_QRCODE = URLS.HOST + "/web/exam/share.html?qaId=";

    // ---- addresses of uploaded files; ImageUploader replaces them with the CDN the token names ----
    public static String DYNAMIC_IMAGE_URL = URLS.HOST + "/files/dynamic/";
    public static String LETTER_IMAGE_URL = URLS.LETTER_IMAGE_URL;
    public static String VIDEO_IMAGE_URL = URLS.HOST + "/files/video/";
    public static String AVATAR_IMAGE_URL = URLS.HOST + "/files/avatar/";
    public static String SCREENSHOT_IMAGE_URL = URLS.HOST + "/files/screenshot/";

    public enum ACCOUNT_TYPE {
        UN_KNOW, ECNU_ACCOUNT
    }

    public enum ACCOUNT2_TYPE {
        UN_KNOW, ECNU_ACCOUNT, ECNU_RELATE_ACCOUNT
    }

    public enum ACTION_TYPE {
        UN_KNOW, DE_ACTION_AUDIO, DE_ACTION_2D_IMAGE, DE_ACTION_2D_VIDEO, DE_ACTION_3D_MODEL,
        DE_ACTION_3D_COMMON_MODEL, DE_ACTION_3D_BUTTON, DE_ACTION_360_SCENE_IMAGE, DE_ACTION_GAME,
        DE_ACTION_WEBSITE, DE_ACTION_COMMENT, DE_ACTION_FACE_RECORD
    }

    public enum AD_TYPE {
        UN_KNOW, WEBSITE, APP
    }

    public enum AUDIO_TYPE {
        UN_KNOW, DEFAULT, CUSTOM, DIY_DEFAULT
    }

    public enum BANNER_TYPE {
        UN_KNOW, FAIL, WEB, BANNER, SEARCH, TOPIC, SPECIAL_TOPIC, QA
    }

    public enum BOOK_MODE_TYPE {
        UN_KNOW, OLD_BOOK, NEW_BOOK
    }

    public enum BOOK_STATE_TYPE {
        UN_KNOW, NO_DATA, COLLECT, WAIT, DOWNLOADING, PAUSE, DOWNLOADED, UPDATE
    }

    public enum BOOK_TYPE {
        NORMAL_BOOK, HAND_DRAW_ACTIVE_BOOK, HAND_DRAW_INACTIVE_BOOK, DIY_BOOK, CARD_DABAIKE,
        CURRICULUM_SCHEDULE, ECNU_BOOK, COLOR_EGG_BOOK
    }

    public enum CARD_TYPE {
        COGNITION, BAIKE, LISTEN, LOOK
    }

    public enum EDIT_TYPE {
        UN_EDIT, EDIT
    }

    /** The name is the prefix of event keys, e.g. "DE_EVENT_TRACKED+" + markerId. */
    public enum EVENT_TYPE {
        DE_EVENT_TRACKED, DE_EVENT_TOUCH_BUTTON, DE_EVENT_TOUCH_ZONE_BUTTON, DE_EVENT_TOUCH_MODEL,
        DE_EVENT_TOUCH_360_SCENE
    }

    public enum FRAGMENT_TYPE {
        BOOKSHELF, BOOKSTORE, BOOKMY, DREAMGROUP
    }

    public enum GENDER_TYPE_ENUM {
        MALE, FEMALE
    }

    /** Help screens; each is shown once (ARUtil.isHelpDue / markHelpShown). */
    public enum HELP_TYPE {
        HELP_01, HELP_02, HELP_03, HELP_05, HELP_07, HELP_08
    }

    public enum HINT_TYPE {
        HAND_DRAW_BOOK, FOUR_D_BOOK, PUZZLE_BOOK
    }

    public enum HTTP_STATE_TYPE {
        UN_KNOW
    }

    public enum IMAGE_ANIM_TYPE {
        ADD_IMAGE, ADD_DIY, CHANGE_MARKER
    }

    public enum LINE_COUNT_TYPE {
        UN_KNOW, LINE_2
    }

    public enum MODEL_TYPE {
        UN_KNOW, MODEL, GAME
    }

    public enum NORMAL_BOOK_READ_TYPE {
        UN_KOWN, OFFLINE, ONLINE
    }

    public enum READ_TYPE {
        OFFLINE, ONLINE, ONLINE_PAINT
    }

    public enum RETURN_TYPE {
        UN_KNOW, OFFLINE_4D_CLICK, SHOW_TRAIN_MARKER
    }

    public enum UNITY_RECORD_TYPE {
        TAKE_PHOTO, TAKE_PHOTO_SHARE, RECORD_VIDEO
    }

    public enum UNITY_SHARE_TYPE {
        TAKE_PHOTO, TAKE_PHOTO_SHARE, SHOW_PHOTO
    }
}
