/*
 * Finds the launcher activities by querying the package manager with a MAIN and LAUNCHER intent
 * limited to this package, then builds each one by class name with Robolectric. After about three
 * seconds of host time, picture draws the activity's decor view into a bitmap and writes it as a
 * PNG.
 */
package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Starts the app in its host: each launcher screen the manifest declares is started as the
 * launcher would, and a picture of it is written to target/screens, at the density of the
 * app's images; the audio screen is pictured again after a tap on repeat. Run it with
 * mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class StartApp {

    @Test
    public void startEachScreen() throws Exception {
        AppHost host = new AppHost();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        File screens = new File("target/screens");
        // If the folder is still missing after this, FileOutputStream throws when a picture is
        // written.
        screens.mkdirs();
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // Each copy of the launcher intent is pointed at one activity, so that activity starts
            // with the same action and category the launcher would use.
            Intent intent = new Intent(launcher).setClassName(host.app, info.activityInfo.name);
            Activity activity = Robolectric.buildActivity(
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
            // runUntil's result is ignored: the condition is only a clock deadline three seconds
            // ahead, so the call serves as a wait while the host runs.
            long shown = System.currentTimeMillis() + 3000;
            host.runUntil(() -> System.currentTimeMillis() > shown);
            File file = picture(activity, new File(screens, activity.getClass().getSimpleName() + ".png"));
            // Screens without the repeat indicator get only the one picture.
            View repeat = activity.findViewById(R.id.indicator_repeat);
            if (repeat != null) {
                repeat.performClick();
                picture(activity, new File(screens, activity.getClass().getSimpleName() + "-repeat.png"));
            }
            System.out.println("Started " + info.activityInfo.name + ": " + file);
        }
    }

    private static File picture(Activity activity, File file) throws IOException {
        // xhdpi density is 2, so the picture is 960 by 1600 pixels.
        float density = activity.getResources().getDisplayMetrics().density;
        int width = Math.round(480 * density);
        int height = Math.round(800 * density);
        View view = activity.getWindow().getDecorView();
        // Exact measure specs force the decor view to the picture size, whatever size the window
        // had.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
