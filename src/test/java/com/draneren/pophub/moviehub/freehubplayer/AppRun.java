package com.draneren.pophub.moviehub.freehubplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;

/** Runs the app as a user does: the backend stand-in, the launcher, then taps on the screens. */
public class AppRun {
    /** The screen that next started last. */
    public static ActivityController<? extends Activity> controller;

    /** Starts the backend stand-in before each test, with its default settings, and stops it after. */
    public static TestRule backend() {
        return new ExternalResource() {
            @Override
            protected void before() throws Throwable {
                Backend.start();
            }

            @Override
            protected void after() {
                Backend.stop();
            }
        };
    }

    /** The system download provider, which DownloadManager needs: the device's part. */
    public static void installDownloadProvider() {
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.android.providers.downloads";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(provider);
    }

    /** Runs the launcher against the started stand-in and returns the home screen it opens. */
    public static MainPage launch() {
        runLauncher();
        return next(MainPage.class);
    }

    /** Runs the launcher until it has stored the config and finished. */
    public static Activity runLauncher() {
        Activity launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        waitUntil(launcher::isFinishing);
        return launcher;
    }

    /** The home screen when its update prompt is due (the last one a day and more ago): the prompt. */
    public static AlertDialog homeWithDueUpdate() {
        runLauncher();
        prefs().edit().putLong("available", 0).commit();
        next(MainPage.class);
        waitUntil(() -> latestDialog() instanceof AlertDialog);
        return (AlertDialog) latestDialog();
    }

    /** Starts the screen that the app opened last, checking its class. */
    public static <T extends Activity> T next(Class<T> expected) {
        controller = Robolectric.buildActivity(expected, nextIntent(expected)).setup();
        idle();
        return expected.cast(controller.get());
    }

    /** Turns the device, as the screen's requested orientation asks. */
    public static void turn(int orientation) {
        Configuration config = new Configuration(controller.get().getResources().getConfiguration());
        config.orientation = orientation;
        controller.configurationChange(config);
        idle();
    }

    public static Intent nextIntent(Class<?> expected) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen was opened", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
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

    /** Waits until the list holds count rows and no request is pending, then lays them out. */
    public static RecyclerView waitForRows(RecyclerView list, int count) {
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= count);
        settle();
        return list;
    }

    /** Gives requests in flight time to answer. */
    public static void settle() {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            idle();
        }
    }

    /** A finger drag over the view, from one height to another. */
    public static void drag(View view, float fromY, float toY) {
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x,
                    fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, x, toY, 0));
        idle();
    }

    /**
     * A completed pull on the refresh layout. Its spinner animates only while drawn, which
     * Robolectric does not do, so the layout's listener gets the pull's end directly.
     */
    public static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        idle();
    }

    /** A finger held on the view past the long-press time, then lifted. */
    public static void longPress(View view) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        view.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
    }

    /** Scrolls the list to its last row and drags on, as a user reaching the end. */
    public static void scrollToEnd(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
        drag(list, list.getHeight() * 0.8f, list.getHeight() * 0.2f);
    }

    /** Chooses the item at the position from the popup menu that shows last. */
    public static void choose(int position) {
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no popup menu", popup);
        ((ListView) popup.getContentView()).performItemClick(null, position, position);
        idle();
    }

    /** The titles that a list adapter holds, in order. */
    public static List<String> titles(RecyclerView.Adapter<?> adapter) throws Exception {
        Field field = adapter.getClass().getDeclaredField("items");
        field.setAccessible(true);
        List<String> titles = new ArrayList<>();
        for (Object item : (List<?>) field.get(adapter)) {
            titles.add(((VideoItem) item).title);
        }
        return titles;
    }

    public static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    public static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
