/*
 * Lets the user report a book by choosing one reason from a list supplied by the server.
 * newInstance stores the book guid in the arguments, and onAttach reads it back. onCreateView
 * builds the toolbar content, looks up the user's device id, then fetches the reason list. Picking
 * a non-empty reason enables the commit button. Its click posts the device id, book guid and
 * reason, and a successful reply shows a thanks message and closes the dialog two seconds later.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.InformAdapter;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditInformDialog extends ToolbarDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private Context context;
    private Button commitButton;
    private ListView informList;
    private InformAdapter adapter;
    private List<String> reasons;
    private String bookGuid;
    private String selectedReason;
    /**
     * Starts as "0" and is replaced in initViews by the logged-in user's id, which is then used to
     * look up deviceId.
     */
    private String userId = "0";
    private String deviceId = "";
    /**
     * Used only to delay the dismissal after a successful report.
     */
    private Handler handler = new Handler();

    public static EditInformDialog newInstance(String bookGuid) {
        EditInformDialog dialog = new EditInformDialog();
        Bundle bundle = new Bundle();
        bundle.putString("guid", bookGuid);
        dialog.setArguments(bundle);
        return dialog;
    }

    private void loadInformList() {
        // Network presence means an active network exists. Without one, only a toast is shown and
        // nothing is requested.
        boolean networkAvailable = ServiceHub.getInstance().getActiveNetwork(context) != null;
        if (!networkAvailable) {
            AppUtil.getInstance().showCustomToast(context, context.getString(R.string.network_error), 1);
        } else {
            EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.GET, URLS.GET_INFORM, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The decrypted body is read as a JSON array of objects. Each object
                            // contributes its reportText, and a missing key adds an empty string.
                            if (!ResponseHeaderParser.hasError(response)) {
                                String body = CryptoUtil.decrypt(response.optString("Body"));
                                reasons = new ArrayList<>();
                                try {
                                    JSONArray jsonArray = new JSONArray(body);
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        String reason = jsonArray.getJSONObject(i).optString("reportText");
                                        reasons.add(reason);
                                    }

                                    // The adapter is built from the list just filled, so a clicked
                                    // position in onItemClick indexes directly into reasons.
                                    adapter = new InformAdapter(context, reasons);
                                    informList.setAdapter(adapter);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Load failures are only logged; the list stays empty and the commit button
                    // stays disabled.
                    Logger.logDebug("error");
                }
            });

            RequestQueueManager.getInstance().addRequest(request);
        }
    }

    private void submitInform(final String reportContent) {
        boolean networkAvailable = ServiceHub.getInstance().getActiveNetwork(context) != null;
        if (!networkAvailable) {
            AppUtil.getInstance().showCustomToast(context, context.getString(R.string.network_error), 1);
        } else {
            EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.INFORM_BOOK, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The thanks dialog lasts 2000 ms and the dismiss is posted with the
                            // same delay, so both end together.
                            if (!ResponseHeaderParser.hasError(response)) {
                                String titleStr = context.getResources().getString(R.string.info_message);
                                String messageStr = context.getResources().getString(R.string.thanks_commit_message);
                                AppUtil.getInstance().showTitledToastDialog(context, titleStr, messageStr, 2000L);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismiss();
                                    }
                                }, 2000);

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
                    HashMap<String, Object> params = new HashMap<>();
                    // deviceId was resolved from the user id in initViews, before the commit
                    // button can be enabled.
                    params.put("deviceID", deviceId);
                    params.put("bookGUID", bookGuid);
                    params.put("reportContent", reportContent);
                    return encodeBody(params);
                }
            };

            RequestQueueManager.getInstance().addRequest(request);
        }
    }


    private void initViews(View view) {
        setupToolbar(view);
        // toolbar is the field prepared by setupToolbar just above.
        toolbar.setTitle(context.getResources().getString(R.string.inform_message));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        userId = String.valueOf(DatabaseHelper.getInstance(context).findLoginUserId());
        deviceId = UserDeviceDao.getInstance().getDeviceId(context, userId);
        commitButton = (Button) view.findViewById(R.id.btn_commit);
        informList = (ListView) view.findViewById(R.id.lv_inform);
        commitButton.setOnClickListener(this);
        informList.setOnItemClickListener(this);
        // The button starts dimmed and unclickable until a reason is chosen.
        commitButton.setAlpha(0.4f);
        commitButton.setClickable(false);
    }

    /**
     * Stores the context and the book guid; the arguments must contain "guid", as newInstance sets
     * it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        bookGuid = getArguments().getString("guid");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_commit:
                // Reachable only after onItemClick has made the button clickable with a non-empty
                // reason.
                submitInform(selectedReason);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is handed to addContent, and contentView is returned rather than the
        // layout itself.
        super.onCreateView(inflater, container, savedInstanceState);
        View layout = inflater.inflate(R.layout.dialog_inform_layout, null, false);
        addContent(layout);
        initViews(layout);
        // Loading starts after initViews so that informList exists when the response sets its
        // adapter.
        loadInformList();
        return contentView;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks are ignored until an adapter exists.
        if (adapter != null) {
            selectedReason = reasons.get(position);
            adapter.setSelectedPosition(position);
            adapter.notifyDataSetChanged();

            // An entry with empty text, such as one that had no reportText, keeps the button
            // disabled.
            if (!TextUtils.isEmpty(selectedReason)) {
                commitButton.setAlpha(1f);
                commitButton.setClickable(true);
            } else {
                commitButton.setAlpha(0.4f);
                commitButton.setClickable(false);
            }
        }
    }

}
