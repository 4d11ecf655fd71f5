/*
 * Shows one book's comments in a paged list, seeded from intent extras and extended page by page
 * from the server as the user scrolls, and lets the user like, unlike, delete, reply to or open
 * each comment. Tap handlers change the shared comments list and the tapped row right away, then
 * send a request. When the request fails or there is no network, finishOperation writes the
 * operation to a local JSON file of unuploaded operations. New comments and replies arrive over
 * the event bus and are inserted at the top. currentPosition ties the tapped row to the dialogs,
 * request callbacks and activity results that follow, so it must be set before they run.
 */
package com.syviria.dreambook.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.CommentAdapter;
import com.syviria.dreambook.bus.AppBus;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BookComment;
import com.syviria.dreambook.model.BookCommentBind;
import com.syviria.dreambook.model.BusBookComment;
import com.syviria.dreambook.model.BusBookCommentBind;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.model.UserCommentContent;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.BookJsonStore;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.view.dialog.DeleteCommentDialog;
import com.syviria.dreambook.view.dialog.EditCommentFragment;
import com.syviria.dreambook.view.dialog.MessageComment;
import com.syviria.dreambook.view.widget.FullyLinearLayoutManager;
import com.syviria.dreammoments.util.FileUtils;
import com.syviria.dreammoments.util.JsonHelper;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书籍评论列表
 */
public class BookCommentActivity extends ToolbarActivity implements
		View.OnClickListener, CommentAdapter.CommentItemClickListener,
		XRecyclerView.LoadingListener {
	/**
	 * Paged list whose load-more footer calls onLoadMore; pull-to-refresh is turned off in
	 * initViews.
	 */
	private XRecyclerView recyclerView;
	/**
	 * Tapping this field opens the comment editor instead of typing in place, which is why its
	 * soft keyboard is suppressed.
	 */
	private EditText inputEdit;
	private ImageView emptyImage;
	private RelativeLayout loadingLayout;

	/**
	 * Holds the last editor shown; each tap on the input field replaces it with a new instance.
	 */
	private EditCommentFragment editCommentFragment;
	/**
	 * The adapter is built on this same list object, so every add or remove here must be followed
	 * by notifyDataSetChanged to show up.
	 */
	private List<BookComment> comments;
	/**
	 * Cleared and reloaded from the queue file before every save, so it mirrors the file rather
	 * than this session's history.
	 */
	private List<BookComment> unuploadBookComments;//未上传的书籍评论
	/**
	 * Same reload-before-save rule as the book comment queue, for replies.
	 */
	private List<UserCommentContent> unuploadUserComments;//未上传的评论
	private CommentAdapter adapter;
	private MessageComment messageComment;

	/**
	 * Row view of the last tapped item, used to change its like icon and count directly without
	 * waiting for a rebind.
	 */
	private View currentItemView;
	/**
	 * Shared by onItemClick and onClick, so any two taps less than 800 ms apart are ignored across
	 * both handlers.
	 */
	private long lastClickTime;
	/**
	 * Index into comments, not into the adapter: the tapped adapter position minus one, clamped to
	 * zero.
	 */
	private int currentPosition;//当前被点击Item下标

	private String bookGuid;
	/**
	 * One-based page last requested; onLoadMore increments it and a failed load decrements it
	 * again so the same page is retried.
	 */
	private int pageIndex = 1;
	private int pageSize = 14;
	/**
	 * Server-reported total, refreshed from every page that loads; onLoadMore stops when
	 * loadedCount reaches it.
	 */
	private int totalCount = 0;
	/**
	 * Counts rows received, including rows the status filter hides, so paging follows server rows
	 * rather than visible rows.
	 */
	private int loadedCount = 0;

	private boolean isGrade;//是否给书籍打了分数
	/**
	 * Star rating the user gave the book; passed to the comment editor and returned to the caller
	 * in finish.
	 */
	private int gradeStar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_comment_layout);
		// Registered before any dialog can post a comment; onDestroy unregisters to balance this.
		AppBus.getInstance().register(this);
		initViews();
		// Must run before initList, which reads the comments list these extras supply.
		readIntentExtras();
		initList();
	}

	/**
	 * 读取intent携带的extras
	 */
	private void readIntentExtras() {
		Intent intent = getIntent();
		// Keys the load URL, the queued operations and the editor arguments.
		bookGuid = intent.getStringExtra("BookGUID");
		// The caller must supply this list; its size is read on the next line and initList uses it
		// directly.
		comments = intent.getParcelableArrayListExtra("list");
		pageIndex = intent.getIntExtra("pageIndex", 1);
		pageSize = intent.getIntExtra("pageSize", 14);
		// Starts paging from the rows already passed in: with 14 rows and a count of 30, the first
		// scroll to the end requests pageIndex + 1.
		loadedCount = comments.size();
		totalCount = intent.getIntExtra("count", 0);
		isGrade = intent.getBooleanExtra("isGrade", false);
		gradeStar = intent.getIntExtra("gradeStar", 0);
	}

	private void initViews() {
		recyclerView = (XRecyclerView) findViewById(R.id.rv_content);
		recyclerView.setLoadingMoreFooterText(getString(R.string.have_no_more_comment));
		recyclerView.setLoadingListener(this);
		// Pull-to-refresh is off, which is why onRefresh is empty.
		recyclerView.setPullRefreshEnabled(false);
		recyclerView
				.setLoadingMoreProgressStyle(5);
		inputEdit = (EditText) findViewById(R.id.et_replay);
		emptyImage = (ImageView) findViewById(R.id.iv_comment_empty);
		loadingLayout = (RelativeLayout) findViewById(R.id.rl_loading);
		inputEdit.setOnClickListener(this);
		// Keeps the keyboard from opening on this field, since a click opens the editor fragment
		// instead.
		disableSoftInput(inputEdit);
		inputEdit.requestFocus();
	}

	private void initList() {
		unuploadBookComments = new ArrayList<>();
		unuploadUserComments = new ArrayList<>();
		// Vertical list with smooth scrolling enabled.
		LinearLayoutManager layoutManager = new FullyLinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		layoutManager.setSmoothScrollbarEnabled(true);
		recyclerView.setLayoutManager(layoutManager);

		// Empty state: only one of the list and the empty image is shown, depending on whether any
		// comments exist.
		if (comments.isEmpty()) {
			recyclerView.setVisibility(View.GONE);
			emptyImage.setVisibility(View.VISIBLE);
		} else {
			recyclerView.setVisibility(View.VISIBLE);
			emptyImage.setVisibility(View.GONE);
		}
		// On the first call the adapter is null and is created and bound here; later calls only
		// refresh it.
		if (adapter != null) {
			adapter.notifyDataSetChanged();

		} else {
			adapter = new CommentAdapter(BookCommentActivity.this, comments);
			recyclerView.setAdapter(adapter);
			adapter.setItemClickListener(this);
		}
	}

	/**
	 * 获取更多书籍下的评论
	 */
	private void loadComments() {
		// Builds the page URL from book GUID, page and size: for GUID abc, page 2 and 14 rows it
		// ends in /abc/list?page=2&rows=14.
		EncodedJsonRequest jsonRequest = new EncodedJsonRequest(
				Request.Method.GET, URLS.BOOK_COMMENT_LIST + "/" + bookGuid +
				"/list?page=" + pageIndex + "&rows=" + pageSize, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// Reset first so the load-more footer stops spinning on every branch, success or
				// error.
				recyclerView.loadMoreComplete();
				if (ResponseHeaderParser.hasError(response)) {
					// Undoes the increment made in onLoadMore so the next scroll asks for the same
					// page again.
					pageIndex -= 1;
					loadingLayout.setVisibility(View.GONE);
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					} else {
						adapter = new CommentAdapter(BookCommentActivity.this, comments);
						recyclerView.setAdapter(adapter);
						adapter.setItemClickListener(BookCommentActivity.this);
					}

				} else {
					// The payload sits encrypted in the Body field and is decrypted before
					// parsing.
					String encodedBody = response.optString("Body");
					String decodeBody = CryptoUtil.decrypt(encodedBody);
					try {
						JSONObject jsonObject = new JSONObject(decodeBody);
						// The total is taken from each page, so onLoadMore works with the latest
						// server count.
						totalCount = jsonObject.optInt("total");
						JSONArray jsonArray = jsonObject.optJSONArray("list");
						// Added before filtering below, so hidden rows still count toward reaching
						// totalCount.
						loadedCount = loadedCount + jsonArray.length();
						if (jsonArray != null && jsonArray.length() > 0) {
							for (int i = 0; i < jsonArray.length(); i++) {
								BookComment comment = new BookComment();
								JSONObject bookCommentObject = jsonArray.optJSONObject(i);
								int creatorId = bookCommentObject.optInt("creatorId");
								comment.setUserID(creatorId);
								comment.setNickname(JsonHelper.getString(bookCommentObject, "creatorName"));
								comment.setUserAvatar(JsonHelper.getString(bookCommentObject, "creatorIcon"));
								comment.setStarNum(bookCommentObject.optInt("starNum"));
								comment.setContent(JsonHelper.getString(bookCommentObject, "commentContent"));
								comment.setCommentID(bookCommentObject.optInt("commentId"));
								// A createTime not matching yyyy-MM-dd HH:mm:ss.SSS throws
								// ParseException, which jumps to the catch below and skips the
								// rest of this page.
								comment.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(JsonHelper.getString(bookCommentObject, "createTime")).getTime());
								comment.setCommentCount(bookCommentObject.optInt("replyCount"));
								int commentStatus = bookCommentObject.optInt("commentStatus");
								comment.setStatus(commentStatus);
								comment.setZan(bookCommentObject.optBoolean("isPraisedComment"));
								comment.setZanCount(bookCommentObject.optInt("praisedNum"));
								JSONArray commentReplyListJSONArray = bookCommentObject.optJSONArray("commentReplyList");
								// Reply list is set only when the server sent at least one reply;
								// otherwise the comment keeps its default list.
								if (commentReplyListJSONArray != null && commentReplyListJSONArray.length() > 0) {
									ArrayList<UserCommentContent> commentReplyList = new ArrayList<>();
									for (int j = 0; j < commentReplyListJSONArray.length(); j++) {
										UserCommentContent commentContent = new UserCommentContent();
										JSONObject commentReplyObject = commentReplyListJSONArray.optJSONObject(j);
										commentContent.setCommentID(commentReplyObject.optInt("commentId"));
										int replierId = commentReplyObject.optInt("replierId");
										commentContent.setReplayUserID(replierId);
										commentContent.setOldNickname(JsonHelper.getString(commentReplyObject, "oldReplierName"));
										commentContent.setNickname(JsonHelper.getString(commentReplyObject, "replierName"));
										commentContent.setContent(JsonHelper.getString(commentReplyObject, "replyContent"));
										commentContent.setReplayID(commentReplyObject.optInt("replyId"));
										int replyStatus = commentReplyObject.optInt("replyStatus");
										commentContent.setStatus(replyStatus);
										// A reply with status 0 is shown to everyone; one with
										// status 2 or 3 is shown only when its replier is the
										// logged-in user.
										if (replyStatus == 0 ||
												replyStatus == 2 && replierId == DatabaseHelper.getInstance(BookCommentActivity.this).findLoginUserId() ||
												replyStatus == 3 && replierId == DatabaseHelper.getInstance(BookCommentActivity.this).findLoginUserId()) {
											commentReplyList.add(commentContent);
										}
									}
									comment.setCommentReplyList(commentReplyList);
								}
								// Same visibility rule for the comment itself, checked against its
								// creator.
								if (commentStatus == 0 ||
										commentStatus == 2 && creatorId == DatabaseHelper.getInstance(BookCommentActivity.this).findLoginUserId() ||
										commentStatus == 3 && creatorId == DatabaseHelper.getInstance(BookCommentActivity.this).findLoginUserId()) {
									comments.add(comment);
								}
							}
						}
						// Recomputes the empty state after appending the page.
						if (comments.isEmpty()) {
							recyclerView.setVisibility(View.GONE);
							emptyImage.setVisibility(View.VISIBLE);
						} else {
							recyclerView.setVisibility(View.VISIBLE);
							emptyImage.setVisibility(View.GONE);
						}
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						} else {
							adapter = new CommentAdapter(BookCommentActivity.this, comments);
							recyclerView.setAdapter(adapter);
							adapter.setItemClickListener(BookCommentActivity.this);
						}
						// Hidden only after a successful parse; the error paths hide it too.
						loadingLayout.setVisibility(View.GONE);
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Rolls back the page number so the next scroll retries this page.
				pageIndex -= 1;
				loadingLayout.setVisibility(View.GONE);
				recyclerView.loadMoreComplete();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				} else {
					adapter = new CommentAdapter(BookCommentActivity.this, comments);
					recyclerView.setAdapter(adapter);
					adapter.setItemClickListener(BookCommentActivity.this);
				}
			}
		});
		RequestQueueManager.getInstance().addRequest(jsonRequest);
	}

	@Override
	public void onItemClick(View parent, View childView, int position) {
		// Debounce: a tap less than 800 ms after the previous accepted one does nothing.
		if ((System.currentTimeMillis() - lastClickTime) >= 800) {
			lastClickTime = System.currentTimeMillis();
			if (!AppUtil.getInstance().isLoggedIn(this)) {
				AppUtil.getInstance().showLoginPrompt(this);

			} else {
				// Example: adapter position 3 maps to comments index 2; position 0 would give -1
				// and is clamped to 0.
				currentPosition = position - 1;
				if (currentPosition < 0) {
					currentPosition = 0;
				}
				currentItemView = parent;
				switch (childView.getId()) {
					case R.id.iv_zan://点赞
						// Optimistic toggle: the request goes out, then the model and row are
						// updated without waiting for the reply; on failure the operation is
						// queued.
						if (comments.get(currentPosition).isZan()) {//已经点过赞，取消该评论的赞
							// Called before the model changes, so cancelPraise captures the
							// comment at the current index as its target.
							cancelPraise(comments.get(currentPosition).getCommentID());
							comments.get(currentPosition).setZan(false);
							((ImageView) currentItemView.findViewById(R.id.iv_zan)).setImageResource(R.drawable.select_comment_zan_gray_small);
							// The count never goes below zero: from 1 it becomes 0 and the count
							// label is hidden.
							int count = comments.get(currentPosition).getZanCount() - 1;
							if (count <= 0) {
								currentItemView.findViewById(R.id.tv_count_zan).setVisibility(View.GONE);
								count = 0;

							} else {
								((TextView) currentItemView.findViewById(R.id.tv_count_zan)).setText(String.valueOf(count));
								currentItemView.findViewById(R.id.tv_count_zan).setVisibility(View.VISIBLE);
							}
							comments.get(currentPosition).setZanCount(count);
							// Stops any running like animation when the like is removed.
							currentItemView.findViewById(R.id.tv_praise_ani).clearAnimation();

						} else {//赞该评论
							praiseComment(comments.get(currentPosition).getCommentID());
							comments.get(currentPosition).setZan(true);
							comments.get(currentPosition).setZanCount(comments.get(currentPosition).getZanCount() + 1);
							((ImageView) currentItemView.findViewById(R.id.iv_zan)).setImageResource(R.drawable.select_comment_zan_green_small);
							currentItemView.findViewById(R.id.tv_praise_ani).clearAnimation();
							currentItemView.findViewById(R.id.tv_count_zan).setVisibility(View.VISIBLE);
							((TextView) currentItemView.findViewById(R.id.tv_count_zan)).setText(String.valueOf(comments.get(currentPosition).getZanCount()));
							// Plays only when a like is added, not when it is removed.
							playZanAnimation(currentItemView.findViewById(R.id.tv_praise_ani));
						}
						break;
					case R.id.iv_comment://评论
						// Login is checked again here even though the outer branch already
						// required it.
						if (!AppUtil.getInstance().isLoggedIn(BookCommentActivity.this)) {
							AppUtil.getInstance().showLoginPrompt(BookCommentActivity.this);
						} else {
							// Opens the reply dialog for this comment, passing its ID as a string
							// and its author's name.
							showCommentDialog(4, String.valueOf(comments.get(currentPosition).getCommentID()),
									comments.get(currentPosition).getNickname());
						}
						break;
					case R.id.iv_delete://删除
						// Deletion runs only after the user confirms in the dialog.
						showDeleteDialog(comments.get(currentPosition).getCommentID());
						break;
					case R.id.ll_container://跳转到评论详情界面
						// Guards the list read when every comment has been removed.
						if (!comments.isEmpty()) {
							int commentID = comments.get(currentPosition).getCommentID();
							Intent intent = new Intent(this, UserCommentActivity.class);
							intent.putExtra("commentID", commentID);
							// Request code 1 is what onActivityResult uses to apply changes made
							// on the detail screen to the comment at currentPosition.
							startActivityForResult(intent, 1);
						}
						break;
				}
			}
		}
	}

	/**
	 * 显示评论对话框
	 * @param commentType 评论类型
	 * @param conentId 评论id
	 * @param replyedUserName 对方名字
	 */
	private void showCommentDialog(int commentType, String conentId, String replyedUserName) {
		// Clears fullscreen on the UI thread before the dialog is shown.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		});
		messageComment = MessageComment.newInstance();
		Bundle bundle = new Bundle();
		bundle.putString("guid", bookGuid);
		bundle.putInt("commentType", commentType);
		// Optional keys are left out of the bundle when empty, so the dialog sees them as absent.
		if (!TextUtils.isEmpty(conentId)) {
			bundle.putString("conentId", conentId);
		}
		if (!TextUtils.isEmpty(replyedUserName)) {
			bundle.putString("replyedUserName", replyedUserName);
		}
		// The dialog passes this tag back on the bus event, and dealBookCommentContent and
		// dealUserCommentContent use it to ignore other screens' results.
		bundle.putString("fromwhere", "BookCommentActivity");
		messageComment.setArguments(bundle);
		messageComment.show(getSupportFragmentManager(), "comment");
	}

	/**
	 * 显示删除评论对话框
	 */
	private void showDeleteDialog(final int commentID) {
		// Only the ID is captured; deleteComment reads its target from currentPosition when the
		// user confirms.
		DeleteCommentDialog deleteCommentDialog = DeleteCommentDialog.newInstance();
		deleteCommentDialog.setContent(getResources().getString(R.string.delete_comments));
		deleteCommentDialog.setConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteComment(commentID);
			}
		});
		deleteCommentDialog.show(getSupportFragmentManager(), "DeleteCommentDialog");
	}

	/**
	 * 模拟评论的赞的动画
	 */
	private void playZanAnimation(final View view) {
		// Grows the view to 1.5 times its size around its center over 500 ms.
		Animation animation = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(500);
		view.setVisibility(View.VISIBLE);
		view.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// When the animation ends, the view is hidden and the list is refreshed so the row
				// rebinds from the updated model.
				view.setVisibility(View.GONE);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
	}

	/**
	 * 屏蔽输入法
	 */
	private void disableSoftInput(EditText editText) {
		// On API 10 and lower, input is disabled through the input type. On newer versions, each
		// of the two method names below is tried by reflection.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			editText.setInputType(InputType.TYPE_NULL);

		} else {
			// Each attempt fails silently when the method is missing, so whichever name exists
			// takes effect.
			try {
				Class<EditText> clazz = EditText.class;
				Method method = clazz.getMethod("setShowSoftInputOnFocus", boolean.class);
				method.setAccessible(true);
				method.invoke(editText, false);
			} catch (Exception e) {

			}

			try {
				Class<EditText> clazz = EditText.class;
				Method method = clazz.getMethod("setSoftInputShownOnFocus", boolean.class);
				method.setAccessible(true);
				method.invoke(editText, false);
			} catch (Exception e) {

			}

		}
	}

	@Override
	public void onClick(View v) {
		// Uses the same timestamp as onItemClick, so the two handlers debounce each other.
		if ((System.currentTimeMillis() - lastClickTime) >= 800) {
			lastClickTime = System.currentTimeMillis();
			if (v != null) {
				switch (v.getId()) {
					case R.id.et_replay:
						if (!AppUtil.getInstance().isLoggedIn(BookCommentActivity.this)) {
							AppUtil.getInstance().showLoginPrompt(BookCommentActivity.this);

						} else {
							// Opens the editor with comment type 3; the grade arguments are added
							// only when the book was already rated.
							showEditCommentFragment(3);
						}
						break;
				}
			}
		}
	}

	/**
	 * 显示编辑评论的Fragment
	 */
	private void showEditCommentFragment(int type) {
		editCommentFragment = EditCommentFragment.newInstance();
		Bundle bundle = new Bundle();
		bundle.putString("guid", bookGuid);
		bundle.putInt("commentType", type);
		bundle.putString("fromwhere", "BookCommentActivity");
		// Without a grade, isGrade and gradeStar are left out of the bundle.
		if (isGrade) {
			bundle.putBoolean("isGrade", isGrade);
			bundle.putInt("gradeStar", gradeStar);
		}
		editCommentFragment.setArguments(bundle);
		editCommentFragment.show(getSupportFragmentManager(), "editComment");
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		// Example with pageSize 14 and total 30: loaded 14 requests page 2, loaded 28 requests
		// page 3 (2 rows), and loaded 30 marks the footer as no more.
		if (loadedCount < totalCount) {
			pageIndex += 1;
			loadComments();

		} else {
			recyclerView.loadMoreComplete();
			recyclerView.setNoMore(true);
		}
	}

	/**
	 * 获取inputEdit的值
	 */
	public String getInputText() {
		return inputEdit.getText().toString();
	}

	/**
	 * 设置inputText
	 */
	public void setInputText(String text) {
		inputEdit.setText(text);
		// Focus is put back on the field after text is set from outside.
		inputEdit.requestFocus();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results from the detail screen (request code 1) with RESULT_OK carry a callback_type. 1
		// removes the comment, 2 prepends a reply and 3 removes replies. Each applies to the
		// comment at currentPosition, which must still point at the comment opened there.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 1:
					switch (data.getIntExtra("callback_type", 0)) {
						case 1://删除评论
							if (comments != null && !comments.isEmpty()) {
								// Removes the comment at currentPosition, the one whose detail
								// screen was opened.
								comments.remove(currentPosition);
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
								if (comments.isEmpty()) {
									recyclerView.setVisibility(View.GONE);
									emptyImage.setVisibility(View.VISIBLE);
								}
							}
							break;
						case 2://添加回复
							UserCommentContent userComment = data.getParcelableExtra("userComment");
							if (userComment != null) {
								// Requires the comment's reply list to exist; the reply is placed
								// first.
								comments.get(currentPosition).getCommentReplyList().add(0, userComment);
							}
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
							break;
						case 3://删除回复
							// Removes every reply with this ID; the default is 0 when the extra is
							// missing.
							int replyID = data.getIntExtra("replyID", 0);
							Iterator<UserCommentContent> iterator = comments.get(currentPosition).getCommentReplyList().iterator();
							while (iterator.hasNext()) {
								UserCommentContent content = iterator.next();
								if (replyID == content.getReplayID()) {
									iterator.remove();
								}
							}
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
							break;
					}
					break;
			}

		} else if (resultCode == 1) {
			switch (requestCode) {
				case 1:
					BookComment bookComment = data.getParcelableExtra("bookComment");
					comments.get(currentPosition).setZanCount(bookComment.getZanCount());
					comments.get(currentPosition).setZan(bookComment.isZan());
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					break;
			}
		}
		// The super call comes after the local handling, for every result code.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void finish() {
		// The cast needs comments to be an ArrayList, which getParcelableArrayListExtra provides.
		// The whole list is posted on the bus, then the grade state is returned as the activity
		// result.
		AppBus.getInstance().post(new BusBookComment((ArrayList<BookComment>) comments));
		Intent intent = new Intent();
		intent.putExtra("isGrade", isGrade);
		intent.putExtra("gradeStar", gradeStar);
		setResult(Activity.RESULT_OK, intent);
		super.finish();
	}

	/**
	 * 接收返回的bookCommentBind,修改本地的BookComment属性
	 */
	@Subscribe
	public void dealBookCommentBind(BusBookCommentBind commentBind) {
		// Each comment created offline (marked cached) is given the server ID from the bind whose
		// client ID matches its client UUID and is marked as no longer cached. The inner loop
		// stops at the first match.
		ArrayList<BookCommentBind> bookCommentBindList = commentBind.getBookCommentBindList();
		for (BookComment comment : comments) {
			if (comment.isCache()) {
				for (BookCommentBind bookCommentBind : bookCommentBindList) {
					String bCClientId = bookCommentBind.getBCClientId();
					String clientUuid = comment.getClientUuid();
					// The bind's client ID must be non-null since equals is called on it.
					if (bCClientId.equals(clientUuid)) {
						comment.setCommentID(bookCommentBind.getBCId());
						comment.setCache(false);
						break;
					}
				}
			}
		}
	}

	/**
	 * 接收返回的书评论数据
	 */
	@Subscribe
	public void dealBookCommentContent(BookComment comment) {
		// Only comments posted from this screen are handled.
		if ("BookCommentActivity".equals(comment.getFromWhere())) {
			// Closes the reply dialog if it is still open and drops the reference.
			if (messageComment != null && messageComment.isVisible()) {
				messageComment.editText.setText("");
				messageComment.dismiss();
				messageComment = null;
			}
			inputEdit.setText("");
			// Shows the list again if the empty image was showing before this first comment.
			if (emptyImage.getVisibility() == View.VISIBLE) {
				recyclerView.setVisibility(View.VISIBLE);
				emptyImage.setVisibility(View.GONE);
			}
			// The newest comment goes to the top, which is why currentPosition is later set to 0.
			comments.add(0, comment);
			// Any star rating on the comment marks the book as graded and stores the rating.
			if (comment.getStarNum() > 0) {
				isGrade = true;
				gradeStar = comment.getStarNum();
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			if (comment.isCache()) {
				// finishOperation records the comment at currentPosition: the new one, at the top
				currentPosition = 0;
				// Type 14 queues the comment that has not reached the server yet.
				finishOperation(14);
			}
		}
	}

	/**
	 * 接收返回的用户评论数据
	 */
	@Subscribe
	public void dealUserCommentContent(UserCommentContent userComment) {
		if ("BookCommentActivity".equals(userComment.getFromWhere())) {
			if (messageComment != null && messageComment.isVisible()) {
				messageComment.editText.setText("");
				messageComment.dismiss();
				messageComment = null;
			}
			// Every comment with a matching ID gets the reply at the top of its reply list and has
			// its reply count incremented by one.
			for (BookComment comment : comments) {
				if (comment.getCommentID() == userComment.getCommentID()) {
					ArrayList<UserCommentContent> commentReplyList = comment.getCommentReplyList();
					if (commentReplyList != null) {
						commentReplyList.add(0, userComment);

					} else {
						// A comment with no reply list gets a new one holding only this reply.
						commentReplyList = new ArrayList<>();
						commentReplyList.add(userComment);
					}
					comment.setCommentCount(comment.getCommentCount() + 1);
					comment.setCommentReplyList(commentReplyList);
				}
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			if (userComment.isCache()) {
				// Type 16 queues the unsent reply in the user comment file.
				prepareUserComment(16, userComment);
			}
		}
	}

	/**
	 * 点赞
	 */
	private void praiseComment(final int bcID) {
		// Offline, the like is queued immediately from currentPosition; online, it is queued only
		// if the request fails.
		if (AppUtil.getInstance().isNetworkAvailable(this)) {
			// Captured now so a later tap that moves currentPosition cannot redirect this
			// request's failure handling to another comment.
			final BookComment target = comments.get(currentPosition);
			EncodedJsonRequest jsonRequest = new EncodedJsonRequest(
					Request.Method.POST, URLS.PRAISE_BOOK_COMMENT, null, new Response
					.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					// Only an error header is acted on; a successful reply leaves the optimistic
					// state as it is.
					if (ResponseHeaderParser.hasError(response)) {
						finishOperation(12, target);
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Logger.logDebug("error");
					finishOperation(12, target);
				}
			}) {
				@Override
				public byte[] getBody() {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("bcId", bcID);
					map.put("userId", DatabaseHelper.getInstance
							(BookCommentActivity.this).findLoginUserId());
					return encodeBody(map);
				}
			};
			RequestQueueManager.getInstance().addRequest(jsonRequest);
		} else {
			finishOperation(12);
		}
	}

	/**
	 * 取消点赞
	 */
	private void cancelPraise(final int bcID) {
		if (AppUtil.getInstance().isNetworkAvailable(this)) {
			// Same target capture as in praiseComment, for the unlike.
			final BookComment target = comments.get(currentPosition);
			EncodedJsonRequest jsonRequest = new EncodedJsonRequest(
					Request.Method.POST, URLS.CANCEL_PRAISE_BOOK_COMMENT, null, new Response
					.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (ResponseHeaderParser.hasError(response)) {
						finishOperation(13, target);
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Logger.logDebug("errBor");
					finishOperation(13, target);
				}
			}) {
				@Override
				public byte[] getBody() {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("bcId", bcID);
					map.put("userId", DatabaseHelper.getInstance(BookCommentActivity.this)
							.findLoginUserId());
					return encodeBody(map);
				}
			};
			RequestQueueManager.getInstance().addRequest(jsonRequest);
		} else {
			finishOperation(13);
		}
	}

	/**
	 * 删除评论
	 */
	private void deleteComment(final int bcID) {
		if (AppUtil.getInstance().isNetworkAvailable(this)) {
			// The comment to delete is captured before the request so the callback can find it
			// wherever it has moved.
			final BookComment target = comments.get(currentPosition);
			EncodedJsonRequest jsonRequest = new EncodedJsonRequest(
					Request.Method.POST, URLS.COMMENT_COMMENT_DELETE, null, new Response
					.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					// The comment the delete was requested for is removed only after the server
					// accepts the delete. On failure, finishOperation(15) removes it and queues the delete.
					if (ResponseHeaderParser.hasError(response)) {
						finishOperation(15, target);

					} else {
						// Keeps the selection through the removal. Example: selected at 5 and
						// target at 2; after removal the selected comment sits at 4 and
						// currentPosition becomes 4.
						BookComment selected = currentPosition < comments.size() ? comments.get(currentPosition) : null;
						if (comments != null && comments.remove(target)) {
							if (selected != null) {
								selectComment(selected);
							}
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
							if (comments.isEmpty()) {
								recyclerView.setVisibility(View.GONE);
								emptyImage.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Logger.logDebug("error");
					finishOperation(15, target);
				}
			}) {
				@Override
				public byte[] getBody() {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("bcId", bcID);
					map.put("userId", DatabaseHelper.getInstance(BookCommentActivity.this)
							.findLoginUserId());
					return encodeBody(map);
				}
			};
			RequestQueueManager.getInstance().addRequest(jsonRequest);
		} else {
			// Offline deletion queues type 15, which also removes the comment from the list right
			// away.
			finishOperation(15);
		}
	}

	/**
	 * Records the operation for the comment a request was made for, wherever it now is, and keeps
	 * currentPosition on the comment that was tapped last.
	 */
	private void finishOperation(int type, BookComment target) {
		// Example: the user now has index 3 selected and the failed target sits at 1. The target
		// is recorded at 1, then currentPosition goes back to 3. If the target is no longer in the
		// list, nothing is recorded.
		BookComment selected = currentPosition < comments.size() ? comments.get(currentPosition) : null;
		if (selectComment(target)) {
			finishOperation(type);
		}
		if (selected != null) {
			selectComment(selected);
		}
	}

	/**
	 * Compares by identity, so only the exact object captured earlier matches, not an equal copy.
	 */
	private boolean selectComment(BookComment target) {
		for (int i = 0; i < comments.size(); i++) {
			if (comments.get(i) == target) {
				currentPosition = i;
				return true;
			}
		}
		return false;
	}

	/**
	 * 记录未能同步到服务器的操作，15为删除
	 */
	private void finishOperation(int type) {
		// Stamps the comment at currentPosition with the logged-in user, the operation type and
		// the book GUID, then queues it. A logged-in user must exist, since its fields are read
		// directly.
		BookComment bookComment = comments.get(currentPosition);
		User user = DatabaseHelper.getInstance(this).findLoginUser();
		bookComment.setLoginUserId(user.getUserID());
		bookComment.setLoginUserName(user.getName());
		bookComment.setOperateType(type);
		bookComment.setBookGUID(bookGuid);
		saveBookCommentLocally(bookComment);
		// A queued delete also removes the comment from the screen at once.
		if (type == 15) {
			if (comments != null && !comments.isEmpty()) {
				comments.remove(currentPosition);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				if (comments.isEmpty()) {
					recyclerView.setVisibility(View.GONE);
					emptyImage.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * 将未上传到服务器的数据保存到本地
	 */
	private void saveBookCommentLocally(BookComment bookComment) {
		// The queue is rebuilt from the file on every call. If the file content does not parse,
		// the exception is logged and the queue starts empty, so the rewrite below leaves only
		// this entry.
		unuploadBookComments.clear();
		String data = FileUtils.readFile(MXRConstant.UNUPLOAD_BOOK_COMMENT_DATA_FILE);
		try {
			JSONObject jsonObject = new JSONObject(data);
			JSONArray jsonArray = jsonObject.optJSONArray("list");
			if (jsonArray != null && jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject bookCommentJSONObj = jsonArray.optJSONObject(i);
					BookComment comment = BookJsonStore.getInstance().parseBookComment(bookCommentJSONObj);
					unuploadBookComments.add(comment);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A like and an unlike for the same comment cancel out. Every queued like or unlike with
		// that comment ID is removed, and the new entry is then dropped.
		// If nothing matched, it is queued.
		if (bookComment.getOperateType() == 12
				|| bookComment.getOperateType() == 13) {//点赞与取消点赞相互抵消
			boolean isContain = false;
			Iterator<BookComment> iterator = unuploadBookComments.iterator();
			while (iterator.hasNext()) {
				BookComment comment = iterator.next();
				if (bookComment.getCommentID() == comment.getCommentID()
						&& (comment.getOperateType() == 12 || comment.getOperateType() == 13)) {
					iterator.remove();
					isContain = true;
				}
			}
			if (!isContain) {
				unuploadBookComments.add(bookComment);
			}

		} else if (bookComment.getOperateType() == 15) {//删除未上传的新评论时直接移除
			boolean isContain = false;
			Iterator<BookComment> iterator = unuploadBookComments.iterator();
			while (iterator.hasNext()) {
				BookComment comment = iterator.next();
				if (comment.getClientUuid().equals(bookComment.getClientUuid())
						&& comment.getOperateType() == 14) {
					iterator.remove();
					isContain = true;
				}
			}
			if (!isContain) {
				unuploadBookComments.add(bookComment);
			}

		} else {
			// Any other type, such as a new comment (14), is appended without checks.
			unuploadBookComments.add(bookComment);
		}
		// Rewrites the whole queue file from the in-memory list.
		saveBookCommentsToFile();
	}

	/**
	 * 将用户评论未上传到服务器的数据保存到本地
	 */
	private void prepareUserComment(int addReply, UserCommentContent content) {
		// The addReply parameter carries the operation type (16 from dealUserCommentContent); a
		// logged-in user must exist.
		User user = DatabaseHelper.getInstance(this).findLoginUser();
		content.setLoginUserId(user.getUserID());
		content.setOperateType(addReply);
		saveUserCommentLocally(content);
	}

	/**
	 * 将用户评论未上传到服务器的数据保存到本地
	 */
	private void saveUserCommentLocally(UserCommentContent content) {
		// Reloads the reply queue from its file like saveBookCommentLocally, but always appends,
		// with no cancelling of entries.
		unuploadUserComments.clear();
		String data = FileUtils.readFile(MXRConstant.UNUPLOAD_USER_COMMENT_DATA_FILE);
		try {
			JSONObject jsonObject = new JSONObject(data);
			JSONArray jsonArray = jsonObject.optJSONArray("list");
			if (jsonArray != null && jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject bookCommentJSONObj = jsonArray.optJSONObject(i);
					UserCommentContent commentContent = BookJsonStore.getInstance().parseUserCommentContent(bookCommentJSONObj);
					unuploadUserComments.add(commentContent);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		unuploadUserComments.add(content);
		saveUserCommentsToFile();
	}

	/**
	 * 将未上传到服务器的评论写到文件里
	 */
	private void saveBookCommentsToFile() {
		JSONObject dataObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			for (int i = 0; i < unuploadBookComments.size(); i++) {
				// Each entry is stored by re-parsing its toString output as JSON. If one fails,
				// the loop stops, list is never put, and an empty object is written.
				jsonArray.put(new JSONObject(unuploadBookComments.get(i).toString()));
			}
			dataObject.put("list", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		FileUtils.writeFile(MXRConstant.UNUPLOAD_BOOK_COMMENT_DATA_FILE, dataObject.toString());
	}

	/**
	 * 将未上传到服务器的评论写到文件里
	 */
	private void saveUserCommentsToFile() {
		JSONObject dataObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			for (int i = 0; i < unuploadUserComments.size(); i++) {
				// Same serialization as for book comments; a failing entry leaves the file as an
				// empty object.
				jsonArray.put(new JSONObject(unuploadUserComments.get(i).toString()));
			}
			dataObject.put("list", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		FileUtils.writeFile(MXRConstant.UNUPLOAD_USER_COMMENT_DATA_FILE, dataObject.toString());
	}

	@Override
	protected void onDestroy() {
		// Stops bus delivery before the activity is torn down, balancing the register in onCreate.
		AppBus.getInstance().unregister(this);
		super.onDestroy();
	}

}
