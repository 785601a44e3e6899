/*
 * Handles package-added and package-removed broadcasts on a worker thread that polls the
 * DownloadModel singleton every 500 ms until it reports being inited, then handles the intent
 * once. For an added package it records the package in the unplay table when it is missing and
 * then checks the PKG table. A package already there is marked installed right away. Otherwise
 * GameModel.verifyAppPkg must first confirm it is a game, and the package is stored with is_game=1
 * before being marked installed. It then logs an install event and starts a separate update check;
 * a removed package is only reported to DownloadModel.uninstalled.
 */
package com.talvetro.hiledou.receive;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.talvetro.hiledou.Hiledou;
import com.talvetro.hiledou.beans.GamePKGS;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.managers.UpdateManager;
import com.talvetro.hiledou.models.DownloadModel;
import com.talvetro.hiledou.models.GameModel;
import com.talvetro.hiledou.provider.Tables;
import com.talvetro.hiledou.utils.Callback;
import com.talvetro.lib.analysis.SkyNetAgent;

import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class BootReceiver extends BroadcastReceiver
  {

    /**
     * Returns as soon as the worker thread is started, so all content resolver and model work runs
     * off the thread that delivered the broadcast, using the captured context and intent.
     */
    @Override
    public void onReceive ( final Context context, final Intent intent )
      {
        new Thread ( new Runnable ( )
          {

            @Override
            public void run ( )
              {
                final DownloadModel model = DownloadModel.getInstance ( );
                // Loops until DownloadModel is inited, sleeping 500 ms between checks; the
                // handling below runs only after that, and the break ends the thread after a
                // single pass.
                while ( true )
                  {
                    if ( model.isInited ( ) )
                      {
                        if ( intent.getAction ( ).equals (
                                Intent.ACTION_PACKAGE_ADDED ) )
                          {
                            // Package broadcasts carry a data string of the form package:name, so
                            // for package:com.example.game the part after the colon,
                            // com.example.game, becomes the bundle id used in every query below.
                            final String realPackageName = intent.getDataString ( )
                                    .split ( ":" ) [ 1 ];
                            Cursor cursor = Hiledou
                                    .getInstance_2 ( )
                                    .getContentResolver ( )
                                    .query ( Tables.UnplayTable.CONTENT_URI,
                                            null,
                                            "bundle_id=?" ,
                                            new String [] {realPackageName},
                                            null );
                            // A null or empty result means the package is not yet in the unplay
                            // table, so one row holding just its bundle_id is inserted; a later
                            // broadcast for the same package finds that row and inserts nothing.
                            if ( cursor == null || cursor.getCount ( ) == 0 )
                              {
                                ContentValues values = new ContentValues ( );
                                values.put (
                                        "bundle_id",
                                        realPackageName );
                                Hiledou.getInstance_2 ( ).getContentResolver ( )
                                        .insert ( Tables.UnplayTable.CONTENT_URI,
                                                values );
                              }
                            // The first cursor is closed here because the same variable is reused
                            // for the PKG table query.
                            if ( cursor != null )
                              {
                                cursor.close ( );
                              }
                            cursor = Hiledou.getInstance_2 ( )
                                    .getContentResolver ( ).query (
                                            Tables.PKGTable.CONTENT_URI,
                                            null,
                                            "bundle_id=?" ,
                                            new String [] {realPackageName},
                                            null );
                            // No PKG row means the package has not been classified yet, so it is
                            // checked with GameModel.verifyAppPkg using the ts value from shared
                            // preferences, which is an empty string when unset.
                            if ( cursor.getCount ( ) == 0 )
                              {

                                // 查询是否是乐逗游戏
                                String ts = DGCInternal.getInstance ( )
                                        .getSharedPreferences ( ).getString (
                                                "ts",
                                                "" );
                                GameModel.verifyAppPkg ( context,
                                        realPackageName,
                                        ts,
                                        new Callback ( )
                                          {

                                            @Override
                                            public void onSuccess (
                                                String object )
                                              {
                                                // The response text is parsed as a JSON object whose
                                                // result member becomes a GamePKGS; when its games
                                                // list is null or empty the callback returns without
                                                // writing anything or marking the package installed.
                                                JSONObject jObject = ( JSONObject ) JSONValue
                                                        .parse ( object );
                                                JSONObject result = ( JSONObject ) jObject
                                                        .get ( "result" );
                                                GamePKGS gamePKGS = new GamePKGS (
                                                        result );
                                                if ( gamePKGS == null
                                                        || gamePKGS.games == null
                                                        || gamePKGS.games
                                                                .size ( ) == 0 )
                                                  {
                                                    return;
                                                  }
                                                for ( GamePKGS.GamePKG gamePKG : gamePKGS.games )
                                                  {
                                                    // Only entries whose bundle_id equals the added
                                                    // package count; for each one a PKG row with is_game
                                                    // set to 1 is inserted, an insert failure is only
                                                    // printed, and the download is marked installed
                                                    // either way.
                                                    if ( realPackageName
                                                            .equals ( gamePKG.bundle_id ) )
                                                      {
                                                        try
                                                          {
                                                            ContentValues values = new ContentValues ( );
                                                            values.put (
                                                                    "bundle_id",
                                                                    realPackageName );
                                                            values.put (
                                                                    "is_game",
                                                                    "1" );
                                                            Hiledou
                                                                    .getInstance_2 ( )
                                                                    .getContentResolver ( )
                                                                    .insert (
                                                                            Tables.PKGTable.CONTENT_URI,
                                                                            values );
                                                          }
                                                        catch ( Exception e )
                                                          {
                                                            e.printStackTrace ( );
                                                          }
                                                        DownloadModel
                                                                .getInstance ( )
                                                                .installed (
                                                                        realPackageName );
                                                      }
                                                  }
                                              }

                                            // A failed verification is ignored, so the package
                                            // gets neither a PKG row nor an installed mark from
                                            // this broadcast.
                                            @Override
                                            public void onFail (
                                                Callback.ErrorMsg errorMsg )
                                              {

                                              }
                                          } );
                              }
                            else
                              {
                                // A package already present in the PKG table is marked installed
                                // without being verified again.
                                DownloadModel.getInstance ( )
                                        .installed ( realPackageName );
                              }
                            cursor.close ( );
                            // The event carries the current player's uid, or an empty USER_ID when
                            // getCurrentPlayer returns null.
                            Player player = DGCInternal.getInstance ( )
                                    .getCurrentPlayer ( );
                            HashMap<String, String> params = new HashMap<String, String> ( );
                            params.put (
                                    "USER_ID",
                                    player == null ? "" : player.uid );
                            SkyNetAgent
                                    .logEvent (
                                            "EVENT_COMMON_DOWNLOAD_FINISHED_INSTALL",
                                            params );
                            // The update check runs on its own thread, so this worker reaches its
                            // break without waiting for the check to finish.
                            new Thread ( )
                              {

                                @Override
                                public void run ( )
                                  {
                                    UpdateManager.getInstance ( context )
                                            .checkOneGameUpdate ( context,
                                                    realPackageName );
                                  }
                              }.start ( );
                          }
                        // Checked separately from the added case; any other action skips both
                        // branches and goes straight to the break.
                        if ( intent.getAction ( ).equals (
                                Intent.ACTION_PACKAGE_REMOVED ) )
                          {
                            String realPackageName = intent.getDataString ( )
                                    .split ( ":" ) [ 1 ];
                            DownloadModel.getInstance ( ).uninstalled (
                                    realPackageName );
                          }
                        break;
                      }
                    try
                      {
                        // An interrupt during the wait is swallowed and the loop keeps polling.
                        Thread.sleep ( 500 );
                      }
                    catch ( InterruptedException e )
                      {}
                  }
              }
          } ).start ( );
      }
  }
