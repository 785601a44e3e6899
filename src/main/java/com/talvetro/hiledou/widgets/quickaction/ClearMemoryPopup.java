/*
 * Shows a memory-usage dialog and animates a clean-up action. Construction reads total memory from
 * /proc/meminfo and free memory from ActivityManager, fills the total and used text views, and
 * records the used share. showPopupWindow starts a Timer that counts the percent label up to that
 * share while the guide image rotates to the matching angle. With the one-argument constructor,
 * tapping the guide kills background processes on a worker thread, counts the label down with a
 * second Timer and rotates the guide back to zero before counting up again. Timer threads never
 * touch views; they post codes to mHandler. Fields such as mUsePercent, lastPercent,
 * isShowAnimation and isShowing are shared between those threads and the handler.
 */
package com.talvetro.hiledou.widgets.quickaction;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.lib.R;
import com.talvetro.hiledou.managers.MemoryClearManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class ClearMemoryPopup extends Dialog {

    private static final String TAG = ClearMemoryPopup.class.getSimpleName();
    /**
     * Message codes sent from the timer and worker threads to mHandler.
     */
    private final static int STOP = 1;
    private final static int UPDATE = 2;
    private final static int KILL_PROCESS_COMPLETE = 3;
    private final static int START_ANIMATION = 4;
    private final static int STOP_ANIMATION = 5;
    private Timer clearMemoryTimer = null;
    private TimerTask clearMemoryTask = null;
    private Timer startAnimationTimer = null;
    private TimerTask startAnimationTask = null;
    private TextView mTotalMem;
    private TextView mUseMem;
    private ImageView mGuide;
    private View mClose;
    private TextView usePercent;
    /**
     * After getPercent runs, percent holds the used share converted to degrees of rotation, and
     * lastPercent keeps such an angle for the guide animation.
     */
    private float percent = 0.0f;
    private float lastPercent = 0.0f;
    private Context context;
    /**
     * Used memory as a whole percent; the clean-up timer also decrements it as its countdown.
     */
    private int mUsePercent = 0;
    private boolean isShowAnimation = false;
    /**
     * Serves both as the count-up timer's start delay and as the rotation duration, so it must be
     * set before startAnimationTimer or showAnimation runs.
     */
    private long DELAY = 0L;
    private MemoryClearManager memoryClearManager;
    private long preMemory;
    private long lastMemory;
    private long freeMemory;
    private boolean backDismiss = true;
    /**
     * True while the countdown is posting updates, so taps on the guide are ignored meanwhile.
     */
    private boolean isShowing = false;

    public ClearMemoryPopup(Context context) {
        super(context, R.style.dialogStyle);
        this.context = context;
        init();
        memoryClearManager = new MemoryClearManager(context);
        setOnCloseClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setOnClearListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isShowing) {// 显示过程中，不能穿透
                    return;
                }
                // A tap within 1500 ms of the time stored in the shared DGCInternal.gClickTime is
                // also dropped.
                if (System.currentTimeMillis() - DGCInternal.gClickTime < 1500) {
                    return;
                }
                DGCInternal.gClickTime = System.currentTimeMillis();
                startClearMemory();
                startClearMemoryTimer();
                // lastPercent is the current used angle. The guide rotates from it back to 0 over
                // DELAY, and the count-up starts after that same delay. With 60% used, DELAY is 60
                // * 20 + 500 = 1700 ms: about the 20 ms per step the countdown takes, plus half a
                // second.
                lastPercent = getPercent();
                DELAY = mUsePercent * 20 + 500;
                showAnimation(lastPercent, 0);
                startAnimationTimer();
            }
        });
    }

    public ClearMemoryPopup(Context context, int theme) {
        // Runs init() so the view fields are set; no listeners are attached here.
        super(context, theme);
        this.context = context;
        init();
        memoryClearManager = new MemoryClearManager(context);
    }

    public void showPopupWindow() {
        // Touches outside do not close the dialog; Back still does unless setCanDismiss(false) was
        // called.
        setCanceledOnTouchOutside(false);
        show();
        // The count-up starts 200 ms after showing, from a 0% label.
        DELAY = 200L;
        usePercent.setText(String.valueOf(0) + "%");
        startAnimationTimer();

    }

    private void init() {
        final View v = LayoutInflater.from(context).inflate(R.layout.memory_clear_pop, null);
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mTotalMem = (TextView) v.findViewById(R.id.totalMem);
        mUseMem = (TextView) v.findViewById(R.id.useMem);
        mGuide = (ImageView) v.findViewById(R.id.guide);
        usePercent = (TextView) v.findViewById(R.id.usePercent);
        mClose = v.findViewById(R.id.close);
        // formatFileSize yields a number and a unit, and the last two characters are cut off as
        // the unit. A GB value is multiplied by 1024, so "3.50 GB" becomes 3584. A comma is turned
        // into a dot first because Float.valueOf only accepts a dot as the decimal separator.
        String totalMem = Formatter.formatFileSize(context, getTotalMemory());
        if (totalMem.endsWith("GB")) {
            int total = (int) (Float.valueOf(totalMem.substring(0, totalMem.length() - 2).trim().replace(',', '.')) * 1024);
            mTotalMem.setText(String.valueOf(total).trim());
        }else{
            mTotalMem.setText(totalMem.substring(0, totalMem.length() - 2).trim());
        }
        // Used memory is total minus available, shown with the same rule.
        String useMem = Formatter.formatFileSize(context, getTotalMemory() - getAvailMemory());
        if (useMem.endsWith("GB")) {
            int total = (int) (Float.valueOf(useMem.substring(0, useMem.length() - 2).trim().replace(',', '.')) * 1024);
            mUseMem.setText(String.valueOf(total).trim());
        }else{
            mUseMem.setText(useMem.substring(0, useMem.length() - 2).trim());
        }
        setContentView(v);
        // Sets mUsePercent, which the count-up uses as its end point.
        lastPercent = getPercent();

    }

    public void setCanDismiss(boolean bool) {
        backDismiss = bool;
    }

    public void setOnCloseClickListener(View.OnClickListener listener) {
        mClose.setOnClickListener(listener);
    }

    public void setOnClearListener(View.OnClickListener listener) {
        mGuide.setOnClickListener(listener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With backDismiss false the Back key is consumed, so the dialog stays open.
        if (!backDismiss && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void startClearMemoryTimer() {
        // A cancelled Timer and an already scheduled TimerTask cannot be scheduled again, so both
        // are dropped and recreated on each start.
        stopClearMemoryTimer();
        if (clearMemoryTask == null) {
            clearMemoryTask = new TimerTask() {

                @Override
                public void run() {
                    // Every 20 ms the count drops by one. Starting from 60, there are 58 UPDATE
                    // messages for 59 down to 2, then STOP when it reaches 1.
                    mUsePercent -= 1;
                    Message message = new Message();
                    if (mUsePercent < 2) {
                        message.what = STOP;
                        mHandler.sendMessage(message);
                    } else {
                        isShowing = true;
                        message.what = UPDATE;
                        mHandler.sendMessage(message);
                    }
                }
            };
        }
        if (clearMemoryTimer == null) {
            clearMemoryTimer = new Timer();
        }
        clearMemoryTimer.schedule(clearMemoryTask, 0, 20);
    }

    private void stopClearMemoryTimer() {
        isShowing = false;
        if (clearMemoryTimer != null) {
            clearMemoryTimer.cancel();
            clearMemoryTimer = null;
        }
        if (clearMemoryTask != null) {
            clearMemoryTask = null;
        }
    }

    private void startAnimationTimer() {
        // Cleared so that the first tick sends START_ANIMATION rather than UPDATE.
        isShowAnimation = false;
        stopAnimationTimer();
        if (startAnimationTask == null) {
            startAnimationTask = new TimerTask() {
                // This counter is separate from the field percent; it restarts at 0 because a new
                // task is created on each start.
                int percent = 0;

                @Override
                public void run() {
                    percent += 1;
                    Message message = new Message();
                    // Memory is re-read on each tick, so mUsePercent, the end point, can move
                    // while counting.
                    lastPercent = getPercent();
                    // With 45% used, tick 1 starts the rotation, ticks 2 to 45 show 2% to 45%, and
                    // tick 46 stops the timer.
                    if (percent <= mUsePercent) {
                        if (!isShowAnimation) {
                            message.what = START_ANIMATION;
                            isShowAnimation = true;
                        } else {
                            message.arg1 = percent;
                            message.what = UPDATE;
                        }
                    } else {
                        message.what = STOP_ANIMATION;
                    }
                    mHandler.sendMessage(message);
                }
            };
        }
        if (startAnimationTimer == null) {
            startAnimationTimer = new Timer();
        }
        startAnimationTimer.schedule(startAnimationTask, DELAY, 20);
    }

    private void stopAnimationTimer() {
        // Clearing isShowing here also re-enables the guide tap.
        isShowing = false;
        if (startAnimationTimer != null) {
            startAnimationTimer.cancel();
            startAnimationTimer = null;
        }
        if (startAnimationTask != null) {
            startAnimationTask = null;
        }
    }

    private RotateAnimation anim;

    private void showAnimation(float from, float to) {
        // Rotates about the view's center. fillAfter keeps the guide at the final angle after the
        // animation ends, and the duration is whatever DELAY holds at the call.
        anim = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(DELAY);
        anim.setRepeatCount(0);
        anim.setInterpolator(new LinearInterpolator());
        anim.setFillAfter(true);
        mGuide.startAnimation(anim);
    }


    private float getPercent() {
        // Both sizes become kB by integer division before the float math. With 4,000,000 kB total
        // and 1,000,000 kB free, use is 0.75, mUsePercent becomes 75 and the returned angle is 270
        // degrees.
        float total = getTotalMemory() / 1024l;
        float avail = getAvailMemory() / 1024l;

        float use = total - avail;
        float per = use / total;
        percent = per * 100;
        mUsePercent = (int) percent;
        percent = (percent / 100) * 360;
        return percent;
    }
    
    
    private long getAvailMemory() {// 获取android当前可用内存大小
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // availMem is in bytes.
        return mi.availMem;
    }

    /**
     * The handler binds to the looper of the thread that builds the dialog, so all view updates
     * run there while the timers only post messages.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case UPDATE: {
                // isShowAnimation separates count-up ticks, which carry their value in arg1, from
                // countdown ticks, which show mUsePercent.
                if (isShowAnimation) {
                    usePercent.setText(String.valueOf(msg.arg1) + "%");
                } else {
                    // When mUsePercent is 0 it is recomputed from current memory before display.
                    if (mUsePercent == 0) {
                        getPercent();
                    }
                    usePercent.setText(String.valueOf(mUsePercent) + "%");
                }
            }
                break;
            case STOP: {
                usePercent.setText(String.valueOf(0) + "%");
                stopClearMemoryTimer();
            }
                break;
            case KILL_PROCESS_COMPLETE: {
                // Runs on the handler thread after the worker finishes killing processes, then
                // measures how much memory was freed.
                memoryClearManager.killProcessAfter();
                completeClearMemory();
            }
                break;
            case START_ANIMATION: {
                // Recomputed so the rotation from 0 up to the current angle lasts 20 ms per
                // percent plus 500 ms.
                DELAY = mUsePercent * 20 + 500;
                showAnimation(0, lastPercent);
            }
                break;
            case STOP_ANIMATION: {
                stopAnimationTimer();
                
                // Refreshes the used-memory figure once the count-up ends, with the same
                // formatting as init.
                String useMem = Formatter.formatFileSize(context, getTotalMemory() - getAvailMemory());
                if (useMem.endsWith("GB")) {
                    int total = (int) (Float.valueOf(useMem.substring(0, useMem.length() - 2).trim().replace(',', '.')) * 1024);
                    mUseMem.setText(String.valueOf(total).trim());
                }else{
                    mUseMem.setText(useMem.substring(0, useMem.length() - 2).trim());
                }
            }
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }

    };

    private synchronized void startClearMemory() {
        // Free memory before the kill, compared later in completeClearMemory.
        preMemory = getAvailMemory();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Killing runs off the main thread, and the handler is told when it returns.
                memoryClearManager.killBackgroundProcesses();
                mHandler.sendEmptyMessage(KILL_PROCESS_COMPLETE);
            }
        }).start();
    }

    private void completeClearMemory() {
        lastMemory = getAvailMemory();
        // freeMemory is updated only when free memory grew; otherwise it keeps its earlier value.
        if (lastMemory > preMemory) {
            freeMemory = lastMemory - preMemory;
        }
    }

    private Long getTotalMemory() {// 获取androi总内存
        long initial_memory = 0;
        String path = "/proc/meminfo";
        String firstLine;
        try {
            FileReader fileReader = new FileReader(path);
            BufferedReader br = new BufferedReader(fileReader, 8192);
            // The first line of /proc/meminfo holds the total as its second whitespace-separated
            // token, in kB, hence the multiplication by 1024 to get bytes.
            firstLine = br.readLine().split("\\s+")[1];
            initial_memory = Integer.valueOf(firstLine).intValue() * 1024L;
            br.close();
        } catch (IOException e) {}
        return initial_memory;
    }
}
