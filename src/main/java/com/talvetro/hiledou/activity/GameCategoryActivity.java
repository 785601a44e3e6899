/*
 * Shows one game category as two swipeable tabs, "new" and "hot", each a CommonGamesFragment built
 * by the inner pager adapter. The category comes from intent extras, either as a Category object
 * or as name and ID strings. initialise builds the pager, indicator and header from those fields.
 * onNewIntent replaces the fields, removes the old tab fragments and runs initialise again.
 * Selecting a tab logs a tracking event carrying the category id, the header's right button opens
 * search, and back from a push-launched screen returns to HomeActivity.
 */
package com.talvetro.hiledou.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.talvetro.hiledou.BaseActivity;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.beans.Category;
import com.talvetro.hiledou.fragment.CommonGamesFragment;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.utils.Console;
import com.talvetro.hiledou.widgets.Header;
import com.talvetro.hiledou.widgets.viewpagerindicator.TabPageIndicator;
import com.talvetro.lib.analysis.SkyNetAgent;

import java.util.HashMap;

public class GameCategoryActivity extends BaseActivity {

	private MyFragmentPagerAdapter mPagerAdapter;

	/**
	 * Tab order here defines the positions used by getItem and onPageSelected: 0 is new, 1 is hot.
	 * Its length is the tab count.
	 */
	private static int[] TITLES = { R.string.c_newgames,
			R.string.c_hotgames, };

	@SuppressWarnings("unused")
	private View noNetView;

	private ViewPager mViewPager;
	private TabPageIndicator mIndicator;

	public RelativeLayout parentView = null;

	/**
	 * The object is preferred for the title and tracking id, while getItem prefers mCategoryID
	 * when it is set.
	 */
	private Category mCategory;
	private String mCategoryName;
	private String mCategoryID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parentView = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.game_category, null);
		setContentView(parentView);

		Bundle bundle = getIntent().getExtras();

		mCategory = (Category) bundle.getSerializable("Category");
		mCategoryName = bundle.getString("CATEGORY_NAME");
		mCategoryID = bundle.getString("CATEGORY_ID");

		initialise();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		Bundle bundle = intent.getExtras();
		mCategory = (Category) bundle.getSerializable("Category");
		mCategoryName = bundle.getString("CATEGORY_NAME");
		mCategoryID = bundle.getString("CATEGORY_ID");

		// Drops the old tab fragments, then rebuilds the pager, indicator and header so a reused
		// instance shows the newly passed category.
		mViewPager.setAdapter(null);
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getFragments() != null) {
			FragmentTransaction ft = fm.beginTransaction();
			for (Fragment f : fm.getFragments()) {
				if (f instanceof CommonGamesFragment) {
					ft.remove(f);
				}
			}
			// Allowing state loss lets the removal commit even if state was already saved.
			// Executing it immediately matters because FragmentPagerAdapter finds fragments it
			// already made by a tag built from the pager id and position. If the old ones were
			// still attached, the new adapter would reuse them with the old category's arguments.
			ft.commitAllowingStateLoss();
			fm.executePendingTransactions();
		}
		initialise();
	}

	/**
	 * Called from both onCreate and onNewIntent. A new adapter is created each time, so later
	 * getItem calls read the current category fields.
	 */
	private void initialise() {
		Console.poke();
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mPagerAdapter);

		mIndicator = (TabPageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mViewPager);

		mIndicator
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrollStateChanged(int state) {
					}

					@Override
					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageSelected(int position) {
						HashMap<String, String> e;
						switch (position) {
						case 0:// 新游
							e = new HashMap<String, String>();
							// The id comes from mCategory when present, otherwise from the
							// CATEGORY_ID extra string.
							e.put("cate_id",
									mCategory == null ? mCategoryID
											: ("" + mCategory.getId()));
							DSTrackAPI.getInstance().trackEvent("53", e);
							break;
						case 1:// 热门
							e = new HashMap<String, String>();
							e.put("cate_id",
									mCategory == null ? mCategoryID
											: ("" + mCategory.getId()));
							DSTrackAPI.getInstance().trackEvent("54", e);
							break;
						}
					}
				});

		Header header = (Header) findViewById(R.id.header);

		header.setLeftBtn(R.drawable.btn_back_dark, new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});

		// Title precedence is the Category object's name, then the CATEGORY_NAME extra, then the
		// generic categories string.
		if (mCategory != null) {
			header.setTitle(mCategory.getName());
		} else if (mCategoryName != null) {
			header.setTitle(mCategoryName);
		} else {
			header.setTitle(getString(R.string.categories));
		}

		// right icon
		header.setRightBtn(R.drawable.header_search,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The search screen opens only when isCanClick() returns true.
						if (isCanClick()) {
							Intent intent = new Intent(
									GameCategoryActivity.this,
									SearchActivity.class);
							intent.putExtra("SEARCH_FROM",
									"SEARCH_FROM_GAMECATEGORY");
							startActivity(intent);
						}
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only an intent carrying a PUSHID extra is redirected. CLEAR_TOP with SINGLE_TOP reuses a
		// running HomeActivity and drops the activities above it, and this screen is finished.
		// Without the extra, back behaves normally.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// first back into the home page
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				String pushID = bundle.getString("PUSHID");
				if (pushID != null) {
					Intent intent = new Intent();
					intent.setClass(this, HomeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					finish();
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
			Console.poke();
		}

		@Override
		public Fragment getItem(int position) {
			// getCount is 2, so only positions 0 and 1 are requested and bundle is always set
			// before the shared code below.
			Fragment fragment = null;
			Bundle bundle = null;
			HashMap<String, String> params = new HashMap<String, String>();
			switch(position){
			case 0://新游
				fragment = CommonGamesFragment.newInstance("GAMECENTER_PAGE_GAME_CATEGORY");
				bundle = fragment.getArguments();
				bundle.putString("CATEGORY_TYPE", "CATEGORY_NEW");
				bundle.putInt("FROM", 3);
				fragment.setArguments(bundle);

				// 统计
				params.put("PAGE_ID", "GAMECENTER_PAGE_GAME_CATEGORIES_NEW");
				// A page view is logged each time getItem creates a fragment. FragmentPagerAdapter
				// calls it only when no fragment exists yet for that position.
				SkyNetAgent.logEvent("GAME_CENTER.ON_PAGE_VIEW", params);
				
				break;
			case 1://热门
				fragment = CommonGamesFragment.newInstance("GAMECENTER_PAGE_GAME_CATEGORY");
				bundle = fragment.getArguments();
				bundle.putString("CATEGORY_TYPE", "CATEGORY_HOT");
				bundle.putInt("FROM", 4);
				if(mCategoryID != null) {
					bundle.putString("CATEGORY_ID", mCategoryID);
				}
				fragment.setArguments(bundle);

				// 统计
				params.put("PAGE_ID", "GAMECENTER_PAGE_GAME_CATEGORIES_HOT");
				SkyNetAgent.logEvent("GAME_CENTER.ON_PAGE_VIEW", params);
				
				break;
			}
			// These puts go into the same Bundle that was passed to setArguments, so they still
			// reach the fragment.
			if(mCategory != null) {
				bundle.putSerializable("Category", mCategory);
			}

			if(mCategoryID != null) {
				bundle.putString("CATEGORY_ID", mCategoryID);
			} else {
				// Used when no ID string was passed. For example, with mCategoryID null and a
				// Category whose id is 12, the fragment receives "12".
				bundle.putString("CATEGORY_ID", "" + mCategory.getId());
			}
			
			return fragment;
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(TITLES[position]);
		}
	}

	@Override
	protected void onDestroy() {
		// Detaches every child of the inflated root before the activity is torn down, then
		// requests a garbage collection.
		if (parentView != null) {
			parentView.removeAllViews();
			System.gc();
		}
		super.onDestroy();
	}
}
