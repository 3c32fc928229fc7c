/*
 * Lists COUNTRIES by display name in a single-choice ListView with the first row checked. The
 * login button trims the phone field and refuses an empty one with a toast. Otherwise it calls
 * HttpService.login with the phone and the chosen row's calling code, and the button stays
 * disabled while the request runs. On success the response is parsed as JSON for "token" and
 * "uid", which are stored with the phone in preferences and DeviceInfo before the screen closes.
 * Either kind of error re-enables the button and shows a toast.
 */
package com.fendarel.massage.usercenter.register;

import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fendarel.massage.R;

import fenrolix.com.taxilibrary.DeviceInfo;
import fenrolix.com.taxilibrary.activitys.BaseActivity;
import fenrolix.com.taxilibrary.bean.ResponseCommonParamsBean;
import fenrolix.com.taxilibrary.network.biz.NetworkCallback;
import fenrolix.com.taxilibrary.network.http.HttpService;
import fenrolix.com.taxilibrary.utils.basic.PreferencesUtils;
import fenrolix.com.taxilibrary.utils.basic.ToastUtils;
import fenrolix.com.taxilibrary.utils.common.CommonString;
import fenrolix.com.taxilibrary.utils.common.PreferencesConstans;

/**
 * Login: pick a country (its calling code is sent), enter a phone number, log in. Success saves
 * token, uid and phone, sets DeviceInfo.isLogin and closes the screen.
 */
public class SelectCountryActivity extends BaseActivity {
    /** Shown name and calling code. */
    private static final String[][] COUNTRIES = {
            {"中国 +86", "86"}, {"中國香港 +852", "852"}, {"中國台灣 +886", "886"},
            {"Indonesia +62", "62"}, {"Malaysia +60", "60"}, {"Việt Nam +84", "84"}};

    private ListView countryLv;
    private EditText phoneEt;
    private Button loginBtn;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_select_country;
    }

    @Override
    protected void init() {
        countryLv = findViewById(R.id.lv_country);
        phoneEt = findViewById(R.id.et_phone);
        loginBtn = findViewById(R.id.btn_login);
        // Column 0 of each COUNTRIES row fills the list in the same order, so a checked list
        // position also indexes the calling code in column 1.
        String[] names = new String[COUNTRIES.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = COUNTRIES[i][0];
        }
        countryLv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        countryLv.setItemChecked(0, true);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        final String phone = phoneEt.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.show(getString(R.string.login_phone_empty));
            return;
        }
        // getCheckedItemPosition returns -1 (ListView.INVALID_POSITION) when nothing is checked.
        // Clamping turns that into row 0, so the code sent is then "86".
        int checked = Math.max(countryLv.getCheckedItemPosition(), 0);
        // The button is disabled so a second tap cannot start another request while this one runs;
        // only the two error paths enable it again.
        loginBtn.setEnabled(false);
        HttpService.getInstance().login(phone, COUNTRIES[checked][1], new NetworkCallback() {
            @Override
            public void onResponse(Object data, ResponseCommonParamsBean bean) {
                // data.toString() must be a JSON object. getString gives null for a missing "uid"
                // or "token", and that null is what gets stored.
                JSONObject user = JSON.parseObject(data.toString());
                String uid = user.getString("uid");
                PreferencesUtils.putString(PreferencesConstans.UserPreferencea.TOKEN, user.getString("token"));
                PreferencesUtils.putString(DeviceInfo.UID_KEY, uid);
                PreferencesUtils.putString(PreferencesConstans.UserPreferencea.PHONE, phone);
                DeviceInfo.uid = uid;
                DeviceInfo.phone = phone;
                DeviceInfo.isLogin = true;
                // On success the button is left disabled, since the screen closes.
                finish();
            }

            @Override
            public void onErrorResponse(ResponseCommonParamsBean bean) {
                loginBtn.setEnabled(true);
                ToastUtils.show(bean.getErrorStr());
            }

            @Override
            public void onErrorNetwork(String msg) {
                loginBtn.setEnabled(true);
                ToastUtils.show(CommonString.ERROR_NETWORK);
            }
        });
    }

    @Override
    protected int getTitleStringId() {
        return R.string.login_title;
    }

    @Override
    protected boolean lightTheme() {
        return false;
    }
}
