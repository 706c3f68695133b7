/*
 * Robolectric tests of the ad gating, the rate prompts on home and on the player, ConfirmDialog,
 * and the config parsing these rest on. Most tests put config keys into the static
 * Backend.settings map and then launch the app through AppRun, so the launched screens read those
 * values. They then check the adView container, whether a tap on the first home row starts an
 * activity, and which dialog ShadowDialog saw last. The last two tests call AppPrefs.applyConfig
 * and JsonHelper.hasNonEmptyString directly, with no screen.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/** Jobs 11 and 12: the ads gating and the prompts, and the config rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PromptTest {
    /**
     * The Robolectric application; new AppPrefs(app) built from it reads back what the screens
     * stored.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Every test here relies on this rule for its backend, since none of them calls Backend.start
     * itself.
     */
    @Rule
    public final TestRule backend = AppRun.backend();

    /**
     * Gives all three ad ids non-empty values and sets max and select. With max "1" and select "1"
     * the first home tap gets the interstitial, while select "2" against max "1" leaves the tap to
     * open the player.
     */
    private static void adsOn(String max, String select) {
        Backend.settings.put("appid", "standin-app");
        Backend.settings.put("banner", "standin-banner");
        Backend.settings.put("interstitial", "standin-interstitial");
        Backend.settings.put("max", max);
        Backend.settings.put("select", select);
    }

    /**
     * Counts the children of the adView container: 1 when a banner view was added to it, 0 when
     * none was.
     */
    private static int banners(Activity screen) {
        return ((LinearLayout) screen.findViewById(R.id.adView)).getChildCount();
    }

    /** Taps the first home row and tells whether the player opened. */
    private static boolean tapOpensThePlayer(MainPage home) {
        // Position 0 must be bound after this wait; otherwise findViewHolderForAdapterPosition
        // gives null and the click throws.
        RecyclerView grid = AppRun.waitForRows((RecyclerView) home.findViewById(R.id.recyclerView), 20);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The shadow application records started intents, and a non-null next one after the click
        // is read as the player opening.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null;
    }

    @Test
    public void withAnAppIdEachScreenGetsABannerAndADueInterstitialTakesTheTap() {
        adsOn("1", "1");
        MainPage home = AppRun.launch();
        assertTrue(((ViewGroup) home.findViewById(R.id.adView)).getChildAt(0) instanceof AdView);
        assertFalse("the shown interstitial takes the tap", tapOpensThePlayer(home));
        // On home a back press otherwise opens the menu dialog (see StartTest). Here the shown
        // interstitial is expected to take it, so no dialog is recorded at all.
        home.onBackPressed();
        assertNull("and the back press", ShadowDialog.getLatestDialog());

        // A second screen built on its own must get a banner of its own too, which is the "each
        // screen" half of the name.
        Activity history = Robolectric.buildActivity(MusicHistory.class).setup().get();
        assertEquals(1, banners(history));
    }

    @Test
    public void aDrawThatMissesSelectLeavesTheTap() {
        // Only select differs from the first test: select 2 against max 1 misses, so the banner
        // still shows and the tap reaches the player.
        adsOn("1", "2");
        MainPage home = AppRun.launch();
        assertEquals(1, banners(home));
        assertTrue(tapOpensThePlayer(home));
    }

    @Test
    public void withoutAnAppIdOrWithPipeNoAdShows() {
        // These max and select values showed an interstitial in the first test, so here only the
        // missing app id can keep ads off.
        Backend.settings.put("max", "1");
        Backend.settings.put("select", "1");
        MainPage home = AppRun.launch();
        assertEquals(0, banners(home));
        assertTrue(tapOpensThePlayer(home));

        adsOn("1", "1");
        // The second case has ads fully set up but pipe on. Both the banner and the static
        // BaseActivity.adManager's interstitial are expected to stay off.
        Backend.settings.put("pipe", "true");
        home = AppRun.launch();
        assertEquals(0, banners(home));
        assertFalse(BaseActivity.adManager.showInterstitialIfDue());
    }

    @Test
    public void rateDialogShowsOncePerRateTimeAndLaterCloses() {
        AlertDialog update = AppRun.homeWithDueUpdate();
        // The neutral button is the close button, and closing is expected to stamp a time into
        // AppPrefs.getAvailable.
        update.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppRun.idle();
        assertFalse(update.isShowing());
        // The stamp must fall within the last minute, so it was taken at the close and is not an
        // old value.
        assertTrue(new AppPrefs(app).getAvailable() > System.currentTimeMillis() - 60000);

        // A second home built right away must not show a new dialog: the latest dialog is still
        // the same object, because rate_time has not passed.
        Robolectric.buildActivity(MainPage.class).setup();
        AppRun.settle();
        assertSame("not again within rate_time", update, AppRun.latestDialog());
    }

    private static Dialog openPlayerWithRatePrompt(boolean due) {
        // rateTime 0 makes the prompt due and the current time makes it not due; commit writes
        // synchronously before the player is built.
        AppRun.prefs().edit().putLong("rateTime", due ? 0 : System.currentTimeMillis()).commit();
        // Forgets earlier dialogs so that the dialog returned, or null, comes from this player
        // start only.
        ShadowDialog.reset();
        // The stream URL points at the backend's media path, and the title is the one home lists
        // first.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPlayer.class)
                .putExtra("stream", Backend.BASE + "/media/clip.wav?id=1").putExtra("title", "River clip 1");
        Robolectric.buildActivity(MediaPlayer.class, intent).setup();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void ratePromptOnThePlayer() {
        AppRun.runLauncher();
        assertNull("not due", openPlayerWithRatePrompt(false));

        AlertDialog prompt = (AlertDialog) openPlayerWithRatePrompt(true);
        // Neutral only closes the prompt: isRateShow stays true, so the prompt can return once
        // rate_time has passed.
        prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppRun.idle();
        assertFalse(prompt.isShowing());
        assertTrue("close brings it back after rate_time", new AppPrefs(app).isRateShow());

        // The web page of the store listing. Only this intent gets a resolving activity below.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app.getPackageName()));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checkActivities on, startActivity throws for any intent nothing resolves. A
        // market-scheme intent would therefore fail, and the prompt is expected to fall back to
        // the web intent, whose data is compared next.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        prompt = (AlertDialog) openPlayerWithRatePrompt(true);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertEquals("no app takes the market link: the web page", web.getData(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
        // The positive button clears isRateShow, so even a due rateTime shows no prompt
        // afterwards.
        assertFalse(new AppPrefs(app).isRateShow());
        assertNull("never again", openPlayerWithRatePrompt(true));
    }

    @Test
    public void confirmDialogButtonsReachTheListenerAndKeysCanBeBlocked() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous listener append to a value the test reads
        // afterwards.
        String[] heard = {""};
        ConfirmDialog builder = new ConfirmDialog(screen);
        builder.setDialogMessage("Sure?");
        builder.addPositiveButton("Yes");
        builder.addNeutralButton("No");
        builder.setListener(new ConfirmDialog.Listener() {
            @Override
            public void onPositive() {
                heard[0] += "positive ";
            }

            @Override
            public void onNeutral() {
                heard[0] += "neutral";
            }
        });
        // show() is called again after each close, and each returned dialog is checked on its own.
        AlertDialog dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertFalse(dialog.isShowing());
        dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppRun.idle();
        // The order proves each button reached its own callback exactly once: positive first, then
        // neutral.
        assertEquals("positive neutral", heard[0]);
        assertFalse(dialog.isShowing());

        builder.setDismissible(false);
        dialog = builder.show();
        dialog.onBackPressed();
        // With setDismissible(false), onBackPressed leaves the dialog open.
        assertTrue("not dismissible by back", dialog.isShowing());
        builder.setDismissible(true);
        // Dismissible again, so if the dialog stays open after the back key below, it is blockKeys
        // that kept it open.
        builder.blockKeys();
        dialog = builder.show();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue("keys are swallowed", dialog.isShowing());
    }

    @Test
    public void applyConfigKeepsStoredValuesConvertsTextAndStopsAtABadValue() throws Exception {
        AppPrefs prefs = new AppPrefs(app);
        // Numbers come as text: max "5" must read back as the int 5, and download "true" as a
        // boolean.
        prefs.applyConfig(new JSONObject("{\"appid\":\"one\",\"max\":\"5\",\"select\":\"4\",\"download\":\"true\","
                + "\"pipe\":\"false\",\"auth\":\"token\"}"));
        assertEquals("one", prefs.getAppId());
        assertEquals(5, prefs.getMaxCount());
        assertEquals(4, prefs.getSelect());
        assertTrue(prefs.isDownload());
        // An auth value sent with no expire is not written at all.
        assertFalse("auth is saved only with expire", AppRun.prefs().contains("auth"));

        // An empty appid and a null banner must not overwrite stored values. auth with expire "60"
        // is saved.
        prefs.applyConfig(new JSONObject("{\"appid\":\"\",\"banner\":null,\"auth\":\"token\",\"expire\":\"60\"}"));
        assertEquals("an empty value keeps the stored one", "one", prefs.getAppId());
        assertEquals("token", AppRun.prefs().getString("auth", ""));
        // expire "60" is stored as the current time in seconds plus 3600, i.e. 60 times 60, with
        // five seconds of slack.
        assertEquals(System.currentTimeMillis() / 1000 + 3600, AppRun.prefs().getLong("expire", 0), 5);

        prefs.applyConfig(new JSONObject("{\"banner\":\"two\",\"max\":\"many\",\"pipe\":\"true\"}"));
        // max "many" cannot become a number. pipe, which follows it in the text, stays false, and
        // max keeps its earlier 5.
        assertFalse("a value that cannot convert stops there", prefs.isPipe());
        assertEquals(5, prefs.getMaxCount());
    }

    @Test
    public void hasNonEmptyStringRejectsAbsentNullAndEmpty() throws Exception {
        JSONObject json = new JSONObject("{\"empty\":\"\",\"none\":null,\"text\":\"x\",\"number\":3}");
        assertFalse(JsonHelper.hasNonEmptyString(json, "absent"));
        assertFalse(JsonHelper.hasNonEmptyString(json, "none"));
        assertFalse(JsonHelper.hasNonEmptyString(json, "empty"));
        assertTrue(JsonHelper.hasNonEmptyString(json, "text"));
        // A non-string value such as 3 still counts as non-empty.
        assertTrue(JsonHelper.hasNonEmptyString(json, "number"));
    }
}
