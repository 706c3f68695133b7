/*
 * Tests the stream player MediaPlayer, the local-videos screen and XPlayer, opening them from the
 * home grid or building them from an intent. Each test then waits on the ExoPlayer inside
 * PlayerView until it reaches its ready or idle state. Controls are clicked and checked through
 * the player's volume, the requested orientation, the icons' source resource ids, the history and
 * favorite databases, and the recorded download requests. Local files are written into the public
 * downloads folder, and a content provider serves stub media by name, so file and content streams
 * can be played.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import backend.Backend;

/** Jobs 6 and 7: the stream player, the local videos and XPlayer. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Rule
    public final TestRule backend = AppRun.backend();

    private static SimpleExoPlayer playerOf(android.app.Activity activity) {
        // The player lives in the PlayerView, and the cast expects a SimpleExoPlayer there.
        return (SimpleExoPlayer) ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
    }

    private static void waitUntilReady(android.app.Activity activity) {
        // Polls until the player is ready, then checks that the player view was made visible.
        AppRun.waitUntil(() -> playerOf(activity).getPlaybackState() == Player.STATE_READY);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playerView).getVisibility());
    }

    private static String titleOf(android.app.Activity player) {
        // The title is read from inside layoutTop, the bar that fullscreen hides.
        return ((AppCompatTextView) player.findViewById(R.id.layoutTop).findViewById(R.id.title)).getText().toString();
    }

    private static int iconOf(ImageView view) {
        // Robolectric records which resource a drawable was created from, so icons are compared by
        // resource id.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static MediaPlayer openFirstHomeVideo() {
        MainPage home = AppRun.launch();
        RecyclerView grid = AppRun.waitForRows((RecyclerView) home.findViewById(R.id.recyclerView), 20);
        // Opens home's first row, id 1 (River clip 1), and returns the player it starts.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        return AppRun.next(MediaPlayer.class);
    }

    @Test
    public void playerPlaysRecordsAndListsRelatedOnceThenSwapsInPlace() throws Exception {
        MediaPlayer player = openFirstHomeVideo();
        String stream = Backend.BASE + "/media/clip.wav?id=1";
        waitUntilReady(player);
        // Once the player is ready, the progress bar is hidden and this stream is history's newest
        // row.
        assertEquals(View.GONE, player.findViewById(R.id.progressBar).getVisibility());
        assertEquals("River clip 1", titleOf(player));
        assertEquals(stream, new HistoryDatabase(player).getHistory().get(0).get("stream"));

        RecyclerView related = AppRun.waitForRows((RecyclerView) player.findViewById(R.id.recyclerViewRelate), 10);
        assertEquals(10, related.getAdapter().getItemCount());

        // Tapping related position 2 (id 3) swaps the media in the same activity, changing the
        // title, the current media item's uri and the history head.
        related.findViewHolderForAdapterPosition(2).itemView.performClick();
        AppRun.idle();
        assertEquals("Mountain clip 3", titleOf(player));
        assertEquals(Backend.BASE + "/media/clip.wav?id=3",
                playerOf(player).getCurrentMediaItem().playbackProperties.uri.toString());
        assertEquals("Mountain clip 3", new HistoryDatabase(player).getHistory().get(0).get("title"));
        // The related list reloads to the same 10 rows rather than growing.
        AppRun.waitForRows(related, 10);
        assertEquals(10, related.getAdapter().getItemCount());
    }

    @Test
    public void aStreamThatFailsShowsBlocked() {
        AppRun.runLauncher();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPlayer.class)
                .putExtra("stream", Backend.BASE + "/media/missing.mp4").putExtra("title", "Missing");
        // The player is built directly on a missing.mp4 url. A playback failure must show the
        // blocked view and the blocked toast.
        MediaPlayer player = Robolectric.buildActivity(MediaPlayer.class, intent).setup().get();
        AppRun.waitUntil(() -> player.findViewById(R.id.blockedx).getVisibility() == View.VISIBLE);
        assertEquals(player.getString(R.string.blocked), AppRun.lastToast());
    }

    @Test
    public void favoriteMuteDownloadFullscreenAndBack() {
        MediaPlayer player = openFirstHomeVideo();
        String stream = Backend.BASE + "/media/clip.wav?id=1";
        AppCompatImageView favorite = player.findViewById(R.id.dlButton);
        // The favorite button is dlButton. Two taps still leave a single favorite row and the
        // favorite icon.
        favorite.performClick();
        favorite.performClick();
        assertEquals(1, new FavoriteDatabase(player).getFavorites().size());
        assertEquals(R.drawable.ic_favorite_x, iconOf(favorite));

        ImageButton volume = player.findViewById(R.id.exo_volum_button);
        // Each tap toggles the volume between 0 and 1 and swaps the icon to match.
        volume.performClick();
        assertEquals(0f, playerOf(player).getVolume(), 0f);
        assertEquals(R.drawable.ic_volume_off, iconOf(volume));
        volume.performClick();
        assertEquals(1f, playerOf(player).getVolume(), 0f);
        assertEquals(R.drawable.ic_volume_up, iconOf(volume));

        AppRun.installDownloadProvider();
        // The download posts one DownloadManager request for the stream, saved in the public
        // downloads folder under the title plus .mp4.
        player.findViewById(R.id.downx).performClick();
        assertEquals(player.getString(R.string.downloadstart), AppRun.lastToast());
        DownloadManager downloads = (DownloadManager) player.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(stream, shadowOf(request).getUri().toString());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "River clip 1.mp4"), new File(shadowOf(request).getDestination().getPath()));

        // Fullscreen asks for landscape and hides the top bar. Back in landscape leaves fullscreen
        // and asks for portrait without finishing; back again in portrait finishes the activity.
        player.findViewById(R.id.exo_fullscreen_button).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        assertEquals(View.GONE, player.findViewById(R.id.layoutTop).getVisibility());
        AppRun.turn(Configuration.ORIENTATION_LANDSCAPE);
        player.onBackPressed();
        assertEquals(View.VISIBLE, player.findViewById(R.id.layoutTop).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
        assertFalse(player.isFinishing());
        AppRun.turn(Configuration.ORIENTATION_PORTRAIT);
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }

    @Test
    public void localVideosListDownloadsAndPlayInXPlayer() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        byte[] clip = Files.readAllBytes(new File("stubs/backend/media/clip.wav").toPath());
        // Three copies of the clip are written. Only first.mp4 and second.webm are expected in the
        // list; the .txt file is left out.
        Files.write(new File(downloads, "first.mp4").toPath(), clip);
        Files.write(new File(downloads, "second.webm").toPath(), clip);
        Files.write(new File(downloads, "notes.txt").toPath(), clip);

        MainPage home = AppRun.launch();
        home.onBackPressed();
        AppRun.latestDialog().findViewById(R.id.localvideos).performClick();
        LocalMovie local = AppRun.next(LocalMovie.class);
        RecyclerView list = AppRun.waitForRows((RecyclerView) local.findViewById(R.id.recyclerViewX), 2);
        assertEquals(2, list.getAdapter().getItemCount());

        View row = list.getChildAt(0);
        String name = ((AppCompatTextView) row.findViewById(R.id.title)).getText().toString();
        row.performClick();
        XPlayer xplayer = AppRun.next(XPlayer.class);
        PlayStream played = (PlayStream) xplayer.getIntent().getSerializableExtra("playStream");
        assertEquals("file://" + new File(downloads, name).getAbsolutePath(), played.url);
        waitUntilReady(xplayer);

        xplayer.findViewById(R.id.exo_fullscreen_button).performClick();
        assertEquals(View.GONE, xplayer.findViewById(R.id.layoutTop).getVisibility());
        AppRun.turn(Configuration.ORIENTATION_LANDSCAPE);
        xplayer.onBackPressed();
        assertEquals(View.VISIBLE, xplayer.findViewById(R.id.layoutTop).getVisibility());
        AppRun.turn(Configuration.ORIENTATION_PORTRAIT);
        xplayer.onBackPressed();
        assertTrue(xplayer.isFinishing());
        // Pausing, stopping and destroying the current activity controller releases that XPlayer
        // before the next row is opened from the same list.
        AppRun.controller.pause().stop().destroy();

        list.getChildAt(1).performClick();
        XPlayer other = AppRun.next(XPlayer.class);
        waitUntilReady(other);
        AppRun.controller.pause().stop().destroy();
        // After destroy, the player is back in STATE_IDLE.
        assertEquals("released with the screen", Player.STATE_IDLE, playerOf(other).getPlaybackState());

        // Deleting the file before replaying it must leave the new player idle instead of ready.
        new File(downloads, name).delete();
        row.performClick();
        XPlayer gone = AppRun.next(XPlayer.class);
        AppRun.settle();
        assertEquals(Player.STATE_IDLE, playerOf(gone).getPlaybackState());
    }

    /** A device's provider of its files, as content: streams come from. */
    public static class FileProvider extends ContentProvider {
        /**
         * Serves a content uri by its last path segment from the stub media folder, read-only. A
         * name with no file there throws FileNotFoundException.
         */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File("stubs/backend/media", uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * The remaining provider methods return empty values; these tests only read files.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void localStreamsPlayOrShowBlockedAndAreNotDownloaded() throws Exception {
        AppRun.runLauncher();
        Robolectric.setupContentProvider(FileProvider.class, "files");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPlayer.class).putExtra("title", "Clip");
        MediaPlayer player = Robolectric.buildActivity(MediaPlayer.class,
                new Intent(intent).putExtra("stream", "content://files/clip.wav")).setup().get();
        // The content stream plays, but tapping download must post no request for it.
        waitUntilReady(player);
        AppRun.installDownloadProvider();
        player.findViewById(R.id.downx).performClick();
        assertEquals(0, shadowOf((DownloadManager) player.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());

        MediaPlayer missing = Robolectric.buildActivity(MediaPlayer.class,
                new Intent(intent).putExtra("stream", "file:///nowhere/clip.wav")).setup().get();
        // A file url to a path that does not exist shows blocked right after setup, without any
        // wait.
        assertEquals(View.VISIBLE, missing.findViewById(R.id.blockedx).getVisibility());
        assertEquals(player.getString(R.string.blocked), AppRun.lastToast());
    }
}
