/*
 * Shows a game set: a header with title and comment button, and a CommonGamesFragment listing its
 * games under the tag "gameSet". The set comes from the "GAMESET" extra or, when that is missing,
 * is fetched by GAMESET_ID in TaskInitialise, which then calls initialise on the main thread.
 * onNewIntent repeats the same choice for a new intent. Back pressed on a screen opened with a
 * PUSHID extra returns to HomeActivity.
 */
package com.talvetro.hiledou.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.talvetro.hiledou.BaseActivity;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.beans.GameSet;
import com.talvetro.hiledou.exceptions.UpdateFailedException;
import com.talvetro.hiledou.fragment.CommonGamesFragment;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.models.GameSetModel;
import com.talvetro.hiledou.models.GameTraceEventModel;
import com.talvetro.hiledou.widgets.GameInfoHeader;

import java.util.HashMap;

public class GameSetActivity extends BaseActivity {

    private GameSet mGameSet;

    private long gamesetId = 0;
    public boolean isLoading = false;

    public static String GAMESET_ID = "GAMESET_ID";

    /**
     * Set on stop and destroy and cleared on start. initialise builds nothing in between, so a
     * load that finishes while stopped adds no fragment.
     */
    private boolean isStopped = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        LinearLayout parentView = (LinearLayout) LayoutInflater.from(this).inflate(
                R.layout.gameset_games_header, null);
        setContentView(parentView);

        mGameSet = (GameSet) getIntent().getExtras().getSerializable("GAMESET");
        // Defaults to -1 when the extra is absent; TaskInitialise cancels itself for that value.
        gamesetId = getIntent().getLongExtra(GAMESET_ID, -1);
        if (mGameSet == null) {
            new TaskInitialise().execute();
        } else {
            initialise();
        }

        GameTraceEventModel.getInstance().init(this);
        // The trace entry is pushed only when the version type is 1.
        if (1 == DGCInternal.getInstance().getCurrentVersionType()){
            GameTraceEventModel.getInstance().push("合辑页面");
        }
    }

    private void initialise() {
        if (isStopped) {
            return;
        }
        GameInfoHeader gameInfoHeader = (GameInfoHeader) findViewById(R.id.header);
        gameInfoHeader.setLeftBtn(R.drawable.btn_back_dark, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        gameInfoHeader.setTitle(mGameSet.getName());
        mGameSet.setRemark(mGameSet.getRemark());
        long commentNum = mGameSet.getCommentTotal();
        // Zero comments shows a plain label; otherwise the count fills the format string, for
        // example 5.
        String description = 0 == commentNum ? "评论" : String.format(
                getString(R.string.game_comment_count), commentNum);
        gameInfoHeader.setRightBtn(description, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HashMap<String, String> param = new HashMap<String, String>();
                if (mGameSet != null) {
                    param.put("channel", DGCInternal.getInstance().getChannelId());
                    param.put("brick_id", new StringBuilder(String.valueOf(mGameSet.getId())).toString());
                }
                DSTrackAPI.getInstance().trackEvent("u9", param);
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("CommentActivity", "GAMESET");
                bundle.putSerializable("GAMESET", mGameSet);
                intent.putExtras(bundle);
                intent.setClass(GameSetActivity.this, GameCommentActivity.class);
                startActivity(intent);
            }
        });
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The arguments bundle created by newInstance is reused so the set travels with the
        // fragment's other arguments.
        CommonGamesFragment newFragment = CommonGamesFragment.newInstance("GAMECENTER_PAGE_GAMESET");
        Bundle bundle = newFragment.getArguments();
        bundle.putSerializable("GAMESET", mGameSet);
        newFragment.setArguments(bundle);
        // replace swaps out any earlier list, so a new intent that reaches initialise shows the
        // new set instead of stacking a second fragment.
        ft.replace(R.id.container, newFragment, "gameSet");
        ft.commit();
        // The replace runs immediately, so the fragment is attached before this method returns.
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    protected void onStop() {
        isStopped = true;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        isStopped = true;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        isStopped = false;
        super.onStart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mGameSet = (GameSet) intent.getExtras().getSerializable("GAMESET");
        gamesetId = intent.getLongExtra(GAMESET_ID, -1);
        if (mGameSet == null) {
            new TaskInitialise().execute();
        } else {
            initialise();
        }
    }

    @Override
    public void ReloadData() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With a PUSHID extra, back opens HomeActivity; CLEAR_TOP with SINGLE_TOP reuses an
        // existing home instance and drops the activities above it. The key is still passed to
        // super afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                String id = bundle.getString("PUSHID");
                if (id != null) {
                    Intent intent = new Intent();
                    intent.setClass(this, HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private class TaskInitialise extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

            // A cancelled AsyncTask does not call onPostExecute, so with no id the activity
            // neither initialises nor finishes.
            if (gamesetId == -1) {
                this.cancel(true);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mGameSet = GameSetModel.getGameSet(GameSetActivity.this, gamesetId);
            } catch (UpdateFailedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            // A set without a name counts as a failed load and closes the screen.
            if (mGameSet != null && null != mGameSet.getName()) {
                initialise();
            } else {
                finish();
            }
        }
    }
}
