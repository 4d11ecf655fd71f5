/*
 * Maps the app's users, linked third-party accounts, books, download progress, hot points and
 * inbox messages onto one SQLite database, and converts rows to and from the model objects. A
 * single helper instance is shared through getInstance; it keeps the application context, which
 * the user and hot-point paths also pass to HotPointDao and ARUtil. Writes go through insertRow,
 * updateRows and deleteRows, which hold one static lock. Reads go through queryRows and are turned
 * into objects by cursorToUser and cursorToBook. Many lookups are scoped to the row whose isLogin
 * flag is 1, so logging in and out changes what those methods return.
 */
package com.syviria.dreambook.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.syviria.dreambook.model.AuthUser;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.CacheProgress;
import com.syviria.dreambook.model.HotPoint;
import com.syviria.dreambook.model.LoadInfor;
import com.syviria.dreambook.model.Message;
import com.syviria.dreambook.model.Notice;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.download.CacheManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * SQLiteOpenHelper subclass that owns the table schema, its versioned upgrades and every read and
 * write helper. Callers get it through getInstance and never construct it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * userID is a plain primary key with no AUTOINCREMENT, so insertUser must supply it. The
     * deltaHotPointCount column is created but userToValues never writes it; that count is stored
     * through HotPointDao instead.
     */
    private final String userTableSql = "create table User(" +
            "userID INTEGER DEFAULT 0 PRIMARY KEY," +
            "name VARCHAR DEFAULT ''," +
            "account VARCHAR DEFAULT ''," +
            "psw VARCHAR DEFAULT ''," +
            "accountType INTEGER DEFAULT 0," +
            "accountSource INTEGER DEFAULT 0," +
            "gender SMALLINT DEFAULT 1," +
            "grade VARCHAR DEFAULT ''," +
            "imgPath VARCHAR DEFAULT ''," +
            "hotPointCount INTEGER DEFAULT 0," +
            "onLineCount INTEGER DEFAULT 0," +
            "offLineCount INTEGER DEFAULT 0," +
            "sharedCount INTEGER DEFAULT 0," +
            "passKid INTEGER DEFAULT 0," +
            "isNeedUpload SMALLINT DEFAULT 0," +
            "isLogin SMALLINT DEFAULT 0," +
            "serverURL VARCHAR DEFAULT ''," +
            "schoolID VARCHAR DEFAULT ''," +
            "schoolName VARCHAR DEFAULT ''," +
            "classID VARCHAR DEFAULT ''," +
            "className VARCHAR DEFAULT ''," +
            "provinceID VARCHAR DEFAULT ''," +
            "provinceName VARCHAR DEFAULT ''," +
            "cityID VARCHAR DEFAULT ''," +
            "cityName VARCHAR DEFAULT ''," +
            "areaID VARCHAR DEFAULT ''," +
            "areaName VARCHAR DEFAULT ''," +
            "deltaHotPointCount INTEGER DEFAULT 0," +
            "mxrCoin VARCHAR DEFAULT '0',"+
            "deviceId VARCHAR DEFAULT ''," +
            "userPressIds VARCHAR DEFAULT ''," +
            "userAuthority SMALLINT DEFAULT 0," +
            "extStr1 VARCHAR DEFAULT ''," +  //手机号
            "extStr2 VARCHAR DEFAULT ''," +  //年龄
            "extInt1 INTEGER DEFAULT 0," + //是否真实登录
            "extInt2 INTEGER DEFAULT 0);";


    /**
     * Rows are looked up by the pair userID plus accountType in saveAuthUser and isAuthorized, not
     * by the autoincrement id.
     */
    private final String authUserTableSql = "create table AuthUser(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "userID INTEGER REFERENCES User(userID) ON DELETE CASCADE ON UPDATE CASCADE," +
            "authUserID INTEGER DEFAULT 0," +
            "name VARCHAR DEFAULT ''," +
            "account VARCHAR DEFAULT ''," +
            "psw VARCHAR DEFAULT ''," +
            "accountType INTEGER DEFAULT 0," +
            "gender SMALLINT DEFAULT 0," +
            "imgPath VARCHAR DEFAULT ''," +
            "isAuthorized SMALLINT DEFAULT 0," +
            "serverURL VARCHAR DEFAULT ''," +
            "extStr1 VARCHAR DEFAULT ''," +
            "extStr2 VARCHAR DEFAULT ''," +
            "extInt1 INTEGER DEFAULT 0," +
            "extInt2 INTEGER DEFAULT 0);";


    /**
     * Every Book lookup in this class keys on guid, which is not declared unique; saveBook and
     * saveBookProgress check for an existing row before inserting. extInt2 holds the read flag
     * inverted (0 means read), and orderIndex, readIndex and downloadIndex start at -2 until a
     * value is written.
     */
    private final String bookTableSql = "create table Book(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "guid VARCHAR DEFAULT ''," +
            "path VARCHAR DEFAULT ''," +
            "isbn VARCHAR DEFAULT ''," +
            "bookID VARCHAR DEFAULT ''," +      //图书ID
            "bookName VARCHAR DEFAULT ''," +
            "pressID VARCHAR DEFAULT ''," +
            "pressName VARCHAR DEFAULT ''," +
            "author VARCHAR DEFAULT ''," +
            "splashImgPath VARCHAR DEFAULT ''," +
            "coverImgPath VARCHAR DEFAULT ''," +
            "downloadPercent REAL DEFAULT 0," +
            "totalSize REAL DEFAULT 0," +
            "hotPoints INTEGER DEFAULT 0," +
            "readedHotPoints INTEGER DEFAULT 0," +
            "readTime INTEGER DEFAULT 0," +
            "seriesID INTEGER DEFAULT 0," +
            "series VARCHAR DEFAULT ''," +      //书的系列名
            "bookType VARCHAR DEFAULT '0'," +
            "loadState INTEGER DEFAULT 0," +
            "lastReadIndex INTEGER DEFAULT 0," +
            "createDate VARCHAR DEFAULT ''," +
            "fileListURL VARCHAR DEFAULT ''," +
            "updateState INTEGER DEFAULT 0," +
            "orderIndex INTEGER DEFAULT -2," +
            "readIndex INTEGER DEFAULT -2," +
            "downloadIndex INTEGER DEFAULT -2," +
            "extStr1 VARCHAR DEFAULT ''," +     //目录标签列表
            "extStr2 VARCHAR DEFAULT ''," +     //目录的id
            "extInt1 INTEGER DEFAULT 0," +
            "extInt2 INTEGER DEFAULT 0," +
            "loadType INTEGER DEFAULT 0,"+
            "createrUserID VARCHAR DEFAULT ''," +    //创建用户ID
            "bookSource INTEGER DEFAULT 0," +       		 //图书来源
            "sourceContent VARCHAR DEFAULT ''," +
            "shelfType INTEGER DEFAULT 7," +
            "deletedPageNos VARCHAR DEFAULT ''," +
            "bookReadType INTEGER DEFAULT 0," +
            "bookCategory INTEGER DEFAULT 0," +    //图书的类型
            "bookDesc VARCHAR DEFAULT ''," +      //图书简介
            "isFreeByScan INTEGER DEFAULT 0," +  //是否扫文件添加得书
            "qaId INTEGER DEFAULT 0);";   // 图书的qaId


    /**
     * Holds the fields of a LoadInfor; deleteBookData removes its rows using
     * CacheManager.toPartGuid of the book guid rather than the guid itself.
     */
    private final String bookPartTwoInfoTableSql = "create table BookPartTwoInfo(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "guid VARCHAR DEFAULT ''," +
            "fileListURL VARCHAR DEFAULT ''," +
            "loadState INTEGER DEFAULT 0," +
            "bookName VARCHAR DEFAULT ''," +
            "createDate VARCHAR DEFAULT ''," +
            "totalSize REAL DEFAULT 0);";

    /**
     * Per-book pricing, lock and publisher data kept apart from Book and joined back in by
     * findBookCompat and findBookByGuid through the shared guid.
     */
    private final String bookCompatTableSql = "create table BookCompat(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "guid VARCHAR DEFAULT ''," +
            "lockedPage VARCHAR DEFAULT ''," +
            "unlockType INTEGER DEFAULT 0," +
            "bookPrice DOUBLE DEFAULT 0," +
            "publisherID INTEGER DEFAULT 0," +
            "bookMailUrl VARCHAR DEFAULT ''," +
            "readType INTEGER DEFAULT 0," +
            "extStr1 VARCHAR DEFAULT ''," +
            "extStr2 VARCHAR DEFAULT ''," +
            "extInt1 INTEGER DEFAULT 0," +
            "extInt2 INTEGER DEFAULT 0);";

    private final String readRecordTableSql = "create table ReadRecord (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "guid VARCHAR DEFAULT ''," +
            ")";

    /**
     * Folders have their own guid; BookFolderRelevance links them to books by guid pairs.
     */
    private final String bookFolderTableSql = "create table BookFolder(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "guid VARCHAR DEFAULT ''," +
            "name VARCHAR DEFAULT ''," +
            "tagId VARCHAR DEFAULT ''," +
            "createTime BIGINT DEFAULT 0," +
            "orderIndex INTEGER DEFAULT 0);";

    /**
     * Each row pairs one folder guid with one book guid, so a book can appear in several folders.
     */
    private final String bookFolderRelevanceTableSql = "create table BookFolderRelevance(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "folderGuid VARCHAR DEFAULT ''," +
            "bookGuid VARCHAR DEFAULT '');";

    private final String bookDetailTableSql = "create table BookDetail(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "bookDetailId VARCHAR DEFAULT ''," +
            "bookMailURL VARCHAR DEFAULT ''," +
            "bookDetailName VARCHAR DEFAULT ''," +
            "bookDetailSize INTEGER DEFAULT 0,"+
            "bookDesc VARCHAR DEFAULT ''," +
            "othersURL VARCHAR DEFAULT ''," +
            "previewPagePic VARCHAR DEFAULT ''," +
            "markerURL VARCHAR DEFAULT ''," +
            "xmlURL VARCHAR DEFAULT ''," +
            "modelURL VARCHAR DEFAULT ''," +
            "fromUser VARCHAR DEFAULT ''," +
            "extStr2 VARCHAR DEFAULT ''," +
            "extInt1 INTEGER DEFAULT 0," +
            "extInt2 INTEGER DEFAULT 0);";

    /**
     * One row per download url of a book guid; saveCacheProgress updates an existing guid plus url
     * pair instead of adding a second row.
     */
    private final String cacheProgressTableSql = "create table CacheProgress(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "url VARCHAR DEFAULT ''," +
            "progress INTEGER DEFAULT 0," +
            "guid VARCHAR DEFAULT '');";

    /**
     * hasRead has no default and is written from a Java boolean, which SQLite stores as 1 or 0;
     * findHotPointByFields treats only 1 as read.
     */
    private final String hotPointTableSql = "create table HotPoint(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "guid VARCHAR DEFAULT ''," +
            "actionID VARCHAR DEFAULT ''," +
            "hasRead NUMERIC," +
            "extStr1 VARCHAR DEFAULT ''," +
            "extStr2 VARCHAR DEFAULT ''," +
            "extInt1 INTEGER DEFAULT 0," +
            "extInt2 INTEGER DEFAULT 0);";

    /**
     * createTime is epoch milliseconds, filled by insertNotices from parseDateToMillis.
     * findMessages also returns rows whose userID is -1 to every user.
     */
    private final String inboxTableSql = "create table Inbox(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "msgID VARCHAR DEFAULT ''," +
            "userID INTEGER DEFAULT 0," +
            "msgTitle VARCHAR DEFAULT ''," +
            "msgURL VARCHAR DEFAULT ''," +
            "isImportant SMALLINT DEFAULT 0," +
            "msgPraise VARCHAR DEFAULT ''," +
            "msgThumbImg VARCHAR DEFAULT ''," +
            "createTime BIGINT DEFAULT 0," +
            "createName VARCHAR DEFAULT ''," +
            "createrType VARCHAR DEFAULT ''," +
            "hasRead SMALLINT DEFAULT 0);";

    /**
     * Per-user read and delete flags for a message id, with latestTime kept as text.
     */
    private final String inboxRecordTableSql = "create table InboxRecord(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "msgID VARCHAR DEFAULT ''," +
            "userID INTEGER DEFAULT 0," +
            "msgType INTEGER DEFAULT 0," +
            "hasDelete SMALLINT DEFAULT 0," +
            "hasRead SMALLINT DEFAULT 0," +
            "latestTime VARCHAR DEFAULT '');";

    private final String activationTableSql = "create table Activation(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "userID INTEGER DEFAULT 0," +
            "deviceID VARCHAR DEFAULT ''," +
            "activationCode VARCHAR DEFAULT ''," +
            "bookGUID VARCHAR DEFAULT ''," +
            "activatState INTEGER DEFAULT 201000);";

    private final String serialUnlockTableSql = "create table SerialUnlock(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "serialNum VARCHAR DEFAULT '');";

    /**
     * Each alter statement adds a column that the create statements above already contain, so only
     * databases created by an older schema version need it; onUpgrade runs them by version
     * threshold.
     */
    private final String addBookFileListUrlSql = "alter table Book add column fileListURL VARCHAR DEFAULT '';";
    private final String addBookOrderIndexSql = "alter table Book add column orderIndex INTEGER DEFAULT -2;";
    private final String addBookReadIndexSql = "alter table Book add column readIndex INTEGER DEFAULT -2;";
    private final String addBookDownloadIndexSql = "alter table Book add column downloadIndex INTEGER DEFAULT -2;";
    private final String addBookUpdateStateSql = "alter table Book add column updateState INTEGER DEFAULT 0;";
    private final String addUserMxrCoinSql = "alter table User add column mxrCoin VARCHAR DEFAULT '0';";
    private final String addUserDeviceIdSql = "alter table User add column deviceId VARCHAR DEFAULT '';";
    private final String addUserDeltaHotPointCountSql = "alter table User add column deltaHotPointCount INTEGER DEFAULT 0;";
    private final String addUserGradeSql = "alter table User add column grade VARCHAR DEFAULT '';";
    private final String addBookAuthorSql = "alter table Book add column author VARCHAR DEFAULT '';";
    private final String addBookLoadTypeSql = "alter table Book add column loadType INTEGER DEFAULT 0;";
    private final String addBookCreaterUserIdSql = "alter table Book add column createrUserID VARCHAR DEFAULT '';";
    private final String addBookSourceSql = "alter table Book add column bookSource INTEGER DEFAULT 0;";
    private final String addBookSourceContentSql = "alter table Book add column sourceContent VARCHAR DEFAULT '';";
    private final String addBookShelfTypeSql = "alter table Book add column shelfType INTEGER DEFAULT 7";
    private final String addBookCategorySql = "alter table Book add column bookCategory INTEGER DEFAULT 0";

    private final String addUserPressIdsSql = "alter table User add column userPressIds VARCHAR DEFAULT '';";
    private final String addUserAuthoritySql = "alter table User add column userAuthority SMALLINT DEFAULT 0;";
    private final String addBookDeletedPageNosSql = "alter table Book add column deletedPageNos VARCHAR DEFAULT '';";

    private final String addBookReadTypeSql = "alter table Book add column bookReadType INTEGER DEFAULT 0;";
    private final String addBookDescSql = "alter table Book add column bookDesc VARCHAR DEFAULT '';";
    private final String addBookQaIdSql = "alter table Book add column qaId INTEGER DEFAULT 0;";

    private final String addBookFreeByScanSql = "alter table Book add column isFreeByScan INTEGER DEFAULT 0;";  //是否扫文件添加得书

    /**
     * Table names used by every helper; each must match the name in the matching create statement,
     * or the query and write calls hit a missing table.
     */
    public static class TableName {

        public static String userTable = "User";
        public static String authUserTable = "AuthUser";
        public static String bookFolderTable = "BookFolder";
        public static String bookFolderRelevanceTable = "BookFolderRelevance";
        public static String bookTable = "Book";
        public static String bookPartTwoInfoTable = "BookPartTwoInfo";
        public static String bookCompatTable = "BookCompat";
        public static String readRecordTable = "ReadRecord";
        public static String bookDetailTable = "BookDetail";
        public static String cacheProgressTable = "CacheProgress";
        public static String hotPointTable = "HotPoint";
        public static String inboxTable = "Inbox";
        public static String inboxRecordTable = "InboxRecord";
        public static String activationTable = "Activation";
        public static String serialUnlockTable = "SerialUnlock";
    }

    /**
     * Lazily created singleton; getInstance is synchronized so concurrent first calls build only
     * one helper.
     */
    private static DatabaseHelper instance = null;
    /**
     * Static monitor held by insertRow, updateRows and deleteRows so writes from different threads
     * do not interleave; reads through queryRows do not take it.
     */
    private static Object lock = new Object();
    /**
     * Application context, kept instead of the caller's context so the singleton does not hold on
     * to a short-lived component.
     */
    private Context context = null;

    /**
     * Database file and schema version 26; raising the version makes SQLiteOpenHelper call
     * onUpgrade with the old number on existing installs.
     */
    private DatabaseHelper(Context context) {
        super(context, "mmbb.db", null, 26);
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first call's context matters; later calls return the existing helper and ignore
     * their argument.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    /**
     * Runs only when the database file does not exist yet. The create statements already contain
     * every column added by later alters, so a fresh install never needs onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(userTableSql);
        db.execSQL(authUserTableSql);
        db.execSQL(bookTableSql);
        db.execSQL(bookDetailTableSql);
        db.execSQL(cacheProgressTableSql);
        db.execSQL(hotPointTableSql);
        db.execSQL(inboxTableSql);
        db.execSQL(inboxRecordTableSql);
        db.execSQL(activationTableSql);
        db.execSQL(serialUnlockTableSql);
        db.execSQL(bookFolderTableSql);
        db.execSQL(bookFolderRelevanceTableSql);
        db.execSQL(bookCompatTableSql);
        db.execSQL(bookPartTwoInfoTableSql);
    }

    /**
     * The checks are cumulative, not else-if: a database at version 12, for example, skips the
     * first two blocks and then runs every block from "< 13" through "< 26" in order. Adding a
     * column therefore means adding it to the create statement, adding a new guarded alter here,
     * and raising the version in the constructor.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Versions 9 and below gain fileListURL; only versions below 9 also get the Activation
        // table, which version 9 already had.
        if (oldVersion <= 9) {
            db.execSQL(addBookFileListUrlSql);
            if (oldVersion < 9) {
                db.execSQL(activationTableSql);
            }
        }

        if (oldVersion < 12) {
            db.execSQL(addBookUpdateStateSql);
            db.execSQL(serialUnlockTableSql);
        }

        if (oldVersion < 13) {
            db.execSQL(addBookOrderIndexSql);
            db.execSQL(addUserMxrCoinSql);
            db.execSQL(addUserDeviceIdSql);
            db.execSQL(addUserDeltaHotPointCountSql);
            // Besides schema changes, this step seeds a value through ARUtil when its stored count
            // is 0, so it happens once on any upgrade that starts below 13.
            if (ARUtil.getInstance().getCopyGoldCount(context) == 0) {
                ARUtil.getInstance().saveCopyGold(context, 1);
            }
        }

        if (oldVersion < 14) {
            db.execSQL(addUserGradeSql);
            db.execSQL(addBookAuthorSql);
        }

        if (oldVersion < 15) {
            db.execSQL(addBookLoadTypeSql);
            db.execSQL(addBookCreaterUserIdSql);
        }

        if (oldVersion < 16) {
            db.execSQL(inboxRecordTableSql);
        }

        if (oldVersion < 17) {
            db.execSQL(addBookSourceSql);
            db.execSQL(addBookSourceContentSql);
        }


        if (oldVersion < 18) {
            db.execSQL(bookFolderTableSql);
            db.execSQL(bookFolderRelevanceTableSql);
        }

        if (oldVersion < 19) {
            db.execSQL(addBookReadIndexSql);
            db.execSQL(addBookDownloadIndexSql);
            db.execSQL(addBookShelfTypeSql);
        }

        if (oldVersion < 20) {
            db.execSQL(addBookCategorySql);
        }

        if (oldVersion < 21) {//存现在图书的相关访问控制信息
            db.execSQL(bookCompatTableSql);
        }

        // Creates BookPartTwoInfo and adds the user press and authority columns plus the Book
        // deletedPageNos column in one step.
        if (oldVersion < 22) {
            db.execSQL(bookPartTwoInfoTableSql);

            db.execSQL(addUserPressIdsSql);
            db.execSQL(addUserAuthoritySql);
            db.execSQL(addBookDeletedPageNosSql);
        }

        if (oldVersion < 23) {//图书阅读方式：滑动 或 翻页
            db.execSQL(addBookReadTypeSql);
        }

        if (oldVersion < 24) {
            db.execSQL(addBookDescSql);
        }

        if (oldVersion < 25) {//图书的qaId
            db.execSQL(addBookQaIdSql);
        }

        if(oldVersion<26){//扫出得文件是否免费
            db.execSQL(addBookFreeByScanSql);
        }

    }


    /**
     * Builds the User row. When isUpdate is true the userID key is left out, since updateUser
     * matches the row by userID in the where clause. This method also writes the user's delta
     * hot-point count through HotPointDao as a side effect, so calling it for an insert or update
     * persists that count even though the table column stays untouched.
     */
    private ContentValues userToValues(User user, boolean isUpdate) {
        ContentValues cv = new ContentValues();

        if (!isUpdate) {
            cv.put("userID", user.getUserID());
        }

        // name is only written when non-null, so an update with a null name keeps the stored one;
        // the same holds for imgPath below.
        if (user.getName() != null) {
            cv.put("name", user.getName());
        }

        cv.put("account", user.getAccount());
        cv.put("psw", user.getPsw());
        cv.put("accountType", user.getAccountType());
        cv.put("accountSource", user.getAccountSource());
        cv.put("gender", user.getGender());
        cv.put("grade", user.getGrade());

        if (user.getImagePath() != null) {
            cv.put("imgPath", user.getImagePath());
        }

        cv.put("hotPointCount", user.getHotPointCount());
        cv.put("onLineCount", user.getOnLineCount());
        cv.put("offLineCount", user.getOffLineCount());
        cv.put("sharedCount", user.getSharedCount());
        cv.put("passKid", user.getPassKid());
        cv.put("isNeedUpload", user.isNeedUpload() ? 1 : 0);
        cv.put("isLogin", user.isLogin() ? 1 : 0);
        // extInt1 carries the real-login flag, and the two ext string columns below carry the
        // bound phone and the age; cursorToUser reads them back from the same columns.
        cv.put("extInt1", user.getIsRealLogin());
        cv.put("serverURL", user.getServerUrl());
        cv.put("schoolID", user.getSchoolID());
        cv.put("classID", user.getClassID());
        cv.put("provinceID", user.getProvinceID());
        cv.put("cityID", user.getCityID());
        cv.put("areaID", user.getAreaID());
        cv.put("userPressIds", user.getUserPressIds());
        cv.put("userAuthority", user.getUserAuthority());
        cv.put("extStr1", user.getBindPhone());
        cv.put("extStr2", user.getAge());

        // The delta count is stored outside this table and read back in cursorToUser with
        // getDeltaHotPoint for the same user id.
        HotPointDao.getInstance().saveDeltaHotPoint(context, user.getDeltaHotPointCount(), user.getUserID());
        cv.put("mxrCoin", user.getMxrCoin());
        cv.put("deviceId", user.getDeviceId());


        return cv;
    }

    /**
     * Converts a LoadInfor to a BookPartTwoInfo row; used both for insertLoadInfor and
     * updateLoadInfor, so guid is always included even on update.
     */
    public ContentValues loadInforToValues(LoadInfor loadInfor) {
        ContentValues cv = new ContentValues();

        cv.put("guid", loadInfor.getBookGUID());
        cv.put("fileListURL", loadInfor.getFileListURL());
        cv.put("loadState", loadInfor.getLoadState());
        cv.put("bookName", loadInfor.getBookName());
        cv.put("createDate", loadInfor.getCreateDate());
        cv.put("totalSize", loadInfor.getBookSize());
        return cv;
    }

    /**
     * On update, userID and authUserID are omitted because updateAuthUser matches on userID and
     * accountType; authUserID is therefore fixed at insert time.
     */
    private ContentValues authUserToValues(AuthUser authUser, boolean isUpdate) {
        ContentValues cv = new ContentValues();
        if (!isUpdate) {
            cv.put("userID", authUser.getUserID());
            cv.put("authUserID", authUser.getAuthUserID());
        }

        cv.put("name", authUser.getName());
        cv.put("account", authUser.getAccount());
        cv.put("psw", authUser.getPsw());
        cv.put("accountType", authUser.getAccountType());
        cv.put("gender", authUser.getGender());
        cv.put("imgPath", authUser.getImagePath());
        cv.put("isAuthorized", authUser.isAuthorized() ? 1 : 0);
        cv.put("serverURL", authUser.getServerUrl());

        return cv;
    }

    /**
     * Builds Book values for insertBook (isUpdate false) and updateBook (true). Empty strings and
     * zero numbers are mostly skipped so an update does not erase stored data with blanks, while
     * the three index fields, bookReadType, downloadPercent, updateState and the read flag are
     * always written. guid and shelfType are only set on insert.
     */
    private ContentValues bookToValues(Book book, boolean isUpdate) {

        ContentValues cv = new ContentValues();
        if (!isUpdate) {
            cv.put("guid", book.getGUID());
            cv.put("shelfType", book.getShelfType());
        }

        if (!TextUtils.isEmpty(book.getPath())) {
            cv.put("path", book.getPath());
        }

        if (!TextUtils.isEmpty(book.getISBN())) {
            cv.put("isbn", book.getISBN());
        }

        if (!TextUtils.isEmpty(book.getBookID())) {
            cv.put("bookID", book.getBookID());
        }

        if (!TextUtils.isEmpty(book.getBookName())) {
            cv.put("bookName", book.getBookName());
        }

        if (!TextUtils.isEmpty(book.getSplashImagePath())) {
            cv.put("splashImgPath", book.getSplashImagePath());
        }

        if (!TextUtils.isEmpty(book.getCoverImagePath())) {
            cv.put("coverImgPath", book.getCoverImagePath());
        }

        // downloadPercent is always written, so an update with 0 resets stored progress.
        cv.put("downloadPercent", book.getDownloadPercent());

        if (book.getBookSize() != 0) {
            cv.put("totalSize", book.getBookSize());
        }

        if (book.getHotPoints() != 0) {
            cv.put("hotPoints", book.getHotPoints());
        }

        if (book.getReadedHotPoints() != 0) {
            cv.put("readedHotPoints", book.getReadedHotPoints());
        }

        // readTime is written when zero or positive; only a negative value leaves the stored one
        // untouched.
        if (book.getReadTime() >= 0) {
            cv.put("readTime", book.getReadTime());
        }

        if (book.getSeriesID() != 0) {
            cv.put("seriesID", book.getSeriesID());
        }

        if (!TextUtils.isEmpty(book.getSeries())) {
            cv.put("series", book.getSeries());
        }

        // A load state of 3 is never written here, so the stored state stays as it was whenever
        // the in-memory book carries 3.
        if (book.getLoadState() != 3) {
            cv.put("loadState", book.getLoadState());
        }

        if (book.getLastReadIndex() != 0) {
            cv.put("lastReadIndex", book.getLastReadIndex());
        }

        if (!TextUtils.isEmpty(book.getPressID())) {
            cv.put("pressID", book.getPressID());
        }

        if (!TextUtils.isEmpty(book.getPressName())) {
            cv.put("pressName", book.getPressName());
        }

        if (!TextUtils.isEmpty(book.getBookType())) {
            cv.put("bookType", book.getBookType());
        }

        if (!TextUtils.isEmpty(book.getCreateDate())) {
            cv.put("createDate", book.getCreateDate());
        }

        if (!TextUtils.isEmpty(book.getFileListURL())) {
            cv.put("fileListURL", book.getFileListURL());
        }

        // updateState stores the need-update flag as 1 or 0; cursorToBook reads only 1 as true.
        if (book.isNeedUpdate()) {
            cv.put("updateState", 1);
        } else {
            cv.put("updateState", 0);
        }

        cv.put("orderIndex", book.getOrderIndex());
        cv.put("readIndex", book.getReadIndex());
        cv.put("downloadIndex", book.getDownloadIndex());
        cv.put("bookReadType", book.getBookReadType());

        if (!TextUtils.isEmpty(book.getBookTagList())) {
            cv.put("extStr1", book.getBookTagList());
        }

        if (!TextUtils.isEmpty(book.getBookListID())) {
            cv.put("extStr2", book.getBookListID());
        }

        if (!TextUtils.isEmpty(book.getBookAuthor())) {
            cv.put("author", book.getBookAuthor());
        }

        // The read flag is stored inverted: a read book gets 0 and an unread one gets 1, matching
        // the check hasRead == 0 in cursorToBook.
        cv.put("extInt2", book.hasRead() ? 0 : 1);

        if (book.getLoadType() != 0) {
            cv.put("loadType", book.getLoadType());
        }

        if (!TextUtils.isEmpty(book.getCreaterUserID())) {
            cv.put("createrUserID", book.getCreaterUserID());
        }

        if (book.getBookSource() != 0) {
            cv.put("bookSource", book.getBookSource());
        }

        if (!TextUtils.isEmpty(book.getSourceContent())) {
            cv.put("sourceContent", book.getSourceContent());
        }

        if (!TextUtils.isEmpty(book.getDescription())) {
            cv.put("bookDesc", book.getDescription());
        }

        if(book.getQaId()!=0){
            cv.put("qaId", book.getQaId());
        }


        return cv;
    }

    /**
     * Values for saveBook. Unlike bookToValues it never writes downloadPercent, counters, load
     * state, indexes, series or pressName, so saving book metadata keeps reading and download
     * progress intact. It always writes bookCategory, deletedPageNos, bookReadType and
     * isFreeByScan.
     */
    private ContentValues bookToUpdateValues(Book book) {
        ContentValues cv = new ContentValues();

        if (!TextUtils.isEmpty(book.getPath())) {
            cv.put("path", book.getPath());
        }

        if (!TextUtils.isEmpty(book.getISBN())) {
            cv.put("isbn", book.getISBN());
        }

        if (!TextUtils.isEmpty(book.getBookID())) {
            cv.put("bookID", book.getBookID());
        }

        if (!TextUtils.isEmpty(book.getBookName())) {
            cv.put("bookName", book.getBookName());
        }

        if (!TextUtils.isEmpty(book.getSplashImagePath())) {
            cv.put("splashImgPath", book.getSplashImagePath());
        }

        if (!TextUtils.isEmpty(book.getCoverImagePath())) {
            cv.put("coverImgPath", book.getCoverImagePath());
        }

        if (!TextUtils.isEmpty(book.getPressID())) {
            cv.put("pressID", book.getPressID());
        }

        if (!TextUtils.isEmpty(book.getBookType())) {
            cv.put("bookType", book.getBookType());
        }

        if (!TextUtils.isEmpty(book.getCreateDate())) {
            cv.put("createDate", book.getCreateDate());
        }

        if (!TextUtils.isEmpty(book.getFileListURL())) {
            cv.put("fileListURL", book.getFileListURL());
        }

        if (!TextUtils.isEmpty(book.getBookAuthor())) {
            cv.put("author", book.getBookAuthor());
        }

        if (!TextUtils.isEmpty(book.getCreaterUserID())) {
            cv.put("createrUserID", book.getCreaterUserID());
        }

        if (book.getBookSource() != 0) {
            cv.put("bookSource", book.getBookSource());
        }

        if (!TextUtils.isEmpty(book.getSourceContent())) {
            cv.put("sourceContent", book.getSourceContent());
        }
        // These three columns are written even when empty or zero, so a save can clear them.
        cv.put("bookCategory", book.getBookCategory());
        cv.put("deletedPageNos", book.getDeletedPageNos());
        cv.put("bookReadType", book.getBookReadType());


        if (!TextUtils.isEmpty(book.getDescription())) {
            cv.put("bookDesc", book.getDescription());
        }

        if(book.getQaId()!=0){
            cv.put("qaId", book.getQaId());
        }
        // isFreeByScan is stored as 1 or 0 and read back in cursorToBook with the same test.
        if (book.isFreeByScan()) {
            cv.put("isFreeByScan", 1);
        } else {
            cv.put("isFreeByScan", 0);
        }

        return cv;
    }

    /**
     * Creates the BookCompat row for a newly inserted book. lockedPage, unlockType and bookPrice
     * are always written; the mail url and publisher id are only written when set, otherwise their
     * column defaults apply.
     */
    private void insertBookCompat(Book book) {
        ContentValues cv = new ContentValues();
        cv.put("guid", book.getGUID());
        cv.put("lockedPage", book.getLockedPage());
        cv.put("unlockType", book.getUnlockType());
        cv.put("bookPrice", book.getBookPrice());

        if (!TextUtils.isEmpty(book.getBookMailURL())) {
            cv.put("bookMailUrl", book.getBookMailURL());
        }

        if(book.getBookPublisherID() != 0){
            cv.put("publisherID", book.getBookPublisherID());
        }

        insertRow(TableName.bookCompatTable, cv);
    }

    // update
    public int updateRows(String table, ContentValues cv, String where, String[] args) {
        // Returns the number of rows changed, or -1 when the update throws; the exception is
        // printed and swallowed, so callers that ignore the result see no error.
        SQLiteDatabase db = getWritableDatabase();
        int rt = -1;

        synchronized (lock) {
            try {
                rt = db.update(table, cv, where, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return rt;
    }

    // delete
    public int deleteRows(String table, String where, String[] args) {
        // Same pattern as updateRows: the row count on success, -1 after a printed exception.
        SQLiteDatabase db = getWritableDatabase();
        int rt = -1;

        synchronized (lock) {
            try {
                rt = db.delete(table, where, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return rt;
    }

    // insert
    public long insertRow(String table, ContentValues cv) {
        // Not wrapped in try; SQLiteDatabase.insert itself reports a failed insert as -1 instead
        // of throwing, and otherwise returns the new row id.
        SQLiteDatabase db = getWritableDatabase();
        synchronized (lock) {
            return db.insert(table, null, cv);
        }
    }

    /**
     * Reads all Book columns for the filter and maps each row with cursorToBook. The list is
     * empty, never null, when there are no rows or a mapping error occurs; rows mapped before an
     * error stay in the list.
     */
    public List<Book> queryBooks(String where, String[] args, String orderBy) {
        Cursor c = queryRows(TableName.bookTable, null, where, args, null, null, orderBy);
        List<Book> dataList = new ArrayList<Book>();

        try {
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        dataList.add(cursorToBook(c));
                    } while (c.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return dataList;
    }

    // query
    public Cursor queryRows(String table, String[] columns, String where, String[] args, String groupBy,
                            String having, String orderBy) {
        // Returns null when opening or querying throws; callers that call moveToFirst or getCount
        // directly on the result without a null check rely on the query succeeding. Each caller
        // must close the cursor.
        Cursor cursor = null;

        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query(table, columns, where, args, groupBy, having, orderBy);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }


    /**
     * Inserts with the userID taken from the User; inserting the same id twice fails on the
     * primary key.
     */
    public void insertUser(User user) {
        ContentValues value = userToValues(user, false);
        insertRow(TableName.userTable, value);
    }

    /**
     * Matches by userID; the values omit userID so the key itself is never changed.
     */
    public void updateUser(User user) {
        ContentValues value = userToValues(user, true);
        updateRows(TableName.userTable, value, "userID=?", new String[]{String.valueOf(user.getUserID())});
    }

    /**
     * Returns 0 when no row has isLogin = 1 or when the query fails; several update methods then
     * target userID 0.
     */
    public int findLoginUserId() {
        Cursor cursor = null;
        int userID = 0;

        try {
            cursor = queryRows(TableName.userTable, new String[]{"userID"}, "isLogin=?", new String[]{"1"},
                    null, null, null);

            if (cursor.moveToFirst()) {
                userID = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return userID;
    }

    /**
     * Prefers the logged-in user, and when none exists falls back to the first row of the whole
     * User table, so the result can be a user who is not logged in. Returns null only when the
     * table is empty or both queries fail.
     */
    public User findLoginUser() {
        Cursor cursor = null;
        User user = null;

        cursor = queryRows(TableName.userTable, null, "isLogin=?", new String[]{"1"}, null, null, null);
        // The first cursor is closed before being replaced so it is not leaked.
        if (cursor == null || (!cursor.isClosed() && cursor.getCount() == 0)) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = queryRows(TableName.userTable, null, null, null, null, null, null);
        }

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                user = cursorToUser(cursor);
            }

            cursor.close();
        }

        return user;
    }

    /**
     * Like findLoginUser, a missing id falls back to the first User row, so the returned user may
     * have a different id than requested.
     */
    public User findUserById(int id) {
        User user = null;
        Cursor cursor = queryRows(TableName.userTable, null, "userID=?", new String[]{String.valueOf(id)}, null, null, null);

        // If both queries fail the cursor is null and the next line throws, since this method has
        // no catch.
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = queryRows(TableName.userTable, null, null, null, null, null, null);
        }

        if (cursor.moveToFirst()) {
            user = cursorToUser(cursor);
        }

        cursor.close();
        return user;
    }

    /**
     * Rewrites the userID of the logged-in row to the given value; the change cascades to AuthUser
     * rows only when SQLite foreign key enforcement is on for the connection.
     */
    public void clearLoginUserId(int userID) {
        ContentValues values = new ContentValues();
        values.put("userID", userID);
        updateRows(TableName.userTable, values, "isLogin=?", new String[]{"1"});

    }

    /**
     * Gives every book with bookType '200' and createrUserID '0' the supplied creator id, issuing
     * one update per matching guid.
     */
    public void assignCreaterToDefaultBooks(String userID) {
        List<Book> books = queryBooks("bookType='200' and createrUserID='0'", (String[])null, null);
        ContentValues cv = new ContentValues();
        cv.put("createrUserID", userID);

        if (books != null && books.size() > 0) {
            for (Book book : books) {
                updateRows(TableName.bookTable, cv, "guid=?", new String[]{book.getGUID()});
            }
        }
    }

    /**
     * Only qaId is written, so other Book columns are untouched.
     */
    public void updateQaId(String guid, int qaId) {
        ContentValues cv = new ContentValues();

        cv.put("qaId", qaId);

        updateRows(TableName.bookTable, cv, "guid=?", new String[]{guid});
    }

    private void insertAuthUser(AuthUser authUser) {
        ContentValues value = authUserToValues(authUser, false);
        insertRow(TableName.authUserTable, value);
    }

    /**
     * Matches on userID and accountType, the same pair saveAuthUser uses to decide between insert
     * and update.
     */
    private void updateAuthUser(AuthUser authUser) {
        ContentValues value = authUserToValues(authUser, true);
        updateRows(TableName.authUserTable, value, "userID=? AND accountType=?", new String[]{String.valueOf(authUser.getUserID()), String.valueOf(authUser.getAccountType())});
    }

    /**
     * Upsert keyed on userID and accountType: an existing match is updated, otherwise a new row is
     * inserted with authUserID set.
     */
    public void saveAuthUser(AuthUser authUser) {
        Cursor cursor = null;

        try {
            cursor = queryRows(TableName.authUserTable, null, "userID=? AND accountType=?", new String[]{String.valueOf(authUser.getUserID()), String.valueOf(authUser.getAccountType())}, null, null, null);

            if (cursor.getCount() > 0) {//已存在
                updateAuthUser(authUser);
            } else {//未存在
                insertAuthUser(authUser);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True only when a row for the pair exists with isAuthorized = 1; a query failure yields
     * false.
     */
    public boolean isAuthorized(int userID, int accountType) {
        Cursor cursor = null;

        try {
            cursor = queryRows(TableName.authUserTable, null, "userID=? AND accountType=? AND isAuthorized=1", new String[]{String.valueOf(userID), String.valueOf(accountType)}, null, null, null);

            return cursor.getCount() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Looks up the logged-in id first; with nobody logged in the update targets userID 0.
     */
    public void updateGender(int gender) {
        ContentValues values = new ContentValues();
        values.put("gender", gender);
        int userID = findLoginUserId();
        updateRows(TableName.userTable, values,"userID=?",new String[]{String.valueOf(userID)});
    }

    /**
     * 合并用户的数据
     */
    public void mergeUser(User user) {
        // Merges server data with the stored row. When the user is new it is inserted as is.
        // Otherwise each of the four counters is taken from the stored row when the incoming value
        // is 0; adding the incoming value there adds 0, so the stored value is kept unchanged.
        Cursor cursor = queryRows(TableName.userTable, null, "userID=?", new String[]{String.valueOf(user.getUserID())}, null, null, null);
        if (cursor == null || !cursor.moveToFirst()) {
            insertUser(user);
        } else {
            if (user.getOnLineCount() == 0) {
                user.setOnLineCount(cursor.getInt(cursor.getColumnIndex("onLineCount")));
            }
            if (user.getOffLineCount() == 0) {
                user.setOffLineCount(cursor.getInt(cursor.getColumnIndex("offLineCount")) + user.getOffLineCount());
            }
            if (user.getSharedCount() == 0) {
                user.setSharedCount(cursor.getInt(cursor.getColumnIndex("sharedCount")) + user.getSharedCount());
            }
            if (user.getPassKid() == 0) {
                user.setPassKid(cursor.getInt(cursor.getColumnIndex("passKid")) + user.getPassKid());
            }
            //如果刷新状态是上传状态，则还是上传状态
            user.setNeedUpload(cursor.getInt(cursor.getColumnIndex("isNeedUpload")) == 1);
            updateUser(user);
        }
        cursor.close();
    }

    /**
     * Updates every row whose isLogin is 1; extStr2 is the column used for age elsewhere in this
     * class.
     */
    public void updateUserProfile(int gender,String age,String grade){
        ContentValues values = new ContentValues();
        values.put("gender", gender);
        values.put("extStr2",age);
        values.put("grade",grade);
        updateRows(TableName.userTable, values,"isLogin=?",new String[]{"1"});
    }

    /**
     * Returns null when nobody is logged in or the query fails.
     */
    public String findLoginUserImgPath() {
        Cursor cursor = null;
        String rc = null;
        try {
            cursor = queryRows(TableName.userTable, new String[]{"imgPath"},
                    "isLogin=?", new String[]{"1"}, null, null, null);

            if (cursor.moveToFirst()) {
                rc = cursor.getString(cursor.getColumnIndex("imgPath"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return rc;
    }

    /**
     * Falls back to extStr1, the bound-phone column, only when name is SQL NULL; an empty name is
     * returned as is.
     */
    public String findLoginUserName() {
        Cursor userCursor = null;
        String userName = null;

        try {
            userCursor = queryRows(TableName.userTable, new String[]{"name", "extStr1"},
                    "isLogin=?", new String[]{"1"}, null, null, null);

            if (userCursor.moveToFirst()) {
                userName = userCursor.getString(0);
                if (userName==null) {
                    userName = userCursor.getString(1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (userCursor != null) {
                userCursor.close();
            }
        }

        return userName;
    }

    /**
     * Returns the logged-in user's extStr2, the column userToValues fills from getAge, or null
     * when there is no such row.
     */
    public String findLoginUserExtStr2() {
        Cursor cursor = null;
        String rc = null;
        findLoginUserId();
        try {
            cursor = queryRows(TableName.userTable, new String[]{"extStr2"},
                    "isLogin=?", new String[]{"1"}, null, null, null);
            if (cursor.moveToFirst()) {
                rc = cursor.getString(cursor.getColumnIndex("extStr2"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return rc;
    }

    /**
     * Returns the logged-in user's account, or null when no row matches.
     */
    public String findLoginUserAccount() {
        Cursor cursor = null;
        String account = null;

        try {
            cursor = queryRows(TableName.userTable, new String[]{"account"},
                    "isLogin=?", new String[]{"1"}, null, null, null);

            if (cursor.moveToFirst()) {
                account = cursor.getString(cursor.getColumnIndex("account"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return account;
    }

    /**
     * Returns 0 when no user is logged in.
     */
    public int findLoginUserAccountType() {
        Cursor cursor = null;
        int accountType = 0;

        try {
            cursor = queryRows(TableName.userTable, new String[]{"accountType"},
                    "isLogin=?", new String[]{"1"}, null, null, null);

            if (cursor.moveToFirst()) {
                accountType = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return accountType;
    }

    /**
     * Defaults to 1, the same value as the gender column default, when no user is logged in.
     */
    public int findLoginUserGender() {
        Cursor cursor = null;
        int gender = 1;

        try {
            cursor = queryRows(TableName.userTable, new String[]{"gender"},
                    "isLogin=?", new String[]{"1"}, null, null, null);

            if (cursor.moveToFirst()) {
                gender = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return gender;
    }

    /**
     * Returns the logged-in user's grade, or null.
     */
    public String findLoginUserGrade() {
        Cursor cursor = null;
        String grade = null;

        try {
            cursor = queryRows(TableName.userTable, new String[]{"grade"},
                    "isLogin=?", new String[]{"1"}, null, null, null);
            if (cursor.moveToFirst()) {
                grade = cursor.getString(cursor.getColumnIndex("grade"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return grade;
    }

    // extInt1 holds the "real login" flag of the user
    public int findLoginUserRealLogin() {
        // Returns 0 when nobody is logged in or the query fails.
        Cursor cursor = null;
        int isRealLogin = 0;

        try {
            cursor = queryRows(TableName.userTable, new String[]{"extInt1"},
                    "isLogin=?", new String[]{"1"}, null, null, null);
            if (cursor.moveToFirst()) {
                isRealLogin = cursor.getInt(cursor.getColumnIndex("extInt1"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return isRealLogin;
    }

    /**
     * Clears the login flag on every logged-in row, so afterward all isLogin lookups find nothing.
     */
    public void logoutUsers() {
        ContentValues values = new ContentValues();
        values.put("isLogin", 0);
        updateRows(TableName.userTable, values, "isLogin=?", new String[]{"1"});
    }

    /**
     * Expects a cursor with all User columns, as from a null projection. The delta hot-point count
     * does not come from the cursor but from HotPointDao for this userID, matching where
     * userToValues stores it.
     */
    private User cursorToUser(Cursor cursor) {
        User user = null;

        int userID = cursor.getInt(cursor.getColumnIndex("userID"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String account = cursor.getString(cursor.getColumnIndex("account"));
        String psw = cursor.getString(cursor.getColumnIndex("psw"));
        int accountType = cursor.getInt(cursor.getColumnIndex("accountType"));
        int accountSource = cursor.getInt(cursor.getColumnIndex("accountSource"));
        int gender = cursor.getInt(cursor.getColumnIndex("gender"));
        String grade = cursor.getString(cursor.getColumnIndex("grade"));
        String imgPath = cursor.getString(cursor.getColumnIndex("imgPath"));
        int hotPointCount = cursor.getInt(cursor.getColumnIndex("hotPointCount"));

        int onLineCount = cursor.getInt(cursor.getColumnIndex("onLineCount"));
        int offLineCount = cursor.getInt(cursor.getColumnIndex("offLineCount"));
        int sharedCount = cursor.getInt(cursor.getColumnIndex("sharedCount"));
        int passKid = cursor.getInt(cursor.getColumnIndex("passKid"));
        int isNeedUpload = cursor.getInt(cursor.getColumnIndex("isNeedUpload"));

        int isLogin = cursor.getInt(cursor.getColumnIndex("isLogin"));
        String serverUrl = cursor.getString(cursor.getColumnIndex("serverURL"));
        String schoolID = cursor.getString(cursor.getColumnIndex("schoolID"));
        String classID = cursor.getString(cursor.getColumnIndex("classID"));
        String provinceID = cursor.getString(cursor.getColumnIndex("provinceID"));
        String cityID = cursor.getString(cursor.getColumnIndex("cityID"));
        String areaID = cursor.getString(cursor.getColumnIndex("areaID"));
        String userPressIds = cursor.getString(cursor.getColumnIndex("userPressIds"));
        int userAuthority = cursor.getInt(cursor.getColumnIndex("userAuthority"));
        String bindPhone = cursor.getString(cursor.getColumnIndex("extStr1"));
        String age = cursor.getString(cursor.getColumnIndex("extStr2"));


        int deltaHotPoint = HotPointDao.getInstance().getDeltaHotPoint(context, String.valueOf(userID));
        String mxrCoin = cursor.getString(cursor.getColumnIndex("mxrCoin"));
        String deviceId = cursor.getString(cursor.getColumnIndex("deviceId"));
        int isRealLogin = cursor.getInt(cursor.getColumnIndex("extInt1"));

        user = new User();

        user.setUserID(userID);
        user.setName(name);
        user.setAccount(account);
        user.setPsw(psw);
        user.setAccountType(accountType);
        user.setAccountSource(accountSource);
        user.setGender(gender);
        user.setGrade(grade);
        user.setImagePath(imgPath);
        user.setHotPointCount(hotPointCount);
        user.setOnLineCount(onLineCount);
        user.setOffLineCount(offLineCount);
        user.setSharedCount(sharedCount);
        user.setPassKid(passKid);
        user.setBindPhone(bindPhone);
        user.setAge(age);

        user.setNeedUpload(isNeedUpload == 1);
        user.setLogin(isLogin == 1);
        user.setIsRealLogin(isRealLogin);

        user.setUserAuthority(userAuthority);
        user.setUserPressIds(userPressIds);

        user.setServerUrl(serverUrl);
        user.setSchoolID(schoolID);
        user.setClassID(classID);
        user.setProvinceID(provinceID);
        user.setCityID(cityID);
        user.setAreaID(areaID);

        user.setDeltaHotPointCount(deltaHotPoint);
        user.setMxrCoin(mxrCoin);
        user.setDeviceId(deviceId);


        return user;
    }

    /**
     * Writes the Book row and then its BookCompat row; neither checks whether the guid already
     * exists, which is why saveBook and saveBookProgress query first.
     */
    public void insertBook(final Book book) {
        ContentValues cv = bookToValues(book, false);
        insertRow(TableName.bookTable, cv);
        insertBookCompat(book);

    }

    /**
     * Upsert by guid using bookToUpdateValues. On insert guid is added by hand because that method
     * never includes it, and shelfType falls back to its column default since it is not written
     * either. An existing book gets updateBookCompat, a new one insertBookCompat.
     */
    public void saveBook(final Book book) {
        Cursor cursor = queryRows(TableName.bookTable, null, "guid=?", new String[]{book.getGUID()}, null, null, null);
        try {
            ContentValues cv = bookToUpdateValues(book);
            if (cursor.moveToFirst()) {
                updateRows(TableName.bookTable, cv, "guid=?", new String[]{book.getGUID()});
                updateBookCompat(book);
            } else {
                cv.put("guid", book.getGUID());
                insertRow(TableName.bookTable, cv);
                insertBookCompat(book);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Writes all progress and metadata through bookToValues, then updates BookCompat only for
     * fields that are non-empty.
     */
    public void updateBook(final Book book) {
        ContentValues cv = bookToValues(book, true);
        updateRows(TableName.bookTable, cv, "guid=?", new String[]{book.getGUID()});
        updateBookCompat(book);
    }

    /**
     * Before updating, any progress field that is 0 on the passed book is refilled from the stored
     * row, so a caller that only knows some fields does not reset the others. For example, a
     * stored readTime of 300 and a passed readTime of 0 leaves 300. The passed book is modified in
     * place.
     */
    public void saveBookProgress(Book book) {
        Cursor cursor = queryRows(TableName.bookTable, null, "guid=?", new String[]{book.getGUID()}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                if (book.getHotPoints() == 0) {
                    book.setHotPoints(cursor.getInt(cursor.getColumnIndex("hotPoints")));
                }
                if (book.getReadTime() == 0) {
                    book.setReadTime(cursor.getLong(cursor.getColumnIndex("readTime")));
                }

                if (book.getReadedHotPoints() == 0) {
                    book.setReadedHotPoints(cursor.getInt(cursor.getColumnIndex("readedHotPoints")));
                }

                if (book.getLastReadIndex() == 0) {
                    book.setLastReadIndex(cursor.getInt(cursor.getColumnIndex("lastReadIndex")));
                }
                updateBook(book);
            } else {
                insertBook(book);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns every book, sorted by orderIndex ascending, with download percentages recomputed as
     * in getBooksSortedBy.
     */
    public List<Book> getBooksOrderedByIndex() {
        return getBooksSortedBy("orderIndex asc");
    }

    /**
     * orderBy is passed straight into the SQL ORDER BY clause. Each book's downloadPercent is
     * replaced: values at or above 100 become exactly 100, others are recomputed from CacheManager
     * progress, and books with no known size get 0.
     */
    public List<Book> getBooksSortedBy(String orderBy) {
        List<Book> books = queryBooks(null, null, orderBy);

        for (Book book : books) {
            // 下载百分比确保不会超过100
            if (book.getDownloadPercent() >= 100.0f) {
                book.setDownloadPercent(100.0f);
            } else {
                long totalSize = book.getBookSize();
                long size = CacheManager.getInstance().getProgress(book.getGUID());
                if (totalSize <= 0)
                    book.setDownloadPercent(0);
                else {
                    // Percentage of bytes cached so far; for example 512 of 2048 gives 512 * 100 /
                    // 2048 = 25.0. Nothing here caps the computed value at 100.
                    float per = size * 100.0f / totalSize;
                    book.setDownloadPercent(per);
                }
            }

        }
        return books;
    }

    /**
     * Only books with bookType '200' created by the given id, newest createDate first; createDate
     * is text, so the order is by string comparison.
     */
    public List<Book> findBooksByCreater(String creatorId) {
        Cursor c = queryRows(TableName.bookTable, null, "bookType='200' AND createrUserID=?", new String[]{creatorId}, null, null, "createDate desc");
        List<Book> books = new ArrayList<Book>();
        if (c.moveToFirst()) {
            do {
                books.add(cursorToBook(c));
            } while (c.moveToNext());
        }
        c.close();
        return books;
    }

    /**
     * Changes only shelfType, which bookToValues sets solely on insert.
     */
    public void updateShelfType(String bookGuid, int shelfType) {
        ContentValues cv = new ContentValues();
        cv.put("shelfType", shelfType);
        updateRows(TableName.bookTable, cv, "guid=?", new String[]{bookGuid});
    }

    /**
     * Upsert keyed on guid and url so each pair has at most one row; exceptions are swallowed
     * without logging.
     */
    public void saveCacheProgress(String guid, String url, long progress) {
        Cursor c = null;
        try {
            c = queryRows(TableName.cacheProgressTable, null, "guid=? AND url=?", new String[]{guid, url}, null, null, null);
            if (c.getCount() > 0)
                updateCacheProgress(guid, url, progress);
            else {
                CacheProgress cp = new CacheProgress();
                cp.setGuid(guid);
                cp.setUrl(url);
                cp.setProgress(progress);
                insertCacheProgress(cp);
            }
        } catch (Exception e) {
            // failures are ignored; the cursor is released below
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Adds a new row without checking for an existing guid and url pair; saveCacheProgress does
     * that check.
     */
    public void insertCacheProgress(CacheProgress cp) {
        ContentValues cv = new ContentValues();
        cv.put("url", cp.getUrl());
        cv.put("progress", cp.getProgress());
        cv.put("guid", cp.getGuid());
        insertRow(TableName.cacheProgressTable, cv);
    }

    /**
     * Updates progress for the guid and url pair only.
     */
    public void updateCacheProgress(String guid, String url, long progress) {
        ContentValues cv = new ContentValues();
        cv.put("progress", progress);
        updateRows(TableName.cacheProgressTable, cv, "guid=? AND url=?", new String[]{guid, url});
    }

    /**
     * Returns the progress of the first row with this url, whatever its guid, or 0 when none is
     * found.
     */
    public long findCacheProgressByUrl(String url) {
        Cursor cursor = null;
        try {
            cursor = queryRows(TableName.cacheProgressTable, new String[]{"progress"},
                    "url=?", new String[]{url}, null, null, null);

            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return 0;
    }

    /**
     * False both when no row exists and when the query fails.
     */
    public boolean hasBook(String guid) {
        Cursor c = null;
        try {
            c = queryRows(TableName.bookTable, null, "guid=?", new String[]{guid}, null, null, null);
            return c.getCount() > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Loads the Book row and, when both it and a BookCompat row exist, copies the five compat
     * fields onto it. A book without a compat row keeps the Book defaults for those fields.
     */
    public Book findBookByGuid(String guid) {
        Book book = null;
        Cursor c = null;
        try {
            c = queryRows(TableName.bookTable, null, "guid=?", new String[]{guid}, null, null, null);
            if (c.moveToFirst()) {
                book = cursorToBook(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        if (book != null) {
            Book b = findBookCompat(guid);
            if (b != null) {
                book.setUnlockType(b.getUnlockType());
                book.setBookPrice(b.getBookPrice());
                book.setLockedPage(b.getLockedPage());
                book.setBookMailURL(b.getBookMailURL());
                book.setBookPublisherID(b.getBookPublisherID());
            }
        }
        return book;
    }

    /**
     * Sets the stored percentage directly; getBooksSortedBy overwrites it in the returned objects
     * unless it is at least 100.
     */
    public void updateDownloadPercent(String bookGuid, float downloadPer) {
        ContentValues cv = new ContentValues();
        cv.put("downloadPercent", downloadPer);
        updateRows(TableName.bookTable, cv, "guid=?", new String[]{bookGuid});
    }

    public void updateTotalSize(String bookGuid, long totalSize) {
        ContentValues cv = new ContentValues();
        cv.put("totalSize", totalSize);
        updateRows(TableName.bookTable, cv, "guid=?", new String[]{bookGuid});
    }

    public void updateCreateDate(String bookGuid, String createDate) {
        ContentValues cv = new ContentValues();
        cv.put("createDate", createDate);
        updateRows(TableName.bookTable, cv, "guid=?", new String[]{bookGuid});
    }

    public void updateLoadState(String bookGuid, int loadState) {
        ContentValues cv = new ContentValues();
        cv.put("loadState", loadState);
        updateRows(TableName.bookTable, cv, "guid=?", new String[]{bookGuid});
    }


    /**
     * Returns null when the guid is unknown.
     */
    public String findCoverImgPath(String bookGuid) {
        Cursor c = null;
        String imgPath = null;

        try {
            c = queryRows(TableName.bookTable, new String[]{"coverImgPath"}, "guid=?", new String[]{bookGuid}, null, null, null);
            if (c.moveToFirst()) {
                imgPath = c.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return imgPath;
    }

    /**
     * Books marked loadState 2 whose stored percentage is below 100, most recently read first.
     */
    public List<Book> getUnfinishedBooks() {
        List<Book> books = queryBooks("(downloadPercent<100) and (loadState=2)", null, "readTime desc");
        return books;
    }

    /**
     * Sets the count for the given user id, replacing rather than adding to the stored value.
     */
    public void updateHotPointCount(int userID, int hotPoint) {
        ContentValues cv = new ContentValues();
        cv.put("hotPointCount", hotPoint);
        updateRows(TableName.userTable, cv, "userID=?", new String[]{String.valueOf(userID)});
    }


    /**
     * Returns the user's messages plus those with userID -1, newest createTime first. Duplicates
     * are dropped with List.contains, so what counts as a duplicate depends on Message.equals; the
     * check is linear, making the loop quadratic in the row count.
     */
    public ArrayList<Message> findMessages(String table, int userid) {
        ArrayList<Message> listMessage = new ArrayList<Message>();
        Cursor c = queryRows(table, null, "userID=? or userID=?", new String[]{String.valueOf(userid), "-1"}, null, null, "createTime desc");

        if (c.moveToFirst()) {
            do {
                Message msg = new Message();
                msg.setMessageID(c.getString(c.getColumnIndex("msgID")));
                msg.setMessageThumbImg(c.getString(c.getColumnIndex("msgThumbImg")));
                msg.setCreaterName(c.getString(c.getColumnIndex("createName")));
                msg.setCreaterType(c.getString(c.getColumnIndex("createrType")));
                msg.setMessageTitle(c.getString(c.getColumnIndex("msgTitle")));
                msg.setMessageUrl(c.getString(c.getColumnIndex("msgURL")));

                // createTime millis are formatted back to text with a fixed pattern and
                // Locale.CHINA, in the device's default time zone.
                msg.setCreateDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(c.getLong(c.getColumnIndex("createTime")))));
                msg.setHasread(c.getInt(c.getColumnIndex("hasRead")));
                msg.setIsimportant(c.getInt(c.getColumnIndex("isImportant")));

                if (!listMessage.contains(msg)) {
                    listMessage.add(msg);
                }

            }
            while (c.moveToNext());
        }

        c.close();
        return listMessage;
    }

    /**
     * The pattern accepts one- or two-digit hour, minute and second fields, so "9:5:3" and
     * "09:05:03" parse alike. Unparseable text yields 0; a null argument throws from parse, is not
     * a ParseException, and so propagates.
     */
    public long parseDateToMillis(String time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd H:m:s", Locale.CHINA);
        long createTime = 0;
        try {
            createTime = format.parse(time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return createTime;
    }

    /**
     * Inserts each notice into the given table with fixed defaults for the unread, importance and
     * creator-type fields. One ContentValues is reused and every key is overwritten on each pass.
     * Inserts run without the shared lock, and the method returns 1 regardless of how many rows
     * were written.
     */
    public long insertNotices(String table, List<Notice> datalist, int userID) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            for (int i = 0; i < datalist.size(); i++) {
                cv.put("msgID", datalist.get(i).getmMessageID());
                cv.put("msgTitle", datalist.get(i).getmMessageTitle());
                cv.put("msgURL", datalist.get(i).getmMessageURL());
                cv.put("isImportant", 0);
                cv.put("msgPraise", "");
                cv.put("msgThumbImg", datalist.get(i).getmSenderIcon());
                cv.put("createTime", parseDateToMillis(datalist.get(i).getmSendTime()));
                cv.put("createName", datalist.get(i).getmSenderName());
                cv.put("createrType", "");
                cv.put("hasRead", 0);
                cv.put("userID", userID);
                db.insert(table, null, cv);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 1;
    }

    /**
     * Marks every Inbox row with this message id as read, through the database directly rather
     * than updateRows.
     */
    public void markMessageRead(Message msg) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("hasRead", 1);
        db.update(TableName.inboxTable, cv, "msgID=?", new String[]{msg.getMessageID()});

    }

    /**
     * Builds a where clause joined by " and " from parallel arrays: Integer values go into the SQL
     * text, any other value is bound as an argument via toString. For fields {"guid","hasRead"}
     * and values {"a", 1} the clause is "(guid=?) and (hasRead=1)" with args ["a"]. Returns null
     * when the arrays are null or differ in length, or when no row matches; only the first
     * matching row is mapped.
     */
    public HotPoint findHotPointByFields(String[] fields, Object[] values) {
        HotPoint actionModel = null;

        if (fields != null && values != null && fields.length == values.length) {
            StringBuffer sb = new StringBuffer();
            List<String> args = new ArrayList<String>();

            for (int i = 0; i < fields.length; i++) {
                if (values[i] instanceof Integer) {
                    if (i > 0) {
                        sb.append(" and ");
                    }

                    sb.append("(").append(fields[i]).append("=").append(values[i].toString()).append(")");

                } else {
                    if (i > 0) {
                        sb.append(" and ");
                    }

                    // text values are bound as arguments instead of being placed in the SQL
                    sb.append("(").append(fields[i]).append("=?)");
                    args.add(values[i].toString());
                }
            }

            // A null value element throws at toString above, and the cursor is used without a null
            // check.
            Cursor cursor = queryRows(TableName.hotPointTable, null, sb.toString(), args.toArray(new String[args.size()]), null, null, null);

            if (cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String guid = cursor.getString(cursor.getColumnIndex("guid"));
                String actionID = cursor.getString(cursor.getColumnIndex("actionID"));
                int hasRead = cursor.getInt(cursor.getColumnIndex("hasRead"));

                actionModel = new HotPoint();
                actionModel.setID(id);
                actionModel.setGUID(guid);
                actionModel.setActionID(actionID);
                if (hasRead == 1) {
                    actionModel.setIsReaded(true);
                } else {
                    actionModel.setIsReaded(false);
                }
            }

            cursor.close();
        }

        return actionModel;
    }

    /**
     * Upsert keyed on the HotPoint id; when the id is not in the table a new row is inserted and
     * SQLite assigns its own id.
     */
    public void saveHotPoint(HotPoint hotPoint) {
        Cursor cursor = null;

        try {
            cursor = queryRows(TableName.hotPointTable, null, "id=?", new String[]{String.valueOf(hotPoint.getID())}, null, null, null);

            if (cursor.getCount() > 0) {
                updateHotPoint(hotPoint);
            } else {
                insertHotPoint(hotPoint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Rewrites guid, actionID and hasRead for the row with this id.
     */
    public void updateHotPoint(HotPoint hotPoint) {
        ContentValues cv = new ContentValues();
        cv.put("guid", hotPoint.getGUID());
        cv.put("actionID", hotPoint.getActionID());
        cv.put("hasRead", hotPoint.isReaded());
        updateRows(TableName.hotPointTable, cv, "id=?", new String[]{String.valueOf(hotPoint.getID())});
    }

    public void insertHotPoint(HotPoint hotPoint) {
        ContentValues cv = new ContentValues();
        cv.put("guid", hotPoint.getGUID());
        cv.put("actionID", hotPoint.getActionID());
        cv.put("hasRead", hotPoint.isReaded());
        insertRow(TableName.hotPointTable, cv);
    }

    /**
     * Removes all hot points of a book in one call.
     */
    public void deleteHotPoint(String guid) {
        deleteRows(TableName.hotPointTable, "guid=?", new String[]{guid});
    }

    /**
     * Counts hot-point rows for the guid; 0 also covers a failed query.
     */
    public int countHotPointsByGuid(String guid) {
        Cursor c = null;
        int count = 0;

        try {
            c = queryRows(TableName.hotPointTable, null, "guid=?", new String[]{guid}, null, null, null);
            count = c.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return count;
    }

    /**
     * Each of these update methods resolves the logged-in id first; when nobody is logged in they
     * update userID 0.
     */
    public void updateLoginUserName(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        int userID = findLoginUserId();
        updateRows(TableName.userTable, values, "userID=?", new String[]{String.valueOf(userID)});
    }

    public void updateLoginUserExtStr2(String extStr2) {
        ContentValues values = new ContentValues();
        values.put("extStr2", extStr2);
        int userID = findLoginUserId();
        updateRows(TableName.userTable, values, "userID=?", new String[]{String.valueOf(userID)});
    }

    public void updateLoginUserGrade(String grade) {
        ContentValues values = new ContentValues();
        values.put("grade", grade);
        int userID = findLoginUserId();
        updateRows(TableName.userTable, values, "userID=?", new String[]{String.valueOf(userID)});
    }

    public void updateLoginUserImgPath(String imgPath) {
        ContentValues values = new ContentValues();
        values.put("imgPath", imgPath);
        int userID = findLoginUserId();
        updateRows(TableName.userTable, values, "userID=?", new String[]{String.valueOf(userID)});
    }

    public void updateLoginUserExtStr1(String extStr1) {
        ContentValues values = new ContentValues();
        values.put("extStr1", extStr1);
        int userID = findLoginUserId();
        updateRows(TableName.userTable, values, "userID=?", new String[]{String.valueOf(userID)});
    }

    /**
     * Expects all Book columns in the cursor. Numeric columns holding NULL read back as 0, and the
     * derived icon path is built after the cover path and createDate are set, since it reads them
     * from the book.
     */
    public Book cursorToBook(Cursor c) {
        String guid = c.getString(c.getColumnIndex("guid"));
        String path = c.getString(c.getColumnIndex("path"));
        String isBn = c.getString(c.getColumnIndex("isbn"));
        String bookID = c.getString(c.getColumnIndex("bookID"));
        String bookName = c.getString(c.getColumnIndex("bookName"));
        String splashImg = c.getString(c.getColumnIndex("splashImgPath"));
        String coverImg = c.getString(c.getColumnIndex("coverImgPath"));
        float downloadPer = c.getFloat(c.getColumnIndex("downloadPercent"));
        long totalSize = c.getLong(c.getColumnIndex("totalSize"));
        int hotPoints = c.getInt(c.getColumnIndex("hotPoints"));
        int readedHotPoints = c.getInt(c.getColumnIndex("readedHotPoints"));
        long readTime = c.getLong(c.getColumnIndex("readTime"));
        int seriesID = c.getInt(c.getColumnIndex("seriesID"));
        String series = c.getString(c.getColumnIndex("series"));
        int loadState = c.getInt(c.getColumnIndex("loadState"));
        int lastReadIndex = c.getInt(c.getColumnIndex("lastReadIndex"));
        String pressID = c.getString(c.getColumnIndex("pressID"));
        String pressName = c.getString(c.getColumnIndex("pressName"));
        String bookType = c.getString(c.getColumnIndex("bookType"));
        String createDate = c.getString(c.getColumnIndex("createDate"));
        String bookFileListUrl = c.getString(c.getColumnIndex("fileListURL"));
        int update = c.getInt(c.getColumnIndex("updateState"));
        int orderIndex = c.getInt(c.getColumnIndex("orderIndex"));
        String bookTagList = c.getString(c.getColumnIndex("extStr1"));
        String stringbookListID = c.getString(c.getColumnIndex("extStr2"));
        String author = c.getString(c.getColumnIndex("author"));
        int hasRead = c.getInt(c.getColumnIndex("extInt2"));
        int loadType = c.getInt(c.getColumnIndex("loadType"));
        String createrID = c.getString(c.getColumnIndex("createrUserID"));
        int bookSource = c.getInt(c.getColumnIndex("bookSource"));
        String sourceContent = c.getString(c.getColumnIndex("sourceContent"));
        int shelfType = c.getInt(c.getColumnIndex("shelfType"));
        int downloadIndex = c.getInt(c.getColumnIndex("downloadIndex"));
        int readIndex = c.getInt(c.getColumnIndex("readIndex"));
        int bookCategory = c.getInt(c.getColumnIndex("bookCategory"));
        String deletedPageNos = c.getString(c.getColumnIndex("deletedPageNos"));
        int bookReadType = c.getInt(c.getColumnIndex("bookReadType"));
        int qaId = c.getInt(c.getColumnIndex("qaId"));
        String bookDesc = c.getString(c.getColumnIndex("bookDesc"));
        int isFreeByScan = c.getInt(c.getColumnIndex("isFreeByScan"));

        Book book = new Book();

        book.setGUID(guid);
        book.setPath(path);
        book.setISBN(isBn);
        book.setBookID(bookID);
        book.setBookName(bookName);
        book.setSplashImagePath(splashImg);
        book.setCoverImagePath(coverImg);
        book.setDownloadPercent(downloadPer);
        book.setBookSize(totalSize);
        book.setHotPoints(hotPoints);
        book.setReadedHotPoints(readedHotPoints);
        book.setReadTime(readTime);
        book.setSeriesID(seriesID);
        book.setSeries(series);
        book.setLoadState(loadState);
        book.setLastReadIndex(lastReadIndex);
        book.setPressID(pressID);
        book.setPressName(pressName);
        book.setBookType(bookType);
        book.setCreateDate(createDate);
        book.setFileListURL(bookFileListUrl);
        // The icon path joins the encoded cover image path with the createDate passed through
        // ARUtil.stripDateSeparators, so a change to either stored value changes the path.
        book.setBookIconRealPath(AppUtil.getInstance().encodeUrl(book.getCoverImagePath()) + ARUtil.getInstance().stripDateSeparators(book.getCreateDate()));
        book.setBookTagList(bookTagList);
        book.setBookListID(stringbookListID);
        book.setBookAuthor(author);
        book.setCreaterUserID(createrID);

        if (update == 1)
            book.setIsNeedUpdate(true);
        else
            book.setIsNeedUpdate(false);

        book.setOrderIndex(orderIndex);
        // Reverses the inverted storage from bookToValues: extInt2 of 0 means read.
        book.setHasRead(hasRead == 0);
        book.setLoadType(loadType);

        book.setBookSource(bookSource);
        book.setSourceContent(sourceContent);
        book.setShelfType(shelfType);
        book.setDownloadIndex(downloadIndex);
        book.setReadIndex(readIndex);
        book.setBookCategory(bookCategory);
        book.setDeletedPageNos(deletedPageNos);
        book.setBookReadType(bookReadType);

        book.setDescription(bookDesc);

        book.setQaId(qaId);

        if (isFreeByScan == 1) {
            book.setFreeByScan(true);
        } else {
            book.setFreeByScan(false);
        }


        return book;
    }

    /**
     * Only non-empty and non-zero fields are written, so this can set values but never clear them
     * back to zero or empty. It updates an existing compat row and does nothing when the book has
     * no compat row yet.
     */
    public void updateBookCompat(Book book) {
        ContentValues cv = new ContentValues();

        if (!TextUtils.isEmpty(book.getLockedPage())) {
            cv.put("lockedPage", book.getLockedPage());
        }

        if (book.getUnlockType() != 0) {
            cv.put("unlockType", book.getUnlockType());
        }

        if (book.getBookPrice() != 0) {
            cv.put("bookPrice", book.getBookPrice());
        }

        if (!TextUtils.isEmpty(book.getBookMailURL())) {
            cv.put("bookMailUrl", book.getBookMailURL());
        }

        if (book.getBookPublisherID() != 0) {
            cv.put("publisherID", book.getBookPublisherID());
        }

        // An update with no values would fail, so the call is skipped when nothing was collected.
        if (cv == null || cv.size() == 0)
            return;
        updateRows(TableName.bookCompatTable, cv, "guid=?", new String[]{book.getGUID()});
    }

    /**
     * Returns a partial Book holding only the five compat fields, or null when there is no compat
     * row; getColumnIndexOrThrow makes a missing column an exception, which is caught and logged.
     */
    public Book findBookCompat(String guid) {
        Book book = null;
        Cursor cursor = null;

        try {
            cursor = queryRows(TableName.bookCompatTable, null,
                    "guid=?", new String[]{guid}, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                book = new Book();
                book.setUnlockType(cursor.getInt(cursor.getColumnIndexOrThrow("unlockType")));
                book.setBookPrice(cursor.getDouble(cursor.getColumnIndexOrThrow("bookPrice")));
                book.setLockedPage(cursor.getString(cursor.getColumnIndexOrThrow("lockedPage")));
                book.setBookPublisherID(cursor.getInt(cursor.getColumnIndexOrThrow("publisherID")));
                book.setBookMailURL(cursor.getString(cursor.getColumnIndexOrThrow("bookMailUrl")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return book;
    }

    /**
     * Returns "" rather than null when the book has no compat row; a stored NULL is still returned
     * as null.
     */
    public String findLockedPage(String guid) {
        Cursor cursor = null;
        String lockedPage = "";

        try {
            cursor = queryRows(TableName.bookCompatTable, new String[]{"lockedPage"}, "guid=?", new String[]{guid}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                lockedPage = cursor.getString(cursor.getColumnIndexOrThrow("lockedPage"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return lockedPage;
    }

    /**
     * Returns a Book with only unlockType and bookPrice set, or null when no compat row exists.
     */
    public Book findUnlockInfo(String guid) {
        Cursor cursor = null;
        Book book = null;

        try {
            cursor = queryRows(TableName.bookCompatTable, new String[]{"unlockType", "bookPrice"}, "guid=?", new String[]{guid}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                book = new Book();
                book.setUnlockType(cursor.getInt(cursor.getColumnIndexOrThrow("unlockType")));
                book.setBookPrice(cursor.getDouble(cursor.getColumnIndexOrThrow("bookPrice")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return book;
    }

    /**
     * True when some book has bookSource 1, a loadState other than -3, and a creator id equal to
     * the logged-in user's id.
     */
    public boolean hasDownloadableBookForLoginUser() {
        List<Book> books = getBooksOrderedByIndex();

        if (books != null && books.size() > 0) {
            for (Book book : books) {
                if (book.getBookSource() == 1 && book.getLoadState() != -3) {
                    // Precondition: createrUserID of matching books must be decimal integer text,
                    // since Integer.parseInt throws on anything else and nothing here catches it.
                    // The logged-in id is queried again for each candidate book.
                    if (Integer.parseInt(book.getCreaterUserID()) == findLoginUserId()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * When several rows share the guid, each pass overwrites loadInfor, so the last row wins;
     * returns null when none match.
     */
    public LoadInfor findLoadInfor(String bookGuid) {
        LoadInfor loadInfor = null;
        Cursor cursor = null;

        try {
            cursor = queryRows(TableName.bookPartTwoInfoTable, null, "guid=?", new String[]{bookGuid}, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    loadInfor = new LoadInfor();

                    loadInfor.setBookGUID(bookGuid);
                    loadInfor.setBookName(cursor.getString(cursor.getColumnIndex("bookName")));
                    loadInfor.setFileListURL(cursor.getString(cursor.getColumnIndex("fileListURL")));
                    loadInfor.setLoadState(cursor.getInt(cursor.getColumnIndex("loadState")));
                    loadInfor.setCreateDate(cursor.getString(cursor.getColumnIndex("createDate")));
                    // totalSize is a REAL column read with getInt, so any fractional part is
                    // dropped.
                    loadInfor.setBookSize(cursor.getInt(cursor.getColumnIndex("totalSize")));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return loadInfor;
    }

    /**
     * Updates every BookPartTwoInfo row whose guid matches the LoadInfor's guid.
     */
    public void updateLoadInfor(LoadInfor loadInfor) {
        ContentValues cv = loadInforToValues(loadInfor);
        updateRows(TableName.bookPartTwoInfoTable, cv, "guid=?", new String[]{loadInfor.getBookGUID()});
    }

    /**
     * Adds a row without checking for an existing guid, so repeated calls create duplicates that
     * findLoadInfor resolves to the last one.
     */
    public void insertLoadInfor(LoadInfor loadInfor) {
        ContentValues cv = loadInforToValues(loadInfor);
        insertRow(TableName.bookPartTwoInfoTable, cv);
    }

    /**
     * Removes book order entries through BookOrderDao first, then the Book and BookCompat rows by
     * guid. Hot points, cache progress and folder links are not touched here.
     */
    public void deleteBookData(String guid) {
        BookOrderDao.getInstance().deleteBookEntries(context, guid);
        deleteRows(TableName.bookTable, "guid=?", new String[]{guid});
        deleteRows(TableName.bookCompatTable, "guid=?", new String[]{guid});
        // BookPartTwoInfo rows are keyed by the derived guid from CacheManager.toPartGuid, so
        // deleting by the plain guid would leave them behind.
        deleteRows(TableName.bookPartTwoInfoTable, "guid=?", new String[]{CacheManager.toPartGuid(guid)});
    }

    /**
     * Removes the single progress row for this guid and url pair.
     */
    public void deleteCacheProgress(String guid, String url) {
        deleteRows(TableName.cacheProgressTable, "guid=? AND url=?", new String[]{guid, url});
    }

    /**
     * Returns null, not an empty list, when the guid has no progress rows, so callers must check
     * for null before iterating.
     */
    public List<CacheProgress> findCacheProgressByGuid(String guid) {
        Cursor cursor = queryRows(TableName.cacheProgressTable, null, "guid=?", new String[]{guid}, null, null, null);
        List<CacheProgress> list = null;

        try {
            if (cursor.moveToFirst()) {
                list = new ArrayList<CacheProgress>();

                do {
                    String url = cursor.getString(cursor.getColumnIndex("url"));
                    long progress = cursor.getLong(cursor.getColumnIndex("progress"));

                    CacheProgress cp = new CacheProgress();
                    cp.setGuid(guid);
                    cp.setUrl(url);
                    cp.setProgress(progress);

                    list.add(cp);
                }
                while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Clears every cached download progress row of the book regardless of url.
     */
    public void deleteCacheProgressByGuid(String guid) {
        deleteRows(TableName.cacheProgressTable, "guid=?", new String[]{guid});
    }
}
