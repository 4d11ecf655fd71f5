/*
 * Shows a paged list of replies to the user's book comments and lets the user answer them, report
 * them or open the related book. onCreateView calls initViews, which sets up the XRecyclerView and
 * requests the first page. loadComments posts the current page number, decrypts the response body,
 * appends the parsed CommentModel entries to the shared comments list, advances page and creates
 * or refreshes CommentAdapter. Tapping a row stores its index in selectedPosition, which the
 * action menu, the report menu and both report request bodies read back. Replies go through a
 * MessageComment dialog whose callbacks dismiss it and clear commentDialog.
 */
package com.syviria.dreambook.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BookDetailActivity;
import com.syviria.dreambook.activity.CommentActivity;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.CommentModel;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.view.dialog.MessageComment;
import com.syviria.dreambook.view.widget.CircleImageView;
import com.syviria.dreambook.view.widget.RoundedImageView;
import com.syviria.dreambook.view.widget.StarView;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentBookFragment extends Fragment implements XRecyclerView.LoadingListener,
		MessageComment.CommentCallback {

	private XRecyclerView recyclerView;
	private LinearLayout loadFailedView;

	/**
	 * Set in onAttach by casting the host context, so attaching this fragment to any other
	 * activity type throws ClassCastException.
	 */
	private CommentActivity activity;
	private CommentAdapter adapter;
	/**
	 * Backing list for the adapter; loadComments appends each page to it and nothing in this class
	 * removes entries.
	 */
	private List<CommentModel> comments = new ArrayList<>();
	/**
	 * Page number sent with the next load; it starts at 1 and advances only after a response
	 * reports further pages.
	 */
	private int page = 1;
	/**
	 * Index into comments of the last tapped row; -1 until a row body is tapped.
	 */
	private int selectedPosition = -1;
	/**
	 * Currently shown reply dialog, or null once a send callback has dismissed it.
	 */
	private MessageComment commentDialog;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = (CommentActivity) context;
	}

	/**
	 * Must run after onAttach, because the layout manager is built from activity; it also starts
	 * the first page load.
	 */
	void initViews(View rootView) {
		recyclerView = (XRecyclerView) rootView.findViewById(R.id.recyclerView);
		loadFailedView = (LinearLayout) rootView.findViewById(R.id.load_failed);
		recyclerView.setLoadingMoreFooterText("");
		recyclerView.setLoadingListener(this);
		// Pull-to-refresh is off, so onRefresh() stays empty and only onLoadMore() fetches data.
		recyclerView.setPullRefreshEnabled(false);
		recyclerView.setLoadingMoreProgressStyle(2);
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(
				activity);
		mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(mLayoutManager);
		loadComments();
	}

	/**
	 * highlight necessary characters
	 */

	void highlightChars(TextView text) {
		// Colors only the character at index 2, so for the text "abcd" just "c" is highlighted.
		SpannableString ss = new SpannableString(text.getText().toString());
		ForegroundColorSpan span = new ForegroundColorSpan(
				Color.parseColor("#06779A"));
		ss.setSpan(span, 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setText(ss);
	}

	/**
	 * Reports a comment whose message type is 6; without a network it returns with no feedback,
	 * and request errors are only logged.
	 */
	private void reportDynamicComment(final String reportReason) {
		if (!AppUtil.getInstance().isNetworkAvailable(activity)) {
			return;
		}

		EncodedJsonRequest moveRequest = new EncodedJsonRequest(
				Request.Method.POST, URLS.INFORM_DYNAMIC_COMMENT, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (!ResponseHeaderParser.hasError(response)) {
							Toast.makeText(
									activity,
									R.string.report_success,
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Logger.logDebug(error.toString());
					}
				}) {
			@Override
			public byte[] getBody() {
				// The request body is built from the comment at selectedPosition and sends its
				// message id as reportId.
				CommentModel model = comments.get(selectedPosition);
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("userId", CommentActivity.getInstance().userId);
				params.put("reportId", model.getMsgId());
				params.put("reportReason", reportReason);
				return encodeBody(params);
			}
		};

		RequestQueueManager.getInstance().addRequest(moveRequest);
	}

	private String getReportReason(int which) {
		// Every switch branch overwrites this default, so it only documents the fallback.
		String reason = getString(R.string.others_error);
		// The cases follow the order of the items in showReportDialog: 0, 1 and 2 map to the first
		// three reasons, and 3 or any other index gives others_error.
		switch (which) {
		case 0:
			reason = getString(R.string.opinion_error);
			break;
		case 1:
			reason = getString(R.string.attack_error);
			break;
		case 2:
			reason = getString(R.string.sexy_error);
			break;
		default:
			reason = getString(R.string.others_error);
			break;
		}
		return reason;
	}

	/*
	 * Highlights the first character and the name between index 3 and the full-width colon.
	 */
	void highlightNamePrefix(TextView text) {
		String userName = text.getText().toString();
		// Texts shorter than 7 characters are left unstyled.
		if (!(userName.length() >= 7)) {
			return;
		}
		int index = userName.indexOf("：");
		SpannableString ss = new SpannableString(userName);
		// For "abcName：hi" the span runs from index 3 up to the colon at index 7, coloring "Name",
		// and the second span colors "a". The colon searched for is the full-width one that
		// onBindViewHolder puts between the name and the content.
		ss.setSpan(new ForegroundColorSpan(Color.parseColor("#06779A")), 3,
				index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(Color.parseColor("#06779A")), 0,
				1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setText(ss);
	}

	/**
	 * 举报回复
	 */
	private void reportReply(final String repReason) {
		if (!AppUtil.getInstance().isNetworkAvailable(activity)) {
			return;
		}

		EncodedJsonRequest moveRequest = new EncodedJsonRequest(
				Request.Method.POST, URLS.COMMENT_REPLY_REPORT, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						if (!ResponseHeaderParser.hasError(response)) {
							Toast.makeText(activity, R.string.accusation_success,
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Logger.logDebug("error");
					}
				}) {
			@Override
			public byte[] getBody() {
				CommentModel model = comments.get(selectedPosition);
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("msgId", model.getMsgId());
				params.put("userId", CommentActivity.getInstance().userId);
				params.put("repType", model.getMsgType());
				params.put("repReason", repReason);
				return encodeBody(params);
			}
		};

		RequestQueueManager.getInstance().addRequest(moveRequest);
	}

	/*
	 * Highlights the first character.
	 */
	void highlightFirstChar(TextView text) {
		SpannableString ss = new SpannableString(text.getText().toString());
		// Texts shorter than 2 characters are left unstyled.
		if (!(ss.length() >= 2)) {
			return;
		}
		ForegroundColorSpan span = new ForegroundColorSpan(
				Color.parseColor("#06779A"));
		ss.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setText(ss);
	}

	/**
	 * show failed View if no data
	 *
	 */
	private void updateEmptyView() {
		// Called after every load outcome. Because comments only grows, the failure view appears
		// only while no page has loaded successfully.
		if (comments != null && comments.size() > 0) {
			loadFailedView.setVisibility(View.GONE);
		} else {
			loadFailedView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_comment_book_layout,
				container, false);
		initViews(rootView);
		return rootView;
	}

	/**
	 * Handles three click targets per row: the row body, the reply button and the book area.
	 */
	class CommentViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener {
		View myCommentLayout;
		CircleImageView avatar;
		TextView userName, timeText, myCommentText, titleText, replyMessageText;
		RoundedImageView bookIcon;
		StarView heartRating;
		ImageView replyButton, redDot;
		LinearLayout parentView;
		RelativeLayout mainLayout;

		public CommentViewHolder(View itemView) {
			super(itemView);
			mainLayout = (RelativeLayout) itemView.findViewById(R.id.comment_main);
			myCommentLayout = itemView.findViewById(R.id.ll_my_comment);
			avatar = (CircleImageView) itemView.findViewById(R.id.iv_avatar);
			userName = (TextView) itemView.findViewById(R.id.tv_user_name);
			timeText = (TextView) itemView.findViewById(R.id.tv_time);
			myCommentText = (TextView) itemView.findViewById(R.id.tv_my_comment);

			titleText = (TextView) itemView.findViewById(R.id.tv_title);
			bookIcon = (RoundedImageView) itemView
					.findViewById(R.id.iv_book_icon);
			replyMessageText = (TextView) itemView
					.findViewById(R.id.tv_reply_message);
			heartRating = (StarView) itemView
					.findViewById(R.id.rb_heart);
			replyButton = (ImageView) itemView.findViewById(R.id.iv_replay);
			redDot = (ImageView) itemView.findViewById(R.id.iv_red_comment);
			parentView = (LinearLayout) itemView.findViewById(R.id.ll_parent_view);
			replyButton.setOnClickListener(this);
			mainLayout.setOnClickListener(this);
			parentView.setOnClickListener(this);

		}

		@Override
		public void onClick(View v) {
			if (v == null) {
				return;
			}
			switch (v.getId()) {
			case R.id.comment_main:
				// One is subtracted because the adapter position counts one row ahead of the data,
				// so adapter position 1 is comments index 0.
				selectedPosition = getAdapterPosition() -1;
				showItemActions();
				break;
			case R.id.iv_replay:
				// Reply button opens the reply dialog with commentType 4; the row menu uses 2.
				showCommentDialog(comments.get(getAdapterPosition() -1 ), 4);
				break;
			case R.id.ll_parent_view:
				if (comments == null) {
					return;
				}
				CommentModel model = comments.get(getAdapterPosition() -1);
				Intent intent = new Intent(getActivity(),
						BookDetailActivity.class);
				intent.putExtra("bookGUID",
						model.getBookGUID());
				intent.putExtra("download_source_type", 0);
				startActivity(intent);
				break;
			}
		}

	}

	class CommentAdapter extends RecyclerView.Adapter {
		@Override
		public int getItemCount() {
			// Row count equals comments.size(); no extra rows are added here.
			return comments.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder,
				int position) {
			CommentViewHolder viewHolder = (CommentViewHolder) holder;
			CommentModel model = comments.get(position);
			String time = model.getReplyTime();
			// If the time string fails to parse, the raw server string is shown as is; otherwise
			// it becomes a relative time.
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss.SSS");
			if (!TextUtils.isEmpty(time)) {
				long atTime;
				try {
					atTime = dateFormat.parse(time).getTime();
					time = AppUtil.getInstance().formatRelativeTime(atTime);
				} catch (ParseException e) {
					e.printStackTrace();
				}

			}

			highlightChars(viewHolder.replyMessageText);

			viewHolder.userName.setText(model.getReplyerNickName());
			viewHolder.timeText.setText(time);
			viewHolder.titleText.setText(model.getBookName());
			viewHolder.replyMessageText.setText(getString(R.string.reply_you)
					+ model.getReplyedContent());

			// Applied after setText, because setText replaces any earlier spans; it colors the
			// third character of reply_you plus the replied content.
			highlightChars(viewHolder.replyMessageText);

			String avatarUrl = model.getUserIcon();
			if (!TextUtils.isEmpty(avatarUrl)) {
				Picasso.with(activity)
						.load(avatarUrl)
						.placeholder(R.drawable.head_default)
						.error(R.drawable.head_default)
						.into(viewHolder.avatar);
			}
			String bookIcon = model.getBookImage();
			if (!TextUtils.isEmpty(bookIcon)) {
				Picasso.with(activity)
						.load(bookIcon)
						.placeholder(R.drawable.book_defalt)
						.error(R.drawable.book_defalt)
						.into(viewHolder.bookIcon);
			}
			// A star value of 0 is shown as a full grade of 5; any other value is halved, so 8 is
			// shown as 4.
			if (model.getBookStar() == 0) {
				viewHolder.heartRating.setGrade(activity, 5.0F);
			} else {
				viewHolder.heartRating.setGrade(activity,
						(model.getBookStar() / 2));
			}

			// A read status of 1 shows the red dot; every other value hides it.
			if (model.getReadStatus() == 1) {
				viewHolder.redDot.setVisibility(View.VISIBLE);
			} else {
				viewHolder.redDot.setVisibility(View.GONE);
			}
			// With a reply target name the text is my_reply, name, full-width colon, content, and
			// highlightNamePrefix colors it; otherwise it is me_text plus content, with only the
			// first character colored.
			if (!TextUtils.isEmpty(model.getMyReplyToOtherName())) {
				viewHolder.myCommentText.setText(getString(R.string.my_reply)
						+ model.getMyReplyToOtherName() + "：" + model.getContent());
				highlightNamePrefix(viewHolder.myCommentText);
			} else {
				viewHolder.myCommentText.setText(getString(R.string.me_text)
						+ model.getContent());
				highlightFirstChar(viewHolder.myCommentText);
			}

		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			View itemView = LayoutInflater.from(activity).inflate(
					R.layout.comment_book_item, parent, false);
			return new CommentViewHolder(itemView);
		}
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		loadComments();
	}

	@Override
	public void onCommentSent(int itemID) {
		if (commentDialog != null && commentDialog.isVisible()) {
			commentDialog.dismiss();
			Toast.makeText(activity, R.string.comment_failed_check_network, Toast.LENGTH_SHORT)
			.show();
			commentDialog = null;
		}
	}

	@Override
	public void onCommentSentWithText(int itemID, String content) {
		if (commentDialog != null && commentDialog.isVisible()) {
			commentDialog.dismiss();
			commentDialog = null;
		}
	}

	/**
	 * A new dialog is created on every call. The book guid is passed only for message type 2, and
	 * the comment id is passed as a string.
	 */
	public void showCommentDialog(CommentModel model, int commentType) {
		commentDialog = MessageComment.newInstance();
		Bundle args = new Bundle();
		if (model.getMsgType() == 2) {
			args.putString("guid", model.getBookGUID());
		}
		args.putLong("dynamic_id", model.getDynamicId());
		args.putInt("commentType", commentType);
		args.putString("conentId", model.getCommentId()+"");
		args.putInt("msgType", model.getMsgType());
		args.putInt("mMsgID", model.replyMessageID);
		args.putInt("mReplyeredID", model.replierUserId);
		commentDialog.setArguments(args);
		commentDialog.setCallback(this);
		commentDialog.show(activity.getSupportFragmentManager(), "comment");
	}


	/**
	 * 获取评论列表
	 */
	public void loadComments() {
		EncodedJsonRequest moveRequest = new EncodedJsonRequest(
				Request.Method.POST, URLS.GET_COMMENT, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (ResponseHeaderParser.hasError(response)) {
							updateEmptyView();
							recyclerView.loadMoreComplete();
							return;
						}

						// The Body field is decrypted with CryptoUtil before it is parsed as JSON
						// holding hasNextPage and dataList.
						String result = response.optString("Body");
						String baseStrings = CryptoUtil.decrypt(result);
						try {
							JSONObject baseObject = new JSONObject(baseStrings);
							int hasNextPage = baseObject
									.optInt("hasNextPage");
							JSONArray array = baseObject.optJSONArray("dataList");
							List<CommentModel> temps = CommentModel.parseList(array);
							comments.addAll(temps);
							// The first element's reply time is stored on the activity after every
							// successful page load.
							if (comments != null && comments.size() > 0
									&& CommentActivity.getInstance() != null) {
								CommentActivity.getInstance().lastReplyTime = comments.get(0)
										.getReplyTime();
							}
							updateEmptyView();
							// A hasNextPage value of 0 turns off load-more for good. Any other
							// value advances page, so page N is requested only after N-1
							// successful pages that reported more.
							if (hasNextPage == 0) {
								recyclerView.setNoMore(true);
								recyclerView.setLoadingMoreEnabled(false);
							} else {
								recyclerView.loadMoreComplete();
								page++;
							}
							// The adapter is attached on the first successful response; before
							// that the list has no adapter.
							if (adapter == null) {
								adapter = new CommentAdapter();
								recyclerView.setAdapter(adapter);
							} else {
								adapter.notifyDataSetChanged();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							updateEmptyView();
							recyclerView.loadMoreComplete();
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Logger.logDebug("error");
						updateEmptyView();
						recyclerView.loadMoreComplete();
					}
				}) {
			@Override
			public byte[] getBody() {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("userId", activity.userId);
				params.put("deviceId", activity.deviceId);
				// The type is fixed at 2 and the page size at 10 for every request.
				params.put("type", 2);
				params.put("pageNo", page);
				params.put("pageSize", 10);
				return encodeBody(params);
			}
		};
		RequestQueueManager.getInstance().addRequest(moveRequest);
	}

	/*
	 * Shows the reply / report options for the selected comment.
	 */
	public void showItemActions() {
		String[] items = new String[] {
				getResources().getString(R.string.huifu_pinglun),
				getResources().getString(R.string.jubaopinglun)};
		MaterialDialog.ListCallback callback = new MaterialDialog.ListCallback() {

			@Override
			public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
				CommentModel model = comments
						.get(selectedPosition);
				if (position == 0) {
					showCommentDialog(model, 2);
				} else if (position == 1) {
					showReportDialog();
				}
			}
		};
		DialogFactory.buildDefaultDialog(activity)
				.getBuilder()
				.cancelable(true)
				.canceledOnTouchOutside(true)
				.items(items)
				.itemsCallback(callback)
				.show();
	}


	/**
	 * The chosen reason goes to reportDynamicComment when the selected comment's message type is
	 * 6, and to reportReply for every other type.
	 */
	private void showReportDialog() {
		String[] items = new String[] {
				getResources().getString(R.string.opinion_error),
				getResources().getString(R.string.attack_error),
				getResources().getString(R.string.sexy_error),
				getResources().getString(R.string.others_error)
		};
		MaterialDialog.ListCallback callback = new MaterialDialog.ListCallback() {

			@Override
			public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
				int type = comments.get(selectedPosition).getMsgType();
				if (type == 6) {
					reportDynamicComment(getReportReason(position));
				} else {
					reportReply(getReportReason(position));
				}
			}
		};
		DialogFactory.buildDefaultDialog(activity)
				.getBuilder()
				.cancelable(true)
				.canceledOnTouchOutside(true)
				.items(items)
				.itemsCallback(callback)
				.show();
	}
}
