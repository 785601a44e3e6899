package com.talvetro.hiledou.managers;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.talvetro.hiledou.beans.Game;

/**
 * Events of the download service, sent to each registered callback. DownloadService runs in the
 * app's own process, so the binder is always local and calls are plain method calls.
 */
public interface IDownloadCallback extends IInterface {

	void onAdd(Game game) throws RemoteException;

	void onStart(Game game) throws RemoteException;

	void onUpdate(Game game) throws RemoteException;

	void onStop(Game game) throws RemoteException;

	void onPending(Game game) throws RemoteException;

	void onInstalled(String packageName) throws RemoteException;

	void onUninstalled(String packageName) throws RemoteException;

	void onSilentInstalling(Game game) throws RemoteException;

	void onSilentInstallFailed(Game game) throws RemoteException;

	/**
	 * Base of a callback implementation; it is its own binder.
	 */
	public static abstract class Stub extends Binder implements IDownloadCallback {
		private static final String DESCRIPTOR = "com.talvetro.hiledou.managers.IDownloadCallback";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
