/*
 * Binds each FangAnBean of the given list into an item_program_plan row. The bean's name goes to
 * tv_plan_name, and Glide loads its image address into iv_plan. A tap on the row starts
 * HotProgramActivity with the plan's getBuwei() value under the extra "POSITION". The adapter
 * keeps no state beyond the context and the list it was given.
 */
package com.fendarel.massage.massager.program.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fendarel.massage.R;
import com.fendarel.massage.massager.hotprogram.HotProgramActivity;
import com.fendarel.massage.massager.model.ProgramBean;

import java.util.List;

/**
 * The hot tab: one row per plan; a tap opens the hot programs of that plan's position.
 */
public class DIYProgramAdapter extends RecyclerView.Adapter<DIYProgramAdapter.ViewHolder> {
    private final Context mContext;
    /**
     * This is the caller's own list, not a copy. getItemCount reads its size on each call, so the
     * caller must notify the adapter after changing it.
     */
    private final List<ProgramBean.DataBean.FangAnBean> datas;

    public DIYProgramAdapter(Context context, List<ProgramBean.DataBean.FangAnBean> datas) {
        this.mContext = context;
        this.datas = datas;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_program_plan, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final ProgramBean.DataBean.FangAnBean bean = datas.get(position);
        holder.tvName.setText(bean.getName());
        Glide.with(mContext).load(bean.getImage()).into(holder.ivPlan);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, HotProgramActivity.class);
                // The extra holds the plan's buwei value, not the row index, and the receiving
                // screen has to read it under this same key.
                intent.putExtra("POSITION", bean.getBuwei());
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivPlan;
        TextView tvName;

        ViewHolder(View v) {
            super(v);
            ivPlan = v.findViewById(R.id.iv_plan);
            tvName = v.findViewById(R.id.tv_plan_name);
        }
    }
}
