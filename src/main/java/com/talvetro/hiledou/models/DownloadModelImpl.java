/*
 * Wraps a bound download service behind the DownloadModel API and fans its remote callbacks out to
 * in-process listeners. The constructor starts an asynchronous bind, and only when
 * onServiceConnected runs is mService set and the callback registered. Until then, every
 * forwarding method returns its fallback (0, -1, null or nothing) and isInited reports false.
 * Service callbacks and listener add/remove share the SYNC lock around mDownloadListeners, which
 * is created on the first add. A RemoteException from any service call is swallowed and handled
 * like an unbound service.
 */
package com.talvetro.hiledou.models;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.talvetro.hiledou.Hiledou;
import com.talvetro.hiledou.beans.AbstractGame;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.beans.GameLocal;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.managers.DownloadService;
import com.talvetro.hiledou.managers.IDownloadCallback;
import com.talvetro.hiledou.managers.IDownloadService;
import com.talvetro.hiledou.provider.LotteryDao;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds to the download service and forwards its callbacks to the registered listeners.
 * 
 */
public class DownloadModelImpl extends DownloadModel {

	
	/**
	 * Lock guarding mDownloadListeners, taken both by the callback methods, which run on binder
	 * threads, and by addDownloadListener and removeDownloadListener.
	 */
	private Object SYNC = new Object();
	
	/**
	 * Proxy set on connect and cleared on disconnect; every forwarding method treats null as not
	 * bound.
	 */
	private IDownloadService mService;

	/**
	 * Stays null until the first listener is added, so every dispatch loop checks for null before
	 * iterating.
	 */
	private List<Listener> mDownloadListeners;

	/**
	 * Each callback delivers only to listeners whose package name is null, meaning they receive
	 * everything, or equal to the event's package; for example, a listener for "a.b" skips an
	 * onStart for "c.d". The loops hold SYNC, so the list cannot change mid-iteration.
	 */
	private IDownloadCallback mDownloadCallback = new IDownloadCallback.Stub() {

		@Override
		public void onAdd(Game game) throws RemoteException {
			synchronized(SYNC){
				if (mDownloadListeners != null)
					for (Listener l : mDownloadListeners) {
						if (l.getGamePackageName() != null
								&& !l.getGamePackageName().equals(
										game.getPackageName()))
							continue;
						l.onAdd(game);
					}
			}
		}

		@Override
		public void onStart(Game game) throws RemoteException {
			synchronized(SYNC){
				if (mDownloadListeners != null)
					for (Listener l : mDownloadListeners) {
						if (l.getGamePackageName() != null
								&& !l.getGamePackageName().equals(
										game.getPackageName()))
							continue;
						l.onStart(game);
					}
			}
		}

		@Override
		public void onUpdate(Game game) throws RemoteException {
			synchronized(SYNC){
				if (mDownloadListeners != null)
					for (Listener l : mDownloadListeners) {
						if (l.getGamePackageName() != null
								&& !l.getGamePackageName().equals(
										game.getPackageName()))
							continue;
						l.onUpdate(game);
					}
			}
		}

		@Override
		public void onStop(Game game) throws RemoteException {
			synchronized(SYNC){
				// Status 198: detach the download from the cached installed game
				if (game.getStatus() == 198) {
					// When the status matches, this finds the cached installed entry equal to the
					// stopped game and, if it is a GameLocal, clears its game link before any
					// listener is notified.
					List<GameLocal> installedGames = LocalAppModel
							.getAllInstalledGamesCache(Hiledou
									.getInstance_2());
					int index = installedGames.indexOf(game);
					if (index != -1) {
						AbstractGame theGame = installedGames.get(index);
						if (theGame instanceof GameLocal) {
							GameLocal localGame = (GameLocal) theGame;
							localGame.setGame(null);
						}
					}
				}
				if (mDownloadListeners != null)
					for (Listener l : mDownloadListeners) {
						if (l.getGamePackageName() != null
								&& !l.getGamePackageName().equals(
										game.getPackageName()))
							continue;
						l.onStop(game);
					}
			}
		}

		@Override
		public void onPending(Game game) throws RemoteException {
			synchronized(SYNC){
				if (mDownloadListeners != null)
					for (Listener l : mDownloadListeners) {
						if (l.getGamePackageName() != null
								&& !l.getGamePackageName().equals(
										game.getPackageName()))
							continue;
						l.onPending(game);
					}
			}
		}

		@Override
		public void onInstalled(String gamePackageName) throws RemoteException {
			synchronized(SYNC){
				if (mDownloadListeners != null)
					for (Listener l : mDownloadListeners) {
						// Install events carry only a package name, so the filter compares the
						// string directly instead of reading it from a Game.
						if (l.getGamePackageName() != null
								&& !l.getGamePackageName().equals(gamePackageName))
							continue;
						l.onInstalled(gamePackageName);
					}
			}
		}

		@Override
		public void onUninstalled(String gamePackageName)
				throws RemoteException {
			synchronized(SYNC){
				if (mDownloadListeners != null)
					for (Listener l : mDownloadListeners) {
						if (l.getGamePackageName() != null
								&& !l.getGamePackageName().equals(gamePackageName))
							continue;
						l.onUninstalled(gamePackageName);
					}
			}
		}

		@Override
		public void onSilentInstalling(Game game) throws RemoteException {
			synchronized(SYNC){
				if (mDownloadListeners != null)
					for (Listener l : mDownloadListeners) {
						if (l.getGamePackageName() != null
								&& !l.getGamePackageName().equals(
										game.getPackageName()))
							continue;
						l.onSilentInstalling(game);
					}
			}
		}

		@Override
		public void onSilentInstallFailed(Game game) throws RemoteException {
			synchronized(SYNC){
				if (mDownloadListeners != null)
					for (Listener l : mDownloadListeners) {
						if (l.getGamePackageName() != null
								&& !l.getGamePackageName().equals(
										game.getPackageName()))
							continue;
						l.onSilentInstallFailed(game);
					}
			}
		}

	};

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// If registering the callback fails, the error is ignored: mService stays set and
			// calls still work, but no events reach listeners.
			mService = IDownloadService.Stub.asInterface(service);
			try {
				mService.registerCallback(mDownloadCallback);
			} catch (RemoteException e) {
			}
		}
	};

	/**
	 * 绑定下载服务
	 * 
	 */
	public DownloadModelImpl() {
		// Binding with BIND_AUTO_CREATE creates the service if needed; the bind returns before
		// onServiceConnected runs, so methods called right after construction still see a null
		// mService.
		Intent intent = new Intent(Hiledou.getInstance_2(),
				DownloadService.class);
		Hiledou.getInstance_2().bindService(intent, mConnection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	public int GetDownLoadApkNum() {
		if (mService != null)
			try {
				return mService.getGames().size();
			} catch (RemoteException e) {
			}
		return 0;
		
	}
	
	@Override
	public int start(Game task) {
		int errType = -1;
		if (mService != null) {
			if (DGCInternal.getInstance().getCurrentVersionType() == 1) {
				GameTraceEventModel.getInstance().trackEvent(task);
			}
			try {
				errType = mService.startTask(task);
				switch (errType) {
				case -1:
					break;
				case 0:
					break;
				case 1:
					Toast.makeText(Hiledou.getInstance_2(), "SD卡已卸载或不存在.", Toast.LENGTH_LONG)
							.show();
					break;
				case 2:
					Toast.makeText(Hiledou.getInstance_2(), "游戏已在下载中.", Toast.LENGTH_LONG)
							.show();
					break;
				}
			} catch (RemoteException e) {
				errType = -1;
			}

		}
		return errType;
	}

	@Override
	public void stop(Game task) {
		if (mService != null) {
			try {
				mService.stopTask(task);
			} catch (RemoteException e) {
			}
		}
	}

	@Override
	public void delete(Game task, boolean deleteFile) {
		if (mService != null) {
			try {
				mService.deleteTask(task, deleteFile);
			} catch (RemoteException e) {
			}
			if (task != null) {
				LotteryDao dao = new LotteryDao(Hiledou.getInstance_2());
				final String packageName = task.getPackageName();
				// 存在相同包名的记录,则删除
				String where = "pkg_name=?";
				String[] whereArgs = { packageName };
				Cursor cursor = dao.query(where, whereArgs);
				// The delete is issued only when the query found at least one matching row.
				if (cursor.getCount() > 0) {
					dao.delete(where, whereArgs);
				}
				dao.close();
			}
		}
	}

	@Override
	public int getState(String packageName) {
		if (mService != null)
			try {
				return mService.getState(packageName);
			} catch (RemoteException e) {
			}
		return -1;
	}

	@Override
	public Game getGame(String packageName) {
		if (mService != null)
			try {
				return mService.getGame(packageName);
			} catch (RemoteException e) {
			}
		return null;
	}

	@Override
	public List<Game> getGames() {
		if (mService != null)
			try {
				return mService.getGames();
			} catch (RemoteException e) {
			}
		return null;
	}

	@Override
	public void addDownloadListener(Listener l) {
		synchronized(SYNC){
			if (mDownloadListeners == null)
				mDownloadListeners = new ArrayList<Listener>();
			mDownloadListeners.add(l);
		}
	}

	@Override
	public synchronized void removeDownloadListener(Listener l) {
		synchronized(SYNC){
			if (mDownloadListeners != null)
				mDownloadListeners.remove(l);
		}
	}
	
	@Override
	public void stop() {
		if (mService != null)
			try {
				mService.stop();
			} catch (RemoteException e) {
			}

	}

	@Override
	public int getPauseSize() {
		if (mService != null)
			try {
				return mService.getPauseSize();
			} catch (RemoteException e) {
			}
		return 0;
	}

	@Override
	public int getRunSize() {
		if (mService != null)
			try {
				return mService.getRunSize();
			} catch (RemoteException e) {
			}
		return 0;
	}

	@Override
	public void startAll() {
		if (mService != null)
			try {
				mService.startAll();
			} catch (RemoteException e) {
			}
	}

	@Override
	public void installed(String packageName) {
		if (mService != null)
			try {
				mService.installed(packageName);
			} catch (RemoteException e) {
			}
	}

	@Override
	public void uninstalled(String packageName) {
		if (mService != null)
			try {
				mService.uninstalled(packageName);
			} catch (RemoteException e) {
			}
	}

	@Override
	public boolean isInited() {
		return (mService != null);
	}

	@Override
	public void unzip(Game game) {
		if (mService != null)
			try {
				mService.unzip(game);
			} catch (RemoteException e) {
			}
	}

	@Override
	public void setDownloadCount(int count) {
		if (mService != null)
			try {
				mService.setDownloadCount(count);
			} catch (RemoteException e) {
			}
	}

	@Override
	public void silentInstalling(String packageName, String name) {
		if (mService != null)
			try {
				mService.silentInstalling(packageName, name);
			} catch (RemoteException e) {
			}
	}

	@Override
	public void silentInstallFailed(String packageName, String name,
			String errMessage, String file) {
		if (mService != null)
			try {
				mService.silentInstallFailed(packageName, name, errMessage,
						file);
			} catch (RemoteException e) {
			}
	}

	@Override
	public void clearComplete() {
		if (mService != null)
			try {
				mService.clearComplete();
			} catch (RemoteException e) {
			}
	}

}
