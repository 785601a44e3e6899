package com.talvetro.hiledou.managers;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.talvetro.hiledou.beans.Game;

import java.util.List;

/**
 * The binder API of DownloadService. The service runs in the app's own process, so a bound
 * client gets the service's Stub itself through Stub.asInterface.
 */
public interface IDownloadService extends IInterface {

	void registerCallback(IDownloadCallback cb) throws RemoteException;

	void unregisterCallback(IDownloadCallback cb) throws RemoteException;

	boolean containsTask(long id) throws RemoteException;

	/**
	 * @return 0 started, 1 no SD card or no url, 2 already running
	 */
	int startTask(Game game) throws RemoteException;

	void stopTask(Game game) throws RemoteException;

	void deleteTask(Game game, boolean deleteFile) throws RemoteException;

	List<Game> getGames() throws RemoteException;

	int getState(String packageName) throws RemoteException;

	Game getGame(String packageName) throws RemoteException;

	int getPauseSize() throws RemoteException;

	int getRunSize() throws RemoteException;

	void startAll() throws RemoteException;

	void installed(String packageName) throws RemoteException;

	void uninstalled(String packageName) throws RemoteException;

	void unzip(Game game) throws RemoteException;

	void setDownloadCount(int count) throws RemoteException;

	void stop() throws RemoteException;

	void silentInstalling(String packageName, String name) throws RemoteException;

	void silentInstallFailed(String packageName, String name, String errMessage, String file)
			throws RemoteException;

	void clearComplete() throws RemoteException;

	/**
	 * Base of the service's binder.
	 */
	public static abstract class Stub extends Binder implements IDownloadService {
		private static final String DESCRIPTOR = "com.talvetro.hiledou.managers.IDownloadService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The service behind a binder from onServiceConnected; null for a null binder.
		 */
		public static IDownloadService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			return (IDownloadService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
