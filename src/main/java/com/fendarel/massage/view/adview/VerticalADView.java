package com.fendarel.massage.view.adview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fendarel.massage.bean.ADBean;

import java.util.ArrayList;
import java.util.List;

/**
 * One line that rolls through the rolling words it is given, a new one every few seconds.
 */
public class VerticalADView extends TextView {
    /** How long each word stays, in milliseconds. */
    private static final long ROLL_DELAY = 3000;
    private final List<ADBean> mList = new ArrayList<>();
    private int mIndex = 0;

    private final Runnable mRollRunnable = new Runnable() {
        @Override
        public void run() {
            mIndex = (mIndex + 1) % mList.size();
            show();
            postDelayed(this, ROLL_DELAY);
        }
    };

    public VerticalADView(Context context) {
        super(context);
        init();
    }

    public VerticalADView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Shows the first word at once and rolls when there is more than one. A null or empty list
     * clears the line.
     */
    public void setList(List<ADBean> list) {
        removeCallbacks(mRollRunnable);
        mList.clear();
        if (list != null) {
            mList.addAll(list);
        }
        mIndex = 0;
        if (mList.isEmpty()) {
            setText("");
            return;
        }
        show();
        if (mList.size() > 1) {
            postDelayed(mRollRunnable, ROLL_DELAY);
        }
    }

    private void show() {
        setText(mList.get(mIndex).getContent());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(mRollRunnable);
    }
}
