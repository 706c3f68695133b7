/*
 * Drives the home grid, the menu dialog, the category screen and search through Robolectric
 * activities, with the rule from AppRun.backend() around each test. Each list is compared with
 * titles rebuilt by videos. Each test builds or launches its screens and then acts on them with a
 * click, scroll, pull-to-refresh or query. It waits with AppRun's polling helpers before
 * asserting, because the rows load asynchronously. Backend.stop, Backend.start and Backend.delay
 * shape the answers so that failures and overlapping requests can be provoked. Later steps in a
 * test rely on the earlier loads having finished.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;

/** Jobs 2 to 5: home, the menu dialog, categories and search, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * Fifteen title words. videos picks one by (i - 1) % 15, so video 1 and video 16 both start
     * with River, and that is why a river query later matches exactly those two.
     */
    private static final String[] WORDS = {"River", "Forest", "Mountain", "Ocean", "Desert", "Street", "Bridge",
            "Tower", "Harbour", "Market", "Match", "Race", "Climb", "Swim", "Ride"};

    /**
     * JUnit wraps every test method in this rule, so whatever AppRun.backend() sets up and tears
     * down happens once per test.
     */
    @Rule
    public final TestRule backend = AppRun.backend();

    /** The titles of the data file's videos from..to (1-based), every step-th. */
    private static List<String> videos(int from, int to, int step) {
        List<String> titles = new ArrayList<>();
        // Walks i from from to to inclusive. For example, videos(2, 30, 3) yields i = 2, 5, ...,
        // 29, which is ten titles starting with Forest clip 2. videos(1, 16, 15) yields only River
        // clip 1 and River clip 16.
        for (int i = from; i <= to; i += step) {
            titles.add(WORDS[(i - 1) % 15] + " clip " + i);
        }
        return titles;
    }

    private static Toolbar toolbarWithMenu(android.app.Activity activity, int item) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar menu may not be inflated yet when the activity is set up, so findItem is
        // polled until the item exists. Callers then act on the item without a null check.
        AppRun.waitUntil(() -> toolbar.getMenu().findItem(item) != null);
        return toolbar;
    }

    @Test
    public void homePagesOnScrollRefreshesAndScrollsToTop() throws Exception {
        MainPage home = AppRun.launch();
        RecyclerView grid = AppRun.waitForRows((RecyclerView) home.findViewById(R.id.recyclerView), 20);
        assertEquals(videos(1, 20, 1), AppRun.titles(grid.getAdapter()));
        // The span lookup shows the grid's layout: positions 0 and 15 take both spans and position
        // 1 takes one.
        GridLayoutManager.SpanSizeLookup spans = ((GridLayoutManager) grid.getLayoutManager()).getSpanSizeLookup();
        assertEquals(2, spans.getSpanSize(0));
        assertEquals(1, spans.getSpanSize(1));
        assertEquals(2, spans.getSpanSize(15));

        // Scrolling to the end requests the next page, which appends videos 21 to 30. The second
        // scroll and settle check that nothing beyond 30 is appended.
        AppRun.scrollToEnd(grid);
        AppRun.waitForRows(grid, 30);
        AppRun.scrollToEnd(grid);
        AppRun.settle();
        assertEquals(videos(1, 30, 1), AppRun.titles(grid.getAdapter()));

        // A tap on the toolbar is expected to scroll the grid back to position 0.
        home.findViewById(R.id.toolbar).performClick();
        AppRun.idle();
        assertEquals(0, ((GridLayoutManager) grid.getLayoutManager()).findFirstVisibleItemPosition());

        AppRun.pullToRefresh(home.findViewById(R.id.contentView));
        // Pull-to-refresh first drops the loaded rows. Waiting for fewer than 30 proves the
        // refresh really started before waitForRows accepts the new first page of 20.
        AppRun.waitUntil(() -> grid.getAdapter().getItemCount() < 30);
        AppRun.waitForRows(grid, 20);
        assertEquals(videos(1, 20, 1), AppRun.titles(grid.getAdapter()));
    }

    @Test
    public void aFailedFirstPageShowsTheRetryRowAndATapLoadsAgain() throws Exception {
        AppRun.runLauncher();
        // The backend is stopped after the launcher runs and before the home screen is taken, so
        // home's first page request fails and the retry row appears.
        Backend.stop();
        MainPage home = AppRun.next(MainPage.class);
        View retry = home.findViewById(R.id.layoutRefresh);
        AppRun.waitUntil(() -> retry.getVisibility() == View.VISIBLE);
        // Restarting the backend before the tap lets the retry succeed. The retry row is hidden
        // again once 20 rows arrive.
        Backend.start();
        retry.performClick();
        AppRun.waitForRows((RecyclerView) home.findViewById(R.id.recyclerView), 20);
        assertEquals(View.GONE, retry.getVisibility());
    }

    @Test
    public void searchActionOpensSearchAndHomeAndBackOpenTheMenu() {
        MainPage home = AppRun.launch();
        toolbarWithMenu(home, R.id.searchs).getMenu().performIdentifierAction(R.id.searchs, 0);
        AppRun.nextIntent(MainSearch.class);
        // The toolbar's home button and the back key both open the menu dialog. Dismissing the
        // first dialog lets the last check prove that back showed a new dialog rather than the old
        // one.
        shadowOf(home).clickMenuItem(android.R.id.home);
        MenuDialog fromHomeButton = (MenuDialog) AppRun.latestDialog();
        assertTrue(fromHomeButton.isShowing());
        fromHomeButton.dismiss();
        home.onBackPressed();
        assertTrue(AppRun.latestDialog() != fromHomeButton && AppRun.latestDialog().isShowing());
    }

    @Test
    public void aDueUpdateAnswerShowsItsMessageAndUpdateOpensTheLink() {
        AlertDialog dialog = AppRun.homeWithDueUpdate();
        assertEquals("A new version is out. Update now?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button starts an ACTION_VIEW intent. getNextStartedActivity takes it off
        // Robolectric's queue of started activities.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals(Backend.BASE + "/update", update.getDataString());
    }

    @Test
    public void menuButtonsReachTheirTargets() throws Exception {
        MainPage home = AppRun.launch();
        RecyclerView grid = AppRun.waitForRows((RecyclerView) home.findViewById(R.id.recyclerView), 20);
        // buttons and targets are parallel arrays: buttons[i] must open targets[i], so both need
        // the same order and length.
        int[] buttons = {R.id.homes, R.id.localvideos, R.id.favoritex, R.id.history};
        Class<?>[] targets = {MainCategory.class, LocalMovie.class, MusicFavorite.class, MusicHistory.class};
        for (int i = 0; i < buttons.length; i++) {
            // Each pass presses back to get a fresh menu dialog, because a button click is
            // expected to dismiss the dialog it sits in.
            home.onBackPressed();
            MenuDialog menu = (MenuDialog) AppRun.latestDialog();
            menu.findViewById(buttons[i]).performClick();
            assertFalse(menu.isShowing());
            AppRun.nextIntent(targets[i]);
        }

        home.onBackPressed();
        // The home-main button clears the grid at once and reloads page one. The count is 0
        // straight after the click and back to 20 after waiting.
        AppRun.latestDialog().findViewById(R.id.homemainx).performClick();
        assertEquals("reload starts from an empty grid", 0, grid.getAdapter().getItemCount());
        AppRun.waitForRows(grid, 20);
        assertEquals(videos(1, 20, 1), AppRun.titles(grid.getAdapter()));

        home.onBackPressed();
        AppRun.latestDialog().findViewById(R.id.exitx).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void aContentShortcutOpensItsListPagedByItsType() throws Exception {
        MainPage home = AppRun.launch();
        home.onBackPressed();
        RecyclerView shortcuts = AppRun.latestDialog().findViewById(R.id.recyclerContent);
        // The dialog's shortcut list fills asynchronously, so the test waits for its three rows
        // and then taps the second.
        AppRun.waitUntil(() -> shortcuts.getChildCount() == 3);
        shortcuts.getChildAt(1).performClick();

        MainCategory category = AppRun.next(MainCategory.class);
        // The shortcut reaches MainCategory as JSON in the snippedContent extra. It is decoded
        // back into a Content to check which list url it carries.
        Content content = new Gson().fromJson(category.getIntent().getStringExtra("snippedContent"), Content.class);
        assertEquals(Backend.BASE + "/list/city?page=", content.url);
        RecyclerView list = AppRun.waitForRows((RecyclerView) category.findViewById(R.id.recyclerView), 10);
        // This list is every third video starting at 2, ten rows from Forest clip 2 to clip 29.
        // The toolbar shows the shortcut's name.
        assertEquals(videos(2, 30, 3), AppRun.titles(list.getAdapter()));
        assertEquals("Top City", ((AppCompatTextView) category.findViewById(R.id.toolbarText)).getText().toString());
    }

    @Test
    public void categoriesOpenOnTheFirstWithTheDrawerAndSwitchFromIt() throws Exception {
        MainPage home = AppRun.launch();
        home.onBackPressed();
        AppRun.latestDialog().findViewById(R.id.homes).performClick();
        MainCategory category = AppRun.next(MainCategory.class);
        RecyclerView list = AppRun.waitForRows((RecyclerView) category.findViewById(R.id.recyclerView), 10);
        // The categories button opens MainCategory on the first category, whose list is videos 1,
        // 4, ..., 28.
        assertEquals(videos(1, 30, 3), AppRun.titles(list.getAdapter()));

        DrawerLayout drawer = category.findViewById(R.id.drawer_category);
        // The drawer opens on entry. Calling computeScroll in each poll advances the drawer's
        // settle animation under Robolectric before isDrawerOpen is checked.
        AppRun.waitUntil(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.END);
        });
        Menu menu = ((NavigationView) category.findViewById(R.id.nav_view)).getMenu();
        assertEquals(3, menu.size());
        assertEquals("Sports", menu.getItem(2).getTitle().toString());

        // performIdentifierAction takes an item id, not an index. This relies on the Sports item
        // having id 2, the same as its index in the three-item menu.
        menu.performIdentifierAction(2, 0);
        // Waiting for exactly 10 rows and then settling checks that the switch replaces the first
        // category's rows instead of adding to them.
        AppRun.waitUntil(() -> list.getAdapter().getItemCount() == 10);
        AppRun.settle();
        assertEquals(videos(3, 30, 3), AppRun.titles(list.getAdapter()));
        assertEquals("Sports", ((AppCompatTextView) category.findViewById(R.id.toolbarText)).getText().toString());

        // With a 300 ms delay, the second refresh starts while the first is still in flight. The
        // list must end with one answer's ten rows, not twenty.
        Backend.delay = 300;
        AppRun.pullToRefresh(category.findViewById(R.id.contentView));
        AppRun.pullToRefresh(category.findViewById(R.id.contentView));
        slowSettle(list, 10);
        assertEquals("a refresh drops the answer to the one before", videos(3, 30, 3), AppRun.titles(list.getAdapter()));
    }

    /** Waits for the rows, then lets the other answers of the slow backend come in. */
    private static void slowSettle(RecyclerView list, int rows) {
        // Three settle rounds after the rows appear give the slower answers time to land. An
        // answer that is wrongly applied late then shows up in the caller's assertion.
        AppRun.waitForRows(list, rows);
        for (int i = 0; i < 3; i++) {
            AppRun.settle();
        }
    }

    @Test
    public void aListAnswerThatIsNoArrayEndsPagingOnEachScreen() throws Exception {
        AppRun.runLauncher();
        Context app = RuntimeEnvironment.getApplication();
        HostedConfig hosted = new AppPrefs(app).getHosted();
        // The chained assignment points domain, hosted and searchUrl at the same config url, whose
        // answer the test name describes as not an array.
        hosted.domain = hosted.hosted = hosted.searchUrl = Backend.BASE + "/config?x=";
        // commit writes the prefs synchronously, so the activities built below read the changed
        // config.
        AppRun.prefs().edit().putString("hosted", new Gson().toJson(hosted)).commit();
        // A Content of type 0 on that same url feeds the category screen through its
        // snippedContent extra.
        Content content = new Content();
        content.url = hosted.domain;
        content.type = 0;
        List<RecyclerView> lists = new ArrayList<>();
        // Home, a category, the player's related list and search are each built directly with
        // Robolectric, and their recycler views are collected.
        lists.add(Robolectric.buildActivity(MainPage.class).setup().get().findViewById(R.id.recyclerView));
        lists.add(Robolectric.buildActivity(MainCategory.class, new Intent(app, MainCategory.class)
                .putExtra("snippedContent", new Gson().toJson(content))).setup().get().findViewById(R.id.recyclerView));
        lists.add(Robolectric.buildActivity(MediaPlayer.class, new Intent(app, MediaPlayer.class)
                .putExtra("stream", Backend.BASE + "/media/clip.wav")).setup().get().findViewById(R.id.recyclerViewRelate));
        // For search, submitting a query on the action view starts the list's request.
        MainSearch search = Robolectric.buildActivity(MainSearch.class).setup().get();
        ((SearchView) toolbarWithMenu(search, R.id.search).getMenu().findItem(R.id.search).getActionView()).setQuery("clip", true);
        lists.add(search.findViewById(R.id.recyclerView));
        AppRun.settle();
        // After settling, each list must still be empty: the odd answer adds no rows on any of the
        // four screens.
        for (RecyclerView list : lists) {
            assertEquals(0, list.getAdapter().getItemCount());
        }
    }

    @Test
    public void searchListsMatchesPagesOnScrollAndANewQueryDropsTheOld() throws Exception {
        MainPage home = AppRun.launch();
        toolbarWithMenu(home, R.id.searchs).getMenu().performIdentifierAction(R.id.searchs, 0);
        MainSearch search = AppRun.next(MainSearch.class);
        SearchView box = (SearchView) toolbarWithMenu(search, R.id.search).getMenu().findItem(R.id.search).getActionView();
        RecyclerView list = search.findViewById(R.id.recyclerView);

        // Submitting an empty query must not send a request, so the list stays empty.
        box.setQuery("", true);
        AppRun.settle();
        assertEquals("an empty submit sends nothing", 0, list.getAdapter().getItemCount());

        // clip matches every video: page one is 20 rows, and scrolling to the end loads 21 to 30.
        box.setQuery("clip", true);
        AppRun.waitForRows(list, 20);
        AppRun.scrollToEnd(list);
        AppRun.waitForRows(list, 30);
        assertEquals(videos(1, 30, 1), AppRun.titles(list.getAdapter()));

        // river matches only River clip 1 and River clip 16. The new query replaces the clip
        // results instead of appending to them.
        box.setQuery("river", true);
        AppRun.waitUntil(() -> list.getAdapter().getItemCount() == 2);
        AppRun.settle();
        assertEquals(videos(1, 16, 15), AppRun.titles(list.getAdapter()));

        // With the delay, clip is still in flight when river is submitted, and only the river
        // answer may remain.
        Backend.delay = 300;
        box.setQuery("clip", true);
        box.setQuery("river", true);
        slowSettle(list, 2);
        assertEquals("a query while one is in flight", videos(1, 16, 15), AppRun.titles(list.getAdapter()));
        // Two refreshes in a row under the delay must likewise leave just the current query's two
        // rows.
        AppRun.pullToRefresh(search.findViewById(R.id.contentView));
        AppRun.pullToRefresh(search.findViewById(R.id.contentView));
        slowSettle(list, 2);
        assertEquals("a refresh while one is in flight", videos(1, 16, 15), AppRun.titles(list.getAdapter()));
    }
}
