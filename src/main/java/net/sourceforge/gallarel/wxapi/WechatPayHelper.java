/*
 * Drives an in-app payment through four chained asynchronous steps. requestWechatOrder asks the
 * app server for order parameters, and its success handler calls requestUnifiedOrder, which posts
 * a signed XML order and reads prepay_id. requestSignPay then fetches the remaining pay parameters
 * from the app server, and sendPayRequest signs the request and hands it to the WeChat SDK. Each
 * step starts only from the previous step's success callback, and all steps fill and read the
 * shared order and payBean fields, so requestWechatOrder is the entry point. A network error at
 * any step shows a recharge-failure toast and ends the chain.
 */
package net.sourceforge.gallarel.wxapi;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.syviria.dreambook.R;

import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.WechatOrder;
import com.syviria.dreambook.model.WxPayBean;
import com.syviria.dreambook.util.AppUtil;
import com.syviria.dreambook.util.Logger;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.CryptoUtil;
import com.syviria.dreambook.util.db.DatabaseHelper;
import com.syviria.dreambook.util.db.UserDeviceDao;
import com.syviria.dreambook.util.net.EncodedJsonRequest;
import com.syviria.dreambook.util.net.ResponseHeaderParser;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.json.JSONObject;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class WechatPayHelper {

    /**
     * Created and registered with the app id in the constructor; only sendPayRequest uses it
     * afterwards.
     */
    private IWXAPI api = null;
    private Context context;
    private WechatOrder order;
    private WxPayBean payBean;
    private String outTradeNo;
    /**
     * Bound to the looper of the thread that builds this helper, so that thread must have one;
     * sendPayRequest uses it to close the activity later.
     */
    private Handler handler = new Handler();

    /**
     * billNo becomes the trade number of every request in the chain. The constructor sets only the
     * trade number, the attach text and the fixed package value, and the server responses supply
     * the rest.
     */
    public WechatPayHelper(Context context, String billNo) {
        this.context = context;
        this.outTradeNo = billNo;
        order = new WechatOrder();
        order.setOutTradeNo(outTradeNo);
        order.setAttach(this.context.getString(R.string.buy_diamonds));
        Logger.setEnabled(true);

        payBean = new WxPayBean();
        // A fixed package value that is sent to the app server and also included in the final
        // client-side signature.
        payBean.setPackage("Sign=WXPay");

        api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");
    }

    /**
     * Stores prepayID and the current time on payBean first, because getBody reads them back when
     * the queue sends the request. On success it copies the app id, partner id, nonce and sign
     * from the decrypted body and calls sendPayRequest.
     */
    private void requestSignPay(final String prepayID) {

        //requests to us the app server to get the pay parameters

        payBean.setPrepayid(prepayID);
        payBean.setTimestamp(String.valueOf(getTimestamp()));

        //发起新请求
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.WECHAT_GET_SIGN_PAY, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // When hasError reports a server-side error, the chain stops here without
                        // a toast.
                        if (!ResponseHeaderParser.hasError(response)) {
                            String body = CryptoUtil.decrypt(response.optString("Body"));
                            WxPayBean wxPayBean = JSON.parseObject(body, WxPayBean.class);
                            payBean.setAppId(wxPayBean.getAppId());
                            payBean.setPartnerid(wxPayBean.getPartnerid());
                            payBean.setNonceStr(wxPayBean.getNonceStr());
                            payBean.setSign(wxPayBean.getSign());
                            sendPayRequest();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("WechatPay", "getSignPay error");
                        Logger.logVolleyError(error, URLS.WECHAT_GET_SIGN_PAY);
                        Toast.makeText(context, context.getString(R.string.recharge_fail), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<>();
                params.put("package", payBean.getPackage());
                params.put("prepayID", payBean.getPrepayid());
                params.put("timesTamp", payBean.getTimestamp());
                return encodeBody(params);

            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Unix time in whole seconds; integer division drops the milliseconds, so 12,345 ms gives 12.
     */
    private long getTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * sign the params of the pay order
     */
    @SuppressWarnings("rawtypes")
    public String createSign(SortedMap<Object, Object> params) {
        // Walks params in the map's key order, which is ascending for a TreeMap, and skips null or
        // empty values and the sign and key entries; it then appends the order's partner key,
        // which the requestWechatOrder response must already have set. For {appid=a, body=,
        // mch_id=m} with partner key K, the digested string is appid=a&mch_id=m&key=K, and the
        // digest is upper-cased. Every key must be a String, or the cast throws.
        StringBuffer sb = new StringBuffer();
        Set es = params.entrySet();
        Iterator it = es.iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String k = (String) entry.getKey();
            Object v = entry.getValue();
            if (null != v && !"".equals(v) && !"sign".equals(k) && !"key".equals(k)) {
                sb.append(k + "=" + v + "&");
            }
        }
        sb.append("key=" + order.getPartnerKey());
        String sign = SignUtil.digest(sb.toString().getBytes()).toUpperCase();
        return sign;
    }

    /**
     * Posts the order as XML. The response must be XML whose root has a prepay_id child, and that
     * value is passed on to requestSignPay.
     */
    public void requestUnifiedOrder() {
        StringRequest request = new StringRequest(Request.Method.POST, URLS.HOST + "/pay/unifiedorder",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Without the com.tencent.mm package installed, the flow stops with a
                        // toast before any further request.
                        if (!AppUtil.getInstance().isPackageInstalled(context, "com.tencent.mm")) {
                            Toast.makeText(context, context.getString(R.string.weixin_uninstall), Toast.LENGTH_SHORT).show();
                        } else {
                            SAXReader reader = new SAXReader();
                            // never resolve external entities of the response
                            reader.setEntityResolver(new EntityResolver() {
                                @Override
                                public InputSource resolveEntity(String publicId, String systemId) {
                                    return new InputSource(new StringReader(""));
                                }
                            });
                            StringReader sr = new StringReader(response);
                            try {
                                Document document = reader.read(sr);
                                Element node = document.getRootElement();
                                // elementText returns null when prepay_id is absent, and that null
                                // is passed on unchanged; a parse failure only prints the stack
                                // trace and ends the chain.
                                requestSignPay(node.elementText("prepay_id"));
                            } catch (DocumentException e) {
                                e.printStackTrace();
                            }
                            Logger.logDebug(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("WechatPay", "getUnifiedOrder error");
                        Logger.logVolleyError(error, URLS.HOST + "/pay/unifiedorder");
                        Toast.makeText(context, context.getString(R.string.recharge_fail), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            public byte[] getBody() {
                String xmlstring = null;
                // The TreeMap keeps the ten fields in ascending key order, so the XML children and
                // the signature string follow the same order.
                SortedMap<Object, Object> packageParams = new TreeMap<Object, Object>();
                packageParams.put("appid", order.getAppId());
                packageParams.put("attach", order.getAttach());
                packageParams.put("body", order.getBody());
                packageParams.put("mch_id", order.getMchID());
                packageParams.put("device_info", order.getDeviceInfo());
                packageParams.put("nonce_str", order.getNonceStr());
                packageParams.put("notify_url", order.getNotifyUrl());
                packageParams.put("out_trade_no", order.getOutTradeNo());
                packageParams.put("total_fee", order.getTotalFee());
                packageParams.put("trade_type", order.getTradeType());

                StringWriter writer = new StringWriter();
                try {
                    Document document = DocumentHelper.createDocument();
                    Element nodeElm = document.addElement("xml");
                    for (Map.Entry<Object, Object> entry : packageParams.entrySet()) {
                        String key = null;
                        String value = null;
                        key = entry.getKey().toString();
                        // Every value must be non-null by now, since toString is called on each.
                        // The constructor, requestWechatOrder and its server response supply all
                        // ten.
                        value = entry.getValue().toString();
                        Element keyElement = nodeElm.addElement(key);
                        keyElement.addText(value);
                    }
                    // The sign element goes last, outside the sorted map, and is computed from
                    // that map's ten fields.
                    Element keyElement = nodeElm.addElement("sign");
                    keyElement.addText(createSign(packageParams));
                    // write to String
                    OutputFormat format = new OutputFormat();
                    format.setEncoding("utf-8");
                    format.setIndent(false);
                    format.setNewlines(true);
                    // No indentation and trimmed text keep stray whitespace out of element values.
                    format.setTrimText(true);
                    XMLWriter xmlWriter = new XMLWriter(writer, format);
                    xmlWriter.write(document.getRootElement());
                    xmlWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                xmlstring = writer.toString();
                Log.d("WechatPay", "xmlstring = " + xmlstring);
                return xmlstring.getBytes();
            }
        };
        RequestQueueManager.getInstance().addRequest(request);

    }

    /**
     * amount is sent unchanged as the total fee string, while the order description shows amount /
     * 100 with integer division; so 650 gives 6 in the text and "650" as the fee.
     */
    public void requestWechatOrder(final int amount) {

        order.setBody(String.format(context.getString(R.string.buy_diamond), amount / 100));
        // The device info is looked up from the local database for the logged-in user id.
        int userId = DatabaseHelper.getInstance(context).findLoginUserId();
        order.setDeviceInfo(UserDeviceDao.getInstance().getDeviceId(context, String.valueOf(userId)));
        order.setTotalFee(String.valueOf(amount));
        order.setTradeType("APP");

        //requests to us the app server to get the order parameters
        EncodedJsonRequest request = new EncodedJsonRequest(Request.Method.POST, URLS.WECHAT_GET_SIGN_ORDER, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The decrypted body supplies the six merchant-side fields that the
                        // unified order and createSign need, including the partner key.
                        if (!ResponseHeaderParser.hasError(response)) {
                            String body = CryptoUtil.decrypt(response.optString("Body"));
                            WechatOrder wechatOrder = JSON.parseObject(body, WechatOrder.class);
                            order.setAppId(wechatOrder.getAppId());
                            order.setMchID(wechatOrder.getMchID());
                            order.setNonceStr(wechatOrder.getNonceStr());
                            order.setNotifyUrl(wechatOrder.getNotifyUrl());
                            order.setPartnerKey(wechatOrder.getPartnerKey());
                            order.setSign(wechatOrder.getSign());
                            requestUnifiedOrder();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("WechatPay", "getOrder error");
                        Logger.logVolleyError(error, URLS.WECHAT_GET_SIGN_ORDER);
                        Toast.makeText(context, context.getString(R.string.recharge_fail), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<>();
                params.put("attach", order.getAttach());
                params.put("body", order.getBody());
                params.put("deviceInfo", order.getDeviceInfo());
                params.put("outTradeNo", order.getOutTradeNo());
                params.put("totalFee", order.getTotalFee());
                params.put("tradeType", order.getTradeType());
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Builds the PayReq from payBean and signs it with createSign over six lowercase field names.
     * req.sign gets this client-side value, not the sign copied from the server in requestSignPay.
     */
    public void sendPayRequest() {
        PayReq req = new PayReq();
        req.appId = payBean.getAppId();
        req.partnerId = payBean.getPartnerid();
        req.prepayId = payBean.getPrepayid();
        req.packageValue = payBean.getPackage();
        req.nonceStr = payBean.getNonceStr();
        //timestamp
        req.timeStamp = payBean.getTimestamp();
        SortedMap<Object, Object> params = new TreeMap<Object, Object>();
        params.put("appid", req.appId);
        params.put("noncestr", req.nonceStr);
        params.put("package", req.packageValue);
        params.put("partnerid", req.partnerId);
        params.put("prepayid", req.prepayId);
        params.put("timestamp", req.timeStamp);
        String sign = createSign(params);
        req.sign = sign;
        api.sendReq(req);
        // Closes the calling activity 2,000 ms after sendReq on the handler's thread; if the
        // context isn't an Activity, the cast throws there.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((Activity) context).finish();
            }
        }, 2000);
    }

}
