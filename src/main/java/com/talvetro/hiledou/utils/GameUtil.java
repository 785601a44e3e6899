/*
 * Decides whether a game should be downloaded, updated or started by comparing an offered version
 * code with the installed one, and launches installed games. excute records the launch first: a
 * trace event, clearing the unplay flag in the cached installed list, and removing the game from
 * the unplay store. It then sets silent mode from DGCInternal.isStreamMute and calls startGame.
 * startGame prefers an activity with the GAMEWORLD category in the target package, falls back to
 * the package's default launch intent, and shows a toast on the main handler when neither exists.
 */
package com.talvetro.hiledou.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.talvetro.hiledou.LibApplication;
import com.talvetro.hiledou.beans.AbstractGame;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.beans.GameLocal;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.models.GameTraceEventModel;
import com.talvetro.hiledou.models.LocalAppModel;
import com.talvetro.lib.utils.LogUtil;

import java.util.HashMap;
import java.util.List;

public class GameUtil
{

    /**
     * Status codes for a game's state; CheckGameSatus returns only DOWNLOAD, UPDATE or START.
     */
    public static final int GAME_STATUS_DOWNLOAD = 0;

    public static final int GAME_STATUS_UPDATE = 1;

    public static final int GAME_STATUS_START = 2;

    public static final int GAME_STATUS_STOP = 3;

    public static final int GAME_STATUS_CONTINUE = 4;

    public static final int GAME_STATUS_INSTALL = 5;

    public static final int GAME_STATUS_ERROR = 6;

    public static final int GAME_INSTALLING = 7;
    
    public static final int GAME_STATUS_UNZIPING = 8;

    /**
     * 检查游戏是否已安装、 已安装是否是最新板本
     * 
     * @param activity
     * @param package_name
     * @param version_code
     * @return 游戏状态：
     *         1. 已安装 需要更新，点击后需要直接下载更新 ---> GAME_STATUS_UPDATE = 1;
     *         2. 已安装 不需要更新，点击后 直接启动---> GAME_STATUS_START = 2;
     *         3. 未安装 ---> GAME_STATUS_DOWNLOAD = 0;
     */
    public static int CheckGameSatus ( Activity activity, String package_name,
            long version_code )
    {
        int status = GAME_STATUS_DOWNLOAD;
        // A null activity or package name, or a package that is not installed, leaves the status
        // at GAME_STATUS_DOWNLOAD.
        if ( activity != null && package_name != null )
        {
            try
            {
                PackageInfo packageInfo = activity.getPackageManager ( )
                        .getPackageInfo ( package_name, 0 );
                if ( packageInfo != null )
                {
                    long currentVersionCode = packageInfo.versionCode;

                    // For example, an offered version_code of 12 against an installed 10 gives
                    // GAME_STATUS_UPDATE, while 10 or lower gives GAME_STATUS_START.
                    if ( isNewVersion ( version_code, currentVersionCode ) )
                    {
                        status = GAME_STATUS_UPDATE;

                    }
                    else
                    {
                        status = GAME_STATUS_START;

                    }
                }
            }
            catch ( PackageManager.NameNotFoundException e )
            {
                e.printStackTrace ( );
            }

        }
        return status;
    }

    /**
     * 比较版本号
     * 
     * @param currVersionCode
     * @param newVersionCode
     * @return 返回true表示有新版本 返回false表示无新版本
     */
    public static boolean isNewVersion ( long newVersionCode,
            long currVersionCode )
    {
        return newVersionCode > currVersionCode;
    }

    /***
     * 遍历启动游戏
     */
    public static final String CATEGORY_LENOVO = "android.intent.category.GAMEWORLD";

    public static void startGame ( Context context, String packageName )
    {
    	// Each launch attempt is tracked as event 09 with the package name before it is known
    	// whether the game can start.
    	HashMap<String , String> params = new HashMap<String , String>();
		params.put("package",packageName);
		DSTrackAPI.getInstance().trackEvent("09", params);
        ResolveInfo ri = null;
        PackageManager pm = context.getPackageManager ( );
        Intent mainIntentLeDou = new Intent ( Intent.ACTION_MAIN, null );
        mainIntentLeDou.addCategory ( CATEGORY_LENOVO );
        List<ResolveInfo> appsListLeDou = pm.queryIntentActivities (
                mainIntentLeDou, 0 );
        // ri is reset to null for each non-matching entry, so after the loop it is non-null only
        // when the break fired on an activity from packageName.
        for ( int i = 0; i < appsListLeDou.size ( ); i++ )
          {
            ri = appsListLeDou.get ( i );
            if ( ri.activityInfo.packageName.equals ( packageName ) )
              {
                break;
              }
            else
              {
                ri = null;
              }
          }
        if ( ri != null )
          {
            // The matched activity is started explicitly by package and class name in a new task,
            // which startActivity requires when the context is not an Activity.
            Intent intent = new Intent ( Intent.ACTION_VIEW );
            intent.addFlags ( Intent.FLAG_ACTIVITY_NEW_TASK );
            String className = ri.activityInfo.name;
            ComponentName comp = new ComponentName ( packageName, className );
            intent.setComponent ( comp );

            try
              {
                context.startActivity ( intent );
              }
            catch ( ActivityNotFoundException e )
              {
                LogUtil.e ( "GamesView", "No entrance activity found in package "
                          + packageName );
              }
          }
        else
          {
            // 遍历到最后也没找到ledou包含的游戏，则启动同一discovery下的普通游戏
            Intent intent = pm.getLaunchIntentForPackage ( packageName );
            // No GAMEWORLD activity matched, so the package's default launch intent is used; a
            // null intent means nothing launchable is installed under that name.
            if ( intent != null )
              {
                try
                  {
                    intent.addFlags ( Intent.FLAG_ACTIVITY_NEW_TASK );
                    context.startActivity ( intent );
                  }
                catch ( ActivityNotFoundException e )
                  {
                    LogUtil.e ( "GamesView",
                              "No entrance activity found in package "
                                      + packageName );
                  }
              }
            else
              {
                // The toast is posted to the main handler, so it is shown on the main thread
                // whichever thread called startGame.
                DGCInternal.getInstance ( ).getMainHandler ( )
                        .post ( new Runnable ( )
                          {

                            @Override
                            public void run ( )
                              {
                                DGCInternal.getInstance ( ).makeToast ( "该游戏不存在，请重新下载" );

                              }
                          } );
              }
          }
    }

    public static void excute ( Context mContext, String packageName )
      {
        // Builds a Game from the package name and its installed label; if the package is not
        // found, the name stays null and the launch still goes ahead.
        Game game = new Game();
        game.setPackageName ( packageName );
        PackageManager pm = mContext.getPackageManager ( );
        String appName = null;
        try
          {
            appName = pm.getApplicationInfo ( packageName, 0 ).loadLabel ( pm )
                    .toString ( );
          }
        catch ( PackageManager.NameNotFoundException e )
          {
            e.printStackTrace ( );
          }
        game.setName(appName);
        excute ( mContext, game );
      }

    public static void excute ( final Context context,
            final AbstractGame game )
      {
        // The trace event is recorded only when the current version type is 1.
        if ( DGCInternal.getInstance ( ).getCurrentVersionType ( ) == 1 )
          {
            GameTraceEventModel.getInstance ( ).trackEvent ( game );
          }
        List<GameLocal> gameLocals = LocalAppModel.getAllInstalledGamesCache ( context );
        // The cached entry is found with indexOf, which relies on the game's equals matching a
        // GameLocal entry; when found, that entry is no longer marked unplayed.
        int index = gameLocals.indexOf ( game );
        if ( index != -1 )
          {
            gameLocals.get ( index ).setIsUnplay ( false );
          }
        // Any error while removing the package from the unplay list is swallowed, so the launch
        // still happens.
        try
          {
            LibApplication.getInstance ( )
                    .deleteUnplayGame ( game.getPackageName ( ) ); // 从未玩游戏列表里删除
          }
        catch ( Throwable e )
          {
          }
        // Silent mode is switched on or off before each launch to match DGCInternal.isStreamMute.
        boolean isStreamMute = DGCInternal.getInstance ( ).isStreamMute ( );
        if ( isStreamMute )
          {
             Utils.setSilentMode(context, true);
          }
        else
          {
        	 Utils.setSilentMode(context, false);
          }
        GameUtil.startGame ( context, game.getPackageName ( ) );

      }

}
