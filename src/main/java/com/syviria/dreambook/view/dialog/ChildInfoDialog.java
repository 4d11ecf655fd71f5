/*
 * A dialog for entering a child's age range, grade and sex, after which the books screen for a tag
 * opens. `onAttach` reads the tag arguments. `onCreateView` then runs `initViews` before
 * `loadChildInfo`, which fills the form from the logged-in user in the local database, builds a
 * fixed age list and requests the grade list from the server. Tapping the age or grade text shows
 * that list in a popup under it, and a pick updates the text and, for grades, the shared
 * `gradeId`. On finish the choices are saved locally, and for a logged-in user they are also
 * posted to the server, whose success response writes them to the local user record.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BooksActivity;
import com.syviria.dreambook.adapter.GradeAdapter;
import com.syviria.dreambook.adapter.GradeAdapter2;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Grade;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//添加儿童信息
public class ChildInfoDialog extends DialogFragment implements View.OnClickListener {

    private View exitView;
    private PopupWindow popupWindow;
    private TextView ageText;
    private TextView gradeText;

    private Context context;

    private View gradeListLayout;
    private View ageListLayout;
    private ListView gradeListView;
    private ListView ageListView;
    private RadioGroup sexGroup;
    private RadioButton maleRadio;
    private RadioButton femaleRadio;
    private TextView finishText;
    private ArrayList<Grade> grades;
    private ArrayList<Grade> ages;
    /**
     * Sex code sent to the server and saved locally: 1 for male, 0 for female, kept in step with
     * the radio group.
     */
    private int sex = 1;

    /**
     * Tag id and name from the fragment arguments, forwarded as extras to `BooksActivity` on
     * finish.
     */
    private int mTagId;
    private String mTagName;
    private String[] mBookGuid;

    /**
     * Filled by `loadChildInfo` from the local database; sent as `userID` and used as the key when
     * saving `gradeId`.
     */
    private int userId;
    /**
     * This is sent as gradeID and saved locally even if no grade is picked. loadGrades sets it
     * from the loaded grade whose name matches the stored grade; a tap in the grade list also changes it.
     */
    private int gradeId = 11;
    /**
     * Captured from the on-screen texts when finish is tapped; the server callback writes them to
     * the local user record.
     */
    private String selectedAge;
    private String selectedGrade;
    private User user;

    /**
     * Both list layouts are inflated on their own rather than from the dialog view, because each
     * becomes the content of a `PopupWindow` that `showPopup` creates.
     */
    private void initViews(View view) {
        gradeListLayout = LayoutInflater.from(context).inflate(R.layout.dialog_child_grade_listview, null);
        gradeListView = (ListView) gradeListLayout.findViewById(R.id.lv_child_grade);
        ageListLayout = LayoutInflater.from(context).inflate(R.layout.dialog_child_age_listview, null);
        ageListView = (ListView) ageListLayout.findViewById(R.id.lv_child_age);
        sexGroup = (RadioGroup) view.findViewById(R.id.child_sex);
        maleRadio = (RadioButton) view.findViewById(R.id.child_sex_male);
        femaleRadio = (RadioButton) view.findViewById(R.id.child_sex_female);
        finishText = (TextView) view.findViewById(R.id.tv_finish);
        view.findViewById(R.id.ll_child_age).setOnClickListener(this);
        view.findViewById(R.id.ll_child_grade).setOnClickListener(this);
        exitView = view.findViewById(R.id.iv_exit);
        ageText = (TextView) view.findViewById(R.id.tv_child_age);
        gradeText = (TextView) view.findViewById(R.id.tv_child_grade);
        exitView.setOnClickListener(this);
        ageText.setOnClickListener(this);
        gradeText.setOnClickListener(this);
        gradeListView.setOnItemClickListener(new OptionItemClickListener());
        ageListView.setOnItemClickListener(new OptionItemClickListener());
        finishText.setOnClickListener(this);
        sexGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (maleRadio.isChecked()) {
                    sex = 1;// 1：男，0：女
                } else {
                    sex = 0;
                }
            }
        });
    }

    /**
     * Must run after `initViews`, since it writes into the text views and radio buttons found
     * there.
     */
    private void loadChildInfo() {
        userId = DatabaseHelper.getInstance(context).findLoginUserId();
        user = DatabaseHelper.getInstance(context).findUserById(userId);
        String age = user.getAge();
        String grade = user.getGrade();
        int gender = user.getGender();

        // A missing age may arrive as the literal text "null", which is skipped like an empty one
        // so the age text keeps its layout default.
        if (!TextUtils.isEmpty(age) && !"null".equals(age)) {
            // The three stored forms "18--1", "18-1" and "18+" all display as "18+", the one form
            // the finish handler maps to `updateChildInfo(18, -1)`.
            if ("18--1".equals(age) || "18-1".equals(age) || "18+".equals(age)) {
                ageText.setText("18+");
            } else {
                ageText.setText(age);
            }
        }

        if (!TextUtils.isEmpty(grade)) {
            gradeText.setText(grade);

        }
        // Gender values other than 1 or 0 leave both buttons unchecked and `sex` at its default of
        // 1.
        if (1 == gender) {
            maleRadio.setChecked(true);
            sex = 1;
        } else if (0 == gender) {
            femaleRadio.setChecked(true);
            sex = 0;
        }

        // The age choices are fixed in code; each reuses `Grade` with id 1, and only the name is
        // ever read back, by the age list's click handler.
        ages = new ArrayList<Grade>();
        ages.add(new Grade(1, "0-3"));
        ages.add(new Grade(1, "3-6"));
        ages.add(new Grade(1, "6-9"));
        ages.add(new Grade(1, "9-12"));
        ages.add(new Grade(1, "12-15"));
        ages.add(new Grade(1, "18+"));
        GradeAdapter adapter = new GradeAdapter(context, ages);
        ageListView.setAdapter(adapter);

        loadGrades();
    }

    private void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Without an active network it shows a toast and returns, leaving `grades` null and the grade
     * list with no adapter, so there is nothing to tap.
     */
    public void loadGrades() {

        if (ServiceHub.getInstance().getActiveNetwork(context) == null) {
            AppUtil.getInstance().showCustomToast(context, context.getString(R.string.network_error), Toast.LENGTH_LONG);
            return;
        }
        EncodedJsonRequest encodedJsonRequest = new EncodedJsonRequest(Method.GET,
                URLS.GET_GRADE, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                // The payload is an encrypted string under "Body"; after `CryptoUtil.decrypt` it
                // parses as a JSON array of objects with `gradeID` and `gradeName`.
                if (!ResponseHeaderParser.hasError(result)) {
                    JSONObject body = result;
                    String beforeEncode = body.optString("Body");
                    String jsonObj = CryptoUtil.decrypt(beforeEncode);
                    grades = new ArrayList<Grade>();
                    try {
                        JSONArray responseBody = new JSONArray(jsonObj);
                        for (int i = 0; i < responseBody.length(); i++) {
                            JSONObject jsonObject = responseBody.getJSONObject(i);
                            Grade grade = new Grade();
                            grade.setGradeID(jsonObject.optInt("gradeID"));
                            grade.setGradeName(jsonObject.optString("gradeName"));

                            grades.add(grade);
                            // Matching by name restores the id of the user's stored grade, so
                            // finishing without opening the grade list still sends the right
                            // `gradeID`.
                            if (user != null && grade.getGradeName().equals(user.getGrade())) {
                                gradeId = grade.getGradeID();
                            }
                        }
                        GradeAdapter2 adapter = new GradeAdapter2(context, grades);
                        gradeListView.setAdapter(adapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Logger.logDebug("error");
            }
        });
        RequestQueueManager.getInstance().addRequest(encodedJsonRequest);
    }

    /**
     * The `Activity` is kept as `context` for the database, network and toast calls. The arguments
     * bundle must be set before attach, or `bundle.getInt` throws.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        Bundle bundle = getArguments();
        mTagId = bundle.getInt("tag_id");
        mTagName = bundle.getString("tag_name");
        mBookGuid = bundle.getStringArray("book_guid");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_exit:
                EventTracker.getInstance(context).trackCancelChildInfoEdit();
                ChildInfoDialog.this.dismiss();
                break;
            case R.id.tv_child_age:
                showPopup(2, ageText, ageListLayout);
                break;
            case R.id.tv_child_grade:
                showPopup(1, gradeText, gradeListLayout);
                break;
            case R.id.tv_finish:
                EventTracker.getInstance(context).trackFinishChildInfoEdit();

                // The age and grade are read back from the displayed text, so whatever
                // `loadChildInfo` or a list pick put there is what gets saved.
                selectedAge = ageText.getText().toString();
                selectedGrade = gradeText.getText().toString();
                // Both branches mark the first visit to the book store and save `gradeId` under
                // `userId`. Only a logged-in user's data is sent to the server, and a guest's age,
                // grade id and sex go to local storage instead.
                if (!AppUtil.getInstance().isLoggedIn(context)) {  //没有登录
                    ARUtil.getInstance().markFirstToBookStore(getActivity());
                    ARUtil.getInstance().saveIntByKey(context, gradeId, userId);
                    ARUtil.getInstance().saveUserProfile(context, selectedAge, String.valueOf(gradeId), String.valueOf(sex));
                } else {
                    ARUtil.getInstance().markFirstToBookStore(getActivity());
                    ARUtil.getInstance().saveIntByKey(context, gradeId, userId);
                    String minAge;
                    String maxAge;
                    // The age text is split at its first hyphen, for example "3-6" gives 3 and 6
                    // and "12-15" gives 12 and 15. The "18+" choice has no hyphen and becomes 18
                    // with -1.
                    if (!"18+".equals(selectedAge)) {
                        int firstHyphen = selectedAge.indexOf("-");
                        if (firstHyphen <= 0) {
                            firstHyphen = 1;
                        }
                        minAge = selectedAge.substring(0, firstHyphen);
                        maxAge = selectedAge.substring(firstHyphen + 1);
                        updateChildInfo(Integer.parseInt(minAge), Integer.parseInt(maxAge));
                    } else {
                        updateChildInfo(18, -1);
                    }
                }
                // The books screen opens right away, without waiting for the `updateChildInfo`
                // response.
                Intent intent = new Intent(getActivity(), BooksActivity.class);
                intent.putExtra("tagId", String.valueOf(mTagId));
                intent.putExtra("tagName", String.valueOf(mTagName));
                intent.putExtra("download_source_type", 4);
                startActivity(intent);
                ChildInfoDialog.this.dismiss();
                break;
        }
    }

    /**
     * Posts the sex, age bounds and grade id; only on a response without a header error are the
     * selected values written to the local user record.
     */
    private void updateChildInfo(final int minAgeParam, final int maxAgeParam) {
        EncodedJsonRequest encodedJsonRequest = new EncodedJsonRequest(Method.POST, URLS
                .CHANGE_SEX_AGE_GRADE, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject result) {
                if (!ResponseHeaderParser.hasError(result)) {
                    DatabaseHelper.getInstance(context).updateUserProfile(sex,selectedAge,selectedGrade);
                    ChildInfoDialog.this.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Logger.logDebug("error");
            }
        }) {
            // The body is built when Volley sends the request, so it carries the `sex` and
            // `gradeId` values current at that moment.
            @Override
            public byte[] getBody() {
                HashMap<String, Object> maps = new HashMap<String, Object>();
                maps.put("userID", userId);
                maps.put("sex", sex);
                maps.put("minAge", minAgeParam);
                maps.put("maxAge", maxAgeParam);
                maps.put("gradeID", gradeId);
                return encodeBody(maps);
            }
        };
        RequestQueueManager.getInstance().addRequest(encodedJsonRequest);
    }

    /**
     * 显示popupWindow
     *
     * @param direction 1或2，均显示在指定view下方
     */
    private void showPopup(int direction, TextView anchorView, View popupContent) {
        // The popup is as wide as the text view it drops from and has a fixed height from
        // resources. Both direction values take the same path.
        int popupWidth = anchorView.getWidth();
        int windowHeight = (int) getResources().getDimension(R.dimen.age_window_height);
        popupWindow = new PopupWindow(popupContent, popupWidth, windowHeight); //width,height
        // On the older platform versions this support library targets, a `PopupWindow` needs a
        // background drawable, or taps outside it and the back key do not dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        if (1 == direction) {
            popupWindow.showAsDropDown(anchorView);
        } else if (2 == direction) {
            popupWindow.showAsDropDown(anchorView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature has to be requested before the content view is set, so it goes
        // first here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View view = inflater.inflate(R.layout.dialog_child_info, null, false);
        initViews(view);
        loadChildInfo();
        return view;
    }

    /**
     * One listener serves both lists and tells them apart by the list's view id. A grade pick
     * updates both the text and `gradeId`, while an age pick only changes the text that finish
     * reads later.
     */
    class OptionItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (parent.getId()) {
                case R.id.lv_child_grade:
                    gradeText.setText(grades.get(position).getGradeName());
                    gradeId = grades.get(position).getGradeID();
                    dismissPopup();
                    break;
                case R.id.lv_child_age:
                    ageText.setText(ages.get(position).getGradeName());
                    dismissPopup();
                    break;
            }
        }
    }

}
