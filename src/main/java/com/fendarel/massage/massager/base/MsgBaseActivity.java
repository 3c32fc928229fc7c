package com.fendarel.massage.massager.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fendarel.massage.R;

/**
 * Base of the massager's secondary screens: a title bar with back and an optional right text
 * above the layout of getLayoutId(), and a progress dialog to dismiss. initView runs before initData.
 */
public abstract class MsgBaseActivity extends AppCompatActivity {
    protected Context mContext;
    protected ProgressDialog mProgressDialog;

    public abstract int getLayoutId();

    /** The title bar's text. */
    protected abstract String setTitle();

    /** Tap on the right text. */
    protected abstract void onRightClick();

    /** The right text of the title bar; null hides it. */
    protected abstract String setRightTitle();

    protected abstract void initData();

    protected abstract void initView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_msg_base);
        LayoutInflater.from(this).inflate(getLayoutId(), (ViewGroup) findViewById(R.id.fl_content), true);
        ((TextView) findViewById(R.id.tv_title)).setText(setTitle());
        findViewById(R.id.iv_title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String right = setRightTitle();
        if (right != null) {
            TextView tvRight = findViewById(R.id.tv_help);
            tvRight.setVisibility(View.VISIBLE);
            tvRight.setText(right);
            tvRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRightClick();
                }
            });
        }
        mProgressDialog = new ProgressDialog(this);
        initView();
        initData();
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing() && !((Activity) mContext).isDestroyed()) {
            mProgressDialog.dismiss();
        }
    }
}
