/*
 * Binds a list of Game objects to rows that show the icon, name, rating, a size or remark line and
 * a circular download control. getView reuses rows through a Holder stored on the row under
 * VIEW_TAG, and Holder.setData fills the widgets, then reads the game's state from DownloadModel
 * to style the control. Clicking the row or the control looks up the live state again and starts,
 * stops, installs or launches the game. The FROM value picks the analytics keys and extra fields
 * for each click, and the lottery source also records the package through LotteryDao.
 */
package com.talvetro.hiledou.adapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvetro.hiledou.R;
import com.talvetro.hiledou.activity.GameInfoActivity;
import com.talvetro.hiledou.beans.Category;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.models.DownloadModel;
import com.talvetro.hiledou.models.LocalAppModel;
import com.talvetro.hiledou.provider.LotteryDao;
import com.talvetro.hiledou.utils.Console;
import com.talvetro.hiledou.utils.ContextUtil;
import com.talvetro.hiledou.utils.FinishCallBack;
import com.talvetro.hiledou.utils.GameUtil;
import com.talvetro.hiledou.utils.StringUtil;
import com.talvetro.hiledou.utils.Utils;
import com.talvetro.hiledou.widgets.CircleProgress;
import com.talvetro.hiledou.widgets.ViewFixedTags;
import com.talvetro.lib.analysis.SkyNetAgent;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List adapter whose row text, click analytics and lottery bookkeeping depend on the FROM value
 * given at construction; each of the three constructors fills a different subset of the optional
 * fields.
 */
public class GameNewAdapter extends MyBaseAdapter {


    public static final int NEW_GAMES = 0; // 新游surfix

    public static final int HOT_GAMES = 1; // 热门游戏surfix

    public static final int USER_COLLECTION = 2; // 用户收藏surfix

    public static final int CATEGORY_NEW = 3;// category new

    public static final int CATEGORY_HOT = 4;// category hot

    public static final int TA_GAMELIST = 5;// TA的游戏列表

    public static final int LEDOU_GAME = 6;// 乐豆游戏

    public static final int ONLINE_GAME = 7;// 在线游戏

    public static final int OPEN_SERVER_GAME = 8;// 开测游戏

    /**
     * Values 9 is not defined; GAME_SET is the only source that shows the game's remark instead of
     * its size.
     */
    public static final int GAME_SET = 10;// 搜索下的推荐游戏集

    public static final int GAME_LIST = 11;// 游戏集合下的游戏列表

    public static final int RECMD_LEDOU = 12; // 乐豆有礼

    public static final int RECMD_ZAIYAN = 13; // 在研潜力

    /**
     * Only source that writes LotteryDao records, adds the udid field to tracking and sends
     * fromLottery to the detail screen.
     */
    public static final int SPECIFY_ACTIVITY_LOTTERY = 14; // 特定活动标签和抽奖活动专用标签

    /**
     * Source constant for this list; read on every bind and every click, so it must be one of the
     * constants above for tracking to fire, because unmatched values send no click event.
     */
    private int FROM = 0;

    /**
     * Only read when FROM is USER_COLLECTION, as the USER_ID of the favourite-list event; stays
     * empty with the other constructors.
     */
    private  String playerId = "";

    /**
     * The caller's list is kept by reference, not copied, so edits to it show up after the adapter
     * is told to refresh; it must not be null because getCount reads its size.
     */
    private List<Game> mGamesetDatas = null;

    private Activity mActivity;

    /**
     * Only its id is read, as cate_id for row clicks when FROM is CATEGORY_NEW; a null category
     * gives an empty cate_id.
     */
    private Category mCategory;

    /**
     * Compared against "CATEGORY_NEW" and "CATEGORY_HOT" to choose tracking keys when FROM is
     * CATEGORY_NEW; set only by the category constructor.
     */
    private String categoryType;

    /**
     * Sent as cate_id with download tracking, while row clicks use the id of mCategory instead.
     */
    private String mCategoryId;

    /**
     * Key under which each row stores its Holder, kept apart from the plain tag, which setData
     * overwrites with the package name.
     */
    public static final int VIEW_TAG = 0xff888888;

    /**
     * 
     * @param context
     * @param data
     * @param FROM
     */
    public GameNewAdapter(Activity context, List<Game> data, int FROM) {
        super();
        Console.poke();
        this.FROM = FROM;
        this.mGamesetDatas = data;
        mActivity = context;
    }
    
    /**
     * Category constructor; FROM is expected to be CATEGORY_NEW here, with categoryType telling
     * new from hot lists.
     */
    public GameNewAdapter(Activity context, List<Game> data, int FROM,
            Category category, String categoryType , String categoryId) {
        super();
        Console.poke();
        this.mCategory = category;
        this.categoryType = categoryType;
        this.mCategoryId = categoryId;
        this.FROM = FROM;
        this.mGamesetDatas = data;
        mActivity = context;
    }



    /**
     * Constructor for the user-collection list, where playerId feeds the favourite-click event.
     */
    public GameNewAdapter(Activity context, List<Game> data, int FROM, String playerId) {
        super();
        Console.poke();

        this.playerId = playerId;
        this.FROM = FROM;
        this.mGamesetDatas = data;
        mActivity = context;
    }

    @Override
    public int getCount() {
    	return this.mGamesetDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mGamesetDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they are not stable if the list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh row builds its Holder, and a recycled row yields the Holder saved under
        // VIEW_TAG; either way the row is rebound below.
        Holder holder;
        final Game datas = mGamesetDatas.get(position);
        if (convertView == null) {
            // Inflates the row layout through ViewFixedTags, which is the only path that creates
            // rows, so every recycled row already carries a Holder.
            convertView = new ViewFixedTags(mActivity).init(R.layout.game_list_item);
          holder = new Holder(convertView);
          convertView.setTag(holder);
        } else {
            // Holder 在构造时以 VIEW_TAG 保存在 view 上
            holder = (Holder) convertView.getTag(VIEW_TAG);
            
        }
        // Rebinding resets tags, icon, listeners and progress style, so a recycled row keeps
        // nothing from the game it showed before.
        holder.setData(datas);
        // Stored after binding because row-click tracking reads it as edit_id when the click
        // happens.
        holder.position = position;
        return convertView;
    }

    /**
     * Sends a single game_id event under the given key; a null game sends nothing.
     */
    private final void addTrack(String key, Game game) {
        if (game != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("game_id", game.getId());
            DSTrackAPI.getInstance().trackEvent(key, params);
        }
    }
    
    /**
     * Inserts one row holding the game's package name, then closes the DAO straight away; a new
     * DAO is opened on each call.
     */
    private final void addRecord(Context context, Game game) {
        LotteryDao dao = new LotteryDao(context);
        ContentValues cv = new ContentValues(1);
        cv.put("pkg_name", game.getPackageName());
        dao.insert(cv);
        dao.close();
    }

    /**
     * Caches one row's child views and rebinds them for a game; the row's click listeners are set
     * up each time setData is called.
     */
    public class Holder{
        private View view;
        
        private ImageView gameIcon;
        
        private TextView gameName;
        private TextView infos;
        
        private RelativeLayout re_item;
        private RatingBar gameRating;
        private LinearLayout lltags;
        private TextView tvTag;
        private CircleProgress mCircleProgress;
        
        /**
         * Written by getView after setData; used as edit_id in the RECMD_LEDOU and RECMD_ZAIYAN
         * click events.
         */
        public int position;
        
        public Holder(View view){
            
            this.view = view;
            // Registers itself on the row under VIEW_TAG so getView can get it back from a
            // recycled convertView.
            this.view.setTag(VIEW_TAG, this);
            
            gameIcon = (ImageView) view.findViewById(R.id.gameIcon);
            gameName = (TextView) view.findViewById(R.id.gameName);
            gameRating = (RatingBar) view.findViewById(R.id.gameRating);
            infos = (TextView) view.findViewById(R.id.infos);
            re_item = (RelativeLayout) view.findViewById(R.id.re_item);
            lltags = (LinearLayout) view.findViewById(R.id.ll_tags);
            tvTag = (TextView) view.findViewById(R.id.tag);
            mCircleProgress = (CircleProgress) view.findViewById(R.id.circleprogress);
        }
        
        /**
         * Fills text, icon and progress style for one game, then attaches click handlers that
         * capture this game, replacing the handlers from the row's last use.
         */
        public void setData(final Game datas){
            
            final Game game = datas;
            
            // The plain tag holds the package name, which replaces the Holder that getView set
            // with setTag(holder); the Holder stays reachable only through VIEW_TAG.
            view.setTag(game.getPackageName());
            
            gameName.setText(game.getName());
            gameRating.setRating(game.getRating());
            
            // Example: a GAME_SET list shows the remark, while every other source passes the byte
            // size through StringUtil.size.
            if (FROM == GAME_SET) {
                infos.setText(game.getRemark());
            } else {
                infos.setText(StringUtil.size(game.getSize()));
            }

            // Clears tag views and hides the single tag label so a recycled row shows no tags left
            // from an earlier game.
            lltags.removeAllViews();
            tvTag.setVisibility(View.GONE);
            // The icon loads with a placeholder; Picasso adds the transformation key to its cache
            // key, so transformed icons are cached apart from plain loads of the same address.
            Picasso.Instance().load(game.getIcon()).placeholder(R.drawable.game_default)
                    .transform(new Transformation() {

                        // Overlays the package badge only for downloads ending in .lpk, with case
                        // ignored, so "Game.LPK" matches; the badge is sized to the ImageView's
                        // current width and height.
                        @Override
                        public Bitmap transform(Bitmap bitmap) {
                            // lpk 游戏包在图标上叠加标识
                            if (!StringUtil.isEmpty(game.getIcon())
                                    && game.getDownloadUrl().toLowerCase().endsWith(".lpk")) {
                                Bitmap newbitmap = Utils.mergeBitmap(bitmap,
                                        R.drawable.one_package_icon, gameIcon.getWidth(),
                                        gameIcon.getHeight(), mActivity);
                                // Picasso requires the source bitmap to be recycled when a
                                // different one is returned; the check keeps the original alive if
                                // mergeBitmap gave back the same object.
                                if (newbitmap != bitmap) {
                                    bitmap.recycle();
                                }
                                bitmap = newbitmap;
                            }
                            return bitmap;
                        }

                        @Override
                        public String key() {
                            // A constant key, so all badged and unbadged results from this adapter
                            // share the same suffix in the cache key.
                            return "GameNewAdapter";
                        }

                    }).into(gameIcon);
        
            // The whole item area opens the detail screen, and only when isCanClick allows it.
            re_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isCanClick())
                        onItemClick(game);
                }
            });
            
            // Copies the download model's live copy of the game into the list item, so the
            // progress values read below match the current download.
            Game g = DownloadModel.getInstance().getGame(game.getPackageName());
            if(g != null){
                game.update(g);
            }
            
            // State read once at bind time; the control's click handler reads it again, because it
            // can change before the user taps.
            final int state= DownloadModel.getInstance().getState(game.getPackageName());
            
            switch (state) {
            
            // Example: installed versionCode 3 against a listed versionCode 5 gives 3 < 5, so
            // RES_UPDATE; equal codes give RES_START; not installed gives RES_DOWNLOAD.
            case -1:
                if(game != null && game.getPackageName() != null){
                    if(LocalAppModel.isGameInstalled(game.getPackageName())){
                        if(LocalAppModel.getVersionCode(game.getPackageName()) < game.getVersionCode()){
                            mCircleProgress.changeStyle(mActivity, GameNewAdapter.RES_UPDATE);
                        }else{
                            mCircleProgress.changeStyle(mActivity, GameNewAdapter.RES_START);
                        }
                    }else{
                        mCircleProgress.changeStyle(mActivity, GameNewAdapter.RES_DOWNLOAD);
                    }
                }
                break;
            
            case 190:
                mCircleProgress.changeStyle(mActivity, GameNewAdapter.RES_WAITING);
                break;
                
            case 192:
                mCircleProgress.changeStuffColor(mActivity, R.color.download_state_suspend);
                mCircleProgress.startStuff(mActivity, game.getDownloadProgressByRadian(), R.drawable.icon_suspend, R.color.download_state_suspend);
                break;

            // These five codes all show the same RES_TOINSTALL style, and a click on any of them
            // runs game.excute.
            case 200:
            case 949:
            case 950:
            case 952:
            case 954:
                mCircleProgress.changeStyle(mActivity, GameNewAdapter.RES_TOINSTALL);
                break;
                
            // Same fill drawing as the 192 case, but driven by unzip progress with its own icon
            // and colour.
            case 948:
                mCircleProgress.changeStuffColor(mActivity, R.color.download_state_unzip);
                mCircleProgress.startStuff(mActivity, game.getUnzipProgressByRadian(), R.drawable.icon_unzip, R.color.download_state_unzip);
                break;
                
            case 953:
                mCircleProgress.changeStyle(mActivity, GameNewAdapter.RES_INSTALLING);
                break;
                
            // Any code not listed shows RES_GOON with the download progress in radians; the true
            // flag is passed on to setProgress.
            default:
                mCircleProgress.changeStyle(mActivity, GameNewAdapter.RES_GOON);
                mCircleProgress.setProgress(game.getDownloadProgressByRadian(),true);
                break;
            }
            
            // One handler for every state; it reads the current state from DownloadModel instead
            // of the value the row was drawn with.
            mCircleProgress.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {              
                    int state= DownloadModel.getInstance().getState(game.getPackageName());
                    
                    switch (state) {
                    
                    // Installed and older starts an update download, installed and current
                    // launches the game and returns early, and only the not-installed path reaches
                    // the per-source tracking below.
                    case -1: {
                        if(LocalAppModel.isGameInstalled(game.getPackageName())){
                            if(LocalAppModel.getVersionCode(game.getPackageName()) < game.getVersionCode()){
                                
                                // Starts the update download, shows the start toast and logs the
                                // common and search download events, using an empty USER_ID when
                                // no player is signed in.
                                DownloadModel.getInstance().start(game);
                                DGCInternal.getInstance().makeToast(R.string.start_download);
                                
                                Player player = DGCInternal.getInstance().getCurrentPlayer();
                                Map<String, String> event4 = new HashMap<String, String>();
                                event4.put("USER_ID", player == null ? "" : player.uid);
                                event4.put("GAME_NAME", game.getName());
                                event4.put("DOWNLOAD_FROM_GAMEDETAIL", "DOWNLOAD_FROM_SEARCH");
                                SkyNetAgent.logEvent("EVENT_COMMON_DOWNLOAD", event4);
                                
                                Map<String, String> event1 = new HashMap<String, String>();
                                event1.put("USER_ID", player == null ? "" : player.uid);
                                event1.put("GAME_NAME", game.getName());
                                event1.put("GAME_CATEGORIES", game.getCategory() == null ? "" : game.getCategory().getName());
                                SkyNetAgent.logEvent("EVENT_COMMON_SEARCH_GAME_DOWNLOAD" , event1);
                            }else{
                                // Returns so that none of the download tracking runs for a plain
                                // launch.
                                GameUtil.excute(mActivity, game);
                                return;
                            }
                        }else{
                            
                            
                            // When the no-Wi-Fi notice is on, the dialog takes over starting the
                            // download; the lottery record is then written only through the
                            // dialog's finish callback, and no callback is passed for other
                            // sources.
                            if (DGCInternal.getInstance().isNoWIFInotify()) {
                                // 抽奖活动：确认下载后同样做标记
                                Utils.showNOWIFInotifyDialog(mActivity, game, FROM != SPECIFY_ACTIVITY_LOTTERY ? null : new FinishCallBack() {
                                    public void onFinish() {
                                        addRecord(mActivity, game);
                                    }
                                });
                            } else {
                                
                                // Direct start with no dialog: the toast and both analytics
                                // events, then the lottery record when FROM is
                                // SPECIFY_ACTIVITY_LOTTERY.
                                DownloadModel.getInstance().start(game);
                                DGCInternal.getInstance().makeToast(R.string.start_download);

                                Player player = DGCInternal.getInstance().getCurrentPlayer();
                                Map<String, String> event4 = new HashMap<String, String>();
                                event4.put("USER_ID", player == null ? "" : player.uid);
                                event4.put("GAME_NAME", game.getName());
                                event4.put("DOWNLOAD_FROM_GAMEDETAIL", "DOWNLOAD_FROM_SEARCH");
                                SkyNetAgent.logEvent("EVENT_COMMON_DOWNLOAD", event4);
                                
                                Map<String, String> event1 = new HashMap<String, String>();
                                event1.put("USER_ID", player == null ? "" : player.uid);
                                event1.put("GAME_NAME", game.getName());
                                event1.put("GAME_CATEGORIES", game.getCategory() == null ? "" : game.getCategory().getName());
                                SkyNetAgent.logEvent("EVENT_COMMON_SEARCH_GAME_DOWNLOAD" , event1);
                                
                                // 抽奖活动：下载时做标记，避免重复抽奖
                                if (FROM == SPECIFY_ACTIVITY_LOTTERY) {
                                    addRecord(mActivity, game);
                                }
                                
                            }
                        
                            // Runs after the dialog has been shown as well as after a direct
                            // start, so this event does not wait for the user to confirm.
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("channel", DGCInternal.getInstance().getChannelId());
                            String trackKey = null;
                            // Picks the event key and extra fields from FROM; every source given a
                            // key also sends channel, and OPEN_SERVER_GAME leaves the key null.
                            switch (GameNewAdapter.this.FROM) {
                            case NEW_GAMES:
                                params.put("game_id", game.getId());
                                trackKey = "k7";
                                break;
                            case HOT_GAMES:
                                params.put("game_id", game.getId());
                                trackKey = "k8";
                                break;
                            case ONLINE_GAME:
                                params.put("game_id", game.getId());
                                trackKey = "n8";
                                break;
                            case OPEN_SERVER_GAME:

                                break;
                            // CATEGORY_NEW lists handle both orders, and categoryType selects m1
                            // or m2; any other categoryType leaves the key null.
                            case CATEGORY_NEW:
                                if (categoryType.equals("CATEGORY_NEW")) {
                                    params.put("cate_id", GameNewAdapter.this.mCategoryId);
                                    params.put("game_id", game.getId());
                                    trackKey = "m1";
                                } else if (categoryType.equals("CATEGORY_HOT")) {
                                    params.put("cate_id", GameNewAdapter.this.mCategoryId);
                                    params.put("game_id", game.getId());
                                    trackKey = "m2";
                                }
                                break;
                            case RECMD_LEDOU:
                                trackKey = "t8";
                                params.put("game_id", game.getId());
                                break;
                            case RECMD_ZAIYAN:
                                trackKey = "u1";
                                params.put("game_id", game.getId());
                                break;
                            case GAME_LIST:
                                params.put("gameset_id", game.getId());
                                trackKey = "v5";
                                break;
                            // GAME_SET sends only the channel, with no game_id.
                            case GAME_SET:
                                trackKey = "nnn";
                                break;
                                
                            case SPECIFY_ACTIVITY_LOTTERY:
                                params.put("udid", ContextUtil.getUUID(mActivity));
                                params.put("game_id", game.getId());
                                trackKey = "hd03";
                                break;
                            }
                            
                            // Sent even when trackKey is still null, as it is for OPEN_SERVER_GAME
                            // or a source not named above.
                            DSTrackAPI.getInstance().trackEvent(trackKey, params);
                        }
                        break;
                    }
                    
                    // Both the 190 and 192 states stop the game's download through DownloadModel,
                    // with no tracking.
                    case 190:{
                    
                        DownloadModel.getInstance().stop(game);
                        break;
                    }
                    
                    case 192:{
                        
                        DownloadModel.getInstance().stop(game);

                        break;
                    }
                    
                    // Hands the game to game.excute for the ready states, then logs the install
                    // event with the player id and category name, empty when missing.
                    case 200:
                    case 949:
                    case 950:
                    case 952:
                    case 954:
                        game.excute(mActivity);
                        
                        Map<String, String> params4 = new HashMap<String, String>();
                        Player player = DGCInternal.getInstance().getCurrentPlayer();
                        params4.put("USER_ID", player == null ? "" : player.uid);
                        params4.put("GAME_NAME", game.getName());
                        params4.put("GAME_CATEGORIES", game.getCategory() == null ? "" : game.getCategory().getName());
                        SkyNetAgent.logEvent("EVENT_COMMON_SEARCH_GAME_DOWNLOAD_INSTALL", params4);
                        break;
                        
                    // A tap during these two states does nothing.
                    case 948:
                    case 953:
                        
                        break;
                        
                    // Every other state restarts the download the same way as a fresh install, but
                    // only the lottery source sends a DSTrackAPI event here, not the per-source
                    // keys.
                    default:
                        if (DGCInternal.getInstance().isNoWIFInotify()) {
                            Utils.showNOWIFInotifyDialog(mActivity, game, FROM != SPECIFY_ACTIVITY_LOTTERY ? null : new FinishCallBack() {
                                public void onFinish() {
                                    addRecord(mActivity, game);
                                }
                            });
                        } else {
                        
                            DownloadModel.getInstance().start(game);
                            DGCInternal.getInstance().makeToast(R.string.start_download);

                            Player player2 = DGCInternal.getInstance().getCurrentPlayer();
                            Map<String, String> event41 = new HashMap<String, String>();
                            event41.put("USER_ID", player2 == null ? "" : player2.uid);
                            event41.put("GAME_NAME", game.getName());
                            event41.put("DOWNLOAD_FROM_GAMEDETAIL", "DOWNLOAD_FROM_SEARCH");
                            SkyNetAgent.logEvent("EVENT_COMMON_DOWNLOAD", event41);
                            
                            Map<String , String> event1 = new HashMap<String, String>();
                            event1.put("USER_ID" , player2 == null ? "" : player2.uid);
                            event1.put("GAME_NAME" , game.getName());
                            event1.put("GAME_CATEGORIES", game.getCategory() == null ? "" : game.getCategory().getName());
                            SkyNetAgent.logEvent("EVENT_COMMON_SEARCH_GAME_DOWNLOAD", event1);
                            
                            // 抽奖活动：下载时做标记，避免重复抽奖
                            if (FROM == SPECIFY_ACTIVITY_LOTTERY) {
                                addRecord(mActivity, game);
                                
                                // Lottery tracking here repeats the hd03 event with udid and
                                // game_id built in the not-installed branch.
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("udid", ContextUtil.getUUID(mActivity));
                                params.put("game_id", game.getId());
                                String trackKey = "hd03";
                                DSTrackAPI.getInstance().trackEvent(trackKey, params);
                            }
                            
                        }
                        break;
                    }
                }
            });
        }
        
        /**
         * Restyles only the progress control from the current download state, without touching the
         * text, icon or listeners; it needs the same Game instance that holds current progress,
         * since it does not merge in DownloadModel's copy as setData does.
         */
        public void updateData(final Game game){
            final int state= DownloadModel.getInstance().getState(game.getPackageName()); 
            
            switch (state) {
            
            case -1:
                if(game != null && game.getPackageName() != null){
                    if(LocalAppModel.isGameInstalled(game.getPackageName())){
                        if(LocalAppModel.getVersionCode(game.getPackageName()) < game.getVersionCode()){
                            mCircleProgress.changeStyle(mActivity, GameNewAdapter.RES_UPDATE);
                        }else{
                            mCircleProgress.changeStyle(mActivity, GameNewAdapter.RES_START);
                        }
                    }else{
                        mCircleProgress.changeStyle(mActivity, GameNewAdapter.RES_DOWNLOAD);
                    }
                }
                break;
            
            case 190:
                mCircleProgress.changeStyle(mActivity, GameNewAdapter.RES_WAITING);
                break;
                
            case 192:
                mCircleProgress.changeStuffColor(mActivity, R.color.download_state_suspend);
                mCircleProgress.startStuff(mActivity, game.getDownloadProgressByRadian(), R.drawable.icon_suspend, R.color.download_state_suspend);
                break;

            case 200:
            case 949:
            case 950:
            case 952:
            case 954:
                mCircleProgress.changeStyle(mActivity, GameNewAdapter.RES_TOINSTALL);
                break;
                
            case 948:
                mCircleProgress.changeStuffColor(mActivity, R.color.download_state_unzip);
                mCircleProgress.startStuff(mActivity, game.getUnzipProgressByRadian(), R.drawable.icon_unzip, R.color.download_state_unzip);
                break;
                
            case 953:
                mCircleProgress.changeStyle(mActivity, GameNewAdapter.RES_INSTALLING);
                break;
                
            default:
                mCircleProgress.changeStyle(mActivity, GameNewAdapter.RES_GOON);
                mCircleProgress.setProgress(game.getDownloadProgressByRadian(),true);
                break;
            }
        }
        
        
        /**
         * Sends the click event that fits FROM, then opens GameInfoActivity with the game
         * serialized under "GAME"; sources with no case, such as CATEGORY_HOT, skip straight to
         * opening the screen.
         */
        public void onItemClick(Game g) {
            switch (FROM) {
            case NEW_GAMES:
                Map<String, String> params = new HashMap<String, String>();
                params.put("game_id", g.getId());
                DSTrackAPI.getInstance().trackEvent("46", params);
                break;
            case HOT_GAMES:
                Map<String, String> params1 = new HashMap<String, String>();
                params1.put("game_id", g.getId());
                DSTrackAPI.getInstance().trackEvent("47", params1);
                break;
            // Also logs the favourite event with the playerId from the collection constructor.
            case USER_COLLECTION: {
                Map<String, String> params2 = new HashMap<String, String>();
                params2.put("game_id", g.getId() + "");
                DSTrackAPI.getInstance().trackEvent("f4", params2);

                Map<String, String> event2 = new HashMap<String, String>();
                event2.put("USER_ID", playerId);
                event2.put("GAME_NAME", g.getName());
                SkyNetAgent.logEvent("EVENT_ME_FOLLOW_FAVORITE", event2);
                break;
            }
            // Event 58 or 59 depending on categoryType; a categoryType matching neither sends
            // nothing.
            case CATEGORY_NEW:
                Map<String, String> params3 = new HashMap<String, String>();
                params3.put("cate_id", mCategory == null ? "" : String.valueOf(mCategory.getId()));
                params3.put("game_id", g.getId() + "");
                if (categoryType.equals("CATEGORY_NEW")) {
                    DSTrackAPI.getInstance().trackEvent("58", params3);
                } else if (categoryType.equals("CATEGORY_HOT")) {
                    DSTrackAPI.getInstance().trackEvent("59", params3);
                }
                break;
            case ONLINE_GAME: {
                Map<String, String> params23 = new HashMap<String, String>();
                params23.put("game_id", g.getId());
                DSTrackAPI.getInstance().trackEvent("n7", params23);
                break;
            }
            // Sends two events: a t9 game event through addTrack, then t4 with channel, the row
            // position as edit_id and the game id.
            case RECMD_LEDOU: {
                addTrack("t9", g);
                Map<String, String> args = new HashMap<String, String>();
                args.put("channel", DGCInternal.getInstance().getChannelId());
                // Uses the holder's position field, which reflects the row's latest getView call.
                args.put("edit_id", "" + position);
                args.put("game_id", g.getId());
                DSTrackAPI.getInstance().trackEvent("t4", args);
                break;
            }
            case RECMD_ZAIYAN: {
                addTrack("u2", g);
                Map<String, String> args = new HashMap<String, String>();
                args.put("channel", DGCInternal.getInstance().getChannelId());
                args.put("edit_id", "" + position);
                args.put("game_id", g.getId());
                DSTrackAPI.getInstance().trackEvent("t6", args);
                break;
            }
            case GAME_LIST: {
                Map<String, String> args = new HashMap<String, String>();
                args.put("channel", DGCInternal.getInstance().getChannelId());
                args.put("game_id", g.getId());
                DSTrackAPI.getInstance().trackEvent("v4", args);
                break;
            }
            // 抽奖活动专用标签
            case SPECIFY_ACTIVITY_LOTTERY: {
                Map<String, String> args = new HashMap<String, String>();
                args.put("udid", ContextUtil.getUUID(mActivity));
                args.put("game_id", g.getId());
                String trackKey = "hd04";
                DSTrackAPI.getInstance().trackEvent(trackKey, args);
                break;
            }


            }

            // Opens the detail screen for every source after tracking, including sources with no
            // case in the switch.
            Intent intent = new Intent(mActivity, GameInfoActivity.class);
            Bundle mBundle = new Bundle();
            mBundle.putSerializable("GAME", g);
            // The detail screen receives fromLottery only for the lottery source; for every other
            // source the extra is left unset.
            if (FROM == GameNewAdapter.SPECIFY_ACTIVITY_LOTTERY) {
                mBundle.putBoolean("fromLottery", true);
            }
            intent.putExtras(mBundle);

            mActivity.startActivity(intent);
        }
        
    }
}
