/*
 * Runs a search against a hosted catalog and shows the results as a paged, single-column list.
 * onCreate checks connectivity and session flags first, and builds the toolbar, pull-to-refresh
 * and list only when every check passes. The search box appears only once the adapter exists.
 * Submitting a query, pulling to refresh, tapping the retry layout and scrolling near the end all
 * go through loadNextPage, which builds a URL from the hosted config, the query and the offset,
 * then parses the JSON answer into VideoItem objects. Those paths share offset, hasMore, mLoading
 * and pageRequest, and an answer is applied only if it belongs to the latest request.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

public class MainSearch extends BaseActivity
{

	private Toolbar mToolbar;
	private StaggeredGridLayoutManager mStaggeredLayoutManager;
	private MoreVideosAdapter adapter;
	/**
	 * mLoading is true while a page request is outstanding. hasMore is true only when the last
	 * page brought items back. The scroll listener fetches only when hasMore is true and mLoading
	 * is false.
	 */
	private boolean mLoading = false, hasMore = false;
	private RecyclerView mRecyclerView;
	private Gson gson;
	private Context context;
	private String url, title, query;
	private ContentLoadingProgressBar mProgressBar;

	/**
	 * Counts the items received so far for the current query. It is sent as the last part of the
	 * request URL and grows by each page's length.
	 */
	private int offset = 0;
	/**
	 * Numbers the page requests; only the answer to the last one sent is used, so a new query or a
	 * refresh drops the answer to a request still in flight.
	 */
	private int pageRequest = 0;
	private SearchView searchView;
	private AppPrefs session;
	private LinearLayoutCompat layoutRefresh;
	private Typeface typeface;
	private int pendingCount = 0;
	private int retryCount = 0;
	private AppCompatTextView toolbarText;
    private Resources resources;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {


        super.onCreate(savedInstanceState);
		setContentView(R.layout.main_page);
		typeface = ResourcesCompat.getFont(this, R.font.sf_light);

		context = this;
		session = new AppPrefs(this);
		resources = getResources();
		LinearLayout adContainer = findViewById(R.id.adView);
		adManager.addBannerAd(adContainer);
		adManager.loadInterstitial();


		// The checks run in order, and the first failing one shows a toast and stops. In that case
		// the adapter stays null, so onCreateOptionsMenu adds no search box and nothing can call
		// loadNextPage.
		if (!AppUtils.isOnline(this)) {
			AppUtils.showToast(context, getResources().getString(R.string.connection_error));
		} else if (!Core.signed(this)) {
			AppUtils.showToast(context, getResources().getString(R.string.unauth));
		} else if (session.isPipe()) {
			AppUtils.showToast(context, resources.getString(R.string.unauth));
		} else {
			gson = new Gson();
			mProgressBar = findViewById(R.id.progressBar);
			setupToolbar();
			// Without this flag the toolbar is set up but there is no list and no pull-to-refresh,
			// so the adapter stays null.
			if (session.isDownload())
			{
				setupSwipeRefresh();
				setupRecyclerView();
			} else {
				AppUtils.showToast(context, resources.getString(R.string.unauth));
			}
		}
	}

    private void setupSwipeRefresh()
    {
        final SwipeRefreshLayout mSwipeRefreshLayout = findViewById(R.id.contentView);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // The swipe spinner is cleared at once because the progress bar shows loading
                // instead. Resetting offset and clearing items restarts from the first page.
                // Clearing hasMore keeps the scroll listener from asking for another page before
                // this answer arrives.
                mSwipeRefreshLayout.setRefreshing(false);
                offset = 0;
                adapter.clearItems();
                hasMore = false;
                loadNextPage();
            }
        });
    }

    private void setupToolbar()
    {

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null)
        {

            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
            ab.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back));
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowCustomEnabled(true);
            ab.setDisplayUseLogoEnabled(false);
            ab.setElevation(0);
            ab.setHomeButtonEnabled(false);
            mToolbar.setTitle(getResources().getString(R.string.app_name));

        }

        toolbarText = mToolbar.findViewById(R.id.toolbarText);

        if (mToolbar != null)
        {
            mToolbar.setPadding(0, 0, 0, 0);
            mToolbar.setContentInsetsAbsolute(0, 0);
        }

        mToolbar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // the list is only set up when downloads are allowed
                if (mRecyclerView != null)
                    mRecyclerView.smoothScrollToPosition(0);
            }
        });

        toolbarText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });

        updateToolbarTitle();

        layoutRefresh = findViewById(R.id.layoutRefresh);
        layoutRefresh.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Retries with the same query and offset, so paging resumes where the failed
                // request left off. loadNextPage hides this layout again.
                loadNextPage();
            }
        });
    }

    private void setupRecyclerView()
    {
        mRecyclerView = findViewById(R.id.recyclerView);
        // One vertical span, so items form a single column.
        mStaggeredLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mStaggeredLayoutManager);
        adapter = new MoreVideosAdapter(context, adManager, new MoreVideosAdapter.ClickCallback()
        {
            @Override
            public void onAction(String title, String streamUrl, String image)
            {
            }
        });
        mRecyclerView.setAdapter(adapter);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {

                // Asks for the next page when the user is within three items of the end. For
                // example, with 5 items visible, the first visible at position 12 and 20 in total,
                // 5 + 12 + 3 = 20 ≥ 20, so a page is loaded. This check runs only when the scroll
                // state changes, not on every scroll step.
                int visibleItemCount = mStaggeredLayoutManager.getChildCount();
                int totalItemCount = mStaggeredLayoutManager.getItemCount();
                // With a single span the array has one entry, so its first element is the first
                // visible position.
                int[] firstVisibleItems = mStaggeredLayoutManager.findFirstVisibleItemPositions(null);
                int pastVisiblesItems = 0;
                if (firstVisibleItems != null && firstVisibleItems.length > 0)
                {
                    pastVisiblesItems = firstVisibleItems[0];
                }
                if ((visibleItemCount + pastVisiblesItems + 3) >= totalItemCount && hasMore && !mLoading)
                {
                    loadNextPage();
                }
            }
        });

        adapter.setExpanded(false);

    }

    @SuppressLint("RestrictedApi")
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		MenuInflater inflater = getMenuInflater();

		// Only a built list gets the search box, so searchView stays null whenever the list was not
		// built.
		if (adapter != null)
		{
			inflater.inflate(R.menu.menu_search, menu);

			// Search item
			MenuItem searchItem = menu.findItem(R.id.search);
			searchView = (SearchView) searchItem.getActionView();

			searchView.setIconifiedByDefault(true);
			// Expands the search box at once, so the field is open without tapping the icon first.
			searchView.onActionViewExpanded();
			searchView.setQueryHint(getResources().getString(R.string.search_hint));

			EditText searchEdit = searchView.findViewById(R.id.search_src_text);
			searchEdit.setTextColor(Color.WHITE);
			searchEdit.setHintTextColor(Color.GRAY);

			ImageView searchIcon = searchView.findViewById(R.id.search_close_btn);
			searchIcon.setImageResource(R.drawable.ic_close);


			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
			{
				public boolean onQueryTextChange(String newText)
				{
					return false;
				}

				public boolean onQueryTextSubmit(String submitted)
				{
					searchView.clearFocus();
					// An empty submission leaves query null instead of an empty string.
					if (submitted == null || submitted.isEmpty()) query = null;
					else query = submitted;
					// A new query restarts paging and drops the old results, and the answer to a
					// request still in flight.
					offset = 0;
					adapter.clearItems();

					loadNextPage();
					adManager.showInterstitialIfDue();
					// hide the soft keyboard on query submit
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					return true;
				}
			});

			searchView.setSubmitButtonEnabled(false);
		}

		return super.onCreateOptionsMenu(menu);
	}

	private void updateToolbarTitle()
	{
		if (toolbarText != null)
		{
			toolbarText.setText(title);
		}

	}

	public void loadNextPage()
	{

		mProgressBar.show();
		layoutRefresh.setVisibility(View.GONE);
		final HostedConfig dresoHosted = session.getHosted();

		// the query is encoded, so spaces and reserved characters stay part of it
		url = (dresoHosted.searchUrl + Uri.encode(query) + dresoHosted.spacex + offset);
		mLoading = true;
		// Each call takes a new number, and the callbacks keep their own copy to compare with
		// pageRequest. Any later call, for example from a new query, makes this request stale.
		final int request = ++pageRequest;

		AndroidNetworking.get(url).addHeaders(AppUtils.buildHeaders(this)).doNotCacheResponse().build().getAsString(new StringRequestListener()
        {
            @Override
            public void onResponse(String response)
            {
                // A stale answer changes nothing, not even the progress bar or mLoading, because a
                // newer request owns them.
                if (request != pageRequest) return;
                mProgressBar.hide();
                mLoading = false;
                // Cleared first, so an empty array or a parse failure ends paging until a refresh,
                // retry or new query.
                hasMore = false;
                try
                {
                    VideoItem[] videoItems = gson.fromJson(response, VideoItem[].class);
                    if (videoItems != null && videoItems.length > 0)
                    {
                        hasMore = true;
                        // offset moves on by the number of items received, whatever the page size.
                        offset += videoItems.length;

                        List<VideoItem> mMoreVideoItems = new ArrayList<>();
                        for (VideoItem mVideoItem : videoItems)
                        {
                            mMoreVideoItems.add(mVideoItem);
                        }

                        adapter.addItems(mMoreVideoItems);
                        // While the adapter holds 15 items or fewer, the next page is fetched
                        // straight away so a short list fills without scrolling. This chain stops
                        // when a page comes back empty or fails.
                        if (adapter.getItemCount() <= 15)
                            loadNextPage();
                    }
                } catch (IllegalStateException | JsonSyntaxException e) {
                    e.printStackTrace();
                    mProgressBar.hide();
                    hasMore = false;
                }
            }

            @Override
            public void onError(ANError error)
            {
                if (request != pageRequest) return;
                Log.d("e333", "" + error.getErrorCode());

                mProgressBar.hide();
                mLoading = false;
                // If the error code is 0 and some items are already loaded, hasMore stays true, so
                // the next scroll tries again silently. Any other case, including a failure on the
                // first page, shows the retry layout.
                if (error.getErrorCode() == 0 && offset > 0) {
                    hasMore = true;
                } else {
                    hasMore = false;
                    layoutRefresh.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId())
        {

            case android.R.id.home:
                // When showInterstitialIfDue returns true, the activity is not finished here. It
                // is finished only when that call returns false.
                if (!adManager.showInterstitialIfDue()) finish();
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
	public void onBackPressed()
	{
		// Back follows the same rule as the home button and does not call the superclass handler.
		if (!adManager.showInterstitialIfDue())
			finish();
	}

}
