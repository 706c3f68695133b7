/*
 * Plays one video stream in an ExoPlayer, with a list of related videos under it that loads page
 * by page from a hosted endpoint. onCreate sets the window flags and passes connectivity, sign-in
 * and settings gates. It then builds the player and wires the listener, the related list and the
 * buttons, and sends the first page request before it reads the stream extras and starts playback.
 * Picking a related item swaps streamUrl, title and thumbnail in place, replays from zero, records
 * history and restarts paging. Fullscreen is switched through orientation and system UI flags, and
 * back, pause and destroy pause or release the player.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.androidnetworking.error.ANError;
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
import java.util.ArrayList;
import java.util.List;

public class MediaPlayer extends BaseActivity {
    /**
     * Left uninitialized, so it is 0, the same value mode starts with; loadPage compares against
     * it to decide how pageOffset grows.
     */
    private static int MODE_ALL;
    private static int MODE_PREV = 2;
    private static int MODE_RELATED = 3;
    private static int MODE_NEXT = 1;
    private String apiUrl = null;
    private Resources resources;
    private MediaPlayer activity;
    private RelativeLayout topLayout;
    private StaggeredGridLayoutManager layoutManager;
    private NestedScrollView scrollView;
    private ImageButton downloadButton;
    private PlayerView playerView;
    private FavoriteDatabase favoriteStore;
    private MoreVideosAdapter relatedAdapter;
    private ImageButton volumeButton;
    private HistoryDatabase historyStore;
    private LinearLayoutCompat refreshLayout;
    /**
     * Starts at 0 (MODE_ALL), and resetPaging sets it to MODE_RELATED before any request is sent.
     * In loadPage, MODE_ALL advances pageOffset by the item count and every other mode advances it
     * by one.
     */
    private int mode = 0;
    /**
     * loading and hasMore together gate the scroll listener: a page is requested only while
     * hasMore is true and no request is running.
     */
    private boolean loading = false;
    private boolean hasMore = false;
    /**
     * Appended as text to apiUrl, so an offset of 2 requests apiUrl followed by the characters
     * "2".
     */
    private int pageOffset = 0;
    /**
     * Numbers the related page requests; only the answer to the last one sent is used, so a new
     * stream drops the answer to a request still in flight.
     */
    private int pageRequest = 0;
    private SimpleExoPlayer exoPlayer;
    private boolean muted = false;
    /**
     * Key for history and favorites as well as the source to play; a related click replaces it.
     */
    private String streamUrl = "";
    private AppCompatTextView blockedView;
    private WebView adWebView;
    private ContentLoadingProgressBar progressBar;
    private View decorView;
    private String  title;
    private String thumbnail;
    private com.google.gson.Gson gson;
    private ImageButton fullscreenButton;
    private AppCompatImageView backButton;
    private AppCompatTextView titleView;
    private AppCompatImageView favoriteButton;
    private LinearLayoutCompat adLayout;
    private Context context;
    private AppPrefs settings;
    /**
     * When non-null, sent as a Cookie request header on HTTP streams only.
     */
    private String cookie;
    /**
     * Path of a local subtitle file; when non-empty, startPlayback merges it with the video as an
     * SRT text track.
     */
    private String subtitleUrl = null;
    private Drawable backIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window setup is wrapped so that any exception there is only logged and the content
        // view is still set.
        try {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            decorView = window.getDecorView();
            // The initial flags hide the navigation bar with sticky immersive mode but leave the
            // status bar shown.
            decorView.setSystemUiVisibility(getInitialUiFlags());
        } catch (Exception e) {
            e.printStackTrace();
        }
        setContentView(R.layout.media_player);
        context = this;

        activity = this;
        settings = new AppPrefs(this);
        resources = getResources();
        // The interstitial is requested before the gates, so it starts loading even when onCreate
        // returns early.
        adManager.loadInterstitial();

        ImageView artwork = findViewById(R.id.exo_artwork);
        // Integer pixels: width / 3 minus height / 10, so a 1080 x 1920 screen gives 360 - 192 =
        // 168 px.
        artwork.getLayoutParams().height = (AppUtils.getScreenWidth() / 3) - (AppUtils.getScreenHeight()/10);

        // Each gate shows a toast and returns, leaving the activity open with the later setup
        // skipped; releasePlayer and onPause check exoPlayer for null for this reason.
        if (!AppUtils.isOnline(this)) {
            AppUtils.showToast(context, getResources().getString(R.string.connection_error));
            return;
        }

        if (!Core.signed(this)) {
            AppUtils.showToast(context, getResources().getString(R.string.unauth));
            return;
        }

        if (settings.isPipe()) {
            AppUtils.showToast(context, resources.getString(R.string.unauth));
            return;
        }
        gson = new com.google.gson.Gson();
        topLayout = findViewById(R.id.layoutTop);
        // The status bar height is looked up by its system dimen name and used as the top margin
        // of topLayout, since FLAG_LAYOUT_NO_LIMITS lets content draw under the status bar. The
        // views and the player are set up inside this branch.
        int statusBarHeightId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarHeightId > 0) {
            int statusBarHeight = resources.getDimensionPixelSize(statusBarHeightId);
            RelativeLayout.LayoutParams topLayoutParams = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
            topLayoutParams.setMargins(0,statusBarHeight,0,0);
            topLayout.setLayoutParams(topLayoutParams);
            topLayout.setVisibility(View.VISIBLE);
            playerView = findViewById(R.id.playerView);
            progressBar = findViewById(R.id.progressBar);
            backButton = findViewById(R.id.backButton);
            titleView = findViewById(R.id.title);
            blockedView = findViewById(R.id.blockedx);
            backIcon = ContextCompat.getDrawable(context,R.drawable.ic_arrow_back);
            if (backIcon != null) {
                backIcon = android.support.v4.graphics.drawable.DrawableCompat.wrap(backIcon);
            }
            com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory trackSelectionFactory = new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory();
            com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(this, trackSelectionFactory);
            DefaultLoadControl loadControl = new DefaultLoadControl();
            // The player gets an adaptive track selector and the default load control, and is then
            // attached to playerView.
            exoPlayer = new SimpleExoPlayer.Builder(this, new com.google.android.exoplayer2.DefaultRenderersFactory(this))
                .setTrackSelector(trackSelector).setLoadControl(loadControl).build();
            playerView.requestFocus();
            playerView.setPlayer(exoPlayer);

        }

        // This gate comes after the player is built, so when downloads are off the player exists
        // but nothing is prepared.
        if (!settings.isDownload()) {
            AppUtils.showToast(context, resources.getString(R.string.unauth));
            return;
        }
        adLayout = findViewById(R.id.layout_ads);
        this.adWebView = findViewById(R.id.webView);
        adWebView.setBackgroundColor(Color.parseColor("#000000"));
        // The order matters: setupPlayerListener needs exoPlayer, resetPaging clears the adapter
        // that setupRelated creates, and loadPage hides the refreshLayout that initViews finds.
        setupPlayerListener();
        setupRelated();
        initViews();
        // The first related request goes out before the stream extras are read, so it is sent even
        // when the activity then finishes for a missing stream.
        resetPaging();
        Intent intent  = getIntent();

        this.streamUrl = intent.getStringExtra("stream");
        this.title = intent.getStringExtra("title");
        // A missing or empty "stream" extra closes the screen before history, favorites or
        // playback are touched.
        if (streamUrl == null || streamUrl.isEmpty()) {
            finish();
            return;
        }
        this.thumbnail = intent.getStringExtra("thumbnail");
        titleView.setText(title);
        this.favoriteButton = findViewById(R.id.dlButton);
        this.historyStore = new HistoryDatabase(this);
        this.favoriteStore = new FavoriteDatabase(this);

        if (!favoriteStore.isFavorite(this.streamUrl)) {
            favoriteButton.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_favorite));
        } else {
            favoriteButton.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_favorite_x));
        }
        // Besides the icon, this also sets whether the button can be clicked, so a stored favorite
        // can't be clicked again.
        updateFavoriteIcon();

        favoriteButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The click only inserts, and only when the stream is not yet stored; there is no
                // removal path here.
                if (MediaPlayer.this.streamUrl != null && !MediaPlayer.this.favoriteStore.isFavorite(MediaPlayer.this.streamUrl)) {
                    addFavorite();
                    MediaPlayer.adManager.showInterstitialIfDue();
                    updateFavoriteIcon();
                }
            }
        });

        // History is written before playback starts, so a stream that then fails to play is still
        // recorded.
        recordHistory();
        // The position is read from the freshly built player; startPlayback seeks only for a value
        // above 0.
        startPlayback(exoPlayer.getCurrentPosition());
        backButton.setOnClickListener(MediaPlayer.this::onBackClicked);

        // When the web ad is shown, the player gets setPlayWhenReady(false), the same call used in onPause and
        // showAdIfReady.
        new AdWebHelper(this, this.adWebView, new AdWebHelper.Listener() {
            @Override
            public void onAdShown() {
                exoPlayer.setPlayWhenReady(false);
            }
        });
        adLayout.setVisibility(View.VISIBLE);
        new RateAppDialog(this);
    }

    /**
     * When an interstitial shows, showAdIfReady has already paused playback and the screen stays;
     * otherwise the player is released, the activity finishes and AppUtils.exitApp runs.
     */
    private void onBackClicked(View view){
        if (!showAdIfReady()) {
            releasePlayer();
            finish();
            AppUtils.exitApp(activity);
        }
    }

    /**
     * Finds the player controls and the scroll content and attaches their click handlers;
     * scrollView must be set here before exitFullscreen can use it.
     */
    private void initViews() {
        fullscreenButton =findViewById(R.id.exo_fullscreen_button);
        volumeButton = findViewById(R.id.exo_volum_button);
        downloadButton = findViewById(R.id.downx);
        scrollView = findViewById(R.id.layoutContent);
        scrollView.setVisibility(View.VISIBLE);
        fullscreenButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Portrait enters fullscreen and landscape leaves it; any other orientation
                // does nothing.
                switch (resources.getConfiguration().orientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        enterFullscreen();
                        break;
                    case Configuration.ORIENTATION_LANDSCAPE:
                        exitFullscreen();
                        break;
                }
            }
        });

        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adManager.showInterstitialIfDue();
                toggleMute();
            }
        });
        refreshLayout = findViewById(R.id.layoutRefresh);
        // The retry view reruns loadPage with the current pageOffset, so a failed page is
        // requested again rather than restarting from 0.
        refreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adManager.showInterstitialIfDue();
                loadPage();
            }
        });
        // Downloads whatever streamUrl and title hold at click time, which a related click may
        // have replaced.
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adManager.showInterstitialIfDue();
                startDownload(MediaPlayer.this.streamUrl, MediaPlayer.this.title);
            }
        });
    }

    /**
     * The muted flag, the icon and the value given to setVolume() are kept in step: 0.0f while muted, 1.0f
     * otherwise.
     */
    public void toggleMute() {
        if (!this.muted) {
            this.muted = true;
            exoPlayer.setVolume(0.0f);
            this.volumeButton.setImageResource(R.drawable.ic_volume_off);
        } else {
            this.muted = false;
            this.volumeButton.setImageResource(R.drawable.ic_volume_up);
            exoPlayer.setVolume(1.0f);
        }
    }

    /**
     * Stores the current stream with its thumbnail and title; it runs once in onCreate and again
     * on every related click.
     */
    private void recordHistory() {
        historyStore.addHistory(this.streamUrl,thumbnail,title);
    }

    private void addFavorite(){
        favoriteStore.insertFavorite(this.streamUrl,thumbnail,title);
    }

    /**
     * The related list is a single vertical column inside the NestedScrollView, with the adapter
     * callback switching the playing stream.
     */
    private void setupRelated() {
        RecyclerView recyclerView = findViewById(R.id.recyclerViewRelate);
        this.layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(this.layoutManager);
        this.relatedAdapter = new MoreVideosAdapter(this.context, adManager, new MoreVideosAdapter.ClickCallback() {
            @Override
            public void onAction(String relatedTitle, String relatedStream, String relatedImage) {
                // streamUrl has to change before startPlayback, recordHistory and
                // updateFavoriteIcon run, because all three read it.
                streamUrl = relatedStream;
                HostedConfig hosted = settings.getHosted();
                // Relative image paths get the hosted image prefix: "a.jpg" becomes imageUrl +
                // "a.jpg", while a path starting with "http" is kept as it is.
                if (!relatedImage.startsWith("http")) {
                    relatedImage = hosted.imageUrl + relatedImage;
                }
                thumbnail = relatedImage;
                title = relatedTitle;
                titleView.setText(relatedTitle);
                // Passing 0 means no seek, so the new stream starts from the beginning.
                startPlayback(0);
                recordHistory();
                resetPaging();
                updateFavoriteIcon();
            }
        });
        recyclerView.setAdapter(this.relatedAdapter);
        // Nested scrolling is off so the outer NestedScrollView does the scrolling for the list.
        recyclerView.setNestedScrollingEnabled(false);
        this.relatedAdapter.setExpanded(true);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The end-of-list check runs only when the scroll state changes, not on every
                // scrolled pixel.
                int visibleItemCount = MediaPlayer.this.layoutManager.getChildCount();
                int totalItemCount = MediaPlayer.this.layoutManager.getItemCount();
                int[] firstVisibleItemPositions = MediaPlayer.this.layoutManager.findFirstVisibleItemPositions(null);
                // Uses the first column's first visible position, or 0 when the layout reports
                // none.
                int pastVisiblesItems = firstVisibleItemPositions != null && firstVisibleItemPositions.length > 0 ? firstVisibleItemPositions[0] : 0;
                // Load the next page when the end of the list comes near
                if (pastVisiblesItems + visibleItemCount + 3 >= totalItemCount && MediaPlayer.this.hasMore && !MediaPlayer.this.loading) {
                    // With first visible 12, 5 visible and 20 in total, 12 + 5 + 3 = 20 reaches
                    // the total and a page is requested; hasMore and loading stop this after an
                    // empty page or while a request runs.
                    MediaPlayer.this.loadPage();
                }
            }
        });
    }

    /**
     * The favorite state decides both the icon and whether the button accepts clicks.
     */
    private void updateFavoriteIcon() {
       if (favoriteStore.isFavorite(this.streamUrl)) {
           favoriteButton.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_favorite_x));
           favoriteButton.setClickable(false);
       } else {
           favoriteButton.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_favorite));
           favoriteButton.setClickable(true);
       }
    }


    /**
     * Restarts related paging for the current stream from offset 0, with apiUrl re-read from the
     * hosted settings. It clears the list before the request so old items never mix with new ones.
     */
    private void resetPaging() {
        this.apiUrl = settings.getHosted().hosted;
        this.mode = MODE_RELATED;
        this.pageOffset = 0;
        this.relatedAdapter.clearItems();
        loadPage();
    }

    /**
     * The refresh control is hidden while a request runs and shows again when it fails. loading is
     * cleared in both the success and the error callback.
     */
    private void loadPage() {
        refreshLayout.setVisibility(View.GONE);
        loading = true;
        // Pre-incrementing gives this request its own number, which both callbacks compare with
        // pageRequest before touching any state.
        final int request = ++pageRequest;
        // The URL is apiUrl + pageOffset with headers from AppUtils.buildHeaders, and the response
        // is not cached, so every page comes from the network.
        com.androidnetworking.AndroidNetworking.get(apiUrl + pageOffset).addHeaders(AppUtils.buildHeaders(this)).doNotCacheResponse().build().getAsString(new com.androidnetworking.interfaces.StringRequestListener() {
            @Override
            public void onResponse(String response) {
                // A stale answer returns without clearing loading; the newer request that replaced
                // it has already set loading to true.
                if (request != MediaPlayer.this.pageRequest) return;
                List<VideoItem> items = new ArrayList<VideoItem>();
                MediaPlayer.this.loading = false;
                // hasMore stays false unless a non-empty array parses, so an empty array or a null
                // result ends paging without showing the retry view.
                MediaPlayer.this.hasMore = false;
                try {
                    VideoItem[] videoItems = MediaPlayer.this.gson.fromJson(response, VideoItem[].class);
                    if (videoItems != null && videoItems.length > 0) {
                        MediaPlayer.this.hasMore = true;
                        // In MODE_RELATED the offset counts pages (0, 1, 2 …); in MODE_ALL it
                        // counts items, so two pages of 10 give 20.
                        if (MediaPlayer.this.mode == MediaPlayer.MODE_ALL) {
                            MediaPlayer.this.pageOffset += videoItems.length;
                        } else if (MediaPlayer.this.mode == MediaPlayer.MODE_NEXT) {
                            MediaPlayer.this.pageOffset += 1;
                        } else if (MediaPlayer.this.mode == MediaPlayer.MODE_PREV) {
                            MediaPlayer.this.pageOffset += 1;
                        } else if (MediaPlayer.this.mode == MediaPlayer.MODE_RELATED) {
                            MediaPlayer.this.pageOffset += 1;
                        }
                        for (VideoItem videoItem : videoItems) {
                            items.add(videoItem);
                        }
                        MediaPlayer.this.relatedAdapter.addItems(items);
                    }
                } catch (IllegalStateException | com.google.gson.JsonSyntaxException e) {
                    e.printStackTrace();
                    MediaPlayer.this.hasMore = false;
                }
            }

            @Override
            public void onError(ANError anError) {
                if (request != MediaPlayer.this.pageRequest) return;
                MediaPlayer.this.loading = false;
                // hasMore stays true only when anError.getErrorCode() is 0 and at least one page has already
                // loaded, so a later scroll can try again. Otherwise the retry view appears.
                if (anError.getErrorCode() == 0 && MediaPlayer.this.pageOffset > 0) {
                    MediaPlayer.this.hasMore = true;
                } else {
                    MediaPlayer.this.hasMore = false;
                    MediaPlayer.this.refreshLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Builds a media source for streamUrl, either local or HTTP by its scheme, optionally merges a
     * subtitle track, prepares the player and starts it. It hides blockedView first so a previous
     * failure doesn't stay shown.
     */
    private void startPlayback(long position) {
        this.blockedView.setVisibility(View.GONE);
        ProgressiveMediaSource videoSource;
        boolean isFile = false;
        if (streamUrl.startsWith("file://") || streamUrl.startsWith("content://")) {
            isFile = true;
        }
        Uri videoUri = Uri.parse(this.streamUrl);
        videoSource = null;
        if (isFile) {
            try {
                com.google.android.exoplayer2.upstream.DataSpec dataSpec = new com.google.android.exoplayer2.upstream.DataSpec(videoUri);
                // A content: stream is read through its provider, a file: stream from the file.
                com.google.android.exoplayer2.upstream.DataSource fileDataSource = streamUrl.startsWith("content://")
                        ? new com.google.android.exoplayer2.upstream.ContentDataSource(this) : new FileDataSource();
                // This one data source is built here, and the factory returns that same instance
                // on every call. It is opened once to check the stream, then closed for the player.
                fileDataSource.open(dataSpec);
                fileDataSource.close();
                com.google.android.exoplayer2.upstream.DataSource.Factory fileDataSourceFactory = new com.google.android.exoplayer2.upstream.DataSource.Factory() {
                    @Override
                    public com.google.android.exoplayer2.upstream.DataSource createDataSource() {
                        return fileDataSource;
                    }
                };
                com.google.android.exoplayer2.extractor.DefaultExtractorsFactory extractorsFactory = new com.google.android.exoplayer2.extractor.DefaultExtractorsFactory();
                // Local streams use the default extractors over the single checked data source.
                videoSource = new ProgressiveMediaSource.Factory(fileDataSourceFactory, extractorsFactory).createMediaSource(videoUri);
            } catch (java.io.IOException e) {
                e.printStackTrace();
                // A stream that can't be opened shows as a playback error and never reaches the
                // player.
                AppUtils.showToast(context, resources.getString(R.string.blocked));
                blockedView.setVisibility(View.VISIBLE);
                return;
            }

        } else {
            com.google.android.exoplayer2.upstream.DefaultBandwidthMeter bandwidthMeter = new com.google.android.exoplayer2.upstream.DefaultBandwidthMeter();
            // The HTTP factory uses a user agent from Util.getUserAgent, 50000 ms connect and read
            // timeouts, and allows redirects that switch between http and https.
            com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory dataSourceFactory = new com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory(Util.getUserAgent(this, "Android"), bandwidthMeter, 50000, 50000, true);

            if (cookie != null) {
                dataSourceFactory.getDefaultRequestProperties().set("Cookie", cookie);
            }

            com.google.android.exoplayer2.extractor.DefaultExtractorsFactory extractorsFactory = new com.google.android.exoplayer2.extractor.DefaultExtractorsFactory();
            videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(videoUri);
        }

        if(subtitleUrl!=null&&!subtitleUrl.isEmpty()) {
            try {
                Uri subtitleTrackUri = Uri.fromFile(new File(subtitleUrl));
                com.google.android.exoplayer2.upstream.DataSpec dataSpec = new com.google.android.exoplayer2.upstream.DataSpec(subtitleTrackUri);
                FileDataSource fileDataSource = new FileDataSource();
                fileDataSource.open(dataSpec);
                com.google.android.exoplayer2.upstream.DataSource.Factory fileDataSourceFactory = new com.google.android.exoplayer2.upstream.DataSource.Factory() {
                    @Override
                    public com.google.android.exoplayer2.upstream.DataSource createDataSource() {
                        return fileDataSource;
                    }
                };
                // The subtitle is read from the local file as SubRip text tagged "en", with no
                // known duration (TIME_UNSET).
                com.google.android.exoplayer2.Format subtitleTrackFormat = com.google.android.exoplayer2.Format.createTextSampleFormat(null, "application/x-subrip", com.google.android.exoplayer2.Format.NO_VALUE, "en");
                com.google.android.exoplayer2.source.SingleSampleMediaSource subtitleMediaSource = new com.google.android.exoplayer2.source.SingleSampleMediaSource.Factory(fileDataSourceFactory).createMediaSource(subtitleTrackUri, subtitleTrackFormat, com.google.android.exoplayer2.C.TIME_UNSET);
                // Merging lets the video and subtitle sources play as one timeline.
                MergingMediaSource mergedSource =new MergingMediaSource(videoSource, subtitleMediaSource);
                this.exoPlayer.prepare(mergedSource);
            } catch (FileDataSource.FileDataSourceException e) {
                e.printStackTrace();
            }
        } else {
            this.exoPlayer.prepare(videoSource);
        }

        // Only a positive position seeks, so 0 starts from the beginning.
        if (position > 0) {
            this.exoPlayer.seekTo(position);
        }
        this.exoPlayer.setPlayWhenReady(true);
    }

    /**
     * Only errors and state changes act on the views; the other callbacks are empty.
     */
    private void setupPlayerListener() {
        this.exoPlayer.addListener(new com.google.android.exoplayer2.Player.EventListener() {
            @Override
            public void onLoadingChanged(boolean isLoading) {
            }
            @Override
            public void onPlaybackParametersChanged(com.google.android.exoplayer2.PlaybackParameters playbackParameters) {
            }
            @Override
            public void onTracksChanged(com.google.android.exoplayer2.source.TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {
            }
            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                AppUtils.showToast(MediaPlayer.this.context,MediaPlayer.this.resources.getString(R.string.blocked));
                MediaPlayer.this.blockedView.setVisibility(View.VISIBLE);
                MediaPlayer.this.progressBar.hide();
            }
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Only buffering, ready and ended are handled; every other state leaves the
                // views unchanged.
                switch (playbackState) {
                    case Player.STATE_BUFFERING:
                        MediaPlayer.this.progressBar.show();
                        break;
                    case Player.STATE_READY:
                        MediaPlayer.this.playerView.setVisibility(View.VISIBLE);
                        MediaPlayer.this.progressBar.hide();
                        break;
                    // At the end, playback pauses and rewinds to 0, so the video waits at its
                    // start instead of replaying.
                    case Player.STATE_ENDED:
                       MediaPlayer.this.exoPlayer.setPlayWhenReady(false);
                       MediaPlayer.this.exoPlayer.seekTo(0L);
                        break;
                }
            }

        });
    }

    /**
     * Undoes enterFullscreen: shows the ad, top bar and content again, clears the system UI flags
     * and locks the screen to portrait.
     */
    private void exitFullscreen() {
        adLayout.setVisibility(View.VISIBLE);
        topLayout.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.VISIBLE);
        decorView.setSystemUiVisibility(getPortraitUiFlags());
        fullscreenButton.setImageResource(R.drawable.ic_fullscreen);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Requests portrait only when the screen is landscape; onResume and onDestroy call it.
     */
    private void ensurePortrait() {
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Hides the ad and top bar, turns on full immersive flags and locks the screen to landscape.
     */
    private void enterFullscreen() {
        adLayout.setVisibility(View.GONE);
        topLayout.setVisibility(View.GONE);
        decorView.setSystemUiVisibility(getLandscapeUiFlags());
        fullscreenButton.setImageResource(R.drawable.ic_fullscreen_exit);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * The null check covers an onCreate that returned before the player was built.
     */
    private void releasePlayer() {
        if (exoPlayer == null) {
            return;
        }
        exoPlayer.setPlayWhenReady(false);
        exoPlayer.stop();
        exoPlayer.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        adManager.pauseBanners();
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    public void onDestroy() {
        // Banners are destroyed and the player released before super.onDestroy.
        adManager.destroyBanners();
        releasePlayer();
        super.onDestroy();
        ensurePortrait();
    }


    /**
     * Returns true only when an interstitial was actually shown, in which case playback is paused
     * and callers skip their back or exit handling.
     */
    private boolean showAdIfReady() {
        if (adManager.showInterstitialIfDue()) {
            if (exoPlayer != null) {
                exoPlayer.setPlayWhenReady(false);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        ensurePortrait();
        adManager.resumeBanners();
    }

    /**
     * True when the system downloads provider package exists and is not disabled by the system or
     * the user; a missing package logs and returns false.
     */
    private boolean isDownloadManagerEnabled() {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo("com.android.providers.downloads", 0);
            int stateNum = pm.getApplicationEnabledSetting("com.android.providers.downloads");
            return stateNum != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    && stateNum != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void startDownload(String url, final String title) {
        // The toast shows before any check, so it also appears when nothing is enqueued.
        AppUtils.showToast(context, resources.getString(R.string.downloadstart));
        if (isDownloadManagerEnabled()) {
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // DownloadManager takes only http and https streams; a local one is already here.
            if (dm != null && url.startsWith("http")) {
                // The title becomes the file name, so "Clip" is saved as "Clip.mp4" in the public
                // Downloads folder.
                String pathName = title + ".mp4";
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                // Both mobile and Wi-Fi networks are allowed, and the notification stays visible
                // during the download and after it completes.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setTitle(pathName);
                request.setDescription(context.getResources().getString(R.string.app_name) + " " + context.getPackageName());
                request.setVisibleInDownloadsUi(true);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "/" + pathName);
                dm.enqueue(request);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In landscape, back only leaves fullscreen; in portrait it releases the player and exits
        // the app.
        if (!showAdIfReady()) {
            if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                exitFullscreen();
            } else {
                releasePlayer();
                finish();
                AppUtils.exitApp(this);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flags are re-applied whenever the window regains focus, for example after an
        // interstitial or dialog, so the bars match the current orientation.
        if (hasFocus) {
            switch (resources.getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    decorView.setSystemUiVisibility(getPortraitUiFlags());
                    return;
                case Configuration.ORIENTATION_LANDSCAPE:
                    decorView.setSystemUiVisibility(getLandscapeUiFlags());
                    return;
                default:
                    return;
            }
        }
    }

    private int getPortraitUiFlags() {
        // 0 clears every system UI flag, so both bars show in portrait.
        return 0;
    }

    private int getLandscapeUiFlags() {
        // Hides both bars and lays content out behind them, with sticky immersive mode so a swipe
        // shows the bars only for a moment.
        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

    private int getInitialUiFlags() {
        return View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }

    static {
        // Runs once when the class loads, before any instance inflates vector drawables from
        // resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
}
