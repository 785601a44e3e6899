/*
 * Shows two swipeable tabs for one player: a native comment list and a web page of that player's
 * forum posts. Both tabs are built from the "playerId" extra of the launching intent. onCreate
 * reads the extras, binds the pager to the tab indicator and sets the header. The adapter creates
 * each tab's fragment from mPlayID. The web tab loads lazily, only the first time its page is
 * selected, and hasLoad1 records that it has.
 */
package com.talvetro.hiledou.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.talvetro.hiledou.BaseActivity;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.fragment.LazyWebViewFragment;
import com.talvetro.hiledou.fragment.MyCommentFragment;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.utils.Console;
import com.talvetro.hiledou.widgets.Header;
import com.talvetro.hiledou.widgets.viewpagerindicator.TabPageIndicator;

import java.util.HashMap;

public class MyPinglunActivity extends BaseActivity{
	/**
	 * Set once the web tab has been told to load, so selecting page 1 again does not reload it.
	 */
	private boolean hasLoad1;
	public String mPlayID;
	public ViewPager mViewPager;
	private TabPageIndicator mIndicator;
	public RelativeLayout parentView = null;
	private MyFragmentPagerAdapter mPagerAdatper;
	/**
	 * One title per tab. Its length fixes the page count, and its order must match the indexes
	 * handled in getItem.
	 */
	private static int[] TITLES = new int[] { R.string.game,
		R.string.play_ground};
	public String mTitle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parentView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.game_category, null);
		setContentView(parentView);
		Bundle bunde = getIntent().getExtras();
		// Both tabs depend on playerId. The title is optional and falls back to a fixed header
		// text further down.
		mPlayID = bunde.getString("playerId");
		mTitle = bunde.getString("title");
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mPagerAdatper = new MyFragmentPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mPagerAdatper);
		mIndicator = (TabPageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mViewPager);
		// The listener goes on the indicator because setViewPager above bound the indicator to the
		// pager, and page-selection events reach this code through it.
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				if (position == 1) {
					// On a FragmentStatePagerAdapter, instantiateItem returns the fragment already
					// held for that position instead of building a second one.
					LazyWebViewFragment frag1 = (LazyWebViewFragment) mPagerAdatper
							.instantiateItem(mViewPager, position);

					if (frag1 != null && hasLoad1 == false) {
						frag1.load();
						hasLoad1 = true;
					}

				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		Header header = (Header) findViewById(R.id.header);
		header.setLeftBtn(R.drawable.btn_back_dark, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyPinglunActivity.this.onBackPressed();
			}
		});
		if (mTitle != null) {
			header.setTitle(mTitle);
		} else {
			header.setTitle("评论");
		}
	}
	
	
	
	
	private class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {
		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
			Console.poke();
		}

		@Override
		public Fragment getItem(int index) {
			// Index 0 gives the comment list with playerId as its argument. Index 1 gives a web
			// fragment whose URL ends with the author filter. For example, mPlayID "42" yields
			// "...&authorid=42". Any other index leaves f null.
			Fragment f = null;
			HashMap<String, String> item = new HashMap<String, String>();
			Bundle arg = new Bundle();
			switch (index) {
			case 0:
				f = new MyCommentFragment();
				arg.putString("playerId", mPlayID);
				break;
			case 1:
				String PostDatial = DGCInternal.getBBSUrl()
						+ "forum.php?sky=myviewarea&mod=viewthread&mobile=yes&tpl_code=1"
						+ "&authorid=" + mPlayID;
				f = new LazyWebViewFragment();
				arg.putString("url", PostDatial);
				break;
			}
			// Every tab's arguments also carry a null "GAME" entry next to its own value.
			arg.putSerializable("GAME", null);
			f.setArguments(arg);
			return f;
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

}
