/*
 * Shows a full-width popup with buttons to take a photo, pick a local photo or cancel. Each button
 * first dismisses the popup and then calls the matching method on the listener set through
 * setOnItemClickListener. A tap on the root view outside the buttons only dismisses it, without a
 * callback.
 */
package com.fendarel.massage.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.fendarel.massage.R;

public class SelectPhotoPopup extends PopupWindow {

    private Context mContext;
    private View mRootView;
    /**
     * May be null; every handler checks it, so the popup still closes when no listener is set.
     */
    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public SelectPhotoPopup(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    /**
     * The view is inflated and set as content before initView looks up the buttons inside it.
     */
    private void init() {
        mRootView = LayoutInflater.from(mContext).inflate(R.layout.popup_select_photo, null);
        setAnimationStyle(android.R.style.Animation_Dialog);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(true);
        setFocusable(true);
        setContentView(mRootView);
        // The background drawable goes with setOutsideTouchable so that a tap outside the window
        // can close the popup.
        setBackgroundDrawable(new BitmapDrawable());
        initView();
    }

    private void initView() {
        // Clicks that miss the buttons reach the root view, which closes the popup without telling
        // the listener.
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        mRootView.findViewById(R.id.btn_me_select_take_photo_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing first means the popup is already closing when the listener runs, so a
                // listener that opens a camera or picker opens it with the popup already gone.
                dismiss();
                if (onItemClickListener != null) {
                    onItemClickListener.onCancelClick();
                }
            }
        });
        mRootView.findViewById(R.id.tv_me_select_take_photo_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (onItemClickListener != null) {
                    onItemClickListener.onCameraClick();
                }
            }
        });
        mRootView.findViewById(R.id.tv_me_select_take_photo_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (onItemClickListener != null) {
                    onItemClickListener.onLocalClick();
                }
            }
        });
    }

    /**
     * Exactly one of these three methods is called per button press, always after dismiss.
     */
    public interface OnItemClickListener {
        void onCancelClick();

        void onCameraClick();

        void onLocalClick();
    }
}
