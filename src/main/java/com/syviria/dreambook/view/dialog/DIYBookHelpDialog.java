/*
 * Shows a help dialog with buttons to create a new book, edit the current book, or close. Each
 * action button starts its activity through the host activity, and every button then dismisses the
 * dialog.
 */
package com.syviria.dreambook.view.dialog;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.DIYBookActivity;
import com.syviria.dreambook.activity.EditBooksActivity;

public class DIYBookHelpDialog extends DialogFragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window view = getDialog().getWindow();
        // A transparent window background leaves only the inflated layout visible.
        view.setBackgroundDrawable(new ColorDrawable(0x00000000));
        View rootView = inflater.inflate(R.layout.dialog_diy_help_layout, container, false);
        initExtras();
        initViews(rootView);
        return rootView;
    }

    private void initExtras() {

    }

    /**
     * init views
     */
    private void initViews(View root) {
        // Looks up the platform's title divider by name; getIdentifier returns 0 when no such id
        // exists, and the null check covers a missing view.
        int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
        View divider = getDialog().findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
        Button btnClose = (Button) root.findViewById(R.id.btn_close);
        Button btnCreateNew = (Button) root.findViewById(R.id.btn_create_new_book);
        Button btnEdit = (Button) root.findViewById(R.id.btn_edit_current_book);
        btnClose.setOnClickListener(this);
        btnCreateNew.setOnClickListener(this);
        btnEdit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_create_new_book:
                Intent diyBookActivity = new Intent(getActivity(), DIYBookActivity.class);
                // Started through getActivity, so the dialog must still be attached when clicked.
                getActivity().startActivity(diyBookActivity);
                break;
            case R.id.btn_edit_current_book:
                Intent editActivity = new Intent(getActivity(), EditBooksActivity.class);
                // The edit screen receives title_type 0.
                editActivity.putExtra("title_type", 0);
                getActivity().startActivity(editActivity);
                break;
        }
        // The close button and both actions all end here, so every click closes the dialog.
        dismiss();
    }
}
