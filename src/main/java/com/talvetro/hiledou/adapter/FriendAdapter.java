/*
 * Shows a user's friends as rows with avatar, nickname and a follow toggle, and opens a friend's
 * profile when a row or avatar is tapped. getView reuses recycled row views through a Holder kept
 * in the view tag, and Holder.setData rebinds the row and asks the server for the current follow
 * state. Tapping the toggle fetches that state again before onClickAttention follows or unfollows,
 * so the action follows the server's answer rather than the icon. Taps pass through isCanClick
 * from the base class, and profile opening and follow changes are skipped for the entry whose uid
 * equals uid. Long-press, when isMe is set, confirms an unfollow and then rebuilds the activity's
 * grouped friend list.
 */
package com.talvetro.hiledou.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetro.hiledou.R;
import com.talvetro.hiledou.activity.UserActivity;
import com.talvetro.hiledou.activity.UserFriendActivity;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.models.UserModel;
import com.talvetro.hiledou.utils.Callback;
import com.talvetro.hiledou.utils.StringUtil;
import com.talvetro.hiledou.utils.Utils;
import com.talvetro.lib.analysis.SkyNetAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class FriendAdapter extends MyBaseAdapter {
	/**
	 * Starts empty so getCount and getView work before setData is called.
	 */
	private List<Player> mFriends = new ArrayList<Player>();
	private LayoutInflater inflater;
	/**
	 * Kept as UserFriendActivity so onLongClickItem can rewrite its playerInfos, players and
	 * friend total, and so profile screens can be started for a result from it.
	 */
	private UserFriendActivity context;
	/**
	 * Compared with each friend's uid; on a match, taps on that entry return early.
	 */
	private String uid;
	/**
	 * Only when true does a long-press offer to unfollow.
	 */
	private boolean isMe;

	public FriendAdapter(UserFriendActivity context, String uid,boolean isMe) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.uid = uid;
		this.isMe = isMe;
	}

	/**
	 * Stores the caller's list itself, so removeFriends changes that same list; a null list gives
	 * a count of zero.
	 */
	public void setData(List<Player> friends) {
		mFriends = friends;
		notifyDataSetChanged();
	}

	/**
	 * idx must be a valid index into the current list.
	 */
	public void removeFriends(int idx) {
		mFriends.remove(idx);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mFriends == null ? 0 : mFriends.size();
	}

	@Override
	public Object getItem(int position) {
		return mFriends.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift after a removal.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v;
		Holder holder;
		// A recycled row already carries its Holder in the tag, so the views are not looked up
		// again.
		if (convertView == null) {
			v = inflater.inflate(R.layout.friendships_item, null);
			holder = new Holder(v);
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (Holder) v.getTag();
		}
		final Player friend = (Player) getItem(position);
		holder.setData(friend,position);

		// The listener is replaced on each bind so a recycled row opens the player now shown, not
		// the one it showed before.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (isCanClick()) {
					DSTrackAPI.getInstance().trackEvent("f9");
					// Tapping the entry whose uid equals uid does nothing further.
					if (friend != null && friend.uid.equals(uid)) {
						return;
					}
					Intent intent = new Intent();
					intent.setClass(context, UserActivity.class);
					intent.putExtra("player", friend);
					context.startActivityForResult(intent, 0);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("USER_ID", friend.uid);
					map.put("USER_GENDER", friend.gender);
					SkyNetAgent.logEvent("EVENT_ME_FRIENDS", map);
				}
			}
		});
		return v;
	}

	/**
	 * boundPlayer records which player the row currently shows, since rows are recycled while
	 * server replies are still pending.
	 */
	class Holder {
		ImageView icon;
		TextView name;
		ImageView attention;
		boolean isAttention = false;
		Player boundPlayer;

		public Holder(View v) {
			icon = (ImageView) v.findViewById(R.id.friendIcon);
			name = (TextView) v.findViewById(R.id.friendName);
			attention = (ImageView) v.findViewById(R.id.attention_text);
		}

		public void setData(final Player player,int pos) {
			// Resetting to the placeholder first keeps a recycled row from showing the previous
			// friend's avatar, which would otherwise stay when avatar_url is empty.
			icon.setImageResource(R.drawable.other_default_icon);
			if(!StringUtil.isEmpty(player.avatar_url)){
				Utils.loadOvalBitmap(icon, player.avatar_url, R.drawable.other_default_icon);
			}
			name.setText(player.nick_name);

			icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					onClickItem(player);
				}
			});
			// Set before the request so the reply check in isAttentionFuc compares against this
			// player.
			boundPlayer = player;
			isAttentionFuc(player,attention);
			attention.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Each tap asks the server again; true leads to an unfollow request, false to
					// a follow request.
					UserModel.requestIsAttention(player.uid, new Callback() {
						@Override
						public void onSuccess(String object) {
							JSONObject json = (JSONObject) JSONValue.parse(object);
							// The reply's "result" field is read as a JSON boolean.
							isAttention = (Boolean) json.get("result");
							onClickAttention(player, attention, isAttention);
						}
						
						@Override
						public void onFail(ErrorMsg errorMsg) {
							DGCInternal.getInstance().makeToast(R.string.error_server_parse);
						}
					});								
				}
			});
		}
		private void isAttentionFuc(final Player player,final ImageView attention) {
			UserModel.requestIsAttention(player.uid, new Callback() {
				@Override
				public void onSuccess(String object) {
					// Drops late replies for a player this row no longer shows: bound to A, then
					// rebound to B, A's answer arrives and is ignored.
					if (boundPlayer != player) {
						return;
					}
					JSONObject json = (JSONObject) JSONValue.parse(object);
					isAttention = (Boolean) json.get("result");
					if(isAttention){
						attention.setBackgroundResource(R.drawable.cancel_attention_bg);
						attention.setImageResource(R.drawable.icon_unfollow);
					}else{
						attention.setBackgroundResource(R.drawable.add_attention_bg);
						attention.setImageResource(R.drawable.icon_attention);
					}
				}
				
				@Override
				public void onFail(ErrorMsg errorMsg) {
					DGCInternal.getInstance().makeToast(R.string.error_server_parse);
				}
			});	
		}
	}

	/**
	 * Same path as a tap on the whole row, used by the avatar's listener.
	 */
	public void onClickItem(Player item) {
		if (isCanClick()) {
			DSTrackAPI.getInstance().trackEvent("f9");
			 if (item != null && item.uid.equals(uid)) {
				 return;
			 }
			Intent intent = new Intent();
			intent.setClass(context, UserActivity.class);
			intent.putExtra("player", item);
			context.startActivityForResult(intent, 0);
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("USER_ID", item.uid);
			map.put("USER_GENDER", item.gender);
			SkyNetAgent.logEvent("EVENT_ME_FRIENDS", map);
		}
	}

	/**
	 * isAttention is the state before the tap, so true means unfollow and false means follow.
	 */
	public void onClickAttention(final Player item, final ImageView attention,final Boolean isAttention) {
		if (isCanClick()) {
			if (item != null && item.uid.equals(uid)) {
				return;
			}
			if(!isAttention){
				UserModel.requestAddAttention(item.uid, "0", "0",new Callback() {
				@Override
				public void onSuccess(String object) {
					// The icon switches only after the server confirms, so it keeps the old state
					// on failure.
					attention.setBackgroundResource(R.drawable.cancel_attention_bg);
					attention.setImageResource(R.drawable.icon_unfollow);
					DGCInternal.getInstance().makeToast(R.string.add_friend_succuss);
				}
				@Override
				public void onFail(ErrorMsg errorMsg) {
					DGCInternal.getInstance().makeToast(errorMsg.msg);
					}
				});	
			}else{
				UserModel.requestDestoryFriend(item.uid, new Callback() {
				@Override
				public void onSuccess(String obj) {
					attention.setBackgroundResource(R.drawable.add_attention_bg);
					attention.setImageResource(R.drawable.icon_attention);
					DGCInternal.getInstance().makeToast(R.string.cancel_friend_succuss);
				}
				@Override
				public void onFail(ErrorMsg errorMsg) {
							DGCInternal.getInstance().makeToast(
									errorMsg.msg);
			
					}
				});				
			}
		}
	}

	public void onLongClickItem(final Player item,final int pos) {
		if(isMe){//自己好友取消关注
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.tips);
			builder.setMessage(R.string.assure_cancel_attention);
	    	builder.setPositiveButton(R.string.confirm,
	    	          new DialogInterface.OnClickListener() {
	    	              public void onClick(DialogInterface dialog, int idx) {
	    	            	  UserModel.requestDestoryFriend(item.uid, new Callback() {
	    	    					@Override
	    	    					public void onSuccess(String obj) {
	    	    						// The friend is removed from the activity's flat list
	    	    						// first, then players is cleared and rebuilt from what
	    	    						// remains.
	    	    						context.playerInfos.remove(item);
	    	    						context.players.clear();
	    	    						// regroup the remaining friends into rows of four
	    	    						List<Player> plist = null;
	    	    						// Rebuilds the rows of four: with 6 friends, i=1 starts a
	    	    						// row, i=4 closes [1..4], i=5 starts another, and i=6 is
	    	    						// the last index and not a multiple of 4, so [5,6] is
	    	    						// added; with no friends, players stays empty.
	    	    						for(int i = 1 ; i < context.playerInfos.size()+1;i++){
	    	    							Player player = context.playerInfos.get(i-1);
	    	    							if(i%4 == 1){
	    	    								plist = new ArrayList<Player>();
	    	    							}
	    	    	    					plist.add(player);
	    	    	    					if(i%4 == 0){
	    	    	    						context.players.add(plist);
	    	    	    					}else if(i == context.playerInfos.size() && i%4 != 0){
	    	    	    						context.players.add(plist);
	    	    	    					}	    							
	    	    						}
	    	    						// After the rows are rebuilt, the activity's isNeedLoad
	    	    						// flag is set and its friend total drops by one.
	    	    						context.isNeedLoad = true;
	    	    						int count = context.getTotalFriend()-1;
	    								context.setTotalFriend(count);
	    	    						DGCInternal.getInstance().makeToast(R.string.operation_success);
	    	    					}
	    	    					
	    	    					@Override
	    	    					public void onFail(ErrorMsg errorMsg) {
	    	    						DGCInternal.getInstance().makeToast(errorMsg.msg);						
	    	    					}
	    	    				});
	    	              }
	    	          }
	    	  ).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					// Cancel only closes the dialog; no request is sent.
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show()
				.setCanceledOnTouchOutside(false);//点击屏幕其他地方不消失
		}

	} 
}
