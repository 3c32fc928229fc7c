/*
 * Shows the privacy notice and user-agreement consent popup over an Activity, dimming the host
 * window to half opacity while it is shown and restoring full opacity when it is dismissed. The
 * agreement title inside the text is colored and clickable and opens WebViewActivity on the
 * agreement page. Cancel closes the popup and finishes the host Activity, while OK closes it and
 * hands control to the listener the caller set. The context passed in must be an Activity, because
 * show and cancel cast it without a check.
 */
package com.fendarel.massage.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fendarel.massage.R;
import com.fendarel.massage.usercenter.my.usehelp.WebViewActivity;

/**
 * 隐私政策和用户协议确认弹窗
 */
public class XieyiDialog extends PopupWindow {
    private View mRootView;
    private TextView mTvContent;
    private Context mContext;
    private TextView mTvOk;
    private TextView mTvCancel;
    /**
     * Must be set before the popup is shown; until then the OK button does not close it.
     */
    private OnClickListener mOnClickListener;

    public void setOnClickListener(OnClickListener onClickListener) {
        this.mOnClickListener = onClickListener;
    }

    public XieyiDialog(Context context) {
        super(context);
        this.mContext = context;
        init();
        // Must follow init, because it looks up views inside mRootView, which init inflates.
        initView();
    }

    private void init() {
        this.mRootView = LayoutInflater.from(mContext).inflate(R.layout.dialog_confire, null);
        setContentView(mRootView);
        // The popup does not close when the user touches outside it, so the buttons below are the
        // intended way out.
        setOutsideTouchable(false);
        setBackgroundDrawable(null);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // Undoes the dimming done by show; the instanceof check skips this for a non-Activity
        // context.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mContext instanceof Activity) {
                    Window window = ((Activity) mContext).getWindow();
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.alpha = 1.0f;
                    window.setAttributes(params);
                }

            }
        });
    }

    private void initView() {
        mTvContent = mRootView.findViewById(R.id.tv_content);
        mTvOk = mRootView.findViewById(R.id.tv_ok);
        mTvCancel =  mRootView.findViewById(R.id.tv_cancel);
        // Without LinkMovementMethod, the ClickableSpan set in getSpannerStr would never receive
        // taps.
        mTvContent.setMovementMethod(LinkMovementMethod.getInstance());
        mTvContent.setText(getSpannerStr());
        mTvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                ((Activity)mContext).finish();
            }
        });
        mTvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickListener!=null){
                    // The popup closes before the callback runs, so a listener that starts another
                    // screen does not leave the popup on top.
                    dismiss();
                    mOnClickListener.onClick();
                }else{
                    new Throwable("未设置点击事件");
                }
            }
        });
    }
    /**
     * 设置协议
     */
    private SpannableString getSpannerStr() {
        StringBuilder sb = new StringBuilder();
        sb.append("尊敬的用户，您好！为了让您更好的了解我们对您权益的保护，特向您推送本服务提示。");
        sb.append("\n1.为了您能安全的使用，我们会向你收集设备信息。");
        sb.append("\n2.未经您的同意，我们不会从第三方获取、共享或向其提供你的信息。");
        sb.append("\n3.您可以访问、更正、删除您的个人信息，我们也将提供注销的渠道。");
        sb.append("\n我们非常重视您的个人信息保护。你可以阅读");
        final String privacyConst = "《隐私政策和用户协议 》";
        sb.append(privacyConst);
        sb.append("进行了解。点击同意，即你已阅读并同意我们的条款。");
        final SpannableString ss = new SpannableString(sb.toString());
        ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#10C05F"));
        // The title is located in the finished text, so editing the sentences around it keeps the
        // span on the right characters; the 12-character title gives end = start + 12.
        int start = sb.indexOf(privacyConst);
        int end =start+privacyConst.length();
        ss.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("url","http://203.0.113.10:8080/http/useragree_kdam.html");
                intent.putExtra("name","隐私政策和用户协议");
                mContext.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Drawing is overridden without calling super, so there is no underline and the
                // link color is not applied; the green comes from the ForegroundColorSpan on the
                // same range.
                ds.setUnderlineText(false);
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ss;
    }



    /**
     * 设定显示坐标
     */
    public void show() {
        // Dims the window before showing, so the popup appears centered over a half-transparent
        // Activity; the dismiss listener sets the alpha back to 1.0.
        Window window = ((Activity) mContext).getWindow();
        setBgLevel(0.5f);
        showAtLocation(window.getDecorView(), Gravity.CENTER, 0, 0);
    }

    private void setBgLevel(float level) {
        Window window = ((Activity) mContext).getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = level;
        window.setAttributes(params);
    }

    /**
     * Has a single no-argument callback that runs after the user taps OK and the popup has closed.
     */
    public interface OnClickListener{
        void onClick();
    }
}
