/*
 * Shows the outcome of a finished knowledge test in a full-screen dialog over
 * KnowledgePracticeActivity and reports the score to the server. newInstance packs the test and
 * scores into arguments. Once the view exists, showResult reads them and compares the share of
 * right answers with the pass threshold. It then fills the texts and progress bar, sets the
 * activity result and starts the upload, and on the first pass for a book and course it also
 * records the unlock and plays a spin animation followed by a lock animation. The passed flag
 * chosen there later decides what the two buttons do, while clicks and the back key end or reset
 * the practice through the host activity.
 */
package com.syviria.dreambook.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.KnowledgePracticeActivity;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Test;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.util.unlock.UnlockPreferences;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.view.widget.PracticeResultProgressBar;

import java.util.HashMap;

import org.json.JSONObject;

public class KnowledgeTestUploadFragment extends DialogFragment implements DialogInterface.OnKeyListener, View.OnClickListener {
    private KnowledgePracticeActivity practiceActivity;
    private Test test;
    private int totalCount;
    private float rightRate;
    private String bookGuid;
    private int rightCount;
    private int userId;
    private String courseId;
    private Button continueButton;
    private Button redoButton;
    private TextView resultText;
    /**
     * Set only in showResult; onClick reads it to swap the meaning of the continue and redo
     * buttons between the passed and failed cases.
     */
    private boolean passed;
    private View parentLayout;
    private View radiateView;
    private View lockHandView;
    /**
     * Stays null unless this is the first unlock, in which case it carries the firstUnlock extra
     * back to whatever started the practice activity.
     */
    private Intent resultIntent;
    /**
     * Time of the last accepted click in milliseconds; starting at zero lets the first click
     * through.
     */
    private long lastClickTime = 0L;

    /**
     * The values travel in a Bundle so the framework can recreate the fragment with the same
     * arguments; each key here must match the one read in loadArguments.
     */
    public static KnowledgeTestUploadFragment newInstance(Test test, String courseId, String bookGuid, int totalQuestionCount, int rightQuestionCount,
                                                          float rightRate) {
        KnowledgeTestUploadFragment f = new KnowledgeTestUploadFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("test", test);
        bundle.putString("courseID", courseId);
        bundle.putString("bookGUID", bookGuid);
        bundle.putInt("totalTestCount", totalQuestionCount);
        bundle.putInt("rightAnswerCount", rightQuestionCount);
        bundle.putFloat("rightRate", rightRate);
        f.setArguments(bundle);
        return f;
    }

    private void loadArguments() {
        Bundle arguments = getArguments();
        totalCount = arguments.getInt("totalTestCount");
        rightCount = arguments.getInt("rightAnswerCount");
        bookGuid = arguments.getString("bookGUID");
        rightRate = arguments.getFloat("rightRate");
        courseId = arguments.getString("courseID");
        test = arguments.getParcelable("test");
        // Needs practiceActivity, which onAttach sets before onViewCreated leads here.
        userId = DatabaseHelper.getInstance(practiceActivity).findLoginUserId();
    }


    private void showResult(View view) {
        loadArguments();
        PracticeResultProgressBar progressBar = (PracticeResultProgressBar) view.findViewById(R.id.right_rate);
        resultText = (TextView) view.findViewById(R.id.tv_test_result);
        continueButton = (Button) view.findViewById(R.id.btn_continue);
        redoButton = (Button) view.findViewById(R.id.btn_redo);
        View finishView = view.findViewById(R.id.iv_finish);
        parentLayout = view.findViewById(R.id.fl_parent);
        radiateView = view.findViewById(R.id.radiate);
        lockHandView = view.findViewById(R.id.iv_lock_hand);
        finishView.setOnClickListener(this);
        continueButton.setOnClickListener(this);
        redoButton.setOnClickListener(this);
        // The float cast avoids integer division: 7 right out of 10 gives 0.7, which passes when
        // rightRate is 0.6 and fails when it is 0.75. With totalCount 0 and rightCount 0 the
        // result is NaN, the comparison is false and the failed branch runs.
        float progress = (float) rightCount / totalCount;
        if (progress >= rightRate) {
            // First pass of this course: play the unlock animation and remember the unlock
            if (!UnlockPreferences.isUnlocked(practiceActivity, bookGuid, courseId)) {
                // parentLayout and radiateView were looked up above, so the overlay and the
                // spinning view exist before the animation starts.
                startRotateAnimation();
                UnlockPreferences.markUnlocked(practiceActivity, bookGuid, courseId);
                UnlockPreferences.putValue(practiceActivity, bookGuid, courseId);
                resultIntent = new Intent();
                resultIntent.putExtra("firstUnlock", true);
            }
            passed = true;
            resultText.setText(getString(R.string.test_result, totalCount, rightCount));
            continueButton.setText(getString(R.string.continue_read));
            redoButton.setText(getString(R.string.redo));
            progressBar.setProgress(progress, getResources().getColor(R.color.practice_color));
        } else {
            passed = false;
            resultText.setText(getString(R.string.test_failed));
            continueButton.setText(getString(R.string.do_again));
            redoButton.setText(getString(R.string.exit_test));
            progressBar.setProgress(progress, getResources().getColor(R.color.result_paint_color));
        }
        // The result is RESULT_OK either way; only a first unlock adds the firstUnlock extra.
        if (resultIntent != null) {
            practiceActivity.setResult(Activity.RESULT_OK, resultIntent);
        } else {
            practiceActivity.setResult(Activity.RESULT_OK);
        }
        // The record is sent for passed and failed attempts alike.
        uploadTestRecord();
    }

    private void startRotateAnimation() {
        parentLayout.setVisibility(View.VISIBLE);
        // Three full turns (1080 degrees) about the view's own center, spread over 2000 ms.
        RotateAnimation rotateAnimation = new RotateAnimation(0f, 1080f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(2000);
        radiateView.startAnimation(rotateAnimation);
        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    // Waits 200 ms after the spin ends before the lock animation begins.
                    Thread.sleep(200);
                    startLockAnimation();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void startLockAnimation() {
        // Moves the lock hand view up by 10 dp converted to pixels, for example 20 px on a screen
        // with density 2.0; fillAfter keeps it in the raised spot once the 100 ms animation ends.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0,
                -TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                        getResources().getDisplayMetrics()));
        translateAnimation.setDuration(100);
        translateAnimation.setFillAfter(true);
        lockHandView.startAnimation(translateAnimation);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Hiding the overlay after the short pause ends the unlock sequence and uncovers
                // the result beneath it.
                parentLayout.setVisibility(View.GONE);
            }
        });
    }

    private void uploadTestRecord() {
        // Without an active network nothing is queued and the attempt is not reported.
        if (ServiceHub.getInstance().getActiveNetwork(practiceActivity) != null) {
            // The null JSON argument is not used as the payload, because the overridden getBody
            // below builds the form from the fragment's fields.
            EncodedJsonRequest jsonObjectRequest = new EncodedJsonRequest(Request.Method.POST, URLS.KNOWLEDGE_TEST_RECORD, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // Only responses whose header reports no error are decrypted; the
                            // decrypted Body is parsed as an integer, and a non-numeric value only
                            // prints a stack trace.
                            boolean hasError = ResponseHeaderParser.hasError(response);
                            if (!hasError) {
                                String encodedResult = response.optString("Body");
                                String decodedResult = CryptoUtil.decrypt(encodedResult);
                                try {
                                    Integer.parseInt(decodedResult);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Failures are logged together with the endpoint and then passed to the shared
                    // network error handler with the activity as context.
                    Logger.logVolleyError(error, URLS.KNOWLEDGE_TEST_RECORD);
                    EncodedJsonRequest.handleNetworkError(practiceActivity, error);
                }
            }) {
                @Override
                public byte[] getBody() {
                    // Built when the queue sends the request, so it reads the test and counts that
                    // showResult loaded earlier; userId is sent as a string while the two counts
                    // stay integers.
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("subjectBookId", test.getBookId());
                    params.put("subjectChapterId", test.getChapterId());
                    params.put("subjectSectionId", test.getSectionId());
                    params.put("questionTotalNum", totalCount);
                    params.put("questionRightNum", rightCount);
                    params.put("userId", String.valueOf(userId));
                    params.put("bookGuid", bookGuid);
                    return encodeBody(params);
                }
            };
            RequestQueueManager.getInstance().addRequest(jsonObjectRequest);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast ties this dialog to KnowledgePracticeActivity, and any other host throws
        // ClassCastException here.
        practiceActivity = (KnowledgePracticeActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set in onCreate, before the dialog is built, for the full-screen
        // theme to take effect.
        setStyle(STYLE_NORMAL, R.style.full_screen_sliding_style);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_practice_result_layout, container, false);
        Dialog dialog = getDialog();
        // Routes the dialog's key events to onKey below.
        dialog.setOnKeyListener(this);
        return rootView;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean result = false;
        // Only the release of the back key finishes the activity, and returning true consumes it;
        // any other key or action returns false and is left to the dialog's default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            practiceActivity.finish();
            result = true;
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        // Ignore clicks within 800 ms of the previous one
        if (Math.abs(System.currentTimeMillis() - lastClickTime) >= 800) {
            lastClickTime = System.currentTimeMillis();
            switch (v.getId()) {
                // The close icon always leaves the practice, whether the test was passed or not.
                case R.id.iv_finish:
                    practiceActivity.finish();
                    break;
                // After a pass, continue leaves so reading can go on; after a fail, it closes the
                // dialog and resets the tests for another try.
                case R.id.btn_continue:
                    if (passed) {
                        practiceActivity.finish();
                    } else {
                        dismiss();
                        practiceActivity.resetTests();
                    }
                    break;
                // The redo button does the reverse: it restarts the tests after a pass and exits
                // after a fail.
                case R.id.btn_redo:
                    if (passed) {
                        dismiss();
                        practiceActivity.resetTests();
                    } else {
                        practiceActivity.finish();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after onCreateView has returned the inflated layout, so every findViewById in
        // showResult finds its view.
        showResult(view);
    }

}
