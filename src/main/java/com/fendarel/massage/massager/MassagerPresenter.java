/*
 * Turns LeProxy Bluetooth broadcast intents into calls on the massager view and sends
 * fire-and-forget usage reports over HttpService. onBlueToothConnect switches on the intent
 * action: errors and timeouts become onError, a disconnect becomes onDisconnect, and service
 * discovery becomes onConnect. Incoming data is converted to hex and routed either to showPower or
 * to onDataRead. Write confirmations go to sendNext. saveLog and diyAdd ignore every outcome of
 * their requests.
 */
package com.fendarel.massage.massager;

import android.content.Intent;

import com.ble.api.DataUtil;
import com.fendarel.massage.massager.command.Command;
import com.fendarel.massage.util.LeProxy;
import com.fendarel.massage.util.MyLogUtil;

import fenrolix.com.taxilibrary.bean.ResponseCommonParamsBean;
import fenrolix.com.taxilibrary.network.biz.NetworkCallback;
import fenrolix.com.taxilibrary.network.http.HttpService;
import fenrolix.com.taxilibrary.utils.basic.LogUtil;

public class MassagerPresenter implements MassagerContract.Presenter
{
    private MassagerContract.View mView;
    /**
     * Presenter and view end up holding each other, because the constructor hands itself to the
     * view.
     */
    public MassagerPresenter(MassagerContract.View view){
        this.mView = view;
        view.setPresenter(this);
    }
    @Override
    public void start()
    {

    }
    @Override
    public void onBlueToothConnect(Intent intent)
    {
        // Read before the switch, but only the services-discovered case uses it.
        final String address = intent.getStringExtra(LeProxy.EXTRA_ADDRESS);
        // A switch on a String throws NullPointerException if the intent has no action.
        switch (intent.getAction())
        {
            case LeProxy.ACTION_CONNECT_ERROR:
                MyLogUtil.e("ACTION_CONNECT_ERROR");
                mView.onError("连接失败");
                break;
            case LeProxy.ACTION_CONNECT_TIMEOUT:
                MyLogUtil.e("ACTION_CONNECT_TIMEOUT");
                mView.onError("连接超时");
                break;
            // The bare GATT connection is only logged. The view hears onConnect only after
            // ACTION_GATT_SERVICES_DISCOVERED.
            case LeProxy.ACTION_GATT_CONNECTED:
                MyLogUtil.e("ACTION_GATT_CONNECTED");
                break;
            case LeProxy.ACTION_GATT_DISCONNECTED:
                MyLogUtil.e("ACTION_GATT_DISCONNECTED");
                mView.onDisconnect();
                break;
            case LeProxy.ACTION_GATT_SERVICES_DISCOVERED:
                MyLogUtil.e("ACTION_GATT_SERVICES_DISCOVERED");
                mView.onConnect(address);
                break;
            case LeProxy.ACTION_DATA_AVAILABLE:
                final byte[] data = intent.getByteArrayExtra(LeProxy.EXTRA_DATA);
                String reply = DataUtil.byteArrayToHex(data);
                // A match anywhere in the hex string counts, not only at the start.
                if (reply.contains(Command.POWER))
                {
                    LogUtil.save("","返回—电量",reply);
                    MyLogUtil.e("返回的电量---->>>     " + reply);
                    // The last two hex characters are the last byte, parsed in base 16: a reply
                    // ending in "5A" gives showPower(90).
                    reply = reply.substring(reply.length() - 2, reply.length());
                    mView.showPower(Integer.valueOf(reply, 16));
                }
                else
                {
                    MyLogUtil.e("返回的数据---->>>     " + reply);
                    mView.onDataRead(reply);
                }
                break;
            case LeProxy.ACTION_WRITE_DATA:
                // Hands the view the bytes just written, as hex, through sendNext.
                mView.sendNext(DataUtil.byteArrayToHex(intent.getByteArrayExtra(LeProxy.EXTRA_DATA)));
                break;
        }
    }
    /**
     * The request runs asynchronously, and every callback is empty, so failures pass silently.
     */
    @Override
    public void saveLog(int status,int type,int diyId)
    {
        HttpService.getInstance().saveLog(status,type,diyId, new NetworkCallback()
        {
            @Override
            public void onResponse(Object response, ResponseCommonParamsBean mResponseBean)
            {
            }

            @Override
            public void onErrorResponse(ResponseCommonParamsBean mResponseBean)
            {
            }

            @Override
            public void onErrorNetwork(String errorMessage)
            {
            }
        });
    }
    /**
     * Same fire-and-forget pattern as saveLog: no result reaches the view.
     */
    @Override
    public void diyAdd(int diyId)
    {
        HttpService.getInstance().diyUseAdd(diyId, new NetworkCallback()
        {
            @Override
            public void onResponse(Object response, ResponseCommonParamsBean mResponseBean)
            {
            }

            @Override
            public void onErrorResponse(ResponseCommonParamsBean mResponseBean)
            {
            }

            @Override
            public void onErrorNetwork(String errorMessage)
            {
            }
        });
    }
}
