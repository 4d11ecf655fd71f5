/*
 * Gathers locally stored reading, hot-spot, download, share and link records into one JSON report
 * and posts it to a remote endpoint, or fetches a remote rule that chooses between uploading now
 * and scheduling a repeating alarm. Intents with action 0, sent by startAction and by
 * AlarmReceiver, run buildReport; action 1, or no action extra, runs fetchUploadRule. buildReport
 * fills the payload field through addDeviceInfo, which must run first because it creates the
 * customInfo array, and then the add* methods, which append entries and delete their source
 * tables. When the upload cannot go through, processCustomInfo writes the report's entries back to
 * local storage through the save* methods.
 */
package com.syviria.collection;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.collection.config.ApiUrls;
import com.syviria.collection.queue.VolleyQueue;
import com.syviria.collection.http.CollectRequest;
import com.syviria.collection.http.ResponseParser;
import com.syviria.collection.model.ResponseHeader;
import com.syviria.collection.util.AppStorage;
import com.syviria.collection.util.PayloadCodec;
import com.syviria.collection.model.BookDownloadEntity;
import com.syviria.collection.model.BookHotRead;
import com.syviria.collection.model.BookReadTime;
import com.syviria.collection.model.BookRelevanceEntity;
import com.syviria.collection.model.LinkEntity;
import com.syviria.collection.model.ShareEntity;
import com.syviria.collection.model.UGCHotSpot;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background service that assembles and delivers aggregated reading and
 * interaction records to the remote analytics endpoint.  The service is
 * driven by the "action" {@link Intent} extra: 0 builds and uploads the
 * report, while 1 fetches the collection rule from the remote configuration
 * API and schedules recurring uploads via {@link AlarmManager}.
 *
 * <p>All locally stored records (book read times, hot reads, UGC hot spots,
 * downloads, shares and link events) are enumerated via ActiveAndroid's
 * {@link Select} query builder, packed into a single JSON document and
 * removed from the local database, and the document is then posted to the
 * API behaviours endpoint.</p>
 */
public class DataCollectService extends Service {

    /**
     * Report under construction. Each buildReport replaces it, and processPending and
     * uploadPayload read it.
     */
    private JSONObject payload;
    /**
     * Repeating-alarm broadcast that this instance last registered, kept so that a new rule can
     * cancel it before scheduling again.
     */
    private PendingIntent alarmIntent;

    /**
     * Created at construction, so it uses the looper of the thread that builds the service. A
     * message with what 1 builds and uploads a report; other codes are ignored.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    buildReport();
                    break;
            }
        }
    };

    /**
     * Action 0 builds the report and action 1 fetches the rule; onStartCommand does nothing for
     * any other value.
     */
    public static void startAction(Context context, int actionType) {
        Intent serviceIntent = new Intent(context, DataCollectService.class);
        serviceIntent.putExtra("action", actionType);
        context.startService(serviceIntent);
    }

    // ---- JSON-to-model mapping helpers -------------------------------------

    private void saveReadTime(JSONObject jsonObject) {
        // Rebuilds a BookReadTime row from a report entry, reading the keys that addReadTimes
        // writes. Absent keys come back as 0 or "" through optInt and optString, so an endTime
        // that addReadTimes left out is restored as "".
        if (jsonObject != null) {
            BookReadTime bookReadTime = new BookReadTime();
            bookReadTime.setType(jsonObject.optInt("type"));
            bookReadTime.setSessionId(jsonObject.optString("sessionId"));
            bookReadTime.setReadSessionId(jsonObject.optString("readSessionId"));
            bookReadTime.setBookGUID(jsonObject.optString("guid"));
            bookReadTime.setAccount(jsonObject.optString("account"));
            bookReadTime.setPageNo(jsonObject.optInt("pageNo"));
            bookReadTime.setStartTime(jsonObject.optString("startTime"));
            bookReadTime.setEndTime(jsonObject.optString("endTime"));
            bookReadTime.setStatus(jsonObject.optInt("status"));
            bookReadTime.save();
        }
    }

    /**
     * Reads the keys that addHotReads writes, including isOnline and guid, and saves them as a
     * BookHotRead row.
     */
    private void saveHotRead(JSONObject jsonObject) {
        if (jsonObject != null) {
            BookHotRead bookHotRead = new BookHotRead();
            bookHotRead.setType(jsonObject.optInt("type"));
            bookHotRead.setSessionId(jsonObject.optString("sessionId"));
            bookHotRead.setReadSessionId(jsonObject.optString("readSessionId"));
            bookHotRead.setHotId(jsonObject.optString("hotId"));
            bookHotRead.setAccount(jsonObject.optString("account"));
            bookHotRead.setStartTime(jsonObject.optString("startTime"));
            bookHotRead.setEndTime(jsonObject.optString("endTime"));
            bookHotRead.setStatus(jsonObject.optInt("status"));
            bookHotRead.setGuid(jsonObject.optString("guid"));
            bookHotRead.setIsOnline(jsonObject.optInt("isOnline"));
            bookHotRead.save();
        }
    }

    /**
     * Reads the keys that addUgcHotSpots writes. The presence of hotType in the entry is what
     * makes processCustomInfo route it here rather than to saveHotRead.
     */
    private void saveUgcHotSpot(JSONObject jsonObject) {
        if (jsonObject != null) {
            UGCHotSpot ugcHotSpot = new UGCHotSpot();
            ugcHotSpot.setType(jsonObject.optInt("type"));
            ugcHotSpot.setSessionId(jsonObject.optString("sessionId"));
            ugcHotSpot.setReadSessionId(jsonObject.optString("readSessionId"));
            ugcHotSpot.setHotId(jsonObject.optString("hotId"));
            ugcHotSpot.setAccount(jsonObject.optString("account"));
            ugcHotSpot.setStartTime(jsonObject.optString("startTime"));
            ugcHotSpot.setEndTime(jsonObject.optString("endTime"));
            ugcHotSpot.setStatus(jsonObject.optInt("status"));
            ugcHotSpot.setHotType(jsonObject.optInt("hotType"));
            ugcHotSpot.setGuid(jsonObject.optString("guid"));
            ugcHotSpot.save();
        }
    }

    /**
     * Download entries are not saved as a model here. Their fields go to
     * ReadingStatsTracker.recordDownloadWithSession along with the sessionId carried in the entry.
     */
    private void saveDownloadRecord(JSONObject jsonObject) {
        if (jsonObject != null) {
            String sessionId = jsonObject.optString("sessionId");
            String downloadSessionId = jsonObject.optString("downloadSessionId");
            String guid = jsonObject.optString("guid");
            String account = jsonObject.optString("account");
            int status = jsonObject.optInt("status");
            int sourceType = jsonObject.optInt("sourceType");

            ReadingStatsTracker.getInstance().recordDownloadWithSession(sessionId,
                    downloadSessionId, guid, account, status, sourceType);
        }
    }

    /**
     * The arguments go to recordShareWithSession in a different order from the keys read above:
     * shareTime comes before shareType and shareChannel.
     */
    private void saveShareRecord(JSONObject jsonObject) {
        if (jsonObject != null) {
            String sessionId = jsonObject.optString("sessionId");
            String shareSessionId = jsonObject.optString("shareSessionId");
            String account = jsonObject.optString("account");
            int shareType = jsonObject.optInt("shareType");
            int shareChannel = jsonObject.optInt("shareChannel");
            String shareTime = jsonObject.optString("shareTime");
            int status = jsonObject.optInt("status");

            ReadingStatsTracker.getInstance().recordShareWithSession(sessionId,
                    shareSessionId, account, shareTime, shareType, shareChannel, status);
        }
    }

    /**
     * Link entries go through ReadingStatsTracker.recordLink instead of being saved as a model
     * here.
     */
    private void saveLinkRecord(JSONObject jsonObject) {
        if (jsonObject != null) {
            int moduleEntityId = jsonObject.optInt("moduleEntityId");
            int moduleType = jsonObject.optInt("moduleType");
            int actionType = jsonObject.optInt("actionType");
            int userId = jsonObject.optInt("userId");

            // isNull is true both for an absent key and for JSON null, so in either case the
            // defaults "" and -1 are kept. addLinks leaves exactly these values out of the report,
            // so a round trip restores them.
            String linkName = "";
            if (!jsonObject.isNull("linkName")) {
                linkName = jsonObject.optString("linkName");
            }

            int linkType = -1;
            if (!jsonObject.isNull("linkType")) {
                linkType = jsonObject.optInt("linkType");
            }

            String createTime = jsonObject.optString("createTime");

            ReadingStatsTracker.getInstance().recordLink(moduleEntityId, moduleType,
                    actionType, userId, linkName, linkType, createTime);
        }
    }

    // ---- database queries (return typed model lists) -----------------------

    /**
     * Fetch all LinkEntity rows.
     */
    private List<LinkEntity> queryLinkEntities() {
        // The query has no where clause or ordering, so every row of the table is loaded into
        // memory. The matching add* method then clears the table.
        return new Select().from(LinkEntity.class).execute();
    }

    /**
     * Fetch all BookReadTime rows.
     */
    private List<BookReadTime> queryBookReadTimes() {
        return new Select().from(BookReadTime.class).execute();
    }

    /**
     * Fetch all BookHotRead rows.
     */
    private List<BookHotRead> queryBookHotReads() {
        return new Select().from(BookHotRead.class).execute();
    }

    /**
     * Fetch all UGCHotSpot rows.
     */
    private List<UGCHotSpot> queryUgcHotSpots() {
        return new Select().from(UGCHotSpot.class).execute();
    }

    /**
     * Fetch all BookDownloadEntity rows.
     */
    private List<BookDownloadEntity> queryBookDownloads() {
        return new Select().from(BookDownloadEntity.class).execute();
    }

    /**
     * Fetch all ShareEntity rows.
     */
    private List<ShareEntity> queryShares() {
        return new Select().from(ShareEntity.class).execute();
    }

    // ---- network operations ------------------------------------------------

    /**
     * Fetch the server-side collection regulation.  If the regulation value
     * is "0", the report is built and uploaded immediately; otherwise a
     * recurring alarm is registered with the value (in minutes) as the repeat
     * interval.  If the request fails, the locally saved regulation decides.
     */
    public void fetchUploadRule() {

        // Asynchronous GET to the configuration URL with no request body. fetchUploadRule returns
        // before either listener runs, so no rule is known when it returns.
        CollectRequest request = new CollectRequest(
                ReadingStatsTracker.getInstance().getContext(),
                Request.Method.GET,
                ApiUrls.configUrl,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        String body = response.optString("Body");
                        // The decoded text is parsed as a JSON array of objects, each with
                        // configName and configValue.
                        String decoded = PayloadCodec.decodeBody(body);
                        // This default means an immediate upload when parsing fails or when no
                        // entry is named data_collection_rule.
                        String regulation = "0";

                        JSONArray configArray;
                        try {
                            configArray = new JSONArray(decoded);

                            if (configArray != null) {
                                for (int i = 0; i < configArray.length(); i++) {
                                    JSONObject configObj = (JSONObject) configArray.opt(i);
                                    if (configObj != null) {
                                        String configName = configObj.optString("configName");
                                        if ("data_collection_rule".equals(configName)) {
                                            // The first matching entry wins because of the break.
                                            regulation = configObj.optString("configValue");
                                            break;
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The rule "0" uploads at once and is not written to AppStorage. Any other
                        // value is read as minutes between uploads.
                        if ("0".equals(regulation)) {
                            buildReport();
                        } else {
                            long intervalMinutes;
                            try {
                                // A value that is not a number ends the callback with no alarm and
                                // nothing saved.
                                intervalMinutes = Long.parseLong(regulation);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                return;
                            }

                            AlarmManager alarmManager =
                                    (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                            // Cancels the alarm this instance registered earlier, so the old
                            // repeating schedule stops before a new interval takes over.
                            if (alarmIntent != null) {
                                alarmManager.cancel(alarmIntent);
                            }

                            Intent receiverIntent = new Intent(
                                    ReadingStatsTracker.getInstance().getContext(),
                                    AlarmReceiver.class);

                            // Request code 0 with FLAG_UPDATE_CURRENT returns the same
                            // PendingIntent each time for this receiver intent, updating it in
                            // place rather than creating a second one.
                            alarmIntent = PendingIntent.getBroadcast(
                                    ReadingStatsTracker.getInstance().getContext(),
                                    0, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            // RTC_WAKEUP with the trigger at the current time, so the first
                            // broadcast fires almost at once and can wake the device.
                            // intervalMinutes is a long, so the product is computed as a long:
                            // "30" gives 30 × 60 × 1000 = 1,800,000 ms. Each broadcast reaches
                            // AlarmReceiver, which starts action 0.
                            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                                    System.currentTimeMillis(),
                                    intervalMinutes * 60 * 1000,
                                    alarmIntent);

                            // Only a nonzero rule that parses is saved. The error listener below
                            // relies on this saved value.
                            AppStorage.getInstance().setCollectRegulation(
                                    ReadingStatsTracker.getInstance().getContext(), regulation);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // When the request fails, the last saved rule decides. Only "0" triggers
                        // an upload; otherwise nothing happens and any alarm already registered
                        // keeps running.
                        String savedRegulation = AppStorage.getInstance().getCollectRegulation(
                                ReadingStatsTracker.getInstance().getContext());

                        if ("0".equals(savedRegulation)) {
                            buildReport();
                        }
                    }
                }
        );

        VolleyQueue.getInstance().add(request);
    }

    /**
     * Transmit the assembled JSON report to the server.  When no network is
     * available or the request fails, the payload's records are stored
     * locally again.
     */
    public void uploadPayload(String reportJson) {
        // The add* methods have already deleted the sent rows. Every path that does not reach the
        // server must therefore store this report's records again.
        final JSONObject reportPayload = payload;
        // With no network, nothing is queued and the entries are written back at once.
        // processPending reads the payload field, not reportJson; the two describe the same report
        // when buildReport is the caller.
        if (!AppStorage.getInstance().isNetworkAvailable(
                ReadingStatsTracker.getInstance().getContext())) {
            processPending();
        } else {
            // The JSON body argument is null because the getBody override below supplies the
            // bytes.
            CollectRequest request = new CollectRequest(
                    ReadingStatsTracker.getInstance().getContext(),
                    Request.Method.POST,
                    ApiUrls.behaviorsUrl,
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // A reply with no error leads to no further action; the records were
                            // already deleted locally when the report was built.
                            if (ResponseParser.hasError(response)) {
                                // A reply without a Header counts as an error but has no code.
                                ResponseHeader header = ResponseParser.parseHeader(response);
                                // Only error code 105 stores the records, taken from the
                                // response's Body array rather than from the report sent. Any
                                // other error code stores nothing.
                                if (header != null && header.getErrCode() == 105) {
                                    JSONArray customInfo = response.optJSONArray("Body");
                                    processCustomInfo(customInfo);
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // reportPayload was captured before queuing, so a later buildReport
                            // that replaces payload does not change which records are restored
                            // here.
                            if (reportPayload != null) {
                                processCustomInfo(reportPayload.optJSONArray("customInfo"));
                            }
                        }
                    }
            ) {
                @Override
                public byte[] getBody() {
                    // The body is produced from reportJson when Volley sends the request, not
                    // when it is built.
                    return encodeBody(reportJson);
                }
            };

            VolleyQueue.getInstance().add(request);
        }
    }

    // ---- local processing --------------------------------------------------

    /**
     * Store each record of a customInfo array locally again, dispatching
     * to the corresponding save method based on the type field.
     */
    public void processCustomInfo(JSONArray customInfo) {
        // A null array does nothing. Each element is read as an object, and its type decides which
        // save method rebuilds it.
        if (customInfo != null) {
            for (int i = 0; i < customInfo.length(); i++) {
                JSONObject record = (JSONObject) customInfo.opt(i);
                int recordType = record.optInt("type");

                // Type values match the "type" written by the add* methods. Any other type is
                // dropped without being stored. Hot reads and UGC hot spots share type 2; only
                // UGC hot spots carry a hotType.
                switch (recordType) {
                    case 1:
                        saveReadTime(record);
                        break;
                    case 2:
                        if (record.has("hotType")) {
                            saveUgcHotSpot(record);
                        } else {
                            saveHotRead(record);
                        }
                        break;
                    case 3:
                        saveDownloadRecord(record);
                        break;
                    case 6:
                        saveShareRecord(record);
                        break;
                    case 7:
                        saveLinkRecord(record);
                        break;
                }
            }
        }
    }

    /**
     * Assemble the full report (device info + all accumulated records)
     * and submit it to the server.
     */
    public void buildReport() {
        // addDeviceInfo must come first: it creates customInfo, and each add* method fetches that
        // array with optJSONArray, which would give null without it. Entries land in the array in
        // the order of these calls.
        payload = new JSONObject();
        addDeviceInfo();
        addReadTimes();
        addHotReads();
        addUgcHotSpots();
        addDownloads();
        addShares();
        addLinks();
        // The report is serialised here. By this point every add* method has already deleted its
        // rows, so the only local copy is in payload.
        uploadPayload(payload.toString());
    }

    /**
     * Gather all BookReadTime rows into the payload's customInfo array,
     * then purge them from the local database.
     */
    public void addReadTimes() {
        List<BookReadTime> readTimes = queryBookReadTimes();

        // An empty table skips both the loop and the delete.
        if (readTimes.size() != 0 && readTimes != null) {
            try {
                JSONArray customInfo = payload.optJSONArray("customInfo");

                for (BookReadTime rt : readTimes) {
                    JSONObject entry = new JSONObject();
                    entry.put("type", rt.getType());
                    entry.put("sessionId", rt.getSessionId());
                    entry.put("readSessionId", rt.getReadSessionId());
                    entry.put("guid", rt.getBookGUID());
                    entry.put("account", rt.getAccount());
                    entry.put("pageNo", rt.getPageNo());
                    entry.put("startTime", rt.getStartTime());

                    // endTime is left out when it is empty, "0" or the literal string "null". For
                    // example, a row with endTime "0" produces an entry with no endTime key.
                    if (!TextUtils.isEmpty(rt.getEndTime())
                            && !"0".equals(rt.getEndTime())
                            && !"null".equals(rt.getEndTime())) {
                        entry.put("endTime", rt.getEndTime());
                    }

                    entry.put("status", rt.getStatus());
                    customInfo.put(entry);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The delete sits outside the try, so the table is cleared even if a JSONException
            // ended the loop partway.
            new Delete().from(BookReadTime.class).execute();
        }
    }

    /**
     * Gather all BookHotRead rows into the payload's customInfo array,
     * then purge them from the local database.
     */
    public void addHotReads() {
        List<BookHotRead> hotReads = queryBookHotReads();

        if (hotReads.size() != 0 && hotReads != null) {
            try {
                JSONArray customInfo = payload.optJSONArray("customInfo");

                for (BookHotRead hr : hotReads) {
                    JSONObject entry = new JSONObject();
                    entry.put("type", hr.getType());
                    entry.put("sessionId", hr.getSessionId());
                    entry.put("readSessionId", hr.getReadSessionId());
                    entry.put("hotId", hr.getHotId());
                    entry.put("account", hr.getAccount());
                    entry.put("startTime", hr.getStartTime());

                    if (!TextUtils.isEmpty(hr.getEndTime())
                            && !"0".equals(hr.getEndTime())
                            && !"null".equals(hr.getEndTime())) {
                        entry.put("endTime", hr.getEndTime());
                    }

                    entry.put("status", hr.getStatus());

                    // The entry is appended only when startTime differs from both formatTime(0L)
                    // and "0". Rows that fail this test are still deleted below, so they are
                    // neither sent nor kept.
                    if (!AppStorage.getInstance().formatTime(0L).equals(hr.getStartTime())
                            && !"0".equals(hr.getStartTime())) {
                        customInfo.put(entry);
                    }

                    // The array holds the entry object itself, so isOnline and guid, though put
                    // after the append, still appear in the report.
                    entry.put("isOnline", hr.getIsOnline());

                    if (!TextUtils.isEmpty(hr.getGuid())) {
                        entry.put("guid", hr.getGuid());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            new Delete().from(BookHotRead.class).execute();
        }
    }

    /**
     * Gather all UGCHotSpot rows into the payload's customInfo array,
     * then purge them from the local database.
     */
    public void addUgcHotSpots() {
        List<UGCHotSpot> ugcHotSpots = queryUgcHotSpots();

        if (ugcHotSpots.size() != 0 && ugcHotSpots != null) {
            try {
                JSONArray customInfo = payload.optJSONArray("customInfo");

                for (UGCHotSpot ugc : ugcHotSpots) {
                    JSONObject entry = new JSONObject();
                    entry.put("type", ugc.getType());
                    entry.put("sessionId", ugc.getSessionId());
                    entry.put("readSessionId", ugc.getReadSessionId());
                    entry.put("hotId", ugc.getHotId());
                    entry.put("account", ugc.getAccount());
                    entry.put("startTime", ugc.getStartTime());

                    if (!TextUtils.isEmpty(ugc.getEndTime())
                            && !"0".equals(ugc.getEndTime())
                            && !"null".equals(ugc.getEndTime())) {
                        entry.put("endTime", ugc.getEndTime());
                    }

                    entry.put("status", ugc.getStatus());

                    // Same start-time filter as for hot reads: entries with a zero start time are
                    // dropped but their rows are still deleted.
                    if (!AppStorage.getInstance().formatTime(0L).equals(ugc.getStartTime())
                            && !"0".equals(ugc.getStartTime())) {
                        customInfo.put(entry);
                    }

                    // hotType is added after the append but still shows in the report because the
                    // array holds the same object. saveUgcHotSpot and processCustomInfo depend on
                    // this key.
                    entry.put("hotType", ugc.getHotType());

                    if (!TextUtils.isEmpty(ugc.getGuid())) {
                        entry.put("guid", ugc.getGuid());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            new Delete().from(UGCHotSpot.class).execute();
        }
    }

    /**
     * Gather all BookDownloadEntity rows into the payload's customInfo array,
     * then purge both the download and relevance tables from the local DB.
     */
    public void addDownloads() {
        List<BookDownloadEntity> downloads = queryBookDownloads();

        if (downloads.size() != 0 && downloads != null) {
            JSONArray customInfo = payload.optJSONArray("customInfo");

            for (BookDownloadEntity dl : downloads) {
                JSONObject entry = new JSONObject();
                try {
                    // The type is fixed at 3 rather than read from the row. sessionId is the
                    // tracker's current session, not one stored with the download.
                    entry.put("type", 3);
                    entry.put("sessionId", ReadingStatsTracker.getInstance().getSessionId());
                    entry.put("downloadSessionId", dl.getDownloadSessionId());
                    entry.put("guid", dl.getGuid());
                    entry.put("account", dl.getAccount());
                    entry.put("status", dl.getStatus());
                    entry.put("sourceType", dl.getSourceType());
                    customInfo.put(entry);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            new Delete().from(BookDownloadEntity.class).execute();
            // BookRelevanceEntity rows are cleared as well, although none of their data goes into
            // the report.
            new Delete().from(BookRelevanceEntity.class).execute();
        }
    }

    /**
     * Gather all ShareEntity rows into the payload's customInfo array,
     * then purge them from the local database.
     */
    public void addShares() {
        List<ShareEntity> shares = queryShares();

        if (shares.size() != 0 && shares != null) {
            JSONArray customInfo = payload.optJSONArray("customInfo");

            for (ShareEntity share : shares) {
                JSONObject entry = new JSONObject();
                try {
                    // The type is fixed at 6, and sessionId is the tracker's current session, as
                    // for downloads.
                    entry.put("type", 6);
                    entry.put("sessionId", ReadingStatsTracker.getInstance().getSessionId());
                    entry.put("shareSessionId", share.getShareSessionId());
                    entry.put("account", share.getAccount());
                    entry.put("shareTime", share.getShareTime());
                    entry.put("shareType", share.getShareType());
                    entry.put("shareChannel", share.getShareChannel());
                    entry.put("status", share.getStatus());
                    customInfo.put(entry);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            new Delete().from(ShareEntity.class).execute();
        }
    }

    /**
     * Gather all LinkEntity rows into the payload's customInfo array,
     * then purge them from the local database.
     */
    public void addLinks() {
        List<LinkEntity> links = queryLinkEntities();

        if (links != null && links.size() != 0) {
            JSONArray customInfo = payload.optJSONArray("customInfo");

            for (LinkEntity link : links) {
                JSONObject entry = new JSONObject();
                try {
                    entry.put("type", 7);
                    entry.put("moduleEntityId", link.getModuleEntityId());
                    entry.put("moduleType", link.getModuleType());
                    entry.put("actionType", link.getActionType());
                    entry.put("userId", link.getUserId());

                    // linkName is left out when empty and linkType when it is -1. saveLinkRecord
                    // restores these same defaults when it reads the entry back.
                    if (!TextUtils.isEmpty(link.getLinkName())) {
                        entry.put("linkName", link.getLinkName());
                    }

                    entry.put("province", link.getProvince());
                    entry.put("city", link.getCity());
                    entry.put("ip", link.getIp());

                    if (link.getLinkType() != -1) {
                        entry.put("linkType", link.getLinkType());
                    }

                    entry.put("createTime", link.getCreateTime());
                    customInfo.put(entry);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // This delete runs inside the loop, once per row. The first run clears the whole
                // table and later runs find it empty; the rows are already in memory.
                new Delete().from(LinkEntity.class).execute();
            }
        }
    }

    /**
     * Fallback: store the records of the payload's customInfo locally again
     * when the upload could not be done.
     */
    public void processPending() {
        // Before any buildReport the field is null and nothing is restored.
        if (payload != null) {
            JSONArray customInfo = payload.optJSONArray("customInfo");
            processCustomInfo(customInfo);
        }
    }

    /**
     * Populate the "deviceInfo" section of the payload and initialise
     * the "customInfo" JSON array.
     */
    public void addDeviceInfo() {
        // With a null payload nothing is written, and customInfo is not created either.
        if (payload != null) {
            JSONObject deviceInfo = new JSONObject();
            try {
                deviceInfo.put("deviceId", ReadingStatsTracker.getInstance().getAppId());
                deviceInfo.put("regAccount", ReadingStatsTracker.getInstance().getAccount());
                deviceInfo.put("accountType", ReadingStatsTracker.getInstance().getPlatform());
                deviceInfo.put("phoneNo", ReadingStatsTracker.getInstance().getAppVersion());
                deviceInfo.put("province", ReadingStatsTracker.getInstance().getProvince());
                deviceInfo.put("city", ReadingStatsTracker.getInstance().getCity());
                deviceInfo.put("clientVersion", ReadingStatsTracker.getInstance().getAppChannel());
                deviceInfo.put("clientOs", "AD");
                deviceInfo.put("terminalModel", Build.MODEL);
                deviceInfo.put("terminalOs", Build.VERSION.RELEASE);
                deviceInfo.put("terminalBrand", Build.BRAND);
                deviceInfo.put("channelNo", ReadingStatsTracker.getInstance().getDeviceId());
                deviceInfo.put("userId", ReadingStatsTracker.getInstance().getUserType());
                deviceInfo.put("sessionId", ReadingStatsTracker.getInstance().getSessionId());
                deviceInfo.put("sdkVersion", "2.0");
                deviceInfo.put("operators", ReadingStatsTracker.getInstance().getCountry());
                deviceInfo.put("networkType", ReadingStatsTracker.getInstance().getNetworkType());
                deviceInfo.put("ip", ReadingStatsTracker.getInstance().getIpAddress());
                // reportTime is the formatted app start time from the tracker, not the time this
                // report is built.
                deviceInfo.put("reportTime",
                        AppStorage.getInstance().formatTime(
                                ReadingStatsTracker.getInstance().getAppStartTime()));

                payload.put("deviceInfo", deviceInfo);

                JSONArray customInfoArray = new JSONArray();
                // Each report starts with a new empty array that the add* methods then fill.
                payload.put("customInfo", customInfoArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // ---- service lifecycle -------------------------------------------------

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only works through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent does no work and returns the base class result.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        // An intent with no action extra defaults to 1, so it fetches the rule.
        int action = intent.getIntExtra("action", 1);

        switch (action) {
            case 0:
                buildReport();
                break;

            case 1:
                fetchUploadRule();
                break;
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
