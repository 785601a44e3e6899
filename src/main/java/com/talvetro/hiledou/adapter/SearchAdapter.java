/*
 * Adapter that binds a list of games to search-result rows, each with a name, rating, size,
 * optional badge, icon and a circular download button. getView reuses rows through a ViewHolder
 * stored on the row view, and setData fills it and attaches click handlers. Two shared singletons
 * are read for the download button: DownloadModel for the download state and progress, and
 * LocalAppModel for the installed version. A row tap records a tracking event, chosen by the value
 * passed to setFrom, and then opens the game's detail screen. A button tap starts, stops,
 * installs, updates or launches the game depending on the state at the moment of the tap.
 */
package com.talvetro.hiledou.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.beans.Tag;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.models.DownloadModel;
import com.talvetro.hiledou.models.LocalAppModel;
import com.talvetro.hiledou.utils.Console;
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

/**
 * Holds the caller's list by reference and does not copy it, so changes to that list appear only
 * after the adapter is notified.
 */
public class SearchAdapter extends MyBaseAdapter {
    private List<Game> mGames;
    private Activity mActivity;
    /**
     * Starts at -1, which matches neither FROM_ constant, so onItemClick sends no tracking event
     * until setFrom is called with 0 or 1.
     */
    private int FROM = -1;

    public static final int FROM_SEARCHRESULT = 0;//搜索结果中的游戏点击数
    public static final int FROM_EMPTYSEARCHRESULT = 1;//搜索结果为空点击游戏库中游戏的次数 


    public SearchAdapter(Activity activity, List<Game> games) {
        Console.poke();
        mGames = games;
        mActivity = activity;
    }
    
    /**
     * Must be called before rows are tapped for the tracking in onItemClick to take effect; any
     * value other than the two FROM_ constants turns tracking off.
     */
    public void setFrom(int from){
        FROM = from;
    }

    /**
     * The list must not be null, since its size is read directly.
     */
    public int getCount() {
        return mGames.size();
    }

    public Object getItem(int position) {
        return mGames.get(position);
    }

    /**
     * Uses the position as the id, so an id follows the slot in the list and not the game in it.
     */
    public long getItemId(int position) {
        return position;
    }
    /**
     * Key for View.setTag(int, Object), which keeps the ViewHolder apart from the row's plain tag;
     * setData overwrites the plain tag with the package name without losing the holder.
     */
    public static final int VIEW_TAG = -7829368;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when Android has no view to recycle; otherwise the holder
        // saved under VIEW_TAG is reused, and setData rebinds every field for the new position.
        ViewHolder holder = null;
        if (convertView == null) {
            View view = new ViewFixedTags(mActivity).init(R.layout.game_new_item);
            holder = new ViewHolder(view);
        }
        else {
            holder = (ViewHolder) convertView.getTag(VIEW_TAG);
        }
        Game game = mGames.get(position);
        holder.setData(game);
        return holder.mParent;
    }

    /**
     * Caches the row's child views, found once in the constructor, so that rebinding a recycled
     * row needs no further lookups.
     */
    public class ViewHolder {
        private View mParent;
        private TextView mName;
        private RatingBar mRating;
        private ImageView mIcon;
        private TextView infos, tvTag;
        private LinearLayout lltags;
        private RelativeLayout re_item;
        private CircleProgress mCircleProgress;
        
        
        /**
         * Registers itself on the view under VIEW_TAG first, which is how getView finds this
         * holder again when the row is recycled.
         */
        public ViewHolder(View view) {
            mParent = view;
            view.setTag(VIEW_TAG, this);
            mName = (TextView) view.findViewById(R.id.gameName);
            mRating = (RatingBar) view.findViewById(R.id.gameRating);
            mIcon = (ImageView) view.findViewById(R.id.gameIcon);
            infos = (TextView) view.findViewById(R.id.infos);
            lltags = (LinearLayout) view.findViewById(R.id.ll_tags);
            tvTag = (TextView)view.findViewById(R.id.tag);
            re_item = (RelativeLayout)view.findViewById(R.id.re_item);

            mCircleProgress = (CircleProgress) view.findViewById(R.id.circleprogress);
        }

        /**
         * Fills every child view for this game, so a recycled row keeps nothing from the game it
         * showed before. The plain tag on the row is set to the package name, which makes the row
         * findable by package.
         */
        public void setData(Game game) {
            mParent.setTag(game.getPackageName());
            mName.setText(game.getName());
            mRating.setRating(game.getRating());

            infos.setText(StringUtil.size(game.getSize()));
            // The tag container is cleared and the badge hidden before the check, because a
            // recycled row may still show the previous game's badge.
            lltags.removeAllViews();
            tvTag.setVisibility(View.GONE);
            if(game.getTags() != null){
                // The badge is shown with its background and a white shadow as soon as any tag has
                // type "1"; break stops the scan at the first match.
                for(int i = 0; i < game.getTags().size(); i++){
                    if("1".equals(((Tag) game.getTags().get(i)).type)){
                        tvTag.setVisibility(View.VISIBLE);
                        tvTag.setBackgroundResource(R.drawable.pojie);
                        tvTag.setShadowLayer(0.5f, 0f, 1f, Color.parseColor("#FFFFFF"));
                        break;
                    }
                }
            }
            // The returned key becomes part of Picasso's cache key, so this transformed bitmap is
            // cached apart from the untransformed one.
            Picasso.Instance().load(game.getIcon()).placeholder(R.drawable.game_default).transform(new Transformation() {
                @Override
                public String key() {
                    return "SearchAdapterS";
                }

                @Override
                public Bitmap transform(Bitmap source) {
                    // Only games whose download URL ends in ".lpk", in any letter case, and whose
                    // icon is not empty get R.drawable.one_package_icon merged on top, sized to
                    // the ImageView's current width and height.
                    if (!StringUtil.isEmpty(game.getIcon()) && game.getDownloadUrl().toLowerCase().endsWith(".lpk")) {
                        Bitmap b = Utils.mergeBitmap(source, R.drawable.one_package_icon, mIcon.getWidth(), mIcon.getHeight(), mActivity);
                        // Picasso requires a transformation that returns a new bitmap to recycle
                        // the source; when mergeBitmap returns the same bitmap, it must not be
                        // recycled.
                        if (b != source) {
                            source.recycle();
                        }
                        return b;
                    }
    
                    return source;
                }
            }).into(mIcon);
            // The listener is set on the inner re_item layout, so the row's own view gets no click
            // handler here.
            re_item.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onItemClick(game);
                }
            });

            // Copies the download record's values into this game, so that the progress radians
            // read below match the download in progress and not the search result as first loaded.
            Game g = DownloadModel.getInstance().getGame(game.getPackageName());
            if (g != null) {
                game.update(g);
            }

            // Picks the button style from the download state; the comments on the case labels name
            // the states. Codes 949, 950, 952 and 954 share the treatment of 200. Any code without
            // a case of its own, other than -1, shows the continue style with the download
            // progress.
            int status = DownloadModel.getInstance().getState(game.getPackageName());
            switch (status) {
                case 192: // suspended
                    mCircleProgress.changeStuffColor(mActivity, R.color.download_state_suspend);
                    mCircleProgress.startStuff(mActivity, game.getDownloadProgressByRadian(), R.drawable.icon_suspend,
                            R.color.download_state_suspend);
                    break;
                case 190: // waiting
                    mCircleProgress.changeStyle(mActivity, RES_WAITING);
                    break;
                case 948: // unzipping
                    mCircleProgress.changeStuffColor(mActivity, R.color.download_state_unzip);
                    mCircleProgress.startStuff(mActivity, game.getUnzipProgressByRadian(), R.drawable.icon_unzip,
                            R.color.download_state_unzip);
                    break;
                case 953: // installing
                    mCircleProgress.changeStyle(mActivity, RES_INSTALLING);
                    break;
                case 200: // ready to install
                case 949:
                case 950:
                case 952:
                case 954:
                    mCircleProgress.changeStyle(mActivity, RES_TOINSTALL);
                    break;
                // With no download record, the installed version decides the style. For example, a
                // local version 5 against a game version 6 shows update; 6 against 6 shows start;
                // a game that is not installed shows download. With no package name, the style is
                // left as it was.
                case -1: // not downloading status
                    if (game == null || game.getPackageName() == null)
                        break;
                    if (LocalAppModel.isGameInstalled(game.getPackageName())) {
                        int versionCode = LocalAppModel.getVersionCode(game.getPackageName());
                        if (versionCode < game.getVersionCode()) {
                            mCircleProgress.changeStyle(mActivity, RES_UPDATE);
                        } else {
                            mCircleProgress.changeStyle(mActivity, RES_START);
                        }
                    }
                    else {
                        mCircleProgress.changeStyle(mActivity, RES_DOWNLOAD);
                    }
                    break;
                default:
                    mCircleProgress.changeStyle(mActivity, RES_GOON);
                    mCircleProgress.setProgress(game.getDownloadProgressByRadian(), true);
            }
            // On each tap, the state is read again instead of using the one bound at display time,
            // so the action matches any change since the row was drawn. A tap event with the game
            // id is always sent first.
            mCircleProgress.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    HashMap<String, String> param = new HashMap<String, String>();
                    param.put("game_id", game.getId()+"");
                    DSTrackAPI.getInstance().trackEvent("84", param);
                    int status = DownloadModel.getInstance().getState(game.getPackageName());
                    switch (status) {
                        // Waiting and suspended downloads are both handed to DownloadModel.stop.
                        case 190:
                        case 192: {
                            DownloadModel.getInstance().stop(game);
                            break;
                        }
                        case 948:
                        case 953: {
                            //make nothing
                            break;
                        }
                        // In the ready-to-install group the game's own excute is called, and an
                        // install event is logged with the user id, or an empty string when no
                        // player is signed in, the game name and the category name.
                        case 200:
                        case 949:
                        case 950:
                        case 952:
                        case 954: {
                            game.excute(mActivity);
                            HashMap<String, String> params = new HashMap<String, String>();
                            Player player = DGCInternal.getInstance().getCurrentPlayer();
                            params.put("USER_ID", player == null ? "" : player.uid);
                            params.put("GAME_NAME", game.getName());
                            params.put("GAME_CATEGORIES", game.getCategory() == null ? "" : game.getCategory().getName());
                            SkyNetAgent.logEvent("EVENT_COMMON_SEARCH_GAME_DOWNLOAD_INSTALL", params);
                            break;
                        }
                        // Any other state starts the download. When the no-Wi-Fi notice setting is
                        // on, a dialog is shown instead. A started download shows a toast and logs
                        // two events, a general download event and a search-download event.
                        default: {
                            boolean isNoWIFNotify = DGCInternal.getInstance().isNoWIFInotify();
                            if(isNoWIFNotify){
                                Utils.showNOWIFInotifyDialog(mActivity, game,null);
                            }else{
                                DownloadModel.getInstance().start(game);
                                DGCInternal.getInstance().makeToast(R.string.start_download);
                                Player player = DGCInternal.getInstance().getCurrentPlayer();
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("USER_ID", player == null ? "" : player.uid);
                                params.put("GAME_NAME", game.getName());
                                params.put("DOWNLOAD_FROM_GAMEDETAIL", "DOWNLOAD_FROM_SEARCH");
                                SkyNetAgent.logEvent("EVENT_COMMON_DOWNLOAD", params);
                                HashMap<String, String> params1 = new HashMap<String, String>();
                                params1.put("USER_ID", player == null ? "" : player.uid);
                                params1.put("GAME_NAME", game.getName());
                                params1.put("GAME_CATEGORIES", game.getCategory() == null ? "" : game.getCategory().getName());
                                SkyNetAgent.logEvent("EVENT_COMMON_SEARCH_GAME_DOWNLOAD", params1);
                            }
                            break;
                        }
                        // Java matches case labels whatever their order, so -1 reaches this branch
                        // even though it comes after default. An installed but older game starts
                        // the download without checking the no-Wi-Fi setting. An up-to-date game
                        // is launched through GameUtil.
                        case -1: // not downloading status
                            if (LocalAppModel.isGameInstalled(game.getPackageName())) {
                                int versionCode = LocalAppModel.getVersionCode(game.getPackageName());
                                if (versionCode < game.getVersionCode()) {
                                    DownloadModel.getInstance().start(game);
                                    DGCInternal.getInstance().makeToast(R.string.start_download);
                                    Player player = DGCInternal.getInstance().getCurrentPlayer();
                                    HashMap<String, String> params = new HashMap<String, String>();
                                    params.put("USER_ID", player == null ? "" : player.uid);
                                    params.put("GAME_NAME", game.getName());
                                    params.put("DOWNLOAD_FROM_GAMEDETAIL", "DOWNLOAD_FROM_SEARCH");
                                    SkyNetAgent.logEvent("EVENT_COMMON_DOWNLOAD", params);
                                    HashMap<String, String> params1 = new HashMap<String, String>();
                                    params1.put("USER_ID", player == null ? "" : player.uid);
                                    params1.put("GAME_NAME", game.getName());
                                    params1.put("GAME_CATEGORIES", game.getCategory() == null ? "" : game.getCategory().getName());
                                    SkyNetAgent.logEvent("EVENT_COMMON_SEARCH_GAME_DOWNLOAD", params1);
                                } else {
                                    GameUtil.excute(mActivity, game);
                                    // The other adapter is optional and set through
                                    // setGameAdapter; when present, it is told to redraw after a
                                    // launch.
                                    if (mGameAdapter != null) {
                                        mGameAdapter.notifyDataSetChanged();
                                    }
                                }

                            } else {
                                boolean isNoWIFNotify = DGCInternal.getInstance().isNoWIFInotify();
                                if(isNoWIFNotify){
                                    Utils.showNOWIFInotifyDialog(mActivity, game,null);
                                }else{
                                    DownloadModel.getInstance().start(game);
                                    DGCInternal.getInstance().makeToast(R.string.start_download);
                                    Player player = DGCInternal.getInstance().getCurrentPlayer();
                                    HashMap<String, String> params = new HashMap<String, String>();
                                    params.put("USER_ID", player == null ? "" : player.uid);
                                    params.put("GAME_NAME", game.getName());
                                    params.put("DOWNLOAD_FROM_GAMEDETAIL", "DOWNLOAD_FROM_SEARCH");
                                    SkyNetAgent.logEvent("EVENT_COMMON_DOWNLOAD", params);
                                    HashMap<String, String> params1 = new HashMap<String, String>();
                                    params1.put("USER_ID", player == null ? "" : player.uid);
                                    params1.put("GAME_NAME", game.getName());
                                    params1.put("GAME_CATEGORIES", game.getCategory() == null ? "" : game.getCategory().getName());
                                    SkyNetAgent.logEvent("EVENT_COMMON_SEARCH_GAME_DOWNLOAD", params1);
                                }
                            }

                            break;
                    }
                }
            });

            // A null icon hides the image with INVISIBLE, which keeps its space in the layout.
            // Otherwise a second load, with its own cache key, runs the same .lpk badge merge.
            if (game.getIcon() == null)
                mIcon.setVisibility(View.INVISIBLE);
            else {
                mIcon.setVisibility(View.VISIBLE);
                Picasso.Instance().load(game.getIcon()).placeholder(R.drawable.game_default).transform(new Transformation() {
                    @Override
                    public String key() {
                        return "SearchAdapterM";
                    }

                    @Override
                    public Bitmap transform(Bitmap source) {
                        if (!StringUtil.isEmpty(game.getIcon()) && game.getDownloadUrl().toLowerCase().endsWith(".lpk")) {
                            Bitmap b = Utils.mergeBitmap(source, R.drawable.one_package_icon, mIcon.getWidth(), mIcon.getHeight(), mActivity);
                            if (b != source) {
                                source.recycle();
                            }
                            return b;
                        }

                        return source;
                    }
                }).into(mIcon);
            }
        }

        /**
         * Redraws only the download button from the current download state, using the same mapping
         * as setData. Text, icon and click listeners are left as they are, and no download record
         * is copied into the game first.
         */
        public void updateData(Game game) {
            int status = DownloadModel.getInstance().getState(game.getPackageName());
            switch (status) {
                case 192: // suspended
                    mCircleProgress.changeStuffColor(mActivity, R.color.download_state_suspend);
                    mCircleProgress.startStuff(mActivity, game.getDownloadProgressByRadian(), R.drawable.icon_suspend,
                            R.color.download_state_suspend);
                    break;
                case 190: // waiting
                    mCircleProgress.changeStyle(mActivity, RES_WAITING);
                    break;
                case 948: // unzipping
                    mCircleProgress.changeStuffColor(mActivity, R.color.download_state_unzip);
                    mCircleProgress.startStuff(mActivity, game.getUnzipProgressByRadian(), R.drawable.icon_unzip,
                            R.color.download_state_unzip);
                    break;
                case 953: // installing
                    mCircleProgress.changeStyle(mActivity, RES_INSTALLING);
                    break;
                case 200: // ready to install
                case 949:
                case 950:
                case 952:
                case 954:
                    mCircleProgress.changeStyle(mActivity, RES_TOINSTALL);
                    break;
                case -1: // not downloading status
                    if (game == null || game.getPackageName() == null)
                        break;
                    if (LocalAppModel.isGameInstalled(game.getPackageName())) {
                        int versionCode = LocalAppModel.getVersionCode(game.getPackageName());
                        if (versionCode < game.getVersionCode()) {
                            mCircleProgress.changeStyle(mActivity, RES_UPDATE);
                        } else {
                            mCircleProgress.changeStyle(mActivity, RES_START);
                        }
                    }
                    else {
                        mCircleProgress.changeStyle(mActivity, RES_DOWNLOAD);
                    }
                    break;
                default:
                    mCircleProgress.changeStyle(mActivity, RES_GOON);
                    mCircleProgress.setProgress(game.getDownloadProgressByRadian(), true);
            }
        }
    }

    /**
     * Sends tracking event "83" for search-result taps and "s3" for taps on an empty result, each
     * with the game id, and nothing for any other FROM. It then opens GameInfoActivity with the
     * game serialized under "GAME".
     */
    public void onItemClick(final Game game) {
        switch (FROM) {
            case FROM_SEARCHRESULT:
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("game_id", game.getId() + "");
                DSTrackAPI.getInstance().trackEvent("83", param); 
                break;
            case FROM_EMPTYSEARCHRESULT:
                HashMap<String, String> param1 = new HashMap<String, String>();
                param1.put("game_id", game.getId() + "");
                DSTrackAPI.getInstance().trackEvent("s3", param1); 
                break;

        }
        Intent intent = new Intent(mActivity, GameInfoActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putSerializable("GAME", game);
        intent.putExtras(mBundle);
        mActivity.startActivity(intent);
    }

    /**
     * Holds the other adapter whose list is refreshed after a game is launched from a row's
     * button; it may stay null.
     */
    public void setGameAdapter(MyGameAdapter adapter) {
        mGameAdapter = adapter;
    }

    private MyGameAdapter mGameAdapter;
}
