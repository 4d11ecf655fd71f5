/*
 * Sends named analytics events to Umeng through MobclickAgent, using an application context held
 * in a static field. A few methods instead forward detailed click records to BookJsonStore,
 * together with the app's channel. getInstance must run before any tracking call, because it sets
 * that context. Each call to getInstance also writes "{}" to dataCollection.json under
 * APP_ROOT_PATH through FileUtils. Most methods send one fixed event ID; a few also pass a
 * caller-given string as the event label.
 */
package com.syviria.dreambook.util;

import android.content.Context;

import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.constant.MXRConstant;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

public class EventTracker {
    /**
     * Static, so it is shared by all callers and replaced on every getInstance call.
     */
    private static Context appContext;
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static EventTracker instance = null;

    /**
     * Private, so getInstance, which sets appContext, is the only way to obtain the tracker.
     */
    private EventTracker() {
    }

    /**
     * The file write and the context update run on every call, not just the first, so each call
     * does disk work.
     */
    public static EventTracker getInstance(Context context) {
        try {
            String initialContent = "{}";
            FileUtils.createFileWithContent(MXRConstant.APP_ROOT_PATH + "dataCollection.json", initialContent);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Every call replaces the shared context, so events use the application context of the
        // context given most recently.
        appContext = context.getApplicationContext();
        if (instance == null) {
            instance = new EventTracker();
        }
        return instance;
    }

    /**
     * Every no-argument method follows this pattern. The string is the event ID reported to Umeng,
     * so renaming it reports under a new ID and splits the counts.
     */
    public void trackPressDownload() {
        MobclickAgent.onEvent(appContext, "pressDownload");
    }

    public void trackPressReadThrough() {
        MobclickAgent.onEvent(appContext, "pressReadThrough");
    }

    /**
     * Offline press events, one ID per content type. The online group below uses the same type
     * names with "Online" in place of "Offline".
     */
    public void trackPressOfflineFaceRecord() {
        MobclickAgent.onEvent(appContext, "pressOfflineFaceRecord");
    }

    public void trackPressOfflineAudio() {
        MobclickAgent.onEvent(appContext, "pressOfflineAudio");
    }

    public void trackPressOfflineImage() {
        MobclickAgent.onEvent(appContext, "pressOfflineImage");
    }

    public void trackPressOfflineModel() {
        MobclickAgent.onEvent(appContext, "pressOfflineModel");
    }

    public void trackPressOfflineVideo() {
        MobclickAgent.onEvent(appContext, "pressOfflineVideo");
    }

    public void trackPressOfflineWebsite() {
        MobclickAgent.onEvent(appContext, "pressOfflineWebsite");
    }

    /**
     * Offline UGC variants; the ID inserts "UGC" after "pressOffline".
     */
    public void trackPressOfflineUgcAudio() {
        MobclickAgent.onEvent(appContext, "pressOfflineUGCAudio");
    }

    public void trackPressOfflineUgcImage() {
        MobclickAgent.onEvent(appContext, "pressOfflineUGCImage");
    }

    public void trackPressOfflineUgcVideo() {
        MobclickAgent.onEvent(appContext, "pressOfflineUGCVideo");
    }

    public void trackPressOfflineUgcWebsite() {
        MobclickAgent.onEvent(appContext, "pressOfflineUGCWebsite");
    }

    /**
     * Online counterparts of the offline press events.
     */
    public void trackPressOnlineAudio() {
        MobclickAgent.onEvent(appContext, "pressOnlineAudio");
    }

    public void trackPressOnlineImage() {
        MobclickAgent.onEvent(appContext, "pressOnlineImage");
    }

    public void trackPressOnlineModel() {
        MobclickAgent.onEvent(appContext, "pressOnlineModel");
    }

    public void trackPressOnlineVideo() {
        MobclickAgent.onEvent(appContext, "pressOnlineVideo");
    }

    public void trackPressOnlineWebsite() {
        MobclickAgent.onEvent(appContext, "pressOnlineWebsite");
    }

    /**
     * Online UGC variants, built the same way as the offline ones.
     */
    public void trackPressOnlineUgcAudio() {
        MobclickAgent.onEvent(appContext, "pressOnlineUGCAudio");
    }

    public void trackPressOnlineUgcImage() {
        MobclickAgent.onEvent(appContext, "pressOnlineUGCImage");
    }

    public void trackPressOnlineUgcVideo() {
        MobclickAgent.onEvent(appContext, "pressOnlineUGCVideo");
    }

    public void trackPressOnlineUgcWebsite() {
        MobclickAgent.onEvent(appContext, "pressOnlineUGCWebsite");
    }

    /**
     * Photo and video capture events.
     */
    public void trackPressRecordVideo() {
        MobclickAgent.onEvent(appContext, "pressRecordVideo");
    }

    public void trackPressContinueTakePhoto() {
        MobclickAgent.onEvent(appContext, "pressContinueTakePhoto");
    }

    public void trackPressTakePhotoShare() {
        MobclickAgent.onEvent(appContext, "pressTakePhotoShare");
    }

    /**
     * Share events by entry point. More share IDs, for the book detail, offline and online
     * screens, follow further down.
     */
    public void trackPressShareFromAbout() {
        MobclickAgent.onEvent(appContext, "pressShareFromAbout");
    }

    public void trackPressShareFromBookStore() {
        MobclickAgent.onEvent(appContext, "pressShareFromBookStore");
    }

    /**
     * UGC content-type event, sent without a press prefix.
     */
    public void trackUgcImage() {
        MobclickAgent.onEvent(appContext, "UGCImage");
    }

    /**
     * Records a book opening through BookJsonStore only; nothing is sent to Umeng here.
     */
    public void saveDataCollection(String bookGuid) {
        BookJsonStore.getInstance().recordOpenBook(bookGuid);
    }

    /**
     * Casts the application context to MainApplication to read its channel, then passes the tag,
     * content id and channel to BookJsonStore. If the application object is not a MainApplication,
     * the cast throws ClassCastException.
     */
    public void saveDataEntry(String tagName, String contentId) {
        String channel = ((MainApplication) appContext.getApplicationContext()).getChannel();
        BookJsonStore.getInstance().recordDownloadClick(tagName, contentId, channel);
    }

    /**
     * Uses the same channel lookup as saveDataEntry and forwards the four arguments unchanged to
     * recordUgcClick.
     */
    public void saveDataEntryWithTag(String category, String itemName, String userId, String tag) {
        String channel = ((MainApplication) this.appContext.getApplicationContext()).getChannel();
        BookJsonStore.getInstance().recordUgcClick(category, itemName, userId, tag, channel);
    }

    /**
     * Uses the same channel lookup and forwards all five arguments, including the flag, to
     * recordHotPointClick.
     */
    public void saveDataEntryFlagged(String category, String name, String id, boolean flag, String extra) {
        String channel = ((MainApplication) this.appContext.getApplicationContext()).getChannel();
        BookJsonStore.getInstance().recordHotPointClick(category, name, id, flag, extra, channel);
    }

    /**
     * Bookshelf and book store screen events.
     */
    public void trackBookshelfClick() {
        MobclickAgent.onEvent(appContext, "Bookshelf_Click");
    }

    public void trackBookStoreRecommendClick() {
        MobclickAgent.onEvent(appContext, "BookStore_Recommend_Click");
    }

    public void trackBookStoreSpecialItemBookCoverClick() {
        MobclickAgent.onEvent(appContext, "BookStore_SpecialItemBookCover_Click");
    }

    public void trackBookStoreReturnScanShake() {
        MobclickAgent.onEvent(appContext, "BookStore_returnScan_shake");
    }

    /**
     * DreamCircle events, one ID per action.
     */
    public void trackDreamCircleAddClick() {
        MobclickAgent.onEvent(appContext, "DreamCircle_Add_Click");
    }

    public void trackDreamCirclePublishClick() {
        MobclickAgent.onEvent(appContext, "DreamCircle_Publish_Click");
    }

    public void trackDreamCircleDetailClick() {
        MobclickAgent.onEvent(appContext, "DreamCircle_Detail_Click");
    }

    public void trackDreamCircleCommentClick() {
        MobclickAgent.onEvent(appContext, "DreamCircle_Comment_Click");
    }

    public void trackDreamCircleLikeClick() {
        MobclickAgent.onEvent(appContext, "DreamCircle_Like_Click");
    }

    public void trackDreamCircleForwardingClick() {
        MobclickAgent.onEvent(appContext, "DreamCircle_Forwarding_Click");
    }

    public void trackDreamCircleTopTopicClick() {
        MobclickAgent.onEvent(appContext, "DreamCircle_Toptopic_Click");
    }

    public void trackDreamCircleTopicShareClick() {
        MobclickAgent.onEvent(appContext, "DreamCircle_TopicShare_Click");
    }

    public void trackDreamCircleBookClick() {
        MobclickAgent.onEvent(appContext, "DreamCircle_Book_click");
    }

    /**
     * Book store read-scan event.
     */
    public void trackBookStoreReadScanClick() {
        MobclickAgent.onEvent(appContext, "BookStore_ReadScan_Click");
    }

    /**
     * Reading page events. The book page has separate IDs below, so the two pages are counted
     * apart.
     */
    public void trackReadingPagePressDownload() {
        MobclickAgent.onEvent(appContext, "Reading_page_pressDownload");
    }

    public void trackReadingPagePressChange() {
        MobclickAgent.onEvent(appContext, "Reading_page_pressChange");
    }

    public void trackGuideToTopic() {
        MobclickAgent.onEvent(appContext, "guide_to_topic");
    }

    /**
     * Book detail screen events for comments, tags and details.
     */
    public void trackBookComment() {
        MobclickAgent.onEvent(appContext, "book_comment");
    }

    public void trackBookAllComments() {
        MobclickAgent.onEvent(appContext, "book_AllComments");
    }

    public void trackBookTag() {
        MobclickAgent.onEvent(appContext, "book_tag");
    }

    public void trackBookDetail() {
        MobclickAgent.onEvent(appContext, "book_detail");
    }

    public void trackBookPagePressDownload() {
        MobclickAgent.onEvent(appContext, "book_page_pressDownload");
    }

    public void trackBookPagePressChange() {
        MobclickAgent.onEvent(appContext, "book_page_pressChange");
    }

    /**
     * Message guide and time setting events.
     */
    public void trackMyMessageGuide() {
        MobclickAgent.onEvent(appContext, "myMessage_guide");
    }

    public void trackTimeSetting() {
        MobclickAgent.onEvent(appContext, "time_setting");
    }

    /**
     * Share events from the book detail, offline and online screens, counted apart from the share
     * IDs above.
     */
    public void trackPressShareFromBookDetail() {
        MobclickAgent.onEvent(appContext, "pressShareFromBookDetail");
    }

    public void trackPressShareFromOffline() {
        MobclickAgent.onEvent(appContext, "pressShareFromOffline");
    }

    public void trackPressShareFromOnline() {
        MobclickAgent.onEvent(appContext, "pressShareFromOnline");
    }

    /**
     * Reading and scan control events.
     */
    public void trackPressContinueRead() {
        MobclickAgent.onEvent(appContext, "pressContinueRead");
    }

    public void trackPressChangeMarker() {
        MobclickAgent.onEvent(appContext, "pressChangeMarker");
    }

    public void trackPressScanGallery() {
        MobclickAgent.onEvent(appContext, "pressScanGallery");
    }

    public void trackPressCheckIn() {
        MobclickAgent.onEvent(appContext, "pressCheckIn");
    }

    public void trackPressFullScreen() {
        MobclickAgent.onEvent(appContext, "pressFullScreen");
    }

    /**
     * Book-related actions, each with its own ID.
     */
    public void trackGoBuyEntityBook() {
        MobclickAgent.onEvent(appContext, "goBuyEntityBook");
    }

    public void trackShowPublisherDetailInfo() {
        MobclickAgent.onEvent(appContext, "showPublisherDetailInfo");
    }

    public void trackProbationClick() {
        MobclickAgent.onEvent(appContext, "probationClick");
    }

    public void trackCollectBook() {
        MobclickAgent.onEvent(appContext, "collectBook");
    }

    /**
     * DIY book events.
     */
    public void trackUploadDiyBook() {
        MobclickAgent.onEvent(appContext, "uploadDiyBook");
    }

    public void trackPressDiyUnderGraph() {
        MobclickAgent.onEvent(appContext, "pressDIYUnderGraph");
    }

    public void trackClickPlus() {
        MobclickAgent.onEvent(appContext, "ClickPlus");
    }

    /**
     * Download button events, with one ID per screen so each entry point is counted separately.
     */
    public void trackCircularButtonClickDownload() {
        MobclickAgent.onEvent(appContext, "CircularButtonClickDownload");
    }

    public void trackBookDetailClickDownload() {
        MobclickAgent.onEvent(appContext, "BookDetailClickDownload");
    }

    public void trackReadHistoryLongpressBookEditor() {
        MobclickAgent.onEvent(appContext, "ReadHistoryLongpressBookEditor");
    }

    /**
     * Scan and home screen button events.
     */
    public void trackPressScanChannelButton() {
        MobclickAgent.onEvent(appContext, "PressScanChannelButton");
    }

    public void trackPressArScanPutButton() {
        MobclickAgent.onEvent(appContext, "PressARScanPutButton");
    }

    public void trackPressArScanViewDetailButton() {
        MobclickAgent.onEvent(appContext, "PressARScanViewDetailButton");
    }

    public void trackPressFilterButton() {
        MobclickAgent.onEvent(appContext, "PressFilterButton");
    }

    public void trackPressHomeButton() {
        MobclickAgent.onEvent(appContext, "PressHomeButton");
    }

    public void trackPressItemBookCoverButton() {
        MobclickAgent.onEvent(appContext, "PressItemBookCoverButton");
    }

    public void trackPressQrCodeScanButton() {
        MobclickAgent.onEvent(appContext, "PressQRcodeScanButton");
    }

    public void trackPressArScanButton() {
        MobclickAgent.onEvent(appContext, "PressARScanButton");
    }

    public void trackUgcRecording() {
        MobclickAgent.onEvent(appContext, "UGCRecording");
    }

    /**
     * Uses the three-argument onEvent, so the tag becomes the label, and Umeng counts each label
     * value separately under one event ID.
     */
    public void trackFloorSeeMoreButton(String tag) {
        MobclickAgent.onEvent(appContext, "PressFloorSeeMoreButton", tag);
    }

    public void trackUgcVideo() {
        MobclickAgent.onEvent(appContext, "UGCVideo");
    }

    /**
     * The label is the item name; each distinct name is counted separately.
     */
    public void trackItemButton(String itemName) {
        MobclickAgent.onEvent(appContext, "PressItemButton", itemName);
    }

    /**
     * The event ID is sent exactly as written.
     */
    public void trackPressUgcFaceRecord() {
        MobclickAgent.onEvent(appContext, "pressUGCFaceRecrod");
    }

    /**
     * The label is the type name.
     */
    public void trackTypeButton(String typeName) {
        MobclickAgent.onEvent(appContext, "PressTypeButton", typeName);
    }

    public void trackPressUgcAddPage() {
        MobclickAgent.onEvent(appContext, "pressUGCAddPage");
    }

    /**
     * The label is the taste name.
     */
    public void trackTasteButton(String tasteName) {
        MobclickAgent.onEvent(appContext, "PressTasteButton", tasteName);
    }

    public void trackPressUgcAddComment() {
        MobclickAgent.onEvent(appContext, "pressUGCAddComment");
    }

    /**
     * The label is the button name.
     */
    public void trackPressButton(String buttonName) {
        MobclickAgent.onEvent(appContext, "PressPressButton", buttonName);
    }

    public void trackUgcWeb() {
        MobclickAgent.onEvent(appContext, "UGCWeb");
    }

    /**
     * The search keyword is sent as the label, so each distinct keyword is counted separately.
     */
    public void trackItemListSearchButton(String keyword) {
        MobclickAgent.onEvent(appContext, "pressItemListSearchButton", keyword);
    }

    public void trackPressUgc() {
        MobclickAgent.onEvent(appContext, "pressUGC");
    }

    /**
     * The label is the banner name.
     */
    public void trackBannerButton(String bannerName) {
        MobclickAgent.onEvent(appContext, "PressBannerButton", bannerName);
    }

    /**
     * Profile edit events, one per field.
     */
    public void trackChangeUserHeadImage() {
        MobclickAgent.onEvent(appContext, "changeUserHeadImage");
    }

    public void trackChangeUserNickName() {
        MobclickAgent.onEvent(appContext, "changeUserNickName");
    }

    public void trackChangeUserAge() {
        MobclickAgent.onEvent(appContext, "changeUserAge");
    }

    public void trackChangeUserGender() {
        MobclickAgent.onEvent(appContext, "changeUserGender");
    }

    public void trackChangeUserGrade() {
        MobclickAgent.onEvent(appContext, "changeUserGrade");
    }

    public void trackChangeUserAttention() {
        MobclickAgent.onEvent(appContext, "changeUserAttention");
    }

    /**
     * Events for cancelling and finishing the child info edit.
     */
    public void trackCancelChildInfoEdit() {
        MobclickAgent.onEvent(appContext, "cancelChildInfoEdit");
    }

    public void trackFinishChildInfoEdit() {
        MobclickAgent.onEvent(appContext, "finishChildInfoEdit");
    }

    /**
     * Account events.
     */
    public void trackBindPhone() {
        MobclickAgent.onEvent(appContext, "bindPhone");
    }

    public void trackForgetPassword() {
        MobclickAgent.onEvent(appContext, "forgetPassword");
    }

    public void trackLoginRegisterDeclare() {
        MobclickAgent.onEvent(appContext, "loginRegisterDeclare");
    }

    /**
     * Book creation and purchase events.
     */
    public void trackCreateNewBook() {
        MobclickAgent.onEvent(appContext, "creatNewBook");
    }

    public void trackBuyMxb() {
        MobclickAgent.onEvent(appContext, "buyMXB");
    }

    /**
     * Navigation events.
     */
    public void trackGoToBookMy() {
        MobclickAgent.onEvent(appContext, "goToBookMy");
    }

    public void trackGoToScan() {
        MobclickAgent.onEvent(appContext, "goToScan");
    }

    /**
     * pressSearch and PressSearchButton are separate IDs, so their counts stay apart.
     */
    public void trackPressSearch() {
        MobclickAgent.onEvent(appContext, "pressSearch");
    }

    public void trackPressSearchButton() {
        MobclickAgent.onEvent(appContext, "PressSearchButton");
    }

    /**
     * The last event; like all the others, it relies on getInstance having set appContext.
     */
    public void trackPressClassificationButton() {
        MobclickAgent.onEvent(appContext, "PressClassificationButton");
    }
}
