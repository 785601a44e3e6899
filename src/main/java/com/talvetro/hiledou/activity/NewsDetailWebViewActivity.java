/*
 * Shows the news articles for one game in a three-pane, swipeable WebView carousel, with a game
 * info bar and a button to download, install, update or launch the game. onCreate reads the Game
 * and the starting article index from the intent. initialise sets up the header, the three
 * WebViews and the state button, and starts TaskInitialise to refresh the game details. UpdateTask
 * fetches the article list and renders the starting article into one pane. Horizontal flings go
 * through the GestureDetector to TurnLeft or TurnRight. These fill a neighbouring pane, animate it
 * in, and after 500 ms rotate the pane tags and move mCurrentIndex. The activity is a
 * DownloadModel listener from onCreate to onDestroy, so every download or install event repaints
 * the state button through updateGameState.
 */
package com.talvetro.hiledou.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvetro.hiledou.BaseWebViewActivity;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.beans.Category;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.beans.NewsEntry;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.beans.Tag;
import com.talvetro.hiledou.exceptions.UpdateFailedException;
import com.talvetro.hiledou.helpers.ActionHelper;
import com.talvetro.hiledou.http.ServerConfig;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.models.DownloadModel;
import com.talvetro.hiledou.models.GameModel;
import com.talvetro.hiledou.models.LocalAppModel;
import com.talvetro.hiledou.models.NewsModel;
import com.talvetro.hiledou.utils.Console;
import com.talvetro.hiledou.utils.DateUtils;
import com.talvetro.hiledou.utils.GameUtil;
import com.talvetro.hiledou.utils.NetUtil;
import com.talvetro.hiledou.utils.StringUtil;
import com.talvetro.hiledou.utils.Utils;
import com.talvetro.hiledou.widgets.Header;
import com.talvetro.lib.analysis.SkyNetAgent;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 游戏资讯详情
 */
public class NewsDetailWebViewActivity extends
		BaseWebViewActivity implements GestureDetector.OnGestureListener,
		DownloadModel.Listener {
	/**
	 * Message codes for mHandler, which turns a page only when isCanClick allows it.
	 */
	private static final int MSG_TURN_LEFT = 0;
	private static final int MSG_TURN_RIGHT = 1;
	private Game mGame;
	private View mGameInfoView;
	/**
	 * Set by onReceivedError and read in onPageFinished, so a pane whose page failed to load is
	 * not revealed.
	 */
	private boolean is404;
	/**
	 * The pane treated as the current article; onPageFinished makes it visible and the turn
	 * methods replace it with the pane they slide in.
	 */
	private LinearLayout mCurrentNewsLayout;
	/**
	 * Replaced as a whole by UpdateTask; mCurrentIndex indexes into it.
	 */
	private List<NewsEntry> mNews=new ArrayList<NewsEntry>();
	/**
	 * Starts from the "news_index" extra; UpdateTask resets it to 0 when that value is outside the
	 * fetched list.
	 */
	private int mCurrentIndex=0;
	private Header header;
	private RelativeLayout layout=null;
	private UpdateTask task;
	private TextView tv_state;
	private View noNetView;
	/**
	 * True while no page turn is running. onFling clears it before turning, and TurnLeft/TurnRight
	 * set it back on their early return or in their delayed runnable, so flings during the 500 ms
	 * animation are ignored.
	 */
	public boolean isStop = true;

	/**
	 * Also carries the delayed runnables that finish each page turn on the main thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TURN_LEFT:
				if (isCanClick()) {
					TurnLeft();
				}
				break;
			case MSG_TURN_RIGHT:
				if (isCanClick()) {
					TurnRight();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsdetail);
		mLoadingView = findViewById(R.id.loading_process);
		layout=(RelativeLayout) findViewById(R.id.content_view);
		mGameInfoView=findViewById(R.id.rl_game_info);
		// 读取传入的游戏及资讯索引
		Bundle bundle = getIntent().getExtras();
		// Without extras mGame stays null and the activity finishes, since the screen has no game
		// to show.
		if (bundle != null) {
			mGame = (Game) bundle.getSerializable("GAME");
			mCurrentIndex=bundle.getInt("news_index");
		}
		if(mGame==null){
			finish();
		}
		initialise();
		noNetView = findViewById(R.id.no_network_view);
		// Retry button on the no-network view: it fetches again only while connected, otherwise it
		// keeps showing the no-network state.
		noNetView.findViewById(R.id.network_refresh).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(isCanClick()){
						if (NetUtil.isConnecting(NewsDetailWebViewActivity.this)) {
							ShowLoadingView();
							noNetView.setVisibility(View.GONE);
							task = new UpdateTask();
							task.execute();
						} else {
							ShowNonetLoading(noNetView);
						}
					}}
				});

		// When offline at start nothing is fetched; the retry button above is the only path to
		// UpdateTask in that case.
		if (!NetUtil.isConnecting(NewsDetailWebViewActivity.this)) {
			noNetView.setVisibility(View.VISIBLE);
			header = (Header) findViewById(R.id.header);
		} else {
			ShowLoadingView();
			task = new UpdateTask();
			task.execute();
		}

		// Paired with removeDownloadListener in onDestroy, so download events stop reaching this
		// activity once it is gone.
		DownloadModel.getInstance().addDownloadListener(this);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onDestroy() {
		// A cancelled UpdateTask returns early from onPostExecute, so it never touches views of a
		// destroyed activity.
		if (task != null && !task.isCancelled()) {
			task.cancel(true);
		}
		// With mGame null, updateGameState and the state button's click handler do nothing for
		// callbacks that arrive late.
		mGame=null;
		DownloadModel.getInstance().removeDownloadListener(this);
		super.onDestroy();
	}

	private void initGameInfo(Game game) {
		// 游戏图标
		ImageView imgIcon = (ImageView) findViewById(R.id.gameIcon);

		// 游戏评分
		RatingBar ratingBar = (RatingBar) findViewById(R.id.gameRating);
		// 游戏名称
		TextView textName = (TextView) findViewById(R.id.gameName);
		// 游戏大小 //游戏分类
		TextView textSize = (TextView) findViewById(R.id.gameSize);
        textName.setText(game.getName());
		
		// Builds "category | size" when a category exists, else the size alone; both use
		// StringUtil.size on the game's size.
		Category category = game.getCategory();
		if(category!=null)
		{
		 textSize.setText(category.getName()+" | "+StringUtil.size(mGame.getSize()));
		}else
		{
		 textSize.setText(StringUtil.size(mGame.getSize()));
		}
		// The rating bar is made visible only for a non-null rating; otherwise it keeps its layout
		// visibility.
		if(game.getRating()!= null){
			ratingBar.setRating(game.getRating());
			ratingBar.setVisibility(View.VISIBLE);
		} 
		// Any tag whose type equals "1" reveals the poujie view; repeated matches just set it
		// visible again.
		if(game.getTags()!=null){
			for (int i = 0; i < game.getTags().size(); i++) {
				Tag tag = game.getTags().get(i);
				if (tag.type.compareTo("1") == 0) {
					findViewById(R.id.poujie).setVisibility(View.VISIBLE);
				}
			}
		}

		// 加载游戏图标
		Picasso.Instance()
				.load(game.getIcon())
				.placeholder(R.drawable.game_default)
				.into(imgIcon);
	}

	private void initialise() {
		header=(Header) findViewById(R.id.header);
		header.setLeftBtn(R.drawable.btn_back_dark,new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// The info bar and the news title appear only when a game was passed in.
		if(mGame!=null){
			mGameInfoView.setVisibility(View.VISIBLE);
			header.setTitle(getString(R.string.game_news));
		}
		else{
			mGameInfoView.setVisibility(View.GONE);
		}
		// Left pane is the default current pane until UpdateTask picks one from the starting
		// index.
		mCurrentNewsLayout=(LinearLayout) findViewById(R.id.news_left);
		// Refreshes mGame in the background; the info bar is filled in its onPostExecute.
		new TaskInitialise().execute();
		// The turn methods find panes by these role tags, not by id, and rotate the tags between
		// the three views, so after a few turns news_left need not hold the left_web tag.
		findViewById(R.id.news_left).setTag(TAG_LEFT_WEB);
		findViewById(R.id.news_center).setTag(TAG_MIDDLE_WEB);
		findViewById(R.id.news_right).setTag(TAG_RIGHT_WEB);
		initialseWebView((WebView) findViewById(R.id.news_left)
				.findViewById(R.id.webview_news));
		initialseWebView((WebView) findViewById(R.id.news_center)
				.findViewById(R.id.webview_news));
		initialseWebView((WebView) findViewById(R.id.news_right)
				.findViewById(R.id.webview_news));
		
		//下载状态
		tv_state = (TextView) findViewById(R.id.tv_state);
		// The action depends on the DownloadModel state code. 190 and 192 stop the download. 200,
		// 949, 950, 952 and 954 call mGame.excute and log events. 948 and 953 do nothing. Any
		// other code falls to an install check that updates, launches or starts a download.
		tv_state.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(mGame!=null){
				HashMap<String, String> param = new HashMap<String, String>();
				int status = DownloadModel.getInstance().getState(mGame.getPackageName());
				Player player = null;
				switch (status) {
				case 190:
				{
					DownloadModel.getInstance().stop(mGame);
				}
					break;

				case 192: {
					DownloadModel.getInstance().stop(mGame);
				}
					break;

				// Same group of codes that updateGameState labels for install; event "67" is
				// tracked with the game id.
				case 200:
				case 949:
				case 950:
				case 952:
				case 954: {
					mGame.excute(NewsDetailWebViewActivity.this);

					// 统计参数
					param.put("game_id", mGame.getId() + "");
					DSTrackAPI.getInstance().trackEvent("67", param);
					//
					HashMap<String, String> params = new HashMap<String, String>();
					player = DGCInternal.getInstance().getCurrentPlayer();
					params.put("USER_ID",
							(player == null ? "" : player.uid));
					params.put("GAME_NAME", mGame.getName());
					params.put("GAME_CATEGORIES", (mGame.getCategory() == null ? "" : mGame.getCategory().getName()));
					SkyNetAgent.logEvent(
							"EVENT_COMMON_SEARCH_GAME_DOWNLOAD_INSTALL", params);
				}
					break;

				case 948:
				case 953:
					break;

				// Reached for codes outside the cases above, including the -1 that updateGameState
				// treats as not in the download list.
				default: {
					if (LocalAppModel.isGameInstalled(mGame
							.getPackageName())) {
						// An installed version lower than the listed one counts as an update: for
						// example, installed 5 and listed 7 starts a download, while 7 and 7
						// launches the game.
						if (LocalAppModel.getVersionCode(mGame
								.getPackageName()) < mGame
								.getVersionCode()) {
							DownloadModel.getInstance().start(mGame);
							
							DGCInternal.getInstance().makeToast(
									R.string.start_download);
							
							player = DGCInternal.getInstance()
									.getCurrentPlayer();
							HashMap<String, String> params = new HashMap<String, String>();
							params.put(
									"USER_ID",
									(player == null ? "" : player.uid));
							params.put("GAME_NAME", mGame.getName());
							params.put("DOWNLOAD_FROM_GAMEDETAIL",
									"DOWNLOAD_FROM_SEARCH");
							SkyNetAgent.logEvent(
									"EVENT_COMMON_DOWNLOAD", params);
							
							HashMap<String, String> params1 = new HashMap<String, String>();
							params1.put("USER_ID",
									(player == null ? "" : player.uid));
							params1.put("GAME_NAME", mGame
									.getName());
							params1.put("GAME_CATEGORIES", (mGame.getCategory() == null ? "" : mGame.getCategory().getName()));
							SkyNetAgent
									.logEvent(
											"EVENT_COMMON_SEARCH_GAME_DOWNLOAD",
											params1);
							
							param.put("game_id", mGame.getId() + "");
							DSTrackAPI.getInstance().trackEvent("65",
									param);
						} else {
							// 游戏程序启动统计操作
							param.put("game_id", mGame.getId() + "");
							DSTrackAPI.getInstance().trackEvent(
									"66",
									param);

							GameUtil.excute(NewsDetailWebViewActivity.this,
									mGame);
						}
					} else {
						// 游戏程序下载统计操作
						param.put("game_id", mGame.getId() + "");
						DSTrackAPI.getInstance().trackEvent(
								"77",
								param);
						
						// With the no-Wi-Fi notice enabled, the dialog takes over the start
						// decision, and none of the download events below are logged here.
						if (DGCInternal.getInstance().isNoWIFInotify()) {
							Utils.showNOWIFInotifyDialog(
									NewsDetailWebViewActivity.this,
									mGame, null);
						} else {
							DownloadModel.getInstance().start(mGame);
							
							DGCInternal.getInstance().makeToast(
									R.string.start_download);
							
							player = DGCInternal.getInstance()
									.getCurrentPlayer();
							HashMap<String, String> params = new HashMap<String, String>();
							params.put(
									"USER_ID",
									(player == null ? "" : player.uid));
							params.put("GAME_NAME", mGame.getName());
							params.put("DOWNLOAD_FROM_GAMEDETAIL",
									"DOWNLOAD_FROM_SEARCH");
							SkyNetAgent.logEvent(
									"EVENT_COMMON_DOWNLOAD", params);
							
							HashMap<String, String> params1 = new HashMap<String, String>();
							params1.put("USER_ID",
									(player == null ? "" : player.uid));
							params1.put("GAME_NAME", mGame
									.getName());
							params1.put("GAME_CATEGORIES", (mGame.getCategory() == null ? "" : mGame.getCategory().getName()));
							SkyNetAgent
									.logEvent(
											"EVENT_COMMON_SEARCH_GAME_DOWNLOAD",
											params1);
						}
					}
				}
				}
			}}
		});
		// Paints the button once at start; afterwards the DownloadModel callbacks repaint it.
		updateGameState();
	}
	
	/**
	 * 处理ＷebView的一些设置　
	 */
	private void initialseWebView(WebView view) {
		// 支持JavaScript
		view.getSettings().setJavaScriptEnabled(true);
		// 自动加载图片
		view.getSettings().setLoadsImagesAutomatically(
				DGCInternal.getInstance().isShowIconAndCapture());
		view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		view.getSettings().setUserAgentString(ServerConfig.getUseragent());
		// 注册供页面调用的本地对象
		view.addJavascriptInterface(new LNativeObject(), "iDS");
		view.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				ActionHelper.doAction(NewsDetailWebViewActivity.this, url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The current pane is revealed only when no load error was recorded.
				if (!is404) {
					if (mCurrentNewsLayout != null) {
						mCurrentNewsLayout.setVisibility(View.VISIBLE);
					}
					is404 = false;
				}
				// The loading view is dismissed on both success and error, so it cannot stay up
				// after a failed load.
				DissmissLoadingView();
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				is404 = true;
				DissmissLoadingView();
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});

		view.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				// Page console output is logged and also passed to checkPage, so page scripts can
				// report their status through console messages.
				Console.poke(consoleMessage.message());
				checkPage(consoleMessage.message());
				return super.onConsoleMessage(consoleMessage);
			}
		});
	}
	
	
	/**
	 * Renders article `current` into the pane by wrapping its body in a full HTML page with fixed
	 * styling. For an index outside mNews the pane is only made visible and keeps its old content.
	 */
	private void initialseWebviewContent(LinearLayout linear,int current)
	{
		linear.setVisibility(View.VISIBLE);
		WebView view=(WebView) linear.findViewById(R.id.webview_news);
		view.setOnTouchListener(mOnTouchListener);
		Log.e("newsDetail", "0 current "+current+" news size "+mNews.size());
		if(current>=0&&current<mNews.size())
		{
			Log.e("newsDetail", "1 current "+current+" news size "+mNews.size());
			TextView newsTitle=(TextView) linear.findViewById(R.id.newsTitle);
			TextView newsDate=(TextView) linear.findViewById(R.id.newsDate);
			StringBuffer sheader = new StringBuffer(
			"<!DOCTYPE html><head xmlns='http://www.w3.org/1999/html' xmlns='http://www.w3.org/1999/html'><title>游戏资讯</title>");
			sheader.append("<meta charset='utf-8'/>");
			sheader.append("<meta content='yes' name='apple-mobile-web-app-capable'/>");
			sheader.append("<meta content='black' name='apple-mobile-web-app-status-bar-style'/>");
			sheader.append("<meta content='telephone=no' name='format-detection'/>");
			sheader.append("<meta content='email=no' name='format-detection'/>");
			sheader.append("<meta name='viewport' content='width=device-width,initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0 ,user-scalable=no,target-densitydpi=high-dpi'/>");
			// The !important rules override the article's inline styles, forcing one font, size,
			// color and left alignment, and img max-width keeps pictures within the screen width.
			sheader.append("<style type='text/css'>html,body{margin: 0px;padding: 0px;}body{margin: 20px 10px 0px 10px;}body,body *{font-family: 'Simsun' !important; font-weight: normal !important; font-size: 22px !important;color: #333333 !important;text-align: left !important;text-indent: 0em !important;}img{max-width: 100%;}</style></head><body>");
			String bodyString=mNews.get(current).getBody();
			String htmlData=sheader.toString()+bodyString+"</body></html>";
			newsTitle.setText(mNews.get(current).getTitle());
			// The publish date is in seconds, so it is scaled to milliseconds in long arithmetic.
			// For example, 1500000000 becomes 1500000000000, which would overflow an int
			// multiplication.
			newsDate.setText("来自游娱网  "+DateUtils.getYYYY_MM_DD(mNews.get(current).getPublishDate()*1000L));
			view.setHorizontalScrollBarEnabled(false);// 水平不显示
			view.setVerticalScrollBarEnabled(true); // 垂直显示
			// HTML is loaded as data with a null base URL, so nothing is fetched for the page
			// itself.
			view.loadDataWithBaseURL(null, htmlData, "text/html", "utf-8",null);
		}
	}

	private class LNativeObject extends NativeObject {
		private LNativeObject() {
			super();
		}

		@JavascriptInterface
		public void shareActivity(String name, String icon) {
		}
	}

	private class LNativeObject2 extends NativeObject {
		private LNativeObject2() {
			super();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected boolean needListenWebDownload() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A fling counts as horizontal when it travels more than 150 px sideways and under 100 px
		// vertically. Dragging from x=400 to x=200 gives 200, which moves to the next article;
		// dragging the other way moves to the previous one.
		if(e1.getX()-e2.getX()>150 &&Math.abs(e1.getY()-e2.getY())<100){
			if(isCanClick()&& isStop){
				isStop = false;
				TurnRight();
			}
			// The fling is consumed even when a turn is refused, so the WebView does not also
			// react to it.
			return true;
		} else if(e1.getX()-e2.getX()<-150 && Math.abs(e1.getY()-e2.getY())<100){
			if(isCanClick()&& isStop){
				isStop = false;
				TurnLeft();
			}
			return true;
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	
	
	
	/**
	 * The activity is both the context and the listener; only onFling does any work.
	 */
	private GestureDetector mGestureDetector = new GestureDetector(this);
    
	/**
	 * Attached to each pane and its WebView. When the detector does not consume an event, the
	 * WebView still receives it, so vertical scrolling keeps working.
	 */
	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);	
		}
	};

	@Override
	public void onShowPress(MotionEvent e) {	
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	private void TurnRight(){

		// Nothing to turn to at the last article or with fewer than two articles; isStop is
		// released so later flings still work.
		if( mCurrentIndex >= mNews.size() - 1 || mNews.size()<2){
			isStop = true;
			return ;
		}
		LinearLayout linear=null;
		LinearLayout linearCenter=null;
		// At index 0 the current article sits in the left pane, so the middle pane receives the
		// next one. Otherwise the current article sits in the middle pane and the right pane
		// receives it.
		if(mCurrentIndex==0)
		{
			linear=(LinearLayout)layout.findViewWithTag(TAG_LEFT_WEB);
			linearCenter=(LinearLayout)layout.findViewWithTag(TAG_MIDDLE_WEB);			
		}else 
		{
			linear=(LinearLayout)layout.findViewWithTag(TAG_MIDDLE_WEB);
			linearCenter=(LinearLayout)layout.findViewWithTag(TAG_RIGHT_WEB);						
		}
		linearCenter.setVisibility(View.VISIBLE);
		if(mCurrentIndex<mNews.size()-1){
			initialseWebviewContent(linearCenter, mCurrentIndex+1);
		}else
		{
			initialseWebviewContent(linearCenter,mCurrentIndex);
		}
		linearCenter.setOnTouchListener(mOnTouchListener);
		mCurrentNewsLayout=linearCenter;
		starAnimation(linear, linearCenter, true);
		// After the 500 ms slide, inside the list the tags rotate left to right, middle to left
		// and right to middle, so the pane just shown becomes middle again. For example, going
		// from index 2 to 3 in a list of 5 leaves article 3 in the middle_web pane.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(mCurrentIndex > 0 && mCurrentIndex < mNews.size() - 1){
					LinearLayout webleft = ((LinearLayout)layout.findViewWithTag(TAG_LEFT_WEB));
					((LinearLayout)layout.findViewWithTag(TAG_MIDDLE_WEB)).setTag(TAG_LEFT_WEB);
					((LinearLayout)layout.findViewWithTag(TAG_RIGHT_WEB)).setTag(TAG_MIDDLE_WEB);
					webleft.setTag(TAG_RIGHT_WEB);
					
					((LinearLayout)layout.findViewWithTag(TAG_LEFT_WEB)).setVisibility(View.INVISIBLE);
					((LinearLayout)layout.findViewWithTag(TAG_RIGHT_WEB)).setVisibility(View.INVISIBLE);
					mCurrentIndex += 1;
					
				}else if(mCurrentIndex != 0 && mCurrentIndex == mNews.size() - 2){ //最后一条新闻时
					mCurrentIndex += 1;
					((LinearLayout)layout.findViewWithTag(TAG_LEFT_WEB)).setVisibility(View.INVISIBLE);
					((LinearLayout)layout.findViewWithTag(TAG_MIDDLE_WEB)).setVisibility(View.INVISIBLE);
				}else if(mCurrentIndex == 0){ //第一条新闻时
					mCurrentIndex += 1;
					((LinearLayout)layout.findViewWithTag(TAG_LEFT_WEB)).setVisibility(View.INVISIBLE);
					((LinearLayout)layout.findViewWithTag(TAG_RIGHT_WEB)).setVisibility(View.INVISIBLE);
				}
				isStop = true;
			}
		}, 500);
	}
	
	private void TurnLeft(){

		// Nothing to turn to at the first article or with fewer than two articles.
		if(mCurrentIndex <= 0 || mNews.size()<2){
			isStop = true;
			return ;
		}
		LinearLayout linear=null;
		LinearLayout linearCenter=null;
		// Pane choice: with two articles the previous one goes into the left pane. At the last
		// index the middle pane replaces the right. Otherwise the left pane replaces the middle.
		if (mNews.size()==2) {//新闻只有两条时
			linear=(LinearLayout)layout.findViewWithTag(TAG_MIDDLE_WEB);
			linearCenter=(LinearLayout)layout.findViewWithTag(TAG_LEFT_WEB);						
		}else if(mCurrentIndex == mNews.size() - 1){ //当前索引为最后一条时
			linear=(LinearLayout)layout.findViewWithTag(TAG_RIGHT_WEB);
			linearCenter=(LinearLayout)layout.findViewWithTag(TAG_MIDDLE_WEB);
		}else {
			linear=(LinearLayout)layout.findViewWithTag(TAG_MIDDLE_WEB);
			linearCenter=(LinearLayout)layout.findViewWithTag(TAG_LEFT_WEB);						
		}
		linearCenter.setVisibility(View.VISIBLE);
		linearCenter.setOnTouchListener(mOnTouchListener);
		if(mCurrentIndex>0){
			initialseWebviewContent(linearCenter, mCurrentIndex-1);
		}else
		{
			initialseWebviewContent(linearCenter,mCurrentIndex);
		}
		mCurrentNewsLayout=linearCenter;
		starAnimation(linear, linearCenter, false);
		// After the slide, for mid-list indices the tags rotate the other way (right to left,
		// middle to right, left to middle), so the previous article ends up in the middle_web
		// pane. The edge cases only hide the panes no longer shown.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(mNews.size() == 2){ // 只有两条新闻时
					((LinearLayout)layout.findViewWithTag(TAG_RIGHT_WEB)).setVisibility(View.INVISIBLE);
					((LinearLayout)layout.findViewWithTag(TAG_MIDDLE_WEB)).setVisibility(View.INVISIBLE);
					mCurrentIndex -= 1;
				}else if(mCurrentIndex > 0 && mCurrentIndex < mNews.size() - 1){
					LinearLayout webRight = ((LinearLayout)layout.findViewWithTag(TAG_RIGHT_WEB));
					((LinearLayout)layout.findViewWithTag(TAG_MIDDLE_WEB)).setTag(TAG_RIGHT_WEB);
					((LinearLayout)layout.findViewWithTag(TAG_LEFT_WEB)).setTag(TAG_MIDDLE_WEB);
					webRight.setTag(TAG_LEFT_WEB);
					
					((LinearLayout)layout.findViewWithTag(TAG_LEFT_WEB)).setVisibility(View.INVISIBLE);
					((LinearLayout)layout.findViewWithTag(TAG_RIGHT_WEB)).setVisibility(View.INVISIBLE);
					mCurrentIndex -= 1;
					
				}else if(mCurrentIndex == 1){ //第二条新闻时
					((LinearLayout)layout.findViewWithTag(TAG_RIGHT_WEB)).setVisibility(View.INVISIBLE);
					((LinearLayout)layout.findViewWithTag(TAG_MIDDLE_WEB)).setVisibility(View.INVISIBLE);
					mCurrentIndex -= 1;
				}else if(mCurrentIndex == mNews.size() - 1){ //最后一条新闻时
					mCurrentIndex -= 1;
					((LinearLayout)layout.findViewWithTag(TAG_LEFT_WEB)).setVisibility(View.INVISIBLE);
					((LinearLayout)layout.findViewWithTag(TAG_RIGHT_WEB)).setVisibility(View.INVISIBLE);
				}
				isStop=true;
			}
		}, 500);
	}
	
	/**
	 * Maps the direction to the animation code passed to Utils.slideOut and slideIn: 1 when moving
	 * to the next article, 0 when moving back.
	 */
	private void starAnimation(LinearLayout linearOut,LinearLayout linearIn,boolean RtoLeft){
		int Anmation ;
		if(RtoLeft){
			Anmation = 1;
		}
		else{
			Anmation= 0;
		}
		Utils.slideOut(linearOut, Anmation);
		Utils.slideIn(linearIn, Anmation);
	}
	
	
	/** ************************************ 异步任务部分 *************************************************** */
	private static final String TAG_LEFT_WEB="left_web";
	/**
	 * These role tags are moved between the three pane views by the turn methods; TAG_LEFT_WEB and
	 * TAG_RIGHT_WEB always mark the panes off screen after a mid-list turn.
	 */
	private static final String TAG_MIDDLE_WEB="middle_web";
	private static final String TAG_RIGHT_WEB="right_web";

	/**
	 * Reloads the full game by its id. On UpdateFailedException mGame keeps the copy from the
	 * intent, and onPostExecute still fills the info bar from it.
	 */
	private class TaskInitialise extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (mGame != null) {
					mGame = GameModel.getGame(NewsDetailWebViewActivity.this,
							Long.parseLong(mGame.getId()));
				}
			} catch (UpdateFailedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// 页面已销毁或未取到游戏时不再刷新游戏信息
			if (mGame != null) {
				initGameInfo(mGame);
			}
		}
	}

	private class UpdateTask extends AsyncTask<Void, Void, String[]> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String[] doInBackground(Void... params) {
			// 切换加载状态为进度条加载中
			ShowLoadingView();
			showEmpty(layout,false);
			try {
				// If the fetch throws, mNews keeps its previous contents (empty on the first run),
				// and onPostExecute then shows the empty state.
				mNews=NewsModel.getAllNewsDetail(getActivity(), mGame);
			} catch (UpdateFailedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// Tasks cancelled by onDestroy or ReloadData leave the views untouched.
			if (isCancelled()) {
				return;
			}
			// A null or empty list shows the empty view instead of an article.
			if(mNews!=null&&mNews.size()>0){
				if(mCurrentIndex>=0&&mCurrentIndex<mNews.size()){
					// Pane choice matches the turn methods: first article left, last article
					// right, anything else center.
					if(mCurrentIndex == 0){ // 如果第一条新闻
						mCurrentNewsLayout=(LinearLayout) findViewById(R.id.news_left);
					}else if(mCurrentIndex == mNews.size() - 1){ //如果最后一条新闻
						mCurrentNewsLayout=(LinearLayout) findViewById(R.id.news_right);
					}
					else{
						mCurrentNewsLayout=(LinearLayout) findViewById(R.id.news_center);
					}
				}else{ //如果传进来的索引超出新闻数量的话
					// The index falls back to 0, but mCurrentNewsLayout keeps its earlier pane,
					// which on the first run is the left pane chosen in initialise.
					mCurrentIndex = 0;
				}
				initialseWebviewContent(mCurrentNewsLayout, mCurrentIndex);
			}
			else {
				showEmpty(layout,true);
			}	
			DissmissLoadingView();
		}
	}
	
	
	@Override
	public void ReloadData() {
		// Any running fetch is cancelled first, so only the newest task updates the screen.
		if (task != null && !task.isCancelled()) {
			task.cancel(true);
		}
		task = new UpdateTask();
		task.execute();
		super.ReloadData(); 
	}
	/** *********************************** 异步任务部分 end************************************ */

	/******************************************************* 对游戏的状态监测刷新*****************************************************************************/
	@Override
	public void onStart(Game game) {
		// The callbacks ignore which game or package fired them, so any download event repaints
		// this screen's button from mGame's current state.
		updateGameState();
	}

	@Override
	public void onUpdate(Game game) {
		updateGameState();
	}

	@Override
	public void onStop(Game game) {
		updateGameState();
	}

	@Override
	public String getGamePackageName() {
		return null;
	}

	@Override
	public void onAdd(Game game) {
		updateGameState();
	}

	@Override
	public void onPending(Game game) {
		updateGameState();
	}

	@Override
	public void onInstalled(String packageName) {
		updateGameState();
	}
	
	@Override
	public void onUninstalled(String packageName) {
		updateGameState();
	}

	@Override
	public void onSilentInstalling(Game game) {
		updateGameState();
	}
	
	@Override
	public void onSilentInstallFailed(Game game) {
		updateGameState();
	}
	private void updateGameState() {
		if (mGame != null) {
			// The state comes from DownloadModel by package name. Its copy of the game is
			// preferred because it carries download progress.
			int status = DownloadModel.getInstance().getState(mGame.getPackageName());
			Game game = DownloadModel.getInstance().getGame(mGame.getPackageName());
			if (game == null) {
				game = mGame; // not in the download list: -1, shown by its install state
			}
			if(game!=null){
				switch (status) {
				// Not in the download list: installed and older than the listed version shows
				// update, installed shows launch, and not installed shows download.
				case -1:{
					if (game != null && game.getPackageName() != null) {
						if (LocalAppModel.isGameInstalled(game
								.getPackageName())) {
							if (tv_state != null) {
								// 已经安装游戏，但出现版本更新
								if (LocalAppModel.getVersionCode(game
										.getPackageName()) < game.getVersionCode()) {
									tv_state.setText("更新");
									tv_state.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_update, 0, 0);
									tv_state.setTextColor(getResources().getColor(R.color.download_state_update));
								} else {
									// 已安装，显示启动
									tv_state.setText("启动");
									tv_state.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_start, 0, 0);
									tv_state.setTextColor(getResources().getColor( R.color.download_state_start));
								}
							}

						} else {
							if (tv_state != null) {
								// 尚未安装，显示下载
								tv_state.setVisibility(View.VISIBLE);
								tv_state.setText("下载");
								tv_state.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_download, 0, 0);
								tv_state.setTextColor(getResources().getColor( R.color.download_state_default));
							}
						}
					}
				}
				break;
				case 190:
				{
					tv_state.setText("等待中");
					tv_state.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_suspend, 0, 0);
					tv_state.setTextColor(getResources().getColor(R.color.download_state_suspend));
				}
				break;
				case 192:{
					// Shows the download copy's progress, for example 42 becomes "42%".
					tv_state.setText(game.getPercentInt() + "%");
					tv_state.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_suspend, 0, 0);
					tv_state.setTextColor(getResources().getColor(R.color.download_state_suspend));
				}
				break;
				case 200:
				case 949:
				case 950:
				case 952:
				case 954:
				{
					if (tv_state != null) {
						//显示--安装
						tv_state.setVisibility(View.VISIBLE);
						tv_state.setText("安装");
						tv_state.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_install, 0, 0);
						tv_state.setTextColor(getResources().getColor( R.color.download_state_install));
					}
				}
				break;
				// This code hides the button entirely; the branches that set it VISIBLE bring it
				// back on a later state change.
				case 948:
					if (tv_state != null) {
						tv_state.setVisibility(View.GONE);
					}
					break;
				case 953:
					tv_state.setText(R.string.installing);
					tv_state.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_install, 0, 0);
					tv_state.setTextColor(getResources().getColor(R.color.download_state_install));
					break;
				// Any other code shows the resume label with the download icon.
				default:{
					if (tv_state != null) {
						// 显示继续
						tv_state.setVisibility(View.VISIBLE);
						tv_state.setText("继续");
						tv_state.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_download, 0, 0);
						tv_state.setTextColor(getResources().getColor( R.color.download_state_suspend));
					}
				}
				break;
				}
			}
		}
	}

}
