/*
 * Plays one media url in an ExoPlayer view, switching between a portrait layout and a landscape
 * immersive fullscreen. onCreate sets window flags, pushes the top bar below the status bar,
 * builds the player with adaptive track selection, attaches the state listener and fullscreen
 * button, then reads the url from the PlayStream extra and calls preparePlayback. preparePlayback
 * picks a content, file or HTTP data source, optionally merges a SubRip subtitle track, prepares,
 * seeks and starts. Fullscreen state follows the screen orientation: the button, back press,
 * resume and focus changes all branch on the current orientation. Close, fullscreen and back
 * actions first try to show an interstitial and, if it shows, pause playback and drop the action.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.util.Locale;

public class XPlayer extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // FLAG_LAYOUT_NO_LIMITS lets the window draw under the status bar, which is why the top
        // bar is pushed down by the status bar height below.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        );

        decorView = window.getDecorView();
        // The first flags hide only the navigation bar; the status bar stays visible until
        // fullscreen is entered.
        decorView.setSystemUiVisibility(initialUiFlags());

        setContentView(R.layout.media_player);

        context = this;
        activity = this;
        accessChecker = new AppPrefs(this) ;
        resources = getResources();

        topLayout = findViewById(R.id.layoutTop);

        // getIdentifier returns 0 when the platform dimension is not found, in which case the
        // margin step is skipped and the top bar keeps its layout-defined visibility.
        final int resourceId = resources.getIdentifier("status_bar_height",
                "dimen", "android");

        if (resourceId > 0) {
            final int statusBarHeight = resources.getDimensionPixelSize(resourceId);

            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) topLayout.getLayoutParams();

            // For example, a 63 px status bar gives the top bar a 63 px top margin so its buttons
            // sit below the status bar instead of under it.
            params.setMargins(0, statusBarHeight, 0, 0);

            topLayout.setLayoutParams(params);

            topLayout.setVisibility(View.VISIBLE);
        }

        playerView = findViewById(R.id.playerView);
        progressBar = findViewById(R.id.progressBar);
        backButton = findViewById(R.id.backButton);
        titleView = findViewById(R.id.title);

        backIcon = ContextCompat.getDrawable(context, R.drawable.ic_arrow_back);
        if (backIcon != null){
            // Wrapped so DrawableCompat tint calls work on older API levels.
            backIcon = android.support.v4.graphics.drawable.DrawableCompat.wrap(backIcon);
        }

        // The adaptive factory lets the selector switch between quality variants of a track as
        // bandwidth changes; DefaultLoadControl keeps ExoPlayer's default buffer sizes.
        com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory trackSelectionFactory = new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory();

        com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector =
                new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(this, trackSelectionFactory);

        DefaultLoadControl loadControl = new DefaultLoadControl();
        player = new SimpleExoPlayer.Builder(this, new com.google.android.exoplayer2.DefaultRenderersFactory(this))
                .setTrackSelector(trackSelector).setLoadControl(loadControl).build();

        playerView.requestFocus();
        playerView.setPlayer(player);
        // The listener is attached before prepare so the first buffering state already shows the
        // progress bar.
        addPlayerListener();
        setupFullscreenButtons();

        adManager.loadInterstitial();

        // The launching intent must carry a PlayStream under the key playStream; only its url is
        // read.
        url = ((PlayStream)getIntent().getExtras().getSerializable("playStream")).url;

        downloadButton = findViewById(R.id.dlButton);
        // A freshly built player reports position 0, so this first call does not seek.
        preparePlayback(player.getCurrentPosition());

        backButton.setOnClickListener(this::onBackButtonClick);
    }

    /**
     * If an interstitial shows, playback pauses and the screen stays; otherwise the player is
     * released before finish and closePlayer.
     */
    private void onBackButtonClick(View v){
        if (dismissAdIfShown()) return;
        releasePlayer();
        finish();
        AppUtils.closePlayer(activity);
    }

    private void setupFullscreenButtons(){
        fullscreenButton = findViewById(R.id.exo_fullscreen_button);
        volumeButton = findViewById(R.id.exo_volum_button);

        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Portrait means not yet fullscreen, so the tap enters it; landscape means
                // fullscreen, so the tap leaves it. If an interstitial shows, playback pauses and
                // orientation is left as is.
                switch (resources.getConfiguration().orientation){
                    case Configuration.ORIENTATION_PORTRAIT:
                    {
                        if (adManager.showInterstitialIfDue()) {
                            player.setPlayWhenReady(false);
                            break;
                        }
                        enterFullscreen();
                        break;
                    }
                    case Configuration.ORIENTATION_LANDSCAPE:
                    {
                        if (adManager.showInterstitialIfDue()) {
                            player.setPlayWhenReady(false);
                            break;
                        }
                        exitFullscreen();
                        break;
                    }
                }
            }
        });

        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    private void preparePlayback(long playbackPosition)
    {
        final boolean isLocal = url.startsWith("file://") || url.startsWith("content://");
        final Uri uri = Uri.parse(url);
        ProgressiveMediaSource mediaSource = null;

        if (isLocal)
        {
            try
            {
                com.google.android.exoplayer2.upstream.DataSpec dataSpec =
                        new com.google.android.exoplayer2.upstream.DataSpec(uri);
                // A content: url is read through its provider, a file: url from the file.
                final com.google.android.exoplayer2.upstream.DataSource fileDataSource = url.startsWith("content://")
                        ? new com.google.android.exoplayer2.upstream.ContentDataSource(this) : new FileDataSource();

                // Opened once to check the url, then closed: this factory returns the same
                // instance on every call instead of creating a new one, and the player opens it.
                fileDataSource.open(dataSpec);
                fileDataSource.close();
                com.google.android.exoplayer2.upstream.DataSource.Factory factory = new com.google.android.exoplayer2.upstream.DataSource.Factory() {
                    @Override
                    public com.google.android.exoplayer2.upstream.DataSource createDataSource() {
                        return fileDataSource;
                    }
                };
                com.google.android.exoplayer2.extractor.DefaultExtractorsFactory extractorsFactory =
                        new com.google.android.exoplayer2.extractor.DefaultExtractorsFactory();
                // The extractors factory sniffs the container format of the single progressive
                // file.
                mediaSource =
                        new ProgressiveMediaSource.Factory(factory, extractorsFactory).createMediaSource(uri);
            }
            catch (java.io.IOException exception)
            {
                // Returning here skips prepare, seek and start, so the player stays idle.
                exception.printStackTrace();
                // nothing that can't be opened is handed to the player
                return;
            }
        }
        else
        {
            com.google.android.exoplayer2.upstream.DefaultBandwidthMeter bandwidthMeter = new com.google.android.exoplayer2.upstream.DefaultBandwidthMeter();
            // 50000 ms connect and read timeouts, and true allows redirects that switch between
            // http and https; the bandwidth meter receives transfer events from each request.
            com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory factory = new com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory(
                    Util.getUserAgent(this, "Android"), bandwidthMeter, 50000, 50000, true);
            // Stays null unless assigned; when set it is sent as a Cookie header on every request
            // made through this factory.
            if (cookie != null){
                factory.getDefaultRequestProperties().set("Cookie", cookie);
            }
            com.google.android.exoplayer2.extractor.DefaultExtractorsFactory extractorsFactory =
                    new com.google.android.exoplayer2.extractor.DefaultExtractorsFactory();
            mediaSource = new ProgressiveMediaSource.Factory(factory, extractorsFactory).createMediaSource(uri);
        }

        // subtitlePath is a local file path, not a url; null or empty means video only.
        if (subtitlePath != null && !subtitlePath.isEmpty()) {
            try
            {
                Uri subUri = Uri.fromFile(new File(subtitlePath));

                com.google.android.exoplayer2.upstream.DataSpec dataSpec =
                        new com.google.android.exoplayer2.upstream.DataSpec(subUri);
                final FileDataSource subFileDataSource = new FileDataSource();

                // Opening here makes a missing or unreadable subtitle file throw before any source
                // is built.
                subFileDataSource.open(dataSpec);
                com.google.android.exoplayer2.upstream.DataSource.Factory factory = new com.google.android.exoplayer2.upstream.DataSource.Factory() {
                    @Override
                    public com.google.android.exoplayer2.upstream.DataSource createDataSource() {
                        return subFileDataSource;
                    }
                };

                // No id, SubRip mime type, no selection flags and the language code of Locale.US
                // ("en").
                com.google.android.exoplayer2.Format textFormat = com.google.android.exoplayer2.Format.createTextSampleFormat(null,
                        "application/x-subrip",
                        com.google.android.exoplayer2.Format.NO_VALUE,
                        Locale.US.getLanguage());

                com.google.android.exoplayer2.source.SingleSampleMediaSource textMediaSource =
                       new com.google.android.exoplayer2.source.SingleSampleMediaSource.Factory(factory).createMediaSource(subUri, textFormat, com.google.android.exoplayer2.C.TIME_UNSET);
                // Merging plays both sources in parallel, exposing the video and the text track as
                // one timeline.
                MergingMediaSource mergedSource = new MergingMediaSource(mediaSource, textMediaSource);
                player.prepare(mergedSource);
            }
            catch (FileDataSource.FileDataSourceException exception)
            {
                exception.printStackTrace();
            }
        }
        else {
            player.prepare(mediaSource);
        }

        // A position of 0 or less starts from the beginning without a seek.
        if (playbackPosition > 0) player.seekTo(playbackPosition)  ;
        player.setPlayWhenReady(true);
    }

    private void addPlayerListener(){
        player.addListener(new com.google.android.exoplayer2.Player.EventListener() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {}
            @Override
            public void onRepeatModeChanged(int state) {}
            @Override
            public void onLoadingChanged(boolean isLoading) {
            }
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int state) {
                switch (state){
                    case Player.STATE_BUFFERING:
                    {
                        // ContentLoadingProgressBar delays showing and keeps itself up a minimum
                        // time, so brief buffering does not flash it.
                        progressBar.show();
                        break;
                    }
                    case Player.STATE_READY: {
                        // The player view is made visible on the first ready state.
                        playerView.setVisibility(View.VISIBLE);
                        progressBar.hide();
                        break;
                    }
                    case Player.STATE_ENDED:
                    {
                        // At the end the player pauses and rewinds to 0 rather than releasing, so
                        // pressing play restarts from the start.
                        player.setPlayWhenReady(false);
                        player.seekTo(0L);
                        break;
                    }
                }
            }
            @Override
            public void onPlaybackParametersChanged(com.google.android.exoplayer2.PlaybackParameters playbackParameters) {}
            @Override
            public void onTracksChanged(com.google.android.exoplayer2.source.TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {}
        });
    }

    /**
     * Back to portrait with the top bar shown and all system UI flags cleared.
     */
    private void exitFullscreen() {
        topLayout.setVisibility(View.VISIBLE);
        decorView.setSystemUiVisibility(normalUiFlags());
        fullscreenButton.setImageResource(R.drawable.ic_fullscreen);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Requests portrait only when currently landscape; in portrait no orientation request is made.
     */
    private void restoreOrientation(){
        switch (resources.getConfiguration().orientation){
            case Configuration.ORIENTATION_LANDSCAPE:
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            }
        }
    }

    /**
     * 0 clears every system UI flag, so both system bars are shown.
     */
    private int normalUiFlags(){
        return 0;
    }

    /**
     * Hides status and navigation bars and lays content out under them; sticky immersive makes a
     * swipe reveal the bars only briefly.
     */
    private int fullscreenUiFlags(){
       return View.SYSTEM_UI_FLAG_LAYOUT_STABLE
               | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
               | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
               | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
               | View.SYSTEM_UI_FLAG_FULLSCREEN
               | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

    private int initialUiFlags(){
        return View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }

    /**
     * Counterpart of exitFullscreen: hides the top bar, applies the immersive flags, swaps the
     * button icon and requests landscape.
     */
    private void enterFullscreen(){

        topLayout.setVisibility(View.GONE);
        decorView.setSystemUiVisibility(fullscreenUiFlags());
        fullscreenButton.setImageResource(R.drawable.ic_fullscreen_exit);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Runs before finish on both close paths, the back button and onBackPressed, and when the
     * screen is destroyed.
     */
    private void releasePlayer()
    {
        player.setPlayWhenReady(false);
        player.stop();
        player.release();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        adManager.pauseBanners();
        // onResume does not set this back, so playback stays paused after returning to the screen.
        player.setPlayWhenReady(false);
    }

    @Override
    public void onDestroy() {
        // Banners and player are torn down before super.onDestroy; the orientation request comes
        // last.
        adManager.destroyBanners();
        releasePlayer();
        super.onDestroy();
        restoreOrientation();
    }

    /**
     * Tries to show an interstitial; true means one was shown and playback was paused, and callers
     * then stop their action.
     */
    private boolean dismissAdIfShown(){
        if (adManager.showInterstitialIfDue()) {
            player.setPlayWhenReady(false);
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces portrait when the screen comes back in landscape; onWindowFocusChanged then
        // applies the UI flags that match the resulting orientation.
        restoreOrientation();
        adManager.resumeBanners();
    }

    @Override
    public void onBackPressed() {
        if (dismissAdIfShown()) return;
        // In landscape the first back press only leaves fullscreen; a second press in portrait
        // closes the player.
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            exitFullscreen();
        } else {
            releasePlayer();
            finish();
            AppUtils.closePlayer(this);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // When focus returns after a dialog, an ad or another screen, the flags matching the
        // current orientation are applied again, since the system bars may have been shown
        // meanwhile.
        if(hasFocus) {
            switch (resources.getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT :
                    decorView.setSystemUiVisibility(normalUiFlags());
                break;
                case Configuration.ORIENTATION_LANDSCAPE :
                    decorView.setSystemUiVisibility(fullscreenUiFlags());
                break;
            }
        }
    }

    /**
     * Runs once when the class loads, before any onCreate, so vector drawables referenced from
     * resources inflate through AppCompat.
     */
    static
    {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private PlayerView playerView;
    private View decorView;
    private ContentLoadingProgressBar progressBar;
    private RelativeLayout topLayout;
    /**
     * Built in onCreate and released by releasePlayer; every handler after onCreate assumes it is
     * non-null.
     */
    private SimpleExoPlayer player;

    private ImageButton fullscreenButton;
    private ImageButton volumeButton;

    private AppCompatImageView backButton;
    private AppCompatImageView downloadButton;
    private AppCompatTextView titleView;
    private Drawable backIcon ;

    private Context context ;
    private XPlayer activity ;
    private Resources resources ;
    private AppPrefs accessChecker ;

    private String cookie ;
    private boolean flagL = false ;
    private boolean flagM = false ;

    private String pendingValue = null ;
    private int lastState=0;
    /**
     * Replaced in onCreate by the url from the playStream extra before preparePlayback reads it.
     */
    private String url = "";
    private String subtitlePath = null ;

    private static int stateNone;
    private static int stateIdle = 1;
    private static int stateBuffering = 2;
    private static int stateEnded = 3;
}
