/*
 * Collects a comment of up to 30 characters in a toolbar dialog and hands the trimmed text to a
 * registered listener. The layout is inflated with the context stored in onAttach and passed to
 * the base class's addContent and setupToolbar. onViewCreated then wires the edit field, counter
 * and complete button, and each edit updates the counter and enables the button only within the
 * limit.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syviria.dreambook.R;

public class CommentDialog extends ToolbarDialogFragment implements TextWatcher, View.OnClickListener {
    private EditText editText;
    private TextView limitView;
    private Button completeButton;
    /**
     * The limit is enforced only by disabling the button in afterTextChanged; the field itself
     * accepts longer text.
     */
    private final int maxLength = 30;
    /**
     * Optional: without a listener, the complete button just closes the dialog.
     */
    private OnCommentListener listener;
    private Context context;

    public static CommentDialog newInstance() {
        return new CommentDialog();
    }

    public void setListener(OnCommentListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Model_Dialog_Transparent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Uses the context from onAttach, which the lifecycle sets before onCreateView.
        View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_comment, container, false);
        addContent(rootView);

        setupToolbar(rootView);
        // Returns contentView from ToolbarDialogFragment rather than rootView. addContent
        // and setupToolbar run before it is returned.
        return contentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // toolbar comes from the base class and is titled here, after setupToolbar ran in
        // onCreateView.
        toolbar.setTitle(getResources().getString(R.string.add_comment));
        editText = (EditText) view.findViewById(R.id.comment_edit);
        limitView = (TextView) view.findViewById(R.id.comment_limit);
        completeButton = (Button) view.findViewById(R.id.comment_complete);
        completeButton.setOnClickListener(this);

        // The watcher is added last because afterTextChanged uses completeButton and limitView,
        // which must already be found.
        editText.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The length includes leading and trailing spaces. With 31 characters the button is
        // disabled and the counter shows 31/30; deleting one character re-enables it.
        int length = s.length();
        if (length > maxLength) {
            completeButton.setEnabled(false);
        } else {
            completeButton.setEnabled(true);
        }
        String limitText = String.format("%d/%d", length, maxLength);
        limitView.setText(limitText);
    }

    @Override
    public void onClick(View v) {
        // Every click on a registered view closes the dialog, but only the complete button
        // delivers text.
        switch (v.getId()) {
            case R.id.comment_complete:
                if (listener != null) {
                    // Trimmed after the length check, so padded text counts toward the limit but
                    // is delivered without its padding.
                    String comment = editText.getText().toString().trim();
                    listener.onCommentSubmitted(comment);
                }
                break;
        }
        dismiss();
    }

    public interface OnCommentListener {
        void onCommentSubmitted(String comment);
    }
}
