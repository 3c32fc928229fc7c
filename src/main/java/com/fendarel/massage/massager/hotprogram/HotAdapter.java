/*
 * Shows DIY programs as rows, followed by one footer row that reads either loading or no more
 * data. The caller appends pages with updateData, empties the list with clearData and sets the
 * no-more flag. Because setting the flag redraws nothing, set it before a change that notifies, or
 * the footer keeps its old text. Tapping a row opens the program editor with that row's bean.
 */
package com.fendarel.massage.massager.hotprogram;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fendarel.massage.MyApplication;
import com.fendarel.massage.R;
import com.fendarel.massage.massager.diy.EditProgramActivity;
import com.fendarel.massage.massager.model.DIYProgramBean;

import java.util.ArrayList;
import java.util.List;

public class HotAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private Context mContext;
    private boolean isNoMoreData = false;

    public HotAdapter(Context context, List<DIYProgramBean> datas) {
        this.mContext = context;
        // The items are copied into this adapter's own list, so later changes to the passed list
        // are not shown. datas already exists here because field initializers run before the
        // constructor body, wherever the field is written in the class.
        this.datas.addAll(datas);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.rv_hot_program, parent, false));
        } else {
            return new FooterViewHolder(LayoutInflater.from(mContext).inflate(R.layout.footer_view, parent, false));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // When there are rows, the last position is the footer. With 3 beans the count is 4,
        // positions 0 to 2 are rows (type 0) and position 3 is the footer (type 1).
        if (position < (getItemCount() - 1)) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int position) {
        // This uses the same test as getItemViewType, so each cast below matches the holder that
        // onCreateViewHolder built for this position.
        if (position < (getItemCount() - 1)) {
            ViewHolder holder = (ViewHolder) h;
            DIYProgramBean bean = datas.get(position);
            int index = bean.getIndex();
            // An index of 1 to 3 shows one of the icon_no images instead of the number, and 4 or
            // more shows the number text. Both views get their visibility set on every bind
            // because holders are reused for other positions.
            if (index < 4) {
                holder.tvIndex.setVisibility(View.GONE);
                holder.ivIndex.setVisibility(View.VISIBLE);
                if (index == 1) {
                    holder.ivIndex.setImageResource(R.mipmap.icon_no1);
                } else if (index == 2) {
                    holder.ivIndex.setImageResource(R.mipmap.icon_no2);
                } else if (index == 3) {
                    holder.ivIndex.setImageResource(R.mipmap.icon_no3);
                }
            } else {
                holder.tvIndex.setVisibility(View.VISIBLE);
                holder.ivIndex.setVisibility(View.GONE);
            }
            // The request uses the application context, so it is tied to the app's lifetime rather
            // than to this screen.
            Glide.with(MyApplication.getmContext())
                    .load(bean.getHeadimgurl())
                    .into(holder.ivHeader);
            // Concatenating with an empty string turns the int, or a null name, into text; a null
            // shows as "null".
            holder.tvIndex.setText("" + index);
            holder.tvNickName.setText("" + bean.getNickname());
            holder.tvProgramName.setText("" + bean.getName());
            // The label is the text_hot string followed directly by the count, with no separator
            // added here.
            holder.tvHotNum.setText(mContext.getResources().getString(R.string.text_hot) + bean.getCount());
            // A new listener is set on every bind so that a reused row opens the bean it now
            // shows, not an earlier one.
            h.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, EditProgramActivity.class);
                    intent.putExtra("TYPE", 4);
                    intent.putExtra("DIY_BEAN", bean);
                    mContext.startActivity(intent);
                }
            });
        } else {
            FooterViewHolder holder = (FooterViewHolder) h;
            //最后一项，根据 提示加载文本
            if (isNoMoreData) {
                holder.tvTips.setText(mContext.getResources().getString(R.string.no_more_data));
                holder.progressBar.setVisibility(View.GONE);
            } else {
                holder.tvTips.setText(mContext.getResources().getString(R.string.loding));
                holder.progressBar.setVisibility(View.VISIBLE);
            }
        }

    }

    List<DIYProgramBean> datas = new ArrayList<>();

    /**
     * This appends and never replaces, so when starting again from the first page call clearData
     * first. The whole list is redrawn, footer included.
     */
    public void updateData(List<DIYProgramBean> list) {
        datas.addAll(list);
        notifyDataSetChanged();
    }

    public void clearData() {
        datas.clear();
        notifyDataSetChanged();
    }


    public boolean isNoMoreData() {
        return isNoMoreData;
    }

    public void setNoMoreData(boolean noMoreData) {
        isNoMoreData = noMoreData;
    }

    @Override
    public int getItemCount() {
        // An empty list shows nothing, not even the footer; otherwise one extra slot is counted
        // for the footer.
        return datas.size() == 0 ? 0 : datas.size() + 1;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvIndex;
        TextView tvNickName;
        TextView tvProgramName;
        TextView tvHotNum;
        ImageView ivIndex;
        ImageView ivHeader;

        public ViewHolder(View v) {
            super(v);
            tvIndex = v.findViewById(R.id.tv_index);
            tvNickName = v.findViewById(R.id.tv_nick_name);
            tvProgramName = v.findViewById(R.id.tv_program_name);
            tvHotNum = v.findViewById(R.id.tv_hot_num);
            ivIndex = v.findViewById(R.id.iv_index);
            ivHeader = v.findViewById(R.id.iv_category);
        }
    }

    /**
     * This holds the tip text and spinner, which onBindViewHolder switches according to the
     * no-more flag.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView tvTips;
        ProgressBar progressBar;

        public FooterViewHolder(View v) {
            super(v);
            tvTips = v.findViewById(R.id.tv_tips);
            progressBar = v.findViewById(R.id.progress_bar);
        }
    }

}
