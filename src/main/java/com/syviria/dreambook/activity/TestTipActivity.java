/*
 * Shows the score needed to unlock, with the number colored red, and a button that starts
 * KnowledgePracticeActivity with the extras this screen received. A RESULT_OK from that screen is
 * passed back to this screen's caller, and this screen closes after any result.
 */
package com.syviria.dreambook.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.syviria.dreambook.R;

public class TestTipActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * These fields are filled once in onCreate from the launching intent, with 0 or null when an
     * extra is absent, and are forwarded unchanged.
     */
    private int pertainChapterId;
    private String bookGuid;
    private String courseId;
    /**
     * Time of the last accepted click; taps within 800 ms of it are ignored.
     */
    private long lastClickTime = 0;
    private int unlockScore = 0;
    private int testCount = 0;
    private int chapterId = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        if(resultCode == Activity.RESULT_OK){
            switch (requestCode){
                case 0:
                    setResult(Activity.RESULT_OK,data);
                    break;
            }
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        // The difference is taken as an absolute value, so a backwards clock jump of more than 800
        // ms also counts as elapsed.
        if (Math.abs(System.currentTimeMillis() - lastClickTime) >= 800) {
            lastClickTime = System.currentTimeMillis();
            Intent intent;
            switch (v.getId()) {
                case R.id.iv_finish:
                    finish();
                    break;
                case R.id.btn_go_test:
                    intent = new Intent(this,KnowledgePracticeActivity.class);
                    intent.putExtra("unlockScore",unlockScore);
                    intent.putExtra("testCount",testCount);
                    intent.putExtra("chapterID",chapterId);
                    intent.putExtra("pertain_chapterID",pertainChapterId);
                    intent.putExtra("bookGuid",bookGuid);
                    intent.putExtra("courseID",courseId);
                    startActivityForResult(intent,0);
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_test_tip);
        Intent intent = getIntent();
        unlockScore = intent.getIntExtra("unlockScore",0);
        testCount = intent.getIntExtra("testCount",0);
        chapterId = intent.getIntExtra("chapterID",0);
        pertainChapterId = intent.getIntExtra("pertain_chapterID",0);
        bookGuid = intent.getStringExtra("bookGuid");
        courseId = intent.getStringExtra("courseID");
        findViewById(R.id.iv_finish).setOnClickListener(this);
        TextView tip = (TextView) findViewById(R.id.tv_unlock_tip);
        tip.setText(getString(R.string.unlock_tip,unlockScore));
        SpannableStringBuilder builder = new SpannableStringBuilder(tip.getText());
        // The span runs from index 5 up to, but not including, 6 plus the score's digit count. For
        // unlockScore 80 that is indices 5 to 8, three characters. Text inserted at the span's
        // start joins it; text inserted at its end does not.
        builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red_text_color)),5,6+String.valueOf(unlockScore).length(),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        tip.setText(builder);
        findViewById(R.id.btn_go_test).setOnClickListener(this);
    }
}
