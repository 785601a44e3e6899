/*
 * Shows game news: a header with a back button above an InformationFragment tagged "info", which
 * receives the game from the "GAME" extra.
 */
package com.talvetro.hiledou.activity;

import android.os.Bundle;
import android.view.View;

import com.talvetro.hiledou.BaseActivity;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.fragment.InformationFragment;
import com.talvetro.hiledou.widgets.Header;

public class InformationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.information_activity);

        Game mGame = (Game) getIntent().getExtras().getSerializable("GAME");

        // After recreation the fragment manager already holds the tagged fragment; reusing it
        // avoids adding a second copy.
        InformationFragment info = (InformationFragment) this.getSupportFragmentManager().findFragmentByTag("info");
        boolean restored = info != null;
        if (!restored) {
            info = new InformationFragment();
        }

        Header mHeader = (Header) this.findViewById(R.id.header);
        mHeader.setTitle("游戏资讯");
        mHeader.setLeftBtn(R.drawable.btn_back_dark, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Called for new and restored fragments alike, so a restored fragment also gets the
        // current game.
        info.setGame(mGame);
        if (!restored) {
            this.getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_info, info, "info").commit();
        }
    }

}
