/*
 * Shows either the players a user follows or that user's fans, chosen by whether the flag extra
 * equals attention, for the player id passed in the intent. onCreate works out whether that id is
 * the signed-in player. init then sets the header title, builds the FriendAdapter only when a
 * current player exists and issues the first request; ReloadData repeats the same request. Both
 * load paths parse result.info from the JSON reply into Player objects, replace playerInfos with
 * them and hand them to the adapter, showing an empty view when nothing is listed or the call
 * fails. On one's own list, a friend returned from a child activity is inserted at the front and
 * the total is raised by one.
 */
package com.talvetro.hiledou.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetro.hiledou.BaseActivity;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.adapter.FriendAdapter;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.models.UserModel;
import com.talvetro.hiledou.utils.Callback;
import com.talvetro.hiledou.widgets.AutoLoadListener;
import com.talvetro.hiledou.widgets.Header;
import com.talvetro.lib.analysis.SkyNetAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class UserFriendActivity extends BaseActivity{
	/**
	 * Also sets the row size in onActivityResult: FRIEND_NUM/3 gives four players per row.
	 */
	private final int FRIEND_NUM = 12;  //粉丝页面刷新数
	private final int RECOMMAND_FRIEND_NUM = 8; //推荐好友的数目
	private Header mHeaderBar;
	private Player me;
	/**
	 * Stays true when no current player is available, since onCreate only compares ids when one
	 * exists.
	 */
	private boolean isMe = true;
	private String playerId;
	private View contentView;
	/**
	 * Intent extra; the value attention selects followed players, and anything else, including
	 * null, selects fans.
	 */
	private String mFlag = null;
	public ListView lv_friends_list;
	/**
	 * Rows of players rebuilt in onActivityResult, each holding up to four entries.
	 */
	public ArrayList<List<Player>> players = new ArrayList<List<Player>>();
	/**
	 * Players handed to the adapter; each successful load replaces its contents, while
	 * onActivityResult prepends to it.
	 */
	public LinkedList<Player> playerInfos = new LinkedList<Player>();
	/**
	 * False while a fans request is in flight, so loadFans ignores calls until a callback sets it
	 * back.
	 */
	private boolean hasReturn = true;
	public boolean isLastPage = false;
	/**
	 * Cleared once a fans request returns no players.
	 */
	public boolean isNeedLoad = true;
	private FriendAdapter mAdapter;
	/**
	 * Friend count from the total extra, 0 when absent.
	 */
	private int totalFriend;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_friend);
		mFlag = getIntent().getStringExtra("flag");
		mLoadingView = findViewById(R.id.loading_process);
		Intent intent = getIntent();
		playerId = intent.getStringExtra("playerId");
		totalFriend = intent.getIntExtra("total", 0);
		// Without a player id nothing loads: the method returns before the loading view, init and
		// the analytics events.
		if (playerId == null || "".equals(playerId)) {
			return;
		}
		me = DGCInternal.getInstance().getCurrentPlayer();
		if (me != null) { 
			// isMe decides whether the adapter and onActivityResult treat the list as the
			// signed-in player's own.
			if (me.uid.equals(playerId)) {
				isMe = true;
			} else {
				isMe = false;
			}
		}
		ShowLoadingView();
		init();
		HashMap<String, String> map = new HashMap<String, String>();
        map.put("PAGE_ID", "GAMECENTER_PAGE_ME_FRIENDS");
        SkyNetAgent.logEvent("GAME_CENTER.ON_PAGE_VIEW", map);
		
		DSTrackAPI.getInstance().trackEvent("f2");
	}
	public void init() {
		isLastPage = false;
		contentView = findViewById(R.id.content_layout);
		mHeaderBar = (Header) findViewById(R.id.title_bar);
		mHeaderBar.setLeftBtn(R.drawable.btn_back_dark, new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();
			}});
		// Own list and another player's list get different titles; with no current player the
		// other-player titles are used.
		if (me != null && me.uid.equals(playerId)) {
			
			if ("attention".equals(mFlag)) {
				mHeaderBar.setTitle(R.string.friend);
			} else {
				mHeaderBar.setTitle("粉丝");
			}
		} else {
			
			if ("attention".equals(mFlag)) {
				mHeaderBar.setTitle(R.string.ta_friend);
			} else {
				mHeaderBar.setTitle("Ta的粉丝");
			}
		}
		
		lv_friends_list = (ListView) findViewById(R.id.lv_friends_list);
		// With no current player mAdapter stays null, and the load callbacks then fall to the
		// empty view.
		if (me != null) {
		    mAdapter = new FriendAdapter(this, me.uid, isMe);
		}
		if ("attention".equals(mFlag)) {
		    loadFriendShips();
		} else {
            loadFans();
        }
		lv_friends_list.setAdapter(mAdapter);
		lv_friends_list.setOnScrollListener(new AutoLoadListener(new AutoLoadListener.AutoLoadCallBack() {
		    @Override
		    public void autoLoad() {
		    }
		}));
	}

	@Override
	public void ReloadData() {
	    ShowLoadingView();
		showEmpty(contentView, false);
		if("attention".equals(mFlag)){
		    loadFriendShips();
		} else {
		    loadFans();
		}
		super.ReloadData();
	}
	private void loadFriendShips() {
		// Asks for RECOMMAND_FRIEND_NUM (8) entries from offset 0, so only that first page is
		// shown.
		UserModel.requestFriendShips(playerId, RECOMMAND_FRIEND_NUM, 0, new Callback() {
			@Override
			public void onSuccess(String obj) {
			    DissmissLoadingView();
				// Expects a reply shaped as result.info holding an array; each element becomes a
				// Player.
				JSONObject rootObj = (JSONObject)JSONValue.parse(obj);
				JSONObject subObj = (JSONObject)rootObj.get("result");
				JSONArray jsonArray = (JSONArray)subObj.get("info");
				List<Player> friends = new ArrayList<Player>();
				for (Object object : jsonArray) {
					friends.add(new Player((JSONObject)object));
				}
				playerInfos.clear();
				playerInfos.addAll(friends);
				if(mAdapter != null) {
				    mAdapter.setData(playerInfos);
				    if (mAdapter.getCount() == 0) {
				        DissmissLoadingView();
				        showEmpty(contentView, true);
				        ((TextView)contentView.findViewById(R.id.tv_empty)).setText("暂时没有任何信息");
				        ((TextView)contentView.findViewById(R.id.no_data_refresh)).setVisibility(View.GONE);
				    } else {
				        findViewById(R.id.no_friends).setVisibility(View.GONE);
				    }
				} else {
				    showEmpty(contentView, true);
				    ((TextView)contentView.findViewById(R.id.tv_empty)).setText("暂时没有任何信息");
                    ((TextView)contentView.findViewById(R.id.no_data_refresh)).setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onFail(Callback.ErrorMsg obj) {
			    DissmissLoadingView();
				showEmpty(contentView, true);
				((TextView)contentView.findViewById(R.id.tv_empty)).setText(R.string.empty_record);
			}
		});
	}
	
	public void loadFans() {
	    if (hasReturn) {
	        int count = playerInfos.size();
	        int mod = count % FRIEND_NUM;
	        // The call is made when the list is empty, already a multiple of FRIEND_NUM, or
	        // isNeedLoad is still true. The size tops the list up to the next multiple of 12: with
	        // 0 players it asks for 12 at offset 0, and with 15 players mod is 3, so it asks for 9
	        // starting at offset 15.
	        if (count == 0 || mod == 0 || isNeedLoad) {		      
	            hasReturn = false;
	            UserModel.requestFans(playerId, FRIEND_NUM - mod , count, new Callback() {
	                @Override
	                public void onSuccess(String obj) {
	                    DissmissLoadingView();
	                    JSONObject rootObj = (JSONObject)JSONValue.parse(obj);
	                    JSONObject subObj = (JSONObject)rootObj.get("result");
	                    JSONArray jsonArray = (JSONArray)subObj.get("info");
	                    List<Player> friends = new ArrayList<Player>();
	                    for (Object object : jsonArray) {
	                        friends.add(new Player((JSONObject)object));
	                    }
	                    // The reply replaces playerInfos rather than appending, so the next call's
	                    // offset is the size of the last reply.
	                    playerInfos.clear();
	                    playerInfos.addAll(friends);
	                    if (mAdapter != null) {
	                        mAdapter.setData(playerInfos);
	                    }
	                    if (friends.size() == 0) {
	                        isNeedLoad = false;
	                    }
	                    if (mAdapter == null || mAdapter.getCount() == 0) {
	                        DissmissLoadingView();
	                        showEmpty(contentView, true);
	                        ((TextView)contentView.findViewById(R.id.tv_empty)).setText("暂时没有任何信息");
	                        ((TextView)contentView.findViewById(R.id.no_data_refresh)).setVisibility(View.GONE);
	                    } else {
	                        findViewById(R.id.no_friends).setVisibility(View.GONE);
	                    }

	                    // Reset only after the reply is handled so a later loadFans call can
	                    // proceed; onFail resets it as well.
	                    hasReturn = true;

	                }

	                @Override
	                public void onFail(Callback.ErrorMsg obj) {
	                    DissmissLoadingView();
	                    showEmpty(contentView, true);
	                    ((TextView)contentView.findViewById(R.id.tv_empty)).setText(R.string.empty_record);
	                    hasReturn = true;
	                }
	            });
	        }
	    }
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only on one's own list is the returned friend added locally; otherwise the same code and
		// data are passed up to the caller.
		if (requestCode == 0 && resultCode == 1 && isMe) { 
			Player player = (Player) data.getSerializableExtra("friend");
			playerInfos.addFirst(player);
			
			players.clear();
			// Regroup the players into rows of four
			List<Player> ps = null;
			// i is 1-based. A row starts when i % 4 == 1 and is closed when i % 4 == 0, and a
			// final partial row is added at the last index. With 6 players this yields rows of 4
			// and 2.
			for(int i = 1; i < playerInfos.size() + 1;i++){
				Player p = playerInfos.get(i - 1);
				if(i % (FRIEND_NUM/3) == 1){
					ps = new ArrayList<Player>();
				}
				ps.add(p);

				if(i % (FRIEND_NUM/3) == 0)
				{
					players.add(ps);
				}
				else if(i == playerInfos.size() && i % (FRIEND_NUM/3) != 0){
					players.add(ps);
				}
			}
			// Counts the added friend in the total.
			setTotalFriend(totalFriend+1);
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			findViewById(R.id.no_friends).setVisibility(View.GONE);
		} else if(requestCode == 0 && resultCode == 1) {
			// Passes the child's result on to whatever started this activity.
			setResult(1,data);
		}
	}

	public void setTotalFriend(int total) {
		totalFriend = total;
	}
	public int getTotalFriend() {
		return totalFriend;
	}
}
