/*
 * Application class that sets up crash reporting, analytics and the download model at startup and
 * implements the LibApplication hooks for running action strings and listing installed packages.
 * Package lists come from LocalAppModel and are filtered against rows of the PKG and Unplay
 * content-provider tables by their bundle_id column. A static instance set in onCreate makes the
 * application reachable through getInstance and getInstance_2 once startup has run.
 */
package com.talvetro.hiledou;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.support.v4.app.Fragment;

import com.talvetro.hiledou.beans.GameLocal;
import com.talvetro.hiledou.helpers.action.Action;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.models.DownloadModelImpl;
import com.talvetro.hiledou.models.LocalAppModel;
import com.talvetro.hiledou.provider.Tables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports carry the fields listed here and show a toast; onCreate replaces the configured
 * form URI at runtime.
 */
@ReportsCrashes(formKey = "",
formUri = "http://crashlog.example/api/report", formUriBasicAuthLogin = "REPORT_LOGIN",
formUriBasicAuthPassword = "REPORT_PASSWORD",
mode = ReportingInteractionMode.TOAST, resToastText = R.string.crash_toast_text,
customReportContent = { ReportField.PACKAGE_NAME, ReportField.APP_VERSION_NAME, ReportField.APP_VERSION_CODE, ReportField.ANDROID_VERSION,
		ReportField.APPLICATION_LOG,
		ReportField.AVAILABLE_MEM_SIZE, ReportField.AVAILABLE_MEM_SIZE,
		ReportField.PHONE_MODEL,
		 ReportField.CUSTOM_DATA, ReportField.STACK_TRACE, ReportField.LOGCAT}) public class Hiledou extends LibApplication {
	public static String DSTRACKAPI_PREFIX;
	private static Hiledou mInstance;

	// Returns null until onCreate has run.
	public static LibApplication getInstance() {
		return getInstance_2();
	}

	public static Hiledou getInstance_2() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		// ACRA init
		ACRA.init(this);
		// The form URI from the annotation is passed through DGCInternal.onThisMachine and written
		// back before any report is sent.
		ACRA.getConfig().setFormUri(DGCInternal.onThisMachine(ACRA.getConfig().formUri()));
		// The analysis code is kept in a static field and reused as the custom event prefix.
		DSTRACKAPI_PREFIX = DGCInternal.getInstance().getAnalysisCode();
		DSTrackAPI.getInstance().initApp(getApplicationContext(), DGCInternal.getInstance().getAnalysisKey(),
				DGCInternal.getInstance().getChannelId());
		DSTrackAPI.getInstance().setCustomEventPrefix(true, DSTRACKAPI_PREFIX);
		// Created without keeping a reference.
		new DownloadModelImpl();
	}
		
	@Override
	public void doAction(Context context,String action , boolean bPush)
	{
		// A null action is ignored; an action string that Action cannot resolve also does nothing.
		if(action == null){
			return;
		}
		  
		Action instance =  Action.getAction(context, action, bPush);
		if(instance != null){
			instance.doAction();
		}
	}
	
	@Override
	public void doAction(Fragment mFragment,String action , boolean bPush)
	{
		if(action == null){
			return;
		}
		  
		Action instance =  Action.getAction(mFragment, action, bPush);
		if(instance != null){
			instance.doAction();
		}
	}
	
	@Override
	public boolean checkAction(String action)
	{
		// Checks with no context, so it reports false whenever no Action matches.
		Action instance =  Action.getAction(null, action, true);
		return instance != null ? instance.checkAction() : false ;
	}
	
	@Override
	public List<GameLocal> getAllUnVerifyPkg()
	{
		// Returns installed packages that have no bundle_id row in the PKG table; if the query
		// returns no cursor the list stays empty.
		List<GameLocal> results = new ArrayList<GameLocal>();
		List<ApplicationInfo> games = LocalAppModel.getAllInstalledPackageName(this);
		String pkgs ="";
		for(ApplicationInfo ai : games){
			pkgs += "'" +ai.packageName +"',";
		}
		if(pkgs.length() > 0){
			pkgs.substring(0,pkgs.length() - 1);
		}
		HashMap<String, String> checked = new HashMap<String, String>();
		Cursor cursor = getContentResolver().query( 
				Tables.PKGTable.CONTENT_URI, null,
				null,null,
				null);
		if(cursor != null){
			while(cursor.moveToNext()){
				String pkg = cursor.getString(cursor.getColumnIndex("bundle_id"));
				checked.put(pkg, pkg);
			}
			cursor.close();
			// For installed a, b and c with only b in the table, the result is a and c.
			for(ApplicationInfo ai : games){
				if(!checked.containsKey(ai.packageName)){
					results.add(new GameLocal(ai));
				}
			}
			return results;
		}
		return results;
	}
	
	@Override
	public List<GameLocal> getAllExistsGames()
	{
		// Returns installed packages whose bundle_id is in the PKG table with is_game 1, each
		// flagged unplay when it also appears in the Unplay table.
		List<GameLocal> results = new ArrayList<GameLocal>();
		List<ApplicationInfo> games = LocalAppModel.getAllInstalledPackageName(this);

		Cursor cursor_ = getContentResolver().query( 
				Tables.UnplayTable.CONTENT_URI, new String[]{"bundle_id"},
				null,null,
				null);
		Set<String> u_games = new HashSet<String>();
		// Without an Unplay cursor every game is flagged as not unplay.
		if(cursor_ != null){
			while(cursor_.moveToNext()){
				u_games.add(cursor_.getString(0));
			}
			cursor_.close();
			cursor_ = null;
		}
 		Set<String> exists_games = new HashSet<String>();
		 
		Cursor cursor = getContentResolver().query( 
				Tables.PKGTable.CONTENT_URI, null,
				"is_game=?",new String[]{"1"},
				null);
		if(cursor != null){
			while(cursor.moveToNext()){
				String pkg = cursor.getString(cursor.getColumnIndex("bundle_id"));
				exists_games.add(pkg);
			}
			cursor.close();
			// For installed a and b with a marked is_game 1 and listed in Unplay, the result is
			// only a, flagged unplay.
			for(ApplicationInfo ai : games){
				if(exists_games.contains(ai.packageName)){
					GameLocal g =  new GameLocal(ai);
					g.setIsUnplay(u_games.contains(g.getPackageName()));
					results.add(g);
				}
			}
			return results;
		}
		return results;
	}

	@Override
	public void deleteUnplayGame(String pkg){
		// Removing the row clears the unplay flag that getAllExistsGames sets for this package.
		getContentResolver().delete(Tables.UnplayTable.CONTENT_URI, 
				"bundle_id=?", new String[]{pkg});
	}
}
