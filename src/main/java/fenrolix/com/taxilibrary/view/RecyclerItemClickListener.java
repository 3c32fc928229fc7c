/*
 * Every touch the RecyclerView offers in onInterceptTouchEvent goes through a GestureDetector. Its
 * single-tap and long-press callbacks find the row under the event and pass that row view and its
 * adapter position to the listener. recyclerView is only set on the first intercepted event, so
 * findChild returns null until then. onTouchEvent is never reached, because interception is always
 * refused.
 */
package fenrolix.com.taxilibrary.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports taps and long presses on a RecyclerView's rows with their adapter position. Touches
 * outside a row or on a position the adapter no longer holds are ignored; touches are never consumed.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onLongClick(View view, int position);
    }

    private final OnItemClickListener listener;
    private final RecyclerView.Adapter<?> adapter;
    private final GestureDetector detector;
    private RecyclerView recyclerView;

    public RecyclerItemClickListener(Context context, OnItemClickListener listener, RecyclerView.Adapter<?> adapter) {
        this.listener = listener;
        this.adapter = adapter;
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = findChild(e);
                if (child != null) {
                    RecyclerItemClickListener.this.listener.onItemClick(child, position(child));
                }
                // The return value only tells GestureDetector whether the tap was handled. The
                // touch still goes on to the RecyclerView, because onInterceptTouchEvent returns
                // false.
                return child != null;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = findChild(e);
                if (child != null) {
                    RecyclerItemClickListener.this.listener.onLongClick(child, position(child));
                }
            }
        });
    }

    private View findChild(MotionEvent e) {
        // Without a listener there is nobody to notify, so the row lookup is skipped altogether.
        if (recyclerView == null || listener == null) {
            return null;
        }
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (child == null) {
            return null;
        }
        int p = position(child);
        // The position check drops rows the adapter no longer holds. For example, a view that has
        // been removed reports -1. After the list shrinks to 3 items, a stale row at position 3
        // fails the check p < 3, so no callback fires.
        return p >= 0 && p < adapter.getItemCount() ? child : null;
    }

    private int position(View child) {
        return recyclerView.getChildAdapterPosition(child);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // The RecyclerView is remembered here because findChild and position need it, and the
        // constructor has no access to it.
        recyclerView = rv;
        detector.onTouchEvent(e);
        // Returning false leaves scrolling and child views' own clicks working while the detector
        // watches the stream.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
