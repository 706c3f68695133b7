/*
 * Robolectric tests of launching the app and of the checks each screen makes on start. Each test
 * opens screens against the local Backend, after first stopping it, cutting the network, expiring
 * the stored token or changing a config key. It then reads the last toast, the menu dialog or the
 * home list. The expected toast names which gate stopped the screen: connection_error when no
 * config or network was available, unauth otherwise.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import backend.Backend;

/** Job 1, the start, and the gates of job 13 in the code's order. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The six screens the offline and expired-token tests open one at a time. Each is built with
     * no intent extras.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(MainPage.class,
            MainCategory.class, MainSearch.class, MusicFavorite.class, MusicHistory.class, MediaPlayer.class);

    /**
     * Every test relies on this rule for its backend; none of them calls Backend.start itself.
     */
    @Rule
    public final TestRule backend = AppRun.backend();

    @Test
    public void launcherStoresTheConfigAndHomeListsTheFirstPage() throws Exception {
        MainPage home = AppRun.launch();
        RecyclerView grid = AppRun.waitForRows((RecyclerView) home.findViewById(R.id.recyclerView), 20);
        assertEquals("River clip 1", AppRun.titles(grid.getAdapter()).get(0));
        assertTrue(Core.signed(home));
        // Backend's config serves the hosted domain as BASE + "/home?offset=", so this checks that
        // the launcher stored the config.
        assertEquals(Backend.BASE + "/home?offset=", new AppPrefs(home).getHosted().domain);
    }

    @Test
    public void withTheBackendDownHomeStopsAtItsGate() {
        // Stopping the server before the launcher runs makes its config request fail.
        Backend.stop();
        Activity launcher = AppRun.runLauncher();
        assertEquals(launcher.getString(R.string.connection_error), AppRun.lastToast());
        Activity home = AppRun.next(MainPage.class);
        // The next screen after the launcher is expected to stop with unauth, not with the
        // connection error.
        assertEquals(home.getString(R.string.unauth), AppRun.lastToast());
    }

    @Test
    public void offlineEveryScreenShowsConnectionError() {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network is how the shadow reports being offline. The screen name is the
        // message of each failing assertion.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (Class<? extends Activity> screen : SCREENS) {
            Robolectric.buildActivity(screen).setup();
            assertEquals(screen.getSimpleName(), app.getString(R.string.connection_error), AppRun.lastToast());
        }
    }

    @Test
    public void anExpiredTokenStopsEveryScreenAtUnauth() {
        AppRun.runLauncher();
        // expire is kept in seconds; one second before now makes the stored token already expired.
        AppRun.prefs().edit().putLong("expire", System.currentTimeMillis() / 1000 - 1).commit();
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            assertEquals(screen.getSimpleName(), activity.getString(R.string.unauth), AppRun.lastToast());
        }
        // stopped there, no menu offers an action on the list that was never built
        for (Class<? extends Activity> screen : Arrays.asList(MainSearch.class, MusicHistory.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                // A menu key press is sent as a down event and then an up event, as a real press
                // would be.
                activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_MENU));
            }
            assertEquals(screen.getSimpleName(), 0, shadowOf(activity).getOptionsMenu().size());
        }
        MainPage home = Robolectric.buildActivity(MainPage.class).setup().get();
        home.onBackPressed();
        // On home, the back press opens the menu dialog.
        Dialog menu = AppRun.latestDialog();
        menu.findViewById(R.id.homemainx).performClick();
        // Clicking homemainx is expected to close the menu, which shows the button was present and
        // wired.
        assertFalse("the reload button was there and taken", menu.isShowing());
    }

    @Test
    public void pipeShowsTheMenuOnly() {
        Backend.settings.put("pipe", "true");
        MainPage home = AppRun.launch();
        MenuDialog menu = (MenuDialog) AppRun.latestDialog();
        assertTrue(menu.isShowing());
        assertEquals(android.view.View.GONE, menu.findViewById(R.id.layoutPreferen).getVisibility());
        // A null adapter means the home list was never built.
        assertNull(((RecyclerView) home.findViewById(R.id.recyclerView)).getAdapter());
        // With pipe on, a click on favoritex leaves the menu open.
        menu.findViewById(R.id.favoritex).performClick();
        assertTrue("the pipe menu stays open", menu.isShowing());
    }

    @Test
    public void downloadOffShowsTheMenuOnly() {
        Backend.settings.put("download", "false");
        MainPage home = AppRun.launch();
        MenuDialog menu = (MenuDialog) AppRun.latestDialog();
        assertTrue(menu.isShowing());
        assertEquals(android.view.View.GONE, menu.findViewById(R.id.recyclerLayout).getVisibility());
        assertNull(((RecyclerView) home.findViewById(R.id.recyclerView)).getAdapter());
        for (Class<? extends Activity> screen : Arrays.asList(MainCategory.class, MusicFavorite.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            assertEquals(activity.getString(R.string.unauth), AppRun.lastToast());
            // These clicks come with no assertion: they only must not throw on a screen that
            // stopped at its gate.
            activity.findViewById(R.id.toolbar).performClick();
            activity.findViewById(R.id.toolbarText).performClick();
        }
    }
}
