package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.fragment.DIYBookOffLineReadFragment;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.standin.StandInServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** DIY books made, edited, uploaded and managed from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DIYBookJobTest {
    private StandInServer server;
    private int userId;
    private ActivityController<MainManageActivity> main;
    private MXRARActivity reader;
    private DIYBookOffLineReadFragment pages;

    /** Registers a maker with coins, starts the app and logs in. */
    private void startAs(String phone, int coins) throws Exception {
        server = AppRun.server();
        userId = server.addUser(phone, "secret", "Maker");
        server.addCoins(userId, coins);
        main = AppRun.startToMain();
        AppRun.logIn(main, phone, "secret");
    }

    /** A small PNG of one colour in the pictures folder, as the gallery gives it. */
    static Uri picture(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(Environment.getExternalStorageDirectory(), "Pictures/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Answers the gallery request that the screen made last with the picture. */
    static void pick(Activity activity, Uri picture) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        while (!Intent.ACTION_GET_CONTENT.equals(request.getAction())) { // the queue of started screens is app-wide
            request = shadowOf(activity).getNextStartedActivityForResult().intent;
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picture));
    }

    /** Taps a view after the screens' 800 ms guard against double taps. */
    static void tap(Activity activity, int id) throws Exception {
        Thread.sleep(850);
        activity.findViewById(id).performClick();
    }

    /** Hands the result of a finished screen to the screen that started it, as the system does. */
    static void returnResult(Activity from, Activity to, Intent request) {
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    static void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** My tab, its DIY row, then a button of the DIY dialog. */
    private void diyMenu(int button) throws Exception {
        main.get().findViewById(R.id.iv_bookmy).performClick();
        AppRun.runFor(300);
        main.get().findViewById(R.id.fl_diy).performClick();
        AppRun.runFor(300);
        ((DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("DIYBookHelpDialog")).getView()
                .findViewById(button).performClick();
    }

    /** Creates a book from the DIY menu with a first page of the colour, and reads it in the DIY reader. */
    private Book createBook(String name, int color) throws Exception {
        diyMenu(R.id.btn_create_new_book);
        DIYBookActivity create = Robolectric.buildActivity(DIYBookActivity.class,
                AppRun.nextStarted(DIYBookActivity.class)).setup().get();
        ((EditText) create.findViewById(R.id.et_mybook_name)).setText(name);
        tap(create, R.id.btn_create_new_book);
        tap(create, R.id.btn_gallery_get);
        pick(create, picture(name, color));
        assertTrue(create.isFinishing());
        reader = Robolectric.buildActivity(MXRARActivity.class, AppRun.nextStarted(MXRARActivity.class)).setup().get();
        assertTrue(AppRun.runUntil(() -> reader.getSupportFragmentManager().findFragmentById(R.id.content)
                instanceof DIYBookOffLineReadFragment, 8000));
        pages = (DIYBookOffLineReadFragment) reader.getSupportFragmentManager().findFragmentById(R.id.content);
        AppRun.runFor(1000);
        return DatabaseHelper.getInstance(create).findBookByGuid(reader.getGUID());
    }

    /** The reader's page strip. */
    private ViewGroup strip() {
        return (ViewGroup) pages.getView().findViewById(R.id.ll_photos);
    }

    /** Adds a page of the colour after the current one, from the gallery. */
    private void addPage(String name, int color) throws Exception {
        pages.getView().findViewById(R.id.iv_add).performClick();
        tap(reader, R.id.btn_image_local);
        pick(reader, picture(name, color));
        AppRun.runFor(500);
    }

    /**
     * The upload screen opened from the reader's upload button, once the server's tags and price (2 coins for a book
     * under 1 MB) and the user's balance have come: before that the screen takes no upload.
     */
    private DIYUploadActivity openUpload() throws Exception {
        Thread.sleep(850);
        pages.getView().findViewById(R.id.iv_upload).performClick();
        final DIYUploadActivity upload = Robolectric.buildActivity(DIYUploadActivity.class,
                AppRun.nextStarted(DIYUploadActivity.class)).setup().get();
        int coins = server.getCoins(userId);
        final String hint = upload.getString(coins < 2 ? R.string.need_coin : R.string.need_coin_1, coins, 2);
        assertTrue(AppRun.runUntil(() -> ((GridView) upload.findViewById(R.id.gv_book_tag)).getChildCount() > 0
                && hint.equals(((TextView) upload.findViewById(R.id.tv_need_coin)).getText().toString()), 8000));
        return upload;
    }

    /** Fills in the brief and taps a tag (on, or off again), then taps upload. */
    private static void upload(DIYUploadActivity upload, String brief, int tag) throws Exception {
        ((EditText) upload.findViewById(R.id.et_book_brief)).setText(brief);
        GridView tags = (GridView) upload.findViewById(R.id.gv_book_tag);
        tags.performItemClick(tags.getChildAt(tag), tag, tag);
        tap(upload, R.id.btn_upload);
        android.app.Dialog mobile = ShadowDialog.getLatestDialog(); // on mobile data the app asks first
        if (mobile != null && mobile.isShowing() && AppRun.latestDialogText().contains(upload.getString(R.string.current_3g))) {
            confirm();
        }
    }

    /** Creates a book of two pages and uploads it; waits until the server took the price and the upload is done. */
    private Book createAndUpload(String name, int color) throws Exception {
        final Book book = createBook(name, color);
        addPage(name + "2", color);
        DIYUploadActivity upload = openUpload();
        upload(upload, "About " + name, 0);
        assertTrue(AppRun.runUntil(upload::isFinishing, 10000));
        assertTrue(AppRun.runUntil(() -> DatabaseHelper.getInstance(reader).findBookByGuid(book.getGUID())
                .getLoadState() == -4, 10000));
        return book;
    }

    static Bitmap picture(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    static boolean shows(String path, int color) {
        return shows(BitmapFactory.decodeFile(path), color);
    }

    /** Whether the picture's centre shows the colour (JPEG may shift each channel a little). */
    static boolean shows(Bitmap bitmap, int color) {
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((pixel >> shift & 0xFF) - (color >> shift & 0xFF)) > 6) {
                return false;
            }
        }
        return true;
    }

    /** A new book from the DIY menu, then its name and cover changed from the reader's first page. */
    @Test
    public void createBookAndEditItsCover() throws Exception {
        startAs("13900000461", 0);
        Book book = createBook("Otters", 0xFF2E7D32);
        assertEquals("Otters", book.getBookName());
        assertEquals("Maker", book.getBookAuthor());
        assertEquals("200", book.getBookType());
        assertEquals(String.valueOf(userId), book.getCreaterUserID());
        assertEquals(2, strip().getChildCount());

        strip().getChildAt(0).findViewById(R.id.iv_photo_content).performClick();
        AppRun.runFor(300);
        pages.getView().findViewById(R.id.iv_replace).performClick();
        Intent editing = AppRun.nextStarted(DIYBookActivity.class);
        DIYBookActivity edit = Robolectric.buildActivity(DIYBookActivity.class, editing).setup().get();
        AppRun.runFor(1000);
        EditText name = (EditText) edit.findViewById(R.id.et_mybook_name);
        assertTrue(name.isEnabled()); // not uploaded: the server does not know the book
        name.setText("Sea Otter"); // a space is refused
        assertEquals("Otters", name.getText().toString());
        name.setText("OtterTales"); // longer than 8
        assertEquals("Otters", name.getText().toString());
        name.setText("Otterly");
        tap(edit, R.id.iv_book_mask);
        tap(edit, R.id.btn_gallery_get);
        pick(edit, picture("cover46", 0xFFC62828));
        edit.onBackPressed();
        returnResult(edit, reader, editing);
        AppRun.runFor(300);

        book = DatabaseHelper.getInstance(edit).findBookByGuid(book.getGUID());
        assertEquals("Otterly", book.getBookName());
        assertTrue(shows(book.getCoverImagePath(), 0xFFC62828));
        assertEquals("Otterly", ((TextView) pages.getView().findViewById(R.id.tv_book_name)).getText().toString());
    }

    /** The screen for a new book, from the DIY menu. */
    private DIYBookActivity newBook() throws Exception {
        diyMenu(R.id.btn_create_new_book);
        return Robolectric.buildActivity(DIYBookActivity.class, AppRun.nextStarted(DIYBookActivity.class)).setup().get();
    }

    /** A refused name is not taken: a name too long after it goes back to the last name taken. */
    @Test
    public void aRefusedNameIsNotTaken() throws Exception {
        startAs("13900000462", 0);
        EditText name = (EditText) newBook().findViewById(R.id.et_mybook_name);
        name.setText("Otters");
        name.setText("Ott ers"); // a space is refused
        assertEquals("Otters", name.getText().toString());
        name.setText("OtterTales"); // longer than 8
        assertEquals("Otters", name.getText().toString());
    }

    /** An author too long goes back to the user's name that the new book was given. */
    @Test
    public void aTooLongAuthorGoesBackToTheGivenOne() throws Exception {
        startAs("13900000463", 0);
        EditText author = (EditText) newBook().findViewById(R.id.et_author_name);
        assertEquals("Maker", author.getText().toString());
        author.setText("MakerMaker"); // longer than 7
        assertEquals("Maker", author.getText().toString());
    }

    /** Deletes the reader's current page. */
    private void deletePage() throws Exception {
        pages.getView().findViewById(R.id.iv_delete).performClick();
        confirm();
        AppRun.runFor(500);
    }

    /** Pages added, the trial page picked for the upload, and pages deleted down to the cover. */
    @Test
    public void editPagesAndPickTheTrialPage() throws Exception {
        startAs("13900000471", 0);
        createBook("Lake", 0xFF2E7D32);
        addPage("Lake2", 0xFF1565C0);
        addPage("Lake3", 0xFFF9A825);
        assertEquals(4, strip().getChildCount());
        String config = reader.getBookPath() + "/markers/config.json";
        assertEquals(4, com.syviria.dreambook.util.BookJsonStore.getInstance().getPageMarkers(config).size());

        DIYUploadActivity upload = openUpload();
        tap(upload, R.id.btn_try_cover);
        Intent choosing = AppRun.nextStarted(ChangeTryPageActivity.class);
        ChangeTryPageActivity tryPage = Robolectric.buildActivity(ChangeTryPageActivity.class, choosing).setup().get();
        GridView grid = (GridView) tryPage.findViewById(R.id.grid_view);
        assertEquals(3, grid.getCount()); // the pages without the cover
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        assertTrue(AppRun.runUntil(tryPage::isFinishing, 3000));
        returnResult(tryPage, upload, choosing);
        assertEquals(upload.getString(R.string.page_index, "3"),
                ((TextView) upload.findViewById(R.id.page_number)).getText().toString());
        ImageView trial = (ImageView) upload.findViewById(R.id.iv_book_try);
        assertTrue(shows(((android.graphics.drawable.BitmapDrawable) trial.getDrawable()).getBitmap(), 0xFFF9A825));
        upload.onBackPressed();

        deletePage(); // the page added last: the one before it becomes current
        assertEquals(3, strip().getChildCount());
        assertEquals(2, pages.getCurrentIndex());
        assertEquals(3, com.syviria.dreambook.util.BookJsonStore.getInstance().getPageMarkers(config).size());
        deletePage();
        assertTrue(pages.getView().findViewById(R.id.iv_upload).isClickable());
        deletePage(); // only the cover is left: nothing to upload, and the cover cannot be deleted
        assertEquals(1, strip().getChildCount());
        assertTrue(!pages.getView().findViewById(R.id.iv_upload).isClickable());
        assertTrue(!pages.getView().findViewById(R.id.iv_delete).isClickable());
    }

    /** The "my DIY books" screen from the DIY menu, once its list of so many books has come from the server. */
    private EditBooksActivity myBooks(final int books) throws Exception {
        diyMenu(R.id.btn_edit_current_book);
        final EditBooksActivity edit = Robolectric.buildActivity(EditBooksActivity.class,
                AppRun.nextStarted(EditBooksActivity.class)).setup().get();
        assertTrue(AppRun.runUntil(() -> edit.findViewById(R.id.rl_loading).getVisibility() == View.GONE
                && ((RecyclerView) edit.findViewById(R.id.books_list)).getAdapter().getItemCount() == books, 8000));
        AppRun.runFor(300);
        return edit;
    }

    /** The view with the id in the list row of the book (scrolled to), or null when no row shows it. */
    private static View row(EditBooksActivity edit, String name, int id) throws Exception {
        RecyclerView list = (RecyclerView) edit.findViewById(R.id.books_list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            AppRun.runFor(200);
            View found = AppRun.inRow(list, name, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A book packed and uploaded; the server keeps its files and details and takes the price. */
    @Test
    public void packAndUploadABook() throws Exception {
        startAs("13900000481", 10);
        Book book = createAndUpload("River", 0xFF00838F);
        String guid = book.getGUID();
        assertEquals(8, server.getCoins(userId)); // 2 coins a started MB
        com.alibaba.fastjson.JSONObject kept = server.diyBook(guid);
        assertEquals("River", kept.getString("bookName"));
        assertEquals("Maker", kept.getString("bookAuthor"));
        assertEquals("About River", kept.getString("bookDesc"));
        assertEquals("10000", kept.getString("bookTagList"));
        // the package: the pages zipped, the cover and trial page, and the book's file list last
        java.util.Map<String, byte[]> files = server.diyFiles(guid);
        assertEquals("config.json", new java.util.ArrayList<String>(files.keySet()).get(files.size() - 1));
        com.alibaba.fastjson.JSONObject config = com.alibaba.fastjson.JSON.parseObject(new String(files.get("config.json"), "UTF-8"));
        assertTrue(files.containsKey(config.getString("bookCover").substring(1)));
        assertTrue(shows(picture(files.get(config.getJSONArray("bookPreviewPage").getString(0).substring(1))), 0xFF00838F));
        for (Object entry : config.getJSONArray("filelist")) {
            String name = ((com.alibaba.fastjson.JSONObject) entry).getString("fileName").substring(1);
            assertEquals(name, ((com.alibaba.fastjson.JSONObject) entry).getIntValue("fileSize"), files.get(name).length);
        }
        Book stored = DatabaseHelper.getInstance(reader).findBookByGuid(guid);
        assertEquals(100f, stored.getDownloadPercent(), 0f);
        assertEquals(Long.parseLong(kept.getString("bookSize")), stored.getBookSize());
    }

    /** Two books uploaded, one deleted and one (on sale, no longer on this device) taken down. */
    @Test
    public void manageMyBooks() throws Exception {
        startAs("13900000491", 10);
        Book hills = createAndUpload("Hills", 0xFF6D4C41);
        reader.finish();
        Book woods = createAndUpload("Woods", 0xFF33691E);
        reader.finish();
        final EditBooksActivity edit = myBooks(2);
        row(edit, "Woods", R.id.ll_del).performClick();
        confirm();
        final String guid = woods.getGUID();
        assertTrue(AppRun.runUntil(() -> DatabaseHelper.getInstance(edit).findBookByGuid(guid) == null, 8000));
        assertEquals(null, server.diyBook(guid));
        assertEquals(null, row(edit, "Woods", View.NO_ID));
        edit.finish();

        server.publishDiyBook(hills.getGUID()); // its review is over: on sale
        com.syviria.dreambook.util.db.BookOrderDao.getInstance().deleteBook(edit, hills.getGUID()); // as the shelf's delete does
        final EditBooksActivity mine = myBooks(1);
        row(mine, "Hills", R.id.ll_unload).performClick();
        confirm();
        assertTrue(AppRun.runUntil(() -> AppRun.texts(mine.findViewById(R.id.books_list))
                .contains(mine.getString(R.string.has_unload)), 8000));
        assertEquals(0, server.diyBook(hills.getGUID()).getIntValue("bookStatus"));
        assertEquals(mine.getString(R.string.has_unload),
                ((TextView) row(mine, "Hills", R.id.btn_unload)).getText().toString());
    }

    /** An upload the server breaks off stays paused; deleting it cancels the upload and gives the coins back. */
    @Test
    public void cancelABrokenOffUpload() throws Exception {
        startAs("13900000492", 10);
        final Book book = createBook("Fields", 0xFFAFB42B);
        addPage("Fields2", 0xFF827717);
        server.refuseUploads(book.getGUID(), true);
        upload(openUpload(), "About Fields", 1);
        assertTrue(AppRun.runUntil(() -> DatabaseHelper.getInstance(reader).findBookByGuid(book.getGUID())
                .getLoadState() == 1, 10000));
        assertEquals(8, server.getCoins(userId));
        reader.finish();

        final EditBooksActivity edit = myBooks(1);
        assertTrue(AppRun.texts(row(edit, "Fields", View.NO_ID)).contains(edit.getString(R.string.state_paused)));
        row(edit, "Fields", R.id.ll_del).performClick();
        assertTrue(AppRun.latestDialogText().contains(edit.getString(R.string.del_pause)));
        confirm();
        assertTrue(AppRun.runUntil(() -> edit.findViewById(R.id.ll_no_make_book).getVisibility() == View.VISIBLE, 8000));
        assertEquals(10, server.getCoins(userId));
        assertEquals(null, DatabaseHelper.getInstance(edit).findBookByGuid(book.getGUID()));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.ll_no_make_book).getVisibility());
    }

    /** Uploading needs a brief, a tag and coins for the price; nothing is paid or sent without them. */
    @Test
    public void uploadNeedsBriefTagAndCoins() throws Exception {
        startAs("13900000493", 1);
        Book book = createBook("Dunes", 0xFFFFB300);
        addPage("Dunes2", 0xFFFF6F00);
        DIYUploadActivity upload = openUpload();
        upload(upload, "About Dunes", 0);
        assertTrue(AppRun.latestToastText().contains(upload.getString(R.string.money_no_enough)));
        server.addCoins(userId, 1);
        upload.finish();
        upload = openUpload();
        upload(upload, "", 0);
        assertTrue(AppRun.latestDialogText().contains(upload.getString(R.string.bookBrief_no_empty)));
        upload(upload, "About Dunes", 0); // the tag tapped again is unselected
        assertTrue(AppRun.latestDialogText().contains(upload.getString(R.string.tag_no_empty)));
        AppRun.runFor(1000);
        assertEquals(2, server.getCoins(userId));
        assertEquals(null, server.diyBook(book.getGUID()));
        assertEquals(-3, DatabaseHelper.getInstance(upload).findBookByGuid(book.getGUID()).getLoadState());
    }

    /** An uploaded book keeps its name (the server knows it) and is not uploaded again while in review. */
    @Test
    public void anUploadedBookKeepsItsNameAndIsNotSentAgain() throws Exception {
        startAs("13900000494", 10);
        createAndUpload("Cliffs", 0xFF455A64);
        Thread.sleep(850);
        pages.getView().findViewById(R.id.iv_upload).performClick();
        assertTrue(AppRun.latestDialogText().contains(reader.getString(R.string.audit_no_upload)));
        strip().getChildAt(0).findViewById(R.id.iv_photo_content).performClick();
        AppRun.runFor(300);
        pages.getView().findViewById(R.id.iv_replace).performClick();
        DIYBookActivity edit = Robolectric.buildActivity(DIYBookActivity.class,
                AppRun.nextStarted(DIYBookActivity.class)).setup().get();
        AppRun.runFor(1000);
        assertTrue(!edit.findViewById(R.id.et_mybook_name).isEnabled());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.bookName_cover).getVisibility());
    }
}
