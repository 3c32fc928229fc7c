package fenrolix.com.taxilibrary.activitys;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.fendarel.massage.R;

/** The title bar shared by BaseActivity and BaseFragment: title text (tv_title) and status bar icons. */
final class TitleBar {

    static void setTitle(View root, int titleId) {
        View title = root.findViewById(R.id.tv_title);
        if (titleId != 0 && title instanceof TextView) {
            ((TextView) title).setText(titleId);
        }
    }

    /** Dark status bar icons on a light title bar, light ones otherwise. */
    static void applyTheme(Activity activity, boolean light) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        flags = light ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decor.setSystemUiVisibility(flags);
    }
}
