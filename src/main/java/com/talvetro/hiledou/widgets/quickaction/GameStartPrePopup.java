/*
 * Runs a timed pre-launch dialog for one game: three lines of dots grow one at a time and
 * background processes are cleared during the second line. After the last step the dialog closes
 * and reports the game's package name to the callback. A java.util.Timer ticks every 40 ms and
 * posts messages to a Handler, which updates the views and advances currentLine from 1 to 4; the
 * shared pointShow string holds the dots. The constructor taking a game must be used, followed by
 * showPopupWindow, since the handler finally calls both cb and game.
 */
package com.talvetro.hiledou.widgets.quickaction;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvetro.hiledou.beans.AbstractGame;
import com.talvetro.hiledou.lib.R;
import com.talvetro.hiledou.managers.MemoryClearManager;
import com.squareup.picasso.Picasso;

import java.util.Timer;
import java.util.TimerTask;

public class GameStartPrePopup extends Dialog {
	private static final String TAG = "GameStartPrePopup";
	private Context context;
	private TextView tips1, tips2, tips3;
	private TextView progress1, progress2, progress3;
	private TextView title2, title3, title4;
	private TextView gameName;
	private ImageView imageView;
	private static final int STOP = 1;
	private static final int UPDATE = 2;

	private static final int KILL_PROCESS_COMPLETE = 3;
	private int count = 0;
	private ProgressBar progressBar;

	public static final int SHOWING_POINT_ONE = 100;
	public static final int SHOWING_POINT_TWO = 102;
	public static final int SHOWING_POINT_THREE = 104;

	public static final int SHOW_COMPLETE_ONE = 101;
	public static final int SHOW_COMPLETE_TWO = 103;
	public static final int SHOW_COMPLETE_THREE = 105;
	long preMemory, lastMemory;
	private AbstractGame game;
	private com.talvetro.hiledou.utils.Callback cb;
	private TextView percent, randomText;
	private long random = 0;
	private MemoryClearManager memoryClearManager;
	private int currentLine = 1;
	private Timer showPointTimer = null;
	private TimerTask showPointTask = null;
	private static String pointShow = null;

	private boolean backDismiss = true;
	/**
	 * Created with no looper argument, so it runs on the thread that builds the dialog; the timer
	 * and worker threads change views only by posting here.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case STOP:
				// Dismiss failures are swallowed so the callback below still runs; cb must already
				// have been set by showPopupWindow.
				try {
					dismiss();
				} catch (Exception e) {
				}
				cb.onSuccess(game.getPackageName());
				break;
			case UPDATE:
				if (!Thread.currentThread().isInterrupted()) {
					// count is written by the worker thread in showProgressBar and read here on
					// the handler thread.
					progressBar.setProgress(count);
				}
				break;
			case KILL_PROCESS_COMPLETE:
				completeClearMemory();
				break;

			case SHOWING_POINT_ONE:
				showPoint();
				break;
			case SHOWING_POINT_TWO:
				title2.setVisibility(View.VISIBLE);
				showPoint();
				break;
			case SHOWING_POINT_THREE:
				title3.setVisibility(View.VISIBLE);
				showPoint();
				break;
			case SHOW_COMPLETE_ONE:
				tips1.setVisibility(View.VISIBLE);
				currentLine = 2;
				startShowPointTimer(currentLine);
				startClearMemory();
				break;
			case SHOW_COMPLETE_TWO:
				tips2.setVisibility(View.VISIBLE);
				currentLine = 3;
				startShowPointTimer(currentLine);
				break;
			case SHOW_COMPLETE_THREE:
				title4.setVisibility(View.VISIBLE);
				percent.setVisibility(View.VISIBLE);
				randomText.setVisibility(View.VISIBLE);
				randomText.setText(String.valueOf(random));
				stopShowPointTimer();
				currentLine = 4;
				showPoint();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	public GameStartPrePopup(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * context and game are set before init, which reads both; init then replaces the
	 * memory_clear_pop content with its own layout.
	 */
	public GameStartPrePopup(Context context, AbstractGame game) {
		super(context, R.style.dialogStyle);
		setContentView(R.layout.memory_clear_pop);
		this.context = context;
		this.game = game;
		init();
		memoryClearManager = new MemoryClearManager(context);

	}

	public void showPopupWindow(com.talvetro.hiledou.utils.Callback cb) {
		this.cb = cb;
		setCanceledOnTouchOutside(false);
		show();
		startShowPointTimer(currentLine);

	}

	private void init() {
		View v = LayoutInflater.from(context).inflate(
				R.layout.game_start_pre_pop, null);
		v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		imageView = (ImageView) v.findViewById(R.id.gameIcon);
		gameName = (TextView) v.findViewById(R.id.gameName);
		progress1 = (TextView) v.findViewById(R.id.progress1);
		progress1.setText("");
		progress2 = (TextView) v.findViewById(R.id.progress2);
		progress2.setText("");
		progress3 = (TextView) v.findViewById(R.id.progress3);
		progress3.setText("");
		tips1 = (TextView) v.findViewById(R.id.tips1);
		tips1.setVisibility(View.GONE);
		tips2 = (TextView) v.findViewById(R.id.tips2);
		tips2.setVisibility(View.GONE);
		tips3 = (TextView) v.findViewById(R.id.tips3);
		tips3.setVisibility(View.GONE);
		title2 = (TextView) v.findViewById(R.id.title2);
		title2.setVisibility(View.GONE);
		title3 = (TextView) v.findViewById(R.id.title3);
		title3.setVisibility(View.GONE);
		title4 = (TextView) v.findViewById(R.id.title4);
		title4.setVisibility(View.GONE);
		percent = (TextView) v.findViewById(R.id.percent);
		percent.setVisibility(View.GONE);
		randomText = (TextView) v.findViewById(R.id.random);
		randomText.setText("");

		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

		progressBar.setIndeterminate(false);
		Picasso.Instance().loadApp(game.getPackageName())
				.placeholder(R.drawable.game_default).into(imageView);
		gameName.setText(game.getName());
		// Math.random() * 20 + 10, rounded, gives a whole number from 10 to 30, for example 0.5
		// gives 20; it is shown in randomText at the last step.
		random = Math.round(Math.random() * (30 - 10) + 10);
		setContentView(v);

	}

	public void setCanDismiss(boolean bool) {
		this.backDismiss = bool;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// After setCanDismiss(false) the back key is consumed, so it cannot close the dialog.
		if (!backDismiss && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void startShowPointTimer(final int currentLine) {
		// Each line starts from an empty string, which showPoint extends by one dot per tick.
		pointShow = "";
		// A cancelled Timer cannot be rescheduled and a TimerTask can be scheduled only once, so
		// both are dropped here and rebuilt on every start.
		stopShowPointTimer();
		if (showPointTask == null) {
			showPointTask = new TimerTask() {
				@Override
				public void run() {
					Message message = new Message();
					// This reads the final parameter, not the field, so each task keeps posting
					// the message for the line it was started with.
					if (1 == currentLine) {
						message.what = 100;
					} else if (2 == currentLine) {
						message.what = 102;
					} else if (3 == currentLine) {
						message.what = 104;
					}
					mHandler.sendMessage(message);
				}
			};
		}
		if (showPointTimer == null) {
			showPointTimer = new Timer();
		}

		// First tick after 50 ms, then one every 40 ms.
		showPointTimer.schedule(showPointTask, 50, 40);
	}

	private void stopShowPointTimer() {
		if (showPointTimer != null) {
			showPointTimer.cancel();
			showPointTimer = null;
		}
		if (showPointTask != null) {
			showPointTask = null;
		}
	}

	private void showProgressBar() {

		progressBar.setVisibility(View.VISIBLE);
		progressBar.setMax(100);
		progressBar.setProgress(0);
		new Thread(new Runnable() {
			public void run() {
				// 50 steps of 40 ms each: count goes 2, 4, up to 100, and the last step posts STOP
				// with a 500 ms delay instead of UPDATE.
				for (int i = 0; i < 50; i++) {
					try {
						count = (i + 1) * 2;
						Thread.sleep(40);
						if (i == 49) {
							Message msg = new Message();
							msg.what = STOP;
							mHandler.sendMessageDelayed(msg, 500);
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

	private void showPoint() {
		if (pointShow == null) {
			pointShow = ".";
		} else {
			// Twelve dots end a line: from an empty start that takes twelve ticks, the last at 50
			// + 11 * 40 = 490 ms, and the next tick sends the completion message while the text
			// stays at twelve dots.
			if (pointShow.equals("............")) {
				if (1 == currentLine) {
					this.mHandler.sendEmptyMessage(SHOW_COMPLETE_ONE);
				} else if (2 == currentLine) {
					this.mHandler.sendEmptyMessage(SHOW_COMPLETE_TWO);
				} else if (3 == currentLine) {
					stopShowPointTimer();
					tips3.setVisibility(View.VISIBLE);
					this.mHandler.sendEmptyMessageDelayed(SHOW_COMPLETE_THREE,
							500);
				} else if (4 == currentLine) {
					this.mHandler.sendEmptyMessageDelayed(STOP, 500);
				}
			} else {
				pointShow = pointShow + ".";
			}
		}
		if (1 == currentLine) {
			progress1.setText("" + pointShow);
		} else if (2 == currentLine) {
			progress2.setText("" + pointShow);
		} else if (3 == currentLine) {
			progress3.setText("" + pointShow);
		}
	}

	private long getAvailMemory() {
		// 获取android当前可用内存大小
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		// System-wide available memory in bytes, as reported by ActivityManager.
		return mi.availMem;
	}

	private synchronized void startClearMemory() {
		// 保存当前内存大小
		preMemory = getAvailMemory();
		new Thread(new Runnable() {
			public void run() {
				// 清理后台进程
				memoryClearManager.killBackgroundProcesses();
				mHandler.sendEmptyMessage(KILL_PROCESS_COMPLETE);
			}
		}).start();
	}

	private void completeClearMemory() {
		lastMemory = getAvailMemory();
		// Example: 500 MB before and 620 MB after logs 120 MB freed; no gain logs the status
		// message instead.
		if (lastMemory > preMemory) {
			Log.i(TAG, "free "
					+ Formatter.formatFileSize(context, lastMemory - preMemory)
					+ " memory");
		} else {
			Log.i(TAG, "system status is good!");
		}
	}

}
