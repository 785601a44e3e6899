/*
 * Shows a paged list of comments for either a game or a game set and lets the user post new ones.
 * onCreate reads which source applies from the arguments, onCreateView builds the list, adapter
 * and emoji input plugin, and onActivityCreated loads the first page. loadComment fetches one page
 * on a background thread and posts the results to the UI through a Handler, appending them to
 * listComment. Scrolling to the footer advances the page index and loads the next page, guarded by
 * isLoading. Both send paths may first open a rename dialog, then call sendComment, which on
 * success inserts a local copy at the top of the list.
 */
package com.talvetro.hiledou.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetro.hiledou.BaseActivity;
import com.talvetro.hiledou.BaseWebViewFragment;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.adapter.CommentAdapter;
import com.talvetro.hiledou.beans.Comment;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.beans.GameSet;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.exceptions.UpdateFailedException;
import com.talvetro.hiledou.face.FacePlugIn;
import com.talvetro.hiledou.face.FacesParse;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.models.CommentModel;
import com.talvetro.hiledou.utils.Callback;
import com.talvetro.hiledou.utils.FinishCallBack;
import com.talvetro.hiledou.utils.NetUtil;
import com.talvetro.hiledou.widgets.FooterView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 评论页面
 */
public class CommentFragment extends BaseWebViewFragment {

	private Game mGame; //游戏对象
	private GameSet mGameSet; //集合对象
	private Player mPlayer; //登录对象

	private EditText et_send_content;
	private ListView ll_comment;
	private CommentAdapter commentAdapter;

	/**
	 * Backing list shared with the adapter: fetched pages are appended to it, and a newly posted
	 * comment is inserted at index 0.
	 */
	private List<Comment> listComment=new ArrayList<Comment>(); //评论数据集合

	/**
	 * Page size and zero-based page index. The index is incremented before each next-page load and
	 * stepped back after an empty page while online or after a failure, so the next scroll retries
	 * it: index 2 empty, back to 1, next scroll asks for 2 again.
	 */
	private int commentPageSize=20;
	private int commentCurrentPageIndex=0;

	/**
	 * Set true by the worker thread when a load starts and cleared in its finally block; the
	 * footer callback skips loading while it is true.
	 */
	public boolean isLoading =false;

	private Handler hander=new Handler();
	/**
	 * Holds the page last returned by the worker thread; the runnable posted to the UI reads it
	 * afterwards.
	 */
	List<Comment> templist=null;

	public static final String TAG="COMMENT";
	public static final String GAME="GAME";
	public static final String GAME_SET="GAME_SET";

	/**
	 * Holds GAME or "GAMESET". Any other value leaves the adapter null and makes both send paths
	 * do nothing.
	 */
	private String from; //用于判断来源为游戏还是集合
	private View mEmptyRecord;
	public FooterView footerView;

	public FacePlugIn facePlugIn; //表情图标的Plugin

	/**
	 * Compared against FacesParse.length of the input, not against String.length.
	 */
	public static final  int MAX_LENGTH = 140;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The source type is read under the key "CommentActivity"; a game set object is read under
		// "GAMESET", not under the GAME_SET constant.
		Bundle mBeunble=getArguments();
		if (mBeunble!=null) {
			from=mBeunble.getString("CommentActivity");
			if (from!=null) {

				if (from.equals(GAME)) {
					mGame=(Game)mBeunble.getSerializable(GAME);
				}
				else if (from.equals("GAMESET")){
					mGameSet=(GameSet)mBeunble.getSerializable("GAMESET");
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		try {
			// The returned package info is discarded; a NameNotFoundException is only printed.
			getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		View view=inflater.inflate(R.layout.comment, container,false);

		mLoadingView=view.findViewById(R.id.loading_process);

		mEmptyRecord=view.findViewById(R.id.empty_record);
		((TextView) mEmptyRecord.findViewById(R.id.tv_empty)).setText("赶紧抢占沙发吧！");
		view.findViewById(R.id.no_data_refresh).setVisibility(View.GONE);

		// The emoji plugin is attached to the resizable layout; only a game source is passed to it
		// through setGame.
		facePlugIn = new FacePlugIn(CommentFragment.this, view.findViewById(R.id.resizeLinearLayout), false , false , true);
		facePlugIn.setEditTextHint("发表评论");
		if(from != null && from.equals(GAME)){
			facePlugIn.setGame(mGame);
		}

		facePlugIn.setOnSendButtonClickListener(new FacePlugIn.OnSendButtonClickListener() {
			@Override
			public void onClick(EditText et_send_content, String content) {
				// A null or empty input only shows a toast and sends nothing.
				if  (et_send_content.getText() == null || "".equals(et_send_content.getText().toString())) {
					DGCInternal.getInstance().makeToast(R.string.error_empty_input);
				} else if (FacesParse.length(et_send_content.getText().toString()) > MAX_LENGTH) {	// 内容超过了 140 字
					Toast.makeText(getActivity(), R.string.error_content_too_long, Toast.LENGTH_SHORT).show();
				} else {
					mPlayer = DGCInternal.getInstance().getCurrentPlayer();

					if(mPlayer != null){
						// Matches nicknames made of "player" in any case followed by one or more
						// digits, such as "Player123"; "player" alone or "player12a" do not match.
						// On a match, while no quick nickname is set, the rename dialog opens and
						// the send happens in its onFinish, and the return stops a second send.
						String regex="^([Pp][Ll][Aa][Yy][Ee][Rr])[\\d]+$";
						Pattern p = Pattern.compile(regex);
						Matcher m = p.matcher(mPlayer.nick_name);
						if(m.find() == true && DGCInternal.getInstance().isQuickNickSetted() == false){
							//开启立即设置昵称的对话框
							((BaseActivity)getActivity()).showModifyNickName(mPlayer.nick_name, new FinishCallBack() {
								@Override
								public void onFinish() {
									// The player is read again after the dialog, so the uid sent
									// reflects whatever the dialog left as the current player.
									mPlayer = DGCInternal.getInstance().getCurrentPlayer();
									String playerId="";
									if(mPlayer == null){
										playerId="";
									}else{
										playerId=mPlayer.uid;
									}
									if(from!=null){
										if(from.equals(GAME)){
											sendComment(GAME, null, playerId , mGame.getId(), et_send_content.getText().toString());
										}else if (from.equals("GAMESET")) {
											sendComment("GAMESET", null, playerId, String.valueOf(mGameSet.getId()), et_send_content.getText().toString());
										}
									}
								}
							});
							return;
						}
					}
					// Without a logged-in player the comment is sent with an empty player id.
					String playerId="";
					if(mPlayer == null){
						playerId="";
					}else{
						playerId=mPlayer.uid;
					}

					if(from!=null){
						if(from.equals(GAME)){
							sendComment(GAME, null, playerId , mGame.getId(), et_send_content.getText().toString());
						}else if (from.equals("GAMESET")) {
							sendComment("GAMESET", null, playerId, String.valueOf(mGameSet.getId()), et_send_content.getText().toString());
						}
					}
				}
			}
		});

		facePlugIn.setPluginCallback(new FacePlugIn.PluginCallback() {
			@Override
			public void onPluginClick(final String text) {
				// Same flow as the send button, except the content comes from the plugin's text
				// argument.
				mPlayer = DGCInternal.getInstance().getCurrentPlayer();
				
				if(mPlayer != null){
					String regex="^([Pp][Ll][Aa][Yy][Ee][Rr])[\\d]+$";
					Pattern p = Pattern.compile(regex);
					Matcher m = p.matcher(mPlayer.nick_name);
					if(m.find() == true && DGCInternal.getInstance().isQuickNickSetted() == false){
						//开启立即设置昵称的对话框
						((BaseActivity)getActivity()).showModifyNickName(mPlayer.nick_name, new FinishCallBack() {
							@Override
							public void onFinish() {
								// In this path mPlayer is not read again after the dialog; it
								// keeps the value read before the dialog opened.
								String playerId="";
								if(mPlayer == null){
									playerId="";
								}else{
									playerId=mPlayer.uid;
								}
								if(from!=null){
									if(from.equals(GAME)){
										sendComment(GAME, null, playerId , mGame.getId(), text.toString());
									}else if (from.equals("GAMESET")) {
										sendComment("GAMESET", null, playerId, String.valueOf(mGameSet.getId()), text.toString());
									}
								}
							}
						});
						return;
					}
				}
				String playerId="";
				if(mPlayer == null){
					playerId="";
				}else{
					playerId=mPlayer.uid;
				}

				if(from!=null){
					if(from.equals(GAME)){
						sendComment(GAME, null, playerId , mGame.getId(), text.toString());
					}else if (from.equals("GAMESET")) {
						sendComment("GAMESET", null, playerId, String.valueOf(mGameSet.getId()), text.toString());
					}
				}
			}
		});

		et_send_content = (EditText)view.findViewById(R.id.et_send_content);
		ll_comment = (ListView)view.findViewById(R.id.listview_comment);
		ll_comment.setHeaderDividersEnabled(false);
		ll_comment.setFooterDividersEnabled(false);
		ll_comment.setCacheColorHint(0);
		ll_comment.setFadingEdgeLength(0);
		ll_comment.setFastScrollEnabled(false);
		ll_comment.setScrollingCacheEnabled(false);

		// The footer reports when the list is scrolled to its end; that triggers the next page
		// request.
		footerView=new FooterView(ll_comment, getActivity());
		footerView.setScrollStateToFooterCallBack(new FooterView.OnFooterCallBack() {

			@Override
			public void requestData() {
				// Only one load runs at a time. The page index is advanced before loadComment
				// reads it on the worker thread.
				if (isLoading == false) {
					commentCurrentPageIndex++;
					loadComment();
				}
			}
		});

		if (from != null) {
			if (from.equals(GAME)) {
				// The adapter gets the same list instance that loadComment and sendComment change,
				// plus the game or game set.
				commentAdapter=new CommentAdapter(getActivity() , listComment , mGame);
			} else if (from.equals("GAMESET")) {
				commentAdapter=new CommentAdapter(getActivity(), listComment, mGameSet);
			}
		}

		ll_comment.setAdapter(commentAdapter);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The first call loads page 0, because commentCurrentPageIndex starts at 0.
		ShowLoadingView();
		loadComment();
	}

	/**
	 * 加载评论数据
	 */
	private void loadComment() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					isLoading=true;
					// Clears the previous page before fetching. A non-empty result is appended on
					// the UI thread, and the footer is then restored.
					if (templist != null) {
						templist.clear();
					}
					if (from != null) {

						if (from.equals(GAME)) {
							templist=CommentModel.getComments(mGame.getId(), commentCurrentPageIndex, commentPageSize);
						} else if (from.equals("GAMESET")) {
							templist=CommentModel.getGameSetComments(String.valueOf(mGameSet.getId()), commentCurrentPageIndex, commentPageSize);
						}
					}

					if (templist!=null&&templist.size()>0) {
						hander.post(new Runnable() {

							@Override
							public void run() {

								if (listComment!=null&&commentAdapter!=null) {

									listComment.addAll(templist);
									commentAdapter.setList(listComment);
									commentAdapter.notifyDataSetChanged();
									if (footerView!=null) {
										footerView.restoreState();
									}
								}

							}
						});

					} else {
						// An empty result with nothing loaded yet shows the empty view and
						// disables the list. Otherwise the end of the data has been reached.
						if (listComment!= null && listComment.size() == 0) {
        					showEmpty(mEmptyRecord, true);
        					DGCInternal.getInstance().getMainHandler().post(new Runnable() {

								@Override
								public void run() {
									if (ll_comment != null) {
										ll_comment.setEnabled(false);
									}
								}
							});

						} else {
							if (getActivity() != null) {
								// Only when the network is connected is an empty page treated as
								// the last page: the footer view is removed and the index stepped
								// back. Offline, the index stays where it is.
								if (footerView!=null&&NetUtil.isConnecting(getActivity())) {
									hander.post(new Runnable() {
										
										@Override
										public void run() {
											footerView.lastPageRemoveView();
										}
									});
								}
								//已到最后一页，回退页码
								if(NetUtil.isConnecting(getActivity())){
									commentCurrentPageIndex--;
								}
							}
						}
					}
				} catch (final UpdateFailedException e) {
					// On failure the index is stepped back but never below 0. The empty view shows
					// only if nothing has loaded, and the footer shows the failed state.
					if (commentCurrentPageIndex > 0) {
						commentCurrentPageIndex--;
					}
					hander.post(new Runnable() {

						@Override
						public void run() {
							if (listComment!= null && listComment.size() == 0) {
	        					showEmpty(mEmptyRecord, true);
							}
							if (footerView!=null) {
								footerView.loadFailHideView();
							}
						}
					});
					e.printStackTrace();
				} finally {
					// Runs on the worker thread after every outcome, so the loading flag is
					// cleared even after a failure.
					DissmissLoadingView();
					isLoading = false;
				}
			}
		}).start();
	}

	/**
	 * 发表评论
	 */
	private void sendComment(String from, String pid, final String playerId, String gameId, String content) {
		// The loading view is dismissed in onSuccess, in onFail, and when addComment throws.
		ShowLoadingView();
		try {
			CommentModel.addComment(from, playerId, gameId, content, new Callback() {

				@Override
				public void onSuccess(String object) {
					DissmissLoadingView();
					DGCInternal.getInstance().makeToast("评论成功");
					//评论成功后添加显示最新评论
					Comment c = new Comment();
					// A local copy is built from the current player, falling back to an empty
					// avatar and "游客" when no one is logged in. The created time is seconds since
					// the epoch as a string: 1700000000123 ms becomes "1700000000".
					c.avatar = mPlayer == null ? "" : mPlayer.avatar_url;
					c.playerId = playerId;
					c.nickname = mPlayer == null ? "游客" : mPlayer.nick_name;
					c.comment = content;
					c.device_model = Build.MODEL;
					c.created = Calendar.getInstance().getTimeInMillis()/1000+"";
					// Inserting at 0 and selecting row 0 shows the new comment at the top. The
					// input is then cleared, the empty view hidden and the plugin closed.
					listComment.add(0 , c);
					commentAdapter.setList(listComment);
					commentAdapter.notifyDataSetChanged();
					ll_comment.setSelection(0);
					et_send_content.setText("");
					showEmpty(mEmptyRecord, false);
					facePlugIn.back(true);

					HashMap<String, String> param = new HashMap<String, String>();
					// Here from is the method parameter, not the field. The game set event carries
					// channel and brick_id only when mGameSet is non-null.
					if(from != null){
						if(from.equals(GAME)){
							param.put("game_id", mGame==null ? "" : mGame.getId()+"");
							DSTrackAPI.getInstance().trackEvent("79", param);
						}else if (from.equals("GAMESET")) {
							if(mGameSet != null){
								param.put("channel", DGCInternal.getInstance().getChannelId());
								param.put("brick_id", mGameSet.getId()+"");
							}
							DSTrackAPI.getInstance().trackEvent("v1", param);
						}
					}
				}
				
				@Override
				public void onFail(final Callback.ErrorMsg errorMsg) {
					DissmissLoadingView();
					if(errorMsg.error_code == 605){//605为用户被封
						DGCInternal.getInstance().makeToast(R.string.ban_comment);
					}else{
						DGCInternal.getInstance().makeToast("评论失败");
					}
				}
			});
		} catch (UpdateFailedException e) {
			DissmissLoadingView();
			e.printStackTrace();
		}
	}

	@Override
	public boolean onBackPressed() {
		return super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public String getFragmentNameEx() {
		// The display name this fragment reports through getFragmentNameEx.
		return "游戏评论";
	}
}
