/*
 * Exercises the row menu, the favorites and history screens, and the two databases behind them.
 * AppRun drives clicks and polling, while Robolectric's shadows capture toasts, started intents,
 * the clipboard and download requests. The row-menu tests open the menu by long press or by a
 * row's options button, then pick an item by index. The database tests call FavoriteDatabase and
 * HistoryDatabase directly, checking order, duplicates and the row limit through the stream and
 * title columns. Started activities are popped from Robolectric's queue as they are checked, so
 * each check sees only the intent the step before produced.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import backend.Backend;

/** Jobs 8 to 10: favorites, history and the row menu, and the database rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Indices of the row menu's items as AppRun.choose takes them; they must follow the menu's
     * order.
     */
    private static final int ADD_FAVORITE = 0, COPY_LINK = 1, OPEN_WITH = 2, BROWSER = 3, DOWNLOAD = 4;
    private final Context app = RuntimeEnvironment.getApplication();

    @Rule
    public final TestRule backend = AppRun.backend();

    /**
     * Stream url of a video id. In the home grid, the row at position p holds id p + 1, so copying
     * position 1 gives stream(2).
     */
    private static String stream(int id) {
        return Backend.BASE + "/media/clip.wav?id=" + id;
    }

    /**
     * Takes one key from each row, in order. A row without the key adds null, so the result always
     * has one entry per row.
     */
    private static List<String> column(List<HashMap<String, String>> rows, String key) {
        List<String> values = new ArrayList<>();
        for (HashMap<String, String> row : rows) {
            values.add(row.get(key));
        }
        return values;
    }

    private static MainPage homeWithGrid() {
        MainPage home = AppRun.launch();
        AppRun.waitForRows((RecyclerView) home.findViewById(R.id.recyclerView), 20);
        return home;
    }

    /** Long-presses the row at the position and chooses the menu item. */
    private static void rowMenu(RecyclerView list, int position, int item) {
        // A long press must open the menu and not the player. getNextStartedActivity also removes
        // any pending intent, so callers must have taken earlier intents off the queue first.
        AppRun.longPress(list.findViewHolderForAdapterPosition(position).itemView);
        assertNull("the long press opens no player", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        AppRun.choose(item);
    }

    @Test
    public void rowMenuOfTheHomeGrid() {
        MainPage home = homeWithGrid();
        RecyclerView grid = home.findViewById(R.id.recyclerView);
        // The options button opens the same menu as a long press. The first add succeeds, while
        // the second add on the same row reports failure and still leaves one favorite.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.options).performClick();
        AppRun.choose(ADD_FAVORITE);
        assertEquals(app.getString(R.string.add_favorite_succes), AppRun.lastToast());
        rowMenu(grid, 0, ADD_FAVORITE);
        assertEquals(app.getString(R.string.add_favorite_failed), AppRun.lastToast());
        assertEquals(1, new FavoriteDatabase(app).getFavorites().size());

        rowMenu(grid, 1, COPY_LINK);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(stream(2), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // checkActivities(true) makes Robolectric fail intents that no activity resolves, so
        // open-with and browser fall back to the no_apps toast. Turning it off again lets those
        // intents start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        rowMenu(grid, 1, OPEN_WITH);
        assertEquals(app.getString(R.string.no_apps), AppRun.lastToast());
        AppRun.idle();
        rowMenu(grid, 2, BROWSER);
        assertEquals(app.getString(R.string.no_apps), AppRun.lastToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        rowMenu(grid, 1, OPEN_WITH);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("video/*", target.getType());
        assertEquals(stream(2), target.getDataString());

        rowMenu(grid, 2, BROWSER);
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(stream(3), browser.getDataString());

        // Download needs the download provider installed first. Position 3 is id 4, and WORDS[3]
        // is Ocean, which gives the title Ocean clip 4.mp4.
        AppRun.installDownloadProvider();
        rowMenu(grid, 3, DOWNLOAD);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(stream(4), shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        assertEquals("Ocean clip 4.mp4", shadowOf(shadowOf(downloads).getRequest(0)).getTitle().toString());
    }

    @Test
    public void rowMenuOfACategoryListAndTheRelatedList() {
        MainPage home = homeWithGrid();
        home.onBackPressed();
        AppRun.latestDialog().findViewById(R.id.homes).performClick();
        MainCategory category = AppRun.next(MainCategory.class);
        // The first category lists ids 1, 4, 7, and so on. Position 1 is id 4, so its options
        // button adds stream(4) and the long-press add then fails.
        RecyclerView list = AppRun.waitForRows((RecyclerView) category.findViewById(R.id.recyclerView), 10);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.options).performClick();
        AppRun.choose(ADD_FAVORITE);
        rowMenu(list, 1, ADD_FAVORITE);
        assertEquals(app.getString(R.string.add_favorite_failed), AppRun.lastToast());
        rowMenu(list, 1, OPEN_WITH);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(stream(4), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        // Tapping position 0 opens the player. In its related list, position 4 is stream(5).
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        MediaPlayer player = AppRun.next(MediaPlayer.class);
        RecyclerView related = AppRun.waitForRows((RecyclerView) player.findViewById(R.id.recyclerViewRelate), 10);
        rowMenu(related, 4, ADD_FAVORITE);
        rowMenu(related, 4, OPEN_WITH);
        chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(stream(5), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        // Favorites come back newest first, so the related add of stream(5) precedes the earlier
        // stream(4).
        assertEquals(column(new FavoriteDatabase(app).getFavorites(), "stream"), java.util.Arrays.asList(stream(5), stream(4)));
    }

    @Test
    public void favoritesListNewestFirstDeleteARowAndOpenOne() {
        MainPage home = homeWithGrid();
        RecyclerView grid = home.findViewById(R.id.recyclerView);
        // Adds ids 1, 2 and 3 in that order, so the favorites screen should start with id 3,
        // Mountain clip 3.
        for (int position = 0; position < 3; position++) {
            rowMenu(grid, position, ADD_FAVORITE);
        }
        home.onBackPressed();
        AppRun.latestDialog().findViewById(R.id.favoritex).performClick();
        MusicFavorite favorites = AppRun.next(MusicFavorite.class);
        RecyclerView list = AppRun.waitForRows((RecyclerView) favorites.findViewById(R.id.recyclerViewX), 3);
        assertEquals("Mountain clip 3", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.titles)).getText().toString());

        // On the favorites screen, the options button deletes its row. Removing position 1 (id 2)
        // leaves ids 3 and 1 in both the list and the database.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.options).performClick();
        AppRun.idle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(column(new FavoriteDatabase(app).getFavorites(), "stream"), java.util.Arrays.asList(stream(3), stream(1)));

        // Position 1 is now id 1, and the player intent carries its stream and title extras.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent play = AppRun.nextIntent(MediaPlayer.class);
        assertEquals(stream(1), play.getStringExtra("stream"));
        assertEquals("River clip 1", play.getStringExtra("title"));

        Toolbar toolbar = favorites.findViewById(R.id.toolbar);
        AppRun.waitUntil(() -> toolbar.getMenu().findItem(R.id.searchs) != null);
        toolbar.getMenu().performIdentifierAction(R.id.searchs, 0);
        AppRun.nextIntent(MainSearch.class);
    }

    @Test
    public void historyListsTheLatestViewFirstClearsOnConfirmAndOpensARow() {
        // Views id 1 from home, then id 3 from the related list in the same player, then id 1
        // again once the related list has reloaded.
        MainPage home = homeWithGrid();
        ((RecyclerView) home.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(0).itemView.performClick();
        MediaPlayer player = AppRun.next(MediaPlayer.class);
        RecyclerView related = AppRun.waitForRows((RecyclerView) player.findViewById(R.id.recyclerViewRelate), 10);
        related.findViewHolderForAdapterPosition(2).itemView.performClick();
        AppRun.waitForRows(related, 10);
        related.findViewHolderForAdapterPosition(0).itemView.performClick();

        home.onBackPressed();
        AppRun.latestDialog().findViewById(R.id.history).performClick();
        MusicHistory history = AppRun.next(MusicHistory.class);
        // Three views of two videos give two history rows, latest first: id 1, viewed last, leads,
        // followed by id 3.
        RecyclerView list = AppRun.waitForRows((RecyclerView) history.findViewById(R.id.recyclerViewX), 2);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(column(new HistoryDatabase(app).getHistory(), "stream"), java.util.Arrays.asList(stream(1), stream(3)));

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(stream(3), AppRun.nextIntent(MediaPlayer.class).getStringExtra("stream"));

        Toolbar toolbar = history.findViewById(R.id.toolbar);
        AppRun.waitUntil(() -> toolbar.getMenu().findItem(R.id.searchs) != null);
        // In history, the searchs menu item asks to clear. The neutral button dismisses the dialog
        // without deleting anything, and the positive button empties both the list and the
        // database.
        toolbar.getMenu().performIdentifierAction(R.id.searchs, 0);
        AlertDialog confirm = (AlertDialog) AppRun.latestDialog();
        confirm.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppRun.idle();
        assertFalse(confirm.isShowing());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, new HistoryDatabase(app).getHistory().size());

        toolbar.getMenu().performIdentifierAction(R.id.searchs, 0);
        ((AlertDialog) AppRun.latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(new HistoryDatabase(app).getHistory().isEmpty());
    }

    @Test
    public void favoriteDatabaseKeysByStreamAndRemovesEveryRowOfIt() {
        FavoriteDatabase favorites = new FavoriteDatabase(app);
        assertFalse(favorites.isFavorite("a"));
        favorites.insertFavorite("a", "ta", "A");
        favorites.insertFavorite("b", "tb", "B");
        // Inserting stream a twice keeps both rows, newest first, so three rows come back.
        // removeFavorite then deletes every row of that stream, leaving only b.
        favorites.insertFavorite("a", "ta", "A again");
        assertTrue(favorites.isFavorite("a"));
        assertEquals(java.util.Arrays.asList("A again", "B", "A"), column(favorites.getFavorites(), "title"));
        favorites.removeFavorite("a");
        assertFalse(favorites.isFavorite("a"));
        assertEquals(java.util.Arrays.asList("b"), column(favorites.getFavorites(), "stream"));
    }

    @Test
    public void historyDatabaseKeepsOneRowAVideoAndTheNewestHundred() throws Exception {
        HistoryDatabase history = new HistoryDatabase(app);
        // Adds 101 entries, s0 to s100, pausing a millisecond between adds so their times differ.
        // Only the newest 100 stay, so s0 is dropped and s100 leads.
        for (int i = 0; i <= 100; i++) {
            history.addHistory("s" + i, "t" + i, "T" + i);
            Thread.sleep(1);
        }
        List<String> streams = column(history.getHistory(), "stream");
        assertEquals(100, streams.size());
        assertFalse("the oldest goes", streams.contains("s0"));
        assertEquals("s100", streams.get(0));

        // Viewing s50 again moves it to the front without adding a row, so the count stays at 100.
        history.addHistory("s50", "t50", "T50");
        streams = column(history.getHistory(), "stream");
        assertEquals(100, streams.size());
        assertEquals("s50", streams.get(0));

        // clearHistory reports success with true and leaves no rows.
        assertTrue(history.clearHistory());
        assertTrue(history.getHistory().isEmpty());
    }
}
