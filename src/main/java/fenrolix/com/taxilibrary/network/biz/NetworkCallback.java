package fenrolix.com.taxilibrary.network.biz;

import fenrolix.com.taxilibrary.bean.ResponseCommonParamsBean;

/**
 * Answer of one HttpService request, called on the main thread. The type argument picks how data
 * arrives: a typed subclass (NetworkCallback&lt;AppUpdate&gt;) gets data parsed to that type, a raw
 * one gets an Object whose toString() is data's JSON text.
 */
public abstract class NetworkCallback<T> {

    /**
     * The server answered code 1.
     */
    public abstract void onResponse(T data, ResponseCommonParamsBean bean);

    /**
     * The server answered another code (see AppErrorEnums).
     */
    public abstract void onErrorResponse(ResponseCommonParamsBean bean);

    /**
     * The server could not be reached or its answer could not be read.
     */
    public abstract void onErrorNetwork(String msg);
}
