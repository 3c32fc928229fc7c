/*
 * Pairs the massager screen's presenter with its view: the presenter turns Bluetooth broadcasts
 * into view callbacks and sends usage reports, and the view shows connection state, battery level
 * and device data.
 */
package com.fendarel.massage.massager;

import android.content.Intent;

import fenrolix.com.taxilibrary.BasePresenter;
import fenrolix.com.taxilibrary.BaseView;

public interface MassagerContract
{
    interface Presenter extends BasePresenter
    {
        void onBlueToothConnect(Intent intent);

        void saveLog(int type,int status,int id);

        void diyAdd(int diyId);
    }
    interface View extends BaseView<Presenter>
    {
        void onError(String error);
        void onDisconnect();
        void onConnect(String address);
        void autoConnect();
        void showPower(int power);
        void sendNext(String btMsg);

        void initState();

        void onDataRead(String data);
    }
}
