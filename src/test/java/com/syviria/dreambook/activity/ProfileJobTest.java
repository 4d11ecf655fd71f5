package com.syviria.dreambook.activity;

import static com.syviria.dreambook.activity.LoginActivityTest.newPhone;
import static com.syviria.dreambook.activity.LoginActivityTest.str;
import static com.syviria.dreambook.activity.LoginActivityTest.tap;
import static com.syviria.dreambook.activity.MyTabJobTest.pick;
import static com.syviria.dreambook.activity.MyTabJobTest.startedForResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.standin.StandInServer;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The child's labels (EditMyLabelActivity from the personal info screen) and the age picker. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobTest {

    /** Opens the label editor from the personal info screen, taps the labels and goes back with the toolbar. */
    private static void editLabels(PersonalInfoActivity info, String... labels) throws Exception {
        tap(info.findViewById(R.id.ll_edit_attention));
        ShadowActivity.IntentForResult opened = startedForResult(info, EditMyLabelActivity.class);
        EditMyLabelActivity editor = Robolectric.buildActivity(EditMyLabelActivity.class, opened.intent).setup().get();
        View list = editor.findViewById(R.id.recyclerView);
        assertTrue(AppRun.runUntil(() -> chip(list, "Plants") != null, 10000));
        for (String label : labels) {
            chip(list, label).performClick();
        }
        Toolbar toolbar = (Toolbar) editor.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(editor.isFinishing());
        shadowOf(info).receiveResult(opened.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    private static View chip(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void labelsAndAgeAreSavedOnTheServer() throws Exception {
        StandInServer server = AppRun.server();
        String phone = newPhone();
        server.addUser(phone, "secret1", "Label Reader");
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        AppRun.logIn(main, phone, "secret1");
        tap(main.get().findViewById(R.id.tv_user_name));
        PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class,
                startedForResult(main.get(), PersonalInfoActivity.class).intent).setup().get();
        TextView count = (TextView) info.findViewById(R.id.tv_edit_attention1);
        assertTrue(AppRun.runUntil(() -> count.getVisibility() == View.GONE, 10000));

        // Two labels chosen; reopened, the editor shows them chosen, and one tapped again is dropped.
        editLabels(info, "Animals", "Space");
        assertEquals(info.getString(R.string.num_label, 2), count.getText().toString());
        assertTrue(AppRun.runUntil(() -> "[1,3]".equals(server.findUser(phone).getString("labels")), 10000));
        editLabels(info, "Animals");
        assertEquals(info.getString(R.string.num_label, 1), count.getText().toString());
        assertTrue(AppRun.runUntil(() -> "[3]".equals(server.findUser(phone).getString("labels")), 10000));

        // Age: the picker's "5" is sent as 5, its last row "15+" as 16 (the screen and the app keep "15+").
        TextView age = (TextView) info.findViewById(R.id.tv_age);
        tap(info.findViewById(R.id.ll_edit_age));
        pick(4);
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_complete));
        assertTrue(AppRun.runUntil(() -> "5".equals(server.findUser(phone).getString("age")), 10000));
        assertTrue(AppRun.runUntil(() -> ("5" + str(R.string.year)).equals(age.getText().toString()), 5000));
        tap(info.findViewById(R.id.ll_edit_age));
        pick(15);
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_complete));
        assertTrue(AppRun.runUntil(() -> "16".equals(server.findUser(phone).getString("age")), 10000));
        assertTrue(AppRun.runUntil(() -> ("15" + str(R.string.year) + "+").equals(age.getText().toString()), 5000));
        assertEquals("15+", DatabaseHelper.getInstance(info).findLoginUser().getAge());
    }

    /** Opens the grade picker and waits for the server's grade list in it. */
    private static void openGrades(PersonalInfoActivity info) throws Exception {
        tap(info.findViewById(R.id.ll_edit_grade));
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.lv_grade);
        assertTrue(AppRun.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4, 10000));
    }

    @Test
    public void gradeConfirmedWithoutATapKeepsItsId() throws Exception {
        StandInServer server = AppRun.server();
        String phone = newPhone();
        server.addUser(phone, "secret1", "Grade Reader");
        ActivityController<MainManageActivity> main = AppRun.startToMain();
        AppRun.logIn(main, phone, "secret1");
        tap(main.get().findViewById(R.id.tv_user_name));
        PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class,
                startedForResult(main.get(), PersonalInfoActivity.class).intent).setup().get();
        openGrades(info);
        pick(2);
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_complete));
        assertTrue(AppRun.runUntil(() -> server.findUser(phone).getIntValue("grade") == 3, 10000));
        tap(info.findViewById(R.id.ll_edit_age));
        pick(4);
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_complete));
        assertTrue(AppRun.runUntil(() -> "5".equals(server.findUser(phone).getString("age")), 10000));

        // Reopened on "Grade 2" and confirmed as it stands: the server keeps that grade's id.
        openGrades(info);
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_complete));
        assertTrue(AppRun.runUntil(() -> !shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing(), 10000));
        assertEquals(3, server.findUser(phone).getIntValue("grade"));
    }
}
