/*
 * Rows are inflated from item_massager_device into the ll_devices container of the popup layout.
 * setDeviceList copies the given devices into mDevices and rebuilds every row from that copy. Each
 * row's listener captures its own device, so a tap reports exactly the device shown in that row.
 * The popup is created focusable, so it takes input while shown.
 */
package com.fendarel.massage.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fendarel.massage.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom popup listing the massagers found by a scan, one row per device with its name and
 * address. Tapping a row closes the popup and hands the device to the listener.
 */
public class MassagerDeviceListPopupWindow extends PopupWindow {
    private final Context mContext;
    private final LinearLayout mLlDevices;
    private final List<Device> mDevices = new ArrayList<>();
    private OnDeviceClickListener mListener;

    public MassagerDeviceListPopupWindow(Context context) {
        // With a null parent the layout root's own size is not applied; the popup's size comes
        // from the MATCH_PARENT width and WRAP_CONTENT height passed here.
        super(LayoutInflater.from(context).inflate(R.layout.popup_massager_device_list, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mContext = context;
        mLlDevices = getContentView().findViewById(R.id.ll_devices);
        setOutsideTouchable(true);
    }

    /**
     * Replaces the listed devices with these.
     */
    public void setDeviceList(List<Device> devices) {
        mDevices.clear();
        mDevices.addAll(devices);
        // Old rows are removed first so repeated calls do not stack rows; an empty list leaves the
        // popup blank.
        mLlDevices.removeAllViews();
        for (final Device device : mDevices) {
            // Inflating against the container without attaching gives the row LinearLayout params
            // from its layout; addView below attaches it.
            View row = LayoutInflater.from(mContext).inflate(R.layout.item_massager_device, mLlDevices, false);
            ((TextView) row.findViewById(R.id.tv_device_name)).setText(device.getName());
            ((TextView) row.findViewById(R.id.tv_device_address)).setText(device.getAddress());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is already closed when the listener runs.
                    dismiss();
                    if (mListener != null) {
                        mListener.onDeviceClick(device);
                    }
                }
            });
            mLlDevices.addView(row);
        }
    }

    public void setOnDeviceClickListener(OnDeviceClickListener listener) {
        mListener = listener;
    }

    /**
     * Receives the device the user picked.
     */
    public interface OnDeviceClickListener {
        void onDeviceClick(Device bean);
    }

    /**
     * A found massager.
     */
    public static class Device {
        private String name;
        private String address;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }
    }
}
