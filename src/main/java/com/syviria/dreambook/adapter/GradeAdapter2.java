/*
 * Feeds a ListView with one text row per grade, showing the grade's name. getView reuses recycled
 * rows by keeping their TextView in a GradeHolder stored as the view's tag, so findViewById runs
 * only when a row is first inflated.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.Grade;

import java.util.List;

public class GradeAdapter2 extends BaseAdapter {
    private List<Grade> grades = null;
    private Context context = null; // 上下文

    private LayoutInflater inflater;

    public GradeAdapter2(Context c, List<Grade> grades) {
        this.context = c;
        // The list is kept by reference, not copied, so changes to it appear once the ListView
        // refreshes.
        this.grades = grades;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {

        return grades.size();
    }

    @Override
    public Object getItem(int position) {

        return grades.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Item ids are just positions, so they do not stay stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GradeHolder holder = null;

        if (convertView == null) {


            convertView = inflater.inflate(R.layout.dialog_child_grade_listview_item, null);
            TextView name = (TextView) convertView.findViewById(R.id.textView1);
            holder = new GradeHolder();
            holder.name = name;
            convertView.setTag(holder);
        } else {
            // A recycled view already carries the holder attached to it when it was first
            // inflated.
            holder = (GradeHolder) convertView.getTag();
        }
        Grade grade = grades.get(position);
        holder.name.setText(grade.getGradeName());

        return convertView;
    }

    class GradeHolder {
        TextView name;
    }

}
