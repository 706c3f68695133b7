/*
 * Serves as the home screen: a two-column grid of items paged from the hosted domain in settings,
 * plus a menu dialog that leads to other screens. onCreate builds the grid only when the device is
 * online, Core.signed passes, settings.isPipe() is false and downloads are allowed. Otherwise it
 * shows the menu dialog, or only a toast. Pages come from loadItems, which requests baseUrl
 * followed by offset, parses a VideoItem array with Gson and adds it to the adapter. Scrolling,
 * swiping, the retry panel and the menu's reload entry all feed that one method through the shared
 * fields loading, hasMore, offset and pageRequest. The home icon and back button both open the
 * menu dialog.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.androidnetworking.error.ANError;

import java.util.ArrayList;
import java.util.List;

public class MainPage extends BaseActivity
{
	private RecyclerView recyclerView;
	private ChannelListAdapter adapter;
	private AppPrefs settings;
	private com.google.gson.Gson gson;
	private boolean loading = false;
	/**
	 * Set only after a non-empty page, or after an error with code 0 once some items have loaded;
	 * the scroll listener pages only while it is true.
	 */
	private boolean hasMore = false;
	private int offset = 0;
	// Numbers the page requests; only the answer to the last one sent is used, so a refresh or
	// reload drops the answer to a request still in flight.
	private int pageRequest = 0;
	private Context context;
	private String baseUrl = null;
	/**
	 * Set only to MODE_ALL in this class, so offset here advances by the number of items received.
	 */
	private int mode = 0;
	private String title;
	private LinearLayoutCompat refreshLayout;
	private ContentLoadingProgressBar progressBar;
	private AppCompatTextView toolbarText;
	private GridLayoutManager gridLayoutManager;
	private static int MODE_ALL = 0;
	private static int MODE_FIRST = 1;
	private static int MODE_NEXT = 2;
	private Toolbar toolbar;
	private Resources resources;


	@Override
	protected void onCreate(Bundle b)
	{
		super.onCreate(b);
		setContentView(R.layout.main_page);

		context = this;
		settings = new AppPrefs(this);
		resources = getResources();
		progressBar = findViewById(R.id.progressBar);
		LinearLayout adContainer = findViewById(R.id.adView);

		adManager.addBannerAd(adContainer);
		adManager.loadInterstitial();


		// When settings.isPipe() is true, the menu dialog is the only content and the toolbar is
		// not set up. When downloads are not allowed, the toolbar is set up but the menu takes the
		// place of the list.
		if (!AppUtils.isOnline(this)) {
			AppUtils.showToast(context, getResources().getString(R.string.connection_error));
		}
		else if (!Core.signed(this)) {
			AppUtils.showToast(context, getResources().getString(R.string.unauth));
		}
		else if (settings.isPipe()) {
			showMenu();
		}
		else
		{
			setupToolbar();

			if (title == null) {
				title = getString(R.string.app_name);
			}
			updateTitle();

			if (settings.isDownload()) {
				gson = new com.google.gson.Gson();
				// The adapter and gson must exist before loadFirstPage, and setupToolbar has
				// already assigned refreshLayout, which loadItems hides.
				setupRecyclerView();
				loadFirstPage();
				setupSwipeRefresh();
				setupClickListeners();
				showAccountInfo();
			} else {
				showMenu();
			}
		}
	}


	private void setupToolbar() {
		toolbar = findViewById(R.id.toolbar);
		toolbarText = toolbar.findViewById(R.id.toolbarText);
		refreshLayout = findViewById(R.id.layoutRefresh);

		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();

		if (null != actionBar) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_main_menu));
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setElevation(0);
			actionBar.setHomeButtonEnabled(false);
		}

		if (toolbar != null) {
			toolbar.setPadding(0, 0, 0, 0);
			toolbar.setContentInsetsAbsolute(0, 0);
		}
	}

	private void setupRecyclerView() {
		recyclerView = findViewById(R.id.recyclerView);
		gridLayoutManager = new GridLayoutManager(this, 2);

		// every 15th position spans the full width
		gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// Example: positions 0, 15 and 30 take both columns, while positions 1 to 14 fill
				// rows two at a time.
				return position % 15 == 0 ? 2 : 1;
			}
		});
		recyclerView.setLayoutManager(gridLayoutManager);
		adapter = new ChannelListAdapter(this, adManager);
		recyclerView.setAdapter(adapter);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				int visibleItemCount = gridLayoutManager.getChildCount();
				int totalItemCount = gridLayoutManager.getItemCount();
				// This is -1 when no item is visible, which lowers the sum below.
				int firstVisibleItems = gridLayoutManager.findFirstVisibleItemPosition();

				// load the next page when the list is scrolled close to its end
				if ((visibleItemCount + firstVisibleItems + 3) >= totalItemCount) {
					if (hasMore && !loading) {
						loadItems();
					}
				}
			}
		});
	}

	private void setupClickListeners() {
		toolbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The toolbar jumps to the top without animation and without an interstitial; the
				// title text offers one and then scrolls smoothly.
				recyclerView.scrollToPosition(0);
			}
		});

		toolbarText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				adManager.showInterstitialIfDue();
				recyclerView.smoothScrollToPosition(0);
			}
		});

		refreshLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// When an interstitial is shown, the retry is skipped and must be tapped again.
				if (!adManager.showInterstitialIfDue()) {
					loadItems();
				}
			}
		});
	}

	private void showAccountInfo() {
		if (Core.signed(this)) {
			if (!settings.isPipe()) {
				AppUtils.fetchAccount(this, new AppUtils.AccountCallback() {
					@Override
					public void onAccountLoaded(ApiResponse response) {
						// UpdateDialog is only built from a non-null account response.
						if (response != null) {
							new UpdateDialog(context, response);
						}
					}
				});
			} else {
				AppUtils.showToast(context, getResources().getString(R.string.look));
			}
		}
	}


	private void updateTitle() {
		if (toolbarText != null) {
			toolbarText.setText(title);
		}
	}

	private void loadFirstPage() {
		// The hosted domain is the url prefix; loadItems appends offset to it, starting from 0
		// with an empty list.
		baseUrl = settings.getHosted().domain;
		mode = MODE_ALL;
		offset = 0;
		adapter.clearItems();
		loadItems();
	}


	private void setupSwipeRefresh() {
		final SwipeRefreshLayout swipeLayout = findViewById(R.id.contentView);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				adManager.showInterstitialIfDue();
				swipeLayout.setRefreshing(false);
				offset = 0;
				adapter.clearItems();
				hasMore = false;
				loadItems();
			}
		});
	}


	public void loadItems() {
		progressBar.show();
		refreshLayout.setVisibility(View.GONE);
		loading = true;
		final int request = ++pageRequest;
		com.androidnetworking.AndroidNetworking.get(baseUrl + offset)
		.addHeaders(AppUtils.buildHeaders(this))
		.doNotCacheResponse()
		.build()
		.getAsString(new com.androidnetworking.interfaces.StringRequestListener() {
			@Override
			public void onResponse(String response) {
				// An answer to any request other than the most recent one is ignored, so a refresh
				// during a pending page keeps only the fresh result.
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
							// Example: offset 0 and a page of 24 items make offset 24, so the next
							// request ends in 24.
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
						adapter.addItems(lists);
						// Keeps fetching while the adapter reports 15 or fewer items; an empty
						// page ends the chain because it skips this block.
						if (adapter.getItemCount() <= 15) {
							loadItems();
						}
					}

				} catch (IllegalStateException | com.google.gson.JsonSyntaxException ex) {
					// Unparsable content stops paging without showing the retry panel; loading was
					// already cleared above.
					ex.printStackTrace();
					progressBar.hide();
					hasMore = false;
				}
			}

			@Override
			public void onError(ANError anError) {
				if (request != pageRequest) return;
				progressBar.hide();
				loading = false;
				// An error code of 0 after some items leaves paging possible without the retry
				// panel; any other error, or any error before the first page, shows the panel and
				// stops scroll paging.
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

		MenuInflater menuInflater = getMenuInflater();

		// The search entry appears only when isPipe() is false and isDownload() is true, the same
		// settings that let onCreate build the list.
		if (!settings.isPipe() && settings.isDownload()) {
			menuInflater.inflate(R.menu.menu_main, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		Intent intent = null;

		switch (menuItem.getItemId()) {
			case android.R.id.home:
				if (!adManager.showInterstitialIfDue()) {
					showMenu();
				}
				break;

			case R.id.searchs:
				intent = new Intent(this, MainSearch.class);
				break;
		}

		// An interstitial takes precedence: when one is shown, the search screen is not opened and
		// the user must select it again.
		if (intent != null) {
				if (!adManager.showInterstitialIfDue()) {
					startActivity(intent);
					overridePendingTransition(R.anim.from_right, R.anim.to_left);
			}
		}

		return super.onOptionsItemSelected(menuItem);
	}

	private void showMenu() {
		MenuDialog dialog = new MenuDialog(context, adManager, new MenuDialog.OnMenuItemListener() {
			@Override
			public void onItemSelected(int index) {
				Intent intent = null;
				// Indexes 0 to 3 open a screen, 4 exits and 5 reloads the list; any other index
				// does nothing.
				switch (index) {
					case 0:
						intent = new Intent(context, MainCategory.class);
						break;

					case 1:
						intent = new Intent(context, LocalMovie.class);
						break;

					case 2: intent = new Intent(context, MusicFavorite.class); break;
					case 3: intent = new Intent(context, MusicHistory.class); break;


					case 4:

						if (!adManager.showInterstitialIfDue()) {
							AppUtils.exitApp(MainPage.this);
						}
						break;

					case 5:
						// Reloads only a list that onCreate built past its gates.
						if (adapter != null && !adManager.showInterstitialIfDue()) {
							loadFirstPage();
						}
						break;

				}

				if (intent != null) {
					// A shown interstitial cancels the navigation, so the user chooses the entry
					// again afterward.
					if (!adManager.showInterstitialIfDue()) {
						startActivity(intent);
						overridePendingTransition(R.anim.from_right, R.anim.to_left);
					}
				}
			}
		});

		// With settings.isPipe() true the dialog is the screen's only content, so a touch outside
		// does not dismiss it.
		if (!settings.isPipe()) {
			dialog.setCanceledOnTouchOutside(true);
		} else {
			dialog.setCanceledOnTouchOutside(false);
		}

		dialog.show();
	}


	@Override
	public void onBackPressed() {
		if(!adManager.showInterstitialIfDue()) {
			// Back never leaves this screen directly; it reopens the menu, whose index 4 exits.
			showMenu();
		}
	}
}
