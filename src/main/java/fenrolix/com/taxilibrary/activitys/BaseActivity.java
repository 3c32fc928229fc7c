package fenrolix.com.taxilibrary.activitys;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.fendarel.massage.R;

/**
 * Screen base: sets the layout from getContentViewId, the title bar (tv_title gets
 * getTitleStringId, iv_title_back closes the screen unless the subclass sets its own listener),
 * then calls init.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected Activity mContext;
    /** The title bar's back view, or null when the layout has none. */
    protected View backIv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(getContentViewId());
        TitleBar.applyTheme(this, lightTheme());
        View root = getWindow().getDecorView();
        TitleBar.setTitle(root, getTitleStringId());
        backIv = findViewById(R.id.iv_title_back);
        if (backIv != null) {
            backIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        init();
    }

    protected abstract int getContentViewId();

    /** Fills the screen; the views exist when it runs. */
    protected abstract void init();

    /** String resource of the title, 0 for none. */
    protected abstract int getTitleStringId();

    /** Whether the title bar is light (dark status bar icons). */
    protected abstract boolean lightTheme();
}
