/*
 * Home screen that shows a remote image banner and four entry tiles, and on non-Google builds asks
 * the server whether a newer app version exists. onCreate sets the layout, creates the progress
 * dialog and the alert builder, starts the version check, reads the device id, wires the views and
 * then may post the privacy prompt. Two flags connect the async callbacks to the UI: isNetErr, set
 * by the banner request, changes where the massage tile leads, and isForce, set by the version
 * answer, decides whether back on the update dialog also closes the activity. Pressing back twice
 * within a second sends the task to the background.
 */
package com.fendarel.massage;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.fendarel.massage.home.HomeActivity;
import com.fendarel.massage.massager.MassagerActivity;
import com.fendarel.massage.massager.program.ProgramActivity;
import com.fendarel.massage.usercenter.register.SelectCountryActivity;
import com.fendarel.massage.util.GlideImageLoader;
import com.fendarel.massage.util.MyLogUtil;
import com.fendarel.massage.view.XieyiDialog;
import com.youth.banner.Banner;

import fenrolix.com.taxilibrary.DeviceInfo;
import fenrolix.com.taxilibrary.bean.AppUpdate;
import fenrolix.com.taxilibrary.bean.ResponseCommonParamsBean;
import fenrolix.com.taxilibrary.network.biz.NetworkCallback;
import fenrolix.com.taxilibrary.network.http.HttpService;
import fenrolix.com.taxilibrary.utils.basic.LogUtil;
import fenrolix.com.taxilibrary.utils.basic.PreferencesUtils;
import fenrolix.com.taxilibrary.utils.basic.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "MainActivity";
    private Banner banner;

    private LinearLayout mLlMassage, mLlShop, mLlFind, mLlMine;
    private ImageView mIvBanner;
    /**
     * Holds this activity; dismissProgressDialog checks it for the finishing or destroyed state
     * before dismissing.
     */
    private Activity mContext;
    private ProgressDialog progressDialog;
    private Dialog dialog;
    /**
     * Shared builder: checkVersion writes the message and buttons into it, and showAlertDialog
     * shows a new dialog built from it, which replaces the one held in dialog.
     */
    protected AlertDialog.Builder mAlertDialog;
    /**
     * True only when the server marks the update forced and its lowest supported version is above
     * the installed one; read by the back-key handler in showAlertDialog.
     */
    private boolean isForce = false;
    /**
     * Becomes true only when the banner request fails at the network level; a success or a server
     * error response resets it to false. It stays false until the first callback arrives.
     */
    private boolean isNetErr = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both layouts must contain every view id that initView looks up.
        if (BuildConfig.isGoogle) {
            setContentView(R.layout.activity_main_google);
        } else {
            setContentView(R.layout.activity_main);
        }

        mContext = this;
        progressDialog = new ProgressDialog(this);
        // The builder must exist before checkVersion starts, because its response callback writes
        // into it.
        mAlertDialog = new AlertDialog.Builder(this);
        dialog = mAlertDialog.create();
        if (!BuildConfig.isGoogle) {
            checkVersion();
        }
        checkPermission();
        // initView must run after setContentView, since it finds views by id.
        initView();
        showXieyi();
    }

    /**
     * The privacy prompt shows at each start until the user agrees once. Its popup needs an
     * attached window, so it is posted to the decor view.
     */
    private void showXieyi() {
        if (PreferencesUtils.getBoolean("XIEYI_AGREE", false)) {
            return;
        }
        final XieyiDialog xieyiDialog = new XieyiDialog(this);
        xieyiDialog.setOnClickListener(new XieyiDialog.OnClickListener() {
            @Override
            public void onClick() {
                PreferencesUtils.putBoolean("XIEYI_AGREE", true);
            }
        });
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    xieyiDialog.show();
                }
            }
        });
    }

    private void checkPermission() {
        DeviceInfo.getInstance().initDeviceId();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only request code 10001 is handled: if the first permission in the result is
            // granted, the device id is read again; an empty or denied result leaves it unchanged.
            case 10001:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    DeviceInfo.getInstance().initDeviceId();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows whatever mAlertDialog currently holds. Touching outside never dismisses it. Every key
     * is consumed; back dismisses the dialog, and also closes this activity when isForce is set.
     */
    public void showAlertDialog() {
        // show() builds a fresh dialog from the builder's current state, so the message and
        // buttons set by the last checkVersion answer carry over.
        dialog = mAlertDialog.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_BACK == keyCode) {
                    if (isForce) {
                        dialog.dismiss();
                        MainActivity.this.finish();
                    } else {
                        dialog.dismiss();
                    }
                }
                return true;
            }
        });
    }

    private void initView() {
        mLlMassage = findViewById(R.id.ll_massage);
        mLlShop = findViewById(R.id.ll_shop);
        mLlFind = findViewById(R.id.ll_find);
        mLlMine = findViewById(R.id.ll_mine);
        // Each tile has a container and a text view; both ids reach the same case in onClick, so a
        // tap on either opens the same screen.
        mLlMassage.setOnClickListener(this);
        mLlShop.setOnClickListener(this);
        mLlFind.setOnClickListener(this);
        mLlMine.setOnClickListener(this);

        findViewById(R.id.tv_massage).setOnClickListener(this);
        findViewById(R.id.tv_shop).setOnClickListener(this);
        findViewById(R.id.tv_find).setOnClickListener(this);
        findViewById(R.id.tv_mine).setOnClickListener(this);

        banner = findViewById(R.id.banner);
        initBanner();
    }

    private void initBanner() {
        ViewGroup.LayoutParams layoutParams = banner.getLayoutParams();
        // Integer math, e.g. a width of 1080 gives 1080 * 39 = 42120, then / 75 = 561 pixels, with
        // the fraction dropped.
        layoutParams.height = DeviceInfo.width * 39 / 75;

        // The callback captures this list and clears it on each reply, so a repeated response
        // replaces the URLs instead of adding to them.
        final List<String> imgUrls = new ArrayList<>();
        banner.setImageLoader(new GlideImageLoader());
        banner.setIndicatorGravity(6);
        HttpService.getInstance().getBanner(MyApplication.language, new NetworkCallback() {

            @Override
            public void onResponse(Object o, ResponseCommonParamsBean responseCommonParamsBean) {
                isNetErr = false;
                MyLogUtil.e(o.toString());
                imgUrls.clear();
                try {
                    // A reply that is not a JSON array throws here at once, leaving the list
                    // empty.
                    JSONArray arr = new JSONArray(o.toString());
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jsonObject = arr.getJSONObject(i);
                        String imgUrl = jsonObject.getString("imgUrl");
                        // The videoUrl value is discarded, but getString still throws when the key
                        // is missing, which ends the loop early and keeps the URLs already added.
                        jsonObject.getString("videoUrl");
                        imgUrls.add(imgUrl);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This also runs after a parse failure, so the banner starts with whatever URLs
                // were collected, possibly none. Images load for no screen that is already gone.
                if (!isDestroyed()) {
                    banner.setImages(imgUrls);
                    banner.start();
                }
            }

            @Override
            public void onErrorResponse(ResponseCommonParamsBean responseCommonParamsBean) {
                // A server-side error still means the network was reachable, so the massage tile
                // keeps its normal routing.
                isNetErr = false;
            }

            @Override
            public void onErrorNetwork(String s) {
                // From here on the massage tile opens ProgramActivity whatever the login state,
                // until a later callback resets the flag.
                isNetErr = true;
            }
        });
    }


    @Override
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()) {
            case R.id.ll_massage:
            case R.id.tv_massage: {
                // Routing order: a network failure wins over login state; otherwise a logged-in
                // user goes to MassagerActivity when MyApplication.isSelected() is true and to
                // ProgramActivity when it is false; a user who is not logged in goes to
                // SelectCountryActivity.
                if (isNetErr) {
                    intent = new Intent(mContext, ProgramActivity.class);
                } else if (DeviceInfo.isLogin) {
                    if (MyApplication.isSelected()) {
                        intent = new Intent(mContext, MassagerActivity.class);
                    } else {
                        intent = new Intent(mContext, ProgramActivity.class);
                    }
                } else {
                    intent = new Intent(mContext, SelectCountryActivity.class);
                }
                break;
            }
            case R.id.ll_shop:
            case R.id.tv_shop: {
                intent = new Intent(mContext, HomeActivity.class);
                // HomeActivity gets Index 0, 1 or 2 from the shop, find and mine tiles
                // respectively.
                intent.putExtra("Index", 0);
                break;
            }
            case R.id.ll_find:
            case R.id.tv_find: {
                intent = new Intent(mContext, HomeActivity.class);
                intent.putExtra("Index", 1);
                break;
            }
            case R.id.ll_mine:
            case R.id.tv_mine: {
                intent = new Intent(mContext, HomeActivity.class);
                intent.putExtra("Index", 2);
                break;
            }
            default:
                break;
        }
        // An id not listed above leaves intent null, so nothing starts.
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Time of the last back press that did not exit. It starts at 0, so the first press can only
     * show the toast.
     */
    private long startTime = 0L;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A second press within 1000 ms exits: presses at t and t+600 ms send the task back,
            // while a press at t+1500 ms restarts the timer and shows the toast again.
            if ((System.currentTimeMillis() - startTime) < 1000) {
                onback();
                return true;
            } else {
                startTime = System.currentTimeMillis();
                ToastUtils.show("再点一次退出");
            }

            return false;
        } else {

            return super.onKeyDown(keyCode, event);
        }
    }

    public void onback() {
        // The task moves to the background instead of finishing, so this activity and its state
        // stay alive.
        moveTaskToBack(true);
    }

    /**
     * Picks the push token by whether a phone number is known: without one it sends DEVICE_TOKEN
     * as type 2, with one DEVICE_TOKEN_JPUSH as type 3. An empty or missing token skips the
     * request, and every outcome is only logged.
     */
    private void sendRegistrationToServer() {
        String deviceToken;
        int deviceType;
        if (TextUtils.isEmpty(DeviceInfo.phone)) {
            deviceToken = PreferencesUtils.getString("DEVICE_TOKEN");
            deviceType = 2;
        } else {
            deviceToken = PreferencesUtils.getString("DEVICE_TOKEN_JPUSH");
            deviceType = 3;
        }


        if (TextUtils.isEmpty(deviceToken)) {
            return;
        }
        NetworkCallback mNetworkCallback = new NetworkCallback() {
            @Override
            public void onResponse(Object o, ResponseCommonParamsBean responseCommonParamsBean) {
                Log.e(TAG, "上传成功" + responseCommonParamsBean.getCode());
            }

            @Override
            public void onErrorResponse(ResponseCommonParamsBean responseCommonParamsBean) {
                Log.e(TAG, "上传失败" + responseCommonParamsBean.getCode());
            }

            @Override
            public void onErrorNetwork(String s) {
                Log.e(TAG, "上传失败" + s);
            }
        };
        HttpService.getInstance().sendDeviceToken(deviceToken, deviceType, mNetworkCallback);
    }


    private void checkVersion() {
        HttpService.getInstance().update(new NetworkCallback<AppUpdate>() {
            @Override
            public void onResponse(final AppUpdate responseBean, ResponseCommonParamsBean responseCommonParamsBean) {
                // Each of the three outcomes closes a showing progress dialog before doing
                // anything else.
                dismissProgressDialog();
                // An answer that arrives after the user has left this screen is dropped.
                if (responseBean != null && !isFinishing() && !isDestroyed()) {
                    // Only a strictly higher server version code opens the dialog; an equal or
                    // lower one does nothing.
                    if (responseBean.getVersion() > DeviceInfo.vcode.intValue()) {
                        LogUtil.e(TAG, "版本更新onResponse: " + responseBean.toString());
                        mAlertDialog
                                .setMessage(
                                        getResources().getString(R.string.new_version)
                                                + responseBean.getVName()
                                                + getResources().getString(
                                                R.string.new_version_content)
                                                + responseBean.getDescription())
                                .setPositiveButton(
                                        getResources().getString(
                                                R.string.update_now),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                Intent intent = new Intent();
                                                // The path is opened as a browsable URL. If no app
                                                // can handle it, the exception is only printed.
                                                intent.setData(Uri.parse(responseBean.getPath()));
                                                intent.setAction(Intent.ACTION_VIEW);
                                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                                try {
                                                    startActivity(intent);

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        });

                        // Forced only when updateForce is 1 and lowestVersion is above the
                        // installed code. E.g. installed 10 and server 12: lowestVersion 11 adds
                        // no later button and sets isForce; lowestVersion 9, or updateForce 0,
                        // adds a later button whose null listener just closes the dialog.
                        if (responseBean.getUpdateForce() == 1) {
                            if (responseBean.getLowestVersion() > DeviceInfo.vcode.intValue()) {
                                isForce = true;
                            } else {
                                mAlertDialog.setNegativeButton(
                                        getResources().getString(R.string.update_next),
                                        null);
                                isForce = false;
                            }
                        } else {
                            mAlertDialog.setNegativeButton(
                                    getResources().getString(R.string.update_next),
                                    null);
                            isForce = false;
                        }
                        showAlertDialog();

                    }
                }
            }

            @Override
            public void onErrorResponse(ResponseCommonParamsBean responseCommonParamsBean) {
                LogUtil.e(TAG, "版本更新:onErrorResponse   " + responseCommonParamsBean.toString());
                dismissProgressDialog();

            }

            @Override
            public void onErrorNetwork(String s) {
                LogUtil.e(TAG, "版本更新:onErrorNetwork    " + s);
                // A network failure shows the user the latest_version string, not an error
                // message.
                ToastUtils.show(getResources().getString(R.string.latest_version));
                dismissProgressDialog();
            }
        });
    }


    /**
     * Dismisses only a dialog that is showing, and only while this activity is neither finishing
     * nor destroyed; otherwise it does nothing.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                if (mContext != null && !mContext.isFinishing() && !mContext.isDestroyed()) {
                    progressDialog.dismiss();
                }
            }
        }
    }


}
