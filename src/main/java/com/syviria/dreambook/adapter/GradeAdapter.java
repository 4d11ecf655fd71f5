/*
 * Lists Grade objects in a dialog list. Each row shows the grade's name in a single text view,
 * which is cached in a view holder on the recycled row.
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

public class GradeAdapter extends BaseAdapter {
	private List<Grade> grades = null;
	private Context context = null;

	private LayoutInflater inflater;

	

	/**
	 * grades must be non-null, because getCount and getView index into it without checks.
	 */
	public GradeAdapter(Context context, List<Grade> grades) {
		this.context = context;
		this.grades = grades;
		inflater = LayoutInflater.from(this.context);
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
		return position;
	}

	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GradeViewHolder gradeViewHolder = null;
		// A new row is inflated only when the list offers no view to reuse; otherwise the cached
		// holder is read back from the view's tag.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.dialog_child_age_listview_item, null);
			TextView ageText = (TextView)convertView.findViewById(R.id.tv_age_info);
			gradeViewHolder = new GradeViewHolder();
			gradeViewHolder.ageText = ageText;
			convertView.setTag(gradeViewHolder);
		} else {
			gradeViewHolder = (GradeViewHolder)convertView.getTag();
		}
		
		Grade grade = grades.get(position);
		gradeViewHolder.ageText.setText(grade.getGradeName());
		return convertView;
	}
	
	 class GradeViewHolder {
		 TextView ageText;
	 }
}
