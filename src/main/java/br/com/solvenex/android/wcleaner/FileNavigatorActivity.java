/*
 * Screen that browses media from a list of folders in two tabs under a swipe-to-refresh layout.
 * launch packs the folders, colors, placeholder, title resource and flags into extras. onCreate
 * reads them back, builds the toolbar, tabs and refresh layout, and gets a view model backed by
 * repositories over the shared data store. A swipe calls onRefresh, which marks a refresh in
 * progress, disables further swipes and asks the view model to reload the selected tab;
 * finishRefresh ends that state. While no refresh is running, onOffsetChanged allows swiping only
 * when the app bar is fully expanded and the current tab's fragment permits it.
 */
package br.com.solvenex.android.wcleaner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.FileSystemRepository;
import unnamed.DuplicatesFragment;
import unnamed.FileNavigatorFragment;
import unnamed.FileNavigatorPagerAdapter;
import unnamed.MediaDetailRepository;
import unnamed.FileNavigatorActivityViewModel;
import unnamed.FileNavigatorViewModelFactory;

public class FileNavigatorActivity extends BaseCleanerActivity implements SwipeRefreshLayout.OnRefreshListener, AppBarLayout.OnOffsetChangedListener {

	private AppBarLayout appBarLayout;
	private FileNavigatorPagerAdapter pagerAdapter;
	private TabLayout tabLayout;

	public int placeholderImage;
	/**
	 * Set by onRefresh and cleared by finishRefresh; while it is set, app bar movement does not
	 * re-enable swiping.
	 */
	private boolean refreshInProgress;
	public boolean selectionActive;
	/**
	 * True when the app bar's vertical offset is 0, that is, fully expanded; it starts true in
	 * onCreate before any offset callback.
	 */
	public boolean appBarExpanded;
	public boolean showHeaders;
	public String title;
	public boolean useBlackToolbarText;
	public int toolbarColor;
	public ArrayList<String> folders;
	public FileNavigatorActivityViewModel viewModel;
	public SwipeRefreshLayout swipeRefreshLayout;

	private void setupSwipeRefresh() {
		swipeRefreshLayout = findViewById(R.id.swipe_to_refresh);
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setOnRefreshListener(this);
			// The spinner uses the same color as the toolbar.
			swipeRefreshLayout.setColorSchemeColors(toolbarColor);
		}
	}

	private void setupToolbar() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			// With black text the default toolbar is hidden and toolbar_black is used instead, so
			// it must exist in the layout whenever the default one does.
			if (useBlackToolbarText) {
				toolbar.setVisibility(View.GONE);
				toolbar = findViewById(R.id.toolbar_black);
				toolbar.setVisibility(View.VISIBLE);
			}
			toolbar.setBackgroundColor(toolbarColor);
			setSupportActionBar(toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(title);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
	}

	private void setupTabs() {
		pagerAdapter = new FileNavigatorPagerAdapter(this, getSupportFragmentManager());
		tabLayout = findViewById(R.id.tab_layout);
		if (tabLayout != null) {
			tabLayout.setSelectedTabIndicatorColor(toolbarColor);
			final ViewPager pager = findViewById(R.id.pager);
			if (pager != null) {
				pager.setAdapter(pagerAdapter);
				tabLayout.setupWithViewPager(pager);
				pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrolled(int position, float positionOffset,
								  int positionOffsetPixels) {}
					@Override
					public void onPageScrollStateChanged(int state) {}
					@Override
					public void onPageSelected(int position) {
						// Both fragments are told of every page change; either may be null if the
						// adapter has not created it yet.
						FileNavigatorFragment fragment = pagerAdapter.getFileNavigatorFragment();
						if (fragment != null) {
							fragment.onTabChanged();
						}
						DuplicatesFragment duplicatesFragment =
							pagerAdapter.getDuplicatesFragment();
						if (duplicatesFragment != null) {
							duplicatesFragment.onTabChanged();
						}
					}
				});
			}
		}
	}


	private void stopRefreshing() {
		// This and startRefreshing rely on setupSwipeRefresh having found the layout, since they
		// run only as messages posted to it.
		swipeRefreshLayout.setRefreshing(false);
	}

	private void startRefreshing() {
		swipeRefreshLayout.setRefreshing(true);
	}

	public static void launch(Context context, ArrayList<String> folders,
							  int toolbarColor, int placeholderImage, int title,
							  boolean showHeaders, boolean useBlackToolbarText) {
		Intent intent = new Intent(context.getApplicationContext(),
			FileNavigatorActivity.class);
		intent.putStringArrayListExtra("folders", folders);
		intent.putExtra("toolbar_color", toolbarColor);
		intent.putExtra("placeholder", placeholderImage);
		// The title is passed as a string resource id and resolved in onCreate.
		intent.putExtra("title", title);
		intent.putExtra("show_headers", showHeaders);
		intent.putExtra("use_black_text_toolbar", useBlackToolbarText);
		context.startActivity(intent);
	}

	public HashMap<String, Integer> getSoundInfoCache() {
		return ( (WhatsAppCleanerApplication) getApplication() ).getSoundInfoCache();
	}

	public int getCurrentTabIndex() {
		// Falls back to 0, the first tab, when the layout has no tab bar.
		return tabLayout != null ? tabLayout.getSelectedTabPosition() : 0;
	}

	/**
	 * Re-enables the swipe gesture cleared in onRefresh while the app bar is expanded; stopping the
	 * spinner is posted so it runs after any pending startRefreshing posted by beginRefresh.
	 */
	public void finishRefresh() {
		refreshInProgress = false;
		swipeRefreshLayout.setEnabled(appBarExpanded);
		swipeRefreshLayout.post(this::stopRefreshing);
	}

	public boolean isAppBarExpanded() {
		return appBarExpanded;
	}

	public boolean isRefreshing() {
		return refreshInProgress;
	}

	/**
	 * The fragments report here, after acting on their files, whether a selection is in use.
	 */
	public void setSelectionActive(boolean active) {
		selectionActive = active;
	}

	public void reloadSecondTab() {
		beginRefresh();
		// Posts the spinner start, then asks the view model to recompute duplicates.
		viewModel.refreshDuplicates();
	}

	public void reloadFirstTab() {
		beginRefresh();
		// Posts the spinner start, then asks the view model to reload the file details.
		viewModel.refreshDetails();
	}

	public void showDuplicateCheckError() {
		Snackbar.make(swipeRefreshLayout,
			R.string.unable_to_check_duplicated_media,
			Snackbar.LENGTH_LONG).show();
	}

	public void beginRefresh() {
		// Posted rather than run directly; the stop posted later by finishRefresh then runs after
		// it, in message order.
		swipeRefreshLayout.post(this::startRefreshing);
	}

	@Override
	public String getBannerAdUnitId() {
		return getString(R.string.activity_file_navigator_banner_unit_id);
	}

	@Override
	public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
		appBarExpanded = verticalOffset == 0;
		if (!refreshInProgress) {
			boolean reloadEnabled;
			// Tab 0 asks the navigator fragment and other tabs ask the duplicates fragment; a
			// fragment not yet created leaves swiping allowed.
			if (tabLayout.getSelectedTabPosition() == 0) {
				FileNavigatorFragment fragment = pagerAdapter.getFileNavigatorFragment();
				reloadEnabled = fragment == null || fragment.canSwipeRefresh();
			} else {
				DuplicatesFragment duplicatesFragment =
					pagerAdapter.getDuplicatesFragment();
				reloadEnabled = duplicatesFragment == null ||
					duplicatesFragment.canSwipeRefresh();
			}
			// Example: an offset of -40 sets appBarExpanded to false, so swiping stays off even
			// when the fragment permits it, until the bar returns to offset 0.
			swipeRefreshLayout.setEnabled(reloadEnabled && appBarExpanded);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		folders = new ArrayList<>();
		if (getIntent() != null) {
			// The "folders" extra replaces the empty list; the other extras fall back to the
			// primary color, the default placeholder, a default title resource and false flags.
			folders = getIntent().getStringArrayListExtra("folders");
			toolbarColor = getIntent().getIntExtra("toolbar_color",
				getResources().getColor(R.color.primary));
			placeholderImage = getIntent().getIntExtra("placeholder",
				R.drawable.placeholder_image);
			title = getString(getIntent().getIntExtra("title",
				R.string.whatsapp));
			showHeaders = getIntent().getBooleanExtra(
				"show_headers", false);
			useBlackToolbarText = getIntent().getBooleanExtra(
				"use_black_text_toolbar", false);
		}

		// The status bar tint comes from the extra's color and is applied before the content view
		// is inflated.
		applyStatusBarColor(toolbarColor);
		setContentView(R.layout.activity_file_navigator);
		// These steps need the content view in place and the toolbar color read above.
		setupToolbar();
		setupTabs();
		setupSwipeRefresh();
		setupBannerAd();

		// ViewModelProvider reuses an existing view model when the activity is recreated, so the
		// factory and its repositories are used only when none exists yet.
		viewModel = new ViewModelProvider(this, new FileNavigatorViewModelFactory(
			getApplication(), new MediaDetailRepository(getDataStore(), folders,
			showHeaders, placeholderImage, getString(R.string.received),
			getString(R.string.sent)), new FileSystemRepository(
			getApplicationContext(), getDataStore()), getSoundInfoCache()))
			.get(FileNavigatorActivityViewModel.class);

		appBarLayout = findViewById(R.id.app_bar_layout);
		appBarExpanded = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		appBarLayout.removeOnOffsetChangedListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The offset listener is active only while the activity is resumed, matched by its removal
		// in onPause.
		appBarLayout.addOnOffsetChangedListener(this);
	}

	@Override
	public void onRefresh() {
		refreshInProgress = true;
		// Swiping stays disabled until finishRefresh re-enables it according to appBarExpanded.
		swipeRefreshLayout.setEnabled(false);
		if (tabLayout.getSelectedTabPosition() == 0) {
			reloadFirstTab();
		} else {
			reloadSecondTab();
		}
	}
}
