/*
 * Waits until the launcher screen's list is visible, then writes the screen as a PNG, drawing any
 * showing dialog over a dimmed copy of it. The start activity is resolved from the package's
 * launcher intent instead of a named class.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): starts the stand-in servers, launches the launcher activity as
 * Android would, lets it load and saves a picture of the screen to target/main-screen.png. Its name
 * keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        stubs.StubServer.ensureStarted();
        Context context = RuntimeEnvironment.getApplication();
        // The manifest's MAIN/LAUNCHER entry; its class is loaded by name below.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        final View list = activity.findViewById(R.id.content_main_recyclerview);
        // The screen counts as loaded once the list is visible.
        AppTestSupport.waitUntil(() -> list.getVisibility() == View.VISIBLE);

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // A dialog has its own window, so drawing the activity's decor view leaves it out and it
        // is drawn separately.
        Dialog dialog = AppTestSupport.latestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            // Alpha 128 of 255 dims the screen by about half. Centring then shifts the canvas, so
            // a 1080-wide screen and a 900-wide dialog give a 90-pixel x offset.
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        // The target folder must already exist, or FileOutputStream throws. PNG is lossless, so
        // the quality 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(new File("target", "main-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
