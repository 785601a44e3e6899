/*
 * Shared base for the app's fragments: it repeats BaseActivity's loading-view, empty-state,
 * exit-dialog and click-debounce helpers and adds navigation to the game-detail and recommendation
 * screens. Each subclass names itself through getFragmentName, which page tracking falls back to
 * when no name is passed. The loading view is shown and hidden through DGCInternal's main handler,
 * and it is also hidden directly on pause and by onBackPressed, whose boolean result tells the
 * caller whether the press was used.
 */
package com.talvetro.hiledou;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.mdroid.cache.CachedList;
import android.support.mdroid.cache.CachedModel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.talvetro.hiledou.activity.GameInfoActivity;
import com.talvetro.hiledou.activity.IntelligentRecmdActivity;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.models.DownloadModel;
import com.talvetro.hiledou.models.GameTraceEventModel;
import com.talvetro.hiledou.models.LocalAppModel;
import com.talvetro.hiledou.utils.Console;

public abstract class BaseFragment extends Fragment {

	/**
	 * Loading overlay set by subclasses, with a TextView of id message; while it is null the
	 * loading helpers do nothing.
	 */
	public View mLoadingView;
	private Dialog closeDialog = null;

	public abstract String getFragmentName();

	/**
	 * Unlike in BaseActivity, the null fallback (getFragmentName(), then "unknow") is applied only
	 * when getCurrentVersionType() is 1. Otherwise the given name, possibly null, is returned
	 * untracked. onPageOut follows the same rules.
	 */
	public String onPageIn(String name) {
		String FragmentName = name;
		if (DGCInternal.getInstance().getCurrentVersionType() == 1) {
			if (FragmentName == null) {
				if (getFragmentName() != null) {
					FragmentName = getFragmentName();
				} else {
					FragmentName = "unknow";
				}
			}
			Console.poke("onPageIn:" + FragmentName);
			GameTraceEventModel.getInstance().trackPageResume(FragmentName);
		}

		return FragmentName;
	}

	public String onPageOut(String name) {
		String FragmentName = name;
		if (DGCInternal.getInstance().getCurrentVersionType() == 1) {
			if (FragmentName == null) {
				if (getFragmentName() != null) {
					FragmentName = getFragmentName();
				} else {
					FragmentName = "unknow";
				}
			}
			Console.poke("onPageOut:" + FragmentName);
			GameTraceEventModel.getInstance().trackPagePause(FragmentName);
		}
		return FragmentName;
	}

	public void ShowLoadingView() {
		if (mLoadingView != null) {
			DGCInternal.getInstance().getMainHandler().post(new Runnable() {

				@Override
				public void run() {
					((TextView) mLoadingView.findViewById(R.id.message)).setText("加载中…");
					mLoadingView.setVisibility(View.VISIBLE);
				}
			});

		}
	}

	public void DissmissLoadingView() {
		if (mLoadingView != null) {
			DGCInternal.getInstance().getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					mLoadingView.setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	public void onPause() {
		if (mLoadingView != null) {
			// Hidden synchronously so the loading overlay is not left showing when the fragment
			// comes back.
			mLoadingView.setVisibility(View.GONE);
		}
		super.onPause();
	}

	/**
	 * Same 700 ms debounce and shared static stamp as BaseActivity, so a tap accepted in either
	 * one blocks both for 700 ms.
	 */
	public boolean isCanClick() {
		boolean bFlag = true;
		if ((System.currentTimeMillis() - DGCInternal.gClickTime) < 700L) {
			bFlag = false;
		} else {
			DGCInternal.gClickTime = System.currentTimeMillis();
		}
		return bFlag;
	}

	public void ShowNonetLoading(final View noNetView) {
		ShowLoadingView();
		DGCInternal.getInstance().getMainHandler().post(new Runnable() {

			@Override
			public void run() {
				noNetView.setVisibility(View.GONE);
			}
		});
		noNetView.setVisibility(View.VISIBLE);
		// This delayed runnable carries no token, so nothing here cancels it. After 1000 ms it
		// dismisses loading and shows noNetView whatever calls came in between.
		DGCInternal.getInstance().getMainHandler().postDelayed(new Runnable() {

			@Override
			public void run() {
				DissmissLoadingView();
				noNetView.setVisibility(View.VISIBLE);
			}
		}, 1000);
	}

	/**
	 * Returns true when the press only hid a visible loading view, and false when the press is
	 * left for other handling.
	 */
	public boolean onBackPressed() {
		if ((mLoadingView != null) && (mLoadingView.getVisibility() != View.GONE)) {
			mLoadingView.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	public void showEmpty(final View view, final boolean isVisible) {
		DGCInternal.getInstance().getMainHandler().post(new Runnable() {

			@Override
			public void run() {
				if (view != null) {
					if (isVisible) {
						if (view.findViewById(R.id.empty_record) != null) {
							view.findViewById(R.id.empty_record).setVisibility(View.VISIBLE);
							view.findViewById(R.id.no_data_refresh).setOnClickListener(mReloadClickListener);
						}
					} else {
						if (view.findViewById(R.id.empty_record) != null) {
							view.findViewById(R.id.empty_record).setVisibility(View.GONE);
						}
					}
				}
			}
		});
	}

	View.OnClickListener mReloadClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			reloadData();
		}
	};

	/**
	 * Builds the dialog on the host activity and, on confirm, clears the local app model and
	 * finishes that activity; the fragment must be attached when this is called.
	 */
	public void showExitDialog() {
		String message;
		int size = DownloadModel.getInstance().getRunSize();
		if (size > 0) {
			message = "正在下载中,是否退出?";
		} else {
			message = "是否退出?";
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setTitle("提示");
		builder.setMessage(message);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				LocalAppModel.clear();
				BaseFragment.this.getActivity().finish();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				closeDialog.dismiss();
			}
		});
		closeDialog = builder.create();
		closeDialog.setCanceledOnTouchOutside(false);
		closeDialog.show();
	}

	public void reloadData() {
	}

	/**
	 * Looks up the list by id in the application's model cache and returns whatever
	 * CachedList.find yields, through an unchecked cast.
	 */
	protected final CachedList getCachedList(String id) {
		CachedList<? extends CachedModel> cachedList;
		cachedList = (CachedList<? extends CachedModel>) CachedList.find(Hiledou.getInstance_2().getModelCache(), id,
				CachedList.class);
		return cachedList;
	}

	/**
	 * Returns without doing anything when the game or the activity is null. The activity serves
	 * only as the Intent context: the launch goes through the fragment's own startActivity, with
	 * the game under GAME and the source page id under FROM_PAGE.
	 */
	protected final void toGameInfo(FragmentActivity activity, Game game, int pageId) {
		if (game == null || activity == null) {
			return;
		}
		Intent intent = new Intent(activity, GameInfoActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle bundle = new Bundle();
		bundle.putSerializable("GAME", game);
		bundle.putInt("FROM_PAGE", pageId);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	protected final void toMoreIRecmdGame(FragmentActivity activity,byte value) {
		if (activity == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The value is stored as a byte under key_from, so the receiving activity must read it
		// back as a byte extra.
		intent.putExtra("key_from", value);
		intent.setClass(activity, IntelligentRecmdActivity.class);
		startActivity(intent);
	}

}
