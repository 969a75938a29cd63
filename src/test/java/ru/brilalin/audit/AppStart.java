/*
 * Drives the app in one Robolectric run: it fills in and saves the server settings screen, then
 * launches MainActivity. settle pumps the looper and switches to each activity the current screen
 * starts. The texts of the last screen are printed, and its decor view is drawn into a bitmap
 * written as a PNG.
 */
package ru.brilalin.audit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import ru.brilalin.audit.components.MainActivity;
import ru.brilalin.audit.components.ServerSettingsActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host, Robolectric (README: "Start"): the server address given as
 * -Dserver=host:port is saved through ServerSettingsActivity as a user would, then the launcher
 * activity starts; the texts on screen are printed and a screenshot is written to
 * target/screenshot.png. Not a test: surefire's patterns skip it, it runs with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        String[] server = System.getProperty("server", "127.0.0.1:8080").split(":");
        ActivityController<ServerSettingsActivity> settings = Robolectric.buildActivity(ServerSettingsActivity.class).setup();
        ((EditText) settings.get().findViewById(R.id.et_server_url)).setText(server[0]);
        ((EditText) settings.get().findViewById(R.id.et_server_port)).setText(server[1]);
        settings.get().findViewById(R.id.btn_save_settings).performClick();
        // The settings activity is taken through its whole lifecycle before the launcher starts,
        // as leaving that screen would.
        settings.pause().stop().destroy();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The returned activity is the last one started, which is not MainActivity when that
        // forwarded to another screen.
        Activity shown = settle(main.get());
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        printTexts(shown.getWindow().getDecorView());
        View root = shown.getWindow().getDecorView();
        // Sized from the decor view as laid out for the configured qualifiers: 360x640 dp at
        // xhdpi, two pixels per dp.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** Runs the main looper (network answers arrive from other threads) and follows started activities. */
    private static Activity settle(Activity activity) throws Exception {
        // Always runs all 100 rounds of 20 ms, about two seconds, and never stops early, so late
        // answers and chained launches are still handled.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            android.content.Intent next = shadowOf(activity).getNextStartedActivity();
            // An intent without a component is left to the system to resolve; it is only logged
            // and never started.
            if (next != null && next.getComponent() == null) {
                System.out.println("Asked the system for: " + next);
            } else if (next != null) {
                // The new activity replaces the watched one, so later starts are read from it.
                activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        }
        return activity;
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with everything under it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty field prints its hint instead, so empty inputs still appear in the listing.
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
