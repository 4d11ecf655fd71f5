/*
 * A book-unlock dialog that checks login, loads the user's balance and lets the user pay a book's
 * price, or sends them to login, exchange or recharge screens. After show() finds a network,
 * onCreate reads the arguments and bindViews calls refreshUserState, which for a logged-in user
 * runs claimDailyCoin, then prepareUnlockData, then a balance fetch. Network callbacks write
 * shared fields (currentCoin, dialogState, deviceId) and post message codes to UnlockHandler, so
 * dispatchMessage updates the views on the thread that created the handler. The confirm button
 * branches on dialogState: purchase, exchange/recharge, or close after a completed purchase. After
 * a purchase, handlePurchaseComplete caches the book, posts a bus event and starts a short
 * countdown that reports the result.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BookDetailActivity;
import com.syviria.dreambook.activity.LoginActivity;
import com.syviria.dreambook.activity.RechargeActivity;
import com.syviria.dreambook.bus.AppBus;
import com.syviria.dreambook.bus.PurchaseCache;
import com.syviria.dreambook.bus.ShelfNotifier;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BusBookUnlocked;
import com.syviria.dreambook.model.PurchaseBook;
import com.syviria.dreambook.model.PurchaseHistory;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.AccountUtil;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.BookConverter;
import com.syviria.dreambook.util.DialogFactory;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueHolder;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.HotPointDao;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.GuidProvider;
import com.syviria.dreambook.util.net.PurchaseService;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;
import com.syviria.dreambook.view.widget.TextViewComposing;

import java.lang.ref.SoftReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

/**
 * Also registers itself as a shelf listener and as the click handler for every button, so onClick
 * is the single entry point for user actions.
 */
public class BookUnlockDialog extends DialogFragment implements View.OnClickListener, ShelfNotifier.ShelfListener {

    /**
     * Value of unlockType that selects the coin path, which fetches the balance through
     * fetchCoinBalance; the other path handled throughout is unlockType 4, which reads the balance
     * through fetchUserInfo.
     */
    protected final int             unlockTypeCoin              = 1;
    protected final int             unlockTypeRecharge          = 2;

    /**
     * Positive codes drive normal UI steps in dispatchMessage; the negative codes below all end in
     * showError, which closes the dialog after a delay.
     */
    private final int               MSG_SHOW_STATE              = 1001;
    private final int               MSG_CLOSE                   = 1002;
    private final int               MSG_PURCHASE_DONE           = 1003;

    private final int               MSG_PURCHASE_ERROR          = -1001;
    private final int               MSG_NETWORK_ERROR           = -1002;
    private final int               MSG_LOAD_ERROR              = -1003;


    /**
     * Decides what the confirm buttons do: in LOGGED_OUT_STATE they open the login screen instead
     * of branching on dialogState.
     */
    private final int               LOGGED_OUT_STATE            = 0;
    private final int               LOGGED_IN_STATE             = 1;

    private View                    rootLayout                  = null;
    private View                    loadingView                 = null;    
    private View                    resultView                  = null;
    private View                    menuDivider                 = null;
    private View                    menuLayout                  = null;
    private View                    purchaseCompleteView        = null;
    private View                    closeLayout                 = null;    
    private View                    dividerView                 = null;

    private TextViewComposing       countDownText               = null;
    private TextViewComposing       contentText                 = null;
    private TextViewComposing       purchaseCompleteText        = null;

    private Button                  confirmButton               = null;
    private Button                  singleConfirmButton         = null;
    private Button                  cancelButton                = null;
    private Button                  closeButton                 = null;

    private Context                 activityContext             = null;
    
    private ImageView               coinIcon                    = null;
    private TextView                currentCoinText             = null;
    private TextView                buyBookText                 = null;
    
    //未登入文字
    private TextView                unloginText                 = null;
    /**
     * Resolved once, when the fragment object is built, rather than when its views are created.
     */
    private final String            unloginHint                 = AppUtils.getResources().getString(R.string.unlogin_text);


    private double                  bookPrice                   = 0.0;
    private String                  bookGuid                    = null;
    private int                     unlockType                  = unlockTypeCoin;
    private String                  userId                  = null;
    private String                  deviceId                    = null;
    private double                  currentCoin                 = 0.0;
    /**
     * Declared here but not read or written anywhere in this class.
     */
    private double                  pendingAmount               = 0.0;
    /**
     * Set to 2001 when the balance covers bookPrice, 2002 when it does not, and 2003 once a
     * purchase completes. refreshState and onClick both branch on it.
     */
    private int                     dialogState                 = 2001;
    private int                     loginState                  = LOGGED_OUT_STATE;
    private UnlockHandler           messageHandler              = null;
    private UnlockListener          unlockListener              = null;
    private Dialog                  unlockDialog                = null;

    /**
     * Stays null until handlePurchaseComplete creates it, so the close paths check it before
     * cancelling.
     */
    private CountDownUnlockTimer    countDownTimer              = null;

    ///显示来源
    private int                     showFrom                    = 4001;

    /**
     * Set whenever this class closes itself, so onDetach does not send a second onUnlockDismissed.
     */
    private boolean                 dismissed                   = false;

    /**
     * Callbacks for the host. onUnlockDismissed means no purchase result is being reported.
     * onUnlockResult receives 3002 or 3003 from the countdown, or 3002 when the user closes after
     * a completed purchase.
     */
    public interface UnlockListener {

        public void onUnlockDismissed();

        public void onUnlockResult(int result);
    }

    /**
     * The bundle keys must match the ones onCreate reads. onCreate calls getArguments() without a
     * null check, so instances must be built here.
     */
    public static BookUnlockDialog newInstance(String guid, int type, double price, String userId, String deviceId, int from) {
        BookUnlockDialog dialog = new BookUnlockDialog();

        Bundle args = new Bundle();
        args.putString("bookGuid", guid);
        args.putInt("unlock_type", type);
        args.putDouble("price", price);
        args.putString("userId", userId);
        args.putString("deviceId", deviceId);
        args.putInt("showFrom", from);

        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Static, and holds the dialog only through a SoftReference, so queued messages do not keep
     * the fragment strongly reachable. Once the reference is cleared, messages are dropped.
     */
    private static class UnlockHandler extends Handler {

        private SoftReference<BookUnlockDialog> dialogRef   = null;

        public UnlockHandler(BookUnlockDialog dialog){
            this.dialogRef = new SoftReference<BookUnlockDialog>(dialog);
        }
        
        @Override
        public void handleMessage(Message msg) {            
            super.handleMessage(msg);
            // Forwards to the dialog's private dispatchMessage only while the fragment is still
            // reachable.
            if(this.dialogRef.get() != null){
                this.dialogRef.get().dispatchMessage(msg);
            }            
        }
    }

    /**
     * The no-argument constructor runs for 300 ms with a 300 ms interval, so the countdown mostly
     * goes straight to onFinish. The active flag lets the close paths suppress onFinish even if
     * cancel() comes too late.
     */
    private class CountDownUnlockTimer extends CountDownTimer {
        
        private boolean active  = true;
        
        public CountDownUnlockTimer() {
            this(300, 300);
        }

        public CountDownUnlockTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void setActive(boolean active){
            this.active = active;
        }

        @Override
        public void onFinish() {

            // Clearing the flag first makes the listener hear at most one result from each timer.
            if(this.active){
                this.active = false;

                if(null != unlockListener){

                    // The result code depends on where the dialog was opened from. 4001 reports
                    // 3002, 4002 reports 3003, and any other value reports nothing but still
                    // dismisses.
                    switch(showFrom){

                        case 4001:
                            unlockListener.onUnlockResult(3002);
                            break;

                        case 4002:
                            unlockListener.onUnlockResult(3003);
                            break;

                        default:
                            break;
                    }
                }

                dismissDialog();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if(this.active){
                // Shows whole seconds left using integer division. For example, 250 ms left gives
                // 250 / 1000 = 0.
                countDownText.setText(String.format(activityContext.getString(R.string.count_down_go_shelf), (int)(millisUntilFinished / 1000)));
                countDownText.markDirty();
            }
        }

    }

    @Override
    public void onChanged() {

    }

    public void setUnlockListener(UnlockListener listener){
        unlockListener = listener;
    }

    //if device is in landscape mode
    public boolean isLandscape(){
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Reads the logged-in user from the local database. With no user, or user id 0, it shows the
     * login prompt in a smaller 280x160 box. Otherwise it stores userId and deviceId, shows the
     * spinner and starts the load chain through claimDailyCoin in a 300x190 box. It runs from
     * bindViews and again after a successful login or recharge result.
     */
    public void refreshUserState() {

        User u = DatabaseHelper.getInstance(activityContext).findLoginUser();

        if (u == null || u.getUserID() == 0) {

            // The size change is posted so it runs after the root view is attached and has layout
            // params to change.
            rootLayout.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams params = rootLayout.getLayoutParams();
                    params.height = (int)activityContext.getResources().getDimension(R.dimen.login_register_160);
                    params.width = (int)activityContext.getResources().getDimension(R.dimen.login_register_280);
                    rootLayout.setLayoutParams(params);
                }
            });
            loginState = LOGGED_OUT_STATE;
            resultView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            coinIcon.setVisibility(View.GONE);
            contentText.setVisibility(View.GONE);
            unloginText.setVisibility(View.VISIBLE);
            confirmButton.setText(getResources().getString(R.string.login_message));

        } else {

            userId = String.valueOf(u.getUserID());
            // May return an empty id. prepareUnlockData then asks the server for a new one before
            // fetching the balance.
            deviceId = UserDeviceDao.getInstance().getDeviceId(activityContext, userId);

            unloginText.setVisibility(View.GONE);

            showLoading();


            // Either calls prepareUnlockData directly or after a network round trip. The results
            // only reach the UI through the handler, so setting loginState after this call is
            // still in time.
            claimDailyCoin();

            loginState = LOGGED_IN_STATE;
            rootLayout.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams params = rootLayout.getLayoutParams();
                    params.height = (int)activityContext.getResources().getDimension(R.dimen.login_register_190);
                    params.width = (int)activityContext.getResources().getDimension(R.dimen.login_register_300);
                    rootLayout.setLayoutParams(params);
                }
            });

        }

    }

    /**
     * Looks up every view and sets the default button layout, with the menu shown and the single
     * button hidden. It then wires the click handlers and calls refreshUserState. It relies on
     * activityContext, which onCreate sets before onCreateView runs.
     */
    private void bindViews(View view) {

        rootLayout = view.findViewById(R.id.rl_book_unlock_dialog);
        loadingView = view.findViewById(R.id.rl_load_view);
        resultView = view.findViewById(R.id.rl_rslt_view);

        menuDivider = view.findViewById(R.id.menu_line);
        menuLayout = view.findViewById(R.id.menu);
        dividerView = view.findViewById(R.id.line2);
        closeLayout = view.findViewById(R.id.ll_close);
        purchaseCompleteView = view.findViewById(R.id.rl_purchase_complete_view);

        countDownText = (TextViewComposing)view.findViewById(R.id.tv_count_down);
        contentText = (TextViewComposing)view.findViewById(R.id.tv_content);
        purchaseCompleteText = (TextViewComposing)view.findViewById(R.id.tv_purchase_complete);
        unloginText = (TextView)view.findViewById(R.id.unlogin);

        confirmButton = (Button)view.findViewById(R.id.btn_confirm);
        cancelButton = (Button)view.findViewById(R.id.btn_cancel);
        singleConfirmButton = (Button)view.findViewById(R.id.btn_single_confirm);
        closeButton = (Button)view.findViewById(R.id.btn_close);

        coinIcon = (ImageView)view.findViewById(R.id.iv_mxz);
        currentCoinText = (TextView)view.findViewById(R.id.tv_current_coin);
        buyBookText = (TextView)view.findViewById(R.id.tv_buy_this_book);

        menuLayout.setVisibility(View.VISIBLE);
        singleConfirmButton.setVisibility(View.GONE);


        closeButton.setOnClickListener(this);
        singleConfirmButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        unloginText.setOnClickListener(this);

        // Paired with removeListener in onDestroy; onChanged does nothing here.
        ShelfNotifier.getInstance().addListener(this);

        refreshUserState();

        // Extra bottom padding for landscape. It is posted so it applies after the view has been
        // laid out.
        if(isLandscape()){
            closeLayout.post(new Runnable() {
                @Override
                public void run() {
                    closeLayout.setPadding(0,0,0,(int)activityContext.getResources().getDimension(R.dimen.login_register_10));
                }
            });
        }

    }

    /**
     * Replaces the content with the error text, disables and hides the buttons, and schedules
     * MSG_CLOSE after 1500 ms. It tells the listener about the dismissal right away. Because that
     * close goes through dismissDialog, which sets dismissed, onDetach does not report it a second
     * time.
     */
    private void showError(String error) {

        unloginText.setVisibility(View.GONE);
        rootLayout.setBackgroundResource(R.drawable.toast_bg);
        loadingView.setVisibility(View.GONE);
        resultView.setVisibility(View.VISIBLE);
        contentText.setVisibility(View.GONE);
        confirmButton.setEnabled(false);
        cancelButton.setEnabled(false);
        menuDivider.setVisibility(View.GONE);
        menuLayout.setVisibility(View.GONE);

        currentCoinText.setGravity(Gravity.CENTER);
        currentCoinText.setText(error);
        if(null != messageHandler)
            messageHandler.sendEmptyMessageDelayed(MSG_CLOSE, 1500);
        
        if(null != unlockListener){
            unlockListener.onUnlockDismissed();
        }
    }
    
    /**
     * Runs on the handler's thread, so background network callbacks reach the views only through
     * these codes.
     */
    private void dispatchMessage(Message msg){

        switch(msg.what){
    		case MSG_SHOW_STATE:
    		    refreshState(dialogState);
    			break;
    			
    		case MSG_CLOSE:
    			dismissDialog();
    			break;

    		case MSG_PURCHASE_DONE:
    			handlePurchaseComplete();
    			break;
    	
    		case MSG_LOAD_ERROR:
    			showError(activityContext.getString(R.string.network_ill));
    			break;
    	
    		case MSG_NETWORK_ERROR:
    			showError(activityContext.getString(R.string.network_ill));
    			break;
    		case MSG_PURCHASE_ERROR:
    		    // The failure text "json is null" is shown as the generic network message, and any
    		    // other text is shown as is. msg.obj must carry the non-null failure text set in
    		    // showPurchaseConfirm.
    		    if("json is null".equals(msg.obj.toString())){
    		        showError(activityContext.getString(R.string.network_ill));
    		    }else{
    		        showError(msg.obj.toString());
    		    }

    		    break;
    	}
    }

    /**
     * State 2001 shows the buy layout and state 2002 the exchange layout. Either state fills in
     * the price and balance text for type 1 or type 4. The tail then hides the loader and enables
     * the buttons for any state. For example, price 30 with balance 25 gives 2002, so the balance
     * is shown in red.
     */
    private void refreshState(int state) {
        
        switch (state) {
            case 2001:
                
                showBuyLayout();//显示购买界面
                currentCoinText.setTextColor(activityContext.getResources().getColor(R.color.text_assistant_color));
                if (unlockTypeCoin == unlockType) {
                    coinIcon.setBackgroundResource(R.drawable.coin);
                    contentText.setText(String.format(activityContext.getString(R.string.book_coin), bookPrice));
                    currentCoinText.setText(String.format(activityContext.getString(R.string.current_coin), currentCoin));
                }else if (4 == unlockType){
                    coinIcon.setBackgroundResource(R.drawable.mxz);
                    ViewGroup.LayoutParams params = coinIcon.getLayoutParams();
                    params.width = (int)activityContext.getResources().getDimension(R.dimen.login_register_25);
                    params.height = (int)activityContext.getResources().getDimension(R.dimen.login_register_23);
                    coinIcon.setLayoutParams(params);
                    contentText.setText(String.format(activityContext.getString(R.string.book_coin), bookPrice));
                    currentCoinText.setText(String.format(activityContext.getString(R.string.current_mxz), currentCoin));
                }
                
                break;
            case 2002:
                
                showExchangeLayout();//显示兑换界面
                // For type 1 the confirm label becomes go_exchange, and a later tap runs
                // fetchUserInfo(true).
                if (unlockTypeCoin == unlockType) {
                    confirmButton.setText(R.string.go_exchange);
                    contentText.setText(String.format(activityContext.getString(R.string.book_coin), bookPrice));
                    currentCoinText.setText(String.format(activityContext.getString(R.string.current_coin), currentCoin));
                    currentCoinText.setTextColor(activityContext.getResources().getColor(R.color.red_1));
                    contentText.markDirty();
                }else if (4 == unlockType){
                    singleConfirmButton.setText(R.string.recharge_immediately);
                    currentCoinText.setTextColor(activityContext.getResources().getColor(R.color.red_1));
                    coinIcon.setBackgroundResource(R.drawable.mxz);
                    ViewGroup.LayoutParams params = coinIcon.getLayoutParams();
                    params.width = (int)activityContext.getResources().getDimension(R.dimen.login_register_25);
                    params.height = (int)activityContext.getResources().getDimension(R.dimen.login_register_23);
                    coinIcon.setLayoutParams(params);
                    contentText.setText(String.format(activityContext.getString(R.string.book_coin), bookPrice));
                    currentCoinText.setText(String.format(activityContext.getString(R.string.current_mxz), currentCoin));
                    contentText.markDirty();
                }
                
                break;
            default:
                break;
        }

        // This part runs for every state, including unknown ones, so the dialog always leaves the
        // loading look.
        rootLayout.setBackgroundResource(R.drawable.toast_bg);
        loadingView.setVisibility(View.GONE);
        contentText.setVisibility(View.VISIBLE);
        resultView.setVisibility(View.VISIBLE);
        menuDivider.setVisibility(View.VISIBLE);
        menuLayout.setVisibility(View.GONE);
        confirmButton.setEnabled(true);
        cancelButton.setEnabled(true);
    }
    
    /**
     * Shows a filled single button. showBuyLayout below uses a bordered one, so the two states
     * look different with the same view.
     */
    private void showExchangeLayout(){
        
        menuLayout.setVisibility(View.GONE);
        coinIcon.setVisibility(View.VISIBLE);
        singleConfirmButton.setText(R.string.go_exchange);
        singleConfirmButton.setTextColor(activityContext.getResources().getColor(R.color.white));
        singleConfirmButton.setBackgroundResource(R.drawable.textview_content_blue_50);
        closeButton.setVisibility(View.VISIBLE);
        singleConfirmButton.setVisibility(View.VISIBLE);
    }
    
    private void showBuyLayout(){
        
        closeButton.setVisibility(View.VISIBLE);
        confirmButton.setText(R.string.buy_this_book);
        menuLayout.setVisibility(View.GONE);
        coinIcon.setVisibility(View.VISIBLE);
        singleConfirmButton.setVisibility(View.VISIBLE);
        singleConfirmButton.setText(R.string.buy_this_book);
        singleConfirmButton.setTextColor(activityContext.getResources().getColor(R.color.blue));
        singleConfirmButton.setBackgroundResource(R.drawable.textview_border_blue_50);
        
    }

    /**
     * If there is no user, or no stored delta above 0, it goes straight to prepareUnlockData.
     * Otherwise it posts the claim and continues only after a successful reply. Any server or
     * transport error shows the network error, and the balance is never fetched.
     */
    private void claimDailyCoin() {
        
        final User user = DatabaseHelper.getInstance(activityContext).findLoginUser();

        if(user == null || user.getDeltaHotPointCount() <= 0){
            prepareUnlockData();
            return;
        }

        // The thread only builds the request and queues it; Volley's queue does the network work.
        Thread dailyCoinRead = new Thread(new Runnable() {
            @Override
            public void run() {

                EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.BASIC_URL
                        + "/core/my/coin/read/add", null, new Response.Listener<JSONObject>() {
                    
                    @Override
                    public void onResponse(JSONObject resObj) {
                        if (ResponseHeaderParser.hasError(resObj)) {
                            if(null != messageHandler)
                                messageHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
                        } else {
                            // The stored delta is reset to 0 before continuing, so the next open
                            // skips the claim.
                            HotPointDao.getInstance().saveDeltaHotPoint(activityContext, 0, user.getUserID());

                            prepareUnlockData();
                        }
                    }
                }, new Response.ErrorListener() {
                    
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(null != messageHandler)
                            messageHandler.sendEmptyMessage(MSG_NETWORK_ERROR);                        
                    }
                });
                RequestQueueHolder.getInstance().addRequest(request);
                
            }
            
        });
        
        dailyCoinRead.start();
    }

    
    /**
     * Sends the encrypted, Base64-encoded user id and reads userMXZ from the decrypted Body. With
     * showRecharge true it opens CoinToMxzDialog. Otherwise it sets dialogState and posts
     * MSG_SHOW_STATE. It dereferences findLoginUser() directly, so it must only run while a user
     * is logged in.
     */
    private void fetchUserInfo(final boolean showRecharge){

        User user = DatabaseHelper.getInstance(activityContext).findLoginUser();
        // With user id 0 nothing is sent and no message is posted.
        if(0 != user.getUserID()){
            byte[] bytes = CryptoUtil.encryptToBytes(String.valueOf(user.getUserID()), true);
            String tmp = Base64.encode(bytes);
            // Line breaks are removed so the encoded id stays a single URL fragment.
            tmp = tmp.replace("\r", "");
            tmp = tmp.replace("\n", "");
            String url = URLS.GET_USER_INFO + tmp;
            
            EncodedJsonRequest jor = new EncodedJsonRequest(
                    Request.Method.GET,
                    url,
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (ResponseHeaderParser.hasError(response)) {
                                                            
                                if(null != messageHandler){
                                    messageHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
                                }
                                
                            } else {
                                
                                String body = CryptoUtil.decrypt(response.optString("Body"));
                                                        
                                try {
                                    JSONObject object = new JSONObject(body);
                                    
                                    if(showRecharge){
                                        // optInt returns 0 when the key is missing, so a body
                                        // without userMXZ counts as an empty balance.
                                        currentCoin = object.optInt("userMXZ");
                                        if(null != getActivity())
                                            CoinToMxzDialog.newInstance().show(getActivity().getSupportFragmentManager(), "coinToMxzDialog");
                                    }else{
                                        currentCoin = object.optInt("userMXZ");
                                        // For example, userMXZ 12 with price 15 gives 2002, and 15
                                        // with price 15 gives 2001.
                                        if(currentCoin >= bookPrice)
                                            dialogState = 2001;
                                        else
                                            dialogState = 2002;
                                        if(null != messageHandler)
                                            messageHandler.sendEmptyMessage(MSG_SHOW_STATE);
                                    }
                                    
                                } catch (JSONException e) {

                                    if(null != messageHandler){
                                        messageHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
                                    }

                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        
                            if(null != messageHandler)
                                messageHandler.sendEmptyMessage(MSG_NETWORK_ERROR);

                            Logger.logDebug(error.getMessage());
                        }
                    }
            );
            
            RequestQueueHolder.getInstance().addRequest(jor);
        }
    }
    
    /**
     * Fills currentCoin from the service's float balance and picks dialogState the same way
     * fetchUserInfo(false) does. It uses the userId and deviceId fields as they stand when the
     * call is made.
     */
    private void fetchCoinBalance() {

        ServiceHub.getInstance().fetchBalance(new PurchaseService.MxbCallback() {
            
            @Override
            public void onBalance(float balance) {
                currentCoin = balance;
                // Equal values count as enough: a balance of 50.0 with a price of 50.0 gives 2001.
                if (currentCoin  >= bookPrice)
                    dialogState = 2001;
                else
                    dialogState = 2002;
                
                if(null != messageHandler)
                    messageHandler.sendEmptyMessage(MSG_SHOW_STATE);                
            }
        }, userId, deviceId);
        
    }
    
    /**
     * Shows only the spinner on a transparent background, with every button hidden or disabled so
     * taps cannot start a second action mid-request.
     */
    private void showLoading(){
        
        rootLayout.setBackgroundResource(R.drawable.alpha);
        loadingView.setVisibility(View.VISIBLE);
        currentCoinText.setVisibility(View.VISIBLE);
        buyBookText.setVisibility(View.GONE);
        resultView.setVisibility(View.GONE);
        singleConfirmButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        confirmButton.setEnabled(false);
        cancelButton.setEnabled(false);
        menuDivider.setVisibility(View.GONE);
        menuLayout.setVisibility(View.GONE);
        
    }
    
    /**
     * Records state 2003 and adds the book to PurchaseCache. It uses the local database copy if
     * there is one, or a placeholder with load state -1 and 0 percent. It then closes the dialog,
     * starts the result countdown and posts BusBookUnlocked. The book in that event is null when
     * it was not found locally.
     */
    private void handlePurchaseComplete(){
        
        dialogState = 2003;
        
        loadingView.setVisibility(View.GONE);
        
        DatabaseHelper dh = DatabaseHelper.getInstance(activityContext);
        Book book = dh.findBookByGuid(bookGuid);
        PurchaseBook pb = null;
        if(null == book){
            
            pb = new PurchaseBook();
            pb.setGUID(bookGuid);
            pb.setUnlockType(unlockType);
            pb.setLoadState(-1);
            pb.setDownloadPercent(0);
            
        }else{
            pb = BookConverter.toPurchaseBook(book);
        }
        
        PurchaseCache.getInstance().addBook(pb);
        
        // The dialog closes before the timer starts. The timer's own dismissDialog call later is a
        // no-op because isVisible() is then false.
        dismissDialog();

        countDownTimer = new CountDownUnlockTimer();
        if(null != countDownTimer)
            countDownTimer.start();
        
        AppBus.getInstance().post(new BusBookUnlocked(book, 0));
        
    }
    
    /**
     * Builds a non-cancelable confirm dialog with the price in its text. Confirming shows the
     * spinner and submits a PurchaseHistory for the current user, device and book. Success stores
     * the new count locally and posts MSG_PURCHASE_DONE; failure posts MSG_PURCHASE_ERROR with its
     * text. Cancelling closes only the confirm dialog, leaving the unlock dialog as it was.
     */
    private void showPurchaseConfirm() {

        unlockDialog = DialogFactory.buildDefaultDialog(activityContext);
        
        String message = null;
        
        if(unlockTypeCoin == unlockType){
            
            message = getResources().
                    getString(R.string.sure_mxb_to_buy, bookPrice);

        }else{
            
            message = getResources().
                    getString(R.string.sure_mxz_to_buy, bookPrice);
        }
        

        ((MaterialDialog)unlockDialog)
                .getBuilder()
                .cancelable(false)
                .content(message)
                .positiveText(getResources().getString(R.string.confirm_message))

                .onPositive(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                        showLoading();
                        
                        PurchaseHistory ph = new PurchaseHistory();
                        ph.setUserId(userId);
                        ph.setDeviceId(deviceId);
                        ph.setGuid(bookGuid);
                        ph.setUsedCoinNum(bookPrice);

                        ServiceHub.getInstance().submitPurchase(new PurchaseService.PurchaseCallback() {
                            
                            @Override
                            public void onSuccess() {
                                // The stored count is truncated to int: 100 - 30.5 = 69.5 is saved
                                // as 69. Integer.valueOf needs userId to be numeric, which holds
                                // when refreshUserState set it from getUserID.
                                DatabaseHelper.getInstance(activityContext).updateHotPointCount(Integer.valueOf(userId), (int)(currentCoin - bookPrice));
                                
                                if(null != messageHandler)
                                    messageHandler.sendEmptyMessage(MSG_PURCHASE_DONE);
                            }
                            
                            @Override
                            public void onFailure(String msg) {

                                if(null != messageHandler){

                                    Message msg2 = messageHandler.obtainMessage();
                                    msg2.what = MSG_PURCHASE_ERROR;
                                    msg2.obj = msg;
                                    messageHandler.sendMessage(msg2);
                                }
                            }
                        }, ph);
                        
                    }

                })

                .negativeText(getResources().getString(R.string.cancel_message))
                .onNegative(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                          .show();

    }
    
    /**
     * The flag is set even when nothing is visible, so repeated calls from showError, the timer or
     * the buttons are harmless and onDetach stays quiet.
     */
    private void dismissDialog(){
        
        dismissed = true;

        if (isVisible()){
            dismiss();
        }
    }

    /**
     * Request 1 (login from the confirm button) and request 2 (recharge) reload the user and
     * balance on RESULT_OK. RESULT_CANCELED for any request closes the dialog and reports a
     * dismissal.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK){

            switch (requestCode){

                case 1:
                case 2:
                    refreshUserState();
                    break;
            }

        }else if(resultCode == Activity.RESULT_CANCELED) {

            dismissed = true;

            if (isVisible()) {
                // Uses dismissAllowingStateLoss because results can arrive around the time the
                // host saves its state, where dismiss() would throw.
                dismissAllowingStateLoss();
            }

            if (null != unlockListener) {
                unlockListener.onUnlockDismissed();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Close and cancel stop any countdown and report 3002 after a completed purchase, or a
     * dismissal otherwise. Both confirm buttons open login when logged out. When logged in they
     * branch on dialogState: purchase confirm, exchange or recharge, or the same finish as close.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_close:
            case R.id.btn_cancel:

                // setActive(false) comes before cancel, so a pending onFinish cannot report a
                // second result.
                if(null != countDownTimer){
                    countDownTimer.setActive(false);
                    countDownTimer.cancel();
                }

                if (dialogState == 2003){
                    if(null != unlockListener){
                        unlockListener.onUnlockResult(3002);
                    }
                }else{
                    if(null != unlockListener){
                        unlockListener.onUnlockDismissed();
                    }
                }
                dismissDialog();
                break;
            case R.id.btn_confirm:
            case R.id.btn_single_confirm:

                if(loginState == LOGGED_OUT_STATE){

                    // The request code 1 is what makes onActivityResult call refreshUserState
                    // after a successful login.
                    startActivityForResult(new Intent(activityContext, LoginActivity.class), 1);
                    ((Activity)activityContext).overridePendingTransition(R.anim.anim_login_up, 0);

                }else{

                    switch (dialogState) {

                        case 2001:

                            showPurchaseConfirm();
                            break;

                        case 2002:

                            // Type 1 goes through fetchUserInfo(true), which opens the exchange
                            // dialog. Type 4 opens recharge with request code 2.
                            if (unlockTypeCoin == unlockType)
                                fetchUserInfo(true);
                            else if (4 == unlockType){
                                //去充值
                                Intent intent = new Intent(activityContext, RechargeActivity.class);
                                // Both amounts are truncated for the extras: price 30.9 becomes 30
                                // and a balance of 12.7 becomes 12.
                                intent.putExtra("NEED_MXB", (int)bookPrice);
                                intent.putExtra("TOTAL_MXB", (int)currentCoin);
                                intent.putExtra("TYPE", 0);
                                startActivityForResult(intent, 2);
                            }
                            break;

                        case 2003:

                            if(null != countDownTimer){
                                countDownTimer.setActive(false);
                                countDownTimer.cancel();
                            }

                            if(null != unlockListener)
                                unlockListener.onUnlockResult(3002);

                            dismissDialog();
                            break;
                    }

                }

                break;

            // BookDetailActivity starts login with request code 0 from the activity itself, so
            // that result goes to the activity, not to this fragment's onActivityResult. Other
            // hosts get a plain start. The cast assumes the context is an Activity, which holds
            // for getActivity().
            case R.id.unlogin:  //跳转第登入页面

                Intent loginActivity = new Intent(activityContext, LoginActivity.class);
                loginActivity.putExtra("type", 1);
                if(activityContext instanceof BookDetailActivity){
                    ((BookDetailActivity)activityContext).startActivityForResult(loginActivity,0);
                    ((BookDetailActivity)activityContext).overridePendingTransition(R.anim.anim_login_up,0);
                }else{
                    activityContext.startActivity(loginActivity);
                    ((Activity)activityContext).overridePendingTransition(R.anim.anim_login_up,0);
                }
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    
        super.onCreate(savedInstanceState);
        
        // Cached here for every later lookup, including callbacks that run after the view changes.
        activityContext = getActivity();
        
        Bundle args = getArguments();
        userId = args.getString("userId");
        bookGuid = args.getString("bookGuid");
        unlockType = args.getInt("unlock_type", unlockTypeCoin);
        deviceId = args.getString("deviceId");
        bookPrice = args.getDouble("price");
        // A missing key reads as 0, in which case the countdown reports no result.
        showFrom = args.getInt("showFrom");

        // Created in onCreate so the handler is bound to the thread running the fragment
        // lifecycle. onDetach removes it.
        messageHandler = new UnlockHandler(this);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
        // The window feature must be requested before the content is inflated and attached, or the
        // window rejects it.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The transparent window lets the root view's own drawable, toast_bg or alpha, act as the
        // dialog background.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(false);
        
        View view = inflater.inflate(R.layout.dialog_book_unlock_layout, container, false);        
        bindViews(view);
        
        return view;
    }
    
    @Override
    public void onDestroy() {

        // Removes the listener added in bindViews.
        ShelfNotifier.getInstance().removeListener(this);
        super.onDestroy();
    }

    /**
     * Drops pending messages and nulls the handler, so later network callbacks fail their null
     * checks and touch no views. If the dialog was removed without dismissDialog, the listener is
     * told about the dismissal here.
     */
    @Override
    public void onDetach() {

        super.onDetach();

        if(null != messageHandler){
            messageHandler.removeCallbacksAndMessages(null);
            messageHandler = null;
        }

        if(!dismissed){
            if (null != unlockListener) {
                unlockListener.onUnlockDismissed();
            }
        }

    }

    @Override
    public void onStart() {
    
        super.onStart();
    }
    
    /**
     * Fetches the balance directly when a device id is known. Otherwise it first requests a guid,
     * stores it in the field and in UserDeviceDao, then fetches. A guid error shows the load
     * error. An unlockType other than 1 or 4 fetches nothing and stays on the spinner.
     */
    public void prepareUnlockData(){

        if(!TextUtils.isEmpty(deviceId)){
            if (unlockTypeCoin == unlockType)
                fetchCoinBalance();
            else if (4 == unlockType)
                fetchUserInfo(false);
        }else{

            ServiceHub.getInstance().requestGuid(new GuidProvider.GuidCallback() {

                @Override
                public void onGuid(String guid) {
                    deviceId = guid;

                    if (unlockTypeCoin == unlockType)
                        fetchCoinBalance();
                    else if (4 == unlockType)
                        fetchUserInfo(false);

                    // Persisted so the next refreshUserState reads it from UserDeviceDao and skips
                    // this request.
                    UserDeviceDao.getInstance().updateDeviceId(activityContext, userId, deviceId);
                }
                @Override
                public void onError2(String errorMsg) {
                    if(null != messageHandler){
                        messageHandler.sendEmptyMessage(MSG_LOAD_ERROR);
                    }
                }
            }, "2", AccountUtil.getInstance().getDeviceInfo());
        }
    }
    
    /**
     * With no active network the fragment is never added, so none of its lifecycle runs. The
     * listener hears the dismissal only if setUnlockListener was called before show.
     */
    @Override
    public void show(FragmentManager manager, String tag) {

        if(null == ServiceHub.getInstance().getActiveNetwork(AppUtils.getContext())){

            if(null != unlockListener){
                unlockListener.onUnlockDismissed();
            }
            
            Toast.makeText(AppUtils.getContext(), R.string.str_net_error, Toast.LENGTH_SHORT).show();
        }else{
            super.show(manager, tag);
        }
    }

}
