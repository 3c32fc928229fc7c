/*
 * Sends the user to other apps: a map app for a route between two MyLocation points, or a shopping
 * app's product page with a web fallback. checkNavMapdialog picks the map app by which packages
 * are installed and shows a chooser when both are present. startJd and startTaobao check for their
 * own app and otherwise open the product's web page. Static boolean flags hold install results;
 * each launcher refreshes the flag it reads just before using it, and checkAppInstall refreshes
 * all four together.
 */
package com.fendarel.massage.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.fendarel.massage.R;

import fenrolix.com.taxilibrary.DeviceInfo;
import fenrolix.com.taxilibrary.bean.MyLocation;
import fenrolix.com.taxilibrary.utils.basic.AppUtils;
import fenrolix.com.taxilibrary.utils.basic.ToastUtils;

import java.net.URISyntaxException;

/**
 * 描述：跳转到第三方应用程序
 */

public class JumpThirdAppUtil {

    /**
     * 百度地图
     */
    private static boolean baiduInstall;
    /**
     * 高德地图
     */
    private static boolean gaodeInstall;
    /**
     * 京东
     */
    private static boolean jdInstall;
    /**
     * 淘宝
     */
    private static boolean taobaoInstall;

    /**
     * 开启百度地图APP，打开的时候必须传入起点终点经纬度和文字信息
     * 所有的地图APP先调用checkNavMapdialog 工具类判断是否有地图APP安装
     * @param start 起点
     * @param end  终点
     */
    public static void startBaiduNav(Context context, MyLocation start, MyLocation end) {
        // Any null argument returns silently with no toast, unlike the checks in
        // checkNavMapdialog.
        if (start==null||end==null||context==null) {
            return ;
        }
        try {
            // Intent.getIntent parses an intent: URI naming the Baidu package. The origin is
            // labelled as the user's position, the destination name is URL-encoded from getBuild,
            // and the region is fixed to Shenzhen. Only a malformed URI is caught; other
            // exceptions from startActivity reach the caller.
            Intent intent = Intent.getIntent("intent://map/direction?" +
                    "origin=latlng:"+start.getLat()+","+start.getLon()+"|name:我的位置"+"&" +   //起点
                    "destination=latlng:"+end.getLat()+","+end.getLon()+"|name:"+Uri.encode(end.getBuild())+ //终点
                    "&mode=driving&"+          //导航路线方式
                    "region=深圳" +
                    "&src=fenrolix#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
            context.startActivity(intent); //启动调用
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * 开启高德地图
     * @param start 起点
     * @param end 终点
     */
    public static void startGaodeNav(Context context, MyLocation start, MyLocation end) {
        if (start==null||end==null||context==null) {
            return ;
        }
        // Start and end coordinates go into slat/slon and dlat/dlon. setPackage limits the intent
        // to the Gaode app, and startActivity is not wrapped in a try, so its exceptions
        // propagate.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("androidamap://route?sourceApplication=fenrolix&slat="+start.getLat()+"&slon="+start.getLon()+"&sname=我的位置&dlat="+end.getLat()+"&dlon=+"+end.getLon()+"&dname="+Uri.encode(end.getBuild())+"&dev=0&m=0&t=2"));
        intent.setPackage("com.autonavi.minimap");
        context.startActivity(intent);
    }

    /**
     * The destination is checked before the origin, each with its own toast, so a call missing
     * both reports only the destination.
     */
    public static void  checkNavMapdialog( final Context mContext, final MyLocation currentLoaction, final MyLocation targetLocation) {

        if (targetLocation==null) {
            ToastUtils.showLong("目的地不能为空!");
            return ;
        }
        if (currentLoaction==null) {
            ToastUtils.showLong("出发地不能为空!");
            return ;
        }
        // Install state is re-read on every call, so the chooser reflects the packages present
        // right now.
        gaodeInstall = AppUtils.isAvilible(mContext,"com.autonavi.minimap");
        baiduInstall = AppUtils.isAvilible(mContext,"com.baidu.BaiduMap");
        if (baiduInstall&&gaodeInstall) {
            final String[] finalItems = { "高德", "百度" };
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("请选择导航地图");
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setSingleChoiceItems(finalItems, 2, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Tapping an item closes the dialog and launches at once; the matching is by
                    // the item's label text.
                    if (finalItems[which].equals("百度")) {
                        dialog.dismiss();
                        startBaiduNav(mContext,currentLoaction,targetLocation);
                    }else if(finalItems[which].equals("高德"))
                    {
                        dialog.dismiss();
                        // The Baidu branch passes the points unchanged. This branch calls
                        // gcjLocation on both before startGaodeNav and baiduLocation after, on the
                        // same objects the caller holds.
                        currentLoaction.gcjLocation();
                        targetLocation.gcjLocation();
                        startGaodeNav(mContext,currentLoaction,targetLocation);
                        currentLoaction.baiduLocation();
                        targetLocation.baiduLocation();

                    }

                }
            });

            // This button only closes the dialog; its listener does nothing.
            builder.setPositiveButton(mContext.getResources().getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
            builder.create().show();
        }
        else if(gaodeInstall) {
            // When only Gaode is installed, the points reach startGaodeNav without the gcjLocation
            // step used in the chooser branch.
            startGaodeNav(mContext, currentLoaction, targetLocation);
        }
        else if(baiduInstall)
        {
            startBaiduNav(mContext, currentLoaction, targetLocation);
        }
        else
        {
            ToastUtils.showLong("您暂未下载任何地图应用，无法选择导航");
        }
    }
    /**
     * 启动京东
     */
    public static final String JD_COMMODITYID_BLOOD_PRESSURE = "1317992009"; //血压计
    public static final String JD_COMMODITYID_BLOOD_GLUCOSE = "11940584871";//血糖仪
    public static void startJd(Context context,String commodityId) {
        if (context == null) {
            return ;
        }
        // Install is checked with DeviceInfo.mContext rather than the passed context. Without the
        // app, the https product page opens through a browsable intent; failures are printed in
        // both branches.
        jdInstall = AppUtils.isAvilible(DeviceInfo.mContext,"com.jingdong.app.mall");
        if (!jdInstall) {
            Uri uri = Uri.parse("https://item.jd.com/"+commodityId+".html");
            Intent intent = new Intent();
            intent.setData(uri);
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The deep link carries URL-encoded JSON parameters, with commodityId placed as the
            // skuId.
            intent.setData(Uri.parse("openapp.jdmobile://virtual?params=%7B%22sourceValue%22:%220_productDetail_97%22,%22des%22:%22productDetail%22,%22skuId%22:%22"+commodityId+"%22,%22category%22:%22jump%22,%22sourceType%22:%22PCUBE_CHANNEL%22%7D"));
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 淘宝链接
     */
    public static final String TAOBAO_COMMODITY_TEMP = "554653544708";//体温计
    public static final String TAOBAO_COMMODITY_BLOOD_PRESSURE = "558650738619";//血压计
    public static final String TAOBAO_COMMODITY_BLOOD_GLUCOSE = "558521180450";//血糖仪
    /**
     * 跳转到淘宝商品App
     */
    public static void startTaobao(Context context, String commodityId) {
        // An empty or null product id returns early, so no link is built from it.
        if (context==null||TextUtils.isEmpty(commodityId)) {
            return ;
        }
        taobaoInstall = AppUtils.isAvilible(DeviceInfo.mContext,"com.taobao.taobao");
        if(taobaoInstall) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("taobao://item.taobao.com/item.htm?id="+commodityId));
            // FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context; the web fallback
            // intents do not set it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            }catch (Exception e) {
                e.printStackTrace();
                // If the app cannot take the link, this falls back to the product's web page.
                startTaobaoHtml(context,Uri.parse("https://item.taobao.com/item.htm?id="+commodityId));
            }
        }
        else {
            startTaobaoHtml(context,Uri.parse("https://item.taobao.com/item.htm?id="+commodityId));
        }
    }

    /**
     * Shared web launcher for Taobao pages; a failure such as no handler for the link is printed
     * and swallowed.
     */
    private static void startTaobaoHtml(Context context,Uri uri) {
        Intent intent = new Intent();
        intent.setData(uri);
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes all four flags with the given context. The launch methods still overwrite their
     * own flag on each call, so this only matters to code reading the flags in between.
     */
    public static void checkAppInstall(Context context) {
        baiduInstall = AppUtils.isAvilible(context, "com.baidu.BaiduMap");
        gaodeInstall = AppUtils.isAvilible(context, "com.autonavi.minimap");
        jdInstall = AppUtils.isAvilible(context, "com.jingdong.app.mall");
        taobaoInstall = AppUtils.isAvilible(context, "com.taobao.taobao");
    }

}
