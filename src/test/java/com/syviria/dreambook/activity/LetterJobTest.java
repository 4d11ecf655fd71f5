package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.fragment.LetterFragment;
import com.syviria.dreambook.model.StoreBook;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Private letters: a conversation opened from the message centre, text and image replies, sharing an image. */
@RunWith(RobolectricTestRunner.class)
public class LetterJobTest {

    /** A small PNG picture in the app's files, as the image picker would return it. */
    static String picture(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** The letters of one conversation on the server, oldest first. */
    static List<JSONObject> letters(int listId) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (Object o : JSON.parseObject(AppRun.server().dump()).getJSONArray("letters")) {
            if (((JSONObject) o).getIntValue("messageListID") == listId) {
                out.add((JSONObject) o);
            }
        }
        return out;
    }

    static boolean shows(Activity page, String text) {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.tv_chatcontent);
            if (t != null && text.equals(t.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void answerALetterWithTextAndAPicture() throws Exception {
        int me = AppRun.server().addUser("13900005501", "pw13900005501", "Letter Reader");
        int friend = AppRun.server().addUser("13900005502", "pw13900005502", "Pen Friend");
        // earlier letters, more than the screen holds: a new letter is added below them
        for (int i = 1; i <= 4; i++) {
            AppRun.server().sendLetter(friend, me, "An earlier note " + i + "\n.\n.\n.\n.\n.");
        }
        int listId = AppRun.server().sendLetter(friend, me, "Hello from the lighthouse");
        NewMessageCenterActivity centre = MessageCenterJobTest.openFromPush("13900005501", "private-message");
        View inbox = MessageCenterJobTest.tab(centre, LetterFragment.class);
        AppRun.runUntil(() -> MessageCenterJobTest.row(inbox, R.id.slv_msg_collection_list, R.id.tv_msg_send_content,
                "Hello from the lighthouse") != null, 5000);
        View row = MessageCenterJobTest.row(inbox, R.id.slv_msg_collection_list, R.id.tv_msg_send_content,
                "Hello from the lighthouse");
        assertEquals("Pen Friend", ((TextView) row.findViewById(R.id.tv_msg_sender_name)).getText().toString());
        row.findViewById(R.id.front_view).performClick();
        LetterPushContentActivity page = Robolectric.buildActivity(LetterPushContentActivity.class,
                AppRun.nextStarted(LetterPushContentActivity.class)).setup().get();
        assertTrue(AppRun.runUntil(() -> shows(page, "Hello from the lighthouse"), 5000));

        ((EditText) page.findViewById(R.id.et_sendmessage)).setText("Hello back from the harbour");
        page.findViewById(R.id.btn_private_letter_reply).performClick();
        assertTrue(AppRun.runUntil(() -> shows(page, "Hello back from the harbour"), 5000));
        assertEquals("Hello back from the harbour", letters(listId).get(5).getString("text"));
        assertEquals(me, letters(listId).get(5).getIntValue("replierID"));

        Thread.sleep(800);
        page.findViewById(R.id.btn_image_reply).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
        ArrayList<String> picked = new ArrayList<>();
        picked.add(picture("harbour.png"));
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", picked));
        AppRun.runUntil(() -> letters(listId).size() == 7, 30000);
        JSONObject image = letters(listId).get(6);
        assertEquals("[image]", image.getString("text"));
        String url = JSON.parseArray(image.getString("replyContent")).getJSONObject(0).getString("messageContent");
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            assertNotNull(android.graphics.BitmapFactory.decodeStream(in));
        }
    }

    @Test
    public void shareAPictureWithAFriend() throws Exception {
        int me = AppRun.server().addUser("13900005503", "pw13900005503", "Sharer");
        int friend = AppRun.server().addUser("13900005504", "pw13900005504", "Old Friend");
        int listId = AppRun.server().sendLetter(friend, me, "Send me a picture");
        MainManageActivity main = AppRun.startToMain().get();
        AppRun.logIn(main, "13900005503", "pw13900005503");
        // the intent of the share panel's letter button
        StoreBook book = new StoreBook();
        book.setSdkShareType(1);
        Intent share = new Intent(main, LetterFriendsActivity.class).putExtra("image_path", picture("share.png"))
                .putExtra("StoreBook", book);
        LetterFriendsActivity friends = Robolectric.buildActivity(LetterFriendsActivity.class, share).setup().get();
        AppRun.runUntil(() -> MessageCenterJobTest.row(friends.getWindow().getDecorView(), R.id.lv_friends_list,
                R.id.tv_msg_sender_name, "Old Friend") != null, 5000);
        Intent open = sendTo(friends, "Old Friend");
        assertEquals(String.valueOf(listId), open.getStringExtra("MessageListID"));
        Robolectric.buildActivity(LetterPushContentActivity.class, open).setup();
        AppRun.runUntil(() -> letters(listId).size() == 2, 30000);
        assertEquals("[image]", letters(listId).get(1).getString("text"));
        assertEquals(me, letters(listId).get(1).getIntValue("replierID"));
    }

    /** A shared picture that can no longer be read fails alone: a picture picked after it still reaches the friend. */
    @Test
    public void aPictureAfterAnUnreadableOneStillGoesOut() throws Exception {
        int me = AppRun.server().addUser("13900005516", "pw13900005516", "Late Sharer");
        int friend = AppRun.server().addUser("13900005517", "pw13900005517", "Kind Friend");
        int listId = AppRun.server().sendLetter(friend, me, "Any pictures?");
        MainManageActivity main = AppRun.startToMain().get();
        AppRun.logIn(main, "13900005516", "pw13900005516");
        StoreBook book = new StoreBook();
        book.setSdkShareType(1);
        String gone = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gone.png").getPath(); // deleted since
        LetterFriendsActivity friends = Robolectric.buildActivity(LetterFriendsActivity.class,
                new Intent(main, LetterFriendsActivity.class).putExtra("image_path", gone).putExtra("StoreBook", book))
                .setup().get();
        AppRun.runUntil(() -> MessageCenterJobTest.row(friends.getWindow().getDecorView(), R.id.lv_friends_list,
                R.id.tv_msg_sender_name, "Kind Friend") != null, 5000);
        LetterPushContentActivity page = Robolectric.buildActivity(LetterPushContentActivity.class,
                sendTo(friends, "Kind Friend")).setup().get();
        AppRun.runFor(2000);
        Thread.sleep(800);
        page.findViewById(R.id.btn_image_reply).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
        ArrayList<String> picked = new ArrayList<>();
        picked.add(picture("later.png"));
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", picked));
        assertTrue(AppRun.runUntil(() -> letters(listId).size() == 2, 30000));
        assertEquals("[image]", letters(listId).get(1).getString("text"));
    }

    /** Picks the friend on the friends' list and confirms; returns the intent that opens the conversation. */
    static Intent sendTo(LetterFriendsActivity friends, String name) throws Exception {
        MessageCenterJobTest.row(friends.getWindow().getDecorView(), R.id.lv_friends_list, R.id.tv_msg_sender_name, name)
                .findViewById(R.id.front_view).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AppRun.runUntil(friends::isFinishing, 5000);
        return AppRun.nextStarted(LetterPushContentActivity.class);
    }

    /** A book page's share panel, its letter button and a friend: the book's cover, given by its URL, reaches the friend. */
    @Test
    public void shareABookWithAFriendByLetter() throws Exception {
        int me = AppRun.server().addUser("13900005507", "pw13900005507", "Book Sharer");
        int friend = AppRun.server().addUser("13900005508", "pw13900005508", "Book Friend");
        int listId = AppRun.server().sendLetter(friend, me, "What are you reading?");
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        AppRun.logIn(main, "13900005507", "pw13900005507");
        BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class, new Intent(main.get(),
                BookDetailActivity.class).putExtra("bookGUID", BookCommentJobTest.GUID)).setup().get();
        AppRun.runFor(2000);
        OnekeyShare.setNextPlatform(LoginActivityTest.str(R.string.sixing));
        LoginActivityTest.tap(detail.findViewById(R.id.iv_share));
        LetterFriendsActivity friends = Robolectric.buildActivity(LetterFriendsActivity.class,
                AppRun.nextStarted(LetterFriendsActivity.class)).setup().get();
        AppRun.runUntil(() -> MessageCenterJobTest.row(friends.getWindow().getDecorView(), R.id.lv_friends_list,
                R.id.tv_msg_sender_name, "Book Friend") != null, 5000);
        Robolectric.buildActivity(LetterPushContentActivity.class, sendTo(friends, "Book Friend")).setup();
        assertTrue(AppRun.runUntil(() -> letters(listId).size() == 2, 30000));
        String url = JSON.parseArray(letters(listId).get(1).getString("replyContent")).getJSONObject(0).getString("messageContent");
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            assertNotNull(android.graphics.BitmapFactory.decodeStream(in));
        }
    }

    @Test
    public void deleteAConversationFromTheLetterList() throws Exception {
        int me = AppRun.server().addUser("13900005505", "pw13900005505", "Tidy Reader");
        int friend = AppRun.server().addUser("13900005506", "pw13900005506", "Chatty Friend");
        AppRun.server().sendLetter(friend, me, "Old news");
        MainManageActivity main = AppRun.startToMain().get();
        AppRun.logIn(main, "13900005505", "pw13900005505");
        main.findViewById(R.id.iv_bookmy).performClick();
        AppRun.runFor(300);
        Thread.sleep(800);
        main.findViewById(R.id.fl_letter).performClick();
        LetterActivity letters = Robolectric.buildActivity(LetterActivity.class, AppRun.nextStarted(LetterActivity.class))
                .setup().get();
        View page = letters.getWindow().getDecorView();
        AppRun.runUntil(() -> MessageCenterJobTest.row(page, R.id.slv_msg_collection_list, R.id.tv_msg_send_content,
                "Old news") != null, 5000);
        MessageCenterJobTest.row(page, R.id.slv_msg_collection_list, R.id.tv_msg_send_content, "Old news")
                .findViewById(R.id.front_view).performLongClick();
        AppRun.runFor(700); // the list reports a long press after 500 ms
        MessageCenterJobTest.choose(1);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AppRun.runUntil(() -> MessageCenterJobTest.row(page, R.id.slv_msg_collection_list, R.id.tv_msg_send_content,
                "Old news") == null, 5000);
        assertEquals(null, MessageCenterJobTest.row(page, R.id.slv_msg_collection_list, R.id.tv_msg_send_content, "Old news"));
        assertTrue(JSON.parseObject(AppRun.server().dump()).getJSONArray("letterLists").toJSONString()
                .contains("\"hiddenFor\":[" + me + "]"));
        // a new letter after the last one was deleted shows when the list is pulled down
        AppRun.server().sendLetter(friend, me, "Fresh news");
        letters.onHeaderRefresh(null);
        assertTrue(AppRun.runUntil(() -> MessageCenterJobTest.row(page, R.id.slv_msg_collection_list,
                R.id.tv_msg_send_content, "Fresh news") != null, 5000));
    }

    /** Logs in on the login screen that this screen opened for a result and hands the screen the login's answer. */
    static void logInFor(Activity from, String account) throws Exception {
        ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
        Activity login = Robolectric.buildActivity(LoginActivity.class, asked.intent).setup().get();
        ((EditText) login.findViewById(R.id.et_login_account)).setText(account);
        ((EditText) login.findViewById(R.id.et_login_password)).setText("pw" + account);
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(AppRun.runUntil(login::isFinishing, 20000));
        shadowOf(from).receiveResult(asked.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    /** The letter screen opened from the My tab before logging in: logging in from it lists the user's letters. */
    @Test
    public void logInFromTheLetterScreenListsTheLetters() throws Exception {
        int me = AppRun.server().addUser("13900005509", "pw13900005509", "Late Reader");
        int friend = AppRun.server().addUser("13900005510", "pw13900005510", "Early Friend");
        AppRun.server().sendLetter(friend, me, "Waiting for you");
        MainManageActivity main = AppRun.startToMain().get();
        main.findViewById(R.id.iv_bookmy).performClick();
        AppRun.runFor(300);
        Thread.sleep(800);
        main.findViewById(R.id.fl_letter).performClick();
        LetterActivity letters = Robolectric.buildActivity(LetterActivity.class, AppRun.nextStarted(LetterActivity.class))
                .setup().get();
        AppRun.runFor(500);
        letters.findViewById(R.id.btn_login).performClick();
        logInFor(letters, "13900005509");
        assertTrue(AppRun.runUntil(() -> MessageCenterJobTest.row(letters.getWindow().getDecorView(),
                R.id.slv_msg_collection_list, R.id.tv_msg_send_content, "Waiting for you") != null, 5000));
    }

    /** One picture shared with two friends, one right after the other: each friend gets the letter sent to them. */
    @Test
    public void shareAPictureWithTwoFriendsInARow() throws Exception {
        int me = AppRun.server().addUser("13900005511", "pw13900005511", "Double Sharer");
        int first = AppRun.server().addUser("13900005512", "pw13900005512", "First Friend");
        int second = AppRun.server().addUser("13900005513", "pw13900005513", "Second Friend");
        int firstList = AppRun.server().sendLetter(first, me, "Show me too");
        int secondList = AppRun.server().sendLetter(second, me, "Show me as well");
        MainManageActivity main = AppRun.startToMain().get();
        AppRun.logIn(main, "13900005511", "pw13900005511");
        String path = picture("twice.png");
        Intent[] open = new Intent[2];
        String[] names = {"First Friend", "Second Friend"};
        for (int i = 0; i < 2; i++) {
            StoreBook book = new StoreBook();
            book.setSdkShareType(1);
            LetterFriendsActivity friends = Robolectric.buildActivity(LetterFriendsActivity.class,
                    new Intent(main, LetterFriendsActivity.class).putExtra("image_path", path).putExtra("StoreBook", book))
                    .setup().get();
            String name = names[i];
            AppRun.runUntil(() -> MessageCenterJobTest.row(friends.getWindow().getDecorView(), R.id.lv_friends_list,
                    R.id.tv_msg_sender_name, name) != null, 5000);
            open[i] = sendTo(friends, name);
        }
        // both conversations open at once: both pictures are waiting to go out before the first upload ends
        Robolectric.buildActivity(LetterPushContentActivity.class, open[0]).create();
        Robolectric.buildActivity(LetterPushContentActivity.class, open[1]).create();
        Thread.sleep(1000);
        AppRun.runUntil(() -> letters(firstList).size() + letters(secondList).size() == 4, 30000);
        assertEquals(2, letters(firstList).size());
        assertEquals("[image]", letters(firstList).get(1).getString("text"));
        assertEquals(2, letters(secondList).size());
        assertEquals("[image]", letters(secondList).get(1).getString("text"));
    }
}
