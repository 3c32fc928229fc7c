/*
 * Plain ViewHolder over the row view, the common holder type that BaseAdapter's subclasses extend.
 */
package fenrolix.com.taxilibrary.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Row holder of BaseAdapter. */
public class BaseHolder extends RecyclerView.ViewHolder {
    public BaseHolder(View itemView) {
        super(itemView);
    }
}
