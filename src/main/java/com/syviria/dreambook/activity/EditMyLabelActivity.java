/*
 * Shows every interest label grouped under its parent category and lets the user toggle which
 * child labels they follow. onCreate binds the list and caches drawing values, then loadAllLabels
 * fetches the full tree. Only after that parses does loadMyLabels fetch the user's label ids, mark
 * matching children selected and attach a LabelAdapter2. Taps arrive through the adapter's click
 * listener; each flips a label's selected flag, restyles its text view and updates the adapter's
 * selected list. The back arrow returns that list to the caller, or just finishes if the adapter
 * was never created.
 */
package com.syviria.dreambook.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.LabelAdapter2;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.ChildLabel;
import com.syviria.dreambook.model.ParentLabel;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.syviria.dreambook.util.net.ServiceHub;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑我的关注
 *
 */

public class EditMyLabelActivity extends ToolbarActivity implements LabelAdapter2.OnLabelClickListener {

    /**
     * Spinner shown while the label requests run; hideLoading stops and hides it.
     */
    private View loadingView;
    private RecyclerView labelRecyclerView;
    /**
     * Built anew by each all-labels response; a parent enters it only when its entry has a
     * childrenAttentionList array.
     */
    private List<ParentLabel> parentLabels;
    private LabelAdapter2 labelAdapter;
    /**
     * The radius, border width and the two colors are read once in initViews and reused for every
     * toggle in onItemClick.
     */
    private float roundRadius, borderWidth;
    private int transparentColor, whiteColor;
    /**
     * Refers to the adapter's selected list, which is fetched again on each click and written back
     * afterwards.
     */
    private List<ChildLabel> selectedLabels;
    private LinearLayoutManager layoutManager;

    private void initViews() {
        loadingView = findViewById(R.id.iv_loading);
        labelRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        labelRecyclerView.setLayoutManager(layoutManager);

        // getDimension returns pixel values already scaled for the screen density.
        roundRadius = getResources().getDimension(R.dimen.login_register_15);
        borderWidth = getResources().getDimension(R.dimen.login_register_05);
        transparentColor = getResources().getColor(R.color.transparent);
        whiteColor = getResources().getColor(R.color.white);
    }

    /**
     * Called when a load ends, successful or not, so the spinner does not run forever.
     */
    private void hideLoading() {
        loadingView.clearAnimation();
        loadingView.setVisibility(View.GONE);
    }

    /**
     * 领取所有父子兴趣标签
     */

    private void loadAllLabels() {
        NetworkInfo networkInfo = ServiceHub.getInstance().getActiveNetwork(this);
        if (networkInfo == null) {
            AppUtil.getInstance().showCustomToast(this, getString(R.string.network_error), Toast.LENGTH_SHORT);
        } else {
            // The body is a decrypted JSON array of parents, each with a name, an icon, an
            // optional color object with a, r, g and b fields, and a list of children.
            EncodedJsonRequest getlogrequest = new EncodedJsonRequest(Method.GET, URLS.GET_ALL_LABELS, null, new Response.Listener<JSONObject>() {
                        public void parseResponse(JSONObject response) {
                            if (ResponseHeaderParser.hasError(response)) {
                                hideLoading();
                                return;
                            } else {
                                String body = CryptoUtil.decrypt(response.optString("Body"));
                                parentLabels = new ArrayList<>();
                                try {
                                    JSONArray jsonArray = new JSONArray(body);
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        List<ChildLabel> childLabelList = new ArrayList<>();
                                        ParentLabel labels = new ParentLabel();
                                        String name = jsonArray.optJSONObject(i).optString("parentAttentionName");
                                        String pic = jsonArray.optJSONObject(i).optString("parentAttentionIcon");
                                        JSONObject colorObject = jsonArray.optJSONObject(i).optJSONObject("parentAttentionIconColor");
                                        // The channels default to -1 when a parent has no color
                                        // object; the parent's color setters are then not called,
                                        // while its children still receive the -1 values below.
                                        int aRgb = -1;
                                        int rRgb = -1;
                                        int gRgb = -1;
                                        int bRgb = -1;
                                        if (colorObject != null) {
                                            aRgb = colorObject.optInt("a");
                                            rRgb = colorObject.optInt("r");
                                            gRgb = colorObject.optInt("g");
                                            bRgb = colorObject.optInt("b");
                                            labels.setaRgb(aRgb);
                                            labels.setrRgb(rRgb);
                                            labels.setgRgb(gRgb);
                                            labels.setbRgb(bRgb);
                                        }
                                        labels.setParentAttentionName(name);
                                        labels.setParentAttentionIcon(pic);
                                        // optJSONArray returns null when the key is missing or is
                                        // not an array, and such a parent is left out of
                                        // parentLabels.
                                        JSONArray jsonChildArray = jsonArray.optJSONObject(i).optJSONArray("childrenAttentionList");
                                        if (jsonChildArray != null) {
                                            for (int j = 0; j < jsonChildArray.length(); j++) {
                                                ChildLabel childLabel = new ChildLabel();
                                                int id = jsonChildArray.optJSONObject(j).optInt("attentionId");
                                                name = jsonChildArray.optJSONObject(j).optString("attentionName");

                                                childLabel.setAttentionId(id);
                                                childLabel.setAttentionName(name);
                                                // Each child inherits its parent's color, which
                                                // onItemClick uses to paint it.
                                                childLabel.setaRgb(aRgb);
                                                childLabel.setrRgb(rRgb);
                                                childLabel.setgRgb(gRgb);
                                                childLabel.setbRgb(bRgb);
                                                childLabelList.add(childLabel);
                                                labels.setChildLabelList(childLabelList);
                                            }
                                            parentLabels.add(labels);
                                        }

                                    }
                                    // Fetching the user's labels is chained here so the full tree
                                    // exists before the user's selections are matched against it.
                                    loadMyLabels();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    hideLoading();
                                }
                            }
                        }

                        @Override
                        public void onResponse(JSONObject response) {
                            parseResponse(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On failure the spinner stops and the list stays empty.
                            hideLoading();
                            Logger.logDebug("error");
                        }
                    });
            RequestQueueManager.getInstance().addRequest(getlogrequest);
        }
    }

    /**
     * 领取我的所有父子兴趣标签
     */
    private void loadMyLabels() {
        // No user id is added to this URL; the response is a decrypted JSON array whose entries
        // contribute only attentionId.
        EncodedJsonRequest getlogrequest = new EncodedJsonRequest(Request.Method.GET, URLS.GET_MY_LABEL, null,
            new Response.Listener<JSONObject>() {
                public void parseResponse(JSONObject response) {
                    if (ResponseHeaderParser.hasError(response)) {
                        hideLoading();
                        return;
                    } else {

                            String body = CryptoUtil.decrypt(response.optString("Body"));
                            List<ChildLabel> myLabels = new ArrayList<>();
                            try {
                                JSONArray jsonArray = new JSONArray(body);
                                if (jsonArray != null) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        ChildLabel childLabel = new ChildLabel();
                                        int id = jsonArray.optJSONObject(i).optInt("attentionId");
                                        childLabel.setAttentionId(id);
                                        myLabels.add(childLabel);
                                    }
                                }
                                // Every child whose id appears among the user's ids is marked
                                // selected with 1. The check scans all user ids for each child, so
                                // 10 children and 5 ids take 50 comparisons.
                                for (ParentLabel parentLabels: parentLabels) {
                                    for (ChildLabel childLabel: parentLabels.getChildLabelList()) {
                                        int id = childLabel.getAttentionId();
                                        for (ChildLabel myLabel : myLabels) {
                                            if (myLabel.getAttentionId() == id) {
                                                childLabel.setSelected(1);
                                            }
                                        }
                                    }
                                }
                                // The adapter is created only after the marking, so it first draws
                                // with the saved selections; its clicks come back to onItemClick.
                                labelAdapter = new LabelAdapter2(EditMyLabelActivity.this, parentLabels);
                                labelAdapter.setItemClickListener(EditMyLabelActivity.this);
                                labelRecyclerView.setAdapter(labelAdapter);
                                hideLoading();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                hideLoading();
                            }
                    }
                }

                @Override
                public void onResponse(JSONObject response) {
                    parseResponse(response);
                }
            },

            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideLoading();
                    Logger.logDebug("error");
                }
            });
        RequestQueueManager.getInstance().addRequest(getlogrequest);
    }

    @Override
    public void onItemClick(View v, Object object) {
        // Taps before the adapter exists are ignored.
        if (v != null && labelAdapter != null) {
            selectedLabels = labelAdapter.getSelectedLabels();
            // The tapped view carries its ChildLabel as its tag, and the view is cast to TextView
            // for restyling.
            ChildLabel label = (ChildLabel) v.getTag();
            int rRgb = label.getrRgb();
            int gRgb = label.getgRgb();
            int bRgb = label.getbRgb();
            // An unselected label (0) becomes selected, is added to the list and gets white text
            // on a rounded shape built with its parent's color.
            if (label.getSelected() == 0) {
                label.setSelected(1);
                selectedLabels.add(label);
                ((TextView) v).setTextColor(whiteColor);
                Drawable drawable = AppUtil.getInstance().createRoundedDrawable(roundRadius, borderWidth, transparentColor, Color.rgb(rRgb, gRgb, bRgb));
                ((TextView) v).setBackground(drawable);
            } else {
                // Deselecting removes every entry with this id, through the iterator so the list
                // can shrink during the loop; duplicates left by repeated adds all go.
                label.setSelected(0);
                for (Iterator<ChildLabel> iterator = selectedLabels.iterator(); iterator.hasNext();) {
                    ChildLabel childLabel = iterator.next();
                    if (childLabel.getAttentionId() == label.getAttentionId()) {
                        iterator.remove();
                    }
                }

                // Compared with the selected case, the label color and transparent swap places
                // between the last two arguments, and the text takes the label color.
                Drawable drawable = AppUtil.getInstance().createRoundedDrawable(roundRadius, borderWidth, Color.rgb(rRgb, gRgb, bRgb), transparentColor);
                ((TextView) v).setBackground(drawable);
                ((TextView) v).setTextColor(Color.rgb(rRgb, gRgb, bRgb));
            }
            // Writing the list back keeps the adapter's selection in step with what is drawn.
            labelAdapter.setSelectedLabels(selectedLabels);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_label_layout);
        initViews();
        loadAllLabels();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Before the labels load the adapter is null and the activity finishes without a
                // result; otherwise the selected labels go back under "list" with RESULT_OK.
                if (labelAdapter != null) {
                    Intent data = new Intent();
                    data.putExtra("list", (Serializable) labelAdapter.getSelectedLabels());
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    finish();
                }
            }
        });
    }
}
