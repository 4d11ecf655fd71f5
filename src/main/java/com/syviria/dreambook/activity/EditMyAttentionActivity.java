/*
 * Lets the user move interest tags between two grids: the top grid holds the user's current tags
 * and the bottom grid the remaining tags from the server. onCreate binds the views, reads the
 * logged-in user's id, then requests the user's tags; only when that succeeds are all tags fetched
 * and the user's ones filtered out. A tap on either grid adds the tag to the opposite adapter at
 * once. After 50 ms a bitmap snapshot of the tapped cell flies across a full-window overlay, and
 * when the animation ends the tag is removed from the source adapter. Leaving through the
 * toolbar's back arrow returns the current tag list to the caller.
 */
package com.syviria.dreambook.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.TagGridAdapter;
import com.syviria.dreambook.adapter.TagGridAdapter2;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.TagItem;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditMyAttentionActivity extends ToolbarActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * myAttentionGrid shows the user's tags through myTagAdapter, and otherTagGrid shows the rest
	 * through otherTagAdapter; each adapter stays null until its request succeeds.
	 */
	private GridView myAttentionGrid, otherTagGrid;
	private TagGridAdapter2 myTagAdapter;
	private TagGridAdapter otherTagAdapter;

	/**
	 * Both lists are rebuilt from scratch by each response, so they hold only the latest server
	 * data.
	 */
	private List<TagItem> myAttentionTags;
	private List<TagItem> otherTags;

	private TextView noAttentionView,chooseOtherTagView;
	/**
	 * Time in milliseconds of the last accepted tap, shared by onClick and onItemClick, so a tap
	 * within 800 ms of the previous accepted one on either is ignored.
	 */
	private long lastClickTime = 0;
	private int userId;
	// 是否正在移动动画
	boolean animating = false;

	/**
	 * 把视图添加到图层的指定坐标处
	 */
	private View addViewAtPosition(ViewGroup viewGroup, View view, int[] location) {
		int x = location[0];
		int y = location[1];
		// The view is added first and then given LinearLayout params whose margins equal the given
		// coordinates; this positions it because the overlay from createOverlayLayer is a
		// LinearLayout filling the decor view.
		viewGroup.addView(view);
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp1.leftMargin = x;
		lp1.topMargin = y;
		view.setLayoutParams(lp1);
		return view;
	}

	private ImageView snapshotView(View v) {
		// Clearing any old cache makes getDrawingCache render the view's current state, and the
		// bitmap is copied out before the cache is switched off again.
		v.destroyDrawingCache();
		v.setDrawingCacheEnabled(true);
		Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
		v.setDrawingCacheEnabled(false);
		ImageView iv = new ImageView(this);
		iv.setImageBitmap(bitmap);
		return iv;
	}

	private void initData() {
		// The id must be read before loadMyAttentions, which appends it to the request URL.
		userId = DatabaseHelper.getInstance(this).findLoginUserId();
		loadMyAttentions();
	}

	/**
	 * 完成动画，生成物体覆盖在原来物体上，使用TranslateAnimation实现无缝移动效果
	 */
	private void animateTagToGrid(View drawingView, int[] startPosition, int[] endPosition, final TagItem tag, final GridView view) {
		int[] cordinate = new int[2];
		drawingView.getLocationInWindow(cordinate);
		ViewGroup viewGroup = createOverlayLayer();
		View starView = addViewAtPosition(viewGroup, drawingView, cordinate);
		// The translation uses the start and end window coordinates as offsets, so a cell at (40,
		// 300) moving to (40, 900) makes the snapshot slide 600 px down over 300 ms.
		TranslateAnimation translateAnimation = new TranslateAnimation(startPosition[0], endPosition[0], startPosition[1], endPosition[1]);
		translateAnimation.setDuration(300);

		AnimationSet animationSet = new AnimationSet(true);
		// Fill-after is off, so the snapshot does not stay drawn at the end point; it is removed
		// in onAnimationEnd anyway.
		animationSet.setFillAfter(false);
		animationSet.addAnimation(translateAnimation);

		starView.startAnimation(animationSet);
		animationSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				animating = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				viewGroup.removeView(starView);
				final ViewGroup decor = (ViewGroup) getWindow().getDecorView();
				// The overlay is detached from the decor view in a later posted message rather
				// than inside this animation callback.
				decor.post(new Runnable() {
					@Override
					public void run() {
						decor.removeView(viewGroup);
					}
				});
				// The grid passed in is the one the tag left. From the top grid, the bottom
				// adapter's first item is made visible and the tag is dropped from the top
				// adapter. Otherwise the top adapter's last item is made visible and the tag is
				// dropped from the bottom adapter.
				if (view.equals(myAttentionGrid)) {
					otherTagAdapter.setFirstItemVisible(true);
					otherTagAdapter.notifyDataSetChanged();
					myTagAdapter.removeSelectedTag();
				} else {
					myTagAdapter.setLastVisible(true);
					myTagAdapter.notifyDataSetChanged();
					otherTagAdapter.removeSelectedTag();
				}
				animating = false;
			}
		});

	}

	/**
	 * 给每个item设定随机颜色编号
	 */
	private void assignRandomColors(List<TagItem> otherLabel) {
		// Math.random() lies in [0, 1), so the expression spans [1, 6) and the cast yields 1 to 5;
		// for example 0.93 gives 5.65, which becomes 5.
		for (TagItem userLabel : otherLabel) {
			userLabel.setColorNum((int) (Math.random() * 5 + 1));
		}
	}

	private void initViews() {
		toolbar.setTitle(R.string.hobby_message);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// myTagAdapter is null until the user's tags have loaded; in that case the
				// activity just finishes without setting a result.
				if (myTagAdapter != null) {
					List<TagItem> myTags = myTagAdapter.getTags();
					Intent data = new Intent();
					// The list goes back under the key "list" with RESULT_OK; putExtra needs it as
					// a Serializable.
					data.putExtra("list", (Serializable)myTags);
					setResult(RESULT_OK, data);
					finish();
				} else {
					finish();
				}
			}
		});
		myAttentionGrid = (GridView) findViewById(R.id.gv_my_attention);
		// Both grids share this activity's onItemClick, which tells them apart by the parent's id.
		myAttentionGrid.setOnItemClickListener(this);
		otherTagGrid = (GridView) findViewById(R.id.gv_choose_other_tag);
		otherTagGrid.setOnItemClickListener(this);
		noAttentionView = (TextView) findViewById(R.id.tv_no_attention);
		chooseOtherTagView = (TextView) findViewById(R.id.tv_choose_other_tag);
	}

	/**
	 * 领取所有关注
	 */
	private void loadOtherTags(final List<TagItem> otherA) {
		// Fetches every tag from the server; otherA is the user's own list, whose ids are taken
		// out of the result so the bottom grid offers only tags not yet chosen.
		EncodedJsonRequest getlogrequest = new EncodedJsonRequest(Method.GET,
				URLS.GET_ALL_ATTENTION, null, new Response.Listener<JSONObject>() {
					public void parseResponse(JSONObject response) {
						if (!ResponseHeaderParser.hasError(response)) {
							// The body is decrypted and then parsed as a JSON array of objects
							// with attentionID and attentionName; a missing field gives 0 or an
							// empty string through optInt and optString.
							String body = CryptoUtil.decrypt(
									response.optString("Body"));
							otherTags = new ArrayList<TagItem>();
							try {
								JSONArray jsonArray = new JSONArray(body);
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject object = jsonArray
											.getJSONObject(i);
									TagItem tagItem = new TagItem();
									tagItem.setId(object.optInt("attentionID"));
									tagItem.setName(object
											.optString("attentionName"));
									otherTags.add(tagItem);
								}

								// Each of the user's tags is compared by id against the full list,
								// and a matching entry is removed.
								for (int i = 0; i < otherA.size(); i++) {
									for (int j = 0; j < otherTags.size(); j++) {
										if (otherA.get(i).getId() == otherTags
												.get(j).getId()) {
											otherTags.remove(j);
										}
									}
								}
								assignRandomColors(otherTags);
								otherTagAdapter = new TagGridAdapter(
										EditMyAttentionActivity.this, otherTags);
								otherTagGrid.setAdapter(otherTagAdapter);
								// The prompt above the bottom grid appears only when at least one
								// tag remains.
								if(otherTags.size()!=0&&otherTags!=null)
								chooseOtherTagView.setVisibility(View.VISIBLE);
							} catch (JSONException e) {
								// A malformed body leaves the bottom grid without an adapter, so
								// taps on the top grid then fall through the otherTagAdapter null
								// check in onItemClick.
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onResponse(JSONObject response) {
						parseResponse(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Failures are only logged; the bottom grid stays empty.
						Logger.logDebug("error");
					}
				});
		RequestQueueManager.getInstance().addRequest(getlogrequest);
	}

	/**
	 * Builds a full-size LinearLayout added to the window's decor view and drawn above the
	 * content, in which snapshot views are positioned by margins.
	 */
	private ViewGroup createOverlayLayer() {
		ViewGroup decor = (ViewGroup) getWindow().getDecorView();
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		decor.addView(linearLayout);
		return linearLayout;
	}

	/**
	 * 领取我的所有关注
	 */
	private void loadMyAttentions() {
		// Without an active network only a toast is shown, and neither request is sent.
		NetworkInfo networkInfo = ServiceHub.getInstance().getActiveNetwork(this);
        if (networkInfo == null) {
            AppUtil.getInstance().showCustomToast(this, getString(R.string.network_error), Toast.LENGTH_LONG);
        } else {
			// The user id is appended directly to the URL.
			EncodedJsonRequest getlogrequest = new EncodedJsonRequest(Method.GET, URLS.GET_MY_ATTENTION
					+ String.valueOf(userId), null, new Response.Listener<JSONObject>() {
					public void parseResponse(JSONObject response) {
						if (ResponseHeaderParser.hasError(response)) {
							return;
						} else {
							String body = CryptoUtil.decrypt(response.optString("Body"));
							myAttentionTags = new ArrayList<TagItem>();
							try {
								JSONArray jsonArray = new JSONArray(body);
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject object = jsonArray.getJSONObject(i);
									TagItem tagItem = new TagItem();
									tagItem.setId(object.optInt("attentionID"));
									tagItem.setName(object.optString("attentionName"));
									myAttentionTags.add(tagItem);
								}
								// The empty-state text shows when the user has no tags; the
								// adapter is still created so tags can be added to it.
								if (myAttentionTags == null || myAttentionTags.size() == 0) {
									noAttentionView.setVisibility(View.VISIBLE);
								}
								assignRandomColors(myAttentionTags);
								myTagAdapter = new TagGridAdapter2(EditMyAttentionActivity.this, myAttentionTags);
								myAttentionGrid.setAdapter(myTagAdapter);
								// The second request starts only here, after the user's tags are
								// parsed, because the filtering needs them.
								loadOtherTags(myAttentionTags);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onResponse(JSONObject response) {
						parseResponse(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Logger.logDebug("error");
					}
				});
		RequestQueueManager.getInstance().addRequest(getlogrequest);
		}
	}

	@Override
	public void onClick(View v) {
		// With an accepted tap at 1000 ms, one at 1500 ms is dropped (500 < 800) and one at 1800
		// ms is accepted.
		if (System.currentTimeMillis() - lastClickTime >= 800) {
			lastClickTime = System.currentTimeMillis();
		} else {
			return;
		}
		// The switch has only a default branch, so no view id triggers any action here.
		if (v != null)
			switch (v.getId()) {
			default:
				break;
			}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_edit_my_attention_layout);
		// initViews must run before initData because the response callbacks write into the grids
		// and text views it looks up.
		initViews();
		initData();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (System.currentTimeMillis() - lastClickTime >= 800) {
			lastClickTime = System.currentTimeMillis();
		} else {
			return;
		}
		if(view!=null)
		switch(parent.getId()){
			case R.id.gv_my_attention:
				// Top grid tap: the tag goes into the bottom adapter at once, with
				// setFirstItemVisible(false), and the end point is the bottom grid's cell for
				// adapter position 0.
				final ImageView imgTmp = snapshotView(view);
				// Until the bottom adapter exists, because its request has not finished or has
				// failed, a tap here does nothing.
				if (imgTmp != null && otherTagAdapter != null) {
					TextView tv = (TextView) view.findViewById(R.id.text_item);
					int[] startPosition = new int[2];
					tv.getLocationInWindow(startPosition);
					final int[] startCoord = { startPosition[0], startPosition[1] };
					final TagGridAdapter2 adapter = (TagGridAdapter2) parent.getAdapter();
					final TagItem item = adapter.getTagItem(position);
					otherTagAdapter.setFirstItemVisible(false);
					otherTagAdapter.addTag(item);
					// The 50 ms delay gives the grid time to lay out the added tag before its cell
					// is located.
					final Handler h = new Handler();
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Any exception, such as a null child, skips the animation; the move
							// then completes at once.
							try {
								int[] endPosition = new int[2];
								// Child indices count from the first visible position, so adapter
								// position 0 is child -firstVisible; with firstVisible 0 it is
								// child 0.
								View v = otherTagGrid.getChildAt(-otherTagGrid.getFirstVisiblePosition());
								v.getLocationInWindow(endPosition);
								int[] endCoord = { endPosition[0], endPosition[1] };
								animateTagToGrid(imgTmp, startCoord, endCoord, item, myAttentionGrid);
								// The tapped position is recorded so that removeSelectedTag in
								// onAnimationEnd acts on it.
								myTagAdapter.setSelectedPosition(position);
							} catch (Exception e) {
								otherTagAdapter.setFirstItemVisible(true);
								otherTagAdapter.notifyDataSetChanged();
								myTagAdapter.setSelectedPosition(position);
								myTagAdapter.removeSelectedTag();
							}
						}
					}, 50);
				}
				break;
			case R.id.gv_choose_other_tag:
				final ImageView imgTmp2 = snapshotView(view);
				if (imgTmp2 != null) {
					TextView textView = (TextView) view.findViewById(R.id.text_item);
					int[] startPosition = new int[2];
					textView.getLocationInWindow(startPosition);
					final int[] startCoord = { startPosition[0], startPosition[1] };
					final TagGridAdapter adapter = (TagGridAdapter) parent.getAdapter();
					final TagItem item = adapter.getTagItem(position);
					// Bottom grid tap mirrors the top one: the tag goes into the top adapter with
					// setLastVisible(false), and the end point is the top grid's last cell.
					myTagAdapter.setLastVisible(false);
					myTagAdapter.addTag(item);
					final Handler h = new Handler();
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								int[] endPosition = new int[2];
								// The last adapter position is getCount() - 1, and subtracting the
								// first visible position gives its child index; for example, 8
								// tags with firstVisible 4 give child 3.
								View v = myAttentionGrid.getChildAt(myAttentionGrid.getCount() - 1 - myAttentionGrid.getFirstVisiblePosition());
								v.getLocationInWindow(endPosition);
								int[] endCoord = { endPosition[0], endPosition[1] };
								animateTagToGrid(imgTmp2, startCoord, endCoord, item, otherTagGrid);
								otherTagAdapter.setSelectedIndex(position);
							} catch (Exception e) {
								myTagAdapter.setLastVisible(true);
								myTagAdapter.notifyDataSetChanged();
								otherTagAdapter.setSelectedIndex(position);
								otherTagAdapter.removeSelectedTag();
							}
						}
					}, 50);
				}
				break;
			default:break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The analytics session is paired across onPause and onResume.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

}
