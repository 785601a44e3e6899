/*
 * Shows a game's news list: creating the view starts an UpdateTask that fetches all news for the
 * game set through setGame, and the task's completion copies the result into the list the adapter
 * displays. reloadData cancels any running fetch and starts a fresh one. Tapping a row logs a
 * tracking event and opens NewsDetailWebViewActivity with the game and the row position.
 * onDestroyView cancels the task and drops the view references.
 */
package com.talvetro.hiledou.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.talvetro.hiledou.BaseFragment;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.activity.NewsDetailWebViewActivity;
import com.talvetro.hiledou.adapter.NewsEntryAdapter;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.beans.NewsEntry;
import com.talvetro.hiledou.exceptions.UpdateFailedException;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.models.NewsModel;
import com.talvetro.lib.analysis.SkyNetAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InformationFragment extends BaseFragment {

    public final static String TAG = "INFORMATION";
    /**
     * List handed to the adapter; it is cleared and refilled in place, then notifyDataSetChanged
     * is called, rather than being replaced.
     */
    private List<NewsEntry> mNewsEntries = new ArrayList<NewsEntry>();
    /**
     * Holds the most recent background fetch result; a failed fetch leaves the previous value
     * here.
     */
    private List<NewsEntry> newsEntries = new ArrayList<NewsEntry>();
    private UpdateTask task;
    private ListView mListView;
    private NewsEntryAdapter mAdapter;
    private Game mGame;
    private RelativeLayout view;

    /**
     * Each call logs a page-view analytics event as it creates the fragment, so the event is
     * counted once per instance. The arguments bundle is left empty.
     */
    public static InformationFragment newInstance() {
        InformationFragment fragment = new InformationFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        HashMap<String, String> interval_args = new HashMap<String, String>();
        interval_args.put("PAGE_ID", "GAMECENTER_PAGE_GAME_GAME_INTRO");
        SkyNetAgent.logEvent("GAME_CENTER.ON_PAGE_VIEW", interval_args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
        }
        mListView = null;
        view = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = (RelativeLayout) inflater.inflate(R.layout.gameinfo_news, container, false);
        mListView = (ListView) view.findViewById(R.id.listview);
        mLoadingView = view.findViewById(R.id.loading_process);
        mAdapter = new NewsEntryAdapter(this.getActivity(), this.mNewsEntries);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // isCanClick is inherited; when it returns false the tap is ignored and nothing is
                // tracked or launched.
                if (!isCanClick())
                    return;
                NewsEntry news = (NewsEntry) parent.getItemAtPosition(position);
                Bundle args = new Bundle();
                args.putSerializable("GAME", mGame);
                // This is the row position in the list, not the news id.
                args.putInt("news_index", position);
                HashMap<String,String> param = new HashMap<String, String>();
                param.put("news_id", news.getId() + "");
                // With no game set, game_id is sent as an empty string rather than failing.
                param.put("game_id", mGame == null ? "" : mGame.getId() + "");
                DSTrackAPI.getInstance().trackEvent("78", param);

                Intent intent = new Intent(getActivity(), NewsDetailWebViewActivity.class);
                intent.putExtras(args);

                startActivity(intent);
            }
        });

        // mGame is read in doInBackground, so setGame must be called before the view is created
        // for the first fetch to use it.
        task = new UpdateTask();
        task.execute();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // Clears the root layout's children only if a reference to it is still held.
        if (view != null)
            view.removeAllViews();
        super.onDestroy();
    }

    public void setGame(Game g) {
        this.mGame = g;
    }

    @Override
    public void reloadData() {
        // Cancelling first keeps an older fetch from overwriting the list after the new one
        // finishes.
        if (task != null && !task.isCancelled())
            task.cancel(true);
        task = new UpdateTask();
        task.execute();
        super.reloadData();
    }

    private class UpdateTask extends AsyncTask<Void, Void, String[]> {

    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    	}
    	
        @Override
        protected String[] doInBackground(Void... params) {
        	try{
            ShowLoadingView();
            showEmpty(view,false);
            // The returned String[] is always null; the fetched list reaches onPostExecute through
            // the newsEntries field.
            newsEntries = NewsModel.getAllNews(getActivity(),mGame);
        	}catch (UpdateFailedException e) {
				e.printStackTrace();
			}
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            if (isCancelled()) {
                return;
            }
            // Only a non-empty result replaces what is shown. For example, if 5 entries are shown
            // and a reload returns 0, the 5 stay and no empty view appears.
            if (newsEntries != null && newsEntries.size() != 0) {
                mNewsEntries.clear();
                mNewsEntries.addAll(newsEntries);
                mAdapter.notifyDataSetChanged();
            }
            // The empty view is shown only when nothing is displayed at all, such as on a first
            // load that returns no entries.
            if(mNewsEntries==null||mNewsEntries.size()==0)
            	showEmpty(view,true);
            DissmissLoadingView();
        }
    }

    @Override
    public String getFragmentName() {
        return "游戏资讯";
    }

}
