/*
 * Shows a user profile page, either for the signed-in player or for another player passed in the
 * launching intent under "player". onCreate picks isMe and mPlayer and builds the views in
 * initialise. For another player it calls initViewVisible, initHeaderData and initCenterData right
 * away; for the signed-in player onResume runs those three calls, so they run again each time the
 * page returns. initCenterData fetches the user home JSON through UserModel, which updates the
 * header, the follow button and totalFriend, then starts FiltCommonGames to keep only installed
 * common games and fill a row of four slots. The tab grid opens other activities, and
 * mOnClickListener handles the avatar, the follow toggle and the contact dialog, offering a login
 * dialog first when nobody is signed in.
 */
package com.talvetro.hiledou.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetro.hiledou.BaseActivity;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.adapter.UserCenterAdapter;
import com.talvetro.hiledou.adapter.WeiboAdapter;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.beans.GameItem;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.beans.UserHome;
import com.talvetro.hiledou.beans.Weibo;
import com.talvetro.hiledou.crop.BitmapUtil;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.models.LocalAppModel;
import com.talvetro.hiledou.models.UserModel;
import com.talvetro.hiledou.models.WeiboModel;
import com.talvetro.hiledou.utils.Callback;
import com.talvetro.hiledou.utils.Callback.ErrorMsg;
import com.talvetro.hiledou.utils.StringUtil;
import com.talvetro.hiledou.utils.Utils;
import com.talvetro.hiledou.widgets.FooterView;
import com.talvetro.hiledou.widgets.Header;
import com.talvetro.lib.analysis.SkyNetAgent;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Relies on members inherited from BaseActivity (mLoadingView, ShowLoadingView,
 * DissmissLoadingView, isCanClick), which are used here but not declared in this class.
 */
public class UserActivity extends BaseActivity {

	private Header mHeaderBar;
	private ListView mListView;
	private WeiboAdapter mWeiboAdapter;
	private GridView mGridView;
	private UserCenterAdapter mUserCenterAdapter;
	private View listviewHeader;
	private ImageView mIcon;
	private TextView mNickName;
	private TextView mLocation;
	private ImageView mGender;
	private ImageView mAttention;
	private LinearLayout mGameLayout;
	private LinearLayout mVisitorLayout;
	private View mContentView;
	/**
	 * The player whose page is shown. It is replaced by userHome.player after each successful
	 * load, and by the current player in onResume while isMe holds.
	 */
	private Player mPlayer;
	/**
	 * True for the signed-in user's own page, which also covers the case where no player extra was
	 * passed. Only onCreate sets it to false; onResume can switch it back to true.
	 */
	private boolean isMe = true;
	/**
	 * Number of game slots built in onPostExecute, and the cap in the visitor loop.
	 */
	private final int VISITOR_NUM = 4;
	/**
	 * Friend count from the user home statistics, passed as "total" to the friend list screen.
	 */
	private int totalFriend = 0;

	public FooterView footerView;
	/**
	 * Guard for loadWeiboWall so that only one page request is in flight; both callbacks clear it.
	 */
	public boolean isLoadingData = false;
	/**
	 * The raw intent extra, which may be null. The follow check and the unfollow request use its
	 * uid.
	 */
	private Player player;
	/**
	 * Filled from the user home response, then swapped by FiltCommonGames for the installed
	 * subset.
	 */
	private List<GameItem> mCommonGames;
	/**
	 * loadUserHome only sends a request while this is true. A successful load of another player's
	 * page sets it false, so later onResume or initCenterData calls skip the request; for the own
	 * page it stays true.
	 */
	private boolean needReload = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_activity);
		mLoadingView = findViewById(R.id.loading_process);
		// Absent when the page is opened as the signed-in user's own center, which then falls to
		// the else branch.
		player = (Player) getIntent().getSerializableExtra("player");
		Player cPlayer = DGCInternal.getInstance().getCurrentPlayer();
		if (player != null) {
			// Matching uids make a passed-in player count as the own page, and the live
			// current-player object is used instead of the copy from the intent.
			if (cPlayer != null && cPlayer.uid.equals(player.uid)) {
				isMe = true;
				mPlayer = cPlayer;

				DSTrackAPI.getInstance().trackEvent("e1");
			} else {
				isMe = false;
				mPlayer = player;

				DSTrackAPI.getInstance().trackEvent("i1");
			}
		} else {
			isMe = true;
			mPlayer = cPlayer;

			DSTrackAPI.getInstance().trackEvent("e1");
		}

		// The loading view is shown only when there is someone to load; both loadUserHome
		// callbacks dismiss it.
		if (mPlayer != null || cPlayer != null) {
			ShowLoadingView();
		}

		initialise();

		// The own page is loaded in onResume, which always follows onCreate, so loading it here as
		// well would send the request twice.
		if (!isMe) {
			initViewVisible(mPlayer);
			initHeaderData(mPlayer);
			initCenterData(mPlayer);
		}

		HashMap<String, String> params = new HashMap<String, String>();
		// An empty USER_ID is recorded when no player is known.
		params.put("USER_ID", mPlayer == null ? "" : mPlayer.uid);
		SkyNetAgent.logEvent("EVENT_PERSON_PAGE", params);
	}

	private void initialise() {
		mHeaderBar = (Header) findViewById(R.id.title_bar);
		mHeaderBar.setTitle(R.string.user_center);
		mHeaderBar.setLeftBtn(R.drawable.btn_back_dark, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Inflated without a parent and added as a non-selectable list header (third argument
		// false), so the profile block scrolls together with the weibo list.
		listviewHeader = LayoutInflater.from(getApplicationContext()).inflate(R.layout.user_home_listview_header, null);
		mListView = (ListView) findViewById(R.id.listview);
		mListView.addHeaderView(listviewHeader, null, false);
		mWeiboAdapter = new WeiboAdapter(this);
		mListView.setAdapter(mWeiboAdapter);

		mGridView = (GridView) findViewById(R.id.gridView);
		// For other players the grid is fixed at 100dp, converted to pixels by Utils.dip2px.
		if (!isMe) {
			LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) mGridView.getLayoutParams();
			linearParams.height = Utils.dip2px(this, 100);
			mGridView.setLayoutParams(linearParams);
		}

		// The adapter receives isMe, so initialise must run after onCreate has settled isMe.
		mUserCenterAdapter = new UserCenterAdapter(this, isMe);
		mGridView.setAdapter(mUserCenterAdapter);
		mGridView.setOnItemClickListener(mGridViewClickListener);

		mIcon = (ImageView) listviewHeader.findViewById(R.id.icon);
		mNickName = (TextView) listviewHeader.findViewById(R.id.name);
		mLocation = (TextView) listviewHeader.findViewById(R.id.location);
		mGender = (ImageView) listviewHeader.findViewById(R.id.gender);
		mAttention = (ImageView) listviewHeader.findViewById(R.id.attention);
		mGameLayout = (LinearLayout) listviewHeader.findViewById(R.id.games_view);
		mVisitorLayout = (LinearLayout) listviewHeader.findViewById(R.id.visitors_view);
		mContentView = listviewHeader.findViewById(R.id.content_layout);
		// Hidden until initViewVisible shows it for another player's page.
		mContentView.setVisibility(View.GONE);
		mAttention.setOnClickListener(mOnClickListener);
	}

	private AdapterView.OnItemClickListener mGridViewClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
			if (!isCanClick())
				return;
			// Grid items are tab label strings, and the branches below dispatch by comparing them
			// with fixed Chinese labels, so a label change must be mirrored here.
			String tab = (String) mUserCenterAdapter.getItem(index);
			if (tab != null) {
				HashMap<String, String> params = new HashMap<String, String>();
				Intent intent = new Intent();
				if (tab.equals("消息") && mPlayer != null) {
					// Only the own page sets the notification screen target and records the
					// notification event.
					if (isMe) {
						DSTrackAPI.getInstance().trackEvent("e8");

						intent.putExtra("playerId", mPlayer.uid);
						intent.setClass(UserActivity.this, UserNotificationActivity.class);

						params.put("USER_ID", mPlayer.uid);
						SkyNetAgent.logEvent("EVENT_ME_LOGIN_NOTIFICATION", params);
					}
					startActivity(intent);
				} else if ((tab.equals("关注") || tab.equals("粉丝")) && mPlayer != null) {
					intent.putExtra("playerId", mPlayer.uid);
					intent.putExtra("total", totalFriend);

					// Both the 关注 and 粉丝 tabs open UserFriendActivity; only 关注 adds the
					// "attention" flag. Request code 0 is the one onActivityResult forwards to
					// this page's caller.
					if (tab.equals("关注")) {
						intent.putExtra("flag", "attention");
						DSTrackAPI.getInstance().trackEvent("e5");
					} else {
						DSTrackAPI.getInstance().trackEvent("e6");
					}

					intent.setClass(UserActivity.this, UserFriendActivity.class);
					startActivityForResult(intent, 0);

					params.put("USER_ID", mPlayer.uid);
					SkyNetAgent.logEvent("EVENT_ME_LOGIN_FRIENDS", params);

				} else if (tab.equals("评论") && mPlayer != null) {
					intent.putExtra("playerId", mPlayer.uid);
					intent.putExtra("WEB_TYPE", "COMMENT");
					if (isMe) {
						intent.putExtra("title", getString(R.string.my_pinglun));
					} else {
						intent.putExtra("title", getString(R.string.ta_pinglun));
					}
					intent.setClass(UserActivity.this, MyPinglunActivity.class);
					startActivity(intent);

					if (isMe) {
						DSTrackAPI.getInstance().trackEvent("e7");

						params.put("USER_ID", mPlayer.uid);
						SkyNetAgent.logEvent("EVENT_ME_LOGIN_COMMENTS", params);
					} else {
						params.put("USER_ID", mPlayer.uid);
						SkyNetAgent.logEvent("EVENT_PERSON_COMMENTS", params);
					}
				} else if (tab.equals("帐户设置")) {
					DSTrackAPI.getInstance().trackEvent("e2");

					intent.setClass(UserActivity.this, UserSettingActivity.class);
					// The request code is 1 normally and 1000 when this page was launched with
					// TO_LIAOBA. Separately, a result code of 1000 finishes this page in
					// onActivityResult.
					int code = 1;
					if (getIntent().getBooleanExtra("TO_LIAOBA", false)) {
						intent.putExtra("TO_LIAOBA", getIntent().getBooleanExtra("TO_LIAOBA", false));
						code = 1000;
					}
					startActivityForResult(intent, code);
				} else if (tab.equals("联系客服")) {
					showDialog();
				} else if (tab.equals("动态") && mPlayer != null) {
					intent.setClass(UserActivity.this, WeiboListActivity.class);
					intent.putExtra("player", mPlayer);
					startActivity(intent);
				}
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		Player cPlayer = DGCInternal.getInstance().getCurrentPlayer();
		// When the shown player turns out to be the signed-in one, for example after a login, the
		// page switches to own-page mode.
		if (cPlayer != null && mPlayer != null && cPlayer.uid.equals(mPlayer.uid)) {
			isMe = true;
		}

		if (isMe) {
			// Re-reads the current player, which may now be null after sign-out; initViewVisible
			// and initHeaderData then hide fields and show defaults.
			mPlayer = DGCInternal.getInstance().getCurrentPlayer();
			initViewVisible(mPlayer);
			initHeaderData(mPlayer);
			initCenterData(mPlayer);
		}
	}

	public void initHeaderData(Player player) {
		// A missing player or empty name resets the avatar and nickname and clears the weibo list.
		if (player == null || StringUtil.isEmpty(player.name)) {
			mIcon.setImageResource(R.drawable.other_default_icon);
			mNickName.setText("");

			ArrayList<Weibo> data = new ArrayList<Weibo>();
			mWeiboAdapter.setData(data);
		} else {
			if (isMe) {
				mHeaderBar.setTitle(getString(R.string.user_center));
				Utils.loadOvalBitmap(mIcon, mPlayer.avatar_url, R.drawable.other_default_icon);
				mNickName.setText(mPlayer.nick_name);
			} else {
				String addr = "";
				// Province and city are shown once when they are equal, otherwise joined with no
				// separator: province "A" with city "A" gives "A", and with city "B" gives "AB".
				if (player.province.equals(player.city)) {
					addr = player.city;
				} else {
					addr = player.province + player.city;
				}
				mLocation.setText(addr);
				mNickName.setText(player.nick_name);
				Utils.loadOvalBitmap(mIcon, player.avatar_url, R.drawable.other_default_icon);
			}

			// "m" or "男" selects the boy icon; any other value, empty included, gets the girl
			// icon.
			if (player.gender.equals("m") || player.gender.equals("男")) {
				mGender.setImageResource(R.drawable.icon_boy);
			} else {
				mGender.setImageResource(R.drawable.icon_girl);
			}
		}

		// The own page is reloaded on every resume, and each load appends four game views, so the
		// rows are emptied here first to keep them from piling up. loadUserHome calls this before
		// starting FiltCommonGames.
		if (isMe) {
			mVisitorLayout.removeAllViews();
			mGameLayout.removeAllViews();
		}
	}

	public void initCenterData(Player player) {
		if (player != null) {
			loadUserHome(player.uid);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result of 1 from the friend list (request 0) is passed on to this page's caller with
		// the same data.
		if (requestCode == 0 && resultCode == 1) {
			setResult(1, data);
		}
		// Result code 2 carries the new avatar's file path in "icon_path"; it is decoded and shown
		// at once rather than waiting for a reload.
		if (resultCode == 2) {
			String avatarPath = data.getStringExtra("icon_path");
			Bitmap bm = BitmapUtil.getBitmapFromPath(avatarPath);
			mIcon.setImageBitmap(bm);
		}

		if (resultCode == 1000) {
			finish();
		}
	}

	public void initViewVisible(Player player) {
		// With no player, the right header button, nickname, gender and content block are hidden,
		// and the back button is rebound.
		if (player == null) {
			mHeaderBar.getRightBtn().setVisibility(View.GONE);
			mHeaderBar.setLeftBtn(R.drawable.btn_back_dark, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
			mNickName.setVisibility(View.GONE);
			mGender.setVisibility(View.GONE);
			mContentView.setVisibility(View.GONE);
		} else {
			mHeaderBar.getRightBtn().setVisibility(View.VISIBLE);
			mHeaderBar.getLeftBtn().setVisibility(View.VISIBLE);
			mNickName.setVisibility(View.VISIBLE);
			mGender.setVisibility(View.VISIBLE);
			// The content block is only made visible on another player's page.
			if (!isMe) {
				mContentView.setVisibility(View.VISIBLE);
			}
		}

		// Another player's nickname becomes the title. The own page instead hides the follow
		// button and makes the avatar clickable for changing the photo.
		if (!isMe) {
			mHeaderBar.setTitle(player.nick_name);
			mHeaderBar.setLeftBtn(R.drawable.btn_back_dark, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		} else {
			mAttention.setVisibility(View.GONE);
			mIcon.setOnClickListener(mOnClickListener);
		}
	}

	public void loadWeiboWall(Player player, final boolean isClearAll) {
		if (player != null && !isLoadingData) {

			// Offset 0 replaces the list. Otherwise the offset is the current item count, so with
			// 20 items shown the next request starts at 20 and appends.
			int offset = 0;
			if (!isClearAll) {
				offset = mWeiboAdapter.getCount();
			}
			// Set before the request and cleared in both callbacks, so calls made while a page is
			// loading are ignored.
			isLoadingData = true;

			WeiboModel.requestWeiboWall(player.uid, WeiboModel.PAGE_SIZE, offset, new Callback() {

				@Override
				public void onSuccess(String obj) {
					try {
						JSONObject resultObj = (JSONObject) JSONValue.parse(obj);
						JSONArray ws = (JSONArray) resultObj.get("result");
						Iterator<Object> iterator = ws.iterator();
						List<Weibo> weibos = new ArrayList<Weibo>();
						while (iterator.hasNext()) {
							Weibo weibo = new Weibo((JSONObject) iterator.next());
							weibos.add(weibo);
						}

						// An empty page leaves the adapter unchanged and only removes the footer.
						if (weibos == null || weibos.size() == 0) {
							// donot show footerview
							if (footerView != null) {
								footerView.lastPageRemoveView();
							}
						} else {
							if (isClearAll) {
								mWeiboAdapter.setData(weibos);
							} else {
								mWeiboAdapter.addData(weibos);
							}

							int count = mWeiboAdapter.getCount();
							// A page shorter than PAGE_SIZE is treated as the last one and removes
							// the footer; a full page restores it for further loading.
							if (footerView != null && weibos.size() < WeiboModel.PAGE_SIZE) {
								footerView.lastPageRemoveView();
							} else if (footerView != null) {
								footerView.restoreState();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						DGCInternal.getInstance().makeToast(R.string.error_server_parse);
					}

					// Placed after the catch so that a parse failure still releases the loading
					// guard.
					isLoadingData = false;
				}

				@Override
				public void onFail(ErrorMsg obj) {
					DGCInternal.getInstance().makeToast(obj.msg);
					isLoadingData = false;
				}
			});
		}
	}

    public void loadUserHome(String playerid) {
        if (needReload) {
            Player currentUser = DGCInternal.getInstance().getCurrentPlayer();
            // The second argument is the viewer's uid, or "" when signed out.
            UserModel.requestUserHome(playerid,currentUser==null?"":currentUser.uid, new Callback() {
                @Override
                public void onSuccess(String obj) {
                    try {
                        // Dismissed before parsing, so the spinner goes away even when parsing
                        // throws.
                        DissmissLoadingView();
                        JSONObject resultObj = (JSONObject) JSONValue.parse(obj);
                        JSONObject resultItem = (JSONObject) resultObj.get("result");
                        UserHome userHome = new UserHome((JSONObject) resultItem);
                        UserHome.Statistics statistics = userHome.statistics;
                        ArrayList<Player> lastvisitors = userHome.last_visited;
                        UserHome.CommonGames commomGames = userHome.games;

                        initViewVisible(userHome.player);
                        initHeaderData(userHome.player);
                        mPlayer = userHome.player;

                        // Own pages keep reloading on each resume; another player's page is
                        // fetched once.
                        if (isMe) {
                            needReload = true;
                        } else {
                            needReload = false;
                        }

                        int vsize = lastvisitors.size();

                        // The follow button shows the unfollow look when the response says the
                        // viewer already follows this player.
                        if (userHome.is_follow) {
                            mAttention.setBackgroundResource(R.drawable.cancel_background);
                            mAttention.setImageResource(R.drawable.icon_unfollow);
                        } else {
                            mAttention.setBackgroundResource(R.drawable.add_background);
                            mAttention.setImageResource(R.drawable.icon_attention);
                        }

                        for (int i = 0; i < vsize; i++) {
                            if (i < VISITOR_NUM) {
                                Player player = (Player) lastvisitors.get(i);
                            }
                        }

                        // The list is handed to the task through mCommonGames, which the task then
                        // overwrites with the filtered result.
                        mCommonGames = commomGames.list;
                        new FiltCommonGames().execute();

                        // Any parse or cast failure in this block ends in the catch below, which
                        // shows the server-parse toast.
                        totalFriend = (int) statistics.friends;
                    } catch (Exception e) {
                        e.printStackTrace();
                        DGCInternal.getInstance().makeToast(R.string.error_server_parse);
                    }
                }

                @Override
                public void onFail(ErrorMsg obj) {
                    DissmissLoadingView();
                    DGCInternal.getInstance().makeToast(obj.msg);
                }
            });
        }
    }

	@Override
	protected void onStart() {
		super.onStart();
	}

	// Keeps only the common games that are installed on this device
	private class FiltCommonGames extends AsyncTask<View, Void, Void> {

		@Override
		protected Void doInBackground(View... params) {
			// Runs off the UI thread, testing each game's bundle_id with LocalAppModel.isInstalled
			// and keeping the original order.
			int length = mCommonGames.size();
			List<GameItem> availableGames = new ArrayList<GameItem>();
			for (int i = 0; i < length; i++) {
				GameItem game = mCommonGames.get(i);
				if (LocalAppModel.isInstalled(UserActivity.this, game.bundle_id)) {
					availableGames.add(game);
				}

			}

			mCommonGames = availableGames;
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows the "no common game" placeholder while filtering runs; onPostExecute hides it
			// if any game is left.
			View view = listviewHeader.findViewById(R.id.no_common_game);
			if (view != null) {
				listviewHeader.findViewById(R.id.no_common_game).setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			// Exactly VISITOR_NUM slots are always added. For example, 2 installed games give 2
			// game views and 2 empty slots, so the weighted row keeps equal widths.
			int length = mCommonGames.size();
			if (length > 0) {
				listviewHeader.findViewById(R.id.no_common_game).setVisibility(View.GONE);

				for (int i = 0; i < VISITOR_NUM; i++) {
					if (i < length) {
						GameItem game = mCommonGames.get(i);
						gernateGameView(mGameLayout, game);
					} else {
						gernateGameView(mGameLayout, null);
					}
				}
			} else {
				listviewHeader.findViewById(R.id.no_common_game).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * A null game produces an empty, non-clickable slot that only takes up space.
	 */
	private void gernateGameView(LinearLayout root, final GameItem game) {
		LinearLayout lnLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.user_single_icon_item, null);
		lnLayout.setBackgroundColor(Color.TRANSPARENT);

		if (game != null) {
			ImageView icon = (ImageView) lnLayout.findViewById(R.id.icon);
			TextView name = (TextView) lnLayout.findViewById(R.id.name);

			Picasso.Instance().load(game.icon_url).into(icon);
			name.setText(game.name);

			icon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isCanClick()) {
						DSTrackAPI.getInstance().trackEvent("i3");

						Intent intent = new Intent(getApplicationContext(), GameInfoActivity.class);
						Bundle bundle = new Bundle();
						// The GameItem is converted by toGame and passed as a Game under the key
						// "GAME".
						bundle.putSerializable("GAME", toGame(game));
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}
			});
		}
		// Weight 1 on each slot makes the slots share the row width equally.
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.weight = 1;
		root.addView(lnLayout, llp);
	}

	/**
	 * Copies the fields one to one: url becomes the apk and bundle_id becomes the package name.
	 */
	public Game toGame(GameItem game) {
		Game g = new Game();
		g.setId(game.id);
		g.setName(game.name);
		g.setIcon(game.icon_url);
		g.setApk(game.url);
		g.setPackageName(game.bundle_id);
		return g;
	}

	@Override
	public void onBackPressed() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String pushID = bundle.getString("PUSHID");
			// When the page was opened with a PUSHID extra, HomeActivity is started with CLEAR_TOP
			// and SINGLE_TOP so an existing home instance is brought forward instead of stacked,
			// and this page is finished. super.onBackPressed still runs afterwards.
			if (pushID != null) {
				Intent intent = new Intent();
				intent.setClass(this, HomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			}
		}

		super.onBackPressed();
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!isCanClick())
				return;
			Player currentPlayer = DGCInternal.getInstance().getCurrentPlayer();
			// With nobody signed in, every click handled here, including call and email, shows the
			// login dialog and goes no further.
			if (currentPlayer == null) {
				View logindailog = getLayoutInflater().inflate(R.layout.delete_dialog, null);
				((TextView) logindailog.findViewById(R.id.content)).setText("马上登录,体验完整版");
				((Button) logindailog.findViewById(R.id.ok)).setText("登录");
				final Dialog dialog = new Dialog(UserActivity.this, R.style.dialogStyle);
				dialog.setCancelable(true);
				dialog.setContentView(logindailog);
				logindailog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						Intent intent = new Intent();
						intent.setClass(UserActivity.this, UserLoginActivity.class);
						startActivity(intent);
					}
				});

				logindailog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
				return;
			}
			Intent intent = new Intent();
			switch (v.getId()) {
				case R.id.icon:
					DSTrackAPI.getInstance().trackEvent("e4");
					intent.setClass(UserActivity.this, UserRegisterIconActivity.class);
					// Request code 3; the avatar screen's result code 2 is handled in
					// onActivityResult.
					startActivityForResult(intent, 3);
					break;
				case R.id.attention:
					// First asks the server whether the viewer already follows this player, then
					// either unfollows or follows, and updates the button only in the success
					// callbacks.
					UserModel.requestIsAttention(player.uid, new Callback() {

						@Override
						public void onSuccess(String obj) {
							JSONObject resultObj = (JSONObject) JSONValue.parse(obj);
							Boolean result = (Boolean) resultObj.get("result");
							if (result) {// 取消关注
								UserModel.requestDestoryFriend(player.uid, new Callback() {

									@Override
									public void onSuccess(String obj) {
										mAttention.setBackgroundResource(R.drawable.add_background);
										mAttention.setImageResource(R.drawable.icon_attention);
										DGCInternal.getInstance().makeToast(R.string.cancel_friend_succuss);
									}

									@Override
									public void onFail(ErrorMsg obj) {
										DGCInternal.getInstance().makeToast(obj.msg);
									}
								});
							} else {// 关注
								UserModel.requestAddAttention(mPlayer.uid, "0", "0", new Callback() {

									@Override
									public void onSuccess(String obj) {
										mAttention.setBackgroundResource(R.drawable.cancel_background);
										mAttention.setImageResource(R.drawable.icon_unfollow);
										DGCInternal.getInstance().makeToast(R.string.add_friend_succuss);

										Intent intent = new Intent();
										intent.putExtra("friend", mPlayer);
										// Result 1 with the followed player under "friend" lets
										// the caller pick up the new follow.
										setResult(1, intent);
									}

									@Override
									public void onFail(ErrorMsg obj) {
										DGCInternal.getInstance().makeToast(obj.msg);
									}
								});
							}
						}

						@Override
						public void onFail(ErrorMsg obj) {
							DGCInternal.getInstance().makeToast(R.string.error_server_parse);
						}
					});
					break;
				case R.id.call_layout:
					// The call and email rows come from the contact dialog; after starting the
					// action the dialog is closed.
					callUs();
					dimissDialog();
					break;
				case R.id.email_layout:
					sendEmail();
					dimissDialog();
					break;
				default:
					break;
			}
		}
	};

	Dialog mDialog = null;

	private void showDialog() {
		// Each call creates a new dialog, and dimissDialog closes the most recent one.
		mDialog = new Dialog(this, R.style.transparent);
		View view = LayoutInflater.from(this).inflate(R.layout.feedback, null);
		mDialog.setTitle(R.string.contact_us);
		mDialog.setContentView(view);
		mDialog.show();

		// Both rows share mOnClickListener, whose switch matches their ids.
		view.findViewById(R.id.call_layout).setOnClickListener(mOnClickListener);
		view.findViewById(R.id.email_layout).setOnClickListener(mOnClickListener);

		Player currentPlayer = DGCInternal.getInstance().getCurrentPlayer();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("USER_ID", (currentPlayer == null) ? "" : currentPlayer.uid);
		SkyNetAgent.logEvent("EVENT_HOMEPAGE_ABOUT_FEEDBACK", params);

	}

	private void dimissDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	private void sendEmail() {
		Intent mEmailIntent = new Intent(android.content.Intent.ACTION_SEND);
		mEmailIntent.setType("plain/text");
		String[] receivers = { getString(R.string.kefu_email) };
		String mSubject = getString(R.string.email_subject);
		mEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, receivers);
		mEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mSubject);
		mEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
		// A chooser lets the user pick the mail app; the recipient and subject come from string
		// resources.
		startActivity(Intent.createChooser(mEmailIntent, "Send Email"));
	}

	private void callUs() {
		Uri uri = Uri.parse("tel:" + getString(R.string.kefu_phone));
		Intent intent;
		try {
			// ACTION_VIEW with a tel: URI opens the dialer with the number filled in but does not
			// place the call.
			intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "抱歉,没有发现电话程序.", Toast.LENGTH_LONG).show();
		}
	}
}
