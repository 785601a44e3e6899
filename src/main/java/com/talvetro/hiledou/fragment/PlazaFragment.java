/*
 * Builds a plaza screen: a header with the current player's avatar, name and social-binding tags,
 * a rotating banner of top topics, a liaoba model wall, a horizontal list of playing games and a
 * two-column meitu picture grid. After the view exists, each section is filled from the model
 * cache; if the cache is empty, a network loader fetches on a new thread, replaces the shared
 * list, posts rendering to the main thread and writes the list back to the cache. Pull-to-refresh
 * calls the four network loaders directly. turnHandler rotates the banner every TIMEDIFF ms until
 * pause or teardown. Bind results from the auth screens arrive in onActivityResult, which pushes
 * the new nickname, gender and avatar to the server.
 */
package com.talvetro.hiledou.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.mdroid.cache.CachedList;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.talvetro.hiledou.BaseFragment;
import com.talvetro.hiledou.Hiledou;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.activity.AccountManagerActivity;
import com.talvetro.hiledou.activity.AuthSinaActivity;
import com.talvetro.hiledou.activity.AuthTencentActivity;
import com.talvetro.hiledou.activity.GameInfoActivity;
import com.talvetro.hiledou.activity.PhotoUnionActivity;
import com.talvetro.hiledou.activity.UserActivity;
import com.talvetro.hiledou.activity.UserLoginActivity;
import com.talvetro.hiledou.adapter.CurrentPlayingGameAdapter;
import com.talvetro.hiledou.adapter.LiaobaModelAdapter;
import com.talvetro.hiledou.beans.Brick;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.beans.Sns;
import com.talvetro.hiledou.beans.ThemeBean;
import com.talvetro.hiledou.exceptions.UpdateFailedException;
import com.talvetro.hiledou.helpers.ActionHelper;
import com.talvetro.hiledou.helpers.action.Action;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.models.GameModel;
import com.talvetro.hiledou.models.LiaobaModel;
import com.talvetro.hiledou.models.SnsModel;
import com.talvetro.hiledou.models.UserModel;
import com.talvetro.hiledou.utils.Callback;
import com.talvetro.hiledou.utils.NetUtil;
import com.talvetro.hiledou.utils.StringUtil;
import com.talvetro.hiledou.utils.Utils;
import com.talvetro.hiledou.widgets.HorizontalListView;
import com.squareup.picasso.Listener;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class PlazaFragment extends BaseFragment {
	private ImageView usrIcon;
	private TextView usrName;
	private TextView bindInfo;
	private FrameLayout flTencen;
	private FrameLayout flRenRen;
	private FrameLayout flSinawb;
	private FrameLayout flThemes;
	private FrameLayout flLiaoba;
	private LinearLayout meitucontent;
	private TextView moreMeitu;
	private View mainView;
	private LinearLayout usrBg;

	// 聊吧模型墙数据
	private List<Brick> liaobaWallPicList = new ArrayList<Brick>();
	/**
	 * Cache key for the liaobaWallPicList; the load and save methods for that section must use the
	 * same key.
	 */
	private final static String LIAOBAMODELWALL = "LIAOBAMODELWALL";
	// 聊吧置顶话题
	private List<ThemeBean> liaobaTopicList = new ArrayList<ThemeBean>();
	/**
	 * Index into liaobaTopicList of the topic the banner currently shows; createTopicInfoView
	 * resets it to 0 and turnTopic advances it.
	 */
	private int topicNum = 0;
	/**
	 * How many top topics are requested from LiaobaModel.getTopLiaobaThemes per fetch.
	 */
	private int getTopicSize = 20;
	private final static String TOPTHEMES = "TOPTHEMES";
	// 当前玩的游戏
	private List<Game> playingGameList = new ArrayList<Game>();
	private final static String PLAYINGGAMES = "PLAYINGGAMES";
	// 美图联盟墙
	private List<Brick> meituWallPicList = new ArrayList<Brick>();
	private final static String MEITULIANMENG = "MEITULIANMENG";

	/**
	 * Absolute path of the avatar file in Picasso's disc cache; if a lookup finds nothing, the
	 * previous path is kept and sent again.
	 */
	private String avatarPath = "";
	/**
	 * Bound to the looper of the thread that constructs the fragment; the background loaders post
	 * their view work through it.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Off-screen ImageView used only as a Picasso target so the load listener fires; the listener
	 * clears it once the load finishes.
	 */
	private ImageView loadSNSicon;
	private CurrentPlayingGameAdapter playingGameAdapter;
	private HorizontalListView playingGameView;
	private LiaobaModelAdapter liaobaModelAdapter;
	/**
	 * Delay in milliseconds between two banner turns.
	 */
	private static final int TIMEDIFF = 5000;
	private PullToRefreshScrollView pullScrollView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// setupView and initView below both look up child views of this inflated layout, and
		// mainView is later checked to tell whether the view still exists.
		View tempView = inflater.inflate(R.layout.plaza_content, container,
				false);
		this.mainView = tempView;
		setupView(tempView);
		initView(tempView);
		return tempView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// These run after the view is built because their renderers touch flLiaoba, flThemes,
		// meitucontent and the games adapter. The topics cache is read on this thread; the other
		// three read their caches on new threads.
		loadLiaobaWallPicsCache();
		loadLiaobaTopTopicsCache();
		loadPlayingGameCache();
		loadMeituWallPicCache();
	}

	@Override
	public void onStart() {
		// Account info is rebuilt on every start, so bindings changed in other screens show when
		// the user returns.
		DSTrackAPI.getInstance().trackEvent("b1");
		initAccountInfo();
		super.onStart();
	}

	@Override
	public void onResume() {
		// Rotation is only meaningful with two or more topics. Clearing first keeps a single
		// pending turn, so resuming twice never runs two rotation chains.
		if (liaobaTopicList.size() > 1) {
			this.turnHandler.removeCallbacksAndMessages(null);
			this.turnHandler.sendEmptyMessageDelayed(0, TIMEDIFF);
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		// Stops the banner while hidden; onResume schedules it again.
		this.turnHandler.removeCallbacksAndMessages(null);
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		this.turnHandler.removeCallbacksAndMessages(null);
		// loadPlayingGame and loadPlayingGameCache check playingGameAdapter for null, so clearing
		// it here makes their posted updates skip a destroyed view.
		playingGameView = null;
		playingGameAdapter = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		this.turnHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Only resultCode 1 is handled, and requestCode is not checked; every launch from snsClick
	 * uses request code 1.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1) {
			if (null == data) {
				return;
			}

			Bundle b = data.getExtras();
			String type = null;
			if (b != null) {
				type = b.getString(AccountManagerActivity.TYPE);
			}
			// The avatar is loaded into a fresh detached view. Success and error both call
			// updateInfo, so the profile is pushed once the load finishes either way. Nothing is
			// pushed when the bound account has an empty avatar_url.
			loadSNSicon = new ImageView(getActivity());
			if (AccountManagerActivity.TYPE_BIND_TENCENT.equals(type)) {
				final Sns.Tencent tx = Sns.getInstance().getTencent();
				if (!StringUtil.isEmpty(tx.avatar_url)) {
					Picasso.Instance().load(tx.avatar_url)
							.placeholder(R.drawable.other_default_icon)
							.listener(new Listener() {
								public void onSuccess(ImageView target,
										Bitmap result) {
									updateInfo(tx.avatar_url, tx.sns_name,
											tx.gender);
									loadSNSicon = null;
								}

								public void onError(ImageView target) {
									updateInfo(tx.avatar_url, tx.sns_name,
											tx.gender);
									loadSNSicon = null;
								}
							}).into(loadSNSicon);
				}
			} else if (AccountManagerActivity.TYPE_BIND_RENREN.equals(type)) {
				final Sns.Renren rr = Sns.getInstance().getRenren();
				if (!StringUtil.isEmpty(rr.avatar_url)) {
					Picasso.Instance().load(rr.avatar_url)
							.placeholder(R.drawable.other_default_icon)
							.listener(new Listener() {
								public void onSuccess(ImageView target,
										Bitmap result) {
									updateInfo(rr.avatar_url, rr.sns_name,
											rr.gender);
									loadSNSicon = null;
								}

								public void onError(ImageView target) {
									updateInfo(rr.avatar_url, rr.sns_name,
											rr.gender);
									loadSNSicon = null;
								}
							}).into(loadSNSicon);
				}
			} else if (AccountManagerActivity.TYPE_BIND_SINA.equals(type)) {
				final Sns.Sina sina = Sns.getInstance().getSina();
				if (!StringUtil.isEmpty(sina.avatar_url)) {
					Picasso.Instance().load(sina.avatar_url)
							.placeholder(R.drawable.other_default_icon)
							.listener(new Listener() {
								public void onSuccess(ImageView target,
										Bitmap result) {
									updateInfo(sina.avatar_url, sina.sns_name,
											sina.gender);
									loadSNSicon = null;
								}

								public void onError(ImageView target) {
									updateInfo(sina.avatar_url, sina.sns_name,
											sina.gender);
									loadSNSicon = null;
								}
							}).into(loadSNSicon);
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Wires pull-to-refresh and the now-playing list; the rest of the views are looked up in
	 * initView.
	 */
	private final void setupView(View view) {
		if (view != null) {
			pullScrollView = (PullToRefreshScrollView) view
					.findViewById(R.id.pullScrollView);
			pullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

				@Override
				public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
					// Offline, the spinner is stopped at once. Online, it is stopped only by the
					// final post in loadPlayingGame, which runs whether or not the fetch worked.
					if (NetUtil.isConnecting(getActivity())) {
						loadLiaobaWallPic();
						loadLiaobaTopTopics();
						loadPlayingGame();
						loadMeituWallPic();
					} else {
						pullScrollView.onRefreshComplete();
					}
				}
			});
			playingGameView = (HorizontalListView) view
					.findViewById(R.id.now_playing_listview);
			playingGameAdapter = new CurrentPlayingGameAdapter(getActivity());
			playingGameView.setAdapter(playingGameAdapter);
			playingGameView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// position indexes playingGameList, the same list object handed to the adapter
					// through setData, so list and rows stay aligned.
					toGameInfo(getActivity(), playingGameList.get(position),
							GameInfoActivity.PAGE_ID[0]);
				}
			});
		}
	}

	/**
	 * Looks up the header, binding frames, banner, wall and grid containers, and wires the clicks
	 * that open the user center and the photo union screen.
	 */
	private final void initView(View view) {
		if (view != null) {
			usrIcon = (ImageView) view.findViewById(R.id.user_icon);
			usrIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					goMyCenter();
				}
			});
			usrName = (TextView) view.findViewById(R.id.user_name);
			bindInfo = (TextView) view.findViewById(R.id.bind_info);
			flTencen = (FrameLayout) view.findViewById(R.id.fl_tx);
			flRenRen = (FrameLayout) view.findViewById(R.id.fl_rr);
			flSinawb = (FrameLayout) view.findViewById(R.id.fl_sina);
			flThemes = (FrameLayout) view.findViewById(R.id.ll_theme);
			flLiaoba = (FrameLayout) view.findViewById(R.id.fl_liaobamodel);
			meitucontent = (LinearLayout) view.findViewById(R.id.meitu_content);
			moreMeitu = (TextView) view.findViewById(R.id.more_pic);
			moreMeitu.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(PlazaFragment.this.getActivity(),
							PhotoUnionActivity.class);
					startActivity(intent);
					DSTrackAPI.getInstance().trackEvent("s1");
				}
			});

			usrBg = (LinearLayout) view.findViewById(R.id.plaza_top_p);
			usrBg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					goMyCenter();
				}
			});
		}
	}

	/**
	 * With no current player the login screen opens with both TO_USER_CENTER and TO_LIAOBA set;
	 * with a player only TO_LIAOBA is set and UserActivity opens directly.
	 */
	private final void goMyCenter() {
		final Intent intent = new Intent();
		final Player player = DGCInternal.getInstance().getCurrentPlayer();
		if (player == null) {
			intent.putExtra("TO_USER_CENTER", true);
			intent.putExtra("TO_LIAOBA", true);
			intent.setClass(getActivity(), UserLoginActivity.class);
		} else {
			intent.putExtra("TO_LIAOBA", true);
			intent.setClass(getActivity(), UserActivity.class);
		}
		startActivity(intent);
		DSTrackAPI.getInstance().trackEvent("b5");
	}

	private void initAccountInfo() {
		final Player player = DGCInternal.getInstance().getCurrentPlayer();
		// The tag images live inside the three binding frames. They are hidden first, so an
		// account unbound since the last call loses its tag.
		final ImageView tencenTag = (ImageView) flTencen
				.findViewById(R.id.tx_tag);
		final ImageView renrenTag = (ImageView) flRenRen
				.findViewById(R.id.rr_tag);
		final ImageView sinaTag = (ImageView) flSinawb
				.findViewById(R.id.sina_tag);
		tencenTag.setVisibility(View.GONE);
		renrenTag.setVisibility(View.GONE);
		sinaTag.setVisibility(View.GONE);
		// The listeners are set even with no player, because snsClick then starts the login flow
		// instead of binding.
		flTencen.setOnClickListener(snsClick);
		flRenRen.setOnClickListener(snsClick);
		flSinawb.setOnClickListener(snsClick);
		if (player != null) {
			final Sns.Sina sina = Sns.getInstance().getSina();
			final Sns.Renren rr = Sns.getInstance().getRenren();
			final Sns.Tencent tx = Sns.getInstance().getTencent();
			// The text reports bound when any one of the three accounts is non-null and unbound
			// only when all three are null.
			if (sina == null && rr == null && tx == null) {
				bindInfo.setText("当前帐户未绑定第三方帐户");
			} else {
				bindInfo.setText("当前帐户已绑定第三方帐户");
			}

			if (tx != null) {
				tencenTag.setVisibility(View.VISIBLE);
			}

			if (rr != null) {
				renrenTag.setVisibility(View.VISIBLE);
			}

			if (sina != null) {
				sinaTag.setVisibility(View.VISIBLE);
			}

			// The header avatar and name are only set when a player exists; otherwise the previous
			// contents stay.
			Utils.loadOvalBitmap(usrIcon, player.avatar_url,
					R.drawable.other_default_icon);
			usrName.setText(player.nick_name);
		}
	}

	/**
	 * Handles each of the three binding frames by choosing from three cases: with no player it
	 * starts that account's login flow, if the account is already bound it asks whether to unbind,
	 * and otherwise it starts the bind flow. Login and bind both use request code 1, so their
	 * results come back to onActivityResult.
	 */
	private View.OnClickListener snsClick = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			Player player = DGCInternal.getInstance().getCurrentPlayer();
			Sns.Sina sina = Sns.getInstance().getSina();
			Sns.Renren rr = Sns.getInstance().getRenren();
			Sns.Tencent tx = Sns.getInstance().getTencent();
			switch (v.getId()) {
			case R.id.fl_tx:
				// 腾讯微博
				if (player == null) {
					intent.setClass(getActivity(), AuthTencentActivity.class);
					// This branch passes the mode under the plain "type" key, while the other two
					// use AccountManagerActivity.TYPE.
					intent.putExtra("type",
							AuthTencentActivity.TENCET_TYPE_LOGIN);
					startActivityForResult(intent, 1);
				} else if (tx != null) {
					showUnBindDialogs(R.id.fl_tx);
				} else {
					intent.setClass(getActivity(), AuthTencentActivity.class);
					intent.putExtra("type",
							AuthTencentActivity.TENCET_TYPE_BIND);
					startActivityForResult(intent, 1);
				}
				DSTrackAPI.getInstance().trackEvent("r4");
				break;
			case R.id.fl_sina:
				// 新浪微博
				if (player == null) {
					intent.setClass(getActivity(), AuthSinaActivity.class);
					intent.putExtra(AccountManagerActivity.TYPE,
							AuthSinaActivity.SINA_TYPE_LOGIN);
					startActivityForResult(intent, 1);
				} else if (sina != null) {
					showUnBindDialogs(R.id.fl_sina);
				} else {
					intent.setClass(getActivity(), AuthSinaActivity.class);
					intent.putExtra(AccountManagerActivity.TYPE,
							AuthSinaActivity.SINA_TYPE_BIND);
					startActivityForResult(intent, 1);
				}
				DSTrackAPI.getInstance().trackEvent("r6");
				break;
			case R.id.fl_rr:
				// 人人社区
				if (player == null) {
					intent.setClass(getActivity(), AccountManagerActivity.class);
					intent.putExtra(AccountManagerActivity.TYPE,
							AccountManagerActivity.TYPE_LOGIN_RENREN);
					startActivityForResult(intent, 1);
				} else if (rr != null) {
					showUnBindDialogs(R.id.fl_rr);
				} else {
					intent.setClass(getActivity(), AccountManagerActivity.class);
					intent.putExtra(AccountManagerActivity.TYPE,
							AccountManagerActivity.TYPE_BIND_RENREN);
					startActivityForResult(intent, 1);
				}
				DSTrackAPI.getInstance().trackEvent("r5");
				break;
			}
		}
	};

	/**
	 * flag is the clicked frame's view id; the confirm button maps it to the type string sent to
	 * snsUnBind, and both buttons dismiss the dialog.
	 */
	private void showUnBindDialogs(final int flag) {
		final Activity ctxt = getActivity();
		if (ctxt != null) {
			final Dialog dialog = new Dialog(ctxt, R.style.transparent);
			View view = LayoutInflater.from(ctxt).inflate(
					R.layout.info_modify, null);
			TextView title = (TextView) view.findViewById(R.id.title);
			view.findViewById(R.id.bind_tips).setVisibility(View.VISIBLE);
			title.setText("提示");

			dialog.setContentView(view);
			dialog.show();
			view.findViewById(R.id.save_button).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (R.id.fl_tx == flag) {
								// 腾讯
								snsUnBind("tencent");
							} else if (R.id.fl_sina == flag) {
								// 新浪
								snsUnBind("sina");
							} else if (R.id.fl_rr == flag) {
								// 人人
								snsUnBind("renren");
							}
							if (dialog != null) {
								dialog.dismiss();
							}
						}
					});
			view.findViewById(R.id.cancel_button).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (dialog != null) {
								dialog.dismiss();
							}
						}
					});
		}
	}

	/**
	 * Unbinds the account of the given type for the current player's uid. On success, the binding
	 * header is rebuilt only if the fragment is still attached and its view was created.
	 */
	private void snsUnBind(String type) {
		Player player = DGCInternal.getInstance().getCurrentPlayer();
		SnsModel.snsUBind(player.uid, type, new Callback() {

			@Override
			public void onSuccess(String object) {
				Activity ctxt = getActivity();
				if (ctxt != null && mainView != null) {
					initAccountInfo();
					Toast.makeText(ctxt, "取消绑定成功", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFail(ErrorMsg errorMsg) {
				Activity mContext = getActivity();
				if (mContext != null) {
					Toast.makeText(mContext, "取消绑定失败！", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
	}

	/**
	 * Shows the first topic in the banner without animation, stores its tid as the banner tag for
	 * clicks, and starts rotation when there are two or more topics. It returns early on an empty
	 * list, a missing view or a detached fragment.
	 */
	private void createTopicInfoView() {
		if (liaobaTopicList == null || liaobaTopicList.size() == 0) {
			return;
		}
		if (flThemes == null) {
			return;
		}
		final FragmentActivity fa = getActivity();
		if (fa == null) {
			return;
		}
		// Every rebuild starts again from the first topic, so a refreshed list never leaves
		// topicNum pointing past its end.
		topicNum = 0;
		flThemes.removeAllViews();

		View rl_old = LayoutInflater.from(fa).inflate(R.layout.toptopic_item,
				null);
		TextView title_old = (TextView) rl_old.findViewById(R.id.title);
		TextView content_old = (TextView) rl_old.findViewById(R.id.content);
		ThemeBean themeBean = liaobaTopicList.get(topicNum);
		title_old.setText("[" + themeBean.forumname + "]  " + themeBean.subject);
		content_old.setText(themeBean.message);
		flThemes.setTag(themeBean.tid);
		// The click reads the tid from the tag, not from topicNum, because turnTopic updates the
		// tag to whichever topic has slid in.
		flThemes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Activity mContext = getActivity();
				if (mContext != null) {
					HashMap<String, String> param = new HashMap<String, String>();
					param.put("topic_id", v.getTag().toString());
					DSTrackAPI.getInstance().trackEvent("r7", param);
					Action.getAction(mContext,
							Action.getThemeInforAction(v.getTag().toString()),
							false).doAction();
				}
			}
		});
		flThemes.addView(rl_old);
		// Any pending turn is dropped before scheduling, so repeated rebuilds leave exactly one
		// message in the queue.
		if (liaobaTopicList.size() > 1) {
			turnHandler.removeCallbacksAndMessages(null);
			turnHandler.sendEmptyMessageDelayed(0, TIMEDIFF);
		}
	}

	/**
	 * Message 0 runs turnTopic, which queues the next message 0, forming the rotation loop. Any
	 * other message clears the banner.
	 */
	private Handler turnHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0) {
				turnTopic();
				return false;
			} else {
				if (flThemes != null) {
					flThemes.removeAllViews();
				}
			}
			return true;
		}
	});

	/**
	 * Swaps the banner to the next topic with a slide animation. For example, with 3 topics and
	 * topicNum 0, the outgoing item shows index 0, the incoming item shows index 1 and its tid
	 * becomes the tag, and topicNum ends at 1.
	 */
	private void turnTopic() {
		Activity ctxt = getActivity();
		if (ctxt == null || liaobaTopicList == null
				|| liaobaTopicList.size() < 2) {
			return;
		}
		flThemes.removeAllViews();
		// Old children are dropped so each turn holds only one frame with the outgoing and
		// incoming items.
		flThemes.invalidate();

		FrameLayout frame = new FrameLayout(ctxt);
		FrameLayout.LayoutParams paras = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		paras.gravity = Gravity.CENTER;
		frame.setLayoutParams(paras);

		View rl_old = LayoutInflater.from(ctxt).inflate(R.layout.toptopic_item,
				null);
		TextView title_old = (TextView) rl_old.findViewById(R.id.title);
		TextView content_old = (TextView) rl_old.findViewById(R.id.content);
		ThemeBean defThemeBean = liaobaTopicList.get(topicNum);
		title_old.setText("[" + defThemeBean.forumname + "]  "
				+ defThemeBean.subject);
		content_old.setText(defThemeBean.message);

		View rl_new = LayoutInflater.from(ctxt).inflate(R.layout.toptopic_item,
				null);
		TextView title = (TextView) rl_new.findViewById(R.id.title);
		TextView content = (TextView) rl_new.findViewById(R.id.content);
		// When the current topic is the last one, the incoming item wraps to the first topic.
		if (topicNum + 1 == liaobaTopicList.size()) {
			topicNum = 0;
			ThemeBean themeBean = liaobaTopicList.get(topicNum);
			flThemes.setTag(themeBean.tid);
			title.setText("[" + themeBean.forumname + "]  " + themeBean.subject);
			content.setText(themeBean.message);
		} else {
			ThemeBean themeBean = liaobaTopicList.get(topicNum + 1);
			flThemes.setTag(themeBean.tid);
			title.setText("[" + themeBean.forumname + "]  " + themeBean.subject);
			content.setText(themeBean.message);
		}

		// The outgoing item is added last, so it is drawn on top of the incoming one while it
		// slides away.
		frame.addView(rl_new);
		frame.addView(rl_old);
		flThemes.addView(frame);

		// Both 500 ms animations start together, so one item leaves as the other arrives.
		turnOut(rl_old);
		turnIn(rl_new);
		topicNum++;
		if (topicNum == liaobaTopicList.size()) {
			topicNum = 0;
		}
		// Rescheduling here keeps the loop going; without it the banner would stop after one turn.
		turnHandler.sendEmptyMessageDelayed(0, TIMEDIFF);
	}

	/**
	 * Slides the view down by its own height over 500 ms. fillAfter keeps it at the end position
	 * so it does not snap back over the new item.
	 */
	private void turnOut(View view) {
		TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE,
				0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f);
		anim.setDuration(500);
		anim.setFillAfter(true);
		view.startAnimation(anim);
	}

	/**
	 * Slides the view in from one own height above its place down to its resting position over 500
	 * ms.
	 */
	private void turnIn(View view) {
		TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE,
				0.0f, Animation.ABSOLUTE, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.ABSOLUTE, 0.0f);
		anim.setDuration(500);
		view.startAnimation(anim);
	}

	@Override
	public String getFragmentName() {
		// Class.toString yields "class " followed by the fully qualified name, for example "class
		// com.talvetro.hiledou.fragment.PlazaFragment".
		return PlazaFragment.class.toString();
	}

	/**
	 * 获取聊吧置顶的话题
	 */
	private void loadLiaobaTopTopics() {
		// Fetches top topics on a new thread. A non-empty result replaces the list on the handler
		// thread and is cached. An empty or failed fetch re-renders and re-caches whatever list is
		// already held, and does nothing if that list is empty too.
		new Thread(new Runnable() {

			@Override
			public void run() {
				List<ThemeBean> templist = null;
				try {
					templist = LiaobaModel.getTopLiaobaThemes(getTopicSize);
				} catch (UpdateFailedException e) {
					e.printStackTrace();
				}
				if (templist != null && templist.size() > 0) {
					// A final copy of the result is needed so the posted Runnable can capture it.
					final List<ThemeBean> fetched = templist;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							liaobaTopicList.clear();
							liaobaTopicList.addAll(fetched);
							createTopicInfoView();
						}
					});

					saveTopTopicCache(TOPTHEMES, fetched);
				} else if (liaobaTopicList != null && liaobaTopicList.size() > 0) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							createTopicInfoView();
						}
					});

					saveTopTopicCache(TOPTHEMES, liaobaTopicList);
				}
			}
		}).start();
	}

	/**
	 * 从缓存中获取数据
	 */
	private void loadLiaobaTopTopicsCache() {
		// Reads cached topics on the calling thread. A cache hit is rendered through a post, so
		// the banner is built after this lifecycle callback returns. An empty cache falls back to
		// the network fetch.
		CachedList<ThemeBean> cachedListnet = (CachedList<ThemeBean>) getCachedList(TOPTHEMES);
		liaobaTopicList.clear();
		if (cachedListnet != null) {
			liaobaTopicList.addAll(cachedListnet.getList());
		}
		if (liaobaTopicList != null && liaobaTopicList.size() > 0) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					createTopicInfoView();
				}
			});
		} else {
			loadLiaobaTopTopics();
		}
	}

	/**
	 * 获取聊吧模型墙数据
	 */
	private void loadLiaobaWallPic() {
		// Fetches the liaoba wall on a new thread. An empty or failed fetch keeps the previous
		// list, and only a non-empty list is rendered and cached.
		new Thread(new Runnable() {

			@Override
			public void run() {
				List<Brick> templist = null;
				try {
					templist = LiaobaModel.getPlazaWallpics();
				} catch (UpdateFailedException e) {
					e.printStackTrace();
				}
				if (templist != null && templist.size() > 0) {
					liaobaWallPicList.clear();
					liaobaWallPicList.addAll(templist);
				}
				if (liaobaWallPicList.size() > 0) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							final Activity ctxt = getActivity();
							if (ctxt != null) {
								if (liaobaModelAdapter == null) {
									liaobaModelAdapter = new LiaobaModelAdapter(
											ctxt);
								}
								// The container is emptied first, so a refresh replaces the grid
								// instead of stacking a second one below it.
								if (flLiaoba != null) {
									flLiaoba.removeAllViews();
									flLiaoba.addView(liaobaModelAdapter
											.createGrid(liaobaWallPicList));
								}
							}
						}
					});

					saveWallPicCache(LIAOBAMODELWALL, liaobaWallPicList);
				}
			}
		}).start();
	}

	/**
	 * 从缓存中获取聊吧模型墙数据
	 */
	private void loadLiaobaWallPicsCache() {
		// Reads the liaoba wall from the cache on a new thread and posts a grid built from it. The
		// network fetch runs only when the list is still empty after the read.
		new Thread(new Runnable() {

			@Override
			public void run() {
				CachedList<Brick> cachedListnet = getCachedList(LIAOBAMODELWALL);
				if (cachedListnet != null) {
					liaobaWallPicList.clear();
					liaobaWallPicList.addAll(cachedListnet.getList());
				}
				if (liaobaWallPicList.size() > 0) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							final Activity ctxt = getActivity();
							if (ctxt != null) {
								if (liaobaModelAdapter == null) {
									liaobaModelAdapter = new LiaobaModelAdapter(
											ctxt);
								}
								flLiaoba.addView(liaobaModelAdapter
										.createGrid(liaobaWallPicList));
							}
						}
					});
				} else {
					loadLiaobaWallPic();
				}
			}
		}).start();
	}

	/**
	 * 获取美图联盟墙图片
	 */
	private void loadMeituWallPic() {
		// Fetches meitu wall pictures on a new thread and keeps at most four of them. As with the
		// other loaders, a failed or empty fetch leaves the previous list in place.
		new Thread(new Runnable() {

			@Override
			public void run() {
				List<Brick> templist = null;
				try {
					templist = LiaobaModel.getMeitulianmengWallPics(0, 4);
				} catch (UpdateFailedException e) {
					e.printStackTrace();
				}
				if (templist != null && templist.size() > 0) {
					meituWallPicList.clear();
					// A longer reply is cut to its first four bricks, so the grid shows at most
					// two rows.
					if (templist.size() > 4) {
						meituWallPicList.addAll(templist.subList(0, 4));
					} else {
						meituWallPicList.addAll(templist);
					}
				}
				if (meituWallPicList.size() > 0) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							createMeitu(meituWallPicList);
						}
					});

					saveWallPicCache(MEITULIANMENG, meituWallPicList);
				}
			}
		}).start();
	}

	/**
	 * 从缓存获取美图联盟墙图片
	 */
	private void loadMeituWallPicCache() {
		// Cache-first loader for the meitu grid; an empty cache triggers loadMeituWallPic.
		new Thread(new Runnable() {

			@Override
			public void run() {
				CachedList<Brick> cachedListnet = getCachedList(MEITULIANMENG);
				if (cachedListnet != null) {
					meituWallPicList.clear();
					meituWallPicList.addAll(cachedListnet.getList());
				}
				if (meituWallPicList.size() > 0) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							createMeitu(meituWallPicList);
						}
					});
				} else {
					loadMeituWallPic();
				}
			}
		}).start();
	}

	/**
	 * Lays out bricks in rows of two. Each cell is half the screen width minus 10 px, and its
	 * height follows the brick's aspect ratio. For example, a 720 px screen gives cells 350 px
	 * wide, and a 400×600 brick then gets a 525 px tall image.
	 */
	private void createMeitu(List<Brick> datalist) {
		final Activity mContext = getActivity();
		if (mContext != null) {
			final int width = mContext.getWindowManager().getDefaultDisplay()
					.getWidth()
					/ 2 - 10;
			if (meitucontent != null) {
				meitucontent.removeAllViews();
			}
			// Rows are n/2 rounded up, so 3 bricks give 2 rows and the last row has an empty right
			// cell.
			int rowCount = 0;
			if (datalist.size() % 2 == 0) {
				rowCount = datalist.size() / 2;
			} else {
				rowCount = (datalist.size() / 2) + 1;
			}

			for (int row = 0; row < rowCount; row++) {
				final LinearLayout line = new LinearLayout(mContext);
				line.setOrientation(LinearLayout.HORIZONTAL);

				View view1 = LinearLayout.inflate(mContext, R.layout.meitu_item,
						null);
				LinearLayout.LayoutParams paras1 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// Equal weights split the row between the two cells, with a 7 px margin on each
				// side of the gap and 14 px below each row.
				paras1.weight = 1;
				paras1.rightMargin = 7;
				paras1.bottomMargin = 14;
				view1.setLayoutParams(paras1);
				ImageView icon1 = (ImageView) view1.findViewById(R.id.icon);
				icon1.setScaleType(ImageView.ScaleType.FIT_XY);

				View view2 = LinearLayout.inflate(mContext, R.layout.meitu_item,
						null);
				LinearLayout.LayoutParams paras2 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				paras2.weight = 1;
				paras2.leftMargin = 7;
				paras2.bottomMargin = 14;
				view2.setLayoutParams(paras2);
				ImageView icon2 = (ImageView) view2.findViewById(R.id.icon);
				icon2.setScaleType(ImageView.ScaleType.FIT_XY);

				// The index check handles an odd count. An unfilled cell stays an empty item view
				// but is still added, so the filled left cell keeps half the width.
				if ((row * 2) < datalist.size() && datalist.get(row * 2) != null) {
					final Brick brick = datalist.get(row * 2);
					float ratio = brick.getHeight() * 1.0f / brick.getWidth();
					icon1.setLayoutParams(new LinearLayout.LayoutParams(width,
							(int) (width * ratio)));
					Picasso.Instance().load(brick.getImageUrl())
							.placeholder(R.drawable.game_default).into(icon1);
					view1.setTag(brick);
					view1.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Brick brick = (Brick) v.getTag();
							ActionHelper.doAction(mContext, brick.getAction());
							HashMap<String, String> param = new HashMap<String, String>();
							param.put("topic_id", brick.getId() + "");
							DSTrackAPI.getInstance().trackEvent("r9", param);
						}
					});
				}

				if ((row * 2 + 1) < datalist.size()
						&& datalist.get(row * 2 + 1) != null) {
					final Brick brick = datalist.get(row * 2 + 1);
					float ratio = brick.getHeight() * 1.0f / brick.getWidth();
					icon2.setLayoutParams(new LinearLayout.LayoutParams(width,
							(int) (width * ratio)));
					Picasso.Instance().load(brick.getImageUrl())
							.placeholder(R.drawable.game_default).into(icon2);
					view2.setTag(brick);
					view2.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Brick brick = (Brick) v.getTag();
							ActionHelper.doAction(mContext, brick.getAction());
							HashMap<String, String> param = new HashMap<String, String>();
							param.put("topic_id", brick.getId() + "");
							DSTrackAPI.getInstance().trackEvent("r9", param);
						}
					});
				}

				line.addView(view1);
				line.addView(view2);
				if (meitucontent != null) {
					meitucontent.addView(line);
				}
			}
		}
	}

	/**
	 * 获取当前在玩的游戏
	 */
	private void loadPlayingGame() {
		// Fetches playing games on a new thread. The adapter update is posted through the main
		// handler from DGCInternal and skipped once the view is destroyed. The list is cached only
		// when non-empty.
		new Thread(new Runnable() {

			@Override
			public void run() {
				List<Game> templist = null;
				try {
					templist = GameModel.getPlayingGames();
				} catch (UpdateFailedException e) {
					e.printStackTrace();
				}
				if (templist != null && templist.size() > 0) {
					playingGameList.clear();
					playingGameList.addAll(templist);
				}
				if (playingGameList.size() > 0) {
					DGCInternal.getInstance().getMainHandler()
							.post(new Runnable() {

								@Override
								public void run() {
									if (playingGameAdapter != null) {
										playingGameAdapter.setData(playingGameList);
										playingGameAdapter.notifyDataSetChanged();
									}
								}
							});

					savePlayingGameCache(PLAYINGGAMES, playingGameList);
				}
				// Posted on every path, including failure, because this is the only place that
				// ends an online pull-to-refresh.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						pullScrollView.onRefreshComplete();
					}
				});
			}
		}).start();
	}

	/**
	 * 从缓存中获取当前在玩的游戏
	 */
	private void loadPlayingGameCache() {
		// Cache-first loader for the games list; an empty cache falls back to loadPlayingGame,
		// which also ends any refresh spinner.
		new Thread(new Runnable() {

			@Override
			public void run() {
				CachedList<Game> cachedListnet = getCachedList(PLAYINGGAMES);
				if (cachedListnet != null) {
					playingGameList.clear();
					playingGameList.addAll(cachedListnet.getList());
				}
				if (playingGameList.size() > 0) {
					DGCInternal.getInstance().getMainHandler()
							.post(new Runnable() {

								@Override
								public void run() {
									if (playingGameAdapter != null) {
										playingGameAdapter.setData(playingGameList);
										playingGameAdapter.notifyDataSetChanged();
									}
								}
							});
				} else {
					loadPlayingGame();
				}
			}
		}).start();
	}

	/**
	 * Stores the bricks under the given key in the model cache; the loaders read them back with
	 * getCachedList using the same key. This and the two save methods below are called from the
	 * loader threads.
	 */
	private void saveWallPicCache(String id, List<Brick> briks) {
		CachedList<Brick> cachedList = new CachedList<Brick>(id);
		cachedList.addAll(briks);
		cachedList.save(Hiledou.getInstance_2().getModelCache());
	}

	private void saveTopTopicCache(String id, List<ThemeBean> themes) {
		CachedList<ThemeBean> cachedList = new CachedList<ThemeBean>(id);
		cachedList.addAll(themes);
		cachedList.save(Hiledou.getInstance_2().getModelCache());
	}

	private void savePlayingGameCache(String id, List<Game> games) {
		CachedList<Game> cachedList = new CachedList<Game>(id);
		cachedList.addAll(games);
		cachedList.save(Hiledou.getInstance_2().getModelCache());
	}

	/**
	 * 更新用户资料
	 * 
	 * @param url
	 * @param name
	 */
	private void updateInfo(final String url, final String name,
			final String gender) {
		// The avatar file path is taken from Picasso's disc cache, which is why this runs only
		// after the load listener fires.
		File cacheFile = Picasso.Instance().getFromDiscCache(url);
		if (cacheFile != null) {
			avatarPath = cacheFile.getAbsolutePath();
		}

		HashMap<String, String> map = new HashMap<String, String>();
		// Empty name or gender values are left out of the request, not sent as blanks.
		if (!StringUtil.isEmpty(name)) {
			map.put("nick_name", name);
		}
		if (!StringUtil.isEmpty(gender)) {
			// "男" or "m" map to "m"; any other non-empty value, including "f", maps to "f".
			if ("男".equals(gender) || "m".equals(gender)) {
				map.put("gender", "m");
			} else {
				map.put("gender", "f");
			}
		}
		rquestUpdateMoreInfo(map, avatarPath);
	}

	private void rquestUpdateMoreInfo(final HashMap<String, String> map,
			final String avatarPath) {
		// On success the reply's "result" object becomes the new current Player and the header is
		// rebuilt from it; on failure the server's message is shown as a toast.
		UserModel.requestModifyInfo(map, avatarPath, new Callback() {
			@Override
			public void onSuccess(final String obj) {
				JSONObject jObject = (JSONObject) ((JSONObject) JSONValue
						.parse(obj)).get("result");
				Player mPlayer = new Player(jObject);
				DGCInternal.getInstance().setCurrentPlayer(mPlayer);
				initAccountInfo();
			}

			@Override
			public void onFail(final ErrorMsg obj) {
				DGCInternal.getInstance().makeToast(obj.msg);
			}
		});
	}
}
