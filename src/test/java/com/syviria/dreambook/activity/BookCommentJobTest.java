package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreammoments.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Book comments: the list of a book's comments, posting, praising and deleting, and the offline queue. */
@RunWith(RobolectricTestRunner.class)
public class BookCommentJobTest {
    static final String GUID = "5F2A9C31D7E84B06A1C3E5F7092B4D6E";
    /** The main screen that openComments started from. */
    static MainManageActivity main;

    /**
     * From the start: the book's detail page, "all comments", the login the app asks for, and the comment list
     * that "all comments" then opens.
     */
    static BookCommentActivity openComments(String account, String name) throws Exception {
        AppRun.server().addUser(account, "pw" + account, name);
        BookDetailActivity detail = openDetail(GUID);
        AppRun.runFor(2000);
        detail.findViewById(R.id.tv_look_more).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AppRun.logIn(detail, account, "pw" + account);
        Thread.sleep(800);
        detail.findViewById(R.id.tv_look_more).performClick();
        BookCommentActivity comments = Robolectric.buildActivity(BookCommentActivity.class,
                AppRun.nextStarted(BookCommentActivity.class)).setup().get();
        AppRun.runFor(300);
        return comments;
    }

    /** Taps the input bar, types into the comment sheet it opens and taps send; returns the sheet. */
    static DialogFragment send(BookCommentActivity comments, String text) throws Exception {
        return send(comments, text, 0);
    }

    /** As send, with this many hearts (0: none) picked on the sheet's heart row first. */
    static DialogFragment send(BookCommentActivity comments, String text, int hearts) throws Exception {
        Thread.sleep(800);
        comments.findViewById(R.id.et_replay).performClick();
        AppRun.runFor(300);
        DialogFragment sheet = (DialogFragment) comments.getSupportFragmentManager().findFragmentByTag("editComment");
        View row = sheet.getDialog().findViewById(R.id.sv_grade);
        for (int action : hearts == 0 ? new int[0] : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            row.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, row.getWidth() * hearts / 5f, 1, 0));
        }
        ((EditText) sheet.getDialog().findViewById(R.id.et_edit_comment)).setText(text);
        sheet.getDialog().findViewById(R.id.tv_send).performClick();
        AppRun.runFor(1500);
        return sheet;
    }

    /** Sends a comment and waits until the list shows it and the server has it; returns its id there. */
    static int post(BookCommentActivity comments, String text) throws Exception {
        send(comments, text);
        AppRun.runUntil(() -> row(comments, text) != null && serverComment(text) != null, 5000);
        return serverComment(text).getIntValue("commentId");
    }

    /** The list row that shows this comment text, or null. */
    static View row(BookCommentActivity comments, String text) {
        RecyclerView list = (RecyclerView) comments.findViewById(R.id.rv_content);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView content = (TextView) list.getChildAt(i).findViewById(R.id.tv_content);
            if (content != null && text.equals(content.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Operation types waiting in the app's offline queue for comments with these texts. */
    static java.util.List<Integer> queued(String... texts) {
        java.util.List<Integer> types = new java.util.ArrayList<>();
        JSONObject file = JSON.parseObject(FileUtils.readFile(MXRConstant.UNUPLOAD_BOOK_COMMENT_DATA_FILE));
        if (file == null) { // caught while the app rewrites it
            types.add(-1);
            return types;
        }
        for (Object o : file.getJSONArray("list")) {
            if (java.util.Arrays.asList(texts).contains(((JSONObject) o).getString("content"))) {
                types.add(((JSONObject) o).getIntValue("operateType"));
            }
        }
        return types;
    }

    static JSONArray serverComments() throws Exception {
        return JSON.parseObject(AppRun.server().dump()).getJSONArray("comments");
    }

    static JSONObject serverComment(String text) throws Exception {
        for (Object o : serverComments()) {
            if (text.equals(((JSONObject) o).getString("content"))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    @Test
    public void postTwoCommentsAndDeleteOne() throws Exception {
        BookCommentActivity comments = openComments("13900005001", "Commenter");
        post(comments, "A fine cat story");
        post(comments, "The storm pages are the best");
        assertNotNull(row(comments, "A fine cat story"));
        assertNotNull(row(comments, "The storm pages are the best"));

        Thread.sleep(800);
        row(comments, "A fine cat story").findViewById(R.id.iv_delete).performClick();
        AppRun.runFor(300);
        DialogFragment confirm = (DialogFragment) comments.getSupportFragmentManager().findFragmentByTag("DeleteCommentDialog");
        confirm.getDialog().findViewById(R.id.confirm).performClick();
        AppRun.runUntil(() -> row(comments, "A fine cat story") == null, 5000);

        assertEquals(null, row(comments, "A fine cat story"));
        assertNotNull(row(comments, "The storm pages are the best"));
        assertEquals(1, serverComment("A fine cat story").getIntValue("commentStatus"));
        assertEquals(0, serverComment("The storm pages are the best").getIntValue("commentStatus"));
    }

    /**
     * Four hearts picked on the sheet come back from the server as four hearts on the comment's row. (Named so that it runs
     * after the offline test, which wants no other comment screen open.)
     */
    @Test
    public void aCommentOfFourHeartsShowsFourHearts() throws Exception {
        BookCommentActivity comments = openComments("13900005006", "Heart Giver");
        send(comments, "Four hearts for the cat", 4);
        assertTrue(AppRun.runUntil(() -> row(comments, "Four hearts for the cat") != null, 5000));
        android.view.ViewGroup hearts = (android.view.ViewGroup) row(comments, "Four hearts for the cat").findViewById(R.id.sv_grade);
        float shown = 0;
        for (int i = 0; i < hearts.getChildCount(); i++) {
            int art = shadowOf(((ImageView) hearts.getChildAt(i)).getDrawable()).getCreatedFromResId();
            shown += art == R.drawable.icon_heart_fill ? 1 : art == R.drawable.icon_heart_half ? 0.5f : 0;
        }
        assertEquals(4f, shown, 0f);
    }

    /** The comment whose delete was confirmed is the one that goes, though another row was tapped before the answer. */
    @Test
    public void deletingACommentRemovesThatCommentThoughAnotherWasTapped() throws Exception {
        BookCommentActivity comments = openComments("13900005007", "Quick Tapper");
        post(comments, "Delete this one");
        post(comments, "Keep this one");
        Thread.sleep(800);
        row(comments, "Delete this one").findViewById(R.id.iv_delete).performClick();
        AppRun.runFor(300);
        ((DialogFragment) comments.getSupportFragmentManager().findFragmentByTag("DeleteCommentDialog"))
                .getDialog().findViewById(R.id.confirm).performClick();
        Thread.sleep(800);
        row(comments, "Keep this one").findViewById(R.id.iv_zan).performClick();
        AppRun.runUntil(() -> row(comments, "Delete this one") == null, 5000);
        assertEquals(null, row(comments, "Delete this one"));
        assertNotNull(row(comments, "Keep this one"));
    }

    @Test
    public void emptyCommentIsNotSent() throws Exception {
        BookCommentActivity comments = openComments("13900005002", "Quiet Reader");
        int before = serverComments().size();
        DialogFragment sheet = send(comments, "   ");
        assertEquals(before, serverComments().size());
        assertTrue(sheet.isAdded());
        assertEquals(comments.getString(R.string.do_not_send_empty_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_toastcontent)).getText().toString());
    }

    @Test
    public void offlineCommentAndPraiseAreSentWhenTheNetworkReturns() throws Exception {
        BookCommentActivity comments = openComments("13900005003", "Travelling Reader");
        post(comments, "Read on the train");
        post(comments, "Read again at home");
        AppRun.setOnline(false);
        Thread.sleep(800);
        row(comments, "Read on the train").findViewById(R.id.iv_zan).performClick();
        send(comments, "Written in a tunnel");
        assertNotNull(row(comments, "Written in a tunnel"));
        assertEquals(null, serverComment("Written in a tunnel"));
        assertEquals("[12, 14]", queued("Read on the train", "Written in a tunnel").toString());

        AppRun.setOnline(true);
        AppRun.runUntil(() -> queued("Read on the train", "Written in a tunnel").isEmpty(), 10000);
        assertNotNull(serverComment("Written in a tunnel"));
        int userId = AppRun.server().findUser("13900005003").getIntValue("userId");
        assertTrue(serverComment("Read on the train").getJSONArray("praisedBy").contains(userId));
        assertEquals("[]", queued("Read on the train", "Written in a tunnel").toString());
    }

    /** A guest's "write a comment" on the book's page asks for a login; the page then loads its comments again, each once. */
    @Test
    public void commentsShowOnceAfterALoginFromTheBooksPage() throws Exception {
        final String otters = "1E2D3C4B5A6978877665544332211000";
        int writer = AppRun.server().addUser("13900005004", "pw13900005004", "Otter Fan");
        AppRun.server().addBookComment(writer, otters, "The otters count to ten", 5);
        AppRun.server().addBookComment(writer, otters, "Bright river pages", 4);
        AppRun.server().addUser("13900005005", "pw13900005005", "Late Reader");
        BookDetailActivity detail = openDetail(otters);
        assertTrue(AppRun.runUntil(() -> shown(detail, "Bright river pages") == 1, 10000));
        Thread.sleep(800);
        detail.findViewById(R.id.tv_edit_comment).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AppRun.logIn(detail, "13900005005", "pw13900005005");
        AppRun.runFor(3000);
        assertEquals(1, shown(detail, "The otters count to ten"));
        assertEquals(1, shown(detail, "Bright river pages"));
    }

    /** From the start, the book's detail page as the store opens it. */
    static BookDetailActivity openDetail(String guid) throws Exception {
        StoreBook book = new StoreBook();
        book.setGUID(guid);
        main = AppRun.startToMain().get();
        ARUtil.getInstance().openBookDetail(main, book, 0);
        return Robolectric.buildActivity(BookDetailActivity.class, AppRun.nextStarted(BookDetailActivity.class)).setup().get();
    }

    /** How many rows of the book page's comment list show this text. */
    static int shown(BookDetailActivity detail, String text) {
        ListView list = (ListView) detail.findViewById(R.id.lv_container);
        int rows = 0;
        for (int i = list.getHeaderViewsCount(); list.getAdapter() != null && i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            rows += AppRun.texts(list.getAdapter().getView(i, null, list)).contains(text + "\n") ? 1 : 0;
        }
        return rows;
    }
}
