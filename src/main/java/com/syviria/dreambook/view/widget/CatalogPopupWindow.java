package com.syviria.dreambook.view.widget;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.CardCourse;
import com.syviria.dreambook.util.BookParser;

import java.util.ArrayList;
import java.util.List;

/**
 * 目录弹框：列出当前书的课程，点选后交给监听者跳到该课程的第一页。
 */
public class CatalogPopupWindow extends PopupWindow implements AdapterView.OnItemClickListener {

    public interface CatalogItemListener {
        void onCourseSelected(CardCourse cardCourse);
    }

    private Activity activity;
    private List<CardCourse> courses = new ArrayList<CardCourse>();
    private CatalogAdapter adapter;
    private CatalogItemListener listener;
    /**
     * Name of the course the reader is in; its row is highlighted. Null highlights nothing.
     */
    private String selectedCourse;

    public CatalogPopupWindow(Activity activity) {
        super();
        this.activity = activity;

        ListView listView = new ListView(activity);
        listView.setBackgroundResource(R.drawable.publisher_popuwindow_bg);
        listView.setDivider(null);
        listView.setVerticalScrollBarEnabled(false);
        adapter = new CatalogAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        setContentView(listView);

        setWidth(activity.getResources().getDimensionPixelSize(R.dimen.login_register_200));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        // A background drawable is needed for touches outside the popup to dismiss it.
        setBackgroundDrawable(new BitmapDrawable());
        refresh();
    }

    public void setOnCourseSelectedListener(CatalogItemListener listener) {
        this.listener = listener;
    }

    /**
     * Reloads the courses from the parsed book, which may have changed since the popup was made.
     */
    public void refresh() {
        courses.clear();
        List<CardCourse> parsed = BookParser.getInstance().getCardCourses();
        if (parsed != null) {
            courses.addAll(parsed);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Highlights the course whose name equals courseName, as the page's course ID names it.
     */
    public void selectCourse(String courseName) {
        selectedCourse = courseName;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CardCourse course = courses.get(position);
        selectedCourse = course.getCardName();
        adapter.notifyDataSetChanged();
        if (listener != null) {
            listener.onCourseSelected(course);
        }
    }

    private class CatalogAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return courses.size();
        }

        @Override
        public Object getItem(int position) {
            return courses.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView) convertView;
            if (textView == null) {
                textView = new TextView(activity);
                int padding = activity.getResources().getDimensionPixelSize(R.dimen.login_register_10);
                textView.setPadding(padding, padding, padding, padding);
                textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                textView.setSingleLine(true);
                textView.setEllipsize(TextUtils.TruncateAt.END);
            }
            CardCourse course = courses.get(position);
            textView.setText(course.getCardName());
            boolean selected = selectedCourse != null && selectedCourse.equals(course.getCardName());
            textView.setTextColor(activity.getResources().getColor(
                    selected ? R.color.text_blue_color : R.color.text_normal_color));
            return textView;
        }
    }
}
