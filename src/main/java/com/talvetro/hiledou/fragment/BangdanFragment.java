/*
 * Shows ranking lists as tabbed pages: a ViewPager whose pages each show one list, with a
 * TabPageIndicator showing their titles. A background TaskUpdate fetches the menu through
 * BrickModel, and on the UI thread it replaces the shared list, sets the activity title, refreshes
 * the adapter and indicator, and selects the default tab. The pager and adapter are built in
 * onCreateView before any data arrives, so they start with zero pages and are filled by
 * notifyDataSetChanged. A fetch is started only while a network connection is reported, and
 * onDestroyView cancels it and clears the reference so a recreated view fetches again.
 */
package com.talvetro.hiledou.fragment;

import android.os.AsyncTask;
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
import com.talvetro.hiledou.activity.BangdanActivity;
import com.talvetro.hiledou.beans.BangdanList;
import com.talvetro.hiledou.exceptions.UpdateFailedException;
import com.talvetro.hiledou.models.BrickModel;
import com.talvetro.hiledou.utils.Console;
import com.talvetro.hiledou.utils.NetUtil;
import com.talvetro.hiledou.widgets.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

public class BangdanFragment extends BaseFragment{
	public static final String TAG = BangdanFragment.class.getSimpleName();
	
	private ViewPager mViewPager;

    private TabPageIndicator mIndicator;

    private MyFragmentPagerAdapter mPagerAdatper;
    
    /**
     * Static, so every instance of this fragment reads and replaces the same list; the adapter
     * reads it on each getCount and getItem call rather than keeping its own copy.
     */
    private static ArrayList<BangdanList.BangdanBean> mBangdans = new ArrayList<BangdanList.BangdanBean>();
    /**
     * Filled from the server's default index after each successful fetch and passed to
     * setCurrentItem; -1 until then.
     */
    private int currentIndex = -1;
    private TaskUpdate mTaskUpdate;
    
    private View mRootView;
    private View noNetView;
    /**
     *
     * @return 新的实例
     */
    public static BangdanFragment getInstance() {
        Console.poke();
        // Returns a new fragment on every call; nothing is cached or shared here apart from the
        // static list.
        BangdanFragment fragment = new BangdanFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the fetch as early as onCreate, so it may finish before onCreateView has built
        // the pager, which is why onPostExecute checks each view for null.
        if (NetUtil.isConnecting(Hiledou.getInstance())) {

            // Cancels any earlier task before starting a new one, so at most one fetch started
            // here is pending.
            if(mTaskUpdate != null && !mTaskUpdate.isCancelled())
                mTaskUpdate.cancel(true);
            mTaskUpdate = new TaskUpdate();
            mTaskUpdate.execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.game, container, false);
        noNetView = mRootView.findViewById(R.id.no_network_view);
        noNetView.findViewById(R.id.network_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetUtil.isConnecting(Hiledou.getInstance())) {
                	noNetView.setVisibility(View.GONE);
                	BangdanFragment.this.ShowLoadingView();
                	// Fetches the menu again; onPostExecute fills the pager built below.
                	mTaskUpdate = new TaskUpdate();
                	mTaskUpdate.execute();
                } else
                	BangdanFragment.this.ShowNonetLoading(noNetView);
            }
        });
        initialise(mRootView);
        // When offline, only the no-network view is shown; its refresh button retries later.
        if (!NetUtil.isConnecting(Hiledou.getInstance()))
            ShowNonetLoading(noNetView);
        else if (mTaskUpdate == null) {
            mTaskUpdate = new TaskUpdate();
            mTaskUpdate.execute();
        }
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void initialise(View v) {
        Console.poke();
        mLoadingView = v.findViewById(R.id.loading_process);
         mViewPager = (ViewPager) v.findViewById(R.id.viewpager);
         mIndicator = (TabPageIndicator) v.findViewById(R.id.indicator);
         // Uses the child fragment manager because the page fragments are nested inside this
         // fragment.
         mPagerAdatper = new MyFragmentPagerAdapter(getChildFragmentManager());
         mViewPager.setAdapter(mPagerAdatper);
         mIndicator.setViewPager(mViewPager);
        // The loading view stays up until onPostExecute dismisses it, whether the fetch succeeded
        // or not.
        this.ShowLoadingView();
    }

    private class MyFragmentPagerAdapter extends FragmentPagerAdapter {

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
            Console.poke();
        }

        @Override
        public Fragment getItem(int index) {
        	// Builds each page from the entry at the same index, passing its title and url
        	// together with a fixed page id string.
        	Fragment fragment = CommonGamesFragment.newInstance("GAMECENTER_PAGE_BANGDANLIST", mBangdans.get(index).title,mBangdans.get(index).url);
            return fragment;
        }

        @Override
        public int getCount() {
            return mBangdans.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Returns an empty title for a position past the end rather than indexing beyond the
            // list.
            return position >= getCount() ? "" : mBangdans.get(position).title;
        }

    }

    private class TaskUpdate extends AsyncTask<Void, Void, Void> {

        private BangdanList bangdanList;

        protected Void doInBackground(Void... params) {
            try {
                // On UpdateFailedException the list stays null, so onPostExecute only dismisses
                // the loading view.
                bangdanList = BrickModel.getBangdanList(getActivity());
            } catch (UpdateFailedException e) {
               Console.poke(e);
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            if (bangdanList != null) {
            	// Narrowed to int before it is used as a pager position.
            	currentIndex = (int) bangdanList.defaultIdx;
		        mBangdans = bangdanList.bangdans;
		   		((BangdanActivity)getActivity()).setTitle( bangdanList.title);
		        // The adapter is notified before setCurrentItem so the pager knows the new page
		        // count; moving to the default index first would use the old count, which is zero
		        // on the first load.
		        if(mPagerAdatper != null) {
		      	  mPagerAdatper.notifyDataSetChanged();
		        }
		        if(mViewPager != null)
		        	mViewPager.setCurrentItem(currentIndex);
		        if(mIndicator != null) {
		      	  mIndicator.notifyDataSetChanged();
		        }
            }
            // Runs on success and on failure, so the loading view never stays up after a fetch
            // ends.
            BangdanFragment.this.DissmissLoadingView();
            super.onPostExecute(result);
        }
    }

    @Override
    public String getFragmentName() {
        return "游戏榜单";
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling with interruption stops a pending fetch once the views it would update are
        // gone; setting the field to null lets onCreateView start a new fetch.
        if(mTaskUpdate != null && !mTaskUpdate.isCancelled()){
            mTaskUpdate.cancel(true);
        }
        mTaskUpdate = null;
    }

}
