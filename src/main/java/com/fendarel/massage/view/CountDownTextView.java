package com.fendarel.massage.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows the massage countdown as mm:ss. setText still takes any text, such as "--:--".
 */
public class CountDownTextView extends TextView {

    public CountDownTextView(Context context) {
        super(context);
    }

    public CountDownTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the remaining time; 65000 ms shows 01:05. Minutes are not wrapped at an hour.
     *
     * @param millis remaining time in milliseconds
     */
    public void setValue(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
    }
}
