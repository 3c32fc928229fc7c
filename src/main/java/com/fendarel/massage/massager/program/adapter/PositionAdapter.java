/*
 * Binds each BuweiBean of the given list into an item_program_position row. The picture comes from
 * a server address through Glide, or else from the bean's drawable id. A tap posts a sticky
 * TYPE_MASSAGE_PROGRAM event carrying a PositionBean built from the bean, marks a position as
 * selected in MyApplication, stores the MASSAGE_USE_1 flag and then starts MassagerActivity.
 */
package com.fendarel.massage.massager.program.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fendarel.massage.MyApplication;
import com.fendarel.massage.R;
import com.fendarel.massage.bean.PositionBean;
import com.fendarel.massage.massager.MassagerActivity;
import com.fendarel.massage.massager.model.ProgramBean;
import com.fendarel.massage.util.EventType;
import com.fendarel.massage.util.eventbus.EventBusEvent;
import com.fendarel.massage.util.eventbus.EventBusUtil;

import fenrolix.com.taxilibrary.utils.basic.PreferencesUtils;

import java.util.List;

/**
 * Grid of positions (picture and name). A tap selects that position's program for the massager
 * and opens the massager screen.
 */
public class PositionAdapter extends RecyclerView.Adapter<PositionAdapter.ViewHolder> {
    private final List<ProgramBean.DataBean.BuweiBean> datas;
    private final Context mContext;

    /**
     * Unlike DIYProgramAdapter, the list comes before the context here. The list is kept by
     * reference, so any change to it needs a notify call on the adapter.
     */
    public PositionAdapter(List<ProgramBean.DataBean.BuweiBean> datas, Context context) {
        this.datas = datas;
        this.mContext = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_program_position, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final ProgramBean.DataBean.BuweiBean bean = datas.get(position);
        holder.tvName.setText(bean.getName());
        // The server's list has picture addresses, the local list drawable ids.
        if (TextUtils.isEmpty(bean.getImage())) {
            // TextUtils.isEmpty is true for null as well as for an empty string, so a bean without
            // any address takes this branch.
            holder.ivPosition.setImageResource(bean.getImgRes());
        } else {
            Glide.with(mContext).load(bean.getImage()).into(holder.ivPosition);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is sticky and is posted before the activity starts, so a subscriber
                // that registers once MassagerActivity is up can still receive this position.
                EventBusUtil.sendStickyEvent(new EventBusEvent(EventType.TYPE_MASSAGE_PROGRAM, new PositionBean(bean)));
                MyApplication.setIsSelected(true);
                // The first pick ends the guide and opens the DIY button and the hot tab.
                PreferencesUtils.putBoolean("MASSAGE_USE_1", true);
                // The Intent carries no extras; the chosen position travels only in the sticky
                // event above.
                mContext.startActivity(new Intent(mContext, MassagerActivity.class));
            }
        });
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivPosition;
        TextView tvName;

        ViewHolder(View v) {
            super(v);
            ivPosition = v.findViewById(R.id.iv_position);
            tvName = v.findViewById(R.id.tv_position_name);
        }
    }
}
