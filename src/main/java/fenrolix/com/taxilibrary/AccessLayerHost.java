/*
 * Holds the library-wide host addresses used for requests and web pages, and also serves as the
 * network callback that receives a host lookup result. One lazily created instance starts with
 * httpHost set to the fixed HTTP value. When onResponse arrives, both httpHost and httpsHost are
 * replaced by the returned access server URL. A "SYSTEM_UPDATE_HOST" change is then sent through
 * Notify, the result is saved to preferences with a timestamp, and isGetHost becomes true. Both
 * error callbacks are empty, so a failed lookup leaves the current hosts as they were.
 */
package fenrolix.com.taxilibrary;

import com.alibaba.fastjson.JSON;

import fenrolix.com.taxilibrary.bean.AccessTaxiHostBean;
import fenrolix.com.taxilibrary.bean.ResponseCommonParamsBean;
import fenrolix.com.taxilibrary.network.biz.NetworkCallback;
import fenrolix.com.taxilibrary.observer.Notify;
import fenrolix.com.taxilibrary.utils.basic.LogUtil;
import fenrolix.com.taxilibrary.utils.basic.PreferencesUtils;
import fenrolix.com.taxilibrary.utils.common.PreferencesConstans;

import org.json.JSONException;
import org.json.JSONObject;

public  class AccessLayerHost extends NetworkCallback<AccessTaxiHostBean> {
    private static final String TAG = "AccessLayerHost";
    /**
     * Static, and overwritten by every getInstance(boolean) call, even after the instance exists.
     * It is read once at construction for logging, and again at save time to build the preference
     * key.
     */
    private static boolean isDebug = true;
    public final static String HTTP = "203.0.113.1:8080/http";
    private String httpHost;
    private String httpsHost;
    private String defaultHttpsHost;
    private static AccessLayerHost host;


    /**
     * The page URL constants below are concatenated from these fields when the class is
     * initialized, so assigning new values to these public fields later does not change those
     * URLs.
     */
    public static String WEB_HOST_PASSENGER = "203.0.113.2:8080";
    public static String WEB_HOST_DRIVER = "203.0.113.3:20001";
    public static final String WEB_PASSENGER_AGREEMENT="http://"+WEB_HOST_PASSENGER+"/dcarePage/agreement.html";//乘客注册协议
    public static final String WEB_PASSENGER_HELP=("https://"+WEB_HOST_PASSENGER+"/page/Operateflow.html");//帮助
    public static final String WEB_PASSENGER_PAYFLOW=("https://"+WEB_HOST_PASSENGER+"/page/Payflow.html");
    public static final String WEB_PASSENGER_COMMENT_PROBLEM=("https://"+WEB_HOST_PASSENGER+"/page/Problem.html");//评论问题

    public static final String WEB_DRIVER_HELP = ("https://"+WEB_HOST_DRIVER+"/page/driver.html");
    public static final String WEB_Driver_AGREEMENT = ("https://"+WEB_HOST_DRIVER+"/page/agreement.html");

    public static final String WEB_AGREEMENT_PAY="https://"+WEB_HOST_PASSENGER+"/page/recharge.html";
    public static final String WEB_ABOUT="https://"+WEB_HOST_PASSENGER+"/page/about.html";//关于
    public static final String WEB_VOUCHER_EXPLAN="https://"+WEB_HOST_PASSENGER+"/page/coupon.html";//代金券说明

    /**
     * True only after a successful onResponse, unless a caller sets it through setGetHost.
     */
    private boolean isGetHost;

    public boolean isGetHost() {
        return isGetHost;
    }

    public void setGetHost(boolean getHost) {
        isGetHost = getHost;
    }

    private AccessLayerHost(){
        setDefault();
    }


    /**
     * The flag is stored before the instance is created because setDefault reads it during
     * construction.
     */
    public static AccessLayerHost getInstance(boolean isDebug) {
        AccessLayerHost.isDebug = isDebug;
        if (null == host) {
            host = new AccessLayerHost();
        }
        return host;
    }

    public static AccessLayerHost getInstance() {
        if (null == host) {
            host = new AccessLayerHost();
        }
        return host;
    }




    /**
     * Only httpHost gets a value here; httpsHost and defaultHttpsHost stay null until a response
     * arrives or a setter is called.
     */
    private void setDefault(){
        LogUtil.e(TAG, "isdebug=" + isDebug);
        if (isDebug) {
            setHttpHost(HTTP);
        } else {
            setHttpHost(HTTP);

        }
    }

    @Override
    public void onErrorNetwork(String message) {

    }

    @Override
    public void onErrorResponse(ResponseCommonParamsBean mResponseCommonParamsBean) {

    }

    @Override
    public void onResponse(AccessTaxiHostBean mT, ResponseCommonParamsBean mResponseCommonParamsBean) {
        // Both hosts receive the same access server URL, so the response must carry a non-null
        // access server.
        setHttpHost(mT.getAccessServer().getUrl());
        setHttpsHost(mT.getAccessServer().getUrl());
        // The bean is serialized back to JSON so that onHostGetSuccess can add a timestamp to it
        // before storing it.
        onHostGetSuccess(JSON.toJSONString(mT));
        isGetHost=true;
    }

    /**
     * The notification goes out first. Then m is parsed with org.json, lastSaveTime is added in
     * epoch milliseconds, and the result is stored under ACCESS_HOST plus "true" or "false". If
     * parsing fails, only the stack trace is printed: listeners have already been notified, but
     * nothing is saved.
     */
    private void onHostGetSuccess(String m) {
        Notify.getInstance().notifyChange("SYSTEM_UPDATE_HOST");
        JSONObject object;
        try {
            object = new JSONObject(m);
            object.put("lastSaveTime", System.currentTimeMillis());
            PreferencesUtils.putString(PreferencesConstans.ACCESS_HOST + isDebug, object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getHttpHost() {
        return httpHost;
    }

    public void setHttpHost(String httpHost) {
        this.httpHost = httpHost;
    }

    public String getHttpsHost() {
        return httpsHost;
    }

    public void setHttpsHost(String httpsHost) {
        this.httpsHost = httpsHost;
    }

    public String getDefaultHttpsHost() {
        return defaultHttpsHost;
    }

    public void setDefaultHttpsHost(String defaultHttpsHost) {
        this.defaultHttpsHost = defaultHttpsHost;
    }
}
