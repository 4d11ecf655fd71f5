/*
 * Drives the user's profile tab: it shows the logged-in user's name, phone and avatar read from
 * DatabaseHelper, sends taps on menu rows to other screens, and lets the user change the avatar.
 * An avatar change goes from showPhotoPicker to the camera or gallery, then onActivityResult
 * optionally crops, displays the bitmap and calls uploadAvatar. The ImageUploader reports back
 * through complete, which posts the new URL to the server and stores it locally. onViewCreated
 * registers on SimpleBus and AppBus for the @Subscribe methods and starts the SignInChecker timer,
 * and onAttach must run first because most calls use the stored activity.
 */
package com.syviria.dreambook.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.AboutActivity;
import com.syviria.dreambook.activity.DeclareActivity;
import com.syviria.dreambook.activity.LoginActivity;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.activity.PersonalInfoActivity;
import com.syviria.dreambook.activity.CommentActivity;
import com.syviria.dreambook.activity.LetterActivity;
import com.syviria.dreambook.activity.MyCommentActivity;
import com.syviria.dreambook.activity.NewMessageCenterActivity;
import com.syviria.dreambook.activity.PraiseActivity;
import com.syviria.dreambook.activity.SystemNotificationActivity;
import com.syviria.dreambook.activity.SettingActivity;
import com.syviria.dreambook.view.dialog.DIYBookHelpDialog;
import com.syviria.dreambook.activity.SuggestionActivity;
import com.syviria.dreambook.bus.AppBus;
import com.syviria.dreambook.bus.SimpleBus;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BusLogin;
import com.syviria.dreambook.model.MyOttoEvent;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.EventTracker;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.SignInChecker;
import com.syviria.dreambook.util.cache.ImageUploader;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.json.JSONObject;

/**
 * 我的
 * 
 *
 */
public class BookMyFragment extends Fragment implements View.OnClickListener, SignInChecker.SignInListener, ImageUploader.UploadListener {

	/**
	 * Request codes match results in onActivityResult. requestLogin is also used for the profile
	 * screen, so either result reloads name and avatar.
	 */
	private final int requestLogin = 1;
	private final int requestCamera = 100;
	private final int requestGallery = 200;
	private MainManageActivity activity;
	/**
	 * Set by onSignInStatus and read by refreshSignBtn, so a failure event does not set needSignIn
	 * once a check has succeeded.
	 */
	private boolean signSuccess;
	
	/**
	 * Camera output target at the fixed MXRConstant.PHOTO_TAKE_NAME path, created in onCreateView.
	 */
	private File photoFile;
	/**上次点击时间*/
	private long lastClickTime = 0l; 
	//头像本地路径
	private String photoPath ;
	//用户头像
	private ImageView	avatarView;
	//登录
	private TextView	loginText;
	//用户名
	private TextView	nameText;
	/**
	 * These views are null if onCreateView got a null container, because initViews is skipped
	 * then.
	 */
	private TextView	phoneText;
	private FrameLayout loginLayout;
	private LinearLayout userInfoLayout;
	private Bitmap avatarBitmap;
	private String cachedToken;
	/**
	 * Zero until loadUserId, initViews or a BusLogin event sets it. It forms part of the uploaded
	 * avatar key.
	 */
	private int userId = 0;
	private int userRole = 0;
    private String deviceId = null;
	/**
	 * Created in onViewCreated and detached in onDestroyView.
	 */
	private ImageUploader avatarUploader;
	/**
	 * Remote key of the latest upload, in the form "userIcon/<userId>_<millis>".
	 */
	private String avatarUrl;


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

		View view = null;
		// A null container returns no view, so initViews and photoFile setup are skipped.
		if (container != null) {
			view = inflater.inflate(R.layout.fragment_bookmine, container, false);
			view.setOnClickListener(this);
			photoFile = new File(MXRConstant.PHOTO_TAKE_NAME);
			initViews(view);
		}
		return view;
	}

	private void initViews(View view) {
		avatarView = (ImageView) view.findViewById(R.id.iv_avatar);
		loginText = (TextView) view.findViewById(R.id.tv_user_login);
		nameText = (TextView) view.findViewById(R.id.tv_user_name);
		phoneText = (TextView) view.findViewById(R.id.tv_user_phone);
		loginLayout = (FrameLayout) view.findViewById(R.id.fl_login);
		userInfoLayout = (LinearLayout) view.findViewById(R.id.ll_user_login);

		view.findViewById(R.id.fl_change_head).setOnClickListener(this);
		view.findViewById(R.id.fl_feedback).setOnClickListener(this);
		view.findViewById(R.id.fl_about_app).setOnClickListener(this);
		view.findViewById(R.id.fl_declare).setOnClickListener(this);
		view.findViewById(R.id.fl_message).setOnClickListener(this);
		view.findViewById(R.id.fl_letter).setOnClickListener(this);
		view.findViewById(R.id.fl_notification).setOnClickListener(this);
		view.findViewById(R.id.fl_my_comment).setOnClickListener(this);
		view.findViewById(R.id.fl_comment).setOnClickListener(this);
		view.findViewById(R.id.fl_praise).setOnClickListener(this);
		view.findViewById(R.id.fl_setting).setOnClickListener(this);
		view.findViewById(R.id.fl_diy).setOnClickListener(this);
		
		avatarView.setOnClickListener(this);
		loginLayout.setOnClickListener(this);
		nameText.setOnClickListener(this);
        // activity is assigned in onAttach, which runs before onCreateView.
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(activity);
		userId = databaseHelper.findLoginUserId();
		userRole = databaseHelper.findLoginUserAccountType();
		cachedToken = UserDeviceDao.getInstance().getDeviceId(activity, String.valueOf(userId));

	}
	
	
	private void uploadAvatar(String path) {
        // For example, userId 42 with a clock reading of 12345 gives "userIcon/42_12345".
        avatarUrl = "userIcon/" + userId + "_" + System.currentTimeMillis();
        // The upload runs asynchronously, and its outcome arrives in complete with the same key.
        avatarUploader.enqueue(path, avatarUrl);
	}
	
	private void updateAvatar(final String imageUrl) {

		// Posts the new avatar URL to the server. The body is built in getBody when Volley sends
		// the request, and the toast shows only if the response header has no error and the
		// fragment is still attached.
		EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.CHANGE_AVATAR_ICON,
				null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if (!ResponseHeaderParser.hasError(response) && getActivity() != null) {
					Toast.makeText(getActivity(), R.string.revise_success, Toast.LENGTH_SHORT).show();
				}
			}
		}, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // complete writes the URL to the local database without waiting for this request,
                // so failures here are only logged.
                Logger.logDebug("error");
            }
        }) {

            @Override
            public byte[] getBody() {
                HashMap<String, Object> parameters = new HashMap<String, Object>();
                parameters.put("logo", imageUrl);
                return encodeBody(parameters);
            }
        };
		RequestQueueManager.getInstance().addRequest(request);
	}

    private void initAvatarUploader() {
        // The uploader must exist before onDestroyView, which calls removeListener on it.
        avatarUploader = new ImageUploader("userIcon");
        avatarUploader.addListener(this);
        avatarUploader.start();
    }

	private void gotoLogin() {
		// The activity, not this fragment, calls startActivityForResult, so the result reaches the
		// host activity's onActivityResult.
		Intent intent = new Intent(activity, LoginActivity.class);
		intent.putExtra("type",1);
		activity.startActivityForResult(intent, requestLogin);
	}

	/**
	 * 加载用户id
	 */
	private void loadUserId() {
		// Re-reads the user id from the database and derives the device id from it, so both change
		// after login or logout.
		userId = DatabaseHelper.getInstance(activity).findLoginUserId();
		deviceId = UserDeviceDao.getInstance().getDeviceId(activity, String.valueOf(userId));
	}


	/**
	 * 更新用户信息
	 */
	private void refreshUserInfo(){
		// Restarts the sign-in check, then redraws name and avatar from the database.
		startSmsListening();
		refreshUserName();
		loadAvatar();
	}

	private void showPhotoPicker() {
		// Item 0 opens the camera and item 1 the gallery, and the onSelection branches rely on
		// this order.
		String[] items = new String[] { getResources().getString(R.string.camera_get), getResources().getString(R.string.gallery_get)};
        MaterialDialog.ListCallback listener = new MaterialDialog.ListCallback(){
			@Override
			public void onSelection(MaterialDialog dialog, View itemView, final int position, CharSequence charSequence) {
				if (position == 0) {
					try {
						if (photoFile != null) {
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// The camera writes the full image to photoFile, which the
							// requestCamera branch then reads by path.
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
							startActivityForResult(intent, requestCamera);
						}
					} catch (ActivityNotFoundException e) {
						Log.e("DreamBook", "IMAGE_CAPTURE ActivityNotFoundException error");
					}
				} else if (position == 1) {
					try {
						// Single selection with no camera tile. The chosen path comes back in the
						// "select_result" extra under requestGallery.
						MultiImageSelector.create()
								.showCamera(false)
								.single()
								.origin(new ArrayList<String>())
								.start(BookMyFragment.this, requestGallery);
					} catch (ActivityNotFoundException e) {
						Log.e("DreamBook", "Intent.ACTION_GET_CONTENT ActivityNotFoundException error");
					}
				}
			}
		};
		DialogFactory.buildDefaultDialog(getActivity())
				.getBuilder().cancelable(true).canceledOnTouchOutside(true).items(items).itemsCallback(listener).show();
	}

	public void startSmsListening(){
		// The listener is set before the static stopped flag is cleared and the timer started, so
		// the first status reaches this fragment.
		SignInChecker.getInstance().setListener(this);
		SignInChecker.stopped = false;
		SignInChecker.getInstance().startTimer();
	}

	@Override
	public void onSignInStatus(boolean status, String message) {
		// Either outcome stops the checker through the static flag. signSuccess records which one
		// happened.
		if (status){
			signSuccess = true;
			SignInChecker.stopped = true;
		} else {
			signSuccess = false;
			SignInChecker.stopped = true;
		}
	}


	/**
	 * 查找与更新用户头像
	 */
	public void loadAvatar() {
        // Empty, "null", "register" or "login" paths show the default head. Any other value is
        // loaded by Picasso, with head_default as both placeholder and error image.
        String imgPath = DatabaseHelper.getInstance(activity).findLoginUserImgPath();
        if (!TextUtils.isEmpty(imgPath) && !"null".equals(imgPath)) {
            if (imgPath.equals("register") || imgPath.equals("login")) {
                avatarView.setImageResource(R.drawable.head_default_new);
            } else {
                Picasso.with(activity).load(imgPath).placeholder(R.drawable.head_default)
                        .error(R.drawable.head_default).into(avatarView);
            }
        } else {
            avatarView.setImageResource(R.drawable.head_default_new);
        }
	}

    /**
     * 查找和更新用户昵称
     */
    public void refreshUserName() {
        // Display name priority is name, then fullName, then the account text before its last "@".
        // For example, "abc@x" shows "abc", an account without "@" shows an empty name, and a null
        // account leaves the text unchanged.
        User user = DatabaseHelper.getInstance(activity).findLoginUser();
        if (nameText != null) {
			if (user != null && AppUtil.getInstance().isLoggedIn(activity)) {
				String uName = user.getName();
                String fullName = user.getFullName();
				String account = user.getAccount();

				if (!TextUtils.isEmpty(uName) && !"null".equals(uName)) {
					nameText.setText(uName);
				} else if (!TextUtils.isEmpty(fullName) && !"null".equals(fullName)) {
					nameText.setText(fullName);
				} else {
					if (account != null) {
						int i = account.lastIndexOf("@");
						if (i != -1) {
                            String userName = account.substring(0,i);
                            nameText.setText(userName);
						} else {
                            nameText.setText("");
						}
					}
				}

				// The phone line always shows the account field, whichever name was chosen above.
				phoneText.setText("手机号：" + user.getAccount());
				loginText.setVisibility(View.GONE);
				userInfoLayout.setVisibility(View.VISIBLE);
			} else {
				loginText.setVisibility(View.VISIBLE);
				userInfoLayout.setVisibility(View.GONE);
			}
		}
	}


	public void refreshAll() {
		// The id is reloaded first because refreshUserInfo reads user data from the database.
		loadUserId();
		refreshUserInfo();
		
	}

	/**
	 * Only RESULT_OK results are handled. Cancelled pickers and crops leave the avatar as it was.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == activity.RESULT_OK) {
			switch (requestCode) {
				case requestLogin:{
					refreshUserName();
					loadAvatar();
					break;
				}
				case requestCamera:
					// cropImage returns false when no crop starts. The thumbnail in the "data"
					// extra is used then, or else the file at photoPath is decoded.
					EventTracker.getInstance(getActivity()).trackChangeUserHeadImage();
					// photoPath is kept even when a crop starts, because case 3 uploads it later.
					photoPath = photoFile.getAbsolutePath();
					Uri uri = Uri.fromFile(photoFile);	
					//从相机返回，做出裁剪，如果成功则在onActivityResult中获取裁剪后的内容，如果不成功，直接获取原始拍照内容
					if(!ARUtil.getInstance().cropImage(this, uri)){
							
						Bitmap	bitmap	= data != null ? (Bitmap) data.getParcelableExtra("data") : null;
						if(null == bitmap){
							bitmap = ARUtil.getInstance().loadBitmapRgb(photoPath);
						}
						if(null != bitmap){
							avatarView.setImageBitmap(bitmap);
							uploadAvatar(photoPath);
						}
					}
					break;
				case requestGallery: {
					EventTracker.getInstance(getActivity()).trackChangeUserHeadImage();
					if (data != null) {
						// Only the first selected path is used. An empty or missing list shows a
						// toast and returns, which skips super.onActivityResult.
						ArrayList<String> path = data.getStringArrayListExtra("select_result");
						if (path != null && path.size() != 0) {
							String imagePath = path.get(0);
							photoPath = imagePath;
							//从相册获取照片后，进行裁剪
							Uri loadUri = Uri.fromFile(new File(imagePath));
						
							boolean isReUse = ARUtil.getInstance().cropImage(this, loadUri);
							if(!isReUse){
								//若没有进行裁剪，直接使用原内容
								if (!TextUtils.isEmpty(imagePath) && (imagePath.endsWith("jpg") || imagePath.endsWith("png")) && new File(imagePath).exists()) {
									Bitmap bitmap = ARUtil.getInstance().loadBitmapRgb(imagePath);
									if(null != bitmap){
										// Rotations of 90, 180 and 270 are applied. Any other
										// value leaves the bitmap as decoded.
										int	rotation	= ARUtil.getInstance().getImageRotation(imagePath);
										switch (rotation) {
											case 90:
												bitmap	= ARUtil.getInstance().rotateBitmap(bitmap, 90);
												break;
											case 180:
												bitmap	= ARUtil.getInstance().rotateBitmap(bitmap, 180);
												break;
											case 270:
												bitmap	= ARUtil.getInstance().rotateBitmap(bitmap, 270);
												break;
										}
									}
									avatarView.setImageBitmap(bitmap);
									// Rotation affects only the displayed bitmap, because the
									// upload sends the original file at photoPath.
									uploadAvatar(photoPath);
								}	
							}
						}else {
							Toast.makeText(getActivity(), getString(R.string.resource_path_not_found), Toast.LENGTH_SHORT).show();
							return;
						}
					}
					break;
				}
				// Request code 3 has no named constant. Its bitmap comes in the "data" extra, and
				// photoPath from an earlier camera or gallery step is uploaded.
				case 3: {
					if(data != null){
						Bitmap	bitmap	= (Bitmap)data.getParcelableExtra("data");
						if(null!=bitmap){
							avatarView.setImageBitmap(bitmap);
							uploadAvatar(photoPath);
						}
					}
					break;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttach(Activity activity) {
		// The host must be a MainManageActivity, or this cast throws.
		this.activity = (MainManageActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public void onClick(View v) {

		// Taps closer than 800 ms apart on any view are ignored. For example, taps at 1000 and
		// 1500 ms give a difference of 500, so the second is dropped. abs also covers a clock that
		// moves backwards.
		if (Math.abs((System.currentTimeMillis() - lastClickTime))< 800l) {
			return ;
		}else {
			lastClickTime = System.currentTimeMillis(); 			
		}

		if (v != null) {
			switch (v.getId()) {
				case R.id.iv_avatar:
					if (AppUtil.getInstance().isLoggedIn(activity)) {
						showPhotoPicker();
					} else {
						gotoLogin();
					}
					break;
				case R.id.fl_login:{
					// A logged-in user tapping this row gets no action.
					if(!AppUtil.getInstance().isLoggedIn(activity)){
						gotoLogin();
					}
					
					
					break;
				}
				case R.id.fl_change_head:
					if (AppUtil.getInstance().isLoggedIn(activity)) {
						showPhotoPicker();
					} else {
						gotoLogin();
					}
					break;
				case R.id.fl_feedback:
					startActivity(new Intent(getActivity(), SuggestionActivity.class));
					break;
				case R.id.fl_about_app:
					startActivity(new Intent(getActivity(), AboutActivity.class));
					break;
				case R.id.fl_declare:
					startActivity(new Intent(getActivity(), DeclareActivity.class));
					break;
				case R.id.tv_user_name:
					// the profile screen returns RESULT_OK, on which the name and avatar are reloaded
					startActivityForResult(new Intent(getActivity(), PersonalInfoActivity.class), requestLogin);
					break;
				case R.id.fl_message:
					// the message centre reads its extras without a null check
					startActivity(new Intent(getActivity(), NewMessageCenterActivity.class).putExtra("newMsg", false));
					break;
				case R.id.fl_letter:
					startActivity(new Intent(getActivity(), LetterActivity.class));
					break;
				case R.id.fl_notification:
					startActivity(new Intent(getActivity(), SystemNotificationActivity.class));
					break;
				case R.id.fl_my_comment:
					startActivity(new Intent(getActivity(), MyCommentActivity.class));
					break;
				case R.id.fl_comment:
					startActivity(new Intent(getActivity(), CommentActivity.class));
					break;
				case R.id.fl_praise:
					startActivity(new Intent(getActivity(), PraiseActivity.class));
					break;
				case R.id.fl_setting:
					startActivity(new Intent(getActivity(), SettingActivity.class));
					break;
				case R.id.fl_diy:
					// Shown through getFragmentManager, the manager this fragment belongs to.
					new DIYBookHelpDialog().show(getFragmentManager(), "DIYBookHelpDialog");
					break;

			}
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	

		// Pairs with the registrations in onViewCreated.
		SimpleBus.getInstance().unregister(this);
		AppBus.getInstance().unregister(this);
	}

	@Override
	public void onDestroyView() {
		// avatarBitmap is recycled only if it is still live, then cleared so it is not reused.
		if (null != avatarBitmap && !avatarBitmap.isRecycled()) {
			avatarBitmap.recycle();
			avatarBitmap = null;
		}

        // Detached before super so upload completions no longer reach a fragment without its view.
        avatarUploader.removeListener(this);
		super.onDestroyView();
	}

	/**
	 * Set to true when ServiceHub reports no active network or a sign-in event fails, and false
	 * otherwise.
	 */
	private boolean needSignIn = false;

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

			// On becoming visible again, this repeats onViewCreated's setup: it hides the status
			// bar on API 21 and above, re-checks the network and reloads the user.
			if (!hidden) {
				if (activity!=null) {
					if (Build.VERSION.SDK_INT	>= 21) {
						activity.setStatusBarVisible(false);
					} 
				}
				
				if (ServiceHub.getInstance().getActiveNetwork(activity) == null) {
					needSignIn = true;
				}else {
					needSignIn = false;
				}
				
				refreshAll();
			}
		
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Registration happens here and unregistration in onDestroy, so bus events can arrive
		// while the view is being destroyed.
		SimpleBus.getInstance().register(this);
		AppBus.getInstance().register(this);
		
		
		if (ServiceHub.getInstance().getActiveNetwork(activity) == null) {
			needSignIn = true;
		}else {
			needSignIn = false;
		}
		
		// refreshAll also calls loadUserId, so the id is read twice here.
		loadUserId();
		refreshAll();
		
		if (activity!=null) {
			if (Build.VERSION.SDK_INT	>= 21) {
				activity.setStatusBarVisible(false);
			} 
		}

		// refreshAll has already run startSmsListening, so this restarts the same timer with the
		// same listener.
		SignInChecker.getInstance().setListener(this);
		SignInChecker.stopped = false;
		SignInChecker.getInstance().startTimer();

        // Created last, after the first refresh. onDestroyView depends on it existing.
        initAvatarUploader();
	}


	/**
	 * 监听返回
	 * @param messageEvent
	 */
	@Subscribe
	public void refreshSignBtn(MyOttoEvent messageEvent) {
		// A success event clears needSignIn and reloads everything. A failure sets it only when
		// onSignInStatus has not recorded a success.
		if (messageEvent.isSuccess()) {
			needSignIn = false;
			refreshAll();
			
		}else if(!messageEvent.isSuccess() && !signSuccess){
			needSignIn = true;
			
		}
	}

    /**
     * 监听Bus Login
     * @param busLogin
     */
    @Subscribe
    public void refreshUserLogin(BusLogin busLogin) {
        // The event supplies id and device id directly, so the database is not queried for them
        // before refreshing.
        userId = busLogin.getUserId();
		deviceId = busLogin.getDeviceId();
        refreshUserInfo();
    }

    /**
     * Upload progress is ignored, so the avatar changes only on completion.
     */
    @Override
    public void progress(String url, double percentage) {

    }

    @Override
    public void complete(String url, boolean success) {
        // url is the key passed to enqueue. Prefixed with AVATAR_IMAGE_URL, it becomes the full
        // address sent to the server and stored locally for loadAvatar to load with Picasso.
        if (success) {
            updateAvatar(MXRConstant.AVATAR_IMAGE_URL + url);
            DatabaseHelper.getInstance(getActivity()).updateLoginUserImgPath(MXRConstant.AVATAR_IMAGE_URL + url);
        }
    }
}
