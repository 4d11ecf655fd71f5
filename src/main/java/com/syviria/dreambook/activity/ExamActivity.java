/*
 * Runs a paged quiz: it fetches an encrypted exam by the qaId from the launching intent, shows one
 * ExamFragment page per question, and checks the answer count on each page before moving on. On
 * the last page it scores all questions as a whole-number percentage and sends that to the server
 * to get a pass-through result. Network callbacks and delayed screen captures report back through
 * numbered messages posted to examHandler and handled by onMessage: 1 loaded, 2 result, 4 help
 * screenshot, 3 and 5 share, 6 unavailable exam. Captured views are written as PNG files and
 * handed with the recommended book to ShareManager.
 */
package com.syviria.dreambook.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.fragment.ExamFragment;
import com.syviria.dreambook.model.Answer;
import com.syviria.dreambook.model.ExamTest;
import com.syviria.dreambook.model.PassThrough;
import com.syviria.dreambook.model.Question;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.FileObjectStore;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.PreferenceUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.StringUtil;
import com.syviria.dreambook.util.WeakHandler;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.share.ShareManager;
import com.syviria.dreambook.view.widget.CircleImageView;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.json.JSONException;
import org.json.JSONObject;

public class ExamActivity extends ToolbarActivity implements ViewPager.OnPageChangeListener,
		View.OnClickListener,WeakHandler.MessageListener {

	/**
	 * Starts empty in onCreate, is replaced by the exam's list in message 1, and sets both the
	 * page count and the last-page test.
	 */
	private List<Question> questionList = null;

	private ViewPager viewPager;
	private RelativeLayout passDreamLayout;
	private ImageView screenImage;
	private ImageView examQrcodeImage, passQrcodeImage;
	private ImageView passThroughImage;
	private TextView passText,shareHelpText;
	private MaterialProgressBar progressBar;
	private RelativeLayout passLayout;
	private RelativeLayout screenLayout;
	private ImageView editButton;

	private ExamPagerAdapter pagerAdapter;
	/**
	 * Holds the fragments currently attached by the pager, keyed by page position; the adapter
	 * adds and removes entries as pages are built and torn down.
	 */
	private SparseArray<ExamFragment> fragments = null;
	private int userId;
	public ExamTest exam;
	private PassThrough passThrough;
	private TextView nextButton,titleText,passUserName;
	private TextView helpButton;
	private FrameLayout mainFrameLayout;
	private CircleImageView passHeadImage;
	
	private ExamTest pendingTest = new ExamTest();
	/**
	 * Whole-number score string computed when the last question is submitted, then sent as the
	 * accuracy query parameter.
	 */
	private String accuracy = "0";
	/**
	 * Overwritten by readIntent with the "qaId" extra, which becomes "0" when the extra is absent.
	 */
	private String qaId = "7";
	private WeakHandler examHandler;
	
	private StoreBook storeBook;

	int startStep = 1;

	/**
	 * Builds a fresh ExamFragment for each position, so page contents come from the position
	 * alone; getCount follows questionList.
	 */
	private class ExamPagerAdapter extends FragmentPagerAdapter {
		public ExamPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int position) {
			return ExamFragment.newInstance(position);
		}
		@Override
		public int getCount() {
			return questionList == null ? 0 : questionList.size();
		}
		// 记录已创建的fragment，destroyItem时移除
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ExamFragment fragment = (ExamFragment) super.instantiateItem(
					container, position);
			fragments.append(position, fragment);
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			fragments.remove(position);
		}

		// 返回POSITION_NONE，notifyDataSetChanged时重建所有页面
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}

	/**
	 * Exposes the live list that the pages share with this activity.
	 */
	public List<Question> getQuestionList() {
		return questionList;
	}

	/**
	 * Re-encodes as JPEG, lowering quality by 10 each pass until the data is no more than 100 KB,
	 * then decodes the last encoding back into a bitmap.
	 */
	private Bitmap compressBitmap(Bitmap image) {
		Bitmap bitmap = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos); // 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
		int options = 100;
		// Integer division means the loop keeps going until the data is under 101 * 1024 = 103424
		// bytes; the first pass inside the loop is again at quality 100.
		while (baos.toByteArray().length / 1024 > 100) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
			baos.reset(); // 重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, options, baos); // 这里压缩options%，把压缩后的数据存放到baos中
			options -= 10;// 每次都减少10
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
		bitmap = BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
		return bitmap;
	}

	/**
	 * Always restyles nextButton's background drawable, which must be a GradientDrawable for the
	 * cast to succeed; the view argument is not read.
	 */
	private void setButtonColor(View view,int color){
		GradientDrawable myGrad = (GradientDrawable)nextButton.getBackground();  
		myGrad.setStroke(1, color);  
		myGrad.setColor(color); 
		myGrad.setCornerRadius(25f); 
	}
	
	/**
	 * Captures a view's drawing cache, or the window decor view when v is null, shrinks it with
	 * scaleBitmap and writes it as PNG to fileName, creating parent folders first; write errors
	 * are swallowed, leaving no file.
	 */
	private void saveViewAsPng(View v, String fileName) {
		Bitmap bship = null;
		if (v == null) {
			View view = getWindow().getDecorView();
			view.setDrawingCacheEnabled(false);
			view.buildDrawingCache();
			bship = view.getDrawingCache();
		} else {
			View view = v;
			// 允许当前窗口保存缓存信息，这样才能保存成功
			view.setDrawingCacheEnabled(true);
			view.buildDrawingCache();
			bship = Bitmap.createBitmap(view.getDrawingCache());
			// 保存完成后 关闭缓冲区，如果不关闭，第二次保存的信息将不在是现在的图片信息了
			view.setDrawingCacheEnabled(false);
		}
		// Nothing is written when the cache produced no bitmap.
		if (bship != null) {

			Bitmap ret = scaleBitmap(bship);

			try {
				File file = new File(fileName);
				if (!file.getParentFile().exists())
					file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				ret.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();

			} catch (Exception e) {
			}
		}

	}

	/**
	 * Downsamples by a whole-number factor derived from the longer side, then passes the result
	 * through compressBitmap.
	 */
	private Bitmap scaleBitmap(Bitmap image) {
		Bitmap ret = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos); // 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
		if (baos.toByteArray().length / 1024 > 1024) {// 判断如果图片大于1M,进行压缩避免在生成图片（BitmapFactory.decodeStream）时溢出
			baos.reset();// 重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, 50, baos);// 这里压缩50%，把压缩后的数据存放到baos中
		}

		ByteArrayInputStream is = new ByteArrayInputStream(baos.toByteArray());
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// 开始读入图片，此时把options.inJustDecodeBounds 设回true了
		newOpts.inJustDecodeBounds = true;
		// Bounds-only decode: it fills outWidth and outHeight without allocating pixels.
		ret = BitmapFactory.decodeStream(is, null, newOpts);

		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;
		// 现在主流手机比较多是800*480分辨率，所以高和宽我们设置为
		float hh = 800f;// 这里设置高度为800f
		float ww = 480f;// 这里设置宽度为480f
		// 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
		int be = 1;// be=1表示不缩放
		// Example: 1920x1080 gives w > h and w > 480, so be = (int)(1920 / 480) = 4; 1080x1920
		// gives be = (int)(1920 / 800) = 2. A square image matches neither branch and stays at 1.
		if (w > h && w > ww) {// 如果宽度大的话根据宽度固定大小缩放
			be = (int) (newOpts.outWidth / ww);
		} else if (w < h && h > hh) {// 如果高度高的话根据高度固定大小缩放
			be = (int) (newOpts.outHeight / hh);
		}
		// Guards against the factor rounding down to 0.
		if (be <= 0)
			be = 1;
		newOpts.inSampleSize = be;// 設置縮放比例
		// 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
		is = new ByteArrayInputStream(baos.toByteArray());
		// A new stream is needed because the bounds-only decode consumed the previous one.
		ret = BitmapFactory.decodeStream(is, null, newOpts);

		// 压缩好比例大小后再进行质量压缩
		ret = compressBitmap(ret);// 这里再进行质量压缩的意义在于，把大的大小的图片根据尺寸压缩后再进行质量压缩，
									// 以达到有最好的效果

		return ret;
	}

	/**
	 * Binds every view, attaches the adapter and listeners, and sets first-page labels; must run
	 * after setContentView and before any message touches these views.
	 */
	private void initViews() {
		passThroughImage = (ImageView) findViewById(R.id.pass_through_image);
		progressBar = (MaterialProgressBar) findViewById(R.id.exam_progressBar);
		shareHelpText = (TextView) findViewById(R.id.tv_share_get_help);
		passDreamLayout = (RelativeLayout) findViewById(R.id.pass_through_dream);
		passText = (TextView) findViewById(R.id.pass_text);
		passLayout = (RelativeLayout) findViewById(R.id.pass_through_layout);
		passHeadImage = (CircleImageView) findViewById(R.id.pass_through_head_image);
		passUserName = (TextView) findViewById(R.id.pass_user_name);
		passQrcodeImage = (ImageView) findViewById(R.id.pass_through_share_qrcode);
		mainFrameLayout = (FrameLayout) findViewById(R.id.main_framelayout);

		viewPager = (ViewPager) findViewById(R.id.vp_practice);
		titleText = (TextView) findViewById(R.id.exam_title_text);
		titleText.setText(getString(R.string.first_text));
		pagerAdapter = new ExamPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		editButton = (ImageView) findViewById(R.id.iv_edit);
		nextButton = (TextView) findViewById(R.id.next_btn);
		helpButton = (TextView) findViewById(R.id.help_btn);
		screenImage = (ImageView) findViewById(R.id.screen_hot);
		examQrcodeImage = (ImageView) findViewById(R.id.iv_share_qrcode);
		screenLayout = (RelativeLayout) findViewById(R.id.screen_layout);

		nextButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		helpButton.setOnClickListener(this);
		viewPager.addOnPageChangeListener(this);
		// The pager starts empty here; message 1 resets it to page 0 again once questions arrive.
		viewPager.setCurrentItem(0, false);
		nextButton.setText(getString(R.string.next_exam));

		setButtonColor(nextButton, ContextCompat.getColor(this, R.color.exam_color));
		updateHomeButton();
	}

	private void readIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			// intent extras are read once, before loadExam builds its URL.
			qaId = String.valueOf(intent.getIntExtra("qaId", 0));
		}
	}

	/**
	 * Fetches the exam for qaId; the progress bar stays visible until message 1 or an error hides
	 * it.
	 */
	private void loadExam() {
		progressBar.setVisibility(View.VISIBLE);
		EncodedJsonRequest listExamRequest = new EncodedJsonRequest(Method.GET,
				URLS.EXAM + qaId, null,
				new Listener<JSONObject>() {
					public void onResponse(JSONObject response) {
						// An error header only hides the progress bar; no message is sent, so the
						// pager stays empty.
						if (ResponseHeaderParser.hasError(response)) {
							progressBar.setVisibility(View.GONE);
						} else {
							String result = CryptoUtil.decrypt(response
									.optString("Body"));
							try {
								JSONObject examUrlEn = new JSONObject(result);
								exam = ExamTest.parseItem(examUrlEn);
								
								// A body that parses to no exam leads to message 6, which shows a
								// toast, sets RESULT_OK and closes the screen.
								if(exam == null){
									examHandler.sendEmptyMessage(6);
								}else{
									examHandler.sendEmptyMessage(1);
									// The parsed exam is also cached to a file named per logged-in
									// user, e.g. ".file_exam42" for userId 42.
									FileObjectStore.writeObjectFile(ExamActivity.this, exam, ".file_exam" + userId);	
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						progressBar.setVisibility(View.GONE);
						Logger.logDebug("error");
					}
				});
		RequestQueueManager.getInstance().addRequest(listExamRequest);
	}

	/**
	 * Captures the main layout, saves it as PNG at EXAM_DREAM and sends the same bitmap in message
	 * 4; if saving throws, no message is sent and the progress bar stays shown.
	 */
	private void shareScreenshot(){
		mainFrameLayout.setDrawingCacheEnabled(true);
		mainFrameLayout.buildDrawingCache();
		Bitmap bitmap = Bitmap.createBitmap(mainFrameLayout
				.getDrawingCache());
		mainFrameLayout.setDrawingCacheEnabled(false);
		if (bitmap != null) {
			try {
				File file = new File(MXRConstant.EXAM_DREAM);
				if (!file.getParentFile().exists())
					file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();

				Bundle bundle = new Bundle();
				bundle.putParcelable("examDream", bitmap);
				Message msg = Message.obtain();
				msg.what = 4;
				msg.setData(bundle);
				examHandler.sendMessage(msg);

			} catch (Exception ignored) {// do nothing
			}
		}
	}
	
	/**
	 * Shows the toolbar up arrow on every page except the first.
	 */
	private void updateHomeButton() {
		if (getSupportActionBar() != null) {
			if (viewPager.getCurrentItem() == 0)
				getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			else
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Called once from onCreate, after initViews, because loadExam uses the progress bar and
	 * examHandler.
	 */
	public void initData() {
		loadExam();
	}

	/**
	 * Message 4 is handled in the first switch and can return early; every code then goes through
	 * the second switch, which has no case 4.
	 */
	@Override
	public void onMessage(Message msg) {
		
		if (msg.getData() != null) {
			Bundle bundle = msg.getData();
			switch (msg.what) {
			case 4:
				// The QR code embeds qaId plus the current page's questionId; with no questions
				// the message is dropped.
				if(exam != null && exam.getQuestionList() != null && exam.getQuestionList().size() != 0){
					screenImage.setImageBitmap((Bitmap)bundle.getParcelable("examDream"));
					examQrcodeImage.setImageBitmap(AppUtil
							.getInstance()
							.createQrCode(
									MXRConstant.EXAM_QRCODE + qaId +"&qId=" +
				questionList.get(viewPager.getCurrentItem()).getQuestionId()));
					progressBar.setVisibility(View.VISIBLE);
					Handler handler = new Handler();
					// Capture of screenLayout runs one second after the screenshot and QR image
					// are set; message 3 then shares the EXAM_TEXT_OUT and EXAM_DREAM files.
					handler.postDelayed(new Runnable() {
				public void run() {
					saveViewAsPng(
							screenLayout,
							MXRConstant.EXAM_TEXT_OUT);
					examHandler.sendEmptyMessage(3);
				}}, 1000);
				}else{
					return;
				}
				break;
			}
		}
		switch (msg.what) {
		case 1:
			progressBar.setVisibility(View.GONE);
			// The pager reads the count from this list, so it must be set before
			// notifyDataSetChanged.
			questionList = exam.getQuestionList();
			pagerAdapter.notifyDataSetChanged();
			shareHelpText.setText(getString(R.string.exam_find_help, DatabaseHelper.getInstance(this).findLoginUserName()));
			String userName = DatabaseHelper.getInstance(this).findLoginUserName();
			if(StringUtil.isNotEmpty(userName)){
				passUserName.setText(userName);
			}
			if(StringUtil.isNotEmpty(DatabaseHelper.getInstance(this).findLoginUserImgPath())){
				Picasso.with(this).load(DatabaseHelper.getInstance(this).findLoginUserImgPath())
				.error(R.drawable.message_dreamer_default).into(passHeadImage);
			}
			
			// A one-question exam starts on its last page, so the button shows submit in red right
			// away.
			if (questionList != null && questionList.size() == 1) {
				nextButton.setText(getString(R.string.exam_commit));
				
				setButtonColor(nextButton, ContextCompat.getColor(this, R.color.red));
			}else{
				nextButton.setText(getString(R.string.next_exam));
				setButtonColor(nextButton, ContextCompat.getColor(this, R.color.exam_color));
			}
			passQrcodeImage.setImageBitmap(AppUtil.getInstance()
					.createQrCode(MXRConstant.EXAM_QRCODE + qaId));
			viewPager.setCurrentItem(0, false);
			
			break;
		// Message 2 arrives after the scoring request returns a pass-through result.
		case 2:
			List<Question> questions = exam.getQuestionList();
			for (int i = 0; i < questions.size(); i++) {
				// Records the indexes of the chosen answers for each question; e.g. answers 0 to 3
				// with 1 and 3 chosen give [1, 3].
				List<Integer> selectedIndexArray = new ArrayList<Integer>();
				for (int j = 0; j < questions.get(i).getAnswer().size(); j++) {
					Answer answer = questions.get(i).getAnswer().get(j);
					if (answer.isChoose()) {
						selectedIndexArray.add(j);
					}
				}
				questions.get(i).setSelectedIndexArray(selectedIndexArray);
			}
			passThrough.setQuestionArray(questions);
			passThroughImage.setImageResource(R.drawable.pass_through_icon);
			// A score of exactly 60 takes the second text, which omits the percentage.
			if(exam.getAccuracy() > 60){
				String passPercent = getString(R.string.pass_text_share,exam.getQaName(),exam.getAccuracy());
				passText.setText(Html.fromHtml(passPercent));
			}else{
				passText.setText(getString(R.string.pass_text_share_two,exam.getQaName()));
			}
			
			progressBar.setVisibility(View.VISIBLE);
			Handler handler = new Handler();
			// After one second both pass views are saved to their PNG paths, then message 5 shares
			// those two files.
			handler.postDelayed(new Runnable() {
				public void run() {
					saveViewAsPng(
							passLayout,
							MXRConstant.PASS_THROUGH_OUT);
					saveViewAsPng(
							passDreamLayout,
							MXRConstant.PASS_THROUGH_DREAM);
					examHandler.sendEmptyMessage(5);
				}}, 1000);
			
			break;

		case 3:
		case 5:
			progressBar.setVisibility(View.GONE);
			// Copies the recommended book into storeBook and shares the saved screenshot files
			// (message 5: the pass views). Without a recommended book, nothing is shared.
			if (exam != null && exam.getRecommendBook() != null) {
				storeBook.setSdkShareType(1);
				storeBook.setBookIconRealPath(exam.getRecommendBook().getBookIconUrl());
				storeBook.setBookDesc(exam.getRecommendBook().getBookDesc());
				storeBook.setBookName(exam.getRecommendBook().getBookName());
				storeBook.setGUID(exam.getRecommendBook().getBookGuid());
				storeBook.setQaId(exam.getQaId());
				storeBook.setStars(exam.getRecommendBook().getBookStar());
				ShareManager.getInstance().buildBookstoreUrl(
						exam.getRecommendBook().getBookGuid());
				ShareManager.getInstance().setShareInProgress(true);
				ShareManager.getInstance().shareContentNoUpload(this,
						storeBook,
						msg.what == 5 ? MXRConstant.PASS_THROUGH_OUT : MXRConstant.EXAM_TEXT_OUT,
						" ", MXRConstant.SHARE_TITLE,
						"", msg.what == 5 ? MXRConstant.PASS_THROUGH_DREAM : MXRConstant.EXAM_DREAM,
						null,"exam");
			}
			break;
			
		// Reached when loadExam parsed no exam.
		case 6:
			Toast.makeText(this, getString(R.string.exam_xiajia), Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			finish();
			break;
		}
	}
	
	/**
	 * Any child activity returning RESULT_OK also closes this screen, whatever the request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			finish();
		}
	}
	
	/**
	 * Back steps to the previous question without animation; only on page 0 does it leave the
	 * screen.
	 */
	@Override
	public void onBackPressed() {
		int position = viewPager.getCurrentItem();
		if (position > 0) {
			viewPager.setCurrentItem(position - 1, false);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The next button checks the current page, advances or scores; the help button captures the
	 * screen for sharing; the edit button closes the screen.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_edit:
			finish();
			break;
		case R.id.next_btn:
			// Before the exam loads the list is empty, so taps do nothing.
			if (questionList == null || questionList.size() == 0) {
				break;
			}
			// The chosen count on the current page is compared with getMultiCount, and a toast
			// gives the required number when they differ.
			int qindex = viewPager.getCurrentItem();
			int firstCount = questionList.get(qindex).getMultiCount();
			int secondCount = 0;
			Iterator<Answer> it = questionList.get(qindex).getAnswer()
					.iterator();
			while (it.hasNext()) {
				if (it.next().isChoose()) {
					secondCount += 1;
				}
			}
			// 选中的答案数必须与本题应选数一致
			if (secondCount != firstCount) {
				Toast.makeText(
						this,
						getResources().getString(R.string.correct_count,
								firstCount), Toast.LENGTH_SHORT).show();
				break;
			}
			// The last page scores the whole exam and disables the button so the request is sent
			// at most once while it is pending.
			if (qindex + 1 == questionList.size()) {
				nextButton.setClickable(false);
				int correctCount = 0;
				for (Question question : questionList) {
					// A multi-answer question counts as right only when the number of chosen
					// correct answers equals getMultiCount.
					if (question.getMultiCount() > 1) {
						int chosenCorrect = 0;
						for (Answer answer : question.getAnswer()) {
							if (answer.getCorrect() == 1 && answer.isChoose()) {
								chosenCorrect += 1;
							}
						}
						if (chosenCorrect == question.getMultiCount()) {
							correctCount += 1;
						}
					} else {
						// A single-answer question adds one for each chosen answer flagged
						// correct.
						for (Answer answer : question.getAnswer()) {
							if (answer.getCorrect() == 1 && answer.isChoose()) {
								correctCount += 1;
							}
						}
					}
				}
				// Locale.US fixes the decimal point to "." for the check below; at most two
				// fraction digits are kept.
				NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
				numberFormat.setMaximumFractionDigits(2);
				String passPercent = numberFormat
						.format((float) correctCount / questionList.size() * 100);
				final String qaId1 = "" + exam.getQaId();
				// The fraction is cut off, not rounded: 2 of 3 right gives 66.666..., formatted
				// "66.67", stored as "66"; 1 of 3 gives "33". A whole result such as "100" has no
				// "." and is kept as is.
				if (passPercent.contains(".") && !passPercent.equals("0")
						&& !passPercent.equals("100")) {
					accuracy = passPercent.substring(0,
							passPercent.indexOf("."));
				} else {
					accuracy = passPercent;
				}
				// parseInt cannot fail here, since accuracy holds only the digits before any
				// decimal point.
				exam.setAccuracy(Integer.parseInt(accuracy));
				// The server receives qaId and the whole-number score; a parsed PassThrough leads
				// to message 2.
				String url = URLS.EXAM + qaId1 + "/list?accuracy=" + accuracy;
				EncodedJsonRequest listQuestionsRequest = new EncodedJsonRequest(
						Method.GET, url, null,
						new Listener<JSONObject>() {
							public void onResponse(JSONObject response) {
								if (ResponseHeaderParser.hasError(response)) {
									// Each failure path, including a null parse or bad JSON,
									// re-enables the button so the user can submit again.
									nextButton.setClickable(true);
								} else {
									String result = CryptoUtil
											.decrypt(response.optString("Body"));
									try {
										JSONObject passUrlEn = new JSONObject(
												result);
										passThrough = PassThrough
												.parseItem(passUrlEn);
										if (passThrough != null) {
											Message msg = Message.obtain();
											msg.what = 2;
											examHandler.sendMessage(msg);
										} else {
											nextButton.setClickable(true);
										}
									} catch (JSONException e) {
										nextButton.setClickable(true);
										e.printStackTrace();
									}
								}
							}
						}, new ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// Network errors likewise re-enable the button.
								nextButton.setClickable(true);
								Logger.logDebug("error");
							}
						});
				RequestQueueManager
						.getInstance()
						.addRequest(
								listQuestionsRequest);
			} else {
				if (qindex < questionList.size()) {
					viewPager.setCurrentItem(qindex + 1, false);
				}
			}
			break;

		// The capture runs one second later with the progress bar showing; shareScreenshot then
		// sends message 4.
		case R.id.help_btn:
			progressBar.setVisibility(View.VISIBLE);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					shareScreenshot();
				}}, 1000);
			
			break;
		default:
			break;
		}
	}

	/**
	 * Fields used by callbacks, including questionList, fragments and storeBook, are set up before
	 * initViews and the first request.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exam_layout);
		userId = DatabaseHelper.getInstance(this).findLoginUserId();
		storeBook = new StoreBook();
		questionList = new ArrayList<Question>();
		fragments = new SparseArray<ExamFragment>();
		// The handler must exist before initData starts the request whose callbacks post
		// to it.
		examHandler = new WeakHandler(this);

		readIntent();
		initViews();

		initData();
	}
	@Override
	protected void onDestroy() {
		// Sets this boolean preference to false on every destroy, including after finish from
		// message 6, the edit button or a RESULT_OK result.
		PreferenceUtil.putBoolean(this, ".share_no_upload_img", false);
		super.onDestroy();
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	/**
	 * Updates the up arrow, shows a 1-based question number in the title, and turns the button
	 * into a red submit button on the last page.
	 */
	@Override
	public void onPageSelected(int position) {
		updateHomeButton();
		titleText.setText(getString(R.string.first_text_two, position+1));
		// Example: with five questions, position 4 gives 4 + 1 == 5, so submit is shown; any
		// earlier page shows the next-question label.
		if (position + 1 == questionList.size()) {
			nextButton.setText(getString(R.string.exam_commit));
			setButtonColor(nextButton, ContextCompat.getColor(this, R.color.red));
		} else {
			nextButton.setText(getString(R.string.next_exam));
			setButtonColor(nextButton, ContextCompat.getColor(this, R.color.exam_color));
		}
	}
	

}
