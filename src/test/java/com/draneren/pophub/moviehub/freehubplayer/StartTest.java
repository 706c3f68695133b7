package com.draneren.pophub.moviehub.freehubplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/** Job 1, the start, and the first gates of the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        Backend.stop();
    }

    @Test
    public void launcherLoadsTheConfigAndHomeListsTheFirstPage() throws Exception {
        MainPage home = AppRun.launch();
        RecyclerView grid = AppRun.waitForRows((RecyclerView) home.findViewById(R.id.recyclerView), 20);
        assertEquals("River 1", ((AppCompatTextView) grid.getChildAt(0).findViewById(R.id.titles)).getText().toString());
        assertTrue(Core.signed(home));
    }

    @Test
    public void withTheBackendDownHomeStopsAtItsGate() {
        Activity home = AppRun.startLauncher();
        assertEquals(home.getString(R.string.unauth), AppRun.lastToast());
    }

    @Test
    public void homeWithNoStoredConfigShowsUnauth() {
        Activity home = Robolectric.buildActivity(MainPage.class).setup().get();
        assertEquals(home.getString(R.string.unauth), AppRun.lastToast());
    }

    @Test
    public void homeOfflineShowsConnectionError() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity home = Robolectric.buildActivity(MainPage.class).setup().get();
        assertEquals(home.getString(R.string.connection_error), AppRun.lastToast());
    }
}
