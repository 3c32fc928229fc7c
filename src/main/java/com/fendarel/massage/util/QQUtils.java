package com.fendarel.massage.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.fendarel.massage.R;

/**
 * Opens a QQ chat.
 */
public class QQUtils {

    /**
     * Opens QQ's chat with this QQ number; shows a message when no app can take it.
     */
    public static void jumpQQ(Context context, String qq) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=" + qq + "&version=1"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.qq_not_installed, Toast.LENGTH_SHORT).show();
        }
    }
}
