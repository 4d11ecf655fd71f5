/*
 * Shows three tappable options from its layout and an optional message. Every tap, including one
 * on the root view, is forwarded to an optional listener and then closes the dialog, so the
 * listener tells the choices apart by view id.
 */
package com.syviria.dreambook.view.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syviria.dreambook.R;

public class DeleteBookDialog extends DialogFragment implements View.OnClickListener {
  private TextView deleteFolderView;
  private TextView deleteFolderBookView;
  private TextView cancelView;
  private String message;
  private View.OnClickListener clickListener;
  private ViewGroup rootView;

  @Override
  public void onClick(View v) {
    // With no listener a tap only closes the dialog.
    if (clickListener != null) clickListener.onClick(v);
    dismiss();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(STYLE_NORMAL, R.style.Dialog_Nor);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.dialog_delete_book, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    rootView = (ViewGroup) view.findViewById(R.id.root_view);
    deleteFolderView = (TextView) view.findViewById(R.id.delete_folder);
    deleteFolderBookView = (TextView) view.findViewById(R.id.delete_folder_book);
    cancelView = (TextView) view.findViewById(R.id.cancel);
    // Without a message, the content view keeps its layout text.
    if (message != null) {
      TextView contentView = (TextView) view.findViewById(R.id.content);
      contentView.setText(message);
    }

    deleteFolderView.setOnClickListener(this);
    deleteFolderBookView.setOnClickListener(this);
    cancelView.setOnClickListener(this);
    // A tap on the root counts as a choice too: it is forwarded with the root's id and then closes
    // the dialog.
    rootView.setOnClickListener(this);
  }
}
