/*
 * Shows the details of one game, read as a Serializable under "GAME" from the arguments: a
 * screenshot gallery with dot indicators, a line with version, size, download count and date,
 * expandable description and guide text, security tags, up to two news rows and a strip of related
 * games. onCreate reads the game, onCreateView inflates the layout and wires the gallery, and
 * onActivityCreated calls initGameInfo. initGameInfo binds every child view through the root view,
 * fills the parts it can fill at once, then starts two worker threads for news and related games.
 * Those threads post their view changes back through one Handler, and only while the fragment is
 * still added. Screenshots load through Picasso with a transform that turns tall images sideways,
 * and the first image to load fixes the height of gallery items made after it.
 */
package com.talvetro.hiledou.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvetro.hiledou.BaseFragment;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.activity.GameInfoActivity;
import com.talvetro.hiledou.activity.InformationActivity;
import com.talvetro.hiledou.activity.LargePhotoViewActivity;
import com.talvetro.hiledou.activity.NewsDetailWebViewActivity;
import com.talvetro.hiledou.adapter.RecmdGameAdapter;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.beans.NewsEntry;
import com.talvetro.hiledou.beans.Tag;
import com.talvetro.hiledou.exceptions.UpdateFailedException;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.models.GameModel;
import com.talvetro.hiledou.models.NewsModel;
import com.talvetro.hiledou.utils.Console;
import com.talvetro.hiledou.utils.DateUtils;
import com.talvetro.hiledou.utils.StringUtil;
import com.talvetro.hiledou.utils.Utils;
import com.talvetro.hiledou.widgets.ExpandHorizontalListView;
import com.talvetro.hiledou.widgets.ViewPagerGallery;
import com.talvetro.hiledou.widgets.quickaction.SecurityTipView;
import com.squareup.picasso.Listener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BriefFragment extends BaseFragment{

	public static final String TAG = "BRIEF";
	
	private TextView tv_desc;
	private TextView tv_updateinfo;
	private TextView tv_gonglue;
	private TextView tv_desc_open;
	private TextView tv_updateinfo_open;
	private TextView tv_gonglue_open;
	private TextView tv_morenews;
	private TextView tv_virus;
	private TextView tv_advertisement;
	private TextView tv_charge;
	private ImageView tv_sercurity_open;
	private TextView tv_gotop;

	private LinearLayout ll_screenPointer;
	private ViewPagerGallery galleryScreenshots;
	private ExpandHorizontalListView guessLikeView;
	private LinearLayout ll_infos;
	private ScrollView scroll_gameinfo;
	private TextView mVersion, mSize, mPublishDate, mDownloadCount;
	private View ll_info, ll_desc, ll_updateinfo, ll_gonglue, ll_recommand, ll_morenews, security_bar_view;

	/**
	 * Root ScrollView inflated in onCreateView. initGameInfo finds every child through it, so it
	 * needs onCreateView to have run first. It is set to null in onDestroyView.
	 */
	public ScrollView view;
	/**
	 * Set in onActivityCreated before initGameInfo runs. The news worker thread, createNewsView
	 * and the related-games adapter all read it.
	 */
	private FragmentActivity mContext;
	private RecmdGameAdapter guessLikeAdapter;
	/**
	 * Holds one dot per screenshot, rebuilt by createShotsPointer. It is empty when there are
	 * fewer than two screenshots, and checkPointer then highlights nothing.
	 */
	private List<ImageView> pointers = new ArrayList<ImageView>();
	/**
	 * Holds the full-size URLs built by getLargeUrls, in the same order as the gallery positions,
	 * so a tapped position indexes the same picture.
	 */
	private List<String> largeUrls = new ArrayList<String>();
	private Game mGame;
	private WindowManager mWindowManager;
	private int screenWidth;

	/**
	 * Is true when the display is wider than 480 px. The screenshot transform then scales bitmaps
	 * by 1.5.
	 */
	private boolean isLargeDPI = false;

	/**
	 * Each section starts collapsed (false). Every click flips its flag after reading it, so true
	 * means the section is currently expanded.
	 */
	private boolean isdescOpen, isupdateInofOpen, isGonglueOpen, isSecurityOpen;
	private List<Game> recommandGames;
	/**
	 * Built with no Looper argument, so it binds to the thread that creates the fragment. The
	 * worker threads post all view changes through it.
	 */
	private Handler hander = new Handler();
	
	/**
	 * Replaced by the result of the loadNews worker thread and read on the UI thread by
	 * createNewsView.
	 */
	private List<NewsEntry> mNewsEntries = new ArrayList<NewsEntry>();

	/**
	 * One listener serves each expandable section: the header and its arrow share a case.
	 * Expanding raises the line limit from 4 to 1000 and swaps in the closeup arrow. For example,
	 * the first click on ll_desc finds isdescOpen false, so it sets 1000 lines and then stores
	 * true. The text is set again from mGame after each change.
	 */
	public View.OnClickListener openOnClickListener = new View.OnClickListener() {
 		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.security_bar_tip:
			case R.id.security_arrow:
			{
				// The arrow image flips on every click, but the popup is built anew each time from
				// mGame and anchored to the clicked view. setSecurityArrowColse returns the arrow
				// and flag to the closed state.
				if (isSecurityOpen) {
					tv_sercurity_open.setImageResource(R.drawable.gameinfo_content_expand);
				} else {
					tv_sercurity_open.setImageResource(R.drawable.gameinfo_content_closeup);
				}
				
				SecurityTipView tipView = new SecurityTipView(BriefFragment.this, R.layout.gamebrief_security_layout);
				tipView.initSecurityView(mGame);
				tipView.show(v);

				isSecurityOpen = !isSecurityOpen;
			}
			break;
			case R.id.ll_desc:
			case R.id.tv_desc_open: {
				if (isdescOpen) {
					tv_desc.setMaxLines(4);
					tv_desc_open.setBackgroundResource(R.drawable.gameinfo_content_expand);
				} else {
					tv_desc.setMaxLines(1000);
					tv_desc_open.setBackgroundResource(R.drawable.gameinfo_content_closeup);
				}
				tv_desc.setText(Html.fromHtml(mGame.getDescription()));
				tv_desc.invalidate();
				isdescOpen = !isdescOpen;
			}
				break;
			case R.id.ll_updateinfo:
			case R.id.tv_updateinfo_open: {
				if (isupdateInofOpen) {
					tv_updateinfo.setMaxLines(4);
					tv_updateinfo_open.setBackgroundResource(R.drawable.gameinfo_content_expand);
				} else {
					tv_updateinfo.setMaxLines(1000);
					tv_updateinfo_open.setBackgroundResource(R.drawable.gameinfo_content_closeup);
				}
				tv_updateinfo.setText(Html.fromHtml(mGame.getUpdate_info()));
				tv_updateinfo.invalidate();
				isupdateInofOpen = !isupdateInofOpen;
			}
				break;
			case R.id.ll_gonglue:
			case R.id.tv_gonglue_open: {
				if (isGonglueOpen) {
					tv_gonglue.setMaxLines(4);
					tv_gonglue_open.setBackgroundResource(R.drawable.gameinfo_content_expand);
				} else {
					tv_gonglue.setMaxLines(1000);
					tv_gonglue_open.setBackgroundResource(R.drawable.gameinfo_content_closeup);
				}
				tv_gonglue.setText(Html.fromHtml(mGame.getGuid()));
				tv_gonglue.invalidate();
				isGonglueOpen = !isGonglueOpen;
			}
				break;
			}
		}
	};

	/**
	 * Drops the gallery and root view references once the view is gone. getGallery returns null
	 * after this, and initGameInfo must not run again until a new view exists.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		galleryScreenshots = null;
		view = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must be present. A missing "GAME" entry leaves mGame null, and
		// initGameInfo then does nothing.
		mGame = (Game) getArguments().getSerializable("GAME");
		Console.poke(mGame);
	}

	/**
	 * The screen width is read twice. screenWidth picks the news divider margins, and
	 * needWidthAtTwoBrick sets the screenshot view height. The gallery stays hidden until
	 * initGallary finds screenshots.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Console.poke();
		mWindowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		mWindowManager.getDefaultDisplay().getMetrics(outMetrics);
		screenWidth = outMetrics.widthPixels;
		
		view = (ScrollView) inflater.inflate(R.layout.gameinfo_brief, container, false);
		ll_screenPointer = (LinearLayout) view.findViewById(R.id.shots_pointer);
		galleryScreenshots = (ViewPagerGallery) view.findViewById(R.id.gameScreenshots);
		galleryScreenshots.setVisibility(View.GONE);

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		needWidthAtTwoBrick = dm.widthPixels;
		// For example, a 720 px wide display sets true, while exactly 480 px sets false.
		if (dm.widthPixels > 480) {
			isLargeDPI = true;
		} else {
			isLargeDPI = false;
		}
		
		// A tap sends event "m5" with the game id, or an empty string when mGame is null. It then
		// opens the large viewer with the whole largeUrls list and the tapped position.
		galleryScreenshots.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//m5
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("game_id", mGame == null ? "" : mGame.getId());
				DSTrackAPI.getInstance().trackEvent("m5", param);
				Intent intent = new Intent(getActivity(), LargePhotoViewActivity.class);
				// SINGLE_TOP reuses the viewer if it is already at the top of the task instead of
				// stacking a second copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// The cast holds because largeUrls is only ever assigned an ArrayList, both at its
				// declaration and in getLargeUrls.
				intent.putStringArrayListExtra("PHOTOURLS", (ArrayList<String>) largeUrls);
				intent.putExtra("SELECTEDINDEX", position);
				intent.putExtra("FROM", "FROMGAME");
				startActivity(intent);
			}
		});
		
		galleryScreenshots.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int point, long id) {
				// Keeps the highlighted dot in step with the gallery position.
				checkPointer(point);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContext = getActivity();
		// mContext must be set before this call, because the threads started inside initGameInfo
		// read it.
		initGameInfo(mGame);
	}

	public ViewPagerGallery getGallery() {
		return galleryScreenshots;
	}

	/**
	 * A null game leaves everything untouched. Otherwise the sections are bound and made visible
	 * or hidden by their content, and the synchronous fills run before the two asynchronous loads.
	 */
	public void initGameInfo(Game game) {
		if (game != null) {
			mGame = game;
			mVersion = (TextView) view.findViewById(R.id.version);
			mSize = (TextView) view.findViewById(R.id.size);
			mDownloadCount = (TextView) view.findViewById(R.id.download_count);
			mPublishDate = (TextView) view.findViewById(R.id.date);
			tv_desc_open = (TextView) view.findViewById(R.id.tv_desc_open);
			tv_updateinfo_open = (TextView) view.findViewById(R.id.tv_updateinfo_open);
			tv_gonglue_open = (TextView) view.findViewById(R.id.tv_gonglue_open);
			ll_recommand = view.findViewById(R.id.ll_recommand);
			// ll_recommand shares openOnClickListener, but its id matches no case in the switch,
			// so its clicks change nothing.
			ll_recommand.setOnClickListener(openOnClickListener);
			guessLikeView = (ExpandHorizontalListView) view.findViewById(R.id.recommend_games);
			ll_desc = view.findViewById(R.id.ll_desc);
			ll_desc.setOnClickListener(openOnClickListener);
			tv_desc = (TextView) view.findViewById(R.id.tv_desc);
			ll_updateinfo = view.findViewById(R.id.ll_updateinfo);
			ll_updateinfo.setOnClickListener(openOnClickListener);
			tv_updateinfo = (TextView) view.findViewById(R.id.tv_updateinfo);
			ll_gonglue = view.findViewById(R.id.ll_gonglue);
			ll_gonglue.setOnClickListener(openOnClickListener);
			tv_gonglue = (TextView) view.findViewById(R.id.tv_gonglue);
			
			security_bar_view = view.findViewById(R.id.security_bar);
			tv_virus = (TextView) view.findViewById(R.id.security_virus);
			tv_advertisement = (TextView) view.findViewById(R.id.security_ad);
			tv_charge = (TextView) view.findViewById(R.id.security_charge);
			tv_sercurity_open = (ImageView) view.findViewById(R.id.security_arrow);
			view.findViewById(R.id.security_bar_tip).setOnClickListener(openOnClickListener);
			tv_sercurity_open.setOnClickListener(openOnClickListener);
			ll_info = view.findViewById(R.id.ll_info);
			ll_infos = (LinearLayout) view.findViewById(R.id.ll_infos);
			ll_morenews = view.findViewById(R.id.ll_morenews);
			tv_morenews = (TextView) view.findViewById(R.id.tv_morenews);

			tv_desc_open.setOnClickListener(openOnClickListener);
			tv_updateinfo_open.setOnClickListener(openOnClickListener);
			tv_gonglue_open.setOnClickListener(openOnClickListener);

			scroll_gameinfo = (ScrollView) view.findViewById(R.id.gameinfo_scrollview);
			tv_gotop = (TextView) view.findViewById(R.id.tv_gotop);
			tv_gotop.setVisibility(View.GONE);
			tv_gotop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					scroll_gameinfo.scrollTo(10, 10);
				}
			});

			// The section is shown only when the text is non-null and non-empty. It is rendered as
			// HTML with 10 px of extra line spacing and a multiplier of 1.
			// setOnTouchListener(null) removes any touch listener on the text.
			if (mGame.getDescription() != null && !"".equals(mGame.getDescription())) {
				ll_desc.setVisibility(View.VISIBLE);
				tv_desc.setOnTouchListener(null);
				tv_desc.setText(Html.fromHtml(mGame.getDescription()));
				tv_desc.setLineSpacing(10, 1);
				tv_desc_open.setVisibility(View.VISIBLE);
			} else {
				ll_desc.setVisibility(View.GONE);
			}
			if (mGame.getGuid() != null && !"".equals(mGame.getGuid())) {
				ll_gonglue.setVisibility(View.VISIBLE);
				tv_gonglue.setOnTouchListener(null);
				tv_gonglue.setText(Html.fromHtml(mGame.getGuid()));
				tv_gonglue.setLineSpacing(10, 1);
				tv_gonglue_open.setVisibility(View.VISIBLE);
			} else {
				ll_gonglue.setVisibility(View.GONE);
			}
			if (mGame.getUpdate_info() != null && !"".equals(mGame.getUpdate_info())) {
				ll_updateinfo.setVisibility(View.GONE);
				tv_updateinfo_open.setVisibility(View.GONE);
			} else {
				ll_updateinfo.setVisibility(View.GONE);
			}
			// A tap sends event "m7" with the tapped game's id and opens that game's info page
			// with PAGE_ID[3]. It then finishes the current activity, so the new page replaces
			// this one rather than stacking on it.
			guessLikeView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Game game = (Game) guessLikeAdapter.getItem(position);
					//m7
					HashMap<String, String> param = new HashMap<String, String>();
					param.put("game_id", game == null ? "" : game.getId());
					DSTrackAPI.getInstance().trackEvent("m7", param);
					toGameInfo(getActivity(), game, GameInfoActivity.PAGE_ID[3]);
					getActivity().finish();
				}
			});
			
			// Opens the full news list for the same game, passed under the same "GAME" key.
			tv_morenews.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putSerializable("GAME", mGame);
					Intent intent = new Intent(getActivity(), InformationActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			// The synchronous fills run first. loadNews and loadRecommendGames come last because
			// each only starts a thread and returns at once.
			initGallary();
			initBaseGame();
			initSecurity();
			loadNews();
			loadRecommendGames();
		}
	}

	/**
	 * getScreenshots() must not return null. An empty list leaves the gallery hidden as
	 * onCreateView set it. createShotsPointer has to run before checkPointer(0), because
	 * checkPointer only sees the dots it creates.
	 */
	private void initGallary() {
		if (mGame.getScreenshots().size() > 0) {
			galleryScreenshots.setVisibility(View.VISIBLE);
			SmallPhotosAdapter smallAdapter = new SmallPhotosAdapter(mGame.getScreenshots());
			galleryScreenshots.setAdapter(smallAdapter);
			galleryScreenshots.setSelection(0);
			getLargeUrls(mGame.getScreenshots());
			createShotsPointer();
			checkPointer(0);
		}
	}

	/**
	 * Any missing value shows the same fixed placeholder text: an empty version, an empty size or
	 * a release date of 0. The formatted size and date are computed first and then replaced when
	 * the value is missing.
	 */
	public void initBaseGame() {
		if (mGame != null) {
			String version = mGame.getVersionName();
			if (StringUtil.isEmpty(version)) {
				version = "未知";
			}
			mVersion.setText(String.format(getString(R.string.game_version), version));
			String size = String.format(getString(R.string.game_size), mGame.getSize());
			if (StringUtil.isEmpty(mGame.getSize())) {
				size = "未知";
			}
			mSize.setText(size);
			int downloadCount = mGame.getPlayerCount();
			// The download count is scaled and bucketed by uinitDownloadNumber before it goes into
			// the format string.
			mDownloadCount.setText(String.format(getString(R.string.game_download_count), uinitDownloadNumber(downloadCount)));
			String releaseDate = DateUtils.formatUnitDate(mGame.getReleaseDate()).toString();
			if (mGame.getReleaseDate() == 0) {
				releaseDate = "未知";
			}
			mPublishDate.setText(String.format(getString(R.string.game_date, releaseDate)));
		}
	}

	/**
	 * All three rows are hidden first. Tag types "2" to "6" then style one row each: 2 is no
	 * virus, 3 is no ads in green, 4 is ads in yellow, 5 is charges in yellow and 6 is no charges
	 * in green. Types 3 and 4 share one row, as do 5 and 6, so the later tag in the list decides
	 * that row. c counts matching tags, and the whole bar is hidden when none match, including
	 * when mGame is null.
	 */
	public void initSecurity() {
		tv_virus.setVisibility(View.GONE);
		tv_advertisement.setVisibility(View.GONE);
		tv_charge.setVisibility(View.GONE);
		
		int c = 0;
		if (mGame != null) {
			List<Tag> tags = mGame.tags;
			if (tags == null) {
				// A null tag list returns before the c check, so the bar keeps the visibility it
				// already has.
				return;
			}
			for (Tag tag : tags) {
				if ("2".equals(tag.type)) {
					tv_virus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_security_safe, 0, 0, 0);
					tv_virus.setText(R.string.security_no_virus);
					tv_virus.setTextColor(getResources().getColor(R.color.green_m));
					tv_virus.setVisibility(View.VISIBLE);
					c++;
				} else if ("3".equals(tag.type)) {
					tv_advertisement.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_security_safe, 0, 0, 0);
					tv_advertisement.setText(R.string.security_no_ad);
					tv_advertisement.setTextColor(getResources().getColor(R.color.green_m));
					tv_advertisement.setVisibility(View.VISIBLE);
					c++;
				} else if ("4".equals(tag.type)) {
					tv_advertisement.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_security_warning, 0, 0, 0);
					tv_advertisement.setText(R.string.security_ad);
					tv_advertisement.setTextColor(getResources().getColor(R.color.yellow_m));
					tv_advertisement.setVisibility(View.VISIBLE);
					c++;
				} else if ("5".equals(tag.type)) {
					tv_charge.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_security_warning, 0, 0, 0);
					tv_charge.setText(R.string.security_charge);
					tv_charge.setTextColor(getResources().getColor(R.color.yellow_m));
					tv_charge.setVisibility(View.VISIBLE);
					c++;
				} else if ("6".equals(tag.type)) {
					tv_charge.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_security_safe, 0, 0, 0);
					tv_charge.setText(R.string.security_no_charge);
					tv_charge.setTextColor(getResources().getColor(R.color.green_m));
					tv_charge.setVisibility(View.VISIBLE);
					c++;
				}
			}
		}
		if (c == 0) {
			security_bar_view.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The network call runs on a new thread. Every view change is posted to hander, and results
	 * are dropped if the fragment is no longer added. A null or empty list, or an
	 * UpdateFailedException, hides the section.
	 */
	public void loadRecommendGames() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					recommandGames = GameModel.getRelateGames(mGame.getId());
					if (isAdded()) {
						if (recommandGames == null || recommandGames.size() <= 0) {
							hander.post(new Runnable() {
								@Override
								public void run() {
									ll_recommand.setVisibility(View.GONE);
								}
							});
						} else {
							// Drops entries whose id equals the current game's id, so the page
							// does not offer the game itself.
							for (int i = 0; i < recommandGames.size(); i++) {
								if (recommandGames.get(i).getId().equals(mGame.getId())) {
									recommandGames.remove(i);
								}
							}
							hander.post(new Runnable() {
								@Override
								public void run() {
									ll_recommand.setVisibility(View.VISIBLE);
									guessLikeAdapter = new RecmdGameAdapter(mContext, recommandGames, (byte) 19);
									guessLikeView.setAdapter(guessLikeAdapter);
									// Starts the strip in the middle. For example, 5 games select
									// index 2.
									guessLikeView.setSelection(recommandGames.size() / 2);
								}
							});
						}
					}
				} catch (UpdateFailedException e) {
					hander.post(new Runnable() {
						@Override
						public void run() {
							ll_recommand.setVisibility(View.GONE);
						}
					});
				}
			}
		}).start();
	}
	
	
	/**
	 * Runs on the UI thread. It clears ll_infos and then adds at most two rows, because the loop
	 * breaks after i == 1. Each row is followed by a divider. The more link shows only when there
	 * are more than two entries: 3 entries give 2 rows plus the link, and 2 entries give 2 rows
	 * with no link.
	 */
	private void createNewsView() {
		LayoutInflater inflater = mContext.getLayoutInflater();
		ll_infos.removeAllViews();
		for (int i = 0; i < mNewsEntries.size(); i++) {
			View convertView = inflater.inflate(R.layout.gameinfo_news_row, null, false);
			convertView.setBackgroundResource(R.drawable.gameinfo_newsitem_bg);
			NewsEntry newsEntry = mNewsEntries.get(i);
			ImageView arrowImage = (ImageView) convertView.findViewById(R.id.arrow_right);
			arrowImage.setVisibility(View.GONE);
			TextView textTitle = (TextView) convertView.findViewById(R.id.articleTitle);
			TextView textDate = (TextView) convertView.findViewById(R.id.articleTime);
			textTitle.setText(newsEntry.getTitle());
			textDate.setText(DateUtils.getDateFormaterWithoutSS(newsEntry.getPublishDate()).toString());
			ll_infos.addView(convertView);
			// The tag carries the entry to the click handler. The click sends event "78" with the
			// news and game ids, then opens the detail page with the game and the row's index in
			// mNewsEntries.
			convertView.setTag(newsEntry);
			final int index = i;
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NewsEntry news = (NewsEntry) v.getTag();
					Bundle bundle = new Bundle();
					bundle.putSerializable("GAME", mGame);
					bundle.putInt("news_index", index);
					//78
					HashMap<String, String> param = new HashMap<String, String>();
					param.put("news_id", news.getId() + "");
					param.put("game_id", mGame == null ? "" : mGame.getId() + "");
					DSTrackAPI.getInstance().trackEvent("78", param);
					Intent intent = new Intent(mContext, NewsDetailWebViewActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			View line = new View(mContext);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Dividers get 24 px side margins on screens wider than 700 px and 20 px otherwise.
			// Top and bottom margins are always 10 px.
			if (screenWidth > 700) {
				params.setMargins(24, 10, 24, 10);
			} else {
				params.setMargins(20, 10, 20, 10);
			}
			line.setLayoutParams(params);
			line.setBackgroundResource(R.drawable.line);
			ll_infos.addView(line);
			if (i == 1) {
				break;
			}
		}
		if (mNewsEntries.size() > 2) {
			tv_morenews.setVisibility(View.VISIBLE);
			ll_morenews.setVisibility(View.VISIBLE);
		} else {
			tv_morenews.setVisibility(View.GONE);
			ll_morenews.setVisibility(View.GONE);
		}
	}
	
	/**
	 * NewsModel.getAllNews runs on a worker thread and its result is assigned to mNewsEntries
	 * there. Rows are built only through a post to hander, and only if the fragment is still
	 * added. A null or empty result, or an UpdateFailedException, hides ll_info.
	 */
	private void loadNews() {
		new Thread(new Runnable() {//异步加载
			@Override
			public void run() {
				try {
					mNewsEntries = NewsModel.getAllNews(mContext, mGame);
					if (isAdded()) {
						if (mNewsEntries == null || mNewsEntries.size() <= 0) {
							hander.post(new Runnable() {
								@Override
								public void run() {
									ll_info.setVisibility(View.GONE);
								}
							});
						} else {
							hander.post(new Runnable() {
								@Override
								public void run() {
									ll_info.setVisibility(View.VISIBLE);
									createNewsView();
								}
							});
						}
					}
				} catch (UpdateFailedException e) {
					hander.post(new Runnable() {
						@Override
						public void run() {
							ll_info.setVisibility(View.GONE);
						}
					});
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Puts the arrow and flag back to the state they had before the first security click.
	 */
	public void setSecurityArrowColse() {
		tv_sercurity_open.setImageResource(R.drawable.gameinfo_content_expand);
		isSecurityOpen = false;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Old dots are always cleared first. More than one screenshot gives one dot per screenshot. A
	 * single screenshot hides the dot row and leaves pointers empty. New dots have no image until
	 * checkPointer sets one.
	 */
	private void createShotsPointer() {
		ll_screenPointer.removeAllViews();
		pointers.clear();
		if (mGame.getScreenshots().size() > 1) {
			for (int i = 0; i < mGame.getScreenshots().size(); i++) {
				ImageView pointer = new ImageView(getActivity());
				pointer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				pointer.setScaleType(ImageView.ScaleType.CENTER);
				ll_screenPointer.addView(pointer);
				pointers.add(pointer);
			}
		} else {
			ll_screenPointer.setVisibility(View.GONE);
		}
	}

	/**
	 * Resets every dot to normal and then highlights index, which must be below pointers.size().
	 * With no dots it does nothing.
	 */
	private void checkPointer(int index) {
		for (int i = 0; i < pointers.size(); i++) {
			pointers.get(i).setImageResource(R.drawable.dot_normal);
		}
		if (pointers.size() > 0)
			pointers.get(index).setImageResource(R.drawable.dot_selected);
	}

	/**
	 * Rotates and then scales. Either step may hand back its input unchanged.
	 */
	private Bitmap rotateAndScare(Bitmap b, int degrees, float w, float h) {
		b = rotate(b, degrees);
		b = scare(b, w, h);
		return b;
	}

	/**
	 * Does nothing for 0 degrees or a null bitmap. createBitmap sizes the result to the rotated
	 * bounds, so a 400x800 bitmap turned -90 becomes 800x400. If memory runs out, the original
	 * comes back.
	 */
	private Bitmap rotate(Bitmap b, int degrees) {
		if (degrees != 0 && b != null) {
			Matrix m = new Matrix();
			m.setRotate(degrees, (float) b.getWidth(), (float) b.getHeight());
			Bitmap b2 = null;
			try {
				b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
				if (b2 != null) {
					b = b2;
				}
			} catch (OutOfMemoryError ex) {
			}
		}
		return b;
	}

	/**
	 * w and h are scale factors, not sizes. For example, 1.5 turns 480x800 into 720x1200. A zero
	 * factor, a null bitmap or running out of memory returns the input.
	 */
	private Bitmap scare(Bitmap b, float w, float h) {
		if (w != 0 && h != 0 && b != null) {
			Matrix m = new Matrix();
			m.setScale(w, h);
			try {
				Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
				if (b2 != null) {
					b = b2;
				}
			} catch (OutOfMemoryError ex) {
			}
		}
		return b;
	}

	/**
	 * Builds a new list in the same order. The extension runs from the last '.' and the file name
	 * from the last '/'. A name ending in "_m" or "_l" before the extension loses everything from
	 * the last '_': ".../abc_m.jpg" becomes ".../abc.jpg". Other URLs are copied as they are. Each
	 * URL must contain a '.', or substring(-1) throws.
	 */
	private void getLargeUrls(List<String> urls) {
		largeUrls = new ArrayList<String>();
		for (int i = 0; i < urls.size(); i++) {
			String old = urls.get(i);
			String format = old.substring(old.lastIndexOf("."));
			String name = old.substring(old.lastIndexOf("/"), old.length());
			if (name.endsWith("_m" + format) || name.endsWith("_l" + format)) {
				String content = old.substring(0, old.lastIndexOf("_"));
				String newUrl = content + format;
				largeUrls.add(newUrl);
			} else {
				largeUrls.add(old);
			}
		}
	}

	/**
	 * Gallery adapter over the screenshot URLs. A null list counts as empty, and each item id is
	 * its position.
	 */
	class SmallPhotosAdapter extends BaseAdapter {
		private List<String> data;

		public SmallPhotosAdapter(List<String> _data) {
			data = _data;
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
		}

		@Override
		public Object getItem(int position) {
			return data == null ? null : data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given one. Items start 200 dp tall until the first loaded image
		 * sets curHeight, and items made after that use curHeight. The placeholder background
		 * shows until the load succeeds.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView view;
			if (convertView == null) {
				view = new ImageView(getActivity());
			} else {
				view = (ImageView) convertView;
			}
			if (-1 == curHeight) {
				view.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Utils.dip2px(getActivity(), 200)));
			} else {
				view.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, curHeight));
			}
			view.setBackgroundResource(R.drawable.game_default);
			view.setScaleType(ImageView.ScaleType.FIT_CENTER);

			setScareBitmap(view, position);
			return view;
		}

		/**
		 * Bitmaps taller than wide are turned -90 degrees. On wide screens all bitmaps are also
		 * scaled by 1.5. On small screens a landscape bitmap gets ret == null and is returned as
		 * it is. For example, 480x800 on a wide screen becomes 800x480 and then 1200x720. When a
		 * new bitmap is made the input is recycled, as Picasso requires of a transform that
		 * returns a different bitmap. key() names the transform in Picasso's cache key.
		 */
		private void setScareBitmap(ImageView img, int position) {
			Picasso.Instance()
				   .load(data.get(position))
				   .transform(new Transformation() {
					
					@Override
					public Bitmap transform(Bitmap b) {
						Bitmap ret = null;
						if ((float) b.getHeight() / b.getWidth() > 1) {// rotate
							if (isLargeDPI) {
								ret = rotateAndScare(b, -90, 1.5f, 1.5f);
							} else {
								ret = rotate(b, -90);
							}
						} else {
							if (isLargeDPI) {
								ret = scare(b, 1.5f, 1.5f);
							}
						}
						if (ret != null) {// 不是原图，回收
							if (ret != b) {
								b.recycle();
							}
							b = ret;
						}
						return b;
					}

					@Override
					public String key() {
						return "brieff";
					}
				})
				.listener(new Listener() {
					
					@Override
					public void onSuccess(ImageView imageView, Bitmap bitmap) {
						// Removes the placeholder and resizes the view to the loaded bitmap's
						// aspect ratio.
						imageView.setBackgroundDrawable(null);
						setTargetLayoutParams(imageView, bitmap);
					}
					
				})
				.into(img);
		}

	}

	@Override
	public String getFragmentName() {
		return "游戏详情";
	}

	/**
	 * Starts at 480 and is overwritten in onCreateView with the display width. It sets the width
	 * that screenshot heights are scaled against.
	 */
	private int needWidthAtTwoBrick = 480;
	/**
	 * Is -1 until the first screenshot loads. After that it holds the last computed height, which
	 * getView uses for new items.
	 */
	private int curHeight = -1;

	/**
	 * Height equals width times bitmap height divided by bitmap width, using integer division. For
	 * example, 1080 * 720 / 1200 = 648. The result is also stored in curHeight.
	 */
	private final void setTargetLayoutParams(ImageView target, Bitmap source) {
		if (null != target && null != source) {
			int bWidth = source.getWidth();
			int bHeight = source.getHeight();

			int targetHeight = (needWidthAtTwoBrick * bHeight) / bWidth;
			ViewGroup.LayoutParams layoutParams = target.getLayoutParams();
			layoutParams.height = targetHeight;
			curHeight = targetHeight;
			target.setLayoutParams(layoutParams);
		}
	}
	
	/**
	 * Triples the count and then rounds down into buckets. Under 500 shows "500+", under 10000
	 * rounds to a multiple of 500, and above that to a multiple of 10000. For example, 1234
	 * becomes 3702 and shows "3500+", while 5000 becomes 15000 and shows "10000+". Counts above
	 * Integer.MAX_VALUE / 3 wrap negative and show "500+".
	 */
	public String uinitDownloadNumber(int num) {
		num = num * 3;
		if (num < 500) {
			return "500+";
		} else if (num < 10000){
			return (num / 500 * 500) + "+";
		} else {
			return (num / 10000 * 10000) + "+";
		}
	}
}
