/*
 * Generic RecyclerView adapter over a list: it holds the context and the rows, and sends holder
 * creation, binding and view-type choice to the three abstract hooks. Its item count is just the
 * list size.
 */
package fenrolix.com.taxilibrary.view;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** RecyclerView adapter over a list, handing holder creation, binding and view types to subclasses. */
public abstract class BaseAdapter<T, VH extends BaseHolder> extends RecyclerView.Adapter<VH> {
    protected Context mContext;
    protected List<T> mList;

    public BaseAdapter(Context context, List<T> list) {
        mContext = context;
        // A null list becomes an empty ArrayList, so getItemCount returns 0 instead of throwing. A
        // non-null list is kept by reference, so later changes the caller makes to it change what
        // the adapter reports.
        mList = list == null ? new ArrayList<T>() : list;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCustomViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        bindCustomViewHolder(holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        return getCustomViewType(position);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public abstract VH createCustomViewHolder(ViewGroup parent, int viewType);

    public abstract void bindCustomViewHolder(VH holder, int position);

    public abstract int getCustomViewType(int position);
}
