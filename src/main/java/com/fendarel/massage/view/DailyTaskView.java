/*
 * The row builds its three children in code, with no layout file. setData stores the bean, fills
 * the name and money texts and labels the button from the bean's state. A button tap reads the
 * state again through getDealType, so the label and the reported dealType come from the same
 * stored bean. The tap then hands that dealType and the bean to the callback.
 */
package com.fendarel.massage.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendarel.massage.R;
import com.fendarel.massage.bean.TaskBean;

/**
 * One red-bag task row: name, reward and a button whose label and dealType follow the task's
 * state (0 go, 1 claim, 2 done).
 */
public class DailyTaskView extends LinearLayout {

    private final TextView mTvName;
    private final TextView mTvMoney;
    private final Button mBtn;
    private TaskBean.ReturnListBean mBean;
    private OnClickCallBack mCallBack;

    public DailyTaskView(Context context) {
        this(context, null);
    }

    public DailyTaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mTvName = new TextView(context);
        mTvMoney = new TextView(context);
        mBtn = new Button(context);
        // Width 0 with weight 1 gives the name all the room left after the money text and button,
        // so a long name cannot push the button out.
        addView(mTvName, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(mTvMoney, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(mBtn, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mBtn.setText(R.string.task_go);
        mBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap is dropped while no callback is set. A tap before setData reports dealType
                // 0 with a null bean.
                if (mCallBack != null) {
                    mCallBack.onClick(getDealType(), mBean);
                }
            }
        });
    }

    /** Shows the task and sets the button for its state. */
    public void setData(TaskBean.ReturnListBean bean) {
        mBean = bean;
        mTvName.setText(bean.getName());
        mTvMoney.setText(getResources().getString(R.string.task_money, bean.getMoney()));
        int dealType = getDealType();
        // For example, state 1 gives dealType 1 and the claim label; state 0 gives the go label.
        mBtn.setText(dealType == 2 ? R.string.task_done : dealType == 1 ? R.string.task_claim : R.string.task_go);
    }

    public void setClickCallBack(OnClickCallBack callBack) {
        mCallBack = callBack;
    }

    /** 0 go (not done), 1 claim (done, not claimed), 2 done (claimed). */
    private int getDealType() {
        if (mBean == null) {
            return 0;
        }
        // Only states 1 and 2 count; any other value, such as 0 or 5, maps to 0 (go).
        return mBean.getState() == 2 ? 2 : mBean.getState() == 1 ? 1 : 0;
    }

    public interface OnClickCallBack {
        void onClick(int dealType, TaskBean.ReturnListBean bean);
    }
}
