package com.welmenia.phone.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of the start command (README): launches MainActivity as the launcher would, starts each activity
 * the app asks for in turn, saves a screenshot of the last window to target/start.png and prints the texts it shows.
 * The back end stand-in must already run (the README command starts it). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        // MainActivity can finish inside onCreate to hand over to another activity, as on a first
        // launch; the rest of its lifecycle runs only when it stays open.
        if (!main.get().isFinishing())
            main.start().postCreate(null).resume().visible();
        Activity activity = main.get();
        Intent next;
        // Follows each activity the previous one started, until one starts nothing or starts an
        // intent with no component, such as a browser view; the last one reached is the window
        // captured.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        // With a condition that is already true, this idles the main looper once, so work posted
        // during startup runs before the drawing.
        TestSupport.idleUntil(() -> true);
        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the decor view must already be laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " (screenshot " + file.getAbsolutePath() + ")");
        print(root);
    }

    private static void print(View view) {
        // A hidden or fully transparent view is skipped along with its children, so only text a
        // user could see is printed.
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
