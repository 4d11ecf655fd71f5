package com.syviria.dreambook.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.db.DatabaseHelper;

/**
 * 魔镜体验提示：下载魔镜类书时弹出，邀请用户打开已下载但未读过的魔镜体验书（"guid"）。
 * Opening it goes through the same path as a tap on the shelf; "later" just closes the prompt.
 */
public class OpenMgExperienceActivity extends Activity implements View.OnClickListener {

    private Book book;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_open_mg_experience_layout);
        setFinishOnTouchOutside(false);

        String guid = getIntent().getStringExtra("guid");
        book = guid == null ? null : DatabaseHelper.getInstance(this).findBookByGuid(guid);
        if (book == null) {
            // The book was removed meanwhile; there is nothing to offer.
            finish();
            return;
        }
        TextView nameView = (TextView) findViewById(R.id.tv_book_name);
        nameView.setText(book.getBookName());
        findViewById(R.id.btn_open_experience).setOnClickListener(this);
        findViewById(R.id.btn_later).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_open_experience:
                ARUtil.getInstance().onBookClick(book, this);
                finish();
                break;
            case R.id.btn_later:
                finish();
                break;
            default:
                break;
        }
    }
}
