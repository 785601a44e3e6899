/*
 * Shows installed games in a paged list, a memory-usage readout with a clear button, and a mute
 * toggle, all in one dialog. getGames builds the list from the installed-games cache, sorted by
 * most recent launch, and attaches any pending update to its matching game; onCreateView and
 * onResume push that list to the adapter. While the fragment exists, a package broadcast receiver
 * adds or removes single entries. Clearing memory kills background processes on a worker thread
 * while worker threads animate the bar down to zero and back up, posting codes to mHandler so that
 * views are only changed on the handler's thread.
 */
package com.talvetro.hiledou.widgetprovider;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetro.hiledou.R;
import com.talvetro.hiledou.activity.SplashActivity;
import com.talvetro.hiledou.beans.AbstractGame;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.beans.GameLocal;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.managers.MemoryClearManager;
import com.talvetro.hiledou.managers.UpdateManager;
import com.talvetro.hiledou.models.LocalAppModel;
import com.talvetro.hiledou.provider.Tables;
import com.talvetro.hiledou.utils.Utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BoxWidgetDialog extends DialogFragment {
    /**
     * A single list instance that is handed to the adapter; onResume clears and refills this same
     * list rather than replacing it.
     */
    private List<AbstractGame> mApps = new ArrayList<AbstractGame>();

    private BoxGameAdapter mAdapter;

    private ViewPager mPager;
    private TextView totalMemory;
    private TextView usePercent;
    private ProgressBar progressBar;
    private ImageView clearMemory;
    /**
     * Last used-memory percentage computed by getPercent, truncated to a whole number but stored
     * as a float.
     */
    private float percent = 0;
    /**
     * Progress value written by the animation worker threads and read by mHandler when it applies
     * UPDATE or REDUCTION_UPDATE.
     */
    private int count = 0;
    /**
     * Available bytes captured just before processes are killed; KILL_PROCESS_COMPLETE compares
     * the new reading against it.
     */
    private long preMemory;
    private long lastMemory;
    /**
     * Set while animation updates are arriving and cleared on STOP or REDUCTION_STOP; the clear
     * button is ignored while it is true.
     */
    private boolean isShowing = false;
	private List<Game> mUpdateGames;
    
    private MemoryClearManager memoryClearManager;
    private BootReceiver mBootReceiver;
    
    /**
     * Message codes posted by the worker threads; the handler's switch dispatches on them.
     */
    private static final int STOP = 1;
    private static final int UPDATE = 2;
    private static final int KILL_PROCESS_COMPLETE=3;
    private static final int REDUCTION_UPDATE = 20;
    private static final int REDUCTION_STOP = 10;
    
    /**
     * A Handler built without a Looper argument binds to the looper of the thread that creates the
     * fragment, so every case below runs there and may touch views.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE:
                    if (!Thread.currentThread().isInterrupted()) {
                    	isShowing=true;
                        progressBar.setProgress(count);
                    }
                    break;
                case STOP:
                	isShowing=false;
                    break;
                case KILL_PROCESS_COMPLETE:
                    if (getActivity() == null) {
                        break;
                    }
                    lastMemory = getAvailMemory();
                    // The readout is refreshed only when available memory actually grew after the
                    // kill; otherwise the old figures stay on screen.
                    if(lastMemory>preMemory){
                        usePercent.setText(String.valueOf((int)getPercent())+"%");
                        totalMemory.setText(Formatter.formatFileSize(getActivity(), lastMemory));
                    }
                    break;
                case REDUCTION_UPDATE:
                    if (!Thread.currentThread().isInterrupted()) {
                    	isShowing=true;
                        progressBar.setProgress(count);
                    }
                    break;
                case REDUCTION_STOP:
                	isShowing=false;
                    // Chains the two animations: once the bar has drained to zero, it refills up
                    // to the freshly measured percentage.
                    showAddProgressBar();
                    break;
            }
        super.handleMessage(msg);
        }
    };

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // register() calls getActivity(), so the fragment must already be attached; onDestroy
        // undoes it through unregister().
        register();
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Panel);
    }
    
    @Override
    public void onDestroy() {
        unregister();
        super.onDestroy();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.box_widget_activity, container, false);
        memoryClearManager = new MemoryClearManager(getActivity());
        mPager = (ViewPager) v.findViewById(R.id.pager);
        mAdapter = new BoxGameAdapter(getActivity());
        mPager.setAdapter(mAdapter);
        // Initial load; onResume reloads the same list later.
        mApps.addAll(getGames());
        mAdapter.setData(mApps);
        v.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        
        v.findViewById(R.id.app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SplashActivity.class);
                startActivity(intent);
                DSTrackAPI.getInstance().trackEvent("p6");
                dismiss();
            }
        });
        usePercent = (TextView)v.findViewById(R.id.usePercent);
        totalMemory = (TextView)v.findViewById(R.id.totalMem);
        usePercent.setText(String.valueOf((int)getPercent())+"%");
        totalMemory.setText(Formatter.formatFileSize(getActivity(), getAvailMemory()));
        progressBar=(ProgressBar)v.findViewById(R.id.progressBar);
        progressBar.setIndeterminate(false);
        progressBar.setProgress((int) percent);
        clearMemory=(ImageView)v.findViewById(R.id.clearMemory);
        clearMemory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Without this guard, a second tap during an animation would start another pair of
            	// worker threads writing to count.
            	if(!isShowing){
                    DSTrackAPI.getInstance().trackEvent("u6");
                    // Process killing and the drain animation run at the same time, and each uses
                    // its own thread.
                    startClearMemory();
                    showReductionProgressBar();
            	}
                
            }
        });
        setSilectView(v);
        return v;
    }
    
    /**
     * Chooses the silence icon from the stored mute flag, then wires the button to setSilentMode,
     * which flips both the flag and the icon.
     */
    private void setSilectView(final View view) {
        if (view != null) {
        	 boolean isStreamMute = DGCInternal.getInstance().isStreamMute();
        	 if(isStreamMute){
        		 ((ImageView)view.findViewById(R.id.silence)).setImageDrawable(getResources().getDrawable(R.drawable.btn_widget_silenceoff_selector));
        	 }else{
        		 ((ImageView)view.findViewById(R.id.silence)).setImageDrawable(getResources().getDrawable(R.drawable.btn_widget_silenceon_selector));
        		 
        	 }
        	 
            view.findViewById(R.id.silence).setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick(View v) {
	                DSTrackAPI.getInstance().trackEvent("u9");
	                setSilentMode(view);
				}
            });
        }
    }
    /**
     * Reads the current flag, applies the opposite state through Utils, swaps the icon, shows a
     * toast, and stores the negated flag. For example, when muted is true, Utils gets false, the
     * "on" icon is shown, and false is saved.
     */
    public void setSilentMode(View view) {
        if (view != null) {
        	boolean isStreamMute = DGCInternal.getInstance().isStreamMute();
        	if(isStreamMute){
            	Utils.setSilentMode(getActivity(), false);
        		 ((ImageView)view.findViewById(R.id.silence)).setImageDrawable(getResources().getDrawable(R.drawable.btn_widget_silenceon_selector));
        		 Toast.makeText(getActivity(),"游戏静音已关闭！", Toast.LENGTH_SHORT).show();
        	}else{
            	Utils.setSilentMode(getActivity(), true);
        		 ((ImageView)view.findViewById(R.id.silence)).setImageDrawable(getResources().getDrawable(R.drawable.btn_widget_silenceoff_selector));
        		 Toast.makeText(getActivity(),"游戏静音已开启！", Toast.LENGTH_SHORT).show();
        	}
        	
        	DGCInternal.getInstance().setStreamMute(!isStreamMute);

        }
    }
    
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Tapping outside the dialog dismisses it, which leads to onDetach and finishes the host
        // activity.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handle = false;
                // Only the first back event counts, so holding the key does not repeat the action;
                // it leaves delete mode and consumes the key, and otherwise returns false so the
                // dialog handles back normally.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    if (mAdapter.isDeletable()) {
                        mAdapter.setDeletable(false);
                        handle = true;
                    }
                }
                return handle;
            }
        });
        return dialog;
    }
    
    @Override
    public void onDetach() {
        // Detaching the dialog also finishes its hosting activity.
        getActivity().finish();
        super.onDetach();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // mAdapter is null until onCreateView has run, so this skips the reload before the views
        // exist.
        if (mAdapter != null) {
            mApps.clear();
            mApps.addAll(getGames());
            mAdapter.setData(mApps);
        }
    }

    /**
     * Refreshes the cache, sorts it in place by recent launch, then, for each game with an update,
     * gives the update to the first local game that equals it. The result holds only the local
     * games, so update entries that match nothing are left out.
     */
    private List<AbstractGame> getGames() {
        LocalAppModel.refreshAllInstalledGamesCache(getActivity());
        List<GameLocal> locals = LocalAppModel.getAllInstalledGamesCache();
        LocalAppModel.gameSortByRecentlyLaunched(locals);
        List<AbstractGame> result = new ArrayList<AbstractGame>();
        mUpdateGames = UpdateManager.getInstance(getActivity()).getUpdateGames();
        if (mUpdateGames != null) {
            for (Game game : mUpdateGames) {
                for (GameLocal local : locals) {
                    if (local.equals(game)){
                        local.setUpdateGame(game);
                        break;
                    }
                }
            }
        }
        result.addAll(locals);
        return result;
    }

    /**
     * Lets the host activity leave delete mode on back; it reports the key as handled only when
     * delete mode was on and the list is not empty.
     */
    public boolean onBackPress() {
        boolean handle = false;
        if (mAdapter.isDeletable()) {
            mAdapter.setDeletable(false);
            if (mApps.size() != 0) {
                handle = true;
            }
        }
        return handle;
    }
    
    /**
     * Keeps the adapter in step with installs and removals while the dialog is alive, without
     * rebuilding the whole list.
     */
    private class BootReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String packageName = intent.getDataString();
            // The data string has the form "package:com.example.game", so index 1 after splitting
            // on ":" is the bare package name.
            String realPackageName = packageName.split(":")[1];
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                Cursor cursor = context.getContentResolver().query(Tables.PKGTable.CONTENT_URI, null, "bundle_id=?", new String[] { realPackageName }, null);
                // Only packages that have a row in the package table with this bundle_id are
                // added, so unrelated apps never appear in the list.
                if (cursor.getCount() > 0) {
                    PackageManager manager = context.getPackageManager();
                    try {
                        ApplicationInfo info = manager.getApplicationInfo(realPackageName, PackageManager.GET_META_DATA);
                        GameLocal game = new GameLocal(info);
                        // If the package cannot be found, the exception is ignored and nothing is
                        // added; the cursor is still closed below.
                        mAdapter.addData(game);
                        
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                }
                cursor.close();
            }
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                mAdapter.removeData(realPackageName);
            }
        }
        
    }
    
    private void register() {
        mBootReceiver = new BootReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a "package:" data URI, so the filter must name this scheme or
        // it would match none of them.
        filter.addDataScheme("package");
        getActivity().registerReceiver(mBootReceiver, filter);
    }

    private void unregister() {
        if (mBootReceiver != null) {
            getActivity().unregisterReceiver(mBootReceiver);
        }
    }

    // Reads MemTotal (in kB) from the first line of /proc/meminfo and returns it in bytes
    private Long getTotalMemory() {
        String path = "/proc/meminfo";
        String firstLine;
        long totalRam = 0;
        try {
           FileReader fileReader = new FileReader(path);
           BufferedReader br = new BufferedReader(fileReader, 8192);
           // Splitting on whitespace turns "MemTotal:   2048000 kB" into [MemTotal:, 2048000, kB],
           // so index 1 is the kB figure.
           firstLine = br.readLine().split("\\s+")[1];
           // Multiplying by 1024L does the math in long: 2048000 kB becomes 2097152000 bytes. If
           // the read fails with an IOException, the method returns 0.
           totalRam = Integer.valueOf(firstLine)*1024L;
           br.close();
        } catch (IOException e) {
        }
        return totalRam;
    }

    /**
     * Returns the system's available memory in bytes as reported by ActivityManager.MemoryInfo.
     */
    private long getAvailMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        final long availableMegs = mi.availMem; 
        return availableMegs;
    }


    private float getPercent() {
        // Both values are divided by 1024 with long integer division before the doubles are
        // formed. For example, a total of 2097152000 gives 2048000 and available memory of
        // 1048576000 gives 1024000; used memory is then 1024000, the ratio 0.5, and percent 50.
        double total = getTotalMemory()/1024;
        double avail = getAvailMemory()/1024;
        double use = total - avail;
        double per = use/total;
        percent = (int)(per*100);
        return percent;
    }
    
    /**
     * Fills the bar from 0 up to the current percentage at one step every 10 ms. The last step
     * posts STOP 500 ms later, which clears isShowing. With a percentage of 0, the loop never runs
     * and no message is posted.
     */
    private void showAddProgressBar(){
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setMax(100);
        final int maxProgress= (int) getPercent();
        progressBar.setProgress(0);
        
        new Thread(new Runnable() {
          public void run() {
                for (int i = 0; i < maxProgress; i++) {
                    try {
                        count=i+1;
                        Thread.sleep(10);
                        if (i == maxProgress-1) {
                            Message msg = new Message();
                            msg.what = STOP;
                            mHandler.sendMessageDelayed(msg,500);
                        } else {
                            Message msg = new Message();
                            msg.what = UPDATE;
                            mHandler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
    
    /**
     * Drains the bar from the current percentage down to zero at one step every 20 ms. With 50, it
     * posts 50 REDUCTION_UPDATE messages (count runs 49 down to 0), then REDUCTION_STOP 500 ms
     * later.
     */
    private void showReductionProgressBar(){
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setMax(100);
        final int maxProgress= (int) getPercent();
        progressBar.setProgress(maxProgress);
        new Thread(new Runnable() {
            public void run() {
                for (int i = maxProgress; i >=0; i--) {
                    try {
                        // At i == 0 count becomes -1, but REDUCTION_STOP never reads count, so the
                        // bar is not set to that value.
                        count=i-1;
                        Thread.sleep(20);
                         if(i == 0){ 
                             Message msg = new Message(); 
                             msg.what = REDUCTION_STOP; 
                             mHandler.sendMessageDelayed(msg,500); 
                         } else { 
                             Message msg = new Message(); 
                             msg.what = REDUCTION_UPDATE; 
                             mHandler.sendMessage(msg); 
                         } 
                    } catch (Exception e) { e.printStackTrace(); } 
                }
            } 
        }).start();
    }    
    
    /**
     * Takes the "before" reading on the calling thread, then kills processes on a worker thread.
     * The completion message is delayed one second, so the "after" reading is taken later.
     */
    private synchronized void startClearMemory(){
        preMemory = getAvailMemory();
        new Thread(new Runnable() {
            public void run() {
                memoryClearManager.killBackgroundProcesses();
                mHandler.sendEmptyMessageDelayed(KILL_PROCESS_COMPLETE,1000);
            }
        }).start();
    }
}
