/*
 * Shows one book's knowledge tree and a ranking list, and ties tapping a tree section to the
 * book's local download and unlock state. onCreate builds the views, reads the book's parsed
 * config, then starts two requests whose bodies are decrypted with CryptoUtil and parsed as JSON
 * arrays: one fills the rank list in the slide panel, the other feeds chapterInfos into buildTree.
 * buildTree places a square view for each section, alternating right and left, links them with
 * RelativeLayout BELOW rules through the shared lastContainer and currentContainer fields, then
 * scrolls to the bottom. A tapped section is checked against the local Book, which
 * DownloadManager2 callbacks keep updated, and leads to a download offer, the unlock flow or
 * TestTipActivity. When that activity returns RESULT_OK, the tree and ranks are cleared and
 * fetched again.
 */
package com.syviria.dreambook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.RankAdapter;
import com.syviria.dreambook.bus.EventRouter.BookUnlockListener;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookActivation;
import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.model.CardCourse;
import com.syviria.dreambook.model.ChapterInfo;
import com.syviria.dreambook.model.IDownloadListener;
import com.syviria.dreambook.model.LoadInfor;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.model.RankInfo;
import com.syviria.dreambook.model.ResBookInfo;
import com.syviria.dreambook.model.SectionInfo;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.ARUtil;
import com.syviria.dreambook.util.BookDetailLoader;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.BookParser;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.db.BookActivationDao;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.download.CacheManager;
import com.syviria.dreambook.util.download.DownloadManager2;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.util.purchase.BookDownloadHandler;
import com.syviria.dreambook.view.dialog.BookUnlockDialog;
import com.syviria.dreambook.view.widget.CircleTreeView;
import com.syviria.dreambook.view.widget.SlideBottomPanel;
import com.syviria.dreambook.view.widget.TextProgressBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

/**
 * Acts as its own click, touch, download, book-detail and panel-move listener, so the overrides
 * below are called by the views, DownloadManager2, BookDetailLoader and SlideBottomPanel it
 * registers with.
 */
public class DreamTreeActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener, IDownloadListener, BookDetailLoader.BookDetailCallback, SlideBottomPanel.MoveCallback {

    /**
     * Filled from the book's config.xml by loadBookConfig. findMarkerPageIndex uses it to turn the
     * locked marker ID into a page index.
     */
    private ArrayList<Marker> markers;

    /**
     * Also read from config.xml. onSectionSelected indexes it by a section's 1-based sectionIndex
     * and sums their page counts.
     */
    private ArrayList<CardCourse> cardCourses;

    public TextView pullText;
    public View frontLayout;
    public View backButton;
    private SlideBottomPanel slidePanel;
    private RecyclerView rankList;
    private LinearLayoutManager rankLayoutManager;
    private View touchView;
    private View loadingView;

    /**
     * Replaced by a fresh list on each rank response. clearTreeViews empties it before a reload.
     */
    private List<RankInfo> rankInfos;
    private RankAdapter rankAdapter;

    /**
     * Kept in the server's chapter order. buildTree walks it from the last chapter to the first.
     */
    private List<ChapterInfo> chapterInfos;

    private ViewGroup rootView;

    /**
     * The most recently placed section view. The next section of the same chapter gets a BELOW
     * rule on its id.
     */
    private ViewGroup lastContainer;
    /**
     * The divider line drawn after the last section of a chapter. The first section of the next
     * chapter drawn is placed below it.
     */
    private ViewGroup currentContainer;
    /**
     * Holds every section and divider view. Each of them gets an id from AppUtil.nextSequence so
     * that BELOW rules can refer to it.
     */
    private RelativeLayout treeDrawView;
    private View treeContentView;
    private ScrollView scrollView;

    private TextProgressBar progressBar;

    private String userDir;
    private int userId = 0;
    private String bookGuid;
    private String bookDir;

    /**
     * Null when the local database has no row for bookGuid. loadLocalBook replaces this object on
     * every call.
     */
    private Book book;
    private int lastVisiblePosition;

    /**
     * Mirrors whether the slide panel is open, as reported to onStateChanged.
     */
    private boolean scrollTag = false;
    /**
     * leftSide and rightSide are set opposite to each other after each section is placed, and
     * buildTree reads them to pick the side of the next one.
     */
    private boolean leftSide = false;
    private boolean rightSide = false;

    /**
     * Set by onActivityResult and turned into this activity's own result by finishWithResult.
     */
    private boolean resultOk = false;

    /**
     * The scroll to the tree's end is handled 50 ms after buildTree queues it, not during
     * buildTree, so the height is read after the views just added have had a chance to be laid
     * out.
     */
    private final int messageDelay = 50;
    private final int scrollMessage = 1;

    /**
     * -1 means no locked page applies. Only findMarkerPageIndex sets it, and it leaves an earlier
     * value in place when no marker matches.
     */
    protected int markerPageIndex = -1;
    private BookInfoStore bookInfoLoader = null;
    private BookUnlockDialog unlockDialog = null;

    /**
     * Running 1-based section number across all chapters, reset on each tree load.
     */
    private int sectionCounter = 0;

    /**
     * Runs scrollToTreeEnd for delayed messages and also carries the delayed panel runnables.
     * onDestroy removes everything still pending.
     */
    private Handler handler = new ActivityHandler(this);

    /**
     * sectionCount is the total number of sections in the tree. Its parity chooses the side of the
     * first view when both side flags are false, as on a first build. For example, 4 sections give
     * right, left, right, left and 3 give left, right, left, so the last section drawn lands on
     * the left.
     */
    private void buildTree(int sectionCount) {
        // Chapters are drawn from last to first, so after the scroll to the end the first chapter
        // sits at the bottom of the tree.
        for (int i = chapterInfos.size() - 1; i >= 0; i--) {
            ChapterInfo chapterInfo = chapterInfos.get(i);
            List<SectionInfo> sectionInfos = chapterInfos.get(i).getSectionInfoList();

            for (int j = 0; j < sectionInfos.size(); j++) {
                // Even totals start on the right unless leftSide is already set; odd totals start
                // on the left unless rightSide is set. After that, each add method flips the flags
                // so the sides alternate.
                if (sectionCount % 2 == 0) {
                    if (isLeftSide()) {
                        addLeftSectionView(i, j, sectionInfos, getLastContainer(), getCurrentContainer(), chapterInfo);
                    } else {
                        addRightSectionView(i, j, sectionInfos, getLastContainer(), getCurrentContainer(), chapterInfo);
                    }
                } else {
                    if (isRightSide()) {
                        addRightSectionView(i, j, sectionInfos, getLastContainer(), getCurrentContainer(), chapterInfo);
                    } else {
                        addLeftSectionView(i, j, sectionInfos, getLastContainer(), getCurrentContainer(), chapterInfo);
                    }
                }
            }
        }

        // Queued before the content view is attached. The handler reads treeDrawView's height only
        // when the message runs.
        handler.sendEmptyMessageDelayed(scrollMessage, messageDelay);

        // treeContentView is inflated once, in initViews. clearTreeViews detaches it before a
        // rebuild so that it can be added here again. If any of these steps throws, the exception
        // is swallowed, the back button is not raised and the loading view stays.
        try {
            rootView.addView(treeContentView);
            backButton.bringToFront();
            hideLoading();
        } catch (Exception e) {
        }
    }

    /**
     * Places one section at the left edge. Its tag is the SectionInfo, and it holds a medal image
     * and a progress ring.
     */
    private void addLeftSectionView(int chapterIdx, int sectionIdx, List<SectionInfo> sectionInfos, ViewGroup lastContainer, ViewGroup currentContainer, ChapterInfo chapterInfo) {
        final SectionInfo sectionInfo = sectionInfos.get(sectionIdx);
        int correctRate = sectionInfo.getCorrectRate();

        RelativeLayout sectionLayout = new RelativeLayout(this);
        sectionLayout.setId(AppUtil.nextSequence());
        sectionLayout.setTag(sectionInfo);

        RelativeLayout.LayoutParams sectionParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.login_register_86), (int) getResources().getDimension(R.dimen.login_register_86));
        // The chapter drawn first has nothing above it, so its first section takes no BELOW rule
        // and starts at the top. Its later sections go below the previous section.
        if (chapterIdx == chapterInfos.size() - 1) {
            /* add first child view  */
            if (sectionIdx == 0) {
                sectionParams.setMargins((int) getResources().getDimension(R.dimen.login_register_82), 0, 0, 0);
            } else {
                sectionParams.addRule(RelativeLayout.BELOW, lastContainer.getId());
                sectionParams.setMargins((int) getResources().getDimension(R.dimen.login_register_82), (int) getResources().getDimension(R.dimen.login_register_25), 0, 0);
            }
        } else {
            /* add other child section view  */
            if (sectionIdx == 0) {
                sectionParams.addRule(RelativeLayout.BELOW, currentContainer.getId());
            } else {
                sectionParams.addRule(RelativeLayout.BELOW, lastContainer.getId());
            }
            sectionParams.setMargins((int) getResources().getDimension(R.dimen.login_register_82), (int) getResources().getDimension(R.dimen.login_register_25), 0, 0);
        }

        sectionLayout.setLayoutParams(sectionParams);

        ImageView medalView = new ImageView(this);
        RelativeLayout.LayoutParams medalParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.login_register_82), (int) getResources().getDimension(R.dimen.login_register_82));
        medalParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        medalView.setLayoutParams(medalParams);
        setMedalBackground(sectionInfo, correctRate, medalView);

        CircleTreeView circleTreeView = new CircleTreeView(this);
        // At 100 the finish medal is shown and the ring's progress is not set.
        if (correctRate != 100) {
            circleTreeView.setProgress(correctRate);
        }
        RelativeLayout.LayoutParams circleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        circleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        circleTreeView.setLayoutParams(circleParams);

        sectionLayout.addView(medalView);
        sectionLayout.addView(circleTreeView);
        treeDrawView.addView(sectionLayout);

        // The next section goes on the right.
        setLeftSide(false);
        setRightSide(true);

        // Must run after the section has been added. It makes this view the new lastContainer and
        // may close the chapter with a divider line.
        addConnectorLine(sectionIdx, sectionInfos, lastContainer, sectionLayout);

        // sectionInfo is captured per view. The second argument is the current divider line's tag,
        // read when the tap happens, not when the view is built.
        sectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSectionClicked(sectionInfo, (SectionInfo) getCurrentContainer().getTag());
            }
        });

    }

    /**
     * Records sectionLayout as lastContainer. When it is the chapter's last section, it also adds
     * a full-width divider line carrying the same SectionInfo tag.
     */
    private void addConnectorLine(int sectionIndex, List<SectionInfo> sectionInfos, ViewGroup lastContainer, ViewGroup sectionLayout) {
        setLastContainer(sectionLayout);

        if (sectionIndex == sectionInfos.size() - 1) {
            RelativeLayout lineLayout = new RelativeLayout(this);
            lineLayout.setTag(getLastContainer().getTag());
            lineLayout.setBackgroundResource(R.drawable.dream_tree_line);
            lineLayout.setId(AppUtil.nextSequence());
            RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.login_register_2));
            lineParams.setMargins(0, (int) getResources().getDimension(R.dimen.login_register_30), 0, 0);
            // Reads the field, which now points at sectionLayout, not the lastContainer parameter,
            // which still holds the previous section. So the line sits under the section just
            // placed.
            lineParams.addRule(RelativeLayout.BELOW, this.lastContainer.getId());
            lineLayout.setLayoutParams(lineParams);
            treeDrawView.addView(lineLayout);

            // The next chapter's first section anchors below this line.
            setCurrentContainer(lineLayout);
        }
    }

    private void scrollToTreeEnd(Message msg) {
        if (msg.what == scrollMessage) {
            int height = treeDrawView.getHeight();
            // ScrollView clamps the offset, so passing the full content height scrolls to the
            // bottom.
            scrollView.scrollTo(0, height);
        }
    }

    /**
     * Derives the percent from the bytes cached so far. For example, 30 MB cached of a 120 MB book
     * gives 30 × 100 / 120 = 25.
     */
    private void refreshDownloadPercent(Book book) {
        if (book != null) {
            // A value of 100 or more is pinned to exactly 100, because onSectionClicked tests for
            // == 100.
            if (book.getDownloadPercent() >= 100) {
                book.setDownloadPercent(100);
            } else {
                long progress = CacheManager.getInstance().getProgress(book.getGUID());
                // A zero or negative size gives 0, so the cached bytes are never divided by it.
                if (book.getBookSize() <= 0) {
                    book.setDownloadPercent(0);
                } else {
                    book.setDownloadPercent(progress * 100f / book.getBookSize());
                }
            }
        }
    }

    /**
     * Picks the medal image. finalLockStatus 1 counts as unlocked and shows a medal by rate: plain
     * at 0, full at 100, half otherwise. Any other status counts as locked.
     */
    private void setMedalBackground(SectionInfo sectionInfo, double correctRate, ImageView medalView) {
        /* judge the section is lock or unlock */
        if (sectionInfo.getFinalLockStatus() == 1) {
            medalView.setBackgroundResource(R.drawable.knowledge_tree_unlock); //unlock
            if (correctRate == 0) {
                medalView.setBackgroundResource(R.drawable.knowledge_tree_unlock);
            } else if (correctRate == 100) {
                medalView.setBackgroundResource(R.drawable.finish_medal);
            } else {
                medalView.setBackgroundResource(R.drawable.half_medal);
            }
        } else {
            // This flag is what onSectionSelected reads to show the practice message instead of
            // the course dialog.
            sectionInfo.setLock(true);
            medalView.setBackgroundResource(R.drawable.test_lock); //lock
        }
    }

    /*
     * Opens the section once the book is downloaded; otherwise reports or offers the download.
     */
    private void onSectionClicked(SectionInfo sectionInfo, SectionInfo lastContainer) {
        if (book == null) {
            if (ServiceHub.getInstance().getActiveNetwork(this) == null) {
                AppUtil.getInstance().showToastDialog(this, getString(R.string.network_error));
            } else {
                showDownloadDialog();
            }
        } else {
            // A book at 100 percent or in load state 3 opens the section. State 2 shows a tip and
            // the progress bar. States -1 and 4 offer the download. Any other state, such as 0 or
            // 1, does nothing.
            if (book.getDownloadPercent() == 100 || book.getLoadState() == 3) {
                onSectionSelected(sectionInfo);
            } else if (book.getLoadState() == 2) {
                showPracticeDialog(getResources().getString(R.string.download_tip_message));
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(book.getDownloadPercent());
            } else if (book.getLoadState() == -1 || book.getLoadState() == 4) {
                showDownloadDialog();
            }
        }
    }

    /**
     * An information dialog with a single confirm button. Touching outside it does not close it.
     */
    private void showPracticeDialog(final String message) {
        new MaterialDialog.Builder(DreamTreeActivity.this)
                .content(message)
                .contentColor(getResources().getColor(R.color.text_normal_color))
                .canceledOnTouchOutside(false)
                .positiveText(getResources().getString(R.string.confirm_message))
                .positiveColor(getResources().getColorStateList(R.color.dialog_button_color_selector))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                }).build().show();
    }

    /**
     * The confirm button opens the test tip for the first card course whose chapter ID or parent
     * chapter ID equals the section's chapter ID. If none matches, the dialog just closes. The
     * second button hides the loading view and closes.
     */
    private void showCourseDialog(final ArrayList<CardCourse> cardCourses, final SectionInfo sectionInfo) {
        new MaterialDialog.Builder(DreamTreeActivity.this)
                .content(getResources().getString(R.string.go_practice))
                .contentColor(getResources().getColor(R.color.text_normal_color))
                .positiveText(getResources().getString(R.string.go_to_do_exercise))
                .canceledOnTouchOutside(false)
                .positiveColor(getResources().getColorStateList(R.color.dialog_button_color_selector))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        for (CardCourse cardCourse : cardCourses) {
                            if (cardCourse.getChapterID() == sectionInfo.getChapterId() || cardCourse.getParentChapterID() == sectionInfo.getChapterId()) {
                                hideLoading();
                                openTestTip(cardCourse);
                                break;
                            }//end of if
                        }//end of for
                        dialog.dismiss();
                    }
                })
                .negativeText(getResources().getString(R.string.login_no))
                .negativeColor(getResources().getColor(R.color.text_assistant_color)).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                hideLoading();
                dialog.dismiss();
            }
        }).build().show();
    }

    /**
     * Mirror of addLeftSectionView. The section is aligned to the parent's right edge with a right
     * margin, and its SectionInfo, medal and ring are set up the same way.
     */
    private void addRightSectionView(int chapterIdx, int sectionIdx, List<SectionInfo> sectionInfos, ViewGroup lastContainer, ViewGroup currentContainer, ChapterInfo chapterInfo) {
        final SectionInfo sectionInfo = sectionInfos.get(sectionIdx);
        int sectionProgress = sectionInfo.getCorrectRate();

        RelativeLayout sectionLayout = new RelativeLayout(this);
        sectionLayout.setId(AppUtil.nextSequence());
        sectionLayout.setTag(sectionInfo);

        RelativeLayout.LayoutParams sectionParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.login_register_86), (int) getResources().getDimension(R.dimen.login_register_86));
        sectionParams.setMargins(0, 0, (int) getResources().getDimension(R.dimen.login_register_82), 0);
        sectionParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // In the chapter drawn first, sections after its first also get a left margin besides the
        // right one.
        if (chapterIdx == chapterInfos.size() - 1) {
            /* add first child view  */
            if (sectionIdx == 0) {
                sectionParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                sectionParams.setMargins(0, 0, (int) getResources().getDimension(R.dimen.login_register_82), 0);
            } else {
                sectionParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                sectionParams.addRule(RelativeLayout.BELOW, lastContainer.getId());
                sectionParams.setMargins((int) getResources().getDimension(R.dimen.login_register_30), (int) getResources().getDimension(R.dimen.login_register_25), (int) getResources().getDimension(R.dimen.login_register_82), 0);
            }
        } else {
            /* add other child section view  */
            if (sectionIdx == 0) {
                sectionParams.addRule(RelativeLayout.BELOW, currentContainer.getId());
            } else {
                sectionParams.addRule(RelativeLayout.BELOW, lastContainer.getId());
            }

            sectionParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            sectionParams.setMargins(0, (int) getResources().getDimension(R.dimen.login_register_25), (int) getResources().getDimension(R.dimen.login_register_82), 0);
        }

        sectionLayout.setLayoutParams(sectionParams);

        ImageView medalView = new ImageView(this);
        RelativeLayout.LayoutParams medalParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.login_register_82), (int) getResources().getDimension(R.dimen.login_register_82));
        medalParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        medalView.setLayoutParams(medalParams);
        setMedalBackground(sectionInfo, sectionProgress, medalView);

        CircleTreeView treeView = new CircleTreeView(this);
        // The ring starts at 0, so a fully correct section keeps a ring of 0 while the finish
        // medal shows.
        treeView.setProgress(0);
        if (sectionProgress != 100) {
            treeView.setProgress(sectionProgress);
        }
        RelativeLayout.LayoutParams treeViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        treeViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        treeView.setLayoutParams(treeViewParams);

        sectionLayout.addView(medalView);
        sectionLayout.addView(treeView);
        treeDrawView.addView(sectionLayout);

        // The next section goes on the left.
        setLeftSide(true);
        setRightSide(false);

        addConnectorLine(sectionIdx, sectionInfos, lastContainer, sectionLayout);

        sectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSectionClicked(sectionInfo, (SectionInfo) getCurrentContainer().getTag());
            }
        });

    }

    /**
     * Saves an activation record with state 0 for a non-empty GUID and resets markerPageIndex.
     * findMarkerPageIndex only sets it again while the DAO does not report the book activated.
     */
    private void activateBook(String bookGUID) {
        if (!TextUtils.isEmpty(bookGUID)) {
            BookActivation bookActivation = new BookActivation();
            bookActivation.setBookGUID(bookGUID);
            bookActivation.setActivatState(0);
            BookActivationDao.getInstance().saveActivation(this, bookActivation);
            markerPageIndex = -1;
        }
    }

    /**
     * Binds the views of the base layout and wires the slide panel and rank list to this activity.
     * It also inflates the tree content without a parent; buildTree attaches it only once data has
     * arrived, so until then the front layout and loading view are what shows.
     */
    private void initViews() {
        frontLayout = findViewById(R.id.ll_front);
        backButton = findViewById(R.id.iv_back);
        loadingView = findViewById(R.id.ll_loading);
        slidePanel = (SlideBottomPanel) findViewById(R.id.sbv);
        slidePanel.setMoveCallBack(this);
        slidePanel.setOnTouchListener(this);
        pullText = (TextView) findViewById(R.id.tv_pull);
        touchView = findViewById(R.id.rl_touch_view);
        rankList = (RecyclerView) findViewById(R.id.rv);
        rankLayoutManager = new LinearLayoutManager(this);
        rankLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rankLayoutManager.setReverseLayout(false);
        rankList.setLayoutManager(rankLayoutManager);
        // When the rank list stops scrolling, TreeScrollListener sets the panel's scroll tag.
        rankList.addOnScrollListener(new TreeScrollListener());

        touchView.setOnClickListener(this);
        backButton.setOnClickListener(this);

        rootView = (ViewGroup) findViewById(R.id.root);

        showFrontLayout();

        treeContentView = LayoutInflater.from(this).inflate(R.layout.content_dream_tree, null);
        scrollView = (ScrollView) treeContentView.findViewById(R.id.scroll_view);
        treeDrawView = (RelativeLayout) treeContentView.findViewById(R.id.tree_draw_view);

        progressBar = (TextProgressBar) treeContentView.findViewById(R.id.progressBar);
        progressBar.setOnClickListener(this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The bottom margin keeps the tree clear of a band at the bottom of the root view.
        params.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.login_register_80));
        treeContentView.setLayoutParams(params);

        // onDestroy removes this listener again.
        DownloadManager2.getInstance(this).addDownloadListener(this);

    }

    /**
     * Reloads the local book. The progress bar is shown only for a partial download in a load
     * state other than 3, -1 or 4; otherwise it is hidden when there is no book, or left as
     * inflated.
     */
    private void refreshDownloadState() {
        loadLocalBook();
        if (book == null) {
            progressBar.setVisibility(View.GONE);
        } else {
            if (book.getDownloadPercent() < 100 && book.getLoadState() != 3 && book.getLoadState() != -1 && book.getLoadState() != 4) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(book.getDownloadPercent());
                progressBar.setStateType(book.getLoadType());
            }
        }
        progressBar.invalidate();
    }


    /**
     * Sets the user and the book before the two requests, since both URLs use bookGuid and the
     * tree URL also uses userId.
     */
    private void initData() {
        bookInfoLoader = new BookInfoStore();
        userId = DatabaseHelper.getInstance(this).findLoginUserId();
        userDir = UserDeviceDao.getInstance().getDeviceId(this, String.valueOf(userId));

        if (getIntent() != null) {
            // The extra key must match the caller's exact spelling, including the capital K.
            bookGuid = getIntent().getStringExtra("booKGuid");
            loadBookConfig();
        }

        loadRankInfo();
        loadKnowledgeTree();
    }

    /**
     * Posts to the UI thread, so it can be called from any thread. hideLoading does not, and is
     * called only from UI callbacks.
     */
    private void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Collapses the slide panel 500 ms later if it still exists. Used after returning from a test
     * and on restart.
     */
    private void scrollPanelDelayed() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isScrollTag()) {
                    if (slidePanel != null) {
                        slidePanel.collapse();
                    }
                } else {
                    if (slidePanel != null) {
                        slidePanel.collapse();
                    }
                }
            }
        }, 500);
    }

    /**
     * Fetches the ranking for bookGuid. The Body field is decrypted and parsed as a JSON array
     * whose order gives the rank: element 0 is rank 1.
     */
    private void loadRankInfo() {
        String requestUrl = URLS.GET_RANK_INFO + bookGuid;
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, requestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (!ResponseHeaderParser.hasError(response)) {
                    String body = response.optString("Body");
                    body = CryptoUtil.decrypt(body);

                    rankInfos = new ArrayList<RankInfo>();
                    try {
                        JSONArray array = new JSONArray(body);
                        for (int i = 0; i < array.length(); i++) {
                            RankInfo rankInfo = new RankInfo();
                            // These locals, including userId, shadow the fields only inside this
                            // loop; the userId field used by loadKnowledgeTree is unchanged.
                            int userId = array.optJSONObject(i).optInt("userId");
                            int userLevel = array.optJSONObject(i).optInt("userLevel");
                            String userName = array.optJSONObject(i).optString("userName");
                            String finishRate = array.optJSONObject(i).optString("finishRate");
                            String userIcon = array.optJSONObject(i).optString("userIcon");

                            rankInfo.setRankNum(i + 1);
                            rankInfo.setUserId(userId);
                            rankInfo.setUserLevel(userLevel);
                            rankInfo.setUserName(userName);
                            rankInfo.setFinishRate(finishRate);
                            rankInfo.setIconUrl(userIcon);

                            rankInfos.add(rankInfo);
                        }

                        // The adapter is created on the first response; later reloads hand it the
                        // new list and refresh it.
                        if (rankAdapter == null) {
                            rankAdapter = new RankAdapter(DreamTreeActivity.this, rankInfos);
                            rankList.setAdapter(rankAdapter);
                        } else {
                            rankAdapter.setRanks(rankInfos);
                            rankAdapter.notifyDataSetChanged();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                EncodedJsonRequest.handleNetworkError(DreamTreeActivity.this, error);
            }
        });

        RequestQueueManager.getInstance().addRequest(request);

    }

    /**
     * Shows the loading view and requests the tree. The user ID goes into the URL encrypted and
     * then Base64-encoded. The decrypted Body is an array of chapters, each with a
     * subjectSectionInfos array; the parsed result goes to buildTree, and buildTree hides the
     * loading view.
     */
    private void loadKnowledgeTree() {
        showLoading();
        String requestUrl = URLS.GET_KNOWLEDGE_TREE_INFO + bookGuid + "&uid=" + Base64.encode(CryptoUtil.encryptToBytes(String.valueOf(userId), true));
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, requestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseHeaderParser.hasError(response)) {
                    hideLoading();
                } else {
                    String body = response.optString("Body");
                    body = CryptoUtil.decrypt(body);

                    chapterInfos = new ArrayList<>();
                    try {
                        JSONArray jsonArray = new JSONArray(body);
                        // sectionSize totals the sections of all chapters. buildTree uses its
                        // parity to choose the starting side.
                        int sectionSize = 0;
                        sectionCounter = 0;

                        for (int index = 0; index < jsonArray.length(); index++) {
                            ChapterInfo chapterInfo = new ChapterInfo();
                            List<SectionInfo> sectionInfoList  = new ArrayList<>();
                            String subjectChapterName = jsonArray.optJSONObject(index).optString("subjectChapterName");
                            chapterInfo.setChapterName(subjectChapterName);

                            JSONArray subjectSectionInfos = jsonArray.optJSONObject(index).optJSONArray("subjectSectionInfos");
                            sectionSize += subjectSectionInfos.length();
                            for (int i = 0; i < subjectSectionInfos.length(); i++) {
                                // sectionCounter restarts at 0 on each load, so chapters of 2 and
                                // 3 sections get indexes 1–2 and 3–5.
                                // onSectionSelected uses this index as a count of card courses.
                                sectionCounter++;
                                SectionInfo sectionInfo = new SectionInfo();
                                int subjectBookId = subjectSectionInfos.optJSONObject(i).optInt("subjectBookId");
                                int subjectChapterId = subjectSectionInfos.optJSONObject(i).optInt("subjectChapterId");
                                int subjectSectionId = subjectSectionInfos.optJSONObject(i).optInt("subjectSectionId");
                                String subjectSectionName = subjectSectionInfos.optJSONObject(i).optString("subjectSectionName");
                                int lockStatus = subjectSectionInfos.optJSONObject(i).optInt("lockStatus");
                                double correctRate = subjectSectionInfos.optJSONObject(i).optDouble("correctRate");
                                int questionLockStatus = subjectSectionInfos.optJSONObject(i).optInt("questionLockStatus");
                                String lockValue = subjectSectionInfos.optJSONObject(i).optString("lockValue");
                                int finalLockStatus = subjectSectionInfos.optJSONObject(i).optInt("finalLockStatus");

                                sectionInfo.setFinalLockStatus(finalLockStatus);
                                sectionInfo.setBookId(subjectBookId);
                                sectionInfo.setChapterId(subjectChapterId);
                                sectionInfo.setSectionId(subjectSectionId);
                                sectionInfo.setSectionName(subjectSectionName);
                                sectionInfo.setLockStatus(lockStatus);
                                // The server sends a fraction, stored as a truncated percent:
                                // 0.875 becomes 87. A missing value reads as NaN, which the int
                                // cast turns into 0.
                                sectionInfo.setCorrectRate((int) (correctRate * 100));
                                sectionInfo.setQuestionLockStatus(questionLockStatus);
                                sectionInfo.setLockValue(lockValue);
                                sectionInfo.setSectionIndex(sectionCounter);

                                sectionInfoList.add(sectionInfo);
                                chapterInfo.setSectionInfoList(sectionInfoList);

                            }//end of sectionInfos for

                            chapterInfos.add(chapterInfo);
                        }//end of for

                        // Views are built inside the response callback, so the tree exists only
                        // after this request has succeeded.
                        buildTree(sectionSize);

                    } catch (JSONException e) {
                        // A malformed body hides the loading view and leaves the tree empty.
                        hideLoading();
                        e.printStackTrace();
                    }

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoading();
                EncodedJsonRequest.handleNetworkError(DreamTreeActivity.this, error);
            }
        });

        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Replaces the book field with a fresh database row, so later download callbacks update this
     * new object.
     */
    private void loadLocalBook() {
        book = DatabaseHelper.getInstance(this).findBookByGuid(bookGuid);
        refreshDownloadPercent(book);
    }

    /**
     * Offers to download the book. Confirming shows the bar at 0 and asks BookDetailLoader for the
     * book's details; onDetailSuccess then queues the download and onDetailFailed shows a toast.
     */
    private void showDownloadDialog() {
        new MaterialDialog.Builder(DreamTreeActivity.this)
                .content(getResources().getString(R.string.not_book_local))
                .contentColor(getResources().getColor(R.color.text_normal_color))
                .positiveText(getResources().getString(R.string.confirm_message))
                .canceledOnTouchOutside(false)
                .positiveColor(getResources().getColorStateList(R.color.dialog_button_color_selector))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setStateType(2);
                        progressBar.setProgress(0);

                        BookDetailLoader.fetchBookDetail(bookGuid, DreamTreeActivity.this, false);
                        dialog.dismiss();
                    }
                })
                .negativeText(getResources().getString(R.string.delete_no))
                .negativeColor(getResources().getColor(R.color.text_assistant_color)).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        }).build().show();
    }

    /**
     * Looks up the page index of the locked marker stored for this book, but only when that ID is
     * non-empty and the book is not recorded as activated. The first marker whose ID matches wins.
     */
    private void findMarkerPageIndex() {
        String markerId = bookInfoLoader.getLockedPage(this, bookGuid);

        if (!TextUtils.isEmpty(markerId) && !BookActivationDao.getInstance().isBookActivated(this, bookGuid)) {
            if (markers != null && markers.size() > 0) {
                for (int i = 0; i < markers.size(); i++) {
                    Marker marker = markers.get(i);
                    if (marker != null && markerId.equals(marker.getMarkerID())) {
                        markerPageIndex = marker.getPageIndex();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reads cardCourses and markers from the BookParser singleton right after loading this book's
     * config file, so they reflect that file. Calling it again picks up a config written since the
     * last load.
     */
    private void loadBookConfig() {
        if (bookGuid != null) {
            bookDir = ARUtil.getInstance().getAppDir(bookGuid);
            String config = bookDir + "/others/config.xml";
            BookParser.getInstance().loadResources(config);
            cardCourses = BookParser.getInstance().getCardCourses();
            markers = BookParser.getInstance().getMarkers();
        }
    }

    /**
     * Only reached through onSectionSelected, where book is non-null. Price and unlock type come
     * from the local database, or else from BookInfoStore. A price of 0 stops here; any other
     * price starts BookDownloadHandler without auto download.
     */
    private void unlockBook() {
        hideLoading();

        double bookPrice = 0;
        int bookType = 0;
        Book localBook = DatabaseHelper.getInstance(this).findBookCompat(bookGuid);
        if (localBook != null) {
            bookPrice = localBook.getBookPrice();
            bookType = localBook.getUnlockType();
        } else {
            ResBookInfo resBookInfo = new BookInfoStore().loadBookInfo(this, book.getGUID(), false);
            if (resBookInfo != null) {
                bookPrice = resBookInfo.getBookPrice();
                bookType = resBookInfo.getUnlockType();
            }
        }

        if (bookPrice != 0) {
            book.setUnlockType(bookType);
            book.setBookPrice(bookPrice);

            BookDownloadHandler bookDownloadHandler = new BookDownloadHandler(this, book);
            bookDownloadHandler.setAutoDownload(false);
            bookDownloadHandler.startDownload(0);
            bookDownloadHandler.setListener(new BookUnlockListener() {

                @Override
                public void onUnlockedByCode(BookInfo info) {
                    if (info.getGUID() == book.getGUID()) {
                        onUnlockSuccess();
                    }
                }

                @Override
                public boolean onUnlockedByPurchase(BookInfo info) {
                    if (info.getGUID() == book.getGUID()) {
                        // Activating resets markerPageIndex, so the page check in
                        // onSectionSelected no longer applies while the DAO reports the book
                        // activated. Returns true in every case.
                        activateBook(bookGuid);
                    }
                    return true;
                }

                @Override
                public void onUnlockFailed(BookInfo info) {
                }
            });
        }
    }

    private void onUnlockSuccess() {
    }

    /**
     * Empties both data lists, removes every section and line view, and detaches the tree content
     * so buildTree can attach it again.
     */
    private void clearTreeViews() {
        if (rankInfos != null) {
            rankInfos.clear();
        }
        if (chapterInfos != null) {
            chapterInfos.clear();
        }

        treeDrawView.removeAllViews();
        rootView.removeView(treeDrawView);
        rootView.removeView(treeContentView);
    }

    public void setCurrentContainer(ViewGroup currentContainer) {
        this.currentContainer = currentContainer;
    }

    /**
     * Starts the test tip with request code 7, which onActivityResult checks for to rebuild the
     * tree. The parent chapter ID is sent under two keys.
     */
    public void openTestTip(CardCourse course) {
        Intent intent = new Intent(this, TestTipActivity.class);
        intent.putExtra("unlockScore", course.getLockScore());
        intent.putExtra("testCount", course.getTestPaperCount());
        intent.putExtra("chapterID", course.getChapterID());
        intent.putExtra("pertain_chapterID", course.getParentChapterID());
        intent.putExtra("bookGuid", bookGuid);
        intent.putExtra("courseID", course.getCardName());
        intent.putExtra("parentChapterID", course.getParentChapterID());
        startActivityForResult(intent, 7);
    }

    /**
     * With a locked page set, the page counts of the first sectionIndex card courses are summed
     * until the total reaches that page, which starts the unlock flow. For example, sectionIndex
     * 3, page counts 4, 5 and 6, and locked page 8: 4 is less than 8, then 9 reaches it, so the
     * unlock flow starts. With locked page 20 the totals are 4, 9 and 15, so the course dialog
     * opens instead.
     */
    public void onSectionSelected(SectionInfo sectionInfo) {
        loadBookConfig();
        findMarkerPageIndex();
        if (cardCourses != null && cardCourses.size() > 0) {
            boolean isSelected = false;
            if (markerPageIndex != -1) {
                int pageNum = 0;
                // cardCourses must hold at least sectionIndex entries here, or get throws.
                for (int i = 0; i < sectionInfo.getSectionIndex(); i++) {
                    CardCourse cardCourse = cardCourses.get(i);
                    pageNum += cardCourse.getPageIndexs().size();
                    if (markerPageIndex <= pageNum) {
                        unlockBook();
                        isSelected = true;
                        break;
                    }
                }
                if (!isSelected) {
                    showCourseDialog(cardCourses, sectionInfo);
                }
            } else {
                // Without a locked page, a locked section shows its lock value between two message
                // strings, and an unlocked one opens the course dialog.
                if (sectionInfo.isLock()) {
                    showPracticeDialog(getResources().getString(R.string.go_practice_message1)
                            + sectionInfo.getLockValue()
                            + getResources().getString(R.string.go_practice_message2));
                } else {
                    showCourseDialog(cardCourses, sectionInfo);
                }
            }
        } else {
            Toast.makeText(DreamTreeActivity.this, getResources().getString(R.string.download_error), Toast.LENGTH_SHORT).show();
            hideLoading();
        }
    }

    /**
     * Holds the activity only weakly, so a queued scroll message does not keep a finished activity
     * alive. Messages that arrive after it has been collected are dropped.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<DreamTreeActivity> activityRef;

        public ActivityHandler(DreamTreeActivity activity) {
            activityRef = new WeakReference<DreamTreeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() != null) {
                if (msg == null) {
                    return;
                }
                activityRef.get().scrollToTreeEnd(msg);
            }
        }
    }

    public void setLeftSide(boolean leftSide) {
        this.leftSide = leftSide;
    }

    public boolean isLeftSide() {
        return leftSide;
    }

    /**
     * Null is ignored, so the previous section stays the anchor.
     */
    public void setLastContainer(ViewGroup lastContainer) {
        if (lastContainer != null) {
            this.lastContainer = lastContainer;
        }
    }

    public void setRightSide(boolean rightSide) {
        this.rightSide = rightSide;
    }

    public boolean isRightSide() {
        return rightSide;
    }

    public ViewGroup getCurrentContainer() {
        return currentContainer;
    }

    /**
     * Records the last visible rank row when scrolling stops and sets the panel's scroll tag.
     * onTouch clears that tag when the panel is touched.
     */
    private class TreeScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    lastVisiblePosition = rankLayoutManager.findLastVisibleItemPosition();
                    if (slidePanel != null) {
                        slidePanel.setScrollTag(true);
                    }
                    break;
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }

    }

    public void setScrollTag2(boolean scrollTag) {
        this.scrollTag = scrollTag;
    }

    public ViewGroup getLastContainer() {
        return lastContainer;
    }

    /**
     * Keeps scrollTag in step with the panel's open state.
     */
    @Override
    public void onStateChanged(boolean isOpen) {
        setScrollTag2(isOpen);
        if (isOpen) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 500);
        }
    }

    public void bringTreeToFront() {
        treeContentView.bringToFront();
    }

    public boolean isScrollTag() {
        return scrollTag;
    }

    public void showFrontLayout() {
        frontLayout.setVisibility(View.VISIBLE);
        frontLayout.bringToFront();
        backButton.bringToFront();
    }

    public void hideFrontLayout() {
        frontLayout.setVisibility(View.GONE);
    }

    /**
     * Called before the activity finishes, so that the result is set before finish runs.
     */
    public void finishWithResult() {
        if (resultOk) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Any result other than RESULT_OK clears resultOk. An OK result from the test tip collapses
     * the panel, clears the tree and reloads the ranks and the tree.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            resultOk = true;
            switch (requestCode) {
                case 7:
                    scrollPanelDelayed();
                    clearTreeViews();
                    loadRankInfo();
                    loadKnowledgeTree();
                    break;
                default:
                    break;
            }
        } else {
            resultOk = false;
        }
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
        super.onBackPressed();
    }

    /**
     * Tapping the progress bar acts on the book's load state: -1 queues the book again, 0 and 1
     * call pauseBook, 2 calls pauseDownload, and other states do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.iv_back:
                    finishWithResult();
                    break;
                case R.id.progressBar:
                    if (book != null) {
                        switch (book.getLoadState()) {
                            case -1:
                                DownloadManager2.getInstance(this).reEnqueueBook(book, true, 0);
                                break;
                            case 0:
                            case 1:
                                DownloadManager2.getInstance(this).pauseBook(bookGuid, false);
                                break;
                            case 2:
                                DownloadManager2.getInstance(this).pauseDownload(bookGuid, false);
                                break;
                        }
                    }
                    break;
            }

        }
    }

    /**
     * initViews must run first, because the later steps and the request callbacks use the views.
     * refreshDownloadState comes after initData because loadLocalBook needs bookGuid.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dream_tree_layout);
        initViews();
        initData();
        refreshDownloadState();
    }

    @Override
    protected void onDestroy() {
        // Clearing the handler drops a pending scroll message and the delayed panel runnables.
        DownloadManager2.getInstance(this).removeDownloadListener(this.toString());
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onDetailFailed(VolleyError error) {
        AppUtil.getInstance().showToastDialog(this, getString(R.string.network_poor));
    }

    @Override
    public void onDetailSuccess(Book detailBook) {
        DownloadManager2.getInstance(this).reEnqueueBook(detailBook, false, 0);
    }


    /**
     * Handles progress for this book only. Cached bytes are clamped to the book size and the
     * percent is capped at 99.9. For example, 60 of 80 bytes gives 75. Only onDownloadSuccessful
     * sets 100, which onSectionClicked treats as done.
     */
    @Override
    public void onDownLoading(LoadInfor info) {
        if (info != null && info.getBookGUID().equals(bookGuid)) {
            long progress = CacheManager.getInstance().getProgress(info.getBookGUID());
            if (progress > info.getBookSize()) {
                progress = info.getBookSize();
            }
            float downloadProgress = progress * 100f / info.getBookSize();
            downloadProgress = downloadProgress > 99.9f ? 99.9f : downloadProgress;
            book.setDownloadPercent(downloadProgress);
            // The percent is computed where the callback runs; the bar is updated on the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setStateType(2);
                    progressBar.setProgress(book.getDownloadPercent());
                }
            });
        }
    }

    /**
     * Marks the book complete with load state 3 and hides the bar, all on the UI thread.
     */
    @Override
    public void onDownloadSuccessful(LoadInfor info) {
        if (info.getBookGUID().equals(bookGuid)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    book.setDownloadPercent(100);
                    book.setLoadState(3);
                    progressBar.setVisibility(View.GONE);
                    progressBar.setStateType(book.getLoadType());
                    progressBar.invalidate();
                }
            });
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        scrollPanelDelayed();
    }

    /**
     * Returns true for any non-null view, which consumes the touch. For the slide panel it also
     * clears the panel's scroll tag.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean isClick = false;
        if (v != null) {
            isClick = true;
            switch (v.getId()) {
                case R.id.sbv:
                    if (slidePanel != null) {
                        slidePanel.setScrollTag(false);
                    }
                    break;
            }
        }

        return isClick;
    }

    /**
     * Reloads the book from the database, then refreshes the bar's state type on the UI thread.
     */
    @Override
    public void onUpdateQueueView() {
        loadLocalBook();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setStateType(book.getLoadType());
                progressBar.invalidate();
            }
        });

    }
}
