/*
 * Shows a confirmation dialog for deleting a comment, styled with its own theme. The caller
 * creates it with newInstance, then calls setContent and setConfirmListener before it is shown.
 * onViewCreated wires the views. A click on confirm, cancel or the root background goes to
 * onClick, which runs the confirm listener only for the confirm button and then dismisses.
 */
package com.syviria.dreambook.view.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syviria.dreambook.R;

public class DeleteCommentDialog extends DialogFragment implements View.OnClickListener{

    private TextView confirmView;
    private View.OnClickListener confirmListener;
    private TextView cancelView;
    private ViewGroup rootView;
    private String content;

    public static DeleteCommentDialog newInstance() {
        return new DeleteCommentDialog();
    }

    private void initViews(View view) {
        rootView = (ViewGroup) view.findViewById(R.id.root_view);
        confirmView = (TextView) view.findViewById(R.id.confirm);
        cancelView = (TextView) view.findViewById(R.id.cancel);
        // A null content keeps whatever text the layout defines. Content is read only here, so
        // calling setContent after the view exists changes nothing on screen.
        if (content != null) {
            TextView contentView = (TextView) view.findViewById(R.id.content);
            contentView.setText(content);
        }

        confirmView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        // A click on the background counts as a cancel: it dismisses without calling the listener.
        rootView.setOnClickListener(this);

    }

    public void setConfirmListener(View.OnClickListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setContent(String content){
        this.content = content;
    }

    @Override
    public void onClick(View v) {
        // The listener receives the confirm view itself, and dismissal follows in every case, even
        // when no listener was set.
        if(v.getId() == R.id.confirm && confirmListener != null) {
            confirmListener.onClick(v);
        }
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Delete_Comment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_delete_comment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

}
