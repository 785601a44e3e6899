/*
 * Hosts four tabs (online game list, server openings, activities, card box) in a ViewPager with a
 * TabPageIndicator, backed by a FragmentPagerAdapter that builds each child fragment on demand.
 * Selecting a tab sends a tracking event, pushes a trace entry when the version type is 1, and
 * triggers tab-specific loading. It also reports page-out for the previous tab and page-in for the
 * new one. CurrentIndex holds the active tab across these callbacks, and onPause, onResume and
 * onActivityCreated keep the page-in and page-out reports paired. onResume also uses
 * HomeActivity's pending sub tab and detail URL once each, then clears them.
 */
package com.talvetro.hiledou.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.talvetro.hiledou.BaseFragment;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.activity.HomeActivity;
import com.talvetro.hiledou.activity.WebViewActivity;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.models.GameTraceEventModel;
import com.talvetro.hiledou.utils.Console;
import com.talvetro.hiledou.widgets.viewpagerindicator.TabPageIndicator;

import java.net.URLDecoder;

public class MallFragment extends BaseFragment {

    public static final String TAG = "MALLFRAGMENT";

    /**
     * These four values are tab positions and must match both the order of TITLES and the cases in
     * getItem.
     */
    public static final int HOT_ONLINEGAME = 0;

    public static final int OPEN_INFOMATION = 1;

    public static final int ACTIVITIES = 2;

    public static final int CARDBOX = 3;

    public static final int ACTIVITY_SUBTAB_PROMOTION = 0;

    public static final int ACTIVITY_SUBTAB_GIGT = 1;

    public ViewPager mViewPager;

    private TabPageIndicator mIndicator;

    private MyFragmentPagerAdapter mPagerAdatper;

    /**
     * Indexed by tab position; getCount returns its length, so adding a title adds a tab.
     */
    private static int[] TITLES = {
            R.string.hot_onlinegame,
            R.string.open_infomation,
            R.string.activities,
            R.string.card_box
    };

    private LazyWebViewFragment f1;

    private LazyWebViewFragment f2;

    private View activity_box_tip;

    /**
     * Set by getItem when tab 0 or 1 is created. initialise reads it to tell whether child
     * fragments already exist from an earlier view.
     */
    public boolean isRestar = false;

    /**
     * -1 means no tab has been reported yet. onActivityCreated changes it to 0, and it must be a
     * valid index before onPageSelected, onResume or onPause index TITLES with it.
     */
    private int CurrentIndex = -1;
    private boolean mPaused = false;

    /**
     * Keeps each lazy tab's load() to once per view. Both flags are reset in initialise, so a
     * recreated view loads again.
     */
    private boolean hasLoad1 = false;

    private boolean hasLoad2 = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activities, container, false);
        activity_box_tip = view.findViewById(R.id.activity_box_tip);
        initialise(view);
        DSTrackAPI.getInstance().trackEvent("n3");
        return view;
    }

    public void initialise(View v) {
        mViewPager = (ViewPager) v.findViewById(R.id.viewpager);
        mViewPager.setVisibility(View.VISIBLE);
        // A limit of 3 keeps all four tabs in memory once created, so switching tabs does not
        // destroy their views.
        mViewPager.setOffscreenPageLimit(3);
        mIndicator = (TabPageIndicator) v.findViewById(R.id.indicator);
        mIndicator.setVisibility(View.VISIBLE);

        mPagerAdatper = new MyFragmentPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdatper);

        mIndicator.setViewPager(mViewPager);
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int index) {
                if (index == 0){
                    DSTrackAPI.getInstance().trackEvent("n3");
                    if (DGCInternal.getInstance().getCurrentVersionType() == 1)
                        GameTraceEventModel.getInstance().push("网游列表",1);
                }
                else if (index == 1) {
                    DSTrackAPI.getInstance().trackEvent("n4");
                    if (DGCInternal.getInstance().getCurrentVersionType() == 1)
                        GameTraceEventModel.getInstance().push("网游资讯",1);
                    // f1 and f2 are only loaded when non-null and not yet loaded, so repeat visits
                    // to tabs 1 and 2 do not reload.
                    if (f1 != null && !hasLoad1) {
                        f1.load();
                        hasLoad1 = true;
                    }

                } else if (index == 2) {
                    DSTrackAPI.getInstance().trackEvent("n5");
                    if (DGCInternal.getInstance().getCurrentVersionType() == 1)
                        GameTraceEventModel.getInstance().push("网游活动",1);
                    if (f2 != null && !hasLoad2) {
                        f2.load();
                        hasLoad2 = true;
                    }

                } else if (index == 3) {
                    if (DGCInternal.getInstance().getCurrentVersionType() == 1)
                        GameTraceEventModel.getInstance().push("存号箱",1);
                    // instantiateItem returns the existing card box fragment when one is already
                    // added, and only creates it otherwise. Its card box is reloaded on every
                    // visit to tab 3.
                    CardBoxFragment boxFragment = (CardBoxFragment) mPagerAdatper.instantiateItem(mViewPager, 3);
                    if (boxFragment != null)
                        boxFragment.loadCardBox();
                }

                // Example: moving from tab 0 to tab 2 reports page-out for TITLES[0] and then
                // page-in for TITLES[2]. Reselecting the same tab skips the page-out but still
                // reports page-in.
                if (index != CurrentIndex) {
                    onPageOut(getString(TITLES[CurrentIndex]));
                }

                CurrentIndex = index;
                onPageIn(getString(TITLES[CurrentIndex]));
            }
        });
        hasLoad1 = false;
        hasLoad2 = false;
        // On a recreated view, the existing OnlineGameFragment is reused rather than rebuilt
        // through getItem, so it is handed the new ViewPager here. Otherwise it would still hold
        // the one from its constructor.
        if (isRestar) {
            OnlineGameFragment mOnlineGameFragment = (OnlineGameFragment)
                    mPagerAdatper.instantiateItem(mViewPager, 0);
            if (mOnlineGameFragment != null)
                mOnlineGameFragment.setViewPager(mViewPager);

        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Fades the tip in over 500 ms, holds it for 2000 ms, then fades it out over 1000 ms.
     * fillAfter keeps it transparent, even though its visibility stays VISIBLE.
     */
    public void setRightBtnLight() {
        activity_box_tip.setVisibility(View.VISIBLE);
        AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
        alpha.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                DGCInternal.getInstance().getMainHandler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        AlphaAnimation alpha = new AlphaAnimation(
                                1.0f, 0.0f);
                        alpha.setDuration(1000);
                        alpha.setFillAfter(true);
                        activity_box_tip.startAnimation(alpha);
                    }
                }, 2000);
            }
        });
        alpha.setDuration(500);
        activity_box_tip.startAnimation(alpha);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Resets the trace and starts it with this fragment's tab name before the first sub tab
        // entry is pushed.
        if (DGCInternal.getInstance().getCurrentVersionType() == 1) {
            GameTraceEventModel.getInstance().clear();
            GameTraceEventModel.getInstance().push("Tab网游");
        }
        onPageIn(getFragmentName());
        // The first tab's page-in is reported only when no tab is active yet or tab 0 is active. A
        // view recreated while another tab was current reports only the fragment-level page-in.
        if (CurrentIndex == -1 || CurrentIndex == 0) {
            onPageIn(getString(TITLES[0]));
            CurrentIndex = 0;
            if (DGCInternal.getInstance().getCurrentVersionType() == 1)
                GameTraceEventModel.getInstance().push("网游列表");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the page-in that onPause balanced with a page-out, but only after a real pause.
        if (mPaused) {
            mPaused = false;
            onPageIn(getFragmentName());
            onPageIn(getString(TITLES[CurrentIndex]));
        }
        int index = ((HomeActivity) getActivity())
                .getDefaultSubTab();
        // The pending sub tab is used only if it is a valid tab index, then reset to -1 so it is
        // consumed once. For example, 2 switches to the activities tab, while -1 or 4 is ignored
        // and the detail URL is not opened.
        if (index >= 0 && mPagerAdatper != null
                && index < mPagerAdatper.getCount()) {
            mViewPager.setCurrentItem(index);
            ((HomeActivity) getActivity()).setDefaultSubTab(-1);
            String url = ((HomeActivity) getActivity()).getDetailUrl();
            if (url != null) {
                Intent intent = new Intent(getActivity(),
                        WebViewActivity.class);
                intent.putExtra("WEB_TYPE", "OTHER");
                // The stored URL is URL-encoded and is decoded before it is passed to
                // WebViewActivity. It is then cleared so it opens only once.
                intent.putExtra("url", URLDecoder.decode(url));
                startActivity(intent);
                ((HomeActivity) getActivity()).setDetailUrl(null);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // A new view reports its page-in in onActivityCreated, so onResume does not repeat it.
        mPaused = false;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Page-out goes to the tab first and then to the fragment, the reverse of the page-in
        // order.
        onPageOut(getString(TITLES[CurrentIndex]));
        onPageOut(getFragmentName());
        mPaused = true;
        super.onPause();
    }

    private class MyFragmentPagerAdapter extends FragmentPagerAdapter {

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
            Console.poke();
        }

        @Override
        public Fragment getItem(int index) {
            Fragment myFragment = null;
            switch (index) {
                case HOT_ONLINEGAME:
                    // Only the online game tab is given the ViewPager; tabs 0 and 1 also mark
                    // isRestar so later views know child fragments exist.
                    myFragment = new OnlineGameFragment(
                            mViewPager);
                    isRestar = true;
                    break;
                case OPEN_INFOMATION:
                    myFragment = new OpenServerFragment();
                    isRestar = true;
                    break;
                case ACTIVITIES:
                    myFragment = new AcitivitiesFragment();
                    break;
                case CARDBOX:
                    myFragment = new CardBoxFragment();
                    break;
                // An index outside 0 to 3 returns null; getCount keeps the pager from asking for
                // one.
                default:
                    break;
            }

            return myFragment;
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
    public String getFragmentName() {
        return "Tab网游";
    }

}
