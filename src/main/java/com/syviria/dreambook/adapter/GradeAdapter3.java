/*
 * Feeds a list of grades into a list view, showing each grade's name in a reused row and colouring
 * blue the row whose name equals selectedGradeName, the rest black. Binding a matching row also
 * passes that name to the hosting PersonalInfoActivity as its pending value, so the activity
 * learns the selection as rows are drawn. setSelectedGradeName only changes state, and the caller
 * must refresh the list before the new colour shows.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.PersonalInfoActivity;
import com.syviria.dreambook.model.Grade;

import java.util.ArrayList;
import java.util.List;

public class GradeAdapter3 extends BaseAdapter {
	private Context context = null;
	private TextView gradeTextView;
	private LayoutInflater inflater = null;
	private List<Grade> grades = new ArrayList<Grade>();
	private int selectedIndex = -1;
	private String selectedGradeName;

	public GradeAdapter3(Context context, List<Grade> grades, String selectedGradeName) {
		this.context = context;
		// The caller's list is kept by reference, so later changes to it show once the adapter is
		// notified.
		this.grades = grades;
		this.selectedGradeName = selectedGradeName;
		inflater = LayoutInflater.from(this.context);
	}

	public void setSelectedGradeName(String selectedGradeName) {
		this.selectedGradeName = selectedGradeName;
	}

	@Override
	public int getCount() {
		return this.grades.size();
	}

	@Override
	public Object getItem(int position) {
		return this.grades.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids are not stable if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GradeViewHolder holder;
		// Rows are inflated and their child views looked up only once; recycled rows carry their
		// holder in the view tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listview_grade_item, null);
			gradeTextView = (TextView) convertView.findViewById(R.id.tv_grade_item);
			ImageView iv = (ImageView) convertView.findViewById(R.id.iv_grade_item);
			holder = new GradeViewHolder();
			holder.textView = gradeTextView;
			holder.iconView = iv;
			convertView.setTag(holder);
		} else {
			holder = (GradeViewHolder) convertView.getTag();
		}

		Grade grade = this.grades.get(position);
		holder.textView.setText(grade.getGradeName());
		// A null or empty selection leaves every row black. The comparison is exact and
		// case-sensitive, so several rows with the same name all turn blue.
		if (!TextUtils.isEmpty(selectedGradeName)) {
			if (selectedGradeName.equals(grade.getGradeName())) {
				// The context must be a PersonalInfoActivity whenever a row matches, or the cast
				// below throws; it runs on every bind of that row, so the activity may receive the
				// same value many times.
				holder.textView.setTextColor(context.getResources().getColor(R.color.blue));
				((PersonalInfoActivity) context).setPendingValue(grade.getGradeName());
			} else {
				holder.textView.setTextColor(context.getResources().getColor(R.color.black));
			}
		} else {
			holder.textView.setTextColor(context.getResources().getColor(R.color.black));
		}

		return convertView;
	}

	class GradeViewHolder {
		TextView textView;
		ImageView iconView;
	}
}
