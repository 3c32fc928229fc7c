package fenrolix.com.taxilibrary.network.http;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import fenrolix.com.taxilibrary.AccessLayerHost;
import fenrolix.com.taxilibrary.BaseApplication;
import fenrolix.com.taxilibrary.bean.ResponseCommonParamsBean;
import fenrolix.com.taxilibrary.network.biz.NetworkCallback;
import fenrolix.com.taxilibrary.utils.basic.PreferencesUtils;
import fenrolix.com.taxilibrary.utils.common.CommonString;
import fenrolix.com.taxilibrary.utils.common.PreferencesConstans;

/**
 * The app's calls to its server, over Volley on the queue BaseApplication builds.
 * <p>
 * Request: POST "http://" + AccessLayerHost.getInstance().getHttpHost() + path, form-encoded
 * (UTF-8) parameters, and the saved login token (PreferencesConstans.UserPreferencea.TOKEN) in the
 * header "token" of every request.
 * <p>
 * Answer, one envelope for every path (JSON, UTF-8):
 * <pre>
 * {"code": 1, "errorStr": "", "data": ...}
 * </pre>
 * code 1 is success and calls onResponse with data; any other code calls onErrorResponse with
 * the envelope (code, errorStr). Codes the app checks are in AppErrorEnums: -10 token missing or
 * unknown, -43 not following the official account, -45 not logged in through WeChat, -49 device
 * not activated. A callback declared with a type argument gets data parsed to that type; a raw
 * callback gets data as an Object whose toString() is data's JSON text. No answer, an HTTP error
 * status or an unreadable envelope call onErrorNetwork.
 */
public class HttpService {
    private static HttpService instance;
    private Context mContext;

    private HttpService() {
    }

    public static synchronized HttpService getInstance() {
        if (instance == null) {
            instance = new HttpService();
        }
        return instance;
    }

    /**
     * Called from BaseApplication before its queue exists; the queue is read from it per request.
     */
    public void initContext(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** phone + country -> data {token, uid, phone}. */
    public void login(String phone, String country, NetworkCallback callback) {
        post("/user/login", callback, "phone", phone, "country", country);
    }

    /** data: [{imgUrl, videoUrl}] of that language. */
    public void getBanner(int language, NetworkCallback callback) {
        post("/banner/list", callback, "language", language);
    }

    /** data: AppUpdate {version, vName, description, path, updateForce, lowestVersion}. */
    public void update(NetworkCallback callback) {
        post("/app/update", callback);
    }

    /** data: {buwei: [positions], fangan: [hot plans], detail: help address}. */
    public void getSite(String language, NetworkCallback callback) {
        post("/program/site", callback, "language", language);
    }

    /** data: one page (20) of the DIY programs of a position, most used first. */
    public void getProgramByPos(int pos, int page, NetworkCallback callback) {
        post("/program/diyList", callback, "pos", pos, "page", page);
    }

    /** Counts one use of a DIY program; data {id, count}. */
    public void diyUseAdd(int id, NetworkCallback callback) {
        post("/program/diyUseAdd", callback, "id", id);
    }

    /** Keeps one use-log entry; data {count}: the user's entries so far. */
    public void saveLog(int status, int type, int diyId, NetworkCallback callback) {
        post("/program/saveLog", callback, "status", status, "type", type, "diyId", diyId);
    }

    /** mac without colons; code 1 activated, -49 not. */
    public void checkActivate(String mac, NetworkCallback callback) {
        post("/device/checkActivate", callback, "mac", mac);
    }

    /** data: [{id, content}] in the user's language. */
    public void getRollingWords(NetworkCallback callback) {
        post("/words/rolling", callback);
    }

    /** data: {returnList: [{id, type, name, money, state}], videoUrl, codeImage}. */
    public void getRedTaskList(NetworkCallback callback) {
        post("/redTask/list", callback);
    }

    /** Marks today's task done; data {id, state}. */
    public void redTaskFinish(String id, NetworkCallback callback) {
        post("/redTask/finish", callback, "id", id);
    }

    /** Claims a finished task's red packet once a day; data {id, state}. */
    public void sendRedPack(String id, NetworkCallback callback) {
        post("/redTask/sendRedPack", callback, "id", id);
    }

    /** Marks the video share done; data {moneyStatus}: "0" packet unclaimed today, "1" claimed. */
    public void videoTaskFinish(String id, NetworkCallback callback) {
        post("/redTask/videoFinish", callback, "id", id);
    }

    /** Registers the push token; type 2 or 3 as MainActivity chooses. */
    public void sendDeviceToken(String token, int type, NetworkCallback callback) {
        post("/user/deviceToken", callback, "deviceToken", token, "type", type);
    }

    /**
     * Sends one request; keyValues alternate names and values.
     */
    private void post(String path, final NetworkCallback callback, Object... keyValues) {
        final Map<String, String> params = new HashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            params.put(String.valueOf(keyValues[i]), String.valueOf(keyValues[i + 1]));
        }
        String url = "http://" + AccessLayerHost.getInstance().getHttpHost() + path;
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                deliver(response, callback);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onErrorNetwork(networkMessage(error));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                String token = PreferencesUtils.getString(PreferencesConstans.UserPreferencea.TOKEN);
                headers.put("token", token == null ? "" : token);
                return headers;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
        getQueue().add(request);
    }

    private RequestQueue getQueue() {
        return ((BaseApplication) mContext).getQueue();
    }

    /**
     * Splits the envelope and calls the callback as the class comment says.
     */
    @SuppressWarnings("unchecked")
    private void deliver(String response, NetworkCallback callback) {
        ResponseCommonParamsBean bean;
        Object data;
        try {
            JSONObject envelope = JSON.parseObject(response);
            bean = new ResponseCommonParamsBean(envelope.getIntValue("code"), envelope.getString("errorStr"));
            if (bean.getCode() != 1) {
                callback.onErrorResponse(bean);
                return;
            }
            Object raw = envelope.get("data");
            Type type = dataType(callback);
            if (type == null) {
                data = raw instanceof JSON ? raw : JSON.toJSONString(raw);
            } else {
                data = new Gson().fromJson(JSON.toJSONString(raw), type);
            }
        } catch (Exception e) {
            callback.onErrorNetwork(networkMessage(e));
            return;
        }
        callback.onResponse(data, bean);
    }

    /**
     * The app's network-error text (set by MyApplication), else the failure itself; never null.
     */
    private static String networkMessage(Exception e) {
        return CommonString.ERROR_NETWORK != null ? CommonString.ERROR_NETWORK : String.valueOf(e);
    }

    /**
     * The type argument the callback's class gives NetworkCallback, or null for a raw callback.
     */
    private static Type dataType(NetworkCallback callback) {
        Type superType = callback.getClass().getGenericSuperclass();
        if (superType instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) superType).getActualTypeArguments()[0];
            if (arg != Object.class && !(arg instanceof java.lang.reflect.TypeVariable)) {
                return arg;
            }
        }
        return null;
    }
}
