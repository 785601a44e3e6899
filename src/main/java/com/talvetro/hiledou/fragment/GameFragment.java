/*
 * Hosts the games tab as a ViewPager of four child pages (hot, newest, collections and categories)
 * under a tab indicator, and reports page-in and page-out for the tab itself and for the current
 * sub-page. CurrentIndex ties the reporting together: onActivityCreated and the page-change
 * listener set it and report page-in, and onPause reports page-out for it and sets mPaused.
 * onResume uses mPaused to repeat the page-in only after a real pause. Under version type 1 the
 * trace model is reset to this tab and then fed each sub-page name. HomeActivity can request a
 * starting sub-page, which onResume applies once.
 */
package com.talvetro.hiledou.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvetro.hiledou.BaseFragment;
import com.talvetro.hiledou.Hiledou;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.activity.HomeActivity;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.models.GameTraceEventModel;
import com.talvetro.hiledou.utils.Console;
import com.talvetro.hiledou.utils.NetUtil;
import com.talvetro.hiledou.widgets.viewpagerindicator.TabPageIndicator;

public class GameFragment extends BaseFragment {

    private View noNetView;
    private MyFragmentPagerAdapter mPagerAdatper;
    private ViewPager mViewPager;
    private TabPageIndicator mIndicator;
    /**
     * Index of the sub-page last reported as entered; it is -1 until onActivityCreated first sets
     * it, and onPause, onResume and the listener all use it as an index into TITLES.
     */
    private int CurrentIndex = -1;// 0表示热门游戏 1表示最新游戏
    /**
     * Set by onPause and cleared by onResume or onDestroyView, so onResume re-reports page-in only
     * when it follows a pause of the same view.
     */
    private boolean mPaused = false;
    /**
     * These values equal the pager positions built by MyFragmentPagerAdapter.getItem and the order
     * of TITLES.
     */
    public static final int SUBTAB_HOT = 0;// 访问热门游戏标签
    public static final int SUBTAB_NEWEST = 1;// 访问最新游戏标签
    public static final int SUBTAB_COMPILATION = 2;// 访问游戏合辑标签
    public static final int SUBTAB_CATEGORY = 3;// 访问游戏分类标签

    // 各标签标题
    private static int[] TITLES = new int[] { R.string.hotgames,
            R.string.newgames, R.string.gamesets, R.string.categories };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The refresh listener below captures rootView, so a retry rebuilds the pager inside this
        // same layout.
        final View rootView = inflater.inflate(R.layout.game, container, false);
        mLoadingView = rootView.findViewById(R.id.loading_process);

        noNetView = rootView.findViewById(R.id.no_network_view);
        noNetView.findViewById(R.id.network_refresh).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On retry, when connected, hide the offline view, show the loading view
                        // and rebuild the pager and adapter through initialise; otherwise show the
                        // offline state again.
                        if (NetUtil.isConnecting(Hiledou.getInstance_2())) {
                            noNetView.setVisibility(View.GONE);
                            ShowLoadingView();
                            initialise(rootView);
                        } else {
                            ShowNonetLoading(noNetView);
                        }
                    }
                });
        initialise(rootView);

        DSTrackAPI.getInstance().trackEvent("42");
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Version type 1 starts a fresh trace whose root is this tab.
        if(DGCInternal.getInstance().getCurrentVersionType()==1){
            GameTraceEventModel.getInstance().clear();
            GameTraceEventModel.getInstance().push("Tab游戏");
        }
        // 上报自己的页面
        onPageIn(getFragmentName());
        // 如果没有选中一个status
        if (CurrentIndex == -1 || CurrentIndex == 0) {
            // Runs only when no sub-page was recorded or the hot page was: the hot page is
            // reported as entered and recorded as 0. A CurrentIndex of 1 to 3 kept from an earlier
            // view gets no sub-page report here.
            onPageIn(getString(TITLES[0]));
            CurrentIndex = 0;
            if(DGCInternal.getInstance().getCurrentVersionType()==1){
                GameTraceEventModel.getInstance().push("热门游戏");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Balances the two page-outs of onPause, reporting the fragment first and then the
        // sub-page, but only when this resume follows that pause.
        if (mPaused) {
            mPaused = false;
            onPageIn(getFragmentName());
            onPageIn(getString(TITLES[CurrentIndex]));
        }
        // 根据欲访问标签跳转页
        int index = ((HomeActivity) getActivity()).getDefaultSubTab();
        // A pending request from HomeActivity, such as 2, selects the collections page and is then
        // reset to -1, so later resumes do not force it again. A value of -1, or any value not
        // below getCount() (4), is ignored and left in place.
        if (index >= 0 && mPagerAdatper != null
                && index < mPagerAdatper.getCount()) {
            mViewPager.setCurrentItem(index);
            ((HomeActivity) getActivity()).setDefaultSubTab(-1);
        }
        DSTrackAPI.getInstance().trackEvent("40");
    }

    /**
     * Builds a new adapter on the child fragment manager each time it runs and binds it to the
     * pager and the indicator. The page-change listener is registered on the indicator rather than
     * on the pager.
     */
    private void initialise(View v) {
        Console.poke();
        mViewPager = (ViewPager) v.findViewById(R.id.viewpager);
        mIndicator = (TabPageIndicator) v.findViewById(R.id.indicator);

        mPagerAdatper = new MyFragmentPagerAdapter(getChildFragmentManager());

        mViewPager.setAdapter(mPagerAdatper);
        mIndicator.setViewPager(mViewPager);

        mIndicator
                .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageSelected(int index) {
                        // Each case sends its own tracking event and, under version type 1, pushes
                        // the sub-page name with a second argument of 1; an index outside 0..3
                        // matches no case.
                        switch (index) {
                        case SUBTAB_HOT:
                            DSTrackAPI.getInstance().trackEvent("42");
                            if(DGCInternal.getInstance().getCurrentVersionType()==1){
                                GameTraceEventModel.getInstance().push("热门游戏",1);
                            }
                            break;
                        case SUBTAB_NEWEST:
                            DSTrackAPI.getInstance().trackEvent("41");
                            if(DGCInternal.getInstance().getCurrentVersionType()==1){
                                GameTraceEventModel.getInstance().push("最新游戏",1);
                            }
                            break;
                        case SUBTAB_COMPILATION:
                            DSTrackAPI.getInstance().trackEvent("44");
                            if(DGCInternal.getInstance().getCurrentVersionType()==1){
                                GameTraceEventModel.getInstance().push("游戏合辑",1);
                            }
                            break;
                        case SUBTAB_CATEGORY:
                            DSTrackAPI.getInstance().trackEvent("45");
                            if(DGCInternal.getInstance().getCurrentVersionType()==1){
                                GameTraceEventModel.getInstance().push("游戏分类",1);
                            }
                            break;
                        }

                        // 标签选择发生改变，修改页面ID
                        if (index != CurrentIndex)
                            onPageOut(getString(TITLES[CurrentIndex]));
                        // CurrentIndex is updated before the page-in, so onPause later reports
                        // page-out for this new sub-page. For example, moving from 0 to 2 reports
                        // out hot and then in collections, while reselecting the same index skips
                        // the page-out and reports page-in again.
                        CurrentIndex = index;
                        onPageIn(getString(TITLES[CurrentIndex]));
                    }

                    @Override
                    public void onPageScrolled(int position,
                            float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }

                });
    }

    @Override
    public void onDestroyView() {
        // A new view reports its page-in in onActivityCreated, so onResume does not repeat it.
        mPaused = false;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Page-out order is sub-page then fragment, the reverse of the page-in order in
        // onActivityCreated and onResume.
        onPageOut(getString(TITLES[CurrentIndex]));
        onPageOut(getFragmentName());
        mPaused = true;
        super.onPause();
    }

    /**
     * FragmentPagerAdapter calls getItem only for a position whose fragment the child fragment
     * manager does not already hold, so the factories below create each page when it is first
     * needed.
     */
    private class MyFragmentPagerAdapter extends FragmentPagerAdapter {

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
            Console.poke();
        }

        @Override
        public Fragment getItem(int index) {
            // Positions 0 and 1 share CommonGamesFragment and differ only in the page id string
            // passed in; any position outside 0..3 yields null.
            switch (index) {
            case 0:
                return CommonGamesFragment
                        .newInstance("GAMECENTER_PAGE_GAME_HOT");
            case 1:
                return CommonGamesFragment
                        .newInstance("GAMECENTER_PAGE_GAME_NEW");
            case 2:
                return GameSetsFragment.newInstance();
            case 3:
                return CategoriesFragment.newInstance();
            }
            return null;
        }

        @Override
        public int getCount() {
            // There are four titles, so the pager has four pages at positions 0 to 3.
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(TITLES[position]);
        }
    }

    @Override
    public String getFragmentName() {
        // Name used for this tab's own page-in and page-out reports; the same string is pushed as
        // the trace root in onActivityCreated.
        return "Tab游戏";
    }
}
