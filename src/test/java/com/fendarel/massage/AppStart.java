/*
 * Launches MainActivity under Robolectric against a local backend and waits until the banner shows
 * a loaded image. It then renders the window into a bitmap and draws any showing popup and dialog
 * on top of it. Along the way it prints every visible text and finally writes the picture as a
 * PNG. The render uses native graphics and a fixed 360x640 dp xhdpi screen, so the image has a set
 * pixel size.
 */
package com.fendarel.massage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import fenrolix.com.taxilibrary.AccessLayerHost;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import server.BackendServer;

/**
 * The start command, not a test: the normal test run leaves it out; `mvn -q test -Dtest=AppStart` runs it. Starts the backend stand-in on
 * 127.0.0.1, launches MainActivity as Android would, prints the texts of the screen and writes
 * target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server take any free port, which getPort reports back to build the host
        // string.
        BackendServer server = BackendServer.start(0);
        AccessLayerHost.getInstance().setHttpHost("127.0.0.1:" + server.getPort());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup banner = a.findViewById(R.id.banner);
        // Up to 150 rounds of running the main looper's queue plus a 20 ms sleep, about 3 s in
        // all. This gives the banner's network answer and image load time to post back. The loop
        // stops early once the banner has more than one child and its first image has a drawable.
        // No assertion follows, so a slow answer only leaves the banner empty in the picture.
        for (int i = 0; i < 150 && !(banner.getChildCount() > 1 && ((android.widget.ImageView) banner.getChildAt(0)).getDrawable() != null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        View decor = a.getWindow().getDecorView();
        // At 360x640 dp and xhdpi (density 2), the decor view measures 720x1280 px, and the bitmap
        // takes that size.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        System.out.println("== MainActivity");
        print(decor);
        // The popup is drawn before the dialog, so when both are showing the dialog ends up on
        // top, each over a fresh dimming layer.
        Dialog dialog = ShadowDialog.getLatestDialog();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            System.out.println("== popup " + popup.getClass().getSimpleName());
            drawOver(canvas, popup.getContentView().getRootView());
        }
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            drawOver(canvas, dialog.getWindow().getDecorView());
        }
        File png = new File("target/app-start.png");
        // mkdirs creates target/ when it does not exist yet; otherwise the FileOutputStream would
        // fail.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        // The server is stopped only after the PNG is written. An exception earlier in the method
        // leaves it running.
        server.stop();
    }

    /** Prints the view's texts and draws it centred over a dimmed screen. */
    private static void drawOver(Canvas canvas, View root) {
        print(root);
        // 0x80000000 is black at about half opacity in ARGB. It dims everything drawn so far
        // before the overlay goes on top.
        canvas.drawColor(0x80000000);
        canvas.save();
        // The translation centres the overlay. For example, a 600 px wide popup on the 720 px
        // canvas is shifted (720 - 600) / 2 = 60 px right. save and restore keep the shift from
        // affecting later drawing.
        canvas.translate((canvas.getWidth() - root.getWidth()) / 2f, (canvas.getHeight() - root.getHeight()) / 2f);
        root.draw(canvas);
        canvas.restore();
    }

    private static void print(View v) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so hidden texts
        // are never printed.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are not printed, which keeps blank lines out of the output.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
