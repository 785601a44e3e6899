/*
 * Shows one game's detail screen: a header with title, icon and comment button, a download
 * progress bar, and a BriefFragment tagged "BRIEF". The activity registers with DownloadModel in
 * onCreate and unregisters in onDestroy, and each download or install callback redraws the
 * progress bar. When the network is up, TaskInitialise resolves a game id, fetches the game in the
 * background into the shared mGame, then rebuilds the header, bar and fragment on the main thread.
 * A load that yields no named game closes the screen. onNewIntent starts the same task with an
 * explicit id when the incoming id differs from the shown game.
 */
package com.talvetro.hiledou.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.talvetro.hiledou.BaseActivity;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.exceptions.UpdateFailedException;
import com.talvetro.hiledou.fragment.BriefFragment;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.models.DownloadModel;
import com.talvetro.hiledou.models.GameModel;
import com.talvetro.hiledou.models.GameTraceEventModel;
import com.talvetro.hiledou.models.LocalAppModel;
import com.talvetro.hiledou.utils.NetUtil;
import com.talvetro.hiledou.utils.StringUtil;
import com.talvetro.hiledou.utils.Utils;
import com.talvetro.hiledou.widgets.GameInfoDownloadProgressbar;
import com.talvetro.hiledou.widgets.GameInfoHeader;
import com.talvetro.lib.analysis.SkyNetAgent;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.HashMap;

/**
 * 游戏详情 activity
 */
public class GameInfoActivity extends BaseActivity implements DownloadModel.Listener {

    /**
     * from_page starts as PAGE_ID[0], which is 0, and is overwritten by the FROM_PAGE extra in
     * onCreate.
     */
    public static final int[] PAGE_ID = { 0, 1, 2, 3 };
    public static final String GAME_ID = "GAME_ID";
    public static final String FROM_PAGE = "FROM_PAGE";
    public static final String AUTO_DOWNLOAD = "AUTO_DOWNLOAD";
    public static final String KEY_FROM_GAME_INFO = "from_game_info";
    public static final String ACTION_DOWNLOAD_LOTTERY_GAME_IN_GAMEINFO = "com.hiledou.download.from.gameinfo";

    public static final String TAB = "";

    private Game mGame;
    public Long gameId;
    private GameInfoHeader mHeader;
    private GameInfoDownloadProgressbar mDownloadProgressbar;
    private View contentView;
    private View noNetView;

    private boolean isFromLottery = false;

    private boolean mAutoDownload = false;

    private int from_page = PAGE_ID[0];

    /**
     * Set in onDestroy and checked first in TaskInitialise.onPostExecute, so a fetch that finishes
     * after the activity is gone touches no views.
     */
    private boolean isDestroy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            isFromLottery = intent.getExtras().getBoolean("fromLottery");
        }
        // Registered before the progress bar is looked up, which is why every listener callback
        // checks mDownloadProgressbar for null.
        DownloadModel.getInstance().addDownloadListener(this);

        setContentView(R.layout.gameinfo);

        Bundle bundle = getIntent().getExtras();
        this.mGame = (Game) bundle.getSerializable("GAME");
        from_page = bundle.getInt(FROM_PAGE);
        mAutoDownload = bundle.getBoolean(AUTO_DOWNLOAD);
        initHeaderView();
        mLoadingView = findViewById(R.id.loading_process);
        mDownloadProgressbar = (GameInfoDownloadProgressbar) findViewById(R.id.download_bar);
        // A game passed in the extras shows download state at once; without one the bar stays
        // hidden until onPostExecute makes it visible.
        if (null != mGame) {
            mDownloadProgressbar.updateDownloadProgressbar(mGame);
        } else {
            mDownloadProgressbar.setVisibility(View.GONE);
        }

        // Only on first creation; after a restore the fragment manager brings the "BRIEF" fragment
        // back itself.
        if (savedInstanceState == null) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("BRIEF");
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            Bundle args = new Bundle();
            // A new BriefFragment gets the passed game, possibly null, as its argument; the
            // fetched game reaches it later through initGameInfo in onPostExecute.
            if (fragment == null) {
                fragment = new BriefFragment();
                args.putSerializable("GAME", mGame);
                fragment.setArguments(args);
            } else {
                ft.detach(fragment);
            }
            ft.add(R.id.frame_contain, fragment, "BRIEF");
            ft.commit();
        }

        contentView = findViewById(R.id.frame_contain);
        noNetView = findViewById(R.id.no_network_view);
        noNetView.findViewById(R.id.network_refresh).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isCanClick()) {
                    if (NetUtil.isConnecting(GameInfoActivity.this)) {
                        noNetView.setVisibility(View.GONE);
                        contentView.setVisibility(View.VISIBLE);
                        ShowLoadingView();
                        // The retry runs the same no-argument fetch as a normal start, so gameId
                        // is resolved again in onPreExecute.
                        new TaskInitialise().execute();
                    }else{
                        ShowNonetLoading(noNetView);
                    }
                }
            }
        });
        // Without a connection nothing is fetched: the content frame is hidden and the no-network
        // view waits for its refresh button.
        if (NetUtil.isConnecting(this)) {
            ShowLoadingView();
            new TaskInitialise().execute();
        } else {
            noNetView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
        }

        // The tracked id comes from the passed game or, lacking one, from the GAME_ID extra; with
        // neither the value is "-1".
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("game_id", null == mGame ? new StringBuilder(String.valueOf(getIntent()
                .getLongExtra(GAME_ID, -1))).toString() : new StringBuilder(
                String.valueOf(mGame.getId())).toString());
        DSTrackAPI.getInstance().trackEvent("70", param);
        GameTraceEventModel.getInstance().init(this);
    }

    /**
     * Runs in onCreate and again in onPostExecute, so the title, icon and comment button are
     * rebuilt from whatever mGame holds at that moment.
     */
    private void initHeaderView() {
        mHeader = (GameInfoHeader) findViewById(R.id.header);
        if (mGame != null) {
            mHeader.setTitle(mGame.getName());
            // A count of 0 passes an empty string into the format, so no number is shown; 12
            // comments pass "12".
            String description = String.format(
                    getApplicationContext().getString(R.string.game_comment_count),
                    (mGame.getCommentCount() == 0) ? ("") : (mGame.getCommentCount() + ""));
            Picasso.Instance().load(mGame.getIcon()).placeholder(R.drawable.game_default)
                    .transform(new Transformation() {

                        @Override
                        public Bitmap transform(Bitmap source) {
                            // The badge is merged only for a non-empty icon whose download URL
                            // ends in ".lpk" in any case. Picasso's transformation contract
                            // requires the source to be recycled only when a different bitmap is
                            // returned.
                            Bitmap bitmap = source;
                            if (!StringUtil.isEmpty(mGame.getIcon())) {
                                if (mGame.getDownloadUrl().toLowerCase().endsWith(".lpk")) {
                                    bitmap = Utils.mergeBitmap(source, R.drawable.one_package_icon,
                                            mHeader.getLogo().getWidth(), mHeader.getLogo()
                                                    .getHeight(), GameInfoActivity.this);
                                    if (bitmap != source) {
                                        source.recycle();
                                    }
                                }
                            }
                            return bitmap;
                        }

                        @Override
                        public String key() {
                            // A fixed key means every request for the same icon URL with this
                            // transformation shares one cached result.
                            return "GameNewAdapter";
                        }
                    }).into(mHeader.getLogo());

            mHeader.setRightBtn(description, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    HashMap<String, String> param = new HashMap<String, String>();
                    if (mGame != null) {
                        param.put("game_id", new StringBuilder(String.valueOf(mGame.getId())).toString());
                    }
                    DSTrackAPI.getInstance().trackEvent("73", param);
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("CommentActivity", "GAME");
                    bundle.putSerializable("GAME", mGame);
                    intent.putExtras(bundle);
                    intent.setClass(GameInfoActivity.this, GameCommentActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            // With no game there is no comment button, only a generic title and the back button.
            mHeader.setTitle("游戏");
        }

        mHeader.setLeftBtn(R.drawable.btn_back_dark, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        String gameID = null;
        if (bundle != null) {
            // getLong returns 0 when GAME_ID is absent, so gameID is then "0".
            gameID = Long.toString(bundle.getLong("GAME_ID"));
        }
        // Compared as strings against mGame.getId(); for example, showing "42" and receiving 57
        // gives "57", which differs and triggers a fetch for 57.
        if (mGame != null && gameID != null && !gameID.equals(mGame.getId())) {
            new TaskInitialise(bundle.getLong("GAME_ID")).execute();
        }

        if (null != mGame) {
            mDownloadProgressbar.updateDownloadProgressbar(mGame);
        }
    }

    @Override
    protected void onDestroy() {
        isDestroy = true;
        DownloadModel.getInstance().removeDownloadListener(this);
        super.onDestroy();
    }

    /**
     * Each download callback redraws the bar from the Game it receives; install and uninstall
     * callbacks get only an id, so they redraw from mGame instead.
     */
    @Override
    public void onStart(Game game) {
        if (null != game && null != mDownloadProgressbar) {
            mDownloadProgressbar.updateDownloadProgressbar(game);
        }
    }

    @Override
    public void onUpdate(Game game) {
        if (null != game && null != mDownloadProgressbar) {
            mDownloadProgressbar.updateDownloadProgressbar(game);
        }
    }

    @Override
    public void onStop(Game game) {
        if (null != game && null != mDownloadProgressbar) {
            mDownloadProgressbar.updateDownloadProgressbar(game);
        }
    }

    @Override
    public void onAdd(Game game) {
        if (null != game && null != mDownloadProgressbar) {
            mDownloadProgressbar.updateDownloadProgressbar(game);
        }
    }

    @Override
    public void onPending(Game game) {
        if (null != game && null != mDownloadProgressbar) {
            mDownloadProgressbar.updateDownloadProgressbar(game);
        }
    }

    @Override
    public String getGamePackageName() {
        // Tells DownloadModel which package this screen shows; null until a game is known.
        return mGame != null ? mGame.getPackageName() : null;
    }

    @Override
    public void onInstalled(String gameid) {
        if (null != mGame && null != mDownloadProgressbar) {
            mDownloadProgressbar.updateDownloadProgressbar(mGame);
        }

    }

    @Override
    public void onUninstalled(String gameid) {
        if (null != mGame && null != mDownloadProgressbar) {
            mDownloadProgressbar.updateDownloadProgressbar(mGame);
        }
    }

    @Override
    public void onSilentInstalling(Game game) {
        if (null != game && null != mDownloadProgressbar) {
            mDownloadProgressbar.updateDownloadProgressbar(game);
        }
    }

    @Override
    public void onSilentInstallFailed(Game game) {
        if (null != game && null != mDownloadProgressbar) {
            mDownloadProgressbar.updateDownloadProgressbar(game);
        }
    }

    /**
     * The no-argument form reloads the current or intent-supplied game; the long form switches to
     * another game id.
     */
    private class TaskInitialise extends AsyncTask<Void, Void, Void> {

        private boolean bNewGame = false;
        private long newGameID;

        TaskInitialise() {
            bNewGame = false;
        }

        TaskInitialise(long newID) {
            newGameID = newID;
            bNewGame = true;
        }

        /**
         * Runs on the main thread before the fetch. Precedence is an explicit id, then the GAME_ID
         * extra (-1 if absent) when no game is known, then the current game's string id parsed as
         * a long.
         */
        @Override
        protected void onPreExecute() {
            if (bNewGame) {
                gameId = newGameID;
            } else if (mGame == null) {
                gameId = getIntent().getLongExtra(GAME_ID, -1);
            } else {
                gameId = Long.parseLong(mGame.getId());
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                ShowLoadingView();
                // On UpdateFailedException mGame keeps its previous value, and onPostExecute
                // judges that value.
                mGame = GameModel.getGame(GameInfoActivity.this, gameId);
                Bundle bundle = new Bundle();
                bundle.putSerializable("GAME", mGame);
                // Stored under the same "GAME" key that onCreate reads, so later reads of this
                // intent's extras see the fetched game.
                getIntent().putExtras(bundle);
            } catch (UpdateFailedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            if (isDestroy) {
                return;
            }
            // A missing game or one without a name counts as a failed load and closes the
            // activity.
            if (mGame != null && null != mGame.getName()) {
                initHeaderView();
                mDownloadProgressbar.updateDownloadProgressbar(mGame);
                mDownloadProgressbar.setVisibility(View.VISIBLE);
                mDownloadProgressbar.setFromPage(from_page);
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("BRIEF");
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                Bundle args = new Bundle();
                // An existing "BRIEF" fragment is refreshed in place rather than replaced, so only
                // one copy lives in the frame.
                if (fragment == null) {
                    fragment = new BriefFragment();
                    args.putSerializable("GAME", mGame);
                    fragment.setArguments(args);
                    ft.add(R.id.frame_contain, fragment, "BRIEF");
                    ft.commit();
                } else {
                    ((BriefFragment) fragment).initGameInfo(mGame);
                }
            } else {
                finish();
            }
            // Auto-download starts the download, then logs analytics events. A download event is
            // logged only when the status is neither 192 nor 200 and the package is not installed.
            // A play event is logged whenever the package is installed.
            if (mAutoDownload && mGame != null) {
                DownloadModel.getInstance().start(mGame);
                Player player;
                if (mGame.getStatus() != 192
                        && mGame.getStatus() != 200) {
                	if (!LocalAppModel.isInstalled(GameInfoActivity.this, mGame.getPackageName())) {
                		player = DGCInternal.getInstance().getCurrentPlayer();
                		HashMap<String, String> params = new HashMap<String, String>();
                		params.put("USER_ID", (player == null ? "" : player.uid));
                		params.put("GAME_NAME", mGame.getName());
                		params.put("DOWNLOAD_FROM_GAMEDETAIL", "DOWNLOAD_FROM_GAMEDETAIL");
                		SkyNetAgent.logEvent("EVENT_COMMON_DOWNLOAD",params);
                	}
                }
                if(LocalAppModel.isInstalled(GameInfoActivity.this, mGame.getPackageName())){
                	player = DGCInternal.getInstance().getCurrentPlayer();
                	HashMap<String, String> params = new HashMap<String, String>();
            		params.put("USER_ID", (player == null ? "" : player.uid));
            		params.put("GAME_NAME", mGame.getName());
            		params.put("PLAY_FROM", "PLAY_FROM_GAMEBOX");
                	SkyNetAgent.logEvent("EVENT_COMMON_PLAY",params);
                }
            }
            // Reached on every path, including after finish(), so the loading view never stays up.
            DissmissLoadingView();
        }
    }
}
