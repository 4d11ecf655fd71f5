/*
 * Shows and edits the logged-in user's profile: avatar, nickname, gender, age, grade and the count
 * of attention labels. On creation it binds the user cached in the local database, then fetches
 * the grade list and, once that arrives, the server profile, matching the profile's grade id
 * against the fetched grades before writing the result back to the database and rebinding. Gender,
 * age and grade share one bottom popup list: a row click stores selectedValue, and the complete
 * button sends it according to pickerType, after which updateField uses editType to refresh the
 * matching row. Avatar changes go through the camera or an image selector, then ImageUploader,
 * whose completion posts the new image URL.
 */
package com.syviria.dreambook.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.GradeAdapter3;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.ChildLabel;
import com.syviria.dreambook.model.Grade;
import com.syviria.dreambook.model.ResponseHeader;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.cache.ImageUploader;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.view.dialog.NicknameDialog;
import com.syviria.dreambook.view.widget.OverlayPopupWindow;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

/**
 * Acts as the click listener for every profile row and popup button, the item listener for the
 * shared popup list, and the listener for avatar upload callbacks.
 */
public class PersonalInfoActivity extends ToolbarActivity implements OnClickListener, AdapterView.OnItemClickListener, ImageUploader.UploadListener {

    /**
     * Inflated once in initViews and reused by every picker; showPicker also passes it as the
     * overlay whose click handler closes the popup.
     */
    private View popupView;

    /**
     * The inner panel of popupView that slides in and out; only this panel is animated, and the
     * window itself is dismissed separately.
     */
    private View popupContent;

    /**
     * Replaced with a new OverlayPopupWindow on each showPicker call; hidePopup and the overlay
     * handler act on the latest one.
     */
    private PopupWindow popupWindow;

    private View nicknameLayout;

    private View genderLayout;

    private View ageLayout;

    private View gradeLayout;

    private View emailLayout;

    private View phoneLayout;

    private View currentAccountLayout;

    private TextView nicknameText;

    private TextView phoneText;

    private TextView genderText;

    private TextView ageText;

    private TextView emailText;

    private TextView gradeText;

    /**
     * Lives inside popupView; setCompleteEnabled toggles its clickability and its alpha between
     * 0.8 and 0.4.
     */
    private TextView completeButton;

    /**
     * One list serves all three pickers; its adapter is swapped between grades, ageGrades and
     * genderGrades, and onItemClick indexes whichever list pickerType names.
     */
    private ListView gradeListView;

    private View attentionLayout;

    private TextView attentionText;

    private ImageView avatarImage;

    private GradeAdapter3 gradeAdapter;

    private View avatarLayout;

    /**
     * Time in milliseconds of the last click that onClick accepted; a click within 800 ms of it is
     * dropped.
     */
    private long lastClickTime = 0;

    /**
     * Filled by loadGrades from the server and replaced on each load; null until the first grade
     * response arrives, which the complete handler checks before its lookup.
     */
    private ArrayList<Grade> grades;

    /**
     * Rebuilt each time the age picker opens, holding sixteen rows: ages 1 through 15, then 15
     * with a trailing plus.
     */
    private ArrayList<Grade> ageGrades;

    private ArrayList<Grade> genderGrades;

    private View labelLayout;

    private View avatarParent;

    /**
     * Read from the database in initViews; used in the profile URL, the avatar upload key and the
     * stored grade preference key.
     */
    private int userId;

    private TextView currentNickName;

    private ImageView screenBackground;


    /**
     * Values for editType, which updateField switches on; the age picker uses the literal 3, and
     * LABEL_TYPE also serves as the request code for the label editor.
     */
    final private int NICKNAME_TYPE = 1;

    final private int GENDER_TYPE = 2;

    final private int PHONE_TYPE = 4;

    final private int GRADE_TYPE = 5;

    final private int LABEL_TYPE = 6;

    /**
     * Set by onClick when a row is tapped and read later by updateField when the server answers,
     * so it must still name the edited row at that time; 0 matches no case.
     */
    private int editType = 0;

    /**
     * Text of the chosen row; set by onItemClick, by showPicker from the current value, or by
     * setPendingValue, and cleared to an empty string whenever complete is disabled.
     */
    private String selectedValue;

    private ImageView noBindIcon;

    private ImageView accountTypeIcon;

    /**
     * Written by bindUser and by the gender row click from the stored gender code, where 0 means
     * female.
     */
    private MXRConstant.GENDER_TYPE_ENUM gender = MXRConstant.GENDER_TYPE_ENUM.MALE;

    /**
     * Fixed target file for camera captures; it is passed as the capture output and later read
     * back for the preview and upload.
     */
    private File photoFile;

    private String currentGrade;

    /**
     * Raw age such as "7" or "15+", without the year text; bindUser and updateField append that
     * text for display.
     */
    private String age;

    private int selectedId;

    /**
     * 0 for an account the user signed up with directly; any other value is a third-party login,
     * and bindUser gives 1 and 2 their own icons.
     */
    private int accountSource = 0;

    /**
     * Index of the current value in the last list searched, shared by setupPicker and loadGrades;
     * -1 when the value is not in the list.
     */
    private int selectedIndex = -1;

    private Dialog messageDialog;

    private ImageUploader imageUploader;

    private Dialog nicknameDialog;

    /**
     * Remote key of the latest avatar upload, built by uploadAvatar from userId and the current
     * time.
     */
    private String uploadKey;

    private List<ChildLabel> labels;

    private View editInformation;

    private View lineView;

    private ImageView phoneArrow;

    /**
     * Set by showPicker to GradeType, AgeType or GenderType, and compared in onClick and
     * onItemClick to choose which list and request apply.
     */
    private String pickerType;

    private String pendingValue;

    private String pendingAge;

    /**
     * Local path of the image last picked or captured, kept so a later request 3 result uploads
     * the same file.
     */
    private String imagePath;

    /**
     * Main-thread handler that delays popup dismissal until the slide-out animation has had time
     * to run.
     */
    private Handler handler = new Handler();

    /**
     * Obtain text view text
     * @param textView TextView
     * @return text content
     */
    private String getTextValue(TextView textView) {
        return textView.getText().toString();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews needs this content view in place for its view lookups, and it also starts the
        // first network loads.
        setContentView(R.layout.activity_personal_info_layout);
        initViews();
        // Registers this activity as the upload listener and starts the uploader; onDestroy
        // removes the listener again.
        initUploader();
    }

    /**
     * Copies the database user into the rows: nickname, gender, age and the account area. A null
     * user leaves every view as it is, and a nickname or bound phone equal to the string "null" is
     * treated as absent.
     */
    private void bindUser(final User user) {
        if (user != null) {
            String userNickName = user.getName();
            if (!TextUtils.isEmpty(userNickName) && !"null".equals(userNickName)) {
                nicknameText.setText(userNickName);
            }
            int gender1 = user.getGender();
            // Gender code 0 shows female; every other value, including unexpected ones, shows
            // male.
            if (gender1==0) {
                gender=MXRConstant.GENDER_TYPE_ENUM.FEMALE;
                genderText.setText(R.string.login_female);
            } else {
                gender=MXRConstant.GENDER_TYPE_ENUM.MALE;
                genderText.setText(R.string.login_male);
            }
            age = user.getAge();
            accountSource = user.getAccountSource();
            // The stored age "15+" displays as 15, then the year text, then the plus; any other
            // value just gets the year text appended, so "7" shows as 7 followed by it.
            if("15+".equals(age)){
                ageText.setText("15"+getString(R.string.year)+"+");
            }else{
                ageText.setText(age+getString(R.string.year));
            }

            // Source 0 is a direct account: a digits-only account is handled as a phone number,
            // anything else as an email address.
            if (accountSource == 0) {
                String account = user.getAccount();
                if (!TextUtils.isEmpty(account) && TextUtils.isDigitsOnly(account) && !"null".equals(account)) {
                    phoneText.setText(user.getAccount());
                    emailLayout.setVisibility(View.GONE);
                    phoneLayout.setClickable(false);
                    phoneArrow.setVisibility(View.INVISIBLE);
                    noBindIcon.setVisibility(View.GONE);
                    lineView.setVisibility(View.GONE);
                    // Masks the middle of the phone number by keeping characters 0 to 2 and 7 to
                    // 10, so 13812345678 shows as 138****5678.
                    String cutAccount = account.substring(0, 3) + "****" + account.substring(7, 11);
                    currentNickName.setText(cutAccount);
                    accountTypeIcon.setVisibility(View.GONE);
                } else {
                    String cutAccount = account.substring(0, 1) + "****" + account.substring(account.indexOf("@"), account.length());
                    currentNickName.setText(cutAccount);
                    accountTypeIcon.setVisibility(View.GONE);
                    emailText.setText(user.getAccount());
                    String bindPhone = user.getBindPhone();
                    // With a bound phone the phone row becomes read-only and shows the number;
                    // without one these views are left as laid out.
                    if (!TextUtils.isEmpty(bindPhone) && !"null".equals(bindPhone)) {
                        noBindIcon.setVisibility(View.GONE);
                        phoneText.setText(user.getBindPhone());
                        phoneArrow.setVisibility(View.INVISIBLE);
                        phoneLayout.setClickable(false);
                    }
                }
            } else {
                // Third-party accounts hide the phone and email rows; sources 1 and 2 pick their
                // own icon, and any other source falls back to the WeChat icon.
                phoneLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.GONE);
                lineView.setVisibility(View.GONE);
                if (user.getAccountSource() == 1) {
                    accountTypeIcon.setImageResource(R.drawable.select_qq_login);
                } else if (user.getAccountSource() == 2) {
                    accountTypeIcon.setImageResource(R.drawable.select_weibo_login);
                } else {
                    accountTypeIcon.setImageResource(R.drawable.select_wechat_login);
                }
                currentNickName.setText(user.getName());
            }
        }
    }

    /**
     * Opens the shared bottom list for one picker type. A non-empty current value enables complete
     * at once and becomes selectedValue, so pressing complete without touching a row resends the
     * current value; an empty value leaves complete disabled. The grade list is cleared and
     * refetched through loadGrades, while the age and gender lists are built locally by
     * setupPicker.
     */
    private void showPicker(String pickerType, View overlay, final View contentView, String textValue) {
        this.pickerType = pickerType;
        if (TextUtils.isEmpty(textValue)) {
            setCompleteEnabled(false);
        } else {
            setCompleteEnabled(true);
            selectedValue = textValue;
        }
        if ("GradeType".equals(pickerType)) {
            // Clearing the adapter keeps the previous picker's rows from showing while the grade
            // request is still running.
            gradeListView.setAdapter(null);
            loadGrades();
        } else {
            setupPicker(pickerType, textValue);
        }

        popupWindow = new OverlayPopupWindow(PersonalInfoActivity.this, overlay);
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_bottom_in);
        contentView.startAnimation(animation);

        popupWindow.showAtLocation(findViewById(R.id.ll_parent_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

        //当popupWindow消失时 关闭完成按钮
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Every dismissal, whatever its cause, disables complete and clears selectedValue,
                // so a stale choice cannot be sent from the next picker.
                setCompleteEnabled(false);
            }
        });

        // Tapping the overlay starts the slide-out animation first; the 200 ms delay lets it play
        // before the window disappears.
        overlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Animation animation = AnimationUtils.loadAnimation(PersonalInfoActivity.this, R.anim.push_bottom_out);
                contentView.startAnimation(animation);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        popupWindow.dismiss();
                    }
                }, 200);
            }
        });
    }

    /**
     * Builds the age or gender list and installs a new adapter that highlights textValue; any
     * other type builds no list and leaves the adapter as it was.
     */
    private void setupPicker(String pickerType, String textValue) {
        if ("AgeType".equals(pickerType)) {
            ageGrades = new ArrayList<>();
            ageGrades.add(new Grade(1, 1 + getResources().getString(R.string.year)));
            ageGrades.add(new Grade(1, 2 + getResources().getString(R.string.year)));
            ageGrades.add(new Grade(1, 3 + getResources().getString(R.string.year)));
            ageGrades.add(new Grade(1, 4 + getResources().getString(R.string.year)));
            ageGrades.add(new Grade(1, 5 + getResources().getString(R.string.year)));
            ageGrades.add(new Grade(1, 6 + getResources().getString(R.string.year)));
            ageGrades.add(new Grade(1, 7 + getResources().getString(R.string.year)));
            ageGrades.add(new Grade(1, 8 + getResources().getString(R.string.year)));
            ageGrades.add(new Grade(1, 9 + getResources().getString(R.string.year)));
            ageGrades.add(new Grade(1, 10 + getResources().getString(R.string.year)));
            ageGrades.add(new Grade(1, 11 + getResources().getString(R.string.year)));
            ageGrades.add(new Grade(1, 12 + getResources().getString(R.string.year)));
            ageGrades.add(new Grade(1, 13 + getResources().getString(R.string.year)));
            ageGrades.add(new Grade(1, 14 + getResources().getString(R.string.year)));
            ageGrades.add(new Grade(1, 15 + getResources().getString(R.string.year)));
            // The last row is 15 with the year text and a trailing plus; onClick strips the year
            // character, and saveAge sends "15+" to the server as 16.
            ageGrades.add(new Grade(1, 15 + getResources().getString(R.string.year) + "+"));
            gradeAdapter = new GradeAdapter3(this, ageGrades, textValue);
            gradeListView.setAdapter(gradeAdapter);
            // indexOf depends on how Grade compares equal, using a probe row built from textValue.
            selectedIndex = ageGrades.indexOf(new Grade(1, textValue));

        } else if ("GenderType".equals(pickerType)) {
            genderGrades = new ArrayList<>();
            genderGrades.add(new Grade(1, getResources().getString(R.string.man)));
            genderGrades.add(new Grade(1, getResources().getString(R.string.woman)));
            gradeAdapter = new GradeAdapter3(this, genderGrades, textValue);
            gradeListView.setAdapter(gradeAdapter);
            selectedIndex = genderGrades.indexOf(new Grade(1, textValue));
        }

        // When the value is found past the first row, the list scrolls so the row before it is on
        // top: index 5 calls setGradeSelection(4), leaving the chosen row second. Index 0 or -1
        // leaves the scroll position alone, and a type that builds no list reuses the earlier
        // selectedIndex.
        if (selectedIndex > 0) {
            setGradeSelection(selectedIndex - 1);
        }
    }

    /**
     * Fetches the server profile once the grades are known, so the numeric userGrade can be turned
     * into a grade name. The user id is encrypted, Base64-encoded and appended to the URL; without
     * a network only the error message is shown.
     */
    private void loadUserProfile(final List<Grade> grades) {
        if (ServiceHub.getInstance().getActiveNetwork(this) == null) {
            showMessage(getString(R.string.network_error));
        } else {
            EncodedJsonRequest typeRequest = new EncodedJsonRequest(Request.Method.GET, URLS.GET_MY_GRADE + Base64.encode(CryptoUtil.encryptToBytes(String.valueOf(userId), true)), null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // A response is used only when contentSet holds and the header reports
                            // no error.
                            if (contentSet && !ResponseHeaderParser.hasError(response)) {
                                String data = CryptoUtil.decrypt(response.optString("Body"));
                                labels = new ArrayList<>();
                                User user = new User();
                                try {
                                    JSONObject object = new JSONObject(data);
                                    int answerGradeID = object.optInt("userGrade");

                                    int userId = object.optInt("userID");
                                    String fullName = object.optString("userFullName");
                                    String niCkName = object.optString("userNickName");
                                    user.setUserID(userId);
                                    user.setName(niCkName);
                                    String userIcon = object.optString("userIcon");
                                    user.setImagePath(userIcon);
                                    int sex = object.optInt("userSex");
                                    user.setGender(sex);
                                    String birthday = object.optString("userBirthday");
                                    String userPhone = object.optString("userPhone");
                                    user.setAccount(userPhone);
                                    int userLevel = response.optInt("userLevel");
                                    user.setAge(pendingAge);
                                    String attentionString = object.optString("attention");
                                    // Parses the attention field as a JSON array; if it is not
                                    // one, the JSONException skips the grade matching, the
                                    // database writes and refreshUser below.
                                    new JSONArray(attentionString);
                                    // Each grade whose id equals userGrade updates the grade row,
                                    // the stored grade id for this user and the pending value;
                                    // with no match the row keeps its text and the user's grade
                                    // stays unset.
                                    for (Grade grade : grades) {
                                        if (answerGradeID == grade.getGradeID()) {
                                            gradeText.setText(grade.getGradeName());
                                            user.setGrade(grade.getGradeName());
                                            ARUtil.getInstance().saveIntByKey(PersonalInfoActivity.this, answerGradeID, PersonalInfoActivity.this.userId);
                                            setPendingValue(grade.getGradeName());
                                        }
                                    }
                                    // Writes the fetched icon, name, gender and grade to the local
                                    // login user, using this activity's age field for the age;
                                    // refreshUser then rebinds every row from the database.
                                    DatabaseHelper.getInstance(PersonalInfoActivity.this).updateLoginUserImgPath(user.getImagePath());
                                    DatabaseHelper.getInstance(PersonalInfoActivity.this).updateLoginUserName(user.getName());
                                    DatabaseHelper.getInstance(PersonalInfoActivity.this).updateUserProfile(user.getGender(), age, user.getGrade());
                                    refreshUser();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.logDebug("error");
                }
            });
            RequestQueueManager.getInstance().addRequest(typeRequest);

        }
    }

    /**
     * Enabling leaves selectedValue alone; disabling also clears it to an empty string, so a value
     * must be chosen again before complete can send anything.
     */
    private void setCompleteEnabled(boolean enabled) {
        if (enabled) {
            completeButton.setClickable(true);
            completeButton.setAlpha(0.8f);
        } else {
            selectedValue = "";
            completeButton.setClickable(false);
            completeButton.setAlpha(0.4f);
        }
    }

    /**
     * Posts the chosen attention ids as an Integer array under attentionList, encoded by
     * encodeBody.
     */
    private void saveLabels(final Integer[] array) {
        // Create request
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.HANDLE_LABELS, null, new Response.Listener<JSONObject>()
        {
            @Override public void onResponse(JSONObject response)
            {
                if (ResponseHeaderParser.hasError(response))
                {

                }
            }
        }, new Response.ErrorListener()
        {
            @Override public void onErrorResponse(VolleyError error)
            {
                Logger.logDebug("error");
            }
        }) {
            @Override
            public byte[] getBody() {
                // The body is built when Volley asks for it, from the array captured when
                // saveLabels was called.
                HashMap<String, Object> params = new HashMap<>();
                params.put("attentionList", array);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Offers camera or gallery. The camera starts request 1 writing into photoFile; the gallery
     * starts the single-image selector as request 2 with no camera tile. A missing handler for
     * either intent is only logged, and setupPicker builds no list for AvatarType.
     */
    private void showImageChooser(String pickerType, String textValue) {
        setCompleteEnabled(false);
        setupPicker(pickerType, textValue);
        String[] items = {getResources().getString(R.string.camera_get),
                getResources().getString(R.string.gallery_get)};
        DialogFactory.createDialogBuilder(this).cancelable(true).canceledOnTouchOutside(true).items(items).itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                if (which == 0) {
                    try {
                        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                        intent.putExtra("output", Uri.fromFile(photoFile));
                        startActivityForResult(intent, 1);
                    } catch (ActivityNotFoundException e) {
                        Log.e("DreamBook", "IMAGE_CAPTURE ActivityNotFoundException error");
                    }
                } else if (which == 1) {
                    try {
                        MultiImageSelector.create().showCamera(false).single().origin(new ArrayList<String>())
                                .start(PersonalInfoActivity.this, 2);
                    } catch (ActivityNotFoundException e) {
                        Log.e("DreamBook", "Intent.ACTION_GET_CONTENT ActivityNotFoundException error");
                    }
                }
            }
        }).show();
    }

    /**
     * An empty list hides the count; otherwise num_label is formatted with the size, so three
     * labels pass 3 into that string.
     */
    private void showLabelCount(final List<ChildLabel> labels) {
        if (labels.size() == 0 || labels == null) {
            attentionText.setVisibility(View.GONE);
        } else {
            attentionText.setText(String.valueOf(getResources().getString(R.string.num_label, labels.size())));
            attentionText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the uploader for the userIcon source; this activity receives its progress and
     * complete callbacks until onDestroy removes it.
     */
    private void initUploader() {
        imageUploader = new ImageUploader("userIcon");
        imageUploader.addListener(this);
        imageUploader.start();
    }

    /**
     * Looks up every view and wires all rows and popup buttons to onClick, then fills the screen:
     * refreshUser binds the cached user first, while loadGrades and loadLabels fetch fresh data,
     * with loadGrades chaining into loadUserProfile.
     */
    private void initViews() {

        lineView = findViewById(R.id.line);
        userId = DatabaseHelper.getInstance(this).findLoginUserId();
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent; showPicker later hands it to OverlayPopupWindow as the overlay.
        popupView = inflater.inflate(R.layout.grade_listview, null, false);
        popupContent = popupView.findViewById(R.id.ll_listView_view);
        popupView.findViewById(R.id.fl_edit).setOnClickListener(this);
        gradeListView = (ListView) popupView.findViewById(R.id.lv_grade);
        gradeListView.setOnItemClickListener(this);
        completeButton = (TextView) popupView.findViewById(R.id.tv_complete);

        // Navigating up reports RESULT_OK, as onBackPressed does.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        photoFile = new File(MXRConstant.PHOTO_TAKE_NAME);

        avatarLayout = findViewById(R.id.ll_img);

        avatarImage = (ImageView) findViewById(R.id.civ_img);

        nicknameLayout = findViewById(R.id.ll_edit_nickname);
        nicknameText = (TextView) findViewById(R.id.tv_edit_nickname);

        genderLayout = findViewById(R.id.ll_edit_gender);
        genderText = (TextView) findViewById(R.id.tv_edit_gender);

        ageLayout = findViewById(R.id.ll_edit_age);
        ageText = (TextView) findViewById(R.id.tv_age);

        phoneLayout = findViewById(R.id.fl_edit_phonenum);
        phoneText = (TextView) findViewById(R.id.tv_edit_phonenum);
        noBindIcon = (ImageView) findViewById(R.id.iv_no_bind);
        phoneArrow = (ImageView) findViewById(R.id.iv_right);
        emailLayout = findViewById(R.id.fl_edit_email);
        emailText = (TextView) findViewById(R.id.tv_edit_email);

        gradeLayout = findViewById(R.id.ll_edit_grade);
        gradeText = (TextView) findViewById(R.id.tv_edit_grade);
        attentionLayout = findViewById(R.id.ll_edit_attention);
        attentionText = (TextView) findViewById(R.id.tv_edit_attention1);
        labelLayout = findViewById(R.id.ll_label);
        editInformation = findViewById(R.id.ll_edit_information);

        popupView.findViewById(R.id.tv_dismiss).setOnClickListener(this);

        avatarLayout.setOnClickListener(this);

        nicknameLayout.setOnClickListener(this);

        genderLayout.setOnClickListener(this);

        ageLayout.setOnClickListener(this);

        completeButton.setOnClickListener(this);

        phoneLayout.setOnClickListener(this);

        emailLayout.setOnClickListener(this);

        gradeLayout.setOnClickListener(this);

        attentionLayout.setOnClickListener(this);

        editInformation.setOnClickListener(this);

        currentAccountLayout = findViewById(R.id.fl_current_account);
        accountTypeIcon = (ImageView) findViewById(R.id.iv_account_type);
        currentNickName = (TextView) findViewById(R.id.tv_current_nick_name);
        screenBackground = (ImageView) findViewById(R.id.iv_screen_background);

        screenBackground.setOnClickListener(this);
        avatarParent = findViewById(R.id.ll_parent_avatar);
        // Starts with complete disabled and selectedValue empty.
        setCompleteEnabled(false);
        refreshUser();

        loadGrades();
        loadLabels();
    }

    private void openLabelEditor() {
        // The editor's result comes back in onActivityResult under LABEL_TYPE, carrying the new
        // label list.
        startActivityForResult(new Intent(PersonalInfoActivity.this, EditMyLabelActivity.class), LABEL_TYPE);
    }

    private void uploadAvatar(String uploadKey) {
        // The parameter is the local file path and is enqueued as the upload source, and it
        // shadows the field of the same name. The field becomes the remote key, so user 42 at time
        // 123456 gets userIcon/42_123456.
        this.uploadKey = "userIcon/" + userId + "_" + System.currentTimeMillis();
        imageUploader.enqueue(uploadKey, this.uploadKey);
    }

    private void loadAvatar() {
        // The stored values "register" and "login" mean no avatar, as does an empty path; any
        // other path is loaded by Picasso, with the default head as placeholder and error image.
        String imgPath = DatabaseHelper.getInstance(this).findLoginUserImgPath();
        if (!TextUtils.isEmpty(imgPath)) {
            if (imgPath.equals("register") || imgPath.equals("login")) {
                avatarImage.setImageResource(R.drawable.head_default);
            } else {
                Picasso.with(this)
                        .load(imgPath)
                        .placeholder(R.drawable.head_default)
                        .error(R.drawable.head_default)
                        .into(avatarImage);
            }
        } else {
            avatarImage.setImageResource(R.drawable.head_default);
        }
    }

    private void showNicknameDialog(String nickName) {
        // Any open nickname dialog is closed first, so at most one is on screen.
        dismissNicknameDialog();
        nicknameDialog = new NicknameDialog(this, nickName);
        nicknameDialog.show();
    }

    private void hidePopup() {
        // Does nothing unless the popup is showing; it dismisses without the slide-out animation
        // and hides the screen background.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            screenBackground.setVisibility(View.GONE);
            setCompleteEnabled(false);
        }
    }

    private void changeAvatar(final String fileName) {
        // Posts the full avatar URL as logo; success only shows a toast, since complete saves the
        // URL in the database right after queuing this request.
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.CHANGE_AVATAR_ICON, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (contentSet && !ResponseHeaderParser.hasError(response)) {
                    Toast.makeText(PersonalInfoActivity.this, R.string.revise_success, Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug("error");
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("logo", fileName);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    private void dismissNicknameDialog() {
        if (nicknameDialog != null && nicknameDialog.isShowing()) {
            nicknameDialog.dismiss();
        }
    }

    private void refreshUser() {
        // Reloads the login user from the database and rebinds the avatar and rows; called at
        // start and after the server profile has been saved.
        User user = DatabaseHelper.getInstance(this).findLoginUser();
        loadAvatar();
        bindUser(user);
    }

    private void loadLabels() {
        // Fetches the user's labels and shows only how many there are.
        EncodedJsonRequest attentionRequest = new EncodedJsonRequest(Request.Method.GET, URLS.GET_MY_LABEL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (!ResponseHeaderParser.hasError(response)) {
                    String data = CryptoUtil.decrypt(response.optString("Body"));
                    List<ChildLabel> list = new ArrayList<>();
                    try {
                        JSONArray array = new JSONArray(data);
                        // Each array entry becomes a ChildLabel holding its id and name.
                        for (int i = 0; i < array.length(); i++) {
                            ChildLabel label = new ChildLabel();
                            JSONObject object = array.optJSONObject(i);
                            int attentionId = object.optInt("attentionId");
                            String attentionName = object.optString("attentionName");
                            label.setAttentionId(attentionId);
                            label.setAttentionName(attentionName);
                            list.add(label);
                        }
                         showLabelCount(list);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug("error");
            }
        });
        RequestQueueManager.getInstance().addRequest(attentionRequest);
    }

    public void dismissMessageDialog() {
        // Called from onDestroy to close the last dialog that showMessage created.
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
    }


    public void setGradeSelection(int index) {
        // Scrolls the shared list so index becomes the first visible row; it does not change which
        // row is highlighted.
        gradeListView.setSelection(index);
    }

    public void changeGrade(final int gradeId, final String gradeName) {
        // Posts the login user id and gradeID. On success it saves the grade name in the database
        // and the id keyed with userId, updates the grade row through updateField, which relies on
        // editType still being 5, and closes the popup.
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.CHANGE_GRADE, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (contentSet && !ResponseHeaderParser.hasError(response)) {
                    DatabaseHelper.getInstance(PersonalInfoActivity.this).updateLoginUserGrade(gradeName);
                    ARUtil.getInstance().saveIntByKey(PersonalInfoActivity.this, gradeId, userId);
                    updateField(gradeName);
                    Toast.makeText(PersonalInfoActivity.this, R.string.revise_success, Toast.LENGTH_SHORT).show();
                    hidePopup();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug("error");
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("userID", DatabaseHelper.getInstance(PersonalInfoActivity.this).findLoginUserId());
                params.put("gradeID", gradeId);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    public void setPendingValue(String value) {
        // An empty value is stored but leaves selectedValue unchanged, so a blank grade name
        // cannot wipe the current selection.
        pendingValue = value;
        if (!TextUtils.isEmpty(value)) {
            selectedValue = value;
        }
    }

    public void loadGrades() {
        // Fetches the full grade list, installs it with the current grade text highlighted,
        // scrolls to it as setupPicker does, and then calls loadUserProfile with the list. It runs
        // at start and each time the grade picker opens, so each opening also refetches the
        // profile.
        if (ServiceHub.getInstance().getActiveNetwork(this) == null) {
            showMessage(getString(R.string.network_error));
        } else {
            EncodedJsonRequest gradeRequest = new EncodedJsonRequest(Request.Method.GET, URLS.GET_GRADE, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (contentSet && !ResponseHeaderParser.hasError(response)) {
                        String data = CryptoUtil.decrypt(response.optString("Body"));
                        // The list is replaced rather than appended to, so repeated loads do not
                        // duplicate rows.
                        grades = new ArrayList<>();
                        try {
                            JSONArray array = new JSONArray(data);
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                Grade grade = new Grade();
                                grade.setGradeID(object.optInt("gradeID"));
                                grade.setGradeName(object.optString("gradeName"));
                                grades.add(grade);
                            }
                            gradeAdapter = new GradeAdapter3(PersonalInfoActivity.this, grades, getTextValue(gradeText));
                            gradeListView.setAdapter(gradeAdapter);
                            selectedIndex = grades.indexOf(new Grade(1, getTextValue(gradeText)));
                            if (selectedIndex > 0) {
                                setGradeSelection(selectedIndex - 1);
                            }
                            loadUserProfile(grades);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.logDebug("error");
                }
            });
            RequestQueueManager.getInstance().addRequest(gradeRequest);

        }
    }

    /**
     * 改变性别的网络请求
     *
     * @param gender 0 为女 1 为男
     */
    public void changeGender(final int gender) {
        // Sends the user id as a string, while changeGrade sends it as a number. On success the
        // gender row shows woman or man, the code is saved in the database and the popup closes.
        EncodedJsonRequest genderRequest = new EncodedJsonRequest(Request.Method.POST, URLS.USER_URL + "/update/sex", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (contentSet && !ResponseHeaderParser.hasError(response)) {
                    if (gender == 0) {
                        updateField(getResources().getString(R.string.woman));
                    } else {
                        updateField(getResources().getString(R.string.man));
                    }
                    DatabaseHelper.getInstance(PersonalInfoActivity.this).updateGender(gender);
                    Toast.makeText(PersonalInfoActivity.this, R.string.revise_success, Toast.LENGTH_SHORT).show();
                    hidePopup();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logDebug("error");
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("userId", String.valueOf(DatabaseHelper.getInstance(PersonalInfoActivity.this).findLoginUserId()));
                params.put("sex", gender);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(genderRequest);
    }

    public void updateField(final String str) {
        // Applies a confirmed change to the row that editType names. str is the display value,
        // except for age, where it is the raw age that gets the year text added. For a third-party
        // account a new nickname also replaces the account label.
        switch (editType) {
            case NICKNAME_TYPE:
                EventTracker.getInstance(this).trackChangeUserNickName();
                nicknameText.setText(str);
                if (accountSource != 0) {
                    currentNickName.setText(str);
                }
                break;
            case GENDER_TYPE:
                EventTracker.getInstance(this).trackChangeUserGender();
                genderText.setText(str);
                break;
            case GRADE_TYPE:
                EventTracker.getInstance(this).trackChangeUserGrade();
                gradeText.setText(str);
                break;
            case PHONE_TYPE:
                // A bound phone makes the row read-only, matching what bindUser does.
                EventTracker.getInstance(this).trackBindPhone();
                phoneText.setText(str);
                phoneLayout.setClickable(false);
                phoneArrow.setVisibility(View.INVISIBLE);
                noBindIcon.setVisibility(View.GONE);
                break;
            // 3 is the age edit type.
            case 3:
                EventTracker.getInstance(this).trackChangeUserAge();
                age = str;
                if("15+".equals(str)){
                    ageText.setText("15"+getString(R.string.year)+"+");
                }else{
                    ageText.setText(age+getString(R.string.year));
                }
                break;
            default:
                break;
        }
    }

    public void showMessage(String error) {
        // Empty messages are ignored. The dialog is kept so dismissMessageDialog can dismiss it.
        if (!TextUtils.isEmpty(error)) {
            messageDialog = AppUtil.getInstance().showToastDialog(this, error);
        }
    }

    @Override
    public void progress(String source, double progress) {
    }

    @Override
    public void complete(String source, boolean success) {
        // On success the source is appended to AVATAR_IMAGE_URL, posted to the server and saved as
        // the local avatar path; a failed upload changes nothing, and the preview already shown
        // stays.
        if (success ) {
            changeAvatar(MXRConstant.AVATAR_IMAGE_URL + source);
            DatabaseHelper.getInstance(this).updateLoginUserImgPath(MXRConstant.AVATAR_IMAGE_URL + source);
        }
    }

    /**
     * 修改年龄
     * @param age
     */
    public void saveAge(final String age) {
        // Without a network only a toast appears. On success the raw age is saved, the age row
        // updates, the popup closes and a refresh_banner broadcast goes out; a server error shows
        // its message in a dialog and leaves the popup open.
        if (ServiceHub.getInstance().getActiveNetwork(this) == null) {
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
        } else {
            EncodedJsonRequest ageRequest = new EncodedJsonRequest(Request.Method.POST, URLS.SAVE_AGE, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (contentSet) {
                        if (ResponseHeaderParser.hasError(response)) {
                            ResponseHeader header = ResponseHeaderParser.parseHeader(response);
                            AppUtil.getInstance().showToastDialog(PersonalInfoActivity.this, header.getErrMsg());
                        } else {
                            DatabaseHelper.getInstance(PersonalInfoActivity.this).updateLoginUserExtStr2(age);
                            updateField(age);
                            Toast.makeText(PersonalInfoActivity.this, R.string.revise_success, Toast.LENGTH_SHORT).show();
                            hidePopup();
                            Intent intent = new Intent();
                            intent.setAction("refresh_banner");
                            sendBroadcast(intent);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.logDebug("error");
                }
            }) {
                @Override
                public byte[] getBody() {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    //如果是15+，修改操作的参数用16
                    params.put("age", age.equals("15+") ? "16" : age);
                    return encodeBody(params);
                }
            };
            RequestQueueManager.getInstance().addRequest(ageRequest);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled: request 2 is the image selector, 1 the camera, 3 a
        // result with a bitmap in data, and LABEL_TYPE the label editor. super runs after the
        // switch, except when the selector returns an empty result.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 2:
                    EventTracker.getInstance(this).trackChangeUserHeadImage();
                    if (data != null) {
                        List<String> resultList = data.getStringArrayListExtra("select_result");
                        if (resultList != null && resultList.size() != 0) {
                            String path = resultList.get(0);
                            imagePath = path;
                            // Decoding and upload only run when no crop was started.
                            if(!ARUtil.getInstance().cropImage(PersonalInfoActivity.this,Uri.fromFile(new File(path)))) {
                                // Only existing files whose path ends in jpg or png are decoded;
                                // the check is case-sensitive, so a path ending in JPG is skipped
                                // without any message.
                                if (!TextUtils.isEmpty(path) && (path.endsWith("jpg") || path.endsWith("png")) && new File(path).exists()) {
                                    Bitmap bitmap = ARUtil.getInstance().loadBitmapRgb(path);
                                    if (bitmap != null) {
                                        // The bitmap is rotated by the reported orientation; any
                                        // value other than 90, 180 or 270 leaves it as decoded.
                                        switch (ARUtil.getInstance().getImageRotation(path)) {
                                            case 90:
                                                bitmap = ARUtil.getInstance().rotateBitmap(bitmap, 90);
                                                break;
                                            case 180:
                                                bitmap = ARUtil.getInstance().rotateBitmap(bitmap, 180);
                                                break;
                                            case 270:
                                                bitmap = ARUtil.getInstance().rotateBitmap(bitmap, 270);
                                                break;
                                        }
                                    }
                                    avatarImage.setImageBitmap(bitmap);
                                    // The upload reads the file at imagePath, not the rotated
                                    // bitmap, so it runs even when decoding returned null.
                                    uploadAvatar(imagePath);
                                }
                            }
                        }else{
                            Toast.makeText(PersonalInfoActivity.this,getString(R.string.resource_path_not_found),Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    break;
                case 1:
                    EventTracker.getInstance(this).trackChangeUserHeadImage();
                    // imagePath is set before cropping so a later request 3 result uploads the
                    // captured file.
                    imagePath = photoFile.getAbsolutePath();
                    if(!ARUtil.getInstance().cropImage(PersonalInfoActivity.this,Uri.fromFile(photoFile))) {
                        // The preview comes from the "data" extra of the camera result, or from
                        // photoFile when the camera wrote only that; the upload reads photoFile.
                        Bitmap photo = data != null ? (Bitmap) data.getParcelableExtra("data") : null;
                        if (photo == null) {
                            photo = ARUtil.getInstance().loadBitmapRgb(imagePath);
                        }
                        if (photo != null) {
                            avatarImage.setImageBitmap(photo);
                            uploadAvatar(imagePath);
                        }
                    }
                    break;
                case 3:
                    // The preview comes from the data extra, while the upload reuses the imagePath
                    // set by request 1 or 2.
                    if (data != null) {
                        Bitmap photo = data.getParcelableExtra("data");
                        if (photo != null) {
                            avatarImage.setImageBitmap(photo);
                            uploadAvatar(imagePath);
                        }
                    }
                    break;
                case LABEL_TYPE:
                    // Turns the returned labels into their ids, so labels with ids 3 and 8 become
                    // [3, 8], then shows the count and posts the ids.
                    List<ChildLabel> list = (List<ChildLabel>) data.getSerializableExtra("list");
                    showLabelCount(list);
                    Integer[] array = new Integer[list.size()];
                    for (int i = 0; i < list.size(); i++) {
                        array[i] = list.get(i).getAttentionId();
                    }
                    saveLabels(array);
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Closes any open popup before finishing, reporting RESULT_OK as the toolbar button does.
        setResult(RESULT_OK);
        hidePopup();
        finish();
    }

    @Override
    public void onClick(View v) {
        // Only accepted clicks update lastClickTime, so clicks at 1000, 1500 and 1900 ms accept
        // the first and third and drop the second.
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        if (v == null) return;
        switch (v.getId()) {
            case R.id.ll_img: //设置头像
                //头像选择dialog
                showImageChooser("AvatarType", "");
                break;
            case R.id.ll_edit_nickname: //编辑昵称
                editType = 1;
                showNicknameDialog(nicknameText.getText().toString());
                break;
            case R.id.ll_edit_gender: //编辑性别
                editType = 2;
                // gender is refreshed from the stored code, 0 meaning female, before the picker
                // opens with the row's text.
                if (DatabaseHelper.getInstance(this).findLoginUserGender() == 0) {
                    gender = MXRConstant.GENDER_TYPE_ENUM.FEMALE;
                } else {
                    gender = MXRConstant.GENDER_TYPE_ENUM.MALE;
                }
                showPicker("GenderType", popupView, popupContent, getTextValue(genderText));
                break;
            case R.id.ll_edit_age:
                editType = 3;
                // Age is passed as the raw stored value, such as "7", not the displayed text.
                showPicker("AgeType", popupView, popupContent, age);
                break;
            case R.id.ll_edit_grade: //更换年级
                editType = 5;
                currentGrade = DatabaseHelper.getInstance(this).findLoginUserGrade();
                showPicker("GradeType", popupView, popupContent, getTextValue(gradeText));
                break;
            case R.id.ll_edit_attention: //编辑宝贝标签
                EventTracker.getInstance(this).trackChangeUserAttention();
                openLabelEditor();
                break;
            case R.id.btn_cancel:
            case R.id.tv_dismiss:
            case R.id.iv_screen_background:
                hidePopup();
                break;
            case R.id.tv_complete:
                // Complete routes by the open picker type. For age the 岁 character is removed, so
                // a row reading 15岁+ becomes 15+, which saveAge sends as 16.
                if(pickerType.equals("AgeType")){
                    saveAge(selectedValue.replace("岁",""));
                }else if(pickerType.equals("GradeType")){
                    // The id is looked up by name in grades; with no match, selectedId keeps the
                    // value set by onItemClick or an earlier selection.
                    if (grades != null) {
                        for (Grade grade : grades) {
                            if (selectedValue.equals(grade.getGradeName())) {
                                selectedId = grade.getGradeID();
                            }
                        }
                    }
                    changeGrade(selectedId,selectedValue);
                }else if(pickerType.equals("GenderType")){
                    // Any value other than the woman string is sent as male, code 1.
                    if(getResources().getString(R.string.woman).equals(selectedValue)) {
                        changeGender(0);
                    }else{
                        changeGender(1);
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before the activity goes away, so upload callbacks stop reaching
        // it.
        imageUploader.removeListener(this);
        super.onDestroy();
        dismissMessageDialog();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the shared list is handled: the tapped row's id and name become the selection, and
        // complete is enabled when the name is not empty.
        switch (parent.getId()) {
            case R.id.lv_grade:
                if(pickerType.equals("GradeType")){
                    // position indexes whichever list the current picker type
                    // installed. Age and gender rows all carry id 1.
                    selectedId = grades.get(position).getGradeID();
                    selectedValue = grades.get(position).getGradeName();
                }else if(pickerType.equals("AgeType")){
                    selectedId = ageGrades.get(position).getGradeID();
                    selectedValue = ageGrades.get(position).getGradeName();
                }else if(pickerType.equals("GenderType")){
                    selectedId = genderGrades.get(position).getGradeID();
                    selectedValue = genderGrades.get(position).getGradeName();
                }
                // The adapter's highlight follows the selected name rather than the position.
                gradeAdapter.setSelectedGradeName(selectedValue);
                gradeAdapter.notifyDataSetChanged();
                if (!TextUtils.isEmpty(selectedValue)) {
                    setCompleteEnabled(true);
                }
                break;
        }
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        super.onPanelClosed(featureId, menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports the pause to the Umeng analytics agent; onResume reports the matching resume.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

}
