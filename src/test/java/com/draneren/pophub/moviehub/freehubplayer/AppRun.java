package com.draneren.pophub.moviehub.freehubplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.Backend;

/** Runs the app as a user does: the backend stand-in, the launcher, then taps on the screens. */
public class AppRun {

    /** Starts the stand-in with its default settings, runs the launcher and returns the home screen. */
    public static MainPage launch() throws Exception {
        Backend.start();
        return (MainPage) startLauncher();
    }

    /** Runs the launcher until it opens the next screen, and starts that one. */
    public static Activity startLauncher() {
        Activity launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        waitUntil(launcher::isFinishing);
        return next(launcher, MainPage.class);
    }

    /** Starts the screen that the activity opened last, checking its class. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen was opened", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return activity;
    }

    /** Lets the main thread run what is due, with the clock moved on a little. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main thread, as answers and player ticks come in, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out");
    }

    /** Waits until the list holds count rows, then lays them out. */
    public static RecyclerView waitForRows(RecyclerView list, int count) {
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= count);
        layout(list);
        return list;
    }

    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
