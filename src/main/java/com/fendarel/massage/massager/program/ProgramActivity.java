/*
 * Builds the program selection screen, where two tabs share one RecyclerView: the first shows body
 * positions in a two-column grid and the second a list of programs. onCreate asks for the
 * Bluetooth permissions, shows a progress dialog, builds the views and then requests the site data
 * for the current language. A good answer fills both lists and the help link. A token error opens
 * the country screen, and other failures fall back to a built-in list of ten positions. While the
 * MASSAGE_USE_1 preference is false, the guide is not hidden, the tab views are made unclickable
 * and the DIY button does nothing.
 */
package com.fendarel.massage.massager.program;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.fendarel.massage.MyApplication;
import com.fendarel.massage.R;
import com.fendarel.massage.massager.diy.DiyProgramActivity;
import com.fendarel.massage.massager.model.ProgramBean;
import com.fendarel.massage.massager.program.adapter.DIYProgramAdapter;
import com.fendarel.massage.massager.program.adapter.PositionAdapter;
import com.fendarel.massage.usercenter.my.usehelp.WebViewActivity;
import com.fendarel.massage.usercenter.register.SelectCountryActivity;
import com.fendarel.massage.util.ActivityManager;
import com.fendarel.massage.util.MyLogUtil;
import com.fendarel.massage.util.StatusBarUtil;

import fenrolix.com.taxilibrary.bean.ResponseCommonParamsBean;
import fenrolix.com.taxilibrary.network.AppErrorEnums;
import fenrolix.com.taxilibrary.network.biz.NetworkCallback;
import fenrolix.com.taxilibrary.network.http.HttpService;
import fenrolix.com.taxilibrary.utils.basic.PreferencesUtils;
import fenrolix.com.taxilibrary.utils.basic.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Provide program selection
 * Use TabLayout to switch
 */
public class ProgramActivity extends AppCompatActivity implements ProgramContract.View {
    private TextView tvTitle;
    private ImageView ivBack;
    private ProgramContract.Presenter mPresenter;
    /**
     * This is filled only by initJson, for the local fallback.
     */
    private String json;
    /**
     * It changes only through the network answer or the local fallback, and each change is
     * followed by a notify on the adapter built from it.
     */
    private List<ProgramBean.DataBean.BuweiBean> buweiBeanList = new ArrayList<>();
    private List<ProgramBean.DataBean.FangAnBean> fangAnBeanList = new ArrayList<>();
    private TabLayout tabLayout;
    private RecyclerView recyclerView;
    private PositionAdapter positionAdapter;
    private DIYProgramAdapter diyAdapter;
    private String useHelpUrl;
    private TextView mTvDiy;
    protected ProgressDialog mProgressDialog;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program);
        ActivityManager.getInstance().addActivity(this);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.bg_massage_title));
        // Loading does not wait for this answer. A denial ends the screen, and a grant needs
        // nothing further here.
        XXPermissions.with(this)
                .permission(Permission.Group.BLUETOOTH)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        OnPermissionCallback.super.onDenied(permissions, never);
                        finish();
                    }
                });
        mPresenter = new ProgramPresenter(this);
        // This must be set before the dialog is built and shown, because showProgressDialog checks
        // it and casts it to Activity.
        mContext = this;
        mProgressDialog = new ProgressDialog(mContext);
        showProgressDialog(getResources().getString(R.string.loding));
        // The preference is read once here and once in initView, so a change while the screen is
        // open only reaches the DIY button, which reads it again on each tap.
        if (PreferencesUtils.getBoolean("MASSAGE_USE_1", false)) {
            findViewById(R.id.ll_guide).setVisibility(View.GONE);
        }
        // initView must run first, because initData calls positionAdapter right away and its
        // callbacks use both adapters.
        initView();
        initData();
    }

    private void initData() {
        HttpService.getInstance().getSite(String.valueOf(MyApplication.language), new NetworkCallback() {
            @Override
            public void onResponse(Object data, ResponseCommonParamsBean body) {
                dismissProgressDialog();
                String string = data.toString();
                MyLogUtil.e(string);
                // The pattern is the text of two backslashes, r, two backslashes, n. Each such run
                // becomes a real carriage return and line feed before Gson parses the answer.
                string = string.replace("\\\\r\\\\n", "\r\n");
                ProgramBean.DataBean bean = new Gson().fromJson(string, ProgramBean.DataBean.class);
                // The lists are appended to, not replaced. This is safe only because initData runs
                // once, from onCreate, so the lists are still empty here.
                buweiBeanList.addAll(bean.getBuwei());
                positionAdapter.notifyDataSetChanged();
                fangAnBeanList.addAll(bean.getFangan());
                diyAdapter.notifyDataSetChanged();
                useHelpUrl = bean.getDetail();
            }

            @Override
            public void onErrorResponse(ResponseCommonParamsBean body) {
                MyLogUtil.e(body.getCode() + "   " + body.getErrorStr());
                dismissProgressDialog();
                // A token error opens the country screen without closing this one and without the
                // local fallback. Any other error code uses the built-in positions and shows no
                // message.
                if (body.getCode() == AppErrorEnums.APP_TOKEN_INVALID.getCode()) {
                    startActivity(new Intent(mContext, SelectCountryActivity.class));
                } else {
                    initLocal();
                }
            }

            @Override
            public void onErrorNetwork(String error) {
                dismissProgressDialog();
                ToastUtils.show(getResources().getString(R.string.text_err_net));
                initLocal();
            }
        });
        // This runs right after the request is sent and before any answer, so it redraws the
        // positions as they are at that moment.
        positionAdapter.notifyDataSetChanged();
    }

    //网络失败时 使用本地数据
    private void initLocal() {
        // The fallback clears the positions first and then replaces them. The program list and the
        // help link are left untouched, so only the first tab gets content.
        initJson();
        buweiBeanList.clear();
        Gson gson = new Gson();
        List<ProgramBean.DataBean.BuweiBean> list = gson.fromJson(json, new TypeToken<List<ProgramBean.DataBean.BuweiBean>>() {
        }.getType());
        buweiBeanList.addAll(list);
        positionAdapter.notifyDataSetChanged();
    }

    /**
     * This does nothing for an empty message, a missing dialog, a dialog that is already showing,
     * or an activity that is finishing or destroyed, where showing a window would fail. Any
     * exception from show is printed and then ignored.
     */
    public void showProgressDialog(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        if (mProgressDialog == null) {
            return;
        }
        if ((!mProgressDialog.isShowing()) && (mContext != null) && (!((Activity) mContext).isFinishing()) && (!((Activity) mContext).isDestroyed())) {
            mProgressDialog.setMessage(message);
            // The back key can cancel the dialog, but a touch outside it cannot.
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setCancelable(true);
            try {
                mProgressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This does nothing when no dialog is showing or when the activity is finishing or destroyed.
     */
    public void dismissProgressDialog() {
        if (mProgressDialog == null) {
            return;
        }
        if ((mProgressDialog.isShowing())) {
            if ((mContext != null) && (!((Activity) mContext).isFinishing()) && (!((Activity) mContext).isDestroyed())) {
                mProgressDialog.dismiss();
            }
        }
    }

    private void initView() {
        tvTitle = findViewById(R.id.tv_title);
        ivBack = findViewById(R.id.iv_title_back);
        tvTitle.setText(getResources().getString(R.string.massager_program));
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });
        // The tv_help view is reused as the DIY button. It opens the DIY screen only when
        // MASSAGE_USE_1 is true, checked on every tap.
        mTvDiy = findViewById(R.id.tv_help);
        mTvDiy.setVisibility(View.VISIBLE);
        mTvDiy.setText(getResources().getString(R.string.title_diy));
        mTvDiy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PreferencesUtils.getBoolean("MASSAGE_USE_1", false)) {
                    return;
                }
                Intent intent = new Intent(ProgramActivity.this, DiyProgramActivity.class);
                startActivity(intent);
            }
        });
        tabLayout = findViewById(R.id.tablayout);
        // Each tab's tag holds its index, and onTabSelected unboxes it to choose the layout and
        // adapter.
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText(getResources().getString(R.string.massager_position));
        tab.setTag(0);
        tabLayout.addTab(tab);
        tab = tabLayout.newTab();
        tab.setText(getResources().getString(R.string.title_top));
        tab.setTag(1);
        tabLayout.addTab(tab);
        // The listener is added after the tabs, so it misses the automatic selection of the first
        // added tab; the setup after the strip loop provides that first state.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = (int) tab.getTag();
                switch (position) {
                    case 0:
                        //选择部位
                        recyclerView.setLayoutManager(new GridLayoutManager(mContext, 2));
                        recyclerView.setAdapter(positionAdapter);
                        break;
                    case 1:
                        //热门
                        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
                        recyclerView.setAdapter(diyAdapter);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // This relies on the first child of TabLayout being the LinearLayout that holds the tab
        // views, and the cast fails if it is not. Only tabs that exist at this point are affected.
        if (!PreferencesUtils.getBoolean("MASSAGE_USE_1", false)) {
            LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                View tabView = tabStrip.getChildAt(i);
                if (tabView != null) {
                    tabView.setClickable(false);
                }
            }
        }
        // This sets the first tab's grid and position adapter directly, matching case 0 of the
        // listener.
        recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new GridLayoutManager(mContext, 2));
        diyAdapter = new DIYProgramAdapter(mContext, fangAnBeanList);
        positionAdapter = new PositionAdapter(buweiBeanList, mContext);
        recyclerView.setAdapter(positionAdapter);
        findViewById(R.id.tv_show_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // useHelpUrl is null until a good answer arrives and stays null after the
                // fallback, so the link then does nothing.
                if (useHelpUrl != null) {
                    //打开网页
                    Intent intent = new Intent(mContext, WebViewActivity.class);
                    intent.putExtra("url", useHelpUrl);
                    intent.putExtra("name", getResources().getString(R.string.massager_help_title));
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void setPresenter(ProgramContract.Presenter presenter) {
        // Replaces the presenter that onCreate built.
        this.mPresenter = presenter;
    }

    @Override
    protected void onDestroy() {
        // dismissProgressDialog leaves the dialog to a finishing activity, so it is closed here.
        mProgressDialog.dismiss();
        super.onDestroy();
        // This pairs with the addActivity call in onCreate.
        ActivityManager.getInstance().removeActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both the back key and the title arrow go through onBack, so a change there covers both.
        // Returning true stops the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {  // 拦截返回键
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * 返回按钮事件
     */
    private void onBack() {
        finish();
    }

    /**
     * 模拟json
     */
    private void initJson() {
        // Builds a JSON array of ten positions, with ids 1 to 28 in steps of 3 and nameFlag 1 to
        // 10. Names and symptoms come from string resources in the current language, and imgRes
        // holds the drawable resource id as a number. Only the first entry has symptoms and
        // pasteimgRes.
        json = "[{\n" +
                "\t\t\"id\": 1,\n" +
                "\t\t\"language\": \"1\",\n" +
                "\t\t\"name\": \"" + getResources().getString(R.string.position_jing) + "\",\n" +
                "\t\t\"nameFlag\": \"1\",\n" +
                "\t\t\"imgRes\": " + R.drawable.position_jing + ",\n" +
                "\t\t\"symptoms\": \"" + getResources().getString(R.string.symptoms_jing) + "\",\n" +
                "\t\t\"pasteimgRes\": " + R.drawable.position_jing + "\n" +
                "\t}, {\n" +
                "\t\t\"id\": 4,\n" +
                "\t\t\"language\": \"1\",\n" +
                "\t\t\"name\": \"" + getResources().getString(R.string.position_zhou) + "\",\n" +
                "\t\t\"nameFlag\": \"2\",\n" +
                "\t\t\"imgRes\": " + R.drawable.position_zhou + "\n" +
                "\t}, {\n" +
                "\t\t\"id\": 7,\n" +
                "\t\t\"language\": \"1\",\n" +
                "\t\t\"name\": \"" + getResources().getString(R.string.position_jian) + "\",\n" +
                "\t\t\"nameFlag\": \"3\",\n" +
                "\t\t\"imgRes\": " + R.drawable.position_jian + "\n" +
                "\t}, {\n" +
                "\t\t\"id\": 10,\n" +
                "\t\t\"language\": \"1\",\n" +
                "\t\t\"name\": \"" + getResources().getString(R.string.position_xi) + "\",\n" +
                "\t\t\"nameFlag\": \"4\",\n" +
                "\t\t\"imgRes\": " + R.drawable.position_xi + "\n" +
                "\t}, {\n" +
                "\t\t\"id\": 13,\n" +
                "\t\t\"language\": \"1\",\n" +
                "\t\t\"name\": \"" + getResources().getString(R.string.position_yao) + "\",\n" +
                "\t\t\"nameFlag\": \"5\",\n" +
                "\t\t\"imgRes\": " + R.drawable.position_yao + "\n" +
                "\t}, {\n" +
                "\t\t\"id\": 16,\n" +
                "\t\t\"language\": \"1\",\n" +
                "\t\t\"name\": \"" + getResources().getString(R.string.position_tun) + "\",\n" +
                "\t\t\"nameFlag\": \"6\",\n" +
                "\t\t\"imgRes\": " + R.drawable.position_tun + "\n" +
                "\t}, {\n" +
                "\t\t\"id\": 19,\n" +
                "\t\t\"language\": \"1\",\n" +
                "\t\t\"name\": \"" + getResources().getString(R.string.position_datui) + "\",\n" +
                "\t\t\"nameFlag\": \"7\",\n" +
                "\t\t\"imgRes\": " + R.drawable.position_datui + "\n" +
                "\t}, {\n" +
                "\t\t\"id\": 22,\n" +
                "\t\t\"language\": \"1\",\n" +
                "\t\t\"name\": \"" + getResources().getString(R.string.position_xiaotui) + "\",\n" +
                "\t\t\"nameFlag\": \"8\",\n" +
                "\t\t\"imgRes\": " + R.drawable.position_xiaotui + "\n" +
                "\t}, {\n" +
                "\t\t\"id\": 25,\n" +
                "\t\t\"language\": \"1\",\n" +
                "\t\t\"name\": \"" + getResources().getString(R.string.position_geda) + "\",\n" +
                "\t\t\"nameFlag\": \"9\",\n" +
                "\t\t\"imgRes\": " + R.drawable.position_geda + "\n" +
                "\t}, {\n" +
                "\t\t\"id\": 28,\n" +
                "\t\t\"language\": \"1\",\n" +
                "\t\t\"name\": \"" + getResources().getString(R.string.position_huai) + "\",\n" +
                "\t\t\"nameFlag\": \"10\",\n" +
                "\t\t\"imgRes\": " + R.drawable.position_huai + "\n" +
                "\t}]";


    }
}
