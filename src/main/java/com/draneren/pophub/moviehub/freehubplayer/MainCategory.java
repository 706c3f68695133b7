/*
 * Shows a paged list of video items for one category, after four checks: the device is online,
 * Core.signed passes, settings.isPipe() is false and downloads are allowed. A category comes from
 * the end-side drawer, or from a Content passed as JSON in the launching intent; its url and mode
 * go into baseUrl and mode. loadItems requests baseUrl followed by offset and parses the answer as
 * a VideoItem array with Gson. It appends the items to the adapter and advances offset. Scrolling
 * near the end, swiping down and tapping the retry panel all call loadItems again, coordinated
 * through the shared fields loading, hasMore, offset and pageRequest. setupToolbar and
 * setupRecyclerView must run before the first loadItems, because that method uses refreshLayout,
 * progressBar and the adapter.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.androidnetworking.error.ANError;

import java.util.ArrayList;
import java.util.List;

public class MainCategory extends BaseActivity
{
	private RecyclerView recyclerView;
	private StaggeredGridLayoutManager layoutManager;
	private VideoListAdapter adapter;
	private AppPrefs settings;
	private com.google.gson.Gson gson;
	/**
	 * Set while a page request is pending and cleared when the current request answers; the scroll
	 * listener will not start another page while it is true.
	 */
	private boolean loading = false;
	/**
	 * True only after a non-empty page, or after an error with code 0 once at least one page has
	 * loaded; the scroll listener pages only while it is true.
	 */
	private boolean hasMore = false;
	private int offset = 0;
	// Numbers the page requests; only the answer to the last one sent is used, so a refresh or
	// another category drops the answer to a request still in flight.
	private int pageRequest = 0;
	private Context context;
	private String baseUrl = null;
	final int code = 23;
	/**
	 * Compared with MODE_ALL, MODE_FIRST and MODE_NEXT to choose how offset advances after a page;
	 * the drawer always sets MODE_ALL, while an intent-supplied Content sets its own type.
	 */
	private int mode = 0;
	private String title;
	private LinearLayoutCompat refreshLayout;
	private ContentLoadingProgressBar progressBar;
	private AppCompatTextView toolbarText;
	private static int MODE_ALL = 0;
	private static int MODE_FIRST = 1;
	private static int MODE_NEXT = 2;
	private Category[] categories;
	private Toolbar toolbar;
	private DrawerLayout drawerLayout;
	private NavigationView navigationView;
	private ActionBarDrawerToggle drawerToggle;


	@Override
	protected void onCreate(Bundle b)
	{
		super.onCreate(b);
		setContentView(R.layout.main_category);
		context = this;
		settings = new AppPrefs(this);

		LinearLayout adContainer = findViewById(R.id.adView);
		adManager.addBannerAd(adContainer);
		adManager.loadInterstitial();


		// Only the last branch builds the toolbar, drawer, list and swipe handling; in the other
		// branches these fields stay null, which is why later handlers check drawerLayout and
		// recyclerView for null.
		if (!AppUtils.isOnline(this)) {
			AppUtils.showToast(context, getResources().getString(R.string.connection_error));
		}
		else if (!Core.signed(this)) {
			AppUtils.showToast(context, getResources().getString(R.string.unauth));
		}
		else if (settings.isPipe()) {
			AppUtils.showToast(context, getResources().getString(R.string.unauth));
		}
		else
		{
			gson = new com.google.gson.Gson();
			progressBar = findViewById(R.id.progressBar);

			// Must run before loadItems, because it assigns refreshLayout, which loadItems hides
			// on every request.
			setupToolbar();

			if (title == null) {
				title = getString(R.string.app_name);
			}
			updateTitle();

			if (settings.isDownload()) {
				setupDrawer();
				setupRecyclerView();
				setupSwipeRefresh();

				// An extra holding a Content as JSON opens that content directly: its url, type
				// and title replace the first category, and the drawer is not opened.
				String snippedContent = getIntent().getStringExtra("snippedContent");
				if (snippedContent != null) {
					Content item = gson.fromJson(snippedContent, Content.class);
					offset = 0;
					adapter.clearItems();
					baseUrl = item.url;
					mode = item.type;
					loadItems();
					title = item.title;
					updateTitle();
				} else {
					loadFirstCategory();
					drawerLayout.openDrawer(Gravity.END);
				}
			} else {
				AppUtils.showToast(context, getResources().getString(R.string.unauth));
			}
		}
	}


	private void setupDrawer() {
		drawerLayout = findViewById(R.id.drawer_category);
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.Open, R.string.Close);
		drawerLayout.addDrawerListener(drawerToggle);
		drawerToggle.syncState();
		drawerToggle.setDrawerIndicatorEnabled(false);
		drawerToggle.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back));

		navigationView = this.findViewById(R.id.nav_view);
		navigationView.setCheckedItem(0);
		Menu menu = navigationView.getMenu();
		final Category[] categoryList = settings.getCategories();
		// Each menu item id is its index in categoryList, which the selection listener uses to
		// look the category up again.
		for (int k = 0; k < categoryList.length; k++) {
			menu.add(0, k, k, categoryList[k].title);
		}

		navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(MenuItem menuItem) {

				// When an interstitial is shown the selection is dropped: the drawer stays open
				// and nothing loads, so the user picks again afterward.
				if (!adManager.showInterstitialIfDue()) {
					Category category = categoryList[menuItem.getItemId()];
					offset = 0;
					adapter.clearItems();
					baseUrl = category.url;
					mode = MODE_ALL;
					loadItems();
					drawerLayout.closeDrawers();
					title = category.title;
					updateTitle();
				}
				return true;
			}
		});
	}


	private void setupSwipeRefresh() {
		final SwipeRefreshLayout swipeLayout = findViewById(R.id.contentView);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				adManager.showInterstitialIfDue();
				// The swipe spinner stops at once; loadItems shows progressBar for the request
				// instead.
				swipeLayout.setRefreshing(false);
				offset = 0;
				adapter.clearItems();
				hasMore = false;
				loadItems();
			}
		});
	}

	private void setupToolbar() {
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		final ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back));
			actionBar.setElevation(0);
			toolbar.setTitle(getResources().getString(R.string.app_name));
		}

		toolbarText = toolbar.findViewById(R.id.toolbarText);

		if (toolbar != null) {
			toolbar.setPadding(0, 0, 0, 0);
			toolbar.setContentInsetsAbsolute(0, 0);
		}

		toolbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				adManager.showInterstitialIfDue();
				// the list only exists when downloads are allowed
				if (recyclerView != null) {
					recyclerView.smoothScrollToPosition(0);
				}
			}
		});

		toolbarText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				adManager.showInterstitialIfDue();
				if (recyclerView != null) {
					recyclerView.smoothScrollToPosition(0);
				}
			}
		});

		// On the first pass through onCreate, title is still null here; onCreate sets it and calls
		// updateTitle again after this returns.
		updateTitle();

		refreshLayout = findViewById(R.id.layoutRefresh);
		// The retry panel repeats the request with the current baseUrl and offset, so a failed
		// later page is retried without clearing the list.
		refreshLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				adManager.showInterstitialIfDue();
				loadItems();
			}
		});
	}


	private void updateTitle() {
		if (toolbarText != null) {
			toolbarText.setText(title);
		}
	}

	private void setupRecyclerView() {
		recyclerView = findViewById(R.id.recyclerView);
		layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
		adapter = new VideoListAdapter(this, adManager);
		recyclerView.setAdapter(adapter);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				int visibleItemCount = layoutManager.getChildCount();
				int totalItemCount = layoutManager.getItemCount();
				int firstVisibleItems[] = null;
				firstVisibleItems = layoutManager.findFirstVisibleItemPositions(firstVisibleItems);
				int pastVisiblesItems = 0;
				// With one span the array holds a single entry; the position stays 0 when none is
				// reported.
				if (firstVisibleItems != null && firstVisibleItems.length > 0) {
					pastVisiblesItems = firstVisibleItems[0];
				}

				// load the next page when the list is scrolled close to its end
				if ((visibleItemCount + pastVisiblesItems + 3) >= totalItemCount) {
					if (hasMore && !loading) {
						loadItems();
					}
				}
			}
		});
	}

	/**
	 * Requires getCategories() to hold at least one entry, because index 0 is read unchecked.
	 * The same category url pages by item offset, as a choice from the drawer does.
	 */
	private void loadFirstCategory() {
		categories = settings.getCategories();
		Category category = categories[0];
		offset = 0;
		adapter.clearItems();
		baseUrl = category.url;
		mode = MODE_ALL;
		loadItems();
		title = category.title;
		updateTitle();
	}


	public void loadItems() {
		progressBar.show();
		refreshLayout.setVisibility(View.GONE);
		loading = true;
		// Tags this request so its callbacks can tell whether a newer request has been sent since.
		final int request = ++pageRequest;

		// The offset is appended as decimal text, so offset 20 adds the characters 20 to the end
		// of baseUrl.
		com.androidnetworking.AndroidNetworking.get(baseUrl + offset)
		.addHeaders(AppUtils.buildHeaders(this))
		.doNotCacheResponse()
		.build()
		.getAsString(new com.androidnetworking.interfaces.StringRequestListener() {
			@Override
			public void onResponse(String response) {
				// Example: a refresh sends request 4 while request 3 is pending; when 3 answers, 3
				// differs from 4 and the answer is ignored, leaving loading set until request 4
				// answers.
				if (request != pageRequest) return;
				progressBar.hide();
				loading = false;
				hasMore = false;
				try {
					VideoItem[] items = gson.fromJson(response, VideoItem[].class);
					if (items != null && items.length > 0) {
						hasMore = true;

						// MODE_ALL advances by the number of items, the other modes by one page
						if (mode == MODE_ALL) {
							// Example in MODE_ALL: offset 0 and a page of 20 items make offset 20,
							// so the next url ends in 20. A mode other than these three leaves
							// offset unchanged.
							offset += items.length;
						} else if (mode == MODE_FIRST) {
							offset += 1;
						} else if (mode == MODE_NEXT) {
							offset += 1;
						}

						List<VideoItem> lists = new ArrayList<VideoItem>();

						for (VideoItem item : items) {
							lists.add(item);
						}
						adapter.appendItems(lists);
						// Keeps fetching while the adapter reports 15 or fewer items. With pages
						// of 10, the first page gives 10 and triggers a second request, which
						// brings 20 and stops. An empty page ends the chain because it skips this
						// block.
						if (adapter.getItemCount() <= 15) {
							loadItems();
						}
					}

				} catch (IllegalStateException | com.google.gson.JsonSyntaxException ex) {
					ex.printStackTrace();
					progressBar.hide();
					hasMore = false;

				}
			}

			@Override
			public void onError(ANError anError) {
				if (request != pageRequest) return;
				Log.d("e333", anError.getErrorCode() + "");
				progressBar.hide();
				loading = false;
				// An error code of 0 after at least one page leaves paging possible without
				// showing the retry panel. Any other error, or any error before the first page,
				// shows the panel and stops scroll paging.
				if (anError.getErrorCode() == 0 && offset > 0) {
					hasMore = true;
				} else {
					hasMore = false;
					refreshLayout.setVisibility(View.VISIBLE);
				}
			}
		});
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_category, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case android.R.id.home:
				if (!adManager.showInterstitialIfDue()) {
					finish();
				}
				break;

			case R.id.category:
				adManager.showInterstitialIfDue();
				// drawerLayout is null when onCreate stopped before building the drawer.
				if (drawerLayout != null) {
					drawerLayout.openDrawer(Gravity.END);
				}
				break;
		}

		return super.onOptionsItemSelected(menuItem);
	}


	@Override
	public void onBackPressed() {
		// An open drawer is closed first; only a back press with the drawer closed leaves the
		// activity.
		if(!adManager.showInterstitialIfDue()) {
			if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.END)) {
				drawerLayout.closeDrawer(Gravity.END);
			} else {
				super.onBackPressed();
			}
		}

	}
}
